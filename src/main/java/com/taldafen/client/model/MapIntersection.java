/*
 * An object hit on the map, holding its offset from the camera and its straight-line distance,
 * both fixed at construction. Equality and hashing use only objectId and uid, so two hits on the
 * same object are equal even if the camera moved between them.
 */
package com.taldafen.client.model;

public class MapIntersection implements Comparable<MapIntersection> {
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getObjectId() {
		return objectId;
	}

	public long getUid() {
		return uid;
	}


	private final int x;
	private final int y;
	private final double distance;
	private final int objectId;
	private final long uid;
	private final boolean isSmallObject;

	public MapIntersection(int objectId, long uid) {
		this(objectId, uid, false);
	}

	public MapIntersection(int objectId, long uid, boolean isSmallObject) {
		// Shifting by 7 divides by 128, putting the camera on the same scale as the coordinates
		// packed in the uid.
		int localX = Client.xCameraPos >> 7;
		int localY = Client.yCameraPos >> 7;


		// x is in the low 7 bits and y in the next 7, each 0 to 127; uid 0x285 gives x 5 and y 5.
		int x = (int) (uid & 0x7F);
		int y = (int) ((uid >> 7) & 0x7F);

		this.x = localX - x;
		this.y = localY - y;
		this.objectId = objectId;
		this.uid = uid;
		this.isSmallObject = isSmallObject;
		this.distance = Math.sqrt(this.x * this.x + this.y * this.y);
	}

	@Override
	public int compareTo(MapIntersection other) {
		// Sorts farther hits first. The difference is scaled by 10000 and truncated, so distances
		// closer than 0.0001 count as equal.
		return (int) ((other.getDistance() - getDistance()) * 10000);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + objectId;
		result = prime * result + (int) (uid ^ (uid >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapIntersection other = (MapIntersection) obj;
		if (objectId != other.objectId)
			return false;
		if (uid != other.uid)
			return false;
		return true;
	}

	public double getDistance() {
		return distance;
	}

	public boolean isSmallObject() {
		return isSmallObject;
	}

}
