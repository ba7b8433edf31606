/*
 * Builds particle placement data for a model: for each texture index, the centre of the bounding
 * box of its triangles and a scaled 3x3 orientation matrix. createModelParticles first scans the
 * triangles listed in particles and widens the min and max bounds of each texture index using its
 * three vertices. Then, for each index whose texture type is above zero, it takes the box
 * midpoints and asks generateParticles for a matrix built from the model's P, M and N indices and
 * lifespan byte. With no texture pointers, the returned Particle gets four null arrays.
 */
package com.taldafen.client.view.opengl.gl15.particle;

import com.taldafen.client.model.Model;

public class ParticleGenerator {

	public static Particle createModelParticles(Model model, int defaultRotation, int[] particles, int scale) {

		int[] centreX = null;
		int[] centreY = null;
		int[] centreZ = null;
		float[][] worldMatrix = null;

		if (model.texturePointers != null) {
			int texTriangleCount = model.texTriangleCount;
			int[] maxX = new int[texTriangleCount];
			int[] minXR = new int[texTriangleCount];
			int[] maxY = new int[texTriangleCount];
			int[] minYT = new int[texTriangleCount];
			int[] maxZ = new int[texTriangleCount];
			int[] minZ = new int[texTriangleCount];
			// Bounds start inverted so the first vertex sets both ends; an index no triangle
			// reaches keeps them, and its centre works out to (2147483647 + -2147483647) / 2 = 0.
			for (int i = 0; texTriangleCount > i; i++) {
				maxX[i] = (-2147483647);
				minXR[i] = Integer.MAX_VALUE;
				maxY[i] = (-2147483647);
				minYT[i] = Integer.MAX_VALUE;
				maxZ[i] = (-2147483647);
				minZ[i] = (Integer.MAX_VALUE);
			}

			centreY = new int[texTriangleCount];
			centreZ = new int[texTriangleCount];
			worldMatrix = new float[texTriangleCount][];
			for (int point : particles) {
				if (model.texturePointers[point] != -1) {
					int m = (model.texturePointers[point]);
					// A negative pointer other than -1 is masked to its low byte, so -2 becomes
					// 254, and it is still used only when below texTriangleCount.
					if ((m < 0) && (m != -1)) {
						m &= 0xff;
					}
					if ((m > -1) && (m < texTriangleCount)) {
						for (int c = 0; c < 3; c++) {
							int point3;
							if (c == 0) {
								point3 = model.triangleVertexA[point];
							} else if (c == 1) {
								point3 = model.triangleVertexB[point];
							} else {
								point3 = model.triangleVertexC[point];
							}

							// Vertex coordinates are cut to int before being compared.
							int x = (int) model.getVertexX(point3);
							int y = (int) model.getVertexY(point3);
							int z = (int) model.getVertexZ(point3);
							if (x < minXR[m]) {
								minXR[m] = x;
							}
							if (maxX[m] < x) {
								maxX[m] = x;
							}
							if (y < minYT[m]) {
								minYT[m] = y;
							}
							if (y > maxY[m]) {
								maxY[m] = y;
							}
							if (z < minZ[m]) {
								minZ[m] = z;
							}
							if (maxZ[m] < z) {
								maxZ[m] = z;
							}
						}
					}
				}
			}

			centreX = new int[texTriangleCount];
			for (int i = 0; i < texTriangleCount; i++) {
				// Without textureTypes every type is 0, so no index gets a centre or matrix and
				// every worldMatrix entry stays null.
				int type = model.textureTypes == null ? 0 : model.textureTypes[i] & 0xff;

				if (type > 0) {
					// Midpoints use integer division: min 10 and max 21 give 15.
					centreX[i] = (minXR[i] + maxX[i]) / 2;
					centreY[i] = (minYT[i] + maxY[i]) / 2;
					centreZ[i] = (maxZ[i] + minZ[i]) / 2;

					float worldScaleX = 0.0F;
					float worldScaleY = 0.0F;
					float worldScaleZ = 0.0F;
					float cx = scale;
					float cy = scale;
					float cz = scale;

					// only the uniform 64 / scale mode is ever selected
					int scaleMode = 2;
					if (scaleMode == 1) {
						int rawScale = (int) cx;
						if (rawScale != 0) {
							if (rawScale <= 0) {
								worldScaleX = -rawScale / 1024.0F;
								worldScaleZ = 1.0F;
							} else {
								worldScaleZ = rawScale / 1024.0F;
								worldScaleX = 1.0F;
							}
						} else {
							worldScaleX = 1.0F;
							worldScaleZ = 1.0F;
						}
						worldScaleY = 64 / cy;
					} else if (scaleMode == 2) {
						// With scale 128 each factor is 64 / 128 = 0.5.
						worldScaleX = 64 / cx;
						worldScaleY = 64 / cy;
						worldScaleZ = 64 / cz;
					} else {
						worldScaleX = cx / 1024.0F;
						worldScaleY = cy / 1024.0F;
						worldScaleZ = cz / 1024.0F;
					}

					// P index becomes worldUpX, M index worldUpZ, the lifespan byte becomes
					// rotation (1 when absent), and N index becomes calcDistance.
					worldMatrix[i] = generateParticles(worldScaleY, model.textureTrianglePIndex[i],
							model.textureTriangleMIndex[i], model.particleLifespanX == null ? 1 : model.particleLifespanX[i] & 0xff,
							model.textureTriangleNIndex[i], worldScaleX, worldScaleZ);

				}
			}
		}
		return new Particle(centreX, centreY, centreZ, worldMatrix);
	}

