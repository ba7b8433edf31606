package com.taldafen.client.render;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/** Makes shared shader source compile on both desktop (GL 3.3 core) and GLES (mobile).
 *
 *  - **Desktop:** `#version 300 es` / `310 es` / `320 es` are rewritten to `#version 330`, and the
 *    `precision highp float;` / `precision mediump float;` lines are stripped.
 *  - **Mobile:** `precision highp float;` is extended with default `int`, `sampler2D` and
 *    `sampler2DArray` precisions. */
public final class ShaderPreprocess {
   private ShaderPreprocess() {}

   /** Returns `true` on iOS/Android (GLES profile). Returns `false` on desktop or when no app
    *  is up yet. */
   public static boolean isGles() {
      // Gdx.app is null until the application is created, so any call before then takes the
      // desktop path.
      return Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS);
   }

   /** Adapts a shader source string to the current profile:
    *
    *  - **GLES:** adds `precision highp int;`, `precision mediump sampler2D;` and
    *    `precision mediump sampler2DArray;` after every `precision highp float;`.
    *  - **Desktop:** rewrites the ES version lines to `#version 330` and strips the float
    *    precision lines.
    *
    *  Returns `null` for a `null` source. */
   public static String versionAndPrecision(String src) {
      if (src == null) return null;
      if (isGles()) {
         // Only the exact text "precision highp float;" is matched, so a shader that declares only
         // mediump float gets no int or sampler defaults.
         return src.replace("precision highp float;",
               "precision highp float;\nprecision highp int;\nprecision mediump sampler2D;\nprecision mediump sampler2DArray;");
      }
      // Desktop compile path: map the ES version lines down to `#version 330`.
      return src
         .replace("#version 300 es", "#version 330")
         .replace("#version 320 es", "#version 330")
         .replace("#version 310 es", "#version 330")
         // Core GLSL does not need the default float precision statements.
         .replace("precision highp float;", "")
         .replace("precision mediump float;", "");
   }
}
