package lucid;

import dradebex.PixelCanvas;

/**
 * Part 4: types a few lines of text with the 8x8 font, holds them until 10 seconds after run()
 * began, then fades out.
 */
public class IntroScreen
{	private AppletHost		host   ;
	private PixelCanvas		canvas ;
	private TextScroller2	screen ;

	/**
	 * The ten empty lines come first and push the text down the screen.
	 */
	private static final String[] lines =
	{	"", "", "", "", "", "", "", "", "", "",
		"                  Still dreaming?",
		"",
		"          Close your eyes and fall deeper",
		"             into the next dream...",
	};

	public IntroScreen(AppletHost host, PixelCanvas canvas)
	{	this.host   = host;
		this.canvas = canvas;
	}

	public void load()
	{	// Set up as AppletHost sets up its loading log: over the canvas, with the font's pixels.
		screen = new TextScroller2(canvas.pixels, new FontData().pixels, 400, 225);
		screen.setFadeStep(4);
	}

	public void run()
	{	long startTime = System.currentTimeMillis();

		// Cleared first, so the text is typed over black rather than over what the last part left.
		java.util.Arrays.fill(canvas.pixels, (short)0);

		// Each line is typed to the end before the next one starts, and a frame is shown after
		// every update step.
		for (int i=0; i<lines.length; i++)
		{	screen.setText(lines[i]);
			while (screen.update()) host.repaintNow();
		}

		while (System.currentTimeMillis() < startTime + 10000)
		{	host.repaintNow();
			host.sleep(20);
		}

		IntroAnimation.fadeOut(host, canvas.pixels);
	}
}