	/**
	 * Returns a row-major 3x3 matrix: a rotation about Y, multiplied by a tilt taken from the
	 * direction (worldUpX, calcDistance) and the normal worldUpZ, with each row then scaled.
	 */
	public static float[] generateParticles(float worldScaleY, int worldUpX, int worldUpZ, int rotation, int calcDistance,
			float worldScaleX, float worldScaleZ) {

		float[] worldM = new float[9];
		float[] matrix = new float[9];

		// rotation 0 gives rx 1 and rz 0, so worldM is the identity.
		float rx = (float) Math.cos(rotation * 0.024543693F);

		float rz = (float) Math.sin(rotation * 0.024543693F);

		float rxNeg = 1.0F - rx;
		worldM[0] = rx;
		worldM[1] = 0;
		worldM[2] = rz;
		worldM[3] = 0;
		worldM[4] = 1.0F;
		worldM[5] = 0;
		worldM[6] = (-rz);
		worldM[7] = 0;
		worldM[8] = rx;

		float[] planeDirection = new float[9];

		float worldX = 1.0F;
		float worldY = 0.0F;
		// Dividing by 32767 makes 32767 give 1.0 and 0 give 0.0.
		float worldYNormal = worldUpZ / 32767.0F;

		float worldUpYNeg = 1.0F - worldYNormal;
		double xNormSquare = -(worldYNormal * worldYNormal) + 1.0;

		// The int products are summed in int arithmetic and can overflow to a negative value, so
		// this sum and xNormSquare are both clamped at zero before sqrt.
		double distanceSquare = worldUpX * worldUpX + calcDistance * calcDistance;

		if (xNormSquare < 0.0D) {
			xNormSquare = 0.0D;
		}
		if (distanceSquare < 0.0D) {
			distanceSquare = 0.0D;
		}

		float normalBotY = -(float) Math.sqrt(xNormSquare);
		float hypotenuse = (float) Math.sqrt(distanceSquare);
		// With no horizontal direction and a zero normal, the Y rotation is used alone and only
		// scaled.
		if ((hypotenuse == 0.0F) && (worldYNormal == 0.0F)) {
			matrix = worldM;
		} else {
			// Example: worldUpX 3 and calcDistance 4 give hypotenuse 5, worldY 0.6 and worldX
			// -0.8; with hypotenuse 0 the axis stays worldX 1, worldY 0.
			if (hypotenuse != 0.0F) {
				worldY = worldUpX / hypotenuse;
				worldX = -calcDistance / hypotenuse;
			}
			planeDirection[5] = (normalBotY * worldX);
			planeDirection[6] = (worldUpYNeg * (worldY * worldX));
			planeDirection[3] = (-worldY * normalBotY);
			planeDirection[4] = worldYNormal;
			planeDirection[0] = (worldYNormal + worldX * worldX * worldUpYNeg);
			planeDirection[7] = (-worldX * normalBotY);
			planeDirection[1] = (worldY * normalBotY);
			planeDirection[8] = (worldUpYNeg * (worldY * worldY) + worldYNormal);
			planeDirection[2] = (worldUpYNeg * (worldX * worldY));

			// The result is worldM times planeDirection, so element (r, c) sums worldM[r][k] *
			// planeDirection[k][c].
			matrix[0] = (planeDirection[6] * worldM[2] + (planeDirection[3] * worldM[1] + planeDirection[0] * worldM[0]));
			matrix[1] = (planeDirection[1] * worldM[0] + worldM[1] * planeDirection[4]
					+ worldM[2] * planeDirection[7]);
			matrix[3] = (planeDirection[6] * worldM[5] + (planeDirection[3] * worldM[4] + worldM[3] * planeDirection[0]));
			matrix[2] = (planeDirection[8] * worldM[2] + (planeDirection[5] * worldM[1] + worldM[0] * planeDirection[2]));
			matrix[4] = (worldM[5] * planeDirection[7] + (worldM[3] * planeDirection[1] + planeDirection[4] * worldM[4]));
			matrix[5] = (planeDirection[8] * worldM[5] + (planeDirection[2] * worldM[3] + planeDirection[5] * worldM[4]));
			matrix[6] = (worldM[6] * planeDirection[0] + worldM[7] * planeDirection[3]
					+ planeDirection[6] * worldM[8]);
			matrix[7] = (worldM[6] * planeDirection[1] + planeDirection[4] * worldM[7]
					+ planeDirection[7] * worldM[8]);
			matrix[8] = (worldM[7] * planeDirection[5] + planeDirection[2] * worldM[6]
					+ worldM[8] * planeDirection[8]);
		}

		// Rows are scaled separately: row 0 by X, row 1 by Y, row 2 by Z.
		matrix[0] *= worldScaleX;
		matrix[1] *= worldScaleX;
		matrix[2] *= worldScaleX;

		matrix[3] *= worldScaleY;
		matrix[4] *= worldScaleY;
		matrix[5] *= worldScaleY;

		matrix[6] *= worldScaleZ;
		matrix[7] *= worldScaleZ;
		matrix[8] *= worldScaleZ;

		return matrix;
	}

}
