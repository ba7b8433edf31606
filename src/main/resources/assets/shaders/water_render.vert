#version 300 es
precision highp float;

// Water surfaces (WaterSurface): positions local to the surface, moved by Model.
in vec3 a_pos;
in vec4 a_color;
in vec3 a_normal;
in vec3 a_tex;
in vec2 a_info;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform mat3 Normal;
uniform vec2 TileOffset;      // the surface's x/z offset in the world

out vec4 v_color;
out vec3 v_worldPos;
out vec3 v_normal;
out vec2 v_rippleUV;
out vec4 v_clipPos;

void main() {
    vec4 world = Model * vec4(a_pos, 1.0);
    v_worldPos = world.xyz;
    v_normal = normalize(Normal * a_normal + vec3(0.0, 1e-6, 0.0));
    v_color = a_color;
    // The ripple texture repeats every four tiles, continuous across surfaces.
    v_rippleUV = (a_pos.xz + TileOffset) / 512.0;
    gl_Position = Projection * View * world;
    v_clipPos = gl_Position;
}
