/*
 * Holds a 16-bit 565 image as a row-major short array with int and float copies of its size,
 * either blank or converted from an AWT Image. The Image constructor grabs 0xRRGGBB ints with
 * PixelGrabber and keeps the top 5, 6 and 5 bits of red, green and blue, so white 0xFFFFFF becomes
 * 0xFFFF.
 */
package dradebex;

import java.awt.Image;
import java.awt.image.PixelGrabber;

// 2-byte pixel buffer.
public class PixelBuffer {
    public short[] pixels;
    public int height;
    public int width;
    
    public float floatHeight;
    public float floatWidth;


	public PixelBuffer() {
	   
	}
	
	public PixelBuffer(int width,int height) {
	    this.width=width;
	    this.height=height;
	    this.floatWidth=width;
	    this.floatHeight=height;
	    pixels=new short[width*height];
	}
	
	public PixelBuffer(Image image) {
		 // The image must already be loaded: getWidth(null) returns -1 while the size is unknown,
		 // and the array allocation below would then fail.
		 width=image.getWidth(null);
		 height=image.getHeight(null);
		 floatWidth=width;
		 floatHeight=height;
		 int[] data=new int[width*height];
		 PixelGrabber grabber=
		   new PixelGrabber(image,0,0,width,height,data,0,width);
		 try {
		     grabber.grabPixels();
		 } catch (InterruptedException e) {
		 }
		 int length=width*height;
		 pixels=new short[length];
		 for(int i=0;i<length;i++) {
		   int rgb=data[i];
		   pixels[i]=(short)(((rgb>>8)&0xf800)+((rgb>>5)&0x07e0)+((rgb>>3)&0x001f)); 
		 }
	}
	
	public final int getHeight() { return height; }

    public final int getWidth()  { return width ; }

}
