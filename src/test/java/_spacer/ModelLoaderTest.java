/*
 * Builds TMD model files byte by byte, writes each as m.tmd into a temporary directory that a stub
 * applet reports as its code base, and loads it through ModelLoader into a MeshData. The format
 * digit of the magic chooses the layout: bit 2 clear adds texture coordinates and their indices,
 * bit 1 clear adds point normals, a face normal and their indices. Each index is written at a
 * width chosen by the count it refers to. The tests check decoded positions, texture coordinates
 * and normals, an IOException for a bad magic or index, and the lookup under the document base.
 */
package _spacer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ModelLoader reads the TMD0 to TMD3 layouts, with index widths that follow the counts. */
class ModelLoaderTest {
	/**
	 * A fresh directory for each test, so each test's m.tmd and stub applet stand alone.
	 */
	@TempDir Path dir;

	/** A model of n points (i, i % 2, 3i), t texture coordinates (i / 256, 1 / 256) and one triangle. */
	byte[] tmd(String magic, int n, int t, int a, int b, int c) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fourth character of the magic as a number, e.g. "TMD2" gives 2: no texture
		// coordinates (2 & 2 is 2) but normals (2 & 1 is 0).
		int format = magic.charAt(3) - '0';
		// writeChars writes two bytes per character, so the magic takes eight bytes.
		out.writeChars(magic);
		// Counts of points, texture coordinates and triangles, the last always 1.
		out.writeInt(n); out.writeInt(t); out.writeInt(1);
		// Point i is (i, i % 2, 3i), so the last point of n = 200 is (199, 1, 597).
		for (int i = 0; i < n; i++) { out.writeFloat(i); out.writeFloat(i % 2); out.writeFloat(3 * i); }
		// With the 256x256 texture given to the loader, coordinate i scales to (i, 1), which the
		// test reads back as u = i and v = -1.
		if ((format & 2) == 0) for (int i = 0; i < t; i++) { out.writeFloat(i / 256f); out.writeFloat(1 / 256f); }
		if ((format & 1) == 0) {
			// Point normal i is (0, 0, i), so normal index 1 gives a normal of length 1 along z.
			for (int i = 0; i < n; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(i); } // point normals
			out.writeFloat(1); out.writeFloat(0); out.writeFloat(0); // face normal
		}
		index(out, n, a, b, c);
		if ((format & 2) == 0) index(out, t, t - 1, 0, 1);
		// Normal indices run backwards, c, b, a, so with c = 1 the first corner gets point normal
		// 1.
		if ((format & 1) == 0) index(out, n, c, b, a);
		return bytes.toByteArray();
	}

	/**
	 * Width by count: under 127 a byte, under 32768 a short, else an int; e.g. 200 points give
	 * shorts and 40000 give ints.
	 */
	static void index(DataOutputStream out, int count, int... idx) throws IOException {
		for (int i : idx)
			if (count < 127) out.writeByte(i); else if (count < 32768) out.writeShort(i); else out.writeInt(i);
	}

	/**
	 * The loader is a constructor call that fills the mesh, with a 256x256 texture size; the
	 * applet holder is static, so each call replaces the last stub.
	 */
	MeshData load(byte[] data) throws Exception {
		Files.write(dir.resolve("m.tmd"), data);
		URL base = dir.toUri().toURL();
		_interfaces.AppletHolderSource.holder.setApplet(new Applet() {
			public URL getCodeBase() { return base; }
		});
		MeshData mesh = new MeshData();
		new ModelLoader(mesh, "m.tmd", 256, 256);
		return mesh;
	}

	/**
	 * The cases cover all four layouts with byte indices, short point and texture indices (200)
	 * and int point and texture indices (40000).
	 */
	@ParameterizedTest
	@CsvSource({"TMD0, 3, 3", "TMD1, 3, 3", "TMD2, 3, 3", "TMD3, 3, 3", "TMD0, 200, 3", "TMD0, 3, 200",
			"TMD1, 40000, 3", "TMD0, 3, 40000"})
	void readsEachFormatAtEachIndexWidth(String magic, int n, int t) throws Exception {
		// Indices 0, n - 1, 1 make the second corner the last point, whose x and z show the full
		// index was read at its width.
		Triangle tri = load(tmd(magic, n, t, 0, n - 1, 1)).triangles[0];
		assertEquals(n - 1, tri.vertices[1].worldPos.x);
		assertEquals(3 * (n - 1), tri.vertices[1].worldPos.z);
		int format = magic.charAt(3) - '0';
		// Texture coordinates are scaled by the texture size, v negated; absent they are 0.
		assertEquals((format & 2) == 0 ? t - 1 : 0, tri.points[0].u);
		assertEquals((format & 2) == 0 ? -1 : 0, tri.points[0].v);
		// Normals are read (point normal of the normal index) or summed from the face.
		if ((format & 1) == 0) assertEquals(1, tri.points[0].normal.z);
		else assertEquals(1, tri.points[0].normal.length(), 1e-5);
	}

	@Test
	void rejectsABadMagicOrIndex() throws Exception {
		// An unknown format digit, an index equal to the point count, a negative index, and 200 of
		// 200 points written as a short.
		assertThrows(IOException.class, () -> load(tmd("TMD4", 3, 3, 0, 1, 2)));
		assertThrows(IOException.class, () -> load(tmd("TMD1", 3, 3, 0, 1, 3)));
		assertThrows(IOException.class, () -> load(tmd("TMD1", 3, 3, 0, -1, 2)));
		assertThrows(IOException.class, () -> load(tmd("TMD0", 200, 3, 0, 1, 200)));
	}

	@Test
	void findsAModelUnderTheDocumentBaseWhenTheCodeBaseLacksIt() throws Exception {
		// Vertex index 2 gives point (2, 0, 6), checked below as z = 6.
		Files.write(dir.resolve("m.tmd"), tmd("TMD1", 3, 3, 0, 2, 1));
		URL page = dir.resolve("page.html").toUri().toURL();
		// The code base is an empty subdirectory, so m.tmd exists only beside the page the
		// document base names.
		URL code = Files.createDirectory(dir.resolve("classes")).toUri().toURL();
		_interfaces.AppletHolderSource.holder.setApplet(new Applet() {
			public URL getCodeBase() { return code; }
			public URL getDocumentBase() { return page; }
		});
		MeshData mesh = new MeshData();
		new ModelLoader(mesh, "m.tmd", 256, 256);
		assertEquals(6, mesh.triangles[0].vertices[1].worldPos.z);
		// A name found under neither base ends in an IOException.
		assertThrows(IOException.class, () -> new ModelLoader(new MeshData(), "none.tmd", 256, 256));
	}
}
