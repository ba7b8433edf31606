#version 300 es
precision highp float;

#define INTEL_GPU ?
#define GLOBALS

in vec4 v_color;
in vec3 v_tex;
in vec3 v_worldPos;
in vec3 v_normal;
in vec4 v_clipPos;

uniform highp sampler2DArray TexSampler;
uniform vec4 ClippingPlane;   // keeps dot(plane, (pos, 1)) >= 0; all zero keeps everything
uniform float Brightness;
uniform float AlphaMult;
uniform float AlphaCutOff;
uniform int RenderType;       // 0 colour, 1 packed camera distance (water depth pass)
uniform float RenderLimit;    // > 0: nothing farther than this from the player (x/z) is drawn
uniform vec3 Player;

// Floor blending (TerrainFloorBlend): per 32-unit subcell, up to four atlas layers (stored
// doubled) and their weights; texel row = x, column = z, so FloorBlendOrigin is (z, x).
uniform float FloorBlending;
uniform highp sampler2DArray FloorBlendingSampler1;
uniform highp sampler2DArray FloorBlendingSampler2;
uniform float FloorSamplerTileSize;
uniform float FloorDecayDistance;
uniform vec2 FloorBlendOrigin;

// Shadow cascades (ShadowMap): depth of world points under ShadowProjections[i]; cascade i
// covers points within ShadowMapSteps[i] (x/z) of the player.
uniform int ActiveShadowMaps;
uniform sampler2D ShadowSampler0;
uniform sampler2D ShadowSampler1;
uniform sampler2D ShadowSampler2;
uniform sampler2D ShadowSampler3;
uniform mat4 ShadowProjections[4];
uniform float ShadowMapSteps[4];
uniform vec3 ShadowDirection;  // a point far along the sun ray
uniform float ShadowResolution; // one texel of the cascade maps
uniform float ShadowDensity;
uniform float ShadowInterpolationDistance;

out vec4 FragColor;

float shadowDepth(int i, vec2 uv) {
    if (i == 0) return texture(ShadowSampler0, uv).r;
    if (i == 1) return texture(ShadowSampler1, uv).r;
    if (i == 2) return texture(ShadowSampler2, uv).r;
    return texture(ShadowSampler3, uv).r;
}

// 1 = fully in shadow, 0 = lit, for cascade i (2x2 taps).
float cascadeShadow(int i, vec3 worldPos, float bias) {
    vec4 p = ShadowProjections[i] * vec4(worldPos, 1.0);
    vec3 c = p.xyz / p.w * 0.5 + 0.5;
    if (c.x <= 0.0 || c.x >= 1.0 || c.y <= 0.0 || c.y >= 1.0 || c.z >= 1.0) return 0.0;
    float s = 0.0;
    for (int k = 0; k < 4; k++) {
        vec2 o = (vec2(k & 1, k >> 1) - 0.5) * ShadowResolution;
        s += (c.z - bias > shadowDepth(i, c.xy + o)) ? 0.25 : 0.0;
    }
    return s;
}

float shadowAmount(vec3 worldPos, vec3 n) {
    if (ActiveShadowMaps <= 0) return 0.0;
    vec2 d2 = abs(worldPos.xz - Player.xz);
    float d = max(d2.x, d2.y);
    vec3 l = normalize(ShadowDirection - worldPos);
    float bias = 0.0005 + ShadowResolution * (1.0 - abs(dot(n, l)));
    for (int i = 0; i < 4; i++) {
        if (i >= ActiveShadowMaps) break;
        if (d < ShadowMapSteps[i]) {
            float s = cascadeShadow(i, worldPos, bias);
            // Near the outer edge, blend into the next cascade (or into no shadow).
            float edge = clamp((ShadowMapSteps[i] - d) / max(ShadowInterpolationDistance, 1.0), 0.0, 1.0);
            if (edge < 1.0) {
                float next = (i + 1 < ActiveShadowMaps && d < ShadowMapSteps[min(i + 1, 3)])
                        ? cascadeShadow(min(i + 1, 3), worldPos, bias) : 0.0;
                s = mix(next, s, edge);
            }
            return s;
        }
    }
    return 0.0;
}

vec4 floorBlend(vec4 tex, vec3 worldPos) {
    vec2 st = (vec2(worldPos.z, worldPos.x) - FloorBlendOrigin + 16.0) / (FloorSamplerTileSize * 128.0);
    if (st.x < 0.0 || st.x > 1.0 || st.y < 0.0 || st.y > 1.0) return tex;
    vec4 layers = floor(texture(FloorBlendingSampler1, vec3(st, 0.0)) * 255.0 + 0.5) * 0.5;
    vec4 weights = texture(FloorBlendingSampler2, vec3(st, 0.0));
    float total = dot(weights, vec4(1.0));
    if (total <= 0.001) return tex;
    vec4 blended = vec4(0.0);
    for (int k = 0; k < 4; k++) {
        blended += weights[k] * texture(TexSampler, vec3(v_tex.xy, layers[k]));
    }
    float decay = clamp(1.0 - distance(worldPos.xz, Camera.xz) / max(FloorDecayDistance, 1.0), 0.0, 1.0);
    return mix(tex, blended / total, min(total, 1.0) * decay);
}

void main() {
    if (dot(ClippingPlane, vec4(v_worldPos, 1.0)) < 0.0) discard;
    if (RenderLimit > 0.0 && distance(v_worldPos.xz, Player.xz) > RenderLimit) discard;

    vec4 tex = v_tex.z >= 0.0 ? texture(TexSampler, v_tex) : vec4(1.0);
    // Only textured floors blend; layer 0 is the untextured (white) floor.
    if (FloorBlending > 0.5 && v_tex.z > 0.0) tex = floorBlend(tex, v_worldPos);
    vec4 colour = v_color * tex;
    colour.a *= AlphaMult;
    if (colour.a < AlphaCutOff) discard;

    if (RenderType == 1) {
        FragColor = packDistance(distance(v_worldPos, Camera));
        return;
    }

    vec3 n = normalize(v_normal);
    colour.rgb *= 1.0 + sceneLight(v_worldPos, n);
    colour.rgb *= 1.0 - ShadowDensity * shadowAmount(v_worldPos, n);
    colour.rgb *= Brightness;
    vec2 screenUV = v_clipPos.xy / v_clipPos.w * 0.5 + 0.5;
    colour.rgb = mix(colour.rgb, fogColour(screenUV), fogAmount(v_worldPos));
    FragColor = colour;
}
