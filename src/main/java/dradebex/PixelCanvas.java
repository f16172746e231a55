/*
 * Keeps a 16-bit 565 frame in pixels and, through a 65536-entry palette that maps each 565 value
 * to 0xRRGGBB, copies it into an ImageSurface on each toImage call. The no-argument constructor
 * leaves every field unset for subclasses that fill them themselves.
 */
package dradebex;

import java.awt.Image;

public class PixelCanvas {


	public short[] pixels;

	public int width;
	public int height;
	
	
	protected int[] palette;
	protected ImageSurface surface;
	protected boolean ready;
	
	protected short[] rowBuffer;


	public PixelCanvas() {

	}
	
	
	public PixelCanvas(int width,int height) {
		pixels=new short[width*height];
		palette=new int[65536];
		for(int i=0;i<65536;i++)
		  palette[i]=((i&(31<<11))<<8)+((i&(63<<5))<<5)+((i&(31<<0))<<3);
		surface=new ImageSurface(width,height);
		ready=true;
		this.width=width;
		this.height=height;
		rowBuffer=new short[(this.width)];
	}
	
	public boolean isReady() {
		return(ready);
	}
	
	public Image toImage() {
		int[] rgbpixels=surface.pixels;
		short[] rpixels=pixels;
		int length=width*height;
		for(int k=0;k<length;k++) 
		  rgbpixels[k]=palette[rpixels[k]&65535]; 
		surface.pushFrame();
		return(surface.getImage());
	}

}
