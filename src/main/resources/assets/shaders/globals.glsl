// Shared fragment-stage helpers, inlined where a fragment source says "#define GLOBALS".
// World space: x east, y height growing downwards, z north; 128 units per tile.

#define LIGHT_BUFFER XXX_FROM_CLIENT

// FogData: [0] start distance (0 = fog off), [1] end distance, [2..4] fog colour,
// [5] fog everywhere at least this strong, [6] fog curve exponent added to 1, [7] fog cap
// taken off 1. Entries 5..7 are 0 unless a caller sets them.
uniform float FogData[8];

// LIGHT_BUFFER vec4 slots, four per light (LightSource.toGpuArray):
// [0] colour rgb, [1] position xyz, [2] ambient intensity/radius, diffuse intensity/radius,
// [3] specular intensity, shininess, flicker.
uniform vec4 LightData[LIGHT_BUFFER];
uniform int LightCount;
uniform vec3 Camera;
uniform float Time;

float fogAmount(vec3 worldPos) {
    if (FogData[0] <= 0.0 || FogData[1] <= FogData[0]) return 0.0;
    float f = clamp((distance(worldPos, Camera) - FogData[0]) / (FogData[1] - FogData[0]), 0.0, 1.0);
    f = pow(f, 1.0 + FogData[6]);
    return min(max(f, FogData[5]), 1.0 - FogData[7]);
}

// BackgroundSampling[0] > 0 mixes the background image (at the fragment's screen position)
// into the fog colour by that amount.
uniform float BackgroundSampling[1];
uniform sampler2D BackgroundSampler;

vec3 fogColour(vec2 screenUV) {
    vec3 c = vec3(FogData[2], FogData[3], FogData[4]);
    if (BackgroundSampling[0] > 0.0) {
        c = mix(c, texture(BackgroundSampler, screenUV).rgb, BackgroundSampling[0]);
    }
    return c;
}

// Distance to the camera packed into rgb (RenderType 1, the water depth pass) and back.
const float DEPTH_RANGE = 20000.0;

vec4 packDistance(float d) {
    vec3 e = fract(clamp(d / DEPTH_RANGE, 0.0, 0.99999) * vec3(1.0, 255.0, 65025.0));
    e -= e.yzz * vec3(1.0 / 255.0, 1.0 / 255.0, 0.0);
    return vec4(e, 1.0);
}

float unpackDistance(vec3 e) {
    return dot(e, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0)) * DEPTH_RANGE;
}

vec3 lightOne(int i, vec3 worldPos, vec3 n) {
    vec4 c = LightData[i * 4];
    vec3 pos = LightData[i * 4 + 1].xyz;
    vec4 ad = LightData[i * 4 + 2];
    vec4 sp = LightData[i * 4 + 3];
    vec3 toLight = pos - worldPos;
    float d = length(toLight);
    vec3 l = toLight / max(d, 0.001);
    float ambient = ad.x * clamp(1.0 - d / max(ad.y, 1.0), 0.0, 1.0);
    float reach = clamp(1.0 - d / max(ad.w, 1.0), 0.0, 1.0);
    // Geometry is drawn double-sided, so both faces take the light.
    float diffuse = ad.z * abs(dot(n, l)) * reach;
    vec3 h = normalize(l + normalize(Camera - worldPos));
    float specular = sp.x * pow(abs(dot(n, h)), max(sp.y, 1.0)) * reach;
    float flicker = 1.0 - sp.z * (0.5 + 0.5 * sin(Time * 20.0 + pos.x * 0.01));
    return c.rgb * (ambient + diffuse + specular) * flicker;
}

// Light added on top of the pre-lit vertex colour: colour * (1 + sceneLight(...)).
vec3 sceneLight(vec3 worldPos, vec3 n) {
    vec3 sum = vec3(0.0);
#ifdef INTEL_GPU
    for (int i = 0; i < LIGHT_BUFFER / 4; i++) {
        if (i >= LightCount) break;
        sum += lightOne(i, worldPos, n);
    }
#else
    for (int i = 0; i < LightCount && i < LIGHT_BUFFER / 4; i++) {
        sum += lightOne(i, worldPos, n);
    }
#endif
    return sum;
}
