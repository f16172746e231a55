package lucid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The look-at view, the depth-ordered drawing of the metaball triangles and the border vertices of
 * the metaball mesh, on small hand-set inputs.
 */
class GeometryTest {
	@BeforeAll
	static void arrays() {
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
		dradebex.Renderer canvas = (dradebex.Renderer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {dradebex.Renderer.class}, (p, m, a) -> {
					if (m.getName().equals("drawBuffer")) drawn[0]++;
					return null;
				});
		Renderer renderer = new Renderer(canvas);
		RenderData.triangleCount = 0;
		// Two triangles of the same shape at depths -250 and -249: buckets 0 and 1.
		for (int i = 0; i < 6; i++) {
			Vec3 v = RenderData.screenVertices[i];
			v.posX = i % 3 == 1 ? 10 : 0;
			v.posY = i % 3 == 2 ? 10 : 0;
			v.posZ = i < 3 ? -250 : -249;
		}
		renderer.addTriangle(0, 0, 1, 2, 0);
		renderer.addTriangle(0, 3, 4, 5, 0);
		renderer.buildBuckets();
		renderer.rasterize(0);
		assertEquals(2, drawn[0]);
	}
}
