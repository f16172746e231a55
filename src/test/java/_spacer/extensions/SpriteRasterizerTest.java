/*
 * Fills sprites with white and draws them onto black canvases, then reads single pixels inside and
 * outside the drawn area. One test places a pair of sprites through the billboard rectangle
 * fields, render and flush; the other blits a 4x4 sprite into a 200x100 canvas to check rows are
 * stepped by that canvas's width.
 */
package _spacer.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

/** Sprites added onto the canvas. */
class SpriteRasterizerTest {
	static PixelBuffer white(int size) {
		PixelBuffer sprite = new PixelBuffer(size, size);
		Arrays.fill(sprite.pixels, (short) 0xffff);
		return sprite;
	}

	@Test
	void theFirstSpriteCoversTheBillboardsRectangle() {
		PixelCanvas canvas = new PixelCanvas(400, 225);
		SpriteRasterizer flare = new SpriteRasterizer(canvas);
		flare.sprites = new PixelBuffer[] {white(20), white(20)};
		flare.left = 100;
		flare.top = 50;
		flare.right = 120;
		flare.bottom = 70;
		flare.render();
		flare.flush();
		// (115, 65) lies inside the 100..120 by 50..70 rectangle, (95, 45) outside it.
		assertNotEquals(0, canvas.pixels[65 * 400 + 115], "inside the rectangle");
		assertEquals(0, canvas.pixels[45 * 400 + 95], "above and left of the rectangle");
	}

	@Test
	void drawsIntoACanvasOfAnotherSize() {
		PixelCanvas canvas = new PixelCanvas(200, 100);
		// Pixel (192, 92) is inside; (194, 93) stays black, so the right bound 194 is not drawn.
		new SpriteRasterizer(canvas).blitSprite(white(4), 190, 90, 194, 94);
		assertNotEquals(0, canvas.pixels[92 * 200 + 192]);
		assertEquals(0, canvas.pixels[93 * 200 + 194]);
	}
}
