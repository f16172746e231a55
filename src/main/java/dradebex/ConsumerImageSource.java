/*
 * Extends MemoryImageSource to remember the most recently added consumer so ImageSurface.pushFrame
 * can restart production for it; earlier consumers stay registered with MemoryImageSource, but
 * getConsumer returns only the last.
 */
package dradebex;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

public class ConsumerImageSource extends MemoryImageSource {

	private ImageConsumer consumer;

	public ConsumerImageSource(int width, int height, ColorModel model,
			int[] pixels, int offset, int scansize) {
		super(width, height, model, pixels, offset, scansize);
	}

	public synchronized void addConsumer(ImageConsumer consumer) {
		this.consumer = consumer;
		super.addConsumer(consumer);
	}

	public ImageConsumer getConsumer() {
		return(consumer);
	}
	
}
