/*
 * Keeps a grid of minimap tiles keyed by region coordinates, creates the missing ones around the
 * view as the user pans and zooms, draws them, and frees those that leave the view. Each tile
 * registers the cache file ids it waits for through addMap, and dataArrival hands each arriving
 * file to those tiles and then forgets the id. addMap, dataArrival, process, renderMap and destroy
 * all lock on maps before touching the tile tables. In dumper mode the constructor creates tiles
 * over a fixed grid, render and process return at once, and dataArrival counts the answers.
 */
package com.taldafen.client.util.minimap;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.boxes.DecoratedHoverBox;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MinimapLoader {

	private final Client client;

	/**
	 * Tiles by packed region key; process and the dumper constructor check for a key before
	 * putting, so each key holds one tile.
	 */
	private Map<Long, MinimapPart> maps = new HashMap<>();
	/**
	 * Cache file id to the tiles waiting for it; it holds a list because more than one tile can
	 * ask for the same file.
	 */
	private Map<Integer, List<MinimapPart>> idToMap = new HashMap<>();

	/**
	 * Scratch lists shared by renderMap and destroy, emptied at the end of each pass.
	 */
	private List<MinimapPart> toRemove = new LinkedList<>();
	private List<Long> toDelete = new LinkedList<>();

	/**
	 * Puts x above bit 16 and y in the low bits; the shift is done in int and then widened, e.g.
	 * hash(3, 5) = 196608 + 5 = 196613.
	 */
	private long hash(int x, int y) {
		return (x << 16) + (y << 0);
	}

	private int mapRegionX;
	private int mapRegionY;
	private boolean loaded = false;

	private final boolean isDumper;

	public void addMap(int id, MinimapPart part) {
		synchronized (maps) {
			List<MinimapPart> ret = idToMap.get(id);
			if (ret == null) {
				idToMap.put(id, ret = new LinkedList<>());
			}
			ret.add(part);
		}
	}

	private int zoom = 100;
	private int x, y, w, h;
	/**
	 * Pan offset in map pixels at 100% zoom, 32 per region.
	 */
	private int dx, dy;
	private int totalDumpingRequests = 0;
	private int currentDumpingRequests;

	public void setRaster(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	/**
	 * Divides the drag by the zoom so the map follows the cursor; at zoom 200 a 10 px drag moves
	 * dx by 5.
	 */
	public void mouseMove(int dx, int dy) {
		this.dx += unzoomed(dx);
		this.dy += unzoomed(dy);
	}

	/**
	 * Shifting by 7 divides the player's position by 128 to get a tile; the fixed -12/-22 moves
	 * the starting region off the player. Example: tile 3200 gives 3200>>3 = 400, then 394, then
	 * 382, so dx = 12224.
	 */
	public MinimapLoader(Client client) {
		this.client = client;
		isDumper = false;
		int tx = Client.baseX + ((Client.myPlayer.x - 6) >> 7);
		int ty = Client.baseY + ((Client.myPlayer.y - 6) >> 7);
		mapRegionX = (tx >> 3) - 6;
		mapRegionY = (ty >> 3) - 6;
		mapRegionX -= 12;
		mapRegionY -= 22;
		dx = (mapRegionX) * 32;
		dy = (mapRegionY) * 32;
		setRaster(0, 0, Client.clientWidth, Client.clientHeight);
	}

	public int getTotalDumpingRequests() {
		return totalDumpingRequests;
	}

	public int getCurrentDumpingRequests() {
		return currentDumpingRequests;
	}

	/**
	 * Steps of 96 tiles are 12 regions, the same spacing process uses, giving 63 × 146 distinct
	 * tiles; each tile sends its own file requests as it is built.
	 */
	public MinimapLoader(Client client, boolean isDumper) {
		this.client = client;
		this.isDumper = isDumper;
		int x = 0;
		int y = 0;
		mapRegionX = x;
		mapRegionY = y;
		dx = x;
		dy = y;
		totalDumpingRequests = 0;
		for (int ax = 0; ax <= 6000; ax += 96) {
			for (int ay = 0; ay <= 14000; ay += 96) {
				synchronized (maps) {
					int nx = (ax >> 3) - 6;
					int ny = (ay >> 3) - 6;
					long hash = hash(nx, ny);
					if (maps.get(hash) == null) {
						maps.put(hash, new MinimapPart(client, hash, nx, ny, this));
						totalDumpingRequests++;
					}
				}
			}
		}
	}

	private boolean active = true;

	/**
	 * destroy does nothing until this has run.
	 */
	public void close() {
		active = false;
	}

	/**
	 * Returns false while still active; otherwise releases every tile and passes all their GPU
	 * sprite handles to glClearSprites in one call.
	 */
	public boolean destroy() {
		if (active) {
			return false;
		}
		synchronized (maps) {
			for (Map.Entry<Long, MinimapPart> part : maps.entrySet()) {
				toRemove.add(part.getValue());
			}
			maps.clear();
			for (MinimapPart mp : toRemove) {
				long d = mp.destroy();
				if (d != 0) {
					toDelete.add(d);
				}
				maps.remove(mp.getHash());
			}
			toRemove.clear();
			if (toDelete.size() > 0) {
				GraphicsDisplay.getInstance().glClearSprites(toDelete);
				toDelete.clear();
			}
		}
		return true;
	}

	/**
	 * The id is removed after its first delivery, so a repeated answer for it finds no tiles. The
	 * dumper counter rises once per delivered id, and the == test ends the dump only once.
	 */
	public void dataArrival(OnDemandData odd) {
		synchronized (maps) {
			List<MinimapPart> minimaps = idToMap.get(odd.ID);
			if (minimaps != null) {
				for (MinimapPart part : minimaps) {
					part.dataArrival(odd, isDumper);
				}
				if (isDumper) {
					currentDumpingRequests++;
					if (currentDumpingRequests == 4456) {
						client.pushMessage("[MapDumper]: finished.");
						Client.finishObjectDump();
					}
				}
				idToMap.remove(odd.ID);
			}
		}
	}

	/**
	 * Screen-space test with a margin: a negative offset shrinks the area, so -300 needs x ≥ 300
	 * and x + 300 ≤ w.
	 */
	private boolean visible(int x, int y, int offset) {
		return x >= -offset && y >= -offset && x - offset <= w && y - offset <= h;
	}

	/**
	 * Scales the positions itself. The 512 margin is one tile's zoomed width, so partly shown
	 * tiles count. With mm false a further 1024 zoomed px is allowed, so renderMap keeps tiles
	 * well beyond the band where process makes them.
	 */
	private boolean visible(int x, int y, boolean mm) {
		x = (x * zoom) / 100;
		y = (y * zoom) / 100;
		int v = mm ? 0 : (1024 * zoom) / 100;
		return x >= -(512 * zoom) / 100 - v && y >= -(512 * zoom) / 100 - v && x - v <= w && y - v <= h;
	}

	// all x,y are IN MAP COORDS => DO NOT zoom them for rendering!
	private int convX(int _x) {
		return _x * 32 - dx;
	}

	/**
	 * Flips the axis: region y grows upward while screen y grows downward, anchored at 1080.
	 */
	private int convY(int _y) {
		return 1080 - ((_y) * 32 - dy);
	}

	public int w2mX(int x) {
		// Adds the tile's offset from (rx - 49) * 8 to the region's pixel origin; e.g. x = 3200
		// gives rx = 394 and an offset of 3200 - 2760 = 440.
		int rx = (x >> 3) - 6;
		return convX(rx) + (x - ((rx - 49) << 3));
	}

	public int w2mY(int y) {
		int ry = (y >> 3) - 6;
		return convY(ry) + (y - ((ry + 1) << 3));
	}

	/**
	 * At 100% a region is 32 px over 8 tiles, so 4 px per tile; unzoomed removes the zoom before
	 * adding.
	 */
	public int m2wX(int mapX) {
		return dx / 4 + unzoomed(mapX / 4) - 62;
	}

	public int m2wY(int mapY) {
		return dy / 4 - unzoomed(mapY / 4) + 336;
	}

	/**
	 * Button 0 is ignored; button 2 with developer info adds a teleport entry for the world tile
	 * under the cursor.
	 */
	public void click(int mx, int my, int btn) {

		if (btn == 0) {
			return;
		}

		if (btn == 2 && Client.showDeveloperInfos) {
			int px = m2wX(mx);
			int py = m2wY(my);
			client.addToRightclickMenu(("Teleport to @lre@" + px + "@whi@/@lre@" + py), 515, px, py);
		}

	}

	/**
	 * The map tiles are drawn first, then the marker, names and help box after initDrawingArea.
	 */
	public void render() {
		if (isDumper) {
			return;
		}
		renderMap();
		client.gameScreenProducer.initDrawingArea();
		renderMyMarker();
		renderAreaNames();
		renderDescription();
		if (GraphicsDisplay.enabled && GraphicsDisplay.vboRendering) {
			GraphicsDisplay.getInstance().renderScene();
		}
	}

	private void renderDescription() {
		int x = Client.clientWidth / 2;
		int y = 4;
		client.hoverBoxesAdd.add(new DecoratedHoverBox(x, y,
				"World Map\nUse the arrow keys or drag the middle mouse button to navigate.\nZoom with the mouse wheel or page up/down buttons.\n",
				true, true));
	}

	private int zoomed(int i) {
		return (i * zoom) / 100;
	}

	private int unzoomed(int i) {
		return (i * 100) / zoom;
	}

	/**
	 * Tiles that fail the wider visibility test are only gathered in toRemove and removed after
	 * the loop, since removing from maps while iterating its entrySet would throw
	 * ConcurrentModificationException.
	 */
	private void renderMap() {
		synchronized (maps) {
			for (Map.Entry<Long, MinimapPart> entry : maps.entrySet()) {
				MinimapPart value = entry.getValue();
				int x = (convX(value.getMapRegionX())) * zoom / 100;
				int y = (convY(value.getMapRegionY())) * zoom / 100;
				// visible zooms the positions itself, as for process, so it is given them unzoomed.
				if (visible(convX(value.getMapRegionX()), convY(value.getMapRegionY()), false)) {
					value.render(x, y, zoom);
				} else {
					toRemove.add(value);
				}
			}
			for (MinimapPart mp : toRemove) {
				long d = mp.destroy();
				if (d != 0) {
					toDelete.add(d);
				}
				maps.remove(mp.getHash());
			}
			toRemove.clear();
			if (toDelete.size() > 0) {
				GraphicsDisplay.getInstance().glClearSprites(toDelete);
				toDelete.clear();
			}
		}
	}

	/**
	 * Type 2 areas are skipped; a name is split on '/' into lines drawn 14 px apart.
	 */
	private void renderAreaNames() {
		for (MinimapArea a : MinimapAreas.areas) {
			if (a.getType() == 2) {
				continue;
			}
			int ix = zoomed(w2mX(a.getX()));
			int iy = zoomed(w2mY(a.getY()));
			if (!visible(ix, iy, 0)) {
				continue;
			}
			String[] split;
			split = a.getName().split("/");
			for (String s : split) {
				client.b12Text.drawTextShadowCenter(s, ix, 0xFFFFFF, iy);
				iy += 14;
			}
		}
	}

	/**
	 * Inside the 300 px margin the marker blinks, showing 15 of every 30 cycles. Otherwise it is
	 * clamped to [32, width - 300] by [32, height - 195] and turned by atan2 toward the player's
	 * true position.
	 */
	private void renderMyMarker() {
		int rx = zoomed(w2mX(Client.baseX + ((Client.myPlayer.x - 6) >> 7)));
		int ry = zoomed(w2mY(Client.baseY + ((Client.myPlayer.y - 6) >> 7)));
		if (visible(rx, ry, -300)) {
			if (Client.loopCycle % 30 < 15)
				client.headIconsHint[0].drawSprite(rx, ry);
		} else {
			int rxd = Client.clientWidth / 2 - rx;
			int ryd = Client.clientHeight / 2 - ry;
			int maxDistX = Client.clientWidth - 300;
			int maxDistY = Client.clientHeight - 195;
			int nx = rx;
			int ny = ry;
			if (rx < 32) {
				nx = 32;
			} else if (rx > maxDistX) {
				nx = maxDistX;
			}
			if (ry < 32) {
				ny = 32;
			} else if (ry > maxDistY) {
				ny = maxDistY;
			}
			rxd = rx - nx;
			ryd = ry - ny;
			rx = nx;
			ry = ny;
			if (Client.loopCycle % 30 < 15) {
				client.headIconsHint[0].setRotation((float) Math.toDegrees(Math.atan2(rxd, ryd)));
				client.headIconsHint[0].drawSprite(rx, ry);
			}
		}
		client.hoverBoxesAdd.add(new DecoratedHoverBox(rx + 4, ry - 34, "You are here", false, true));
	}

	/**
	 * Positive dir zooms out 10, negative zooms in. The 300 guard is never reached because of the
	 * 200 clamp, so zoom stays in 50..200. Pan shift is 200 minus the new zoom: 100 → 90 gives dx
	 * -= 110, dy += 110.
	 */
	public void setZoom(int dir) {
		if (dir == 0) {
			return;
		}
		int diff = dir > 0 ? -10 : 10;
		if (zoom <= 50 && diff < 0) {
			return;
		}
		if (zoom >= 300 && diff > 0) {
			return;
		}
		int preZoom = zoom;
		zoom += diff;
		if (zoom < 50) {
			zoom = 50;
		} else if (zoom > 200) {
			zoom = 200;
		}
		int odx = (1 * (200 - zoom));
		if (diff > 0) {
			dx += odx;
			dy -= odx;
		} else {
			dx -= odx;
			dy += odx;
		}
	}

	/**
	 * Scans candidate points 12 regions apart around the view centre, with counts scaled inversely
	 * by zoom (width 1040 at zoom 100: (1 + 10) * 100 / 100 = 11). It snaps each point to a
	 * multiple of 12, so 395 becomes 384, and creates any missing tile there.
	 */
	public void process() {
		if (isDumper) {
			return;
		}
		int sdx = dx / 32 + 36;
		int sdy = dy / 32 + 36;
		int loadXX = (1 + Client.clientWidth / 104) * 100 / zoom;
		int loadYY = (1 + Client.clientHeight / 104) * 100 / zoom;
		int loadXX2 = 1200 / zoom;
		int increment = 12;
		for (int ty = loadYY - 1; ty >= -loadYY; ty--) {
			for (int tx = -loadXX - 1; tx <= loadXX; tx++) {
				int sx = sdx + tx * increment;
				int sy = sdy + ty * increment;
				if (visible(convX(sx), convY(sy), true)) {
					int dsx = (sx / increment) * increment;
					int dsy = (sy / increment) * increment;
					synchronized (maps) {
						long hash = hash(dsx, dsy);
						if (maps.get(hash) == null) {
							maps.put(hash, new MinimapPart(client, hash, dsx, dsy, this));
						}
					}
				}
			}
		}
	}
}
