#version 300 es
precision highp float;

// One point per particle (ParticleRenderer): world position, colour, (size, brightness, sprite).
in vec3 a_pos;
in vec4 a_color;
in vec3 a_tex;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform float SizeMult;

out vec4 v_color;
out float v_sprite;
out vec3 v_worldPos;

void main() {
    vec4 world = Model * vec4(a_pos, 1.0);
    v_worldPos = world.xyz;
    v_color = a_color;
    v_sprite = a_tex.z;
    gl_Position = Projection * View * world;
    // World size to pixels with the world projection's focal length (1024, TerrainRenderer.FOCAL).
    gl_PointSize = max(a_tex.x * SizeMult * 1024.0 / max(gl_Position.w, 1.0), 1.0);
}
