package com.taldafen.client.render.light;

/** Single world-space light: either the global sun ({@link #SUN_UID}) or a manager-owned local
 *  light. {@link #toGpuArray()} packs it into the four vec4s (16 floats) of one `LightData` slot,
 *  with the fade already multiplied into the intensities. */
public final class LightSource {
   /** `uid` of the global sun. */
   public static final long SUN_UID = 0L;

   /** Manager key. `SUN_UID` for the sun. */
   public final long uid;

   /** World position; cached for the distance sort. */
   private float worldX, worldDepth;

   /** World height. */
   private float worldHeight;

   /** RGBA colour; alpha scales the baked intensities. */
   private final float[] colour = { 0.6f, 0.2f, 0.0f, 1.0f };

   private float specularShininess;

   private float specularIntensity;

   /** Set by {@link #setFlicker}; written to the GPU slot unscaled. */
   private float flicker;

   private float diffuseIntensity;

   private float diffuseRadius;

   private float ambientIntensity;

   private float ambientRadius;

   /** Fade alpha `[0, 1]`, multiplied into the intensities at bake time. Starts at 0 for local
    *  lights and 1 for the sun. */
   private float fade;

   /** If true, the fade target is 0; once the fade reaches 0 the manager removes the light. */
   private boolean dead;

   /** True when the GPU slot needs a re-bake in {@link #toGpuArray()}. */
   private boolean dirty = true;

   private final float[] gpu = new float[16];

   public LightSource(long uid) {
      this.uid = uid;
      // The manager never steps the sun's fade, so it stays at full intensity.
      if (isSun()) fade = 1f;
   }

   public boolean isSun()                   { return uid == SUN_UID; }

   // ── position ─────────────────────────────────────────────────────────────

   /** Moves the light; changes of 1 world-unit or less are ignored. */
   public void setPosition(float wx, float h, float wz) {
      float dx = wx - worldX, dy = h - worldHeight, dz = wz - worldDepth;
      // The comparison is against the stored position, so small moves accumulate until the total
      // drift passes 1 unit. The stored position can lag by up to 1 unit.
      if (dx * dx + dy * dy + dz * dz > 1f) {
         worldX = wx;
         worldHeight = h;
         worldDepth = wz;
         dirty = true;
      }
   }

   // ── colour ───────────────────────────────────────────────────────────────

   /** Sets the colour from packed ARGB bytes scaled by 1/255. The alpha channel becomes
    *  `1 - alpha`. With {@code invert} set, every scaled component is negated before use. */
   public void setColour(int argb, boolean invert) {
      // 0.003921569 is 1/255. For 0x80FF0000, red becomes 1.0 and alpha becomes 1 - 128/255 ≈
      // 0.498. With invert, red becomes -1.0 and alpha ≈ 1.502.
      float mul = 0.003921569f * (invert ? -1f : 1f);
      // An alpha byte of 0 gives full intensity, and 255 bakes every intensity to 0.
      colour[3] = 1f - ((argb >> 24) & 0xFF) * mul;
      colour[0] = ((argb >> 16) & 0xFF) * mul;
      colour[1] = ((argb >> 8) & 0xFF) * mul;
      colour[2] = (argb & 0xFF) * mul;
      dirty = true;
   }

   public void setColour(float r, float g, float b, float a) {
      colour[0] = r;
      colour[1] = g;
      colour[2] = b;
      colour[3] = a;
      dirty = true;
   }

   public void setAmbient(float intensity, float radius) {
      ambientIntensity = intensity;
      ambientRadius = radius;
      dirty = true;
   }

   public void setDiffuse(float intensity, float radius) {
      diffuseIntensity = intensity;
      diffuseRadius = radius;
      dirty = true;
   }

   public void setSpecular(float intensity, float shininess) {
      specularIntensity = intensity;
      specularShininess = shininess;
      dirty = true;
   }

   public void setFlicker(float flicker) {
      this.flicker = flicker;
      dirty = true;
   }

   // ── fade ─────────────────────────────────────────────────────────────────

   /** Steps the fade alpha toward its target (1 when fading in and not removed, else 0) by
    *  {@code stepPerFrame}. Marks {@link #dirty} when the fade actually moves. */
   public void stepFade(boolean fadeIn, float stepPerFrame) {
      // A removed light always targets 0, whatever rank it holds.
      float target = fadeIn && !dead ? 1f : 0f;
      if (fade < target) {
         // Clamped so overshoot lands on the bounds. With a step of 0.1, a full fade takes about
         // 10 calls.
         fade = Math.min(1f, fade + stepPerFrame);
         dirty = true;
      } else if (fade > target) {
         fade = Math.max(0f, fade - stepPerFrame);
         dirty = true;
      }
   }

   public void requestRemoval() { dead = true; }

   /** Withdraws a removal request, so the light fades back in. */
   public void cancelRemoval() { dead = false; }

   /** True once removal was requested and the fade has reached 0. */
   public boolean isCullable() { return dead && fade <= 0; }

   // ── shape ────────────────────────────────────────────────────────────────

   /** Slots this light counts against the manager's active cap. */
   public int slotCount() { return 4; }

   // ── accessors ────────────────────────────────────────────────────────────

   public double distanceSquaredTo(float px, float h, float pz) {
      double dx = worldX - px, dy = worldHeight - h, dz = worldDepth - pz;
      return dx * dx + dy * dy + dz * dz;
   }

   /** Returns the live backing RGBA array — caller must not mutate. */
   public float[] colour() { return colour; }

   // ── GPU-side serialisation ───────────────────────────────────────────────

   /** Packs the light into its 16-float GPU slot. Returns the same internal array on every call;
    *  it is only re-baked when {@link #dirty}. */
   public float[] toGpuArray() {
      if (dirty) {
         // Fade and colour alpha scale the intensities.
         float f = fade * colour[3];

         int k = 0;

         // vec4 0: colour rgb, pad.
         gpu[k++] = colour[0];
         gpu[k++] = colour[1];
         gpu[k++] = colour[2];
         gpu[k++] = 0f;
         // vec4 1: position, pad.
         gpu[k++] = worldX;
         gpu[k++] = worldHeight;
         gpu[k++] = worldDepth;
         gpu[k++] = 0f;

         // vec4 2: ambient intensity/radius, diffuse intensity/radius.
         gpu[k++] = ambientIntensity * f;
         gpu[k++] = ambientRadius;
         gpu[k++] = diffuseIntensity * f;
         gpu[k++] = diffuseRadius;

         // vec4 3: specular intensity, shininess, flicker, pad.
         gpu[k++] = specularIntensity * f;
         gpu[k++] = specularShininess;
         gpu[k++] = flicker;
         gpu[k]   = 0f;
         dirty = false;
      }
      // Callers get the shared array and must copy it before the next bake, as LightSet.writeLight
      // does.
      return gpu;
   }

   // ── identity ─────────────────────────────────────────────────────────────

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Identity is the uid alone, so two instances with the same uid compare equal whatever their
      // state.
      return uid == ((LightSource) o).uid;
   }
   @Override public int hashCode() { return (int) (uid ^ (uid >>> 32)); }
   @Override public String toString() {
      return "LightSource{uid=" + uid + ", x=" + worldX + ", h=" + worldHeight + ", z=" + worldDepth + "}";
   }
}
