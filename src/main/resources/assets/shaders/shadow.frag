#version 300 es
precision highp float;

in vec3 v_tex;
in float v_alpha;

uniform highp sampler2DArray TexSampler;
uniform float AlphaCutOff;

out vec4 FragColor;

void main() {
    // Cut-out texels and faint faces cast no shadow; only depth is kept.
    float a = v_alpha * (v_tex.z >= 0.0 ? texture(TexSampler, v_tex).a : 1.0);
    if (a < AlphaCutOff) discard;
    FragColor = vec4(1.0);
}
