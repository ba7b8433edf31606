#version 300 es
precision highp float;

// Full-screen quad for the composite and bloom passes. SceneScaleFbo draws a 0..1 quad through
// an orthographic projection; PostProcessPipeline draws -1..1 with identity matrices, and its
// bloom passes set no matrices at all (all zero), which also means "already in clip space".
in vec2 a_pos;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

out vec2 v_uv;

void main() {
    if (Projection == mat4(0.0)) {
        gl_Position = vec4(a_pos, 0.0, 1.0);
    } else {
        gl_Position = Projection * View * Model * vec4(a_pos, 0.0, 1.0);
    }
    // Texture coordinates follow the screen position, so the source image fills the viewport.
    v_uv = gl_Position.xy / gl_Position.w * 0.5 + 0.5;
}
