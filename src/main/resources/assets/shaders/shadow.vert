#version 300 es
precision highp float;

// Depth-only pass into a shadow cascade: Projection holds the cascade's light view-projection
// (TerrainRenderer / EmpsWorldRenderer.renderShadowDepth). Same vertex layout as game_render.
in vec3 a_pos;
in vec4 a_color;
in vec3 a_tex;
in vec2 a_info;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

uniform int BakedAnimationEnabled;
uniform sampler2D BakedPositionAlpha;
uniform int BakedFrame1Row;
uniform int BakedFrame2Row;
uniform float BakedFrameProgress;

out vec3 v_tex;
out float v_alpha;

void main() {
    vec3 pos = a_pos;
    float alpha = a_color.a;
    if (BakedAnimationEnabled != 0) {
        int v = int(a_info.x + 0.5);
        vec4 p = mix(texelFetch(BakedPositionAlpha, ivec2(v, BakedFrame1Row), 0),
                     texelFetch(BakedPositionAlpha, ivec2(v, BakedFrame2Row), 0),
                     BakedFrameProgress);
        pos = p.xyz;
        alpha *= p.a;
    }
    v_tex = a_tex;
    v_alpha = alpha;
    gl_Position = Projection * View * Model * vec4(pos, 1.0);
}
