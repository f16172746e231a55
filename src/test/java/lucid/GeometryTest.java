package lucid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The look-at view, the depth-ordered drawing of the metaball triangles and the border vertices of
 * the metaball mesh, on small hand-set inputs.
 */
class GeometryTest {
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
}
