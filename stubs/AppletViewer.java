/*
 * Stand-in for the host program (a browser's applet viewer), which can't be had here. It does the
 * host's part and no more: a Frame holding the applet, an AppletStub whose code base and document
 * base are the folder the applet's classes load from and whose parameters come from name=value
 * arguments, and an AppletContext that loads images through the AWT Toolkit and sounds through
 * Applet.newAudioClip. It calls init() and start() as a viewer does; closing the frame stops the
 * applet and exits.
 *
 * Run: java -cp target/classes stubs/AppletViewer.java lucid.FrontApplet_t music=yes
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
	private final Applet applet;
	private final URL base;
	private final Map<String, String> parameters = new HashMap<>();

	AppletViewer(Applet applet, String[] args) {
		this.applet = applet;
		this.base = applet.getClass().getProtectionDomain().getCodeSource().getLocation();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		AppletViewer viewer = new AppletViewer(applet, args);
		applet.setStub(viewer);

		Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(400, 300);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);

		applet.init();
		applet.start();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	/**
	 * Ignored here, so the frame stays 400 x 300; a real viewer resizes the applet to the size it
	 * asks for.
	 */
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
