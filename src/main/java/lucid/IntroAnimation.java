package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

/**
 * Part 9, played first: the 400x225 title picture comes up from black, holds until 10 seconds
 * after run() began, then fades out.
 */
public class IntroAnimation
{	private AppletHost		host   ;
	private PixelCanvas		canvas ;
	private PixelBuffer		title  ;

	public IntroAnimation(AppletHost host, PixelCanvas canvas)
	{	this.host   = host;
		this.canvas = canvas;
	}

	public void load()
	{	title = new PixelBuffer(host.loadImage("data/title.jpg"));
	}

	// Copies 400x225 RGB565 pixels from one array to another, each field lowered by the given number
	// of fade steps (2 for red and blue, 4 for green, as IntroEffect's fadeBuffer) and clamped at 0.
	static void darken(short[] from, short[] to, int steps)
	{	for (int i=0; i<400*225; i++)
		{	int r = ((from[i] >> 11) & 0x1F) - 2*steps;
			int g = ((from[i] >> 5)  & 0x3F) - 4*steps;
			int b = ( from[i]        & 0x1F) - 2*steps;

			// Clamping each field at 0 keeps a negative value from borrowing bits from the field
			// above it.
			if (r<0) r = 0;
			if (g<0) g = 0;
			if (b<0) b = 0;

			// Each field stays within its width (31, 63, 31), so adding the shifted fields packs
			// them without overlap.
			to[i] = (short)((r<<11)+(g<<5)+b);
		}
	}

	// The 16-pass fade to black of the other parts, one shown frame a pass.
	static void fadeOut(AppletHost host, short[] pixels)
	{	for (int n=0; n<16; n++)
		{	darken(pixels, pixels, 1);
			host.repaintNow();
		}
	}

	public void run()
	{	long startTime = System.currentTimeMillis();

		// The fade run backwards: 15 steps dark, then 14, down to the picture itself.
		for (int n=15; n>=0; n--)
		{	darken(title.pixels, canvas.pixels, n);
			host.repaintNow();
		}

		// The hold is measured from the start of run(), so a slow fade-in shortens the hold rather
		// than lengthening the part.
		while (System.currentTimeMillis() < startTime + 10000)
		{	host.repaintNow();
			host.sleep(20);
		}

		fadeOut(host, canvas.pixels);
	}
}
