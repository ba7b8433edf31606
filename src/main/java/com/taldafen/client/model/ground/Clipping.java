package com.taldafen.client.model.ground;

/**
 * Collision flags of one plane, one int per scene tile (104 x 104). Wall sides and corners are
 * marked on both tiles they separate. Orientation 0 is west, 1 north, 2 east, 3 south; corners
 * follow the side: 0 north-west, 1 north-east, 2 south-east, 3 south-west.
 */
public class Clipping {

	public static final int WALL_NORTH_WEST = 0x1;
	public static final int WALL_NORTH = 0x2;
	public static final int WALL_NORTH_EAST = 0x4;
	public static final int WALL_EAST = 0x8;
	public static final int WALL_SOUTH_EAST = 0x10;
	public static final int WALL_SOUTH = 0x20;
	public static final int WALL_SOUTH_WEST = 0x40;
	public static final int WALL_WEST = 0x80;
	public static final int OBJECT = 0x100;
	/** Added to a wall or object flag when it also stops projectiles. */
	public static final int BLOCKS_PROJECTILES = 0x20000;
	public static final int FLOOR = 0x200000;

	/**
	 * Indexed by orientation: west, north, east, south.
	 */
	private static final int[] SIDES = { WALL_WEST, WALL_NORTH, WALL_EAST, WALL_SOUTH };
	private static final int[] CORNERS = { WALL_NORTH_WEST, WALL_NORTH_EAST, WALL_SOUTH_EAST, WALL_SOUTH_WEST };
	/**
	 * Step to the neighbour across side o. That tile gets the opposite side, (o + 2) & 3.
	 */
	private static final int[] SIDE_DX = { -1, 0, 1, 0 };
	private static final int[] SIDE_DY = { 0, 1, 0, -1 };
	/**
	 * Step to the diagonal neighbour across corner o.
	 */
	private static final int[] CORNER_DX = { -1, 1, 1, -1 };
	private static final int[] CORNER_DY = { 1, 1, -1, -1 };

	public final int plane;
	public final int[][] clipData = new int[104][104];

	public Clipping(int plane) {
		this.plane = plane;
	}

	public void markFloor(int x, int y) {
		set(x, y, FLOOR);
	}

	/** Marks every tile of a sizeX by sizeY object whose south-west tile is (x, y). */
	public void markObject(int x, int y, int sizeX, int sizeY, boolean impenetrable) {
		// Every covered tile gets the same flag, and projectile blocking is added only when
		// impenetrable.
		int flag = OBJECT | (impenetrable ? BLOCKS_PROJECTILES : 0);
		for (int dx = 0; dx < sizeX; dx++) {
			for (int dy = 0; dy < sizeY; dy++) {
				set(x + dx, y + dy, flag);
			}
		}
	}

	/**
	 * Type 0 is a straight wall on one side, type 2 an L over that side and the next one
	 * clockwise, types 1 and 3 a corner post.
	 */
	public void markWall(int x, int y, int type, int orientation, boolean impenetrable) {
		int extra = impenetrable ? BLOCKS_PROJECTILES : 0;
		// Only the low two bits count, so orientation 5 acts as 1, north.
		int o = orientation & 3;
		// Wall types other than 0 to 3 mark nothing.
		if (type == 0 || type == 2) {
			side(x, y, o, extra);
			if (type == 2) {
				// A west wall of type 2 at orientation 0 also gains the north side.
				side(x, y, (o + 1) & 3, extra);
			}
		} else if (type == 1 || type == 3) {
			set(x, y, CORNERS[o] | extra);
			set(x + CORNER_DX[o], y + CORNER_DY[o], CORNERS[(o + 2) & 3] | extra);
		}
	}

	private void side(int x, int y, int o, int extra) {
		set(x, y, SIDES[o] | extra);
		set(x + SIDE_DX[o], y + SIDE_DY[o], SIDES[(o + 2) & 3] | extra);
	}

	private void set(int x, int y, int flag) {
		// Marks outside the 104 by 104 scene are dropped, so a wall on the border marks only its
		// inner tile.
		if (x >= 0 && y >= 0 && x < 104 && y < 104) {
			clipData[x][y] |= flag;
		}
	}
}
