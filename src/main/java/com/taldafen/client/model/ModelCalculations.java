/*
 * Texture-coordinate helpers for model faces. They wrap or fold coordinates into 0 to 1, pick a
 * face from the largest normal component, and project a point to u and v by planar, cylindrical or
 * spherical mapping. Each projection subtracts the origin, multiplies by a 3 by 3 matrix stored
 * row by row in nine floats, derives u and v, then applies a quarter-turn chosen by rotation 1, 2
 * or 3.
 */
package com.taldafen.client.model;

public class ModelCalculations {
	/**
	 * Wraps by whole steps of 1: -0.25 gives 0.75 and 1.25 gives 0.25, but integers outside the
	 * range stop at an edge, so 2.0 gives 1.0 and -1.0 gives 0.0.
	 */
	public static float clampUV(float uv) {
		 if (uv >= 0 && uv <= 1) {
			 return uv;
		 } 
		 while (uv < 0) {
			 uv += 1;
		}
		 while (uv > 1) {
			 uv -= 1;
		}
		 
		 return uv;
	 }
	
	/**
	 * Folds negatives by sign instead of wrapping, then keeps the fraction: -0.25 gives 0.25, 1.25
	 * gives 0.25 and 2.0 gives 0.
	 */
	public static float roundUV(float uv) {
		 if (uv >= 0 && uv <= 1) {
			 return uv;
		 } 
		 if (uv < 0) {
			 uv *= -1;
		 }
		 return uv - (int)uv; 
	}
	
	  /**
	   * Returns 0 (y positive) or 1 when |y| is strictly the largest, and 2 (z positive) or 3 when
	   * |z| is strictly larger than both others. Otherwise it returns 4 for positive x and 5 for
	   * all else, so ties go to the x faces: (0, 2, 2) gives 5. The passed face is always
	   * overwritten.
	   */
	  public static int getDominantAxisFace(float x, float y, float z, int face) {
	      float absX = x < 0.0F?-x:x;
	      float absY = y < 0.0F?-y:y;
	      float absZ = z < 0.0F?-z:z;
	      if(!(absX >= absY) && !(absY <= absZ)) {
	         if(y > 0.0F) {
	            face = 0;
	         } else {
	            face = 1;
	         }
	      } else if(absZ > absX && absY < absZ) {
	         if(z > 0.0F) {
	            face = 2;
	         } else {
	            face = 3;
	         }
	      } else if(x <= 0.0F) {
	         face = 5;
	      } else {
	         face = 4;
	      }
	 
	      return face;
   }
	  
	  
	   /**
	    * mapType chooses the axes: 0 and 1 use x for u and z for v, with z negated for 0. Types 2
	    * and 3 use x and negated y, with x negated for 2. Type 4 and any other value use z and
	    * negated y, with z negated for the others. Adding 0.5 puts the origin at the texture
	    * centre: type 0 with projected x 0.25, z 0.25 and zero offsets gives u 0.75 and v 0.25. u
	    * goes to out[uIndex] and v to out[1].
	    */
	   public static float[] projectPointToUV(int mapType, float[] out, int rotation, int originY, int originZ, 
			   float pointX, int originX, int uIndex, float[] matrix, float offsetZ, float pointZ, float pointY, 
			   float offsetX, float offsetY) {
		      float deltaY = pointY - originY;
		      float deltaZ = pointZ - originZ;
		      float deltaX = pointX - originX;
		      float projectedX = matrix[2] * deltaZ + (deltaX * matrix[0] + matrix[1] * deltaY);
		      float projectedY = matrix[3] * deltaX + matrix[4] * deltaY + matrix[5] * deltaZ;
		      float projectedZ = matrix[6] * deltaX + matrix[7] * deltaY + matrix[8] * deltaZ;
		      float u;
		      float v;
		      if(mapType == 0) {
		         v = offsetZ + -projectedZ + 0.5F;
		         u = offsetX + projectedX + 0.5F;
		      } else if(mapType == 1) {
		         v = offsetZ + projectedZ + 0.5F;
		         u = offsetX + projectedX + 0.5F;
		      } else if(mapType == 2) {
		         v = offsetY + -projectedY + 0.5F;
		         u = offsetX + -projectedX + 0.5F;
		      } else if(mapType == 3) {
		         v = offsetY + -projectedY + 0.5F;
		         u = offsetX + projectedX + 0.5F;
		      } else if(mapType == 4) {
		         v = offsetY + -projectedY + 0.5F;
		         u = offsetZ + projectedZ + 0.5F;
		      } else {
		         v = offsetY + -projectedY + 0.5F;
		         u = offsetZ + -projectedZ + 0.5F;
		      }
	 
		      // Rotation 1 turns (u, v) into (-v, u), 2 into (-u, -v) and 3 into (v, -u); any
		      // other value leaves them unchanged.
		      if(rotation == 1) {
		         float previousU = u;
		         u = -v;
		         v = previousU;
		      } else if(rotation == 2) {
		         u = -u;
		         v = -v;
		      } else if(rotation == 3) {
		         float previousU = u;
		         u = v;
		         v = -previousU;
		      }
	 
		      out[1] = v;
		      out[uIndex] = u;
		      return out;
	   }
	 

	   
	   public static float[] computeCylindricalUV(int originX, float[] matrix, int rotation, float offsetV, int originY, float pointY, float scale, int originZ, float pointZ,
	   		float[] out, float pointX, int ignored) {
		      float deltaY = pointY - originY;
		      float deltaZ = pointZ - originZ;
		      float deltaX = pointX - originX;
		      float projectedX = deltaX * matrix[0] + matrix[1] * deltaY + matrix[2] * deltaZ;
		      float projectedY = deltaY * matrix[4] + matrix[3] * deltaX + deltaZ * matrix[5];
		      float projectedZ = matrix[6] * deltaX + matrix[7] * deltaY + deltaZ * matrix[8];
		      // atan2 over 2π plus 0.5 runs 0 to 1 around the y axis; a point on +x gives π/2, so
		      // u is 0.75 before scale multiplies it.
		      float u = (float)Math.atan2(projectedX, projectedZ) / 6.2831855F + 0.5F;
		      if(scale != 1.0F) {
		         u *= scale;
		      }
	 
		      float v = projectedY + 0.5F + offsetV;
		      if(rotation == 1) {
		         float previousU = u;
		         u = -v;
		         v = previousU;
		      } else if(rotation == 2) {
		         u = -u;
		         v = -v;
		      } else if(rotation == 3) {
		         float previousU = u;
		         u = v;
		         v = -previousU;
		      }
	 
		      out[0] = u;
		      out[1] = v;
		      return out;
	   }
	   
