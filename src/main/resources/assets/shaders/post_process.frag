#version 300 es
precision highp float;

in vec2 v_uv;

uniform sampler2D Scene;
uniform sampler2D Bloom;
uniform sampler2D Outline;
uniform float Brightness;        // scene exposure
uniform float BloomExposure;
uniform float OutlineExposure;
uniform float OutlineThickness;  // in scene pixels
uniform float FXAAQuality;       // 0 = off, 1 = full
uniform vec2 ScreenSize;         // scene texture size in pixels

out vec4 FragColor;

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// Edge-directed anti-aliasing in the manner of FXAA: blur along the local edge.
vec3 fxaa(vec2 uv, vec2 px) {
    vec3 m = texture(Scene, uv).rgb;
    float lm = luma(m);
    float nw = luma(texture(Scene, uv + vec2(-1.0, -1.0) * px).rgb);
    float ne = luma(texture(Scene, uv + vec2(1.0, -1.0) * px).rgb);
    float sw = luma(texture(Scene, uv + vec2(-1.0, 1.0) * px).rgb);
    float se = luma(texture(Scene, uv + vec2(1.0, 1.0) * px).rgb);
    float lo = min(lm, min(min(nw, ne), min(sw, se)));
    float hi = max(lm, max(max(nw, ne), max(sw, se)));
    if (hi - lo < max(0.0312, hi * 0.125)) return m;
    vec2 dir = vec2(-((nw + ne) - (sw + se)), (nw + sw) - (ne + se));
    float reduce = max((nw + ne + sw + se) * 0.03125, 1.0 / 128.0);
    dir = clamp(dir / (min(abs(dir.x), abs(dir.y)) + reduce), -8.0, 8.0) * px;
    vec3 a = 0.5 * (texture(Scene, uv + dir * (1.0 / 3.0 - 0.5)).rgb
                  + texture(Scene, uv + dir * (2.0 / 3.0 - 0.5)).rgb);
    vec3 b = a * 0.5 + 0.25 * (texture(Scene, uv - dir * 0.5).rgb + texture(Scene, uv + dir * 0.5).rgb);
    float lb = luma(b);
    return (lb < lo || lb > hi) ? a : b;
}

void main() {
    vec2 px = 1.0 / max(ScreenSize, vec2(1.0));
    vec4 scene = texture(Scene, v_uv);
    vec3 colour = scene.rgb;
    if (FXAAQuality > 0.0) colour = mix(colour, fxaa(v_uv, px), FXAAQuality);
    colour *= Brightness;
    colour += texture(Bloom, v_uv).rgb * BloomExposure;
    vec2 o = px * OutlineThickness;
    vec4 outline = max(max(texture(Outline, v_uv + vec2(o.x, 0.0)), texture(Outline, v_uv - vec2(o.x, 0.0))),
                       max(texture(Outline, v_uv + vec2(0.0, o.y)), texture(Outline, v_uv - vec2(0.0, o.y))));
    colour += outline.rgb * outline.a * OutlineExposure;
    FragColor = vec4(colour, 1.0);
}
