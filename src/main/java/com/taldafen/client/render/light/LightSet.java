package com.taldafen.client.render.light;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.List;

/** CPU-side mirror of the `LightData` uniform array. Rebuilt via {@link #rebuildFromSun} or
 *  {@link #rebuildFromManager} and uploaded with {@link #bind}. The sun, when given, occupies
 *  slot 0. */
public final class LightSet {
   /** Floats per light slot (four vec4s). */
   public static final int FLOATS_PER_LIGHT = 16;

   /** Packed light data; reallocated only when a rebuild needs more slots than {@link #sizedFor}. */
   private float[] data = new float[FLOATS_PER_LIGHT * 16];

   /** Slots filled by the last rebuild. The shader's loop bound. */
   private int count;

   /** Currently-allocated array capacity in lights. Reallocate `data` when new desired capacity exceeds this. */
   private int sizedFor = 16;

   /** Sun-only rebuild. */
   public void rebuildFromSun(LightSource sun) {
      ensureCapacity(1);
      count = 0;
      // A null sun leaves count at 0, and bind then skips the data upload.
      if (sun != null) writeLight(count++, sun);
   }

   /** Rebuild from a manager-supplied list: the sun (if non-null) first, then the candidates in
    *  order, limited by the allocated slot count. */
   public void rebuildFromManager(LightSource sun, List<LightSource> candidates, int capHint) {
      int desired = 1 + (candidates == null ? 0 : candidates.size());
      // A capHint of 0 or less counts as 1. The hint never exceeds the list size plus the sun, and
      // it only drives growth of the array.
      int effectiveCap = Math.min(capHint <= 0 ? 1 : capHint, desired);
      ensureCapacity(effectiveCap);
      count = 0;
      if (sun != null) writeLight(count++, sun);
      if (candidates != null) {
         // The write limit is sizedFor, not capHint, and sizedFor is at least 16. So capHint 1
         // with 10 candidates still writes all 11 slots.
         for (int i = 0; i < candidates.size() && count < sizedFor; ++i) {
            writeLight(count++, candidates.get(i));
         }
      }
   }

   private void writeLight(int slot, LightSource ls) {
      // Copies exactly one slot from the light's cached bake into its offset, e.g. slot 2 lands at
      // data[32..47].
      System.arraycopy(ls.toGpuArray(), 0, data, slot * FLOATS_PER_LIGHT, FLOATS_PER_LIGHT);
   }

   private void ensureCapacity(int needed) {
      int req = Math.max(1, needed);
      if (req > sizedFor) {
         sizedFor = req;
         // Old contents are discarded, which is fine because every rebuild rewrites from slot 0.
         // An array obtained earlier from data() is then stale.
         data = new float[req * FLOATS_PER_LIGHT];
      }
   }

   // ── GPU-upload accessors ────────────────────────────────────────────────────

   public int count() { return count; }
   public float[] data() { return data; }

   // ── GLSL shader uniform bind ───────────────────────────────────────────────

   /** Binds the `LightCount` and `LightData` uniforms to a compiled ShaderProgram, each only if
    *  the shader declares it. The data upload is skipped when no lights are filled. */
   public void bind(ShaderProgram shader) {
      if (shader == null) return;
      if (shader.hasUniform("LightCount")) shader.setUniformi("LightCount", count);
      if (count > 0 && shader.hasUniform("LightData[0]")) {
         // One setUniform4fv call uploads every filled slot.
         shader.setUniform4fv("LightData[0]", data, 0, count * FLOATS_PER_LIGHT);
      }
   }

   /** Sets `LightCount` to 0 so the shader reads no lights. */
   public static void bindEmpty(ShaderProgram shader) {
      if (shader != null && shader.hasUniform("LightCount")) shader.setUniformi("LightCount", 0);
   }
}
