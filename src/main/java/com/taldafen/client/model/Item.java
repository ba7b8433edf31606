/*
 * Ground item whose model is fetched by id and amount each time it is drawn, then adjusted for the
 * active renderer.
 */
package com.taldafen.client.model;

import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class Item extends Animable {

	@Override
	public Model getRotatedModel(int rotation) {
		Model model = ItemDef.forID(ID)
				.getModelForAmount(amount, true);
		// The z-buffer flag ends up off when the OpenGL display is enabled and on otherwise.
		if (model != null) {
			model.zBuffer = false;
		}
		if (!GraphicsDisplay.enabled && model != null) {
			model.zBuffer = true;
		}
		// The model is fitted to the ground using the four corner heights; the VBO path and the
		// other path use different adjustments.
		if (model != null && adjustToTerrain) {
			if (GraphicsDisplay.enabled && GraphicsDisplay.vboRendering)
				model.adjustToGround(hXY, hX1Y, hXY1, hX1Y1);
			else model.adjustItemsToGround(hXY, hX1Y, hXY1, hX1Y1);
		}
		return model;
	}

	public int ID;
	public int x;
	public int y;
	public int absX;
	public int absY;
	public int amount;

}
