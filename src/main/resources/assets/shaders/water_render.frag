#version 300 es
precision highp float;

#define GLOBALS

in vec4 v_color;
in vec3 v_worldPos;
in vec3 v_normal;
in vec2 v_rippleUV;
in vec4 v_clipPos;

uniform highp sampler2DArray TexSampler;   // world atlas; the ripple is RippleTextureLayer
uniform sampler2D ReflectionSampler;       // scene seen from the camera mirrored in the surface
uniform sampler2D RefractionSampler;       // scene below the surface
uniform sampler2D DepthSampler;            // packed camera distance of the scene below
uniform float RippleTextureLayer;
uniform float Brightness;
uniform float WaterBrightness;
uniform float AlphaMult;
uniform float AlphaCutOff;
uniform float RenderLimit;
uniform vec3 Player;
uniform vec3 UnderwaterCamera;             // Camera with its height negated
uniform float PiTime;                      // (time / 200) mod pi
uniform float ATime;                       // time / 50
uniform float Reflections;                 // 1 when the reflection/refraction/depth buffers are bound
uniform float WaveCosMult;                 // 0: waves move linearly, else they swing (cosine clock)
uniform float WaveStrength;
uniform float WaveSpeed;
uniform float WaveMovementType;            // weight of a second ripple layer moving the other way
uniform vec2 WaveMovementUV;               // ripple movement direction
uniform float FresnelWeight;
uniform float FoamDepth;
uniform float ReflectionDither;

out vec4 FragColor;

void main() {
    if (RenderLimit > 0.0 && distance(v_worldPos.xz, Player.xz) > RenderLimit) discard;

    float clock = WaveCosMult > 0.0 ? cos(PiTime * WaveCosMult) : ATime;
    vec2 move = WaveMovementUV * clock * WaveSpeed;
    vec4 ripple = texture(TexSampler, vec3(v_rippleUV + move, RippleTextureLayer));
    vec4 ripple2 = texture(TexSampler, vec3(v_rippleUV * 1.7 - move, RippleTextureLayer));
    ripple = mix(ripple, ripple2, clamp(WaveMovementType, 0.0, 1.0) * 0.5);
    vec2 wave = (ripple.rg - 0.5) * WaveStrength * 0.05;
    vec3 n = normalize(v_normal + vec3(wave.x, 0.0, wave.y) * 4.0);

    // Below the surface (y grows downwards) the view is taken from the mirrored camera.
    vec3 eye = Camera.y > v_worldPos.y ? UnderwaterCamera : Camera;
    vec3 view = normalize(eye - v_worldPos);
    float fresnel = clamp(FresnelWeight * (0.2 + 0.8 * pow(1.0 - abs(view.y), 3.0)), 0.0, 1.0);

    vec4 colour = v_color;
    vec2 screenUV = v_clipPos.xy / v_clipPos.w * 0.5 + 0.5;
    if (Reflections > 0.5) {
        float dither = (fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453) - 0.5)
                * ReflectionDither * 0.004;
        vec2 uv = screenUV + wave + dither;
        vec4 refl = texture(ReflectionSampler, vec2(uv.x, 1.0 - uv.y));
        vec4 refr = texture(RefractionSampler, uv);
        vec4 depthTexel = texture(DepthSampler, screenUV);
        float depth = depthTexel.a > 0.0
                ? unpackDistance(depthTexel.rgb) - distance(v_worldPos, Camera) : FoamDepth * 4.0;
        float shallow = 1.0 - clamp(depth / max(FoamDepth * 4.0, 1.0), 0.0, 1.0);
        colour.rgb = mix(colour.rgb, refr.rgb * v_color.rgb, refr.a * shallow);
        colour.rgb = mix(colour.rgb, refl.rgb, refl.a * fresnel);
        // Foam where the bottom is within FoamDepth of the surface.
        float foam = 1.0 - smoothstep(0.0, max(FoamDepth, 1.0), depth);
        colour.rgb = mix(colour.rgb, vec3(1.0), foam * (0.5 + 0.5 * ripple.b));
        colour.a = max(colour.a, foam * 0.8);
    } else {
        // Without the buffers the surface only brightens at glancing angles.
        colour.rgb = mix(colour.rgb, vec3(1.0), fresnel * 0.2);
    }
    colour.rgb *= (1.0 + sceneLight(v_worldPos, n)) * WaterBrightness * Brightness;
    colour.a *= AlphaMult;
    if (colour.a < AlphaCutOff) discard;
    colour.rgb = mix(colour.rgb, fogColour(screenUV), fogAmount(v_worldPos));
    FragColor = colour;
}
