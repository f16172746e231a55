/*
 * Plays the seven 2D parts against a host that records the canvas at set times, with each part's
 * pictures written into a temporary code base as simple patterns. Each test loads the part, runs
 * it through Shown.play or, for the endless EndScene, on a thread stopped after its frames, then
 * checks the recorded frames by counting pixels in regions. The helpers build checkerboards,
 * squares and a grey blob, and decode or average RGB565 pixels the same way the parts do. play
 * also requires the whole 90000-pixel canvas to be black after the part's fade.
 */
package lucid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dradebex.BufferedPixelCanvas;
import dradebex.PixelCanvas;
import dradebex.ScanlineTriangleRasterizer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The seven 2D parts, each loaded and run as AppletHost does on patterned pictures written into a
 * test code base: frames shown mid-part hold pixels that come from those pictures, and the canvas
 * is black once the part has faded out.
 */
class EffectPartsTest {
	/**
	 * 24-bit picture colours and the same full-strength channels in RGB565.
	 */
	static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, WHITE = 0xFFFFFF;
	static final int R565 = 0xF800, B565 = 0x001F, G565 = 0x07E0;

	/**
	 * The code base the TestHost serves pictures from.
	 */
	@TempDir
	Path dir;

	/** A host whose repaintNow keeps a copy of the canvas shown at the given times after start. */
	static final class Shown extends AppletHost {
		final PixelCanvas canvas = new BufferedPixelCanvas(400, 225);
		final long[] at;
		final short[][] frames;
		/**
		 * Volatile because the EndScene test reads next and sets start from its own thread while
		 * the part runs on another.
		 */
		volatile long start = System.currentTimeMillis();
		volatile int next;

		Shown(TestHost test, long... at) {
			super(test.start);
			this.at = at;
			frames = new short[at.length][];
		}

		public void repaintNow() {
			// Takes at most one copy per call, so frames fill in order and a time passed during a
			// long gap is caught by the next repaint.
			if (next < at.length && System.currentTimeMillis() - start >= at[next]) frames[next++] = canvas.pixels.clone();
		}

		/** Runs the part from now, then checks that every frame was shown and the canvas is black. */
		void play(Runnable run) {
			// Restarted here so time spent loading does not count towards the frame times.
			start = System.currentTimeMillis();
			run.run();
			assertEquals(at.length, next, "frames shown");
			// 90000 is 400 x 225, every pixel of the canvas.
			assertEquals(90000, count(canvas.pixels, 0, 0, 400, 225, p -> p == 0), "black after the fade");
		}
	}

	Shown host(long... at) throws Exception {
		return new Shown(new TestHost(dir), at);
	}

	void picture(String name, BufferedImage image) throws Exception {
		TestHost.writeImage(dir, "data/" + name, image);
	}

	static int differing(short[] a, short[] b) {
		int n = 0;
		for (int i = 0; i < a.length; i++) if (a[i] != b[i]) n++;
		return n;
	}

