/*
 * Wraps a Model together with a packed object uid, from whose bits tile x, tile y and entity type
 * are read. At construction a separate modelUid is set either to objUid itself or to a packed
 * world position, and equals and hashCode compare only modelUid, objectId and positionHash.
 * DrawableArea.addModel sets the offsets, setCoords later attaches geometry, and clear drops the
 * model and the geometry.
 */
package com.taldafen.client.view.opengl.model;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class DrawableModel {

	/**
	 * Stays true unless the constructor finds adjustGround false or an entity model.
	 */
	private boolean positionHash = true;
	
	private int offsetX = 0;
	private int offsetY = 0;
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit modelUid into an int by xoring its halves; 1231 and 1237 match
		// Boolean.hashCode.
		result = prime * result + (int) (modelUid ^ (modelUid >>> 32));
		result = prime * result + objectId;
		result = prime * result + (positionHash ? 1231 : 1237);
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
		DrawableModel other = (DrawableModel) obj;
		if (modelUid != other.modelUid)
			return false;
		if (objectId != other.objectId)
			return false;
		if (positionHash != other.positionHash)
			return false;
		return true;
	}

	private boolean shadowModel = false;
	public int distanceToPlayer() {
		return Client.distanceToCameraLocal(getX(), getY());
	}
	@Override
	public String toString() {
		return "DrawableModel [uid=" + objUid + ", objectId=" + objectId
				+ ", coords=" + coords + "]";
	}

	public Model getModel() {
		return model;
	}
	public long getObjUid() {
		return objUid;
	}
	public long getModelUid() {
		return modelUid;
	}

	public int getObjectId() {
		return objectId;
	}
	public boolean isAnimated() {
		return animated;
	}
	public boolean isAdjustGround() {
		return adjustGround;
	}
	public boolean hasNoActions() {
		return noActions;
	}
	public int getX() {
		// The low 7 bits give 0 to 127: for objUid 389, x is 389 & 127 = 5 and y is (389 >> 7) &
		// 127 = 3.
		return (int)(objUid & 0x7F);
	}
	public int getY() {
		return (int)((objUid >> 7) & 0x7F);
	}
	public int getZ() {
		return z;
	}
	public int getEntityType() {
		// Bits 29 and 30 give a type from 0 to 3.
		return (int)((objUid >> 29) & 0x3);
	}
	public boolean hasPositionHash(){
		return positionHash;
	}
	
	public void setOffsets(int x, int y){
		this.offsetX = x;
		this.offsetY = y;
	}
	public int getOffsetX(){
		return offsetX;
	}
	public int getOffsetY(){
		return offsetY;
	}
	/**
	 * Afterwards getModel and getCoords return null until setCoords is called again.
	 */
	public void clear() {
		this.coords = null;
		this.model = null;
	}
	public boolean isShadowModel() {
		return shadowModel;
	}
	public void setShadowModel(boolean shadowModel){
		this.shadowModel = shadowModel;
	}
	
	public DrawableModel(final Model model, long objUid,
			final int objectId,final boolean animated,final boolean adjustGround, final boolean noActions,final int z) {
		// Passes seen and useObjUid as true, so modelUid equals objUid.
		this(model, objUid, objectId, animated, adjustGround, noActions, true, z,true);
	}
	public DrawableModel(final Model model, long objUid,
			final int objectId,final boolean animated,final boolean adjustGround, final boolean noActions,boolean seen, final int z, boolean useObjUid) {
		this.model = model;
		this.objUid = objUid;
		this.objectId = objectId;
		this.objectType = ObjectManager.getObjectType(objUid);
		this.animated = animated;
		this.adjustGround = adjustGround;
		this.noActions = noActions;
		this.seen = seen;
		this.z = z;
		// Runs after objUid is assigned, because getX, getY and getEntityType read it.
		this.modelUid = modelHash(this.getX(), this.getY(), z, objUid, objectId, getEntityType(), useObjUid);
		//Objects created via Entity do not require a position hash as they're kept on the 3d view.
		if(!adjustGround || model.isEntity)
		{
			this.positionHash = false;
		}
	}
	/**
	 * With useObjUid set, objUid is returned as it is; entity types 0 and 1 return objUid without
	 * its low 14 bits.
	 */
	public static long modelHash(long x, long y, long z, long objUid, long objectId, long entityType, boolean useObjUid) {
		if(useObjUid){
			return objUid;
		}
		int offsetX = Client.baseDX != 0 ? Client.baseDX : Client.baseOffsetX;
		int offsetY = Client.baseDY != 0 ? Client.baseDY : Client.baseOffsetY;
		long worldX = x + (Client.baseX  + offsetX);
		long worldY = y + (Client.baseY + offsetY);
		if (entityType <= 1) {
			return objUid >> 14;
		}
		// Fields are added, not masked, so z stays within bits 28 to 30 only below 8. For world
		// 3200, 3200 with z, objectId and the objUid bits all 0, the result is 3200 + 52428800 =
		// 52432000.
		return ((worldX & 0x3FFF) + ((worldY & 0xFFF) << 14) + (z << 28) + (objectId << 31) + ((objUid >> 60) << 48) + (((objUid >> 36) & 0x1F) << 52));
	}
	public void setCoords(int translateX, int translateY, int translateZ,
			int faceCount, int pointsStart, int pointCount, float scaleX,
			float scaleY, float scaleZ) {
		this.coords = new DrawableModelCoordinates(translateX, translateY,
				translateZ, faceCount, pointsStart, pointCount, scaleX, scaleY, scaleZ);
	}
	public DrawableModelCoordinates getCoords() {
		return coords;
	}
	public boolean isSeen() {
		return seen;
	}
	/**
	 * Returns the object type.
	 */
	public int getObjectType() {
		return objectType;
	}

	private Model model;
	/**
	 * This is the object uid that holds our map region details.
	 */
	private final long objUid;
	/**
	 * This is used to hash our models. The objects are identified by encoding local, world and instance z coordinates.
	 */
	private final long modelUid;
	private final int objectId;
	private final int objectType;
	/**
	 * Copied once when the class initialises, so later changes to GraphicsDisplay.SF are not seen
	 * here.
	 */
	static float SF = GraphicsDisplay.SF;
	private final boolean animated;
	private final boolean adjustGround;
	private final boolean noActions;
	private final boolean seen;
	private final int z;
	private DrawableModelCoordinates coords = null;

}
