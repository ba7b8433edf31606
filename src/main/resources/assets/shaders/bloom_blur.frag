#version 300 es
precision highp float;

// Threshold != 0: keep what is brighter than Threshold, tinted by LightColor (extract).
// Threshold == 0: 9-tap separable Gaussian along X (Horizontal 1) or Y (Horizontal 0).
in vec2 v_uv;

uniform sampler2D BloomImage;
uniform float BloomWeights[5];
uniform float Threshold;
uniform vec4 LightColor;
uniform int Horizontal;
uniform vec2 BloomResolution;   // bloom target size in pixels

out vec4 FragColor;

void main() {
    if (Threshold != 0.0) {
        vec4 c = texture(BloomImage, v_uv);
        float l = dot(c.rgb, vec3(0.2126, 0.7152, 0.0722));
        FragColor = l > Threshold ? vec4(c.rgb * LightColor.rgb * LightColor.a, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec2 step = (Horizontal != 0 ? vec2(1.0, 0.0) : vec2(0.0, 1.0)) / max(BloomResolution, vec2(1.0));
    vec3 sum = texture(BloomImage, v_uv).rgb * BloomWeights[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(BloomImage, v_uv + step * float(i)).rgb * BloomWeights[i];
        sum += texture(BloomImage, v_uv - step * float(i)).rgb * BloomWeights[i];
    }
    FragColor = vec4(sum, 1.0);
}