	/** A w x h black picture with a filled square of the colour at x,y. */
	static BufferedImage square(int w, int h, int x, int y, int size, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int j = y; j < y + size; j++)
			for (int i = x; i < x + size; i++) image.setRGB(i, j, rgb);
		return image;
	}

	/** A 64x64 grey blob: level 12 at the centre falling to 0 at radius 24. */
	static BufferedImage blob() {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				// The level drops by one per two units of whole distance: 12 at the centre, 0 from
				// distance 24 out.
				int level = Math.max(0, 12 - (int) Math.hypot(x - 32, y - 32) / 2);
				// Equal red, green and blue, so the picture is grey.
				image.setRGB(x, y, level * 0x010101);
			}
		return image;
	}

	static int count(short[] pixels, int x0, int y0, int x1, int y1, IntPredicate test) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (test.test(pixels[y * 400 + x] & 0xFFFF)) n++;
		return n;
	}

	static int green(int p) {
		return (p >> 5) & 63;
	}

	/** Whether the RGB565 pixel has some of the channels in mask and none of the others. */
	static boolean only(int p, int mask) {
		// E.g. 0xF800 passes with R565, while 0xF81F fails since blue lies outside the mask.
		return (p & mask) != 0 && (p & ~mask & 0xFFFF) == 0;
	}

	/** The two RGB565 pixels averaged as the tile blend and the ripple do. */
	static int average(int a, int b) {
		// 0xF7DE clears the lowest bit of each field before halving, so no bit shifts into the
		// next field: average(R565, B565) is 0x7800 + 0x000F = 0x780F.
		return ((a & 0xF7DE) >> 1) + ((b & 0xF7DE) >> 1);
	}

	/** The RGB565 pixel at x,y of TestHost.checks(.., a, b). */
	static int checkAt(int x, int y, int a, int b) {
		// 8-pixel squares, a where the square column plus row is even.
		return (x / 8 + y / 8) % 2 == 0 ? a : b;
	}

	@Test
	void introAnimationShowsTheTitleThenFades() throws Exception {
		picture("title.jpg", TestHost.checks(400, 225, RED, BLUE));
		// 5 seconds falls in IntroAnimation's hold, when the canvas is the title unchanged.
		Shown host = host(5000);
		IntroAnimation part = new IntroAnimation(host, host.canvas);
		part.load();
		host.play(part::run);
		short[] frame = host.frames[0];
		for (int i = 0; i < 90000; i++) assertEquals(checkAt(i % 400, i / 400, R565, B565), frame[i] & 0xFFFF);
	}

	@Test
	void introEffectDrawsEnvironmentMappedBlobsOverTheBackdrop() throws Exception {
		picture("metaback.jpg", TestHost.checks(400, 225, RED, BLUE));
		picture("metaenv.jpg", TestHost.checks(256, 256, GREEN, WHITE));
		Shown host = host(6000, 12000);
		IntroEffect part = new IntroEffect(host, host.canvas, new ScanlineTriangleRasterizer(host.canvas, 1000, 1000));
		part.init();
		host.play(part::run);
		for (short[] frame : host.frames) {
			// Backdrop checks must show through around the blobs in both frames, with both
			// environment colours on the blobs.
			assertTrue(count(frame, 0, 0, 400, 225, p -> p == R565 || p == B565) > 20000, "backdrop");
			assertTrue(count(frame, 0, 0, 400, 225, p -> p == G565) > 300, "blobs, green texels");
			assertTrue(count(frame, 0, 0, 400, 225, p -> p == 0xFFFF) > 300, "blobs, white texels");
		}
		// The frames are 6 seconds apart, so the blobs should have moved over more than 1000
		// pixels.
		assertTrue(differing(host.frames[0], host.frames[1]) > 1000, "the blobs move");
	}

	@Test
	void warpEffectBlendsTwoTileLayersAndAddsTheOverlay() throws Exception {
		picture("warp_texture1.jpg", TestHost.checks(256, 256, RED, BLUE));
		picture("warp_texture2.jpg", TestHost.checks(256, 256, GREEN, 0));
		picture("warp_layer.jpg", square(400, 225, 0, 0, 40, WHITE));
		Shown host = host(10000);
		WarpEffect part = new WarpEffect(host, host.canvas);
		part.init();
		host.play(part::run);
		short[] frame = host.frames[0];
		// The white 40x40 square of the overlay stays fully white in the corner.
		assertEquals(1600, count(frame, 0, 0, 40, 40, p -> p == 0xFFFF), "overlay added");
		int[] seen = new int[4];
		for (int k = 0; k < 4; k++) {
			// k picks the pair: green or black from the second texture, red or blue from the
			// first.
			int pair = average(k < 2 ? G565 : 0, k % 2 == 0 ? R565 : B565);
			seen[k] = count(frame, 40, 0, 400, 224, p -> p == pair);
		}
		// 360 x 224 pixels, each of which must be one of the four pair averages.
		assertEquals(360 * 224, seen[0] + seen[1] + seen[2] + seen[3], "every pixel averages a texel of each texture");
		for (int k = 0; k < 4; k++) assertTrue(seen[k] > 500, "texel pair " + k);
	}

	@Test
	void rippleEffectZoomsInHoldsThenRipplesFromTheSprites() throws Exception {
		picture("p_wars.jpg", TestHost.checks(400, 225, RED, BLUE));
		picture("p_blob.gif", blob());
		// One frame in the hold after the zoom, one after the ripples begin.
		Shown host = host(8500, 16000);
		RippleEffect part = new RippleEffect(host, host.canvas);
		part.setup();
		host.play(part::run);
		short[] held = host.frames[0], rippled = host.frames[1];
		int same = 0;
		// only allows a darker shade of the right channel, so a held pixel counts if it keeps just
		// the colour of its checker square.
		for (int i = 0; i < 90000; i++) if (only(held[i], checkAt(i % 400, i / 400, R565, B565))) same++;
		assertTrue(same > 80000, "the held frame is the picture: " + same);
		int changed = 0;
		for (int i = 0; i < 90000; i++) if (held[i] != rippled[i]) changed++;
		assertTrue(changed > 2000, "ripples: " + changed);
		// Every rippled pixel keeps no green and is not black, so it still comes from the red and
		// blue picture.
		assertEquals(90000, count(rippled, 0, 0, 400, 225, p -> green(p) == 0 && p != 0), "rippled from the picture");
	}

	@Test
	void introScreenTypesItsLinesThenFades() throws Exception {
		Shown host = host(5000);
		IntroScreen part = new IntroScreen(host, host.canvas);
		part.load();
		host.play(part::run);
		short[] frame = host.frames[0];
		// The ten empty strings typed first leave the rows above 88 black; the first text line
		// fills rows 88 to 95 and the two after the blank line rows 104 to 119.
		assertEquals(0, count(frame, 0, 0, 400, 88, p -> p != 0), "nothing above the first line");
		assertTrue(count(frame, 0, 88, 400, 96, p -> p == G565) > 100, "\"Still dreaming?\" in green");
		assertTrue(count(frame, 0, 104, 400, 120, p -> p == G565) > 300, "the two lines below");
	}

	@Test
	void waterEffectWarpsTheTextureOntoAMovingPlaneWithTheLayer() throws Exception {
		picture("wp_suburbs.jpg", TestHost.checks(256, 256, RED, BLUE));
		picture("wp_blob.gif", blob());
		picture("wp_layer1.jpg", square(134, 225, 20, 20, 40, GREEN));
		Shown host = host(8000, 16000);
		WaterEffect part = new WaterEffect(host, host.canvas);
		part.init();
		host.play(part::run);
		for (short[] frame : host.frames) {
			// The layer goes in at x 266, so its square at 20,20 lands at 286..326 by 20..60, 1600
			// pixels.
			assertEquals(1600, count(frame, 286, 20, 326, 60, p -> green(p) == 63), "layer added at 266,0");
			// All 266 x 225 pixels left of the layer come from the red and blue texture.
			assertEquals(266 * 225, count(frame, 0, 0, 266, 225, p -> green(p) == 0 && p != 0), "texture only");
			assertTrue(count(frame, 0, 0, 266, 225, p -> only(p, R565)) > 5000, "red texels");
			assertTrue(count(frame, 0, 0, 266, 225, p -> only(p, B565)) > 5000, "blue texels");
		}
		assertTrue(differing(host.frames[0], host.frames[1]) > 10000, "the plane moves");
	}

	@Test
	void endSceneDrawsTilesAndLayersThenScrollsTheTextUntilStopped() throws Exception {
		picture("end_texture1.jpg", TestHost.checks(256, 256, RED, BLUE));
		picture("end_texture2.jpg", TestHost.checks(256, 256, RED, 0));
		picture("end_layer1.jpg", square(396, 225, 10, 10, 40, GREEN));
		picture("end_layer2.jpg", square(82, 208, 10, 10, 20, GREEN));
		Shown host = host(10000, 23000);
		EndScene part = new EndScene(host, host.canvas);
		part.init();
		// Set by hand since play is not used here.
		host.start = System.currentTimeMillis();
		Thread thread = new Thread(part::run);
		thread.start();
		while (host.next < 2 && thread.isAlive()) Thread.sleep(50);
		// As AppletHost.stop() does.
		thread.stop();
		thread.join();
		assertEquals(2, host.next, "frames shown");
		for (short[] frame : host.frames) {
			// Layer 1 at 4,0 puts its square at 14..54 by 10..50.
			assertEquals(1600, count(frame, 14, 10, 54, 50, p -> green(p) == 63), "layer 1 at 4,0");
			// Layer 2 at 318,17 puts its 20x20 square at 328..348 by 27..47, 400 pixels.
			assertEquals(400, count(frame, 328, 27, 348, 47, p -> green(p) == 63), "layer 2 at 318,17");
			assertTrue(count(frame, 60, 60, 310, 200, p -> p == average(R565, B565)) > 1000, "tiles of both textures");
			// 250 x 140 pixels in the middle hold only tile colours, none of them black.
			assertEquals(250 * 140, count(frame, 60, 60, 310, 200, p -> green(p) == 0 && p != 0), "tiles only");
		}
		assertEquals(0, count(host.frames[0], 0, 210, 400, 218, p -> green(p) != 0), "no text before 20 s");
		// Text appears along row 210 only in the later frame, in green level 15.
		assertTrue(count(host.frames[1], 0, 210, 400, 218, p -> green(p) == 15) > 100, "text along row 210");
	}
}
