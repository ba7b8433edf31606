/*
 * Declares an Animable subclass that adds no fields or methods, so it behaves exactly as Animable.
 */
package com.taldafen.client.model.animation;

public class StationaryGfx extends Animable {
}
