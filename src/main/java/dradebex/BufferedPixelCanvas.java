/*
 * Gives the canvas 16-bit 565 pixels, backed where possible by a BufferedImage whose own short
 * array becomes pixels; if that setup throws, it builds the palette and ImageSurface path instead.
 * ready records which path is active, and toImage branches on it.
 */
package dradebex;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

public class BufferedPixelCanvas extends PixelCanvas {

	private BufferedImage image;

	public BufferedPixelCanvas(int width, int height) {
		try {
	   		   this.image=new BufferedImage(width,height,BufferedImage.TYPE_USHORT_565_RGB);
	     	   // The cast holds because TYPE_USHORT_565_RGB rasters store one short per pixel, so
	     	   // writes to pixels appear in image without any copy.
	     	   this.pixels=((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
	     	   ready=false;
		       
		} catch(Throwable t) {
		   pixels=new short[width*height];
		   palette=new int[65536];
		   for(int i=0;i<65536;i++)
		     palette[i]=((i&(31<<11))<<8)+((i&(63<<5))<<5)+((i&(31<<0))<<3);
		   surface=new ImageSurface(width,height);
		   ready=true;
	      
		}
		this.width=width;
		this.height=height;
		rowBuffer=new short[(this.width)];
	}
	
	public boolean isReady() {
		return(ready);
	}
	
	public Image toImage() {
	  if(ready) {
    	int[] rgbpixels=surface.pixels;
	    short[] rpixels=pixels;
	    int length=width*height;
	    for(int k=0;k<length;k++) 
	      rgbpixels[k]=palette[rpixels[k]&65535]; 
        surface.pushFrame();
	    return(surface.getImage());
	    
	  } else {
	   return(image);
	  }
	}

}
