package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shader program loaded from the classpath. Fragment sources optionally get a
 * globals file injected, all sources are normalized by
 * {@link ShaderPreprocess#versionAndPrecision}, and shader pedantry is turned
 * off for good, since libGDX reads it whenever a uniform is set.
 */
public abstract class PostProcessShaderBase {
	/** Compiled program; null until {@link #ensureCompiled()} creates it. */
	protected ShaderProgram program;
	private String compileLog;
	private final String vertPath;
	private final String fragPath;
	/** Globals file injected into fragment sources, or null to skip injection. */
	private final String globalsPath;
	/** Value substituted for the LIGHT_BUFFER define. */
	private final int lightBufferSlots;

	protected PostProcessShaderBase(String vertPath, String fragPath) {
		this(vertPath, fragPath, null, 0);
	}

	protected PostProcessShaderBase(String vertPath, String fragPath, String globalsPath, int lightBufferSlots) {
		this.vertPath = vertPath;
		this.fragPath = fragPath;
		this.globalsPath = globalsPath;
		this.lightBufferSlots = lightBufferSlots;
	}

	/** Compiles lazily. Returns true when usable. */
	public boolean ensureCompiled() {
		// Only a successful compile is cached. A failed attempt is tried again on every call.
		if (program != null && program.isCompiled()) {
			return true;
		}
		String vert = preprocess(readClasspath(vertPath), /*isFragment*/ false);
		String frag = preprocess(readClasspath(fragPath), /*isFragment*/ true);
		// If either source is absent, program is left as it was and nothing is built.
		if (vert == null || frag == null) {
			compileLog = "post-process shader source missing on classpath: " + vertPath + " / " + fragPath;
			return false; // missing source -> not compiled -> stays disabled
		}
		// pedantic is a static shared by every ShaderProgram and read when a uniform is set. It
		// stays off, so uniforms that the driver dropped or that are absent are set without
		// libGDX throwing.
		ShaderProgram.pedantic = false;
		// A program that failed on an earlier call is released before the retry replaces it.
		if (program != null) program.dispose();
		program = new ShaderProgram(vert, frag);
		// The log is kept after successful compiles too, so warnings stay readable through
		// getCompileLog().
		compileLog = program.getLog();
		return program.isCompiled();
	}

	/** Injects globals into fragment sources and applies {@link ShaderPreprocess#versionAndPrecision}. */
	private String preprocess(String source, boolean isFragment) {
		if (source == null) {
			return null;
		}
		String s = source;
		if (isFragment && globalsPath != null) {
			String globals = readClasspath(globalsPath);
			// A missing globals file removes the placeholder instead of failing the load.
			s = s.replace("#define GLOBALS", globals != null ? globals : "");
			// Only replaced when this exact text appears. Any other spelling of the define is left
			// untouched.
			s = s.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT", "#define LIGHT_BUFFER " + lightBufferSlots);
		}
		return ShaderPreprocess.versionAndPrecision(s);
	}

	/** Reads a classpath resource as a UTF-8 string, or null when absent. */
	private static String readClasspath(String path) {
		// A path starting with "/" is resolved from the classpath root, not from this package.
		try (InputStream in = PostProcessShaderBase.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(4096);
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					// Every line, the last included, ends with '\n' whatever the file's original
					// line endings.
					sb.append(line).append('\n');
				}
			}
			return sb.toString();
		} catch (Exception e) {
			// Any read error is treated the same as a missing resource, so callers only check for
			// null.
			return null; // unreadable resource -> treated as missing
		}
	}

	/** Binds the program and calls the subclass init state. */
	public final void bind() {
		// With no program, this does nothing and onBind() is not run.
		if (program != null) {
			program.bind();
			onBind();
		}
	}

	/** Subclass hook: set constant sampler units / defaults right after bind. */
	protected void onBind() { }

	public boolean isCompiled() {
		return program != null && program.isCompiled();
	}

	public String getCompileLog() {
		return compileLog;
	}

	public ShaderProgram raw() {
		return program;
	}

	/**
	 * Uniform location lookup with shader pedantry suspended for this single call.
	 * Returns {@code -2} when there is no program.
	 */
	public int uniformLocation(String name) {
		if (program == null) {
			// -2 keeps "no program" apart from GL's -1 for a uniform that does not exist.
			return -2;
		}
		boolean prev = ShaderProgram.pedantic;
		ShaderProgram.pedantic = false;
		try {
			return program.getUniformLocation(name);
		} finally {
			ShaderProgram.pedantic = prev;
		}
	}

	protected void setFloat(String name, float v) {
		program.setUniformf(name, v);
	}

	protected void setFloat2(String name, float x, float y) {
		program.setUniformf(name, x, y);
	}

	protected void setFloat4(String name, float x, float y, float z, float w) {
		program.setUniformf(name, x, y, z, w);
	}

	protected void setInt(String name, int v) {
		program.setUniformi(name, v);
	}

	protected void setMatrix(String name, Matrix4 m) {
		program.setUniformMatrix(name, m);
	}

	protected void setFloatArray(String name, float[] values) {
		// Uploads the whole array. For bloom that is the five weights.
		program.setUniform1fv(name, values, 0, values.length);
	}

	/**
	 * Sets program to null so that a later ensureCompiled() builds a new one.
	 */
	public void dispose() {
		if (program != null) {
			program.dispose();
			program = null;
		}
	}
}
