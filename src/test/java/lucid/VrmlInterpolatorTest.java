/*
 * Writes a VRML path whose key values are spread over several lines with trailing commas, reads it
 * with a VrmlInterpolator, and checks the key count and each key's seven values.
 */
package lucid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VrmlInterpolator reads the position and orientation key values, over one line or several. */
class VrmlInterpolatorTest {
	@TempDir Path dir;

	@Test
	void readsPositionsAndOrientationsKeyByKey() throws Exception {
		Files.writeString(dir.resolve("p.wrl"), "#VRML V2.0 utf8\n\nDEF CameraPos PositionInterpolator {\n"
				+ "  key [ 0, 0.5, 1 ]\n  keyValue [ 1 2 3, 4 5 6,\n  -7 8.5 9,\n  ] },\n\n"
				+ "DEF CameraRot OrientationInterpolator {\n  key [ 0, 0.5, 1 ]\n"
				+ "  keyValue [ 0 1 0 0.5, 1 0 0 -1,\n  ] },\n");
		// The name is resolved against the code base folder that TestHost gives the start screen.
		VrmlInterpolator path = new VrmlInterpolator("p.wrl", new TestHost(dir).start);
		// Three positions and two orientations: whole keys of both only.
		assertEquals(2, path.getCount());
		path.setIndex(0);
		assertArrayEquals(new float[] {1, 2, 3, 0, 1, 0, 0.5f}, values(path));
		path.setIndex(1);
		assertArrayEquals(new float[] {4, 5, 6, 1, 0, 0, -1}, values(path));
		// Index 5 is past the two keys, yet the test expects key 1's position (x = 4).
		path.setIndex(5);
		assertEquals(4, path.getPosX());
	}

	/**
	 * Orders one key's values as in the file: position x, y, z, then rotation axis and angle.
	 */
	static float[] values(VrmlInterpolator p) {
		return new float[] {p.getPosX(), p.getPosY(), p.getPosZ(), p.getRotX(), p.getRotY(), p.getRotZ(), p.getAngle()};
	}
}
