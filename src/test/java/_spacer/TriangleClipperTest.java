/*
 * Sets up a pipeline, its static camera and rasterizer, then clips one triangle whose third corner
 * lies past a single plane of the view, for each of the six planes. Every resulting corner must be
 * on screen with depth in 0..65536, and at least two corners must sit within one unit of that
 * plane's edge with a texture coordinate between the corners' values.
 */
package _spacer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import _math.Vector3;

/**
 * A triangle with one corner past one plane of the view (near 5, far 1024, 60 degrees, 400x225)
 * is cut into two triangles that lie on the screen, the new corners on that plane's edge.
 */
class TriangleClipperTest {
	/**
	 * Per case: the plane, the outside corner, which field to check (0 screenX, 1 screenY, 2
	 * depth) and its edge value, e.g. the right case puts x 500 at depth 100 and expects new
	 * corners at screenX 399.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({"right, 500, 0, 100, 0, 399", "left, -500, 0, 100, 0, 1", "bottom, 0, 300, 100, 1, 223",
			"top, 0, -300, 100, 1, 1", "near, 0, 0, 1, 2, 0", "far, 0, 0, 2000, 2, 65519"})
	void cutsATriangleAtTheViewsEdge(String plane, float x, float y, float z, int field, int edge) {
		// Built first, since the camera and rasterizer used below are then read from the static
		// fields of RenderPipeline.
		RenderPipeline pipeline = new RenderPipeline(0, 0, 400, 225, new Viewport(5.0f, 1024.0f, 1.0471976f));
		Camera camera = RenderPipeline.activeCamera;
		camera.setViewport(400, 225);
		camera.createFrustum();
		ClipVertex[] v = {new ClipVertex(0, 0, 100), new ClipVertex(10, 0, 100), new ClipVertex(x, y, z)};
		MeshPoint[] p = {new MeshPoint(), new MeshPoint(), new MeshPoint()};
		// Only the outside corner has u 256, so a new corner cut along either edge to it gets a u
		// strictly between 0 and 256.
		p[2].u = 256;
		RenderPipeline.rasterizer.configure(camera, pipeline.getQueue(), new VertexPool(4, 4), new PointPool(4, 4),
				new TrianglePool(4, 4), new RenderState(5, null, null, null));
		// Each corner is projected before clipping, as the clipper reads their screen values.
		for (ClipVertex c : v) camera.project(c);
		RenderPipeline.rasterizer.reset(0, new Vector3());
		RenderPipeline.rasterizer.clipTriangle(v[0], v[1], v[2], p[0], p[1], p[2], 32);

		// One corner cut off leaves a four-sided shape, queued as two triangles.
		assertEquals(2, pipeline.getQueue().size());
		int reached = 0;
		for (int t = 0; t < 2; t++)
			for (int i = 0; i < 3; i++) {
				ClipVertex c = pipeline.getQueue().getItems()[t].vertices[i];
				MeshPoint m = pipeline.getQueue().getItems()[t].points[i];
				assertTrue(c.screenX >= 0 && c.screenX < 400 && c.screenY >= 0 && c.screenY < 225, plane + " corner off screen");
				assertTrue(c.depth >= 0 && c.depth <= 65536, plane + " depth " + c.depth);
				// Selects the field that this case's plane bounds.
				int value = new int[] {c.screenX, c.screenY, c.depth}[field];
				if (Math.abs(value - edge) <= 1) {
					reached++;
					assertTrue(m.u > 0 && m.u < 256, plane + " texture coordinate " + m.u);
				}
			}
		assertTrue(reached >= 2, plane + " corners on the edge: " + reached);
	}
}
