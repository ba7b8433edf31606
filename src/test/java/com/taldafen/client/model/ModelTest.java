/*
 * Builds model and animation files byte by byte and checks decoding, cached loading, merging,
 * lighting and animation against values worked out by hand. triangle is a three-vertex, one-face
 * model with optional texture data, and animationFile is a skeleton and three frames that move
 * label 1. Both are public static so that other tests can reuse them.
 */
package com.taldafen.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.taldafen.client.model.animation.SkinList;

/**
 * SkinList.load registers file 5 again in each animation case, so those cases do not depend on the
 * order they run in.
 */
public class ModelTest {

	/** Three vertices (labels 0, 1, 1) and one face a, b, c; textured with id 7 when tex >= -1. */
	public static byte[] triangle(int colour, int texture, int texTriangle, boolean withTexTriangle) {
		// 256 bytes is more than enough; only the written part is copied out at the end.
		ByteBuffer b = ByteBuffer.allocate(256);
		// Header: vertex count, face count, and textured-triangle count (0 or 1).
		b.putShort((short) 3).putShort((short) 1).putShort((short) (withTexTriangle ? 1 : 0));
		int[][] v = { { 0, 0, 0, 0 }, { 128, 0, 0, 1 }, { 0, 0, 128, 1 } };
		// Each vertex is x, y and z as shorts followed by its label byte.
		for (int[] p : v) {
			b.putShort((short) p[0]).putShort((short) p[1]).putShort((short) p[2]).put((byte) p[3]);
		}
		// The face uses vertices 0, 1 and 2, followed by its colour.
		b.putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) colour);
		// Three zero bytes, then the texture id and the textured-triangle index.
		b.put((byte) 0).put((byte) 0).put((byte) 0).putShort((short) texture).putShort((short) texTriangle);
		if (withTexTriangle) {
			// The textured triangle uses vertices 0, 1 and 2 as its P, M and N corners.
			b.putShort((short) 0).putShort((short) 1).putShort((short) 2);
		}
		// 42 bytes are written without the textured triangle and 48 with it.
		byte[] out = new byte[b.position()];
		b.flip().get(out);
		return out;
	}

	@Test
	void decodesVerticesFacesSkinsAndPlanarUV() {
		Model m = Model.decode(triangle(1234, 7, 0, true));
		assertEquals(3, m.vertexCount);
		assertEquals(128f, m.getVertexX(1));
		assertEquals(128f, m.getVertexZ(2));
		assertArrayEquals(new int[] { 0, 1, 1 }, m.vertexSkins);
		assertEquals(1234, m.colorValues[0]);
		assertEquals(2, m.triangleVertexC[0]);
		assertEquals(7, m.getTexture(0));
		// Planar UV along the textured triangle: vertex 0 at (0, 0), vertex 1 at 128 on x gives
		// (1, 0), and vertex 2 at 128 on z gives (0, 1).
		assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1 }, m.uv[0], 1e-6f);
		assertTrue(m.bufferUpdatePossible);
	}

	@Test
	void modelNotLoadedIsNullUntilItsFileArrives() {
		// Not loaded yet, so null.
		assertNull(Model.grabModel(4321, false, true));
		assertFalse(Model.isModelLoaded(4321));
		// Texture -1 means an untextured face.
		Model.loadModelData(4321, triangle(5, -1, -1, false));
		assertTrue(Model.isModelLoaded(4321));
		Model a = Model.grabModel(4321, false, true);
		Model b = Model.grabModel(4321, false, true);
		// Every grab returns a separate copy, so moving one copy leaves the other where it was.
		assertNotSame(a, b);
		a.translate(10, 0, 0);
		assertEquals(0f, b.getVertexX(0));
	}

	@Test
	void mergeOffsetsVertexAndTextureTriangleIndices() {
		Model first = Model.decode(triangle(1, 3, 0, true));
		Model second = Model.decode(triangle(2, 4, 0, true));
		// The second model's vertex indices shift by the first's 3 vertices, and its
		// textured-triangle pointer shifts by the first's 1 textured triangle.
		Model m = new Model(2, new Model[] { first, second });
		assertEquals(6, m.vertexCount);
		assertEquals(2, m.triangleCount);
		assertEquals(3, m.triangleVertexA[1]);
		assertEquals(5, m.triangleVertexC[1]);
		assertEquals(1, m.texturePointers[1]);
		assertEquals(3, m.textureTrianglePIndex[1]);
		assertArrayEquals(new int[] { 1, 2 }, m.colorValues);
		assertEquals(4, m.getTexture(1));
	}

	@Test
	void lightingKeepsHueAndSaturationAndLightsUpFacingFacesMore() {
		// Hue 10 << 10 = 10240, saturation 5 << 7 = 640 and lightness 64 give 10944; lighting may
		// change only the low 7 lightness bits.
		int hsl = 10 << 10 | 5 << 7 | 64;
		Model up = Model.decode(triangle(hsl, -1, -1, false));
		Model down = Model.decode(triangle(hsl, -1, -1, false));
		int[] b = down.triangleVertexB; // reversed winding: the face points down
		down.triangleVertexB = down.triangleVertexC;
		down.triangleVertexC = b;
		// Same lighting arguments for both faces, so only the winding differs.
		up.applyLightening(84, 1000, -90, -580, -90, true);
		down.applyLightening(84, 1000, -90, -580, -90, true);
		for (int[] c : new int[][] { up.colorValues1, up.colorValues2, up.colorValues3, down.colorValues1 }) {
			assertEquals(hsl & 0xff80, c[0] & 0xff80);
			// Lit lightness stays between 2 and 126, and the whole value fits in 16 bits.
			assertTrue((c[0] & 127) >= 2 && (c[0] & 127) <= 126 && c[0] <= 0xffff);
		}
		// The face turned toward the light reaches the top of the range, 126.
		assertEquals(126, up.colorValues1[0] & 127);
		assertTrue((down.colorValues1[0] & 127) < 64);
		// The source colour is kept unlit next to the lit values.
		assertEquals(hsl, up.colorValues[0]);
	}

	/**
	 * Skeleton: 0 pivot, 1 translate, 2 rotate, all on label 1. Frame 0 translates by (10, 0, 0),
	 * frame 1 by (30, 0, 0), frame 2 turns label 1 a quarter about Y around its centre.
	 */
	public static byte[] animationFile() {
		ByteBuffer b = ByteBuffer.allocate(64);
		// Three skeleton entries: type 0, 1 and 2 in turn, each on one label, label 1.
		b.put((byte) 3);
		for (int op = 0; op < 3; op++) {
			b.put((byte) op).put((byte) 1).put((byte) 1);
		}
		// Three frames follow; each starts with its entry count.
		b.putShort((short) 3);
		// One entry: skeleton entry 1 moves by (10, 0, 0); the next frame moves by (30, 0, 0).
		b.put((byte) 1).put((byte) 1).putShort((short) 10).putShort((short) 0).putShort((short) 0);
		b.put((byte) 1).put((byte) 1).putShort((short) 30).putShort((short) 0).putShort((short) 0);
		b.put((byte) 2);
		// Frame 2 has two entries: pivot entry 0 with offset zero, then rotate entry 2 by 512 of
		// 2048, a quarter turn about the height axis.
		b.put((byte) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		b.put((byte) 2).putShort((short) 0).putShort((short) 512).putShort((short) 0);
		byte[] out = new byte[b.position()];
		b.flip().get(out);
		return out;
	}

	@Test
	void quarterTurnAboutPivotMatchesHandComputedPositions() {
		SkinList.load(5, animationFile());
		Model rest = Model.decode(triangle(1, -1, -1, false));
		// Animates a copy, so the rest model stays as decoded.
		Model posed = Model.anim(rest, 0, 0, -1L, 0);
		// 5 << 16 | 2 is frame 2 of file 5; -1 means no second frame.
		posed.interpolateFrames(5 << 16 | 2, -1, 0, 0, 0);
		// label 1 = (128, 0, 0) and (0, 0, 128): pivot (64, 0, 64); (x, z) - pivot turns to (z, -x)
		assertEquals(0f, posed.getVertexX(1));
		assertEquals(0f, posed.getVertexZ(1));
		// Vertex 2: (0, 128) minus the pivot is (-64, 64), which turns to (64, 64), and adding the
		// pivot back gives (128, 128).
		assertEquals(128f, posed.getVertexX(2));
		assertEquals(128f, posed.getVertexZ(2));
		assertEquals(0f, posed.getVertexX(0));
		assertEquals(128f, rest.getVertexX(1));
		assertEquals(5 << 16 | 2, posed.bakeFrame1);
	}

	@Test
	void interpolationBlendsTwoFramesAndRecordsThemForBaking() {
		SkinList.load(5, animationFile());
		Model rest = Model.decode(triangle(1, -1, -1, false));
		Model posed = Model.anim(rest, 0, 0, -1L, 0);
		// Frames 0 and 1 at step 1 of 4: 10 + (30 - 10) × 1/4 = 15, so vertex 1 moves from 128 to
		// 143.
		posed.interpolateFrames(5 << 16, 5 << 16 | 1, 4, 1, 0);
		assertEquals(128f + 15f, posed.getVertexX(1));
		assertEquals(0f, posed.getVertexX(0));
		// The rest model, both frames and the progress are kept so the blend can be baked later.
		assertEquals(rest, posed.bakeRestModel);
		assertEquals(5 << 16 | 1, posed.bakeFrame2);
		assertEquals(0.25f, posed.bakeProgress);
	}
}
