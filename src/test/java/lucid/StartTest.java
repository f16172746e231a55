package lucid;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program started as the viewer starts it, on a code base that the test makes. */
class StartTest {
	@TempDir Path dir;
	private Frame frame;
	private FrontApplet_t applet;

	/**
	 * The start screen opens in a window owned by the frame, so it is looked for among the owned
	 * windows.
	 */
	private StartScreenApplet start(Path codeBase) throws Exception {
		applet = new FrontApplet_t();
		// The host sets itself as the applet's stub; the object itself is not kept.
		new TestHost(codeBase, Map.of(), applet);
		frame = new Frame();
		frame.add(applet);
		frame.setSize(100, 100);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return (StartScreenApplet) find(frame.getOwnedWindows(), StartScreenApplet.class, 0);
	}

	/**
	 * Depth-first search for the first match, repeated until wait ms pass. A search that finds
	 * nothing still sleeps 50 ms, and so does each nested container searched.
	 */
	private static Component find(Component[] in, Class<?> type, long wait) throws Exception {
		long end = System.currentTimeMillis() + wait;
		do {
			for (Component c : in) {
				if (type.isInstance(c)) return c;
				Component found = (c instanceof Container) ? find(((Container) c).getComponents(), type, 0) : null;
				if (found != null) return found;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Paints the game view as the window would and counts its white pixels. */
	private static int whitePixels(AppletHost host) {
		BufferedImage shot = new BufferedImage(400, 225, BufferedImage.TYPE_INT_RGB);
		host.paint(shot.getGraphics());
		int white = 0;
		for (int y = 0; y < 225; y++)
			for (int x = 0; x < 400; x++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff) white++;
		return white;
	}

	/** True while a thread sleeps in the given class's code; stopped there, it leaves no AWT lock held. */
	private static boolean sleepsIn(Class<?> type) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (stack.length > 0 && stack[0].getMethodName().equals("sleep"))
				for (StackTraceElement frame : stack)
					if (frame.getClassName().equals(type.getName())) return true;
		return false;
	}

	@AfterEach
	void close() {
		// The last test sets applet to null after stopping and destroying it, so it is not stopped
		// twice.
		if (applet != null) applet.stop();
		frame.dispose();
		// Also disposes the start screen's window and any other window still left open.
		for (Window w : Window.getWindows()) w.dispose();
	}

	@Test
	void ninePartsLoadThenTheExitButtonStopsTheProgram() throws Exception {
		StartScreenApplet scene = start(TestHost.shippedCodeBase(dir));
		AppletHost host = (AppletHost) find(new Component[] { scene }, AppletHost.class, 10000);
		// frameTime is set once the log has reached "Part 1 done" and the parts begin to play.
		for (long end = System.currentTimeMillis() + 120000; host.frameTime == 0; Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "the nine parts did not load");
		assertEquals(0, whitePixels(host), "error screen shown");

		// A left-button press at (560, 385) in the start screen, where the exit button is.
		scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
				560, 385, 1, false, MouseEvent.BUTTON1));
		Window window = (Window) scene.getParent();
		for (long end = System.currentTimeMillis() + 5000; window.isVisible(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "the exit button did not hide the window");
		// Gives the threads time to end; after this, no stack may hold an AppletHost frame.
		Thread.sleep(500);
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				assertFalse(frame.getClassName().equals(AppletHost.class.getName()), "the parts play on after the exit");
	}

	@Test
	void aMissingModelStopsLoadingWithTheErrorScreen() throws Exception {
		Files.delete(TestHost.shippedCodeBase(dir).resolve("data/objects/land_5.tmd"));
		StartScreenApplet scene = start(dir);
		AppletHost host = (AppletHost) find(new Component[] { scene }, AppletHost.class, 10000);
		for (long end = System.currentTimeMillis() + 120000; whitePixels(host) == 0; Thread.sleep(200))
			assertTrue(System.currentTimeMillis() < end, "no error screen");
		// frameTime stays 0 because the parts never began to play.
		assertEquals(0, host.frameTime, "the parts played after a failed load");
		// Stops the host's thread so it does not run on into the next test.
		host.stop();
	}

	@Test
	void theWindowGoesWhenTheBrowserStopsAndDestroysTheApplet() throws Exception {
		StartScreenApplet scene = start(TestHost.shippedCodeBase(dir));
		AppletHost host = (AppletHost) find(new Component[] { scene }, AppletHost.class, 10000);
		Window window = (Window) scene.getParent();
		// The start screen's and the host's threads are stopped where they sleep: stopped inside
		// AWT, a thread can leave the toolkit's lock held, and the next test's window hangs.
		for (long end = System.currentTimeMillis() + 10000; !sleepsIn(StartScreenApplet.class) || !sleepsIn(AppletHost.class); Thread.sleep(5))
			assertTrue(System.currentTimeMillis() < end, "the game did not start");
		host.stop();
		applet.stop();
		applet.destroy();
		// Cleared so close() does not stop it again.
		applet = null;
		// Not displayable means disposed, not just hidden.
		assertFalse(window.isDisplayable(), "the full-screen window is left");
	}
}
