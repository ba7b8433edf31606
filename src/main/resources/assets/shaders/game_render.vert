#version 300 es
precision highp float;

// World, object and interface geometry: 15 floats per vertex (TerrainRenderer.newWorldMesh).
in vec3 a_pos;
in vec4 a_color;
in vec3 a_normal;
in vec3 a_tex;   // u, v, atlas layer (layer 0 is the white placeholder)
in vec2 a_info;  // baked meshes: model vertex index, unused

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform mat3 Normal;

// Baked animation: one texel per model vertex, one row per frame (BakedFrameTexture).
uniform int BakedAnimationEnabled;
uniform sampler2D BakedPositionAlpha;
uniform sampler2D BakedNormals;
uniform int BakedFrame1Row;
uniform int BakedFrame2Row;
uniform float BakedFrameProgress;

out vec4 v_color;
out vec3 v_tex;
out vec3 v_worldPos;
out vec3 v_normal;
out vec4 v_clipPos;

void main() {
    vec3 pos = a_pos;
    vec3 normal = a_normal;
    float alpha = a_color.a;
    if (BakedAnimationEnabled != 0) {
        int v = int(a_info.x + 0.5);
        vec4 p1 = texelFetch(BakedPositionAlpha, ivec2(v, BakedFrame1Row), 0);
        vec4 p2 = texelFetch(BakedPositionAlpha, ivec2(v, BakedFrame2Row), 0);
        vec4 n1 = texelFetch(BakedNormals, ivec2(v, BakedFrame1Row), 0);
        vec4 n2 = texelFetch(BakedNormals, ivec2(v, BakedFrame2Row), 0);
        vec4 p = mix(p1, p2, BakedFrameProgress);
        pos = p.xyz;
        alpha *= p.a;
        normal = mix(n1.xyz, n2.xyz, BakedFrameProgress);
    }
    vec4 world = Model * vec4(pos, 1.0);
    v_worldPos = world.xyz;
    v_normal = normalize(Normal * normal + vec3(0.0, 1e-6, 0.0));
    v_color = vec4(a_color.rgb, alpha);
    v_tex = a_tex;
    gl_Position = Projection * View * world;
    v_clipPos = gl_Position;
}
