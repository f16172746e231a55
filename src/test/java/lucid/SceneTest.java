package lucid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import _spacer.Viewport;

import dradebex.BufferedPixelCanvas;
import dradebex.PixelCanvas;
import dradebex.ScanlineTriangleRasterizer;

/**
 * Each 3D scene, run through init() and animate() as AppletHost runs it, flies its path toward a
 * box the test makes, textured in red and blue checks: the box must show in the frames, and the
 * last frame must be black after the fade.
 */
class SceneTest {
	/**
	 * Pixels are shorts as the canvas stores them; a box texel is counted only when it equals RED
	 * or BLUE exactly.
	 */
	static final short RED = (short) 0xf800, BLUE = 0x001f, GREEN = 0x07e0;

	@TempDir Path dir;
	/**
	 * 400 x 225, the same size as the Renderer below and the shot in StartTest.
	 */
	PixelCanvas canvas = new BufferedPixelCanvas(400, 225);
	// The projection and rasterizer as AppletHost makes them.
	Viewport projection = new Viewport(5.0f, 1024.0f, 1.0471976f);
	ScanlineTriangleRasterizer world = new ScanlineTriangleRasterizer(canvas, 1000, 1000);
	/**
	 * Maxima over all frames, since the last frame has to be black.
	 */
	int mostTexels, mostFlare;

	/** A host that counts, on each frame it shows, the texels of the test's box and flare. */
	AppletHost host(TestHost test) throws Exception {
		AppletHost host = new AppletHost(test.start) {
			// Overridden without calling super: each frame is counted, not shown.
			public void repaintNow() {
				int texels = 0, flare = 0;
				for (short p : canvas.pixels) {
					if (p == RED || p == BLUE) texels++;
					// Any pixel with all GREEN bits set counts as flare, even when mixed with
					// other colours.
					if ((p & GREEN) == GREEN) flare++;
				}
				mostTexels = Math.max(mostTexels, texels);
				mostFlare = Math.max(mostFlare, flare);
			}
		};
		// This must run after codeBase(): TestHost(dir) has already put its own host in the
		// holder.
		_interfaces.AppletHolderSource.holder.setApplet(host);
		return host;
	}

	/** The shipped data with every model empty but one, a 40-unit box on red and blue checks. */
	TestHost codeBase(String[] models, String box, String texture) throws Exception {
		TestHost.shippedCodeBase(dir);
		// Half size 20 gives the 40-unit box; 0 gives an empty model, so only the box can draw.
		for (String m : models) TestHost.writeBox(dir, "data/objects/" + m + ".tmd", m.equals(box) ? 20 : 0);
		TestHost.writeImage(dir, "data/textures/" + texture, TestHost.checks(256, 256, 0xff0000, 0x0000ff));
		return new TestHost(dir);
	}

	void assertDrawnThenBlack() {
		// 5000 of the 90000 pixels, about 5.6% of a frame.
		assertTrue(mostTexels > 5000, "texels of the box on a frame: " + mostTexels);
		for (short p : canvas.pixels) assertEquals(0, p, "a pixel after the fade");
	}

	@Test
	void racePathSceneDrawsItsModelsAlongThePath() throws Exception {
		TestHost test = codeBase(new String[] {"mr_hjul", "mr_hjul2", "mr_rum1-top", "mr_rum1-wall", "mr_rum2-bund",
				"mr_rum2-wall", "mr_rum1-bund"}, "mr_rum1-wall", "mr_gate21.jpg");
		// Race maps a path point (x, y, z) to (x, z, y) and looks down -y: from z = 150 to 60.
		TestHost.writePath(dir, "data/mr_path.wrl", "0 0 150 / 0 1 0 0", "0 0 90 / 0 1 0 0");
		RacePathScene scene = new RacePathScene(host(test), projection, canvas, world,
				new _spacer.Renderer(0, 0, 400, 225, projection, world), test.start);
		scene.init();
		scene.animate();
		assertDrawnThenBlack();
	}

	@Test
	void landscapeSceneDrawsItsModelsAndTheFlare() throws Exception {
		String[] models = {"sky", "land_1", "land_2", "land_3", "land_4", "land_5", "land_6", "land_7", "land_8",
				"land_9", "bund"};
		TestHost test = codeBase(models, "land_5", "land_5.jpg");
		// The names run from lensflare.jpg to lensflaree.jpg, all solid green because both check
		// colours are the same.
		for (String f : new String[] {"", "a", "b", "c", "d", "e"})
			TestHost.writeImage(dir, "data/lensflare" + f + ".jpg", TestHost.checks(64, 64, 0x00ff00, 0x00ff00));
		// Landscape maps (x, y, z) to (-z, x, y + 5) and looks down +x: the box, then, turned a
		// quarter left, the flare's sun at (5, 260, 66).
		TestHost.writePath(dir, "data/path.wrl", "0 -5 150 / 0 1 0 0", "-60 25 0 / 0 1 0 -1.5708");
		LandscapeScene scene = new LandscapeScene(host(test), projection, canvas, world,
				new _spacer.Renderer(0, 0, 400, 225, projection, world), test.start);
		scene.init();
		scene.animate();
		assertDrawnThenBlack();
		assertTrue(mostFlare > 500, "flare pixels on a frame: " + mostFlare);
	}
}
