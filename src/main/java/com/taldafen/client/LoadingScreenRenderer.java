/*
 * Draws the loading screen each frame from values other threads publish in Client's static fields,
 * so the loading thread never touches GL. render() lazily builds a 1x1 white texture and a default
 * font, then draws the bar's outline, its fill and a centred caption. dispose() frees both, and
 * the next render() rebuilds them.
 */
package com.taldafen.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.view.RSApplet;

/**
 * Draws the loading screen on the GL thread: a progress bar with Client.latestLoadingPercent and
 * Client.latestLoadingText, centred in the window, and a bundle download's line below it.
 */
public class LoadingScreenRenderer {

	/**
	 * Stretched to any rectangle; batch.setColor tints it to the bar colour.
	 */
	private Texture white;
	private BitmapFont font;
	private final GlyphLayout layout = new GlyphLayout();
	private final Matrix4 projection = new Matrix4();

	public void render(SpriteBatch batch, int w, int h) {
		if (white == null) {
			Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pm.setColor(Color.WHITE);
			pm.fill();
			white = new Texture(pm);
			pm.dispose();
			font = new BitmapFont();
		}
		int percent = Math.max(0, Math.min(100, Client.latestLoadingPercent));
		String text = Client.latestLoadingText == null ? "" : Client.latestLoadingText;
		// The bar keeps a 20 px margin on each side and is at most 304 px wide.
		int barW = Math.min(w - 40, 304), barH = 34;
		int x = (w - barW) / 2, y = (h - barH) / 2;
		int rgb = RSApplet.LOADING_BAR_COLOR;
		// Rebuilt every call, so a window resize takes effect at once.
		batch.setProjectionMatrix(projection.setToOrtho2D(0, 0, w, h));
		batch.begin();
		// Unpacks the 0xRRGGBB bar colour into 0-1 floats.
		batch.setColor(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1f);
		batch.draw(white, x, y, barW, 1);
		batch.draw(white, x, y + barH - 1, barW, 1);
		batch.draw(white, x, y, 1, barH);
		batch.draw(white, x + barW - 1, y, 1, barH);
		// Fills inside a 2 px inset, e.g. barW 304 at 50% gives (300 * 50) / 100 = 150 px.
		batch.draw(white, x + 2, y + 2, (barW - 4) * percent / 100, barH - 4);
		batch.setColor(Color.WHITE);
		layout.setText(font, text + " - " + percent + "%");
		font.draw(batch, layout, (w - layout.width) / 2, y + barH / 2 + layout.height / 2);
		// A bundle download (net.Updater) reports its own progress line below the bar.
		String download = Client.instance == null ? null : Client.instance.downloadText;
		if (download != null && !download.isEmpty()) {
			layout.setText(font, download);
			font.draw(batch, layout, (w - layout.width) / 2, y - 10);
		}
		batch.end();
	}

	public void dispose() {
		if (white != null)
			white.dispose();
		if (font != null)
			font.dispose();
		// Nulling lets a later render() recreate both objects.
		white = null;
		font = null;
	}
}
