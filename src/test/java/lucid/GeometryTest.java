package lucid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The look-at view, the depth-ordered drawing of the metaball triangles and the border vertices of
 * the metaball mesh, on small hand-set inputs.
 */
class GeometryTest {
	WaterSurface surface = new WaterSurface(null);

	@BeforeAll
	static void arrays() {
		// RenderData's arrays are static and must exist before any test fills them.
		RenderData.initArrays();
	}

	@Test
	void theViewMovesTheEyeToTheOrigin() {
		Camera2 camera = new Camera2();
		camera.fromX = 1; camera.fromY = 2; camera.fromZ = 3;
		camera.toX = 4; camera.toY = 6; camera.toZ = 8;
		Matrix4 view = new Matrix4();
		camera.computeView(view);
		// The eye as computeView takes it, y flipped, times the view as a row vector.
		double[] eye = {1, -2, 3};
		for (int j = 0; j < 3; j++)
			assertEquals(0, eye[0] * view.M[0][j] + eye[1] * view.M[1][j] + eye[2] * view.M[2][j] + view.M[3][j], 1e-6);
	}

	@Test
	void theNearestDepthBucketIsDrawnToo() {
		int[] drawn = {0};
		// The proxy stands in for the drawing interface and only counts calls to drawBuffer.
		dradebex.Renderer canvas = (dradebex.Renderer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {dradebex.Renderer.class}, (p, m, a) -> {
					if (m.getName().equals("drawBuffer")) drawn[0]++;
					return null;
				});
		Renderer renderer = new Renderer(canvas);
		// triangleCount is static, so it is reset before this test adds its own triangles.
		RenderData.triangleCount = 0;
		// Two triangles of the same shape at depths -250 and -249: buckets 0 and 1.
		for (int i = 0; i < 6; i++) {
			Vec3 v = RenderData.screenVertices[i];
			// Both triangles have corners (0,0), (10,0) and (0,10), differing only in z.
			v.posX = i % 3 == 1 ? 10 : 0;
			v.posY = i % 3 == 2 ? 10 : 0;
			v.posZ = i < 3 ? -250 : -249;
		}
		renderer.addTriangle(0, 0, 1, 2, 0);
		renderer.addTriangle(0, 3, 4, 5, 0);
		renderer.buildBuckets();
		renderer.rasterize(0);
		// Two calls show that the triangle in the nearest bucket was drawn as well as the other.
		assertEquals(2, drawn[0]);
	}

	/** A grid of the layer, all 0 but for one point, with no vertices yet. */
	Particle[][] grid(int layer, int col, int row, int value) {
		// With blobCount 0 the filled layer is all zero, so the single value set below is the only
		// one off 0.
		WaterSurface.blobCount = 0;
		Particle[][] grid = new GridLayer().cells;
		surface.fillLayer(grid, layer, 0, 0);
		grid[col][row].value = value;
		// vertexCount is reset after the fill, so halfway searches only the vertices made by the
		// call under test.
		RenderData.vertexCount = 0;
		return grid;
	}

	/** Whether a vertex lies halfway along the edge between the two points. */
	static boolean halfway(Particle a, Particle b) {
		for (int i = 0; i < RenderData.vertexCount; i++) {
			Vec3 v = RenderData.modelVertices[i];
			// The comparison is exact, so the vertex must be the plain midpoint, with y taken from
			// a.
			if (v.posX == (a.x + b.x) / 2 && v.posY == a.y && v.posZ == (a.z + b.z) / 2) return true;
		}
		return false;
	}

	@Test
	void theTopLayerClosesTheRowEdgesOfItsBorderColumn() {
		// Even layers: the edge from column 13, row 4 to row 5; -40 and 100 lie halfway past the
		// lower (-20) and the upper (50) threshold.
		Particle[][] g = grid(0, 13, 5, -40);
		surface.generateLayerVertices(g, 0);
		assertTrue(halfway(g[13][4], g[13][5]), "even, lower");
		g = grid(0, 13, 5, 100);
		surface.generateLayerVerticesAlt(g, 0);
		assertTrue(halfway(g[13][4], g[13][5]), "even, upper");
		// Odd layers are walked backwards: the edge from column 1, row 5 to row 4.
		g = grid(11, 1, 4, -40);
		surface.generateLayerVertices(g, 11);
		assertTrue(halfway(g[1][5], g[1][4]), "odd, lower");
		g = grid(11, 1, 4, 100);
		surface.generateLayerVerticesAlt(g, 11);
		assertTrue(halfway(g[1][5], g[1][4]), "odd, upper");
	}

	@Test
	void anOddMiddleLayerPlacesTheRowEdgeOfItsFirstColumnOnTheEdge() {
		// The next layer is all zero, so only layer 1's point at column 1, row 4 crosses a
		// threshold.
		Particle[][] next = grid(2, 0, 0, 0);
		Particle[][] g = grid(1, 1, 4, -40);
		surface.tessellateMiddleLayer(g, next, 1);
		assertTrue(halfway(g[1][5], g[1][4]), "lower");
		g = grid(1, 1, 4, 100);
		surface.tessellateMiddleLayerAlt(g, next, 1);
		assertTrue(halfway(g[1][5], g[1][4]), "upper");
	}
}
