package lucid;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Test helper doing the host's part for a code base folder that the test makes: an AppletStub and
 * an AppletContext for a page applet, and the StartScreenApplet and AppletHost built on it as the
 * program builds them.
 */
final class TestHost implements AppletStub, AppletContext {
	/**
	 * One object is both stub and context; getAppletContext returns this object.
	 */
	final URL base;
	final Map<String, String> parameters;
	final Applet page;
	StartScreenApplet start;
	AppletHost host;

	/** The host's part for a page applet, as a viewer sets it up. */
	TestHost(Path codeBase, Map<String, String> parameters, Applet page) throws Exception {
		this.base = codeBase.toUri().toURL();
		this.parameters = parameters;
		this.page = page;
		// Set before any init(), so getCodeBase and getParameter already work there.
		page.setStub(this);
	}

	/** A host for one part, over a code base folder. */
	TestHost(Path codeBase) throws Exception {
		this(codeBase, Collections.emptyMap(), new Applet());
		// Order matters: the start screen is built on the page applet, and the host on the start
		// screen.
		start = new StartScreenApplet(page);
		host = new AppletHost(start);
		// As AppletHost.init() does: the loaders find the applet through the shared holder.
		_interfaces.AppletHolderSource.holder.setApplet(host);
	}

	/** Copies the shipped data (target/classes/data) into a new code base folder. */
	static Path shippedCodeBase(Path dir) throws Exception {
		// Resolved against the working directory, so the classes must already be built. Files.copy
		// throws if a file already exists, so call this once per folder.
		Path from = Path.of("target/classes");
		try (var files = Files.walk(from.resolve("data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// toString lets a path from the build folder resolve inside dir, keeping the
				// data/... layout.
				Path to = dir.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		return dir;
	}

	/** Writes a picture under the code base, as PNG data whatever the name's extension. */
	static void writeImage(Path codeBase, String name, BufferedImage image) throws Exception {
		File file = codeBase.resolve(name).toFile();
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** A picture of w x h in 8x8 squares of alternating colours a and b (RGB). */
	static BufferedImage checks(int w, int h, int a, int b) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0) ? a : b);
		return image;
	}

	/**
	 * Writes a TMD1 model (texture coordinates, normals computed) under the code base: a cube of
	 * half size s about the origin, each face textured once; s = 0 gives an empty model.
	 */
	static void writeBox(Path codeBase, String name, float s) throws Exception {
		// Folders are not created here; data/objects must exist, as shippedCodeBase leaves it.
		var out = new java.io.DataOutputStream(Files.newOutputStream(codeBase.resolve(name)));
		int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
		int n = s == 0 ? 0 : 1;
		// writeChars writes UTF-16, so the tag takes 8 bytes.
		out.writeChars("TMD1");
		// 8 vertices, 4 texture coordinates and 12 triangles (6 faces of 2), or 0, 4 and 0 when
		// empty.
		out.writeInt(8 * n); out.writeInt(4); out.writeInt(12 * n);
		for (int i = 0; i < 8 * n; i++) {
			// Bit 2 of i gives x, bit 1 gives y and bit 0 gives z; for example, i = 5 gives (s,
			// -s, s).
			out.writeFloat((i & 4) == 0 ? -s : s); out.writeFloat((i & 2) == 0 ? -s : s); out.writeFloat((i & 1) == 0 ? -s : s);
		}
		// The corners (0,0), (1,0), (1,1) and (0,1).
		for (int i = 0; i < 4; i++) { out.writeFloat(i == 1 || i == 2 ? 1 : 0); out.writeFloat(i < 2 ? 0 : 1); }
		// Each quad is split into (f0, f1, f2) and (f0, f2, f3); one byte per index is enough for
		// 8 vertices.
		for (int[] f : n == 0 ? new int[0][] : faces) out.write(new byte[] {(byte) f[0], (byte) f[1], (byte) f[2], (byte) f[0], (byte) f[2], (byte) f[3]});
		// Texture corners follow the same split, so each face shows the whole picture once.
		for (int[] f : n == 0 ? new int[0][] : faces) out.write(new byte[] {0, 1, 2, 0, 2, 3});
		out.close();
	}

	/** Writes a VRML camera path under the code base, one key a "x y z / axis-x y z angle". */
	static void writePath(Path codeBase, String name, String... keys) throws Exception {
		String pos = "", rot = "";
		// key holds a single 0 whatever the count; only keyValue carries the keys, with a trailing
		// comma as in the test's own files.
		for (String k : keys) { pos += k.split(" / ")[0] + ", "; rot += k.split(" / ")[1] + ", "; }
		Files.writeString(codeBase.resolve(name), "DEF P PositionInterpolator {\n key [ 0 ]\n keyValue [ " + pos
				+ "\n ] },\nDEF R OrientationInterpolator {\n key [ 0 ]\n keyValue [ " + rot + "\n ] },\n");
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	/**
	 * createImage does not cache by URL, unlike Toolkit.getImage.
	 */
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
