/*
 * Presents an int array as an AWT Image: the DirectColorModel reads each int as 0xRRGGBB without
 * alpha, and pushFrame resends the array's current contents to the consumer ConsumerImageSource
 * recorded. Callers fill pixels first, then call pushFrame; until a consumer attaches, pushFrame
 * does nothing.
 */
package dradebex;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

public class ImageSurface {

	public int width;
	public int height;

	private Image image;
	public int[] pixels;
	private ConsumerImageSource source;

	public ImageSurface(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		ColorModel model = new DirectColorModel(32, 0xff0000, 0x00ff00,
				0x0000ff);
		source = new ConsumerImageSource(width, height, model, 
		    pixels, 0, width);
		image = Toolkit.getDefaultToolkit().createImage(source);
	}

	public final Image getImage() {
		return image;
	}

	public final void pushFrame() {
		if (source.getConsumer()!=null)
		 source.startProduction(source.getConsumer());
	}

}
