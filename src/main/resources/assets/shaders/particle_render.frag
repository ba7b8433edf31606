#version 300 es
precision highp float;

in vec4 v_color;
in float v_sprite;
in vec3 v_worldPos;

uniform highp sampler2DArray TexSampler;  // world atlas; sprite > 0 is an atlas layer
uniform float Brightness;
uniform float AlphaCutOff;
uniform vec4 ClippingPlane;               // keeps dot(plane, (pos, 1)) >= 0; all zero keeps all
uniform float RenderLimit;                // > 0: nothing farther than this from the player (x/z)
uniform vec3 Player;

out vec4 FragColor;

void main() {
    if (dot(ClippingPlane, vec4(v_worldPos, 1.0)) < 0.0) discard;
    if (RenderLimit > 0.0 && distance(v_worldPos.xz, Player.xz) > RenderLimit) discard;
    vec4 colour = v_color;
    if (v_sprite > 0.0) {
        colour *= texture(TexSampler, vec3(gl_PointCoord, v_sprite));
    } else {
        // Plain particles are soft round dots.
        colour.a *= 1.0 - smoothstep(0.6, 1.0, length(gl_PointCoord - 0.5) * 2.0);
    }
    colour.rgb *= Brightness;
    if (colour.a < AlphaCutOff) discard;
    FragColor = colour;
}
