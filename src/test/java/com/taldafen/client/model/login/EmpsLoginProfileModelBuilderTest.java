/*
 * Loads the kit, item, skin list and animation data into the client's static stores, remembers one
 * login with an appearance, and passes that record to EmpsLoginProfileModelBuilder.build. The
 * resulting model is checked for vertex count, pose, frame and colour, then handed to
 * LoginProfileProjectedRenderer to draw and project. Everything is loaded before build runs.
 */
package com.taldafen.client.model.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ModelTest;
import com.taldafen.client.model.RSInterface;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.definition.IdentityKitDef;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.model.entity.Player;

/** Kit 0 (model 7001) and item 0 (worn model 7002), posed by sequence 9840 from animation file 6. */
class EmpsLoginProfileModelBuilderTest {

	@TempDir
	File home;

	@Test
	void buildsAPosedLitModelThatTheRendererProjects() {
		// Points user.home at the temporary folder; the property is not restored afterwards.
		System.setProperty("user.home", home.getPath());
		Model.loadModelData(7001, ModelTest.triangle(10 << 10 | 64, -1, -1, false));
		Model.loadModelData(7002, ModelTest.triangle(20 << 10 | 64, -1, -1, false));
		SkinList.load(6, ModelTest.animationFile());
		IdentityKitDef.load(new byte[] { 0, 1, 1, 0x1b, 0x59, 0 });
		ItemDef.load(new byte[] { 0, 1, -1, -1, 0x1b, 0x5a, -1, -1, -1, -1, -1, -1, 0, 0 });
		int id = EmpsLoginProfileModelBuilder.ANIMATION_ID;
		ByteBuffer seq = ByteBuffer.allocate(id + 3 + 12);
		// Count word id + 1, then a jump past id bytes, so sequences 0 to id - 1 stay zero bytes
		// and only sequence id has content.
		seq.putShort((short) (id + 1)).position(2 + id);
		// Two frames of 4 ticks each, every frame id holding file 6 in the high 16 bits and the
		// frame index in the low ones.
		seq.put((byte) 2).putInt(6 << 16).putShort((short) 4).putInt(6 << 16 | 1).putShort((short) 4);
		Animation.load(seq.array());

		RememberedLogins.remember("tester");
		RememberedLogins.rememberAppearance("tester", 0, -1, new int[] { 256, Player.IDK_SIZE }, new int[] { 0 });
		RSInterface rsi = new RSInterface();
		// Two ticks into the first 4-tick frame, the halfway point the vertex checks expect.
		rsi.advancement = 2;
		Model posed = EmpsLoginProfileModelBuilder.build(RememberedLogins.records().get(0), rsi, 0);

		assertNotNull(posed);
		assertEquals(6, posed.vertexCount);
		// halfway between frame 0 (+10) and frame 1 (+30) on label 1 of both parts
		assertEquals(148f, posed.getVertexX(1));
		assertEquals(148f, posed.getVertexX(4));
		assertEquals(0f, posed.getVertexX(3));
		assertEquals(6 << 16, posed.bakeFrame1);
		assertNotNull(posed.colorValues1);
		// Face 1 comes from item model 7002: with the low seven bits masked off, its colour is
		// still 20 << 10.
		assertEquals(20 << 10, posed.colorValues1[1] & 0xff80);
		assertTrue(LoginProfileProjectedRenderer.draw(posed, 100, 100, 0.12f));
		// Client's portrait scales against the clip box, 33 above and 23 below the centre: the top
		// of the head lies inside it at the head scale, the whole figure at the full-body scale.
		float[] x = new float[6], y = new float[6], d = new float[6];
		assertTrue(LoginProfileProjectedRenderer.project(posed, x, y, d, 100, 100, Client.PORTRAIT_HEAD_SCALE)[1] >= 67);
		int[] full = LoginProfileProjectedRenderer.project(posed, x, y, d, 100, 100, Client.PORTRAIT_FULL_BODY_SCALE);
		assertTrue(full[1] >= 67 && full[3] <= 123);
	}
}