	   public static float[] computeSphericalUV(float[] out, int originX, float pointX, int originY, float pointZ, float pointY, float[] matrix, int originZ, boolean ignored, int rotation, float offsetV) {
		      float deltaY = pointY - originY;
		      float deltaZ = pointZ - originZ;
		      float deltaX = pointX - originX;
		      float projectedX = deltaX * matrix[0] + deltaY * matrix[1] + deltaZ * matrix[2];
		      float projectedY = deltaY * matrix[4] + matrix[3] * deltaX + deltaZ * matrix[5];
		      float projectedZ = deltaX * matrix[6] + matrix[7] * deltaY + matrix[8] * deltaZ;
		      float length = (float)Math.sqrt(projectedY * projectedY + projectedX * projectedX + projectedZ * projectedZ);
		      // v is the latitude over π plus 0.5, so straight up gives 1 and the equator 0.5
		      // before offsetV is added. A point at the origin has length 0, which makes v NaN.
		      float u = (float)Math.atan2(projectedX, projectedZ) / 6.2831855F + 0.5F;
		      float v = offsetV + ((float)Math.asin(projectedY / length) / 3.1415927F + 0.5F);
		      if(rotation == 1) {
		         float previousU = u;
		         u = -v;
		         v = previousU;
		      } else if(rotation == 2) {
		         u = -u;
		         v = -v;
		      } else if(rotation == 3) {
		         float previousU = u;
		         u = v;
		         v = -previousU;
		      }
	 
		      out[0] = u;
		      out[1] = v;
		      return out;
		   }

}
