package dradebex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import _spacer.ClipVertex;
import _spacer.MeshPoint;
import _spacer.Triangle;

/** Spans step the alpha-map coordinate at the scale its row starts use. */
class ScanlineTriangleRasterizerTest {
	@Test
	void offsetMaskedSpansStepTheAlphaMapByTheAlphaChannel() {
		PixelCanvas canvas = new PixelCanvas(400, 225);
		LayeredPixelBuffer lpix = new LayeredPixelBuffer();
		lpix.alpha = new byte[65536];
		lpix.shadows = new short[65536];
		// The layer planes are 65536 entries, one per 16-bit index.
		lpix.floatHeight = 256;
		ByteChannel alpha = new ByteChannel();
		alpha.samples = new byte[65536];
		alpha.threshold = 256;
		IntChannel offset = new IntChannel();
		offset.values = new int[65536];
		offset.threshold = 1;
		for (int i = 0; i < 65536; i++) {
			lpix.shadows[i] = (short) (i >> 8); // the pixel is the alpha sample
			alpha.samples[i] = (byte) (i >> 8); // a sample is its alpha-map row
		}
		// Alpha-map row 0 down the left edge to 200 at the corner (200, 100).
		new ScanlineTriangleRasterizer(canvas, 400, 225).drawLayersFull(new Triangle(vertex(0, 0), vertex(200, 100),
				vertex(0, 200), point(0), point(200), point(0)), lpix, alpha, offset);
		// On row 100 the alpha-map row runs from 0 at x 0 to 200 at x 200, so x 150 should read
		// about 150. The test allows a tolerance of 2.
		assertEquals(150, canvas.pixels[100 * 400 + 150], 2);
	}

	static ClipVertex vertex(int x, int y) {
		ClipVertex v = new ClipVertex();
		v.screenX = x;
		v.screenY = y;
		return v;
	}

	static MeshPoint point(int row) {
		MeshPoint p = new MeshPoint();
		p.alphaV = row;
		return p;
	}
}
