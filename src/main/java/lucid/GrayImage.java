package lucid;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * 1-byte grey level image: one byte per pixel, row-major, taken unscaled from the low 8 bits (blue)
 * of each grabbed pixel, which for a grey image is the grey level.
 */
public class GrayImage {
	public byte[] pixels;
	public int height;
	public int width;

	public GrayImage(Image image) {
		 width=image.getWidth(null);
		 height=image.getHeight(null);
		 // One ARGB int per pixel, filled row by row with a scan width of width.
		 int[] data=new int[width*height];
		 PixelGrabber grabber=
		   new PixelGrabber(image,0,0,width,height,data,0,width);
		 // An interrupted grab is ignored, so any part not grabbed reads as zero.
		 try {
		     grabber.grabPixels();
		 } catch (InterruptedException e) {
		 }
		 int length=width*height;
		 pixels=new byte[length];
		 // For example, a grabbed 0xFF808080 keeps 0x80 and is stored as byte -128. Read it back
		 // with & 0xff to get 128.
		 for(int i=0;i<length;i++) {
		   // Cast to byte, so grey levels above 127 read back as negative values.
		   pixels[i]=(byte)(data[i]&0xff);
		 }
	}

	public final int getHeight() { return height; }

	public final int getWidth()  { return width ; }

}
