/*
 * Checks the double buffering of interface model draws. queue adds to the frame being built,
 * publishFrame makes it readable through readBuf, and a queue after a publish must not alter the
 * published list.
 */
package com.taldafen.client.render.terrain;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.taldafen.client.model.Model;

class InterfaceModelRendererTest {

	@Test
	void queuingTheNextFrameLeavesThePublishedDrawsAlone() throws Exception {
		Model first = new Model(), second = new Model();
		InterfaceModelRenderer.publishFrame();
		InterfaceModelRenderer.publishFrame();
		InterfaceModelRenderer.queue(first, 10, 20, 0, 0, 512, false);
		InterfaceModelRenderer.publishFrame();
		// second is queued after the publish, so entry 0 of readBuf must still be first.
		InterfaceModelRenderer.queue(second, 30, 40, 0, 0, 512, false);

		// readBuf is a private static list, read by reflection with a null target.
		Field read = InterfaceModelRenderer.class.getDeclaredField("readBuf");
		read.setAccessible(true);
		Object draw = ((List<?>) read.get(null)).get(0);
		Field model = draw.getClass().getDeclaredField("model");
		model.setAccessible(true);
		assertSame(first, model.get(draw));
	}
}
