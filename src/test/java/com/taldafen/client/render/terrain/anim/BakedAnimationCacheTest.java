/*
 * Runs the baked animation cache against a GL30 made by a dynamic proxy, installed into Gdx before
 * each test and removed after. One test checks that two models with equal counts but different
 * vertices each get their own baked frame. The other checks that, after dispose, an atlas whose
 * handle is reused is bound again.
 */
package com.taldafen.client.render.terrain.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ModelTest;
import com.taldafen.client.model.animation.SkinList;

/** Runs the cache against a GL stand-in that records texture binds and hands out id 0. */
class BakedAnimationCacheTest {

	/**
	 * Counts glBindTexture calls made through the proxy.
	 */
	private int binds;

	@BeforeEach
	void stubGl() {
		GL30 gl = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] { GL30.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glBindTexture")) binds++;
					Class<?> r = method.getReturnType();
					// Every int result, each generated texture handle included, is 0, so handles
					// repeat across atlases and disposals.
					return r == int.class ? 0 : r == boolean.class ? false : null;
				});
		// All three Gdx fields point at the same proxy, so GL calls through any of them are seen.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = gl;
	}

	@AfterEach
	void dropGl() {
		// Clears the cache's static state, so no test sees frames or bindings from another.
		BakedAnimationCache.dispose();
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = null;
	}

	@Test
	void twoMeshesWithEqualCountsGetTheirOwnFrame() {
		SkinList.load(5, ModelTest.animationFile());
		BakedAnimationCache.init();
		Model a = Model.decode(ModelTest.triangle(1, -1, -1, false));
		Model b = Model.decode(ModelTest.triangle(1, -1, -1, false));
		// Moving b by 40 on x keeps its counts equal to a's but changes its vertices.
		b.translate(40, 0, 0);
		// The key packs 5 above the low 16 bits and 2 within them: 5 << 16 | 2 = 327682.
		BakedFrame fa = BakedAnimationCache.getOrBake(a, 1, 5 << 16 | 2);
		assertNotNull(fa);
		assertNotSame(fa, BakedAnimationCache.getOrBake(b, 1, 5 << 16 | 2));
	}

	@Test
	void atlasesWithReusedHandlesAreBoundAfterDispose() {
		BakedFrameTexture atlas = new BakedFrameTexture(16, 4);
		BakedAnimationCache.bindFor(atlas);
		BakedAnimationCache.dispose();
		// Only the binds made by the call after dispose are counted.
		binds = 0;
		BakedAnimationCache.bindFor(atlas);
		// Two binds show that the call after dispose did not treat handle 0 as still bound.
		assertEquals(2, binds);
	}
}
