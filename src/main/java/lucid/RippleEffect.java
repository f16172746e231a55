/*
 * Plays a timed 400x225 intro on a 565 canvas: the background sharpens in from coarse blocks, then
 * ripples under a height field built from 240 drifting copies of a gray sprite, then fades to
 * black. setup must run before run, which blocks for over twenty seconds and repaints through the
 * host after each step.
 */
package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.awt.Image;

public class RippleEffect {

	private PixelCanvas canvas;
	private PixelBuffer buffer;

	private GrayImage sprite;

	
	private byte[] heightMap;

	private float[] phaseX;
	private float[] phaseY;
	private float[] speedX;
	private float[] speedY;
	
	private int xOffsets[];
	private int yOffsets[];
	private int colOffsets[];
	private int rowOffsets[];
	
	private final float viewWidth=(float)700.0;
	private final float viewHeight=(float)400.0;
	
	private long startTime;

	private int step;


	private AppletHost host;

	public RippleEffect(AppletHost host,PixelCanvas canvas) {
		this.host=host;
		this.canvas=canvas;
	}

	/**
	 * Each tick lowers red and blue by one and green by two, since green's field is 6 bits wide,
	 * clamps at zero and repaints; 32 ticks bring even 31 and 63 to zero, so the fade always ends
	 * black.
	 */
	private void fadeColors(int ticks) {
	  for(int n=0;n<ticks;n++) {
			int length=90000;
			short[] pixels=canvas.pixels;
			for(int i=0;i<length;i++) {
				short value=pixels[i];
				int r=(value>>11)&31;
				int g=(value>>5)&63;
				int b=(value)&31;
                r-=1;
                g-=2;
                b-=1;
                if(r<0) { r=0; }
                if(g<0) { g=0; }
                if(b<0) { b=0; }
				pixels[i]=(short)((r<<11)+(g<<5)+b);
			}
			refresh();
		}
	}



	/**
	 * Maps every index to the first index of its block of about max/step entries: max 400 with
	 * step 100 gives 0,0,0,0,4,4,4,4,8 and so on. step must not exceed max, as a block size below
	 * one never advances n.
	 */
	private void buildOffsets(int[] data,int max,int step) {
	        float fstep=((float)max)/((float)step);
	        float current=0;
	        for(int n=0,total;n<max;) {
	  	 float prev=current;
 		 current+=fstep;
 		 int last=n;
		 total=(int)(current-prev); 
                 if(total>0) for(int m=0;m<total;m++) {
                     if(n<max) data[n]=last;
                     n++;
                }
	       }
	}

	private Image loadImage(String name) {
    	return(host.loadImage(name));
	}

	public void setup() {

        step=0;
	  
	    buffer=new PixelBuffer(loadImage("data/p_wars.jpg"));
        sprite=new GrayImage(loadImage("data/p_blob.gif"));

	    colOffsets=new int[401];
	    rowOffsets=new int[226];
	  
		int tableLength=200; 
		int[] precalc=new int[tableLength];

		double radius=400.0;
	        double step=(Math.PI/2)/tableLength;
		double angle=0.0;
		for(int n=0;n<precalc.length;n++) {
				// precalc follows 400*(1-cos), staying at 1 for its first entries and reaching 200
				// near n=133, so resolution improves slowly at first, then faster.
				precalc[n]=400-(int)(Math.cos(angle)*radius);
				if(precalc[n]<=0) precalc[n]=1;
				angle+=step;
		}
		
	  	int count=0;
		int last=-1;
		// The fill loop applies the same test, so k ends at count, leaving the last slot free.
		for(int n=0;n<precalc.length;n++) {
		   if(precalc[n]>last) if(precalc[n]<=200) {		     
		      count++;	
		      last=precalc[n]; 
		   }
		} 
		
		float ratio=(float)225.0/(float)400.0;
		yOffsets=new int[count+1];
		xOffsets=new int[count+1];
		int k=0;
		int kp=-1;
		for(int n=0;n<precalc.length;n++) {
		  if(precalc[n]>kp) if(precalc[n]<=200) {
		  	// Pairs are block counts for buildOffsets, with y scaled by 225/400 plus one;
		  	// precalc[0]=1 clamps to 2 columns by 2 rows.
		  	xOffsets[k]=Math.max(2,Math.min(399,precalc[n]));
			yOffsets[k]=Math.min(224,Math.max(2,(int)((precalc[n]*ratio))+1));
			kp=precalc[n];
			k++;
		  }
		}
		// 399 and 224 give blocks of one, so the last pass maps every canvas pixel to its own
		// source pixel.
		xOffsets[count]=399;
		yOffsets[count]=224;

	  	heightMap=new byte[400*225];
	  	
        phaseX=new float[240];
        phaseY=new float[240];
        speedX=new float[240];
        speedY=new float[240];
        for(int n=0;n<phaseX.length;n++) {
                speedX[n]=(float)(Math.random()*0.067); 
                speedY[n]=(float)(Math.random()*0.067); 
        }
	}


	/**
	 * Adds the sprite's gray values into heightMap, saturating so 200 plus 100 stores 255, and
	 * clips at the left and top by starting -x columns or -y rows into the sprite; heightMap uses
	 * canvas.width as its stride, so the canvas must be 400 wide.
	 */
	private void drawSprite(GrayImage image,int x,int y) {
	    int maxWidth=canvas.width;
	    int maxHeight=canvas.height;
	    	    	    
        int width=image.getWidth();
		int height=image.getHeight();
		
		if(x>maxWidth) return;
		if(y>maxHeight) return;
		if(x<=-width) return;
		if(y<=-height) return;
		
		
    	int x0=x;
    	int y0=y;
    			    			    			    				    			    
    	int x1=x+width;
    	int y1=y+height;
    	int index0=0;
    	int index1=0;

    	if(x0<0) { x0=0; index0-=x; } else if(x1>=maxWidth) x1=maxWidth-1;
    	if(y0<0) { y0=0; index1-=y; } else if(y1>=maxHeight) y1=maxHeight-1;
    			

    	int index=index1*width+index0;		    			    			    			
    	int n00=y0*maxWidth+x0;
    	int wc=x1-x0;

	    byte[] imout=image.pixels;
	    byte[] alphaMap=heightMap;
	    int dj=width-wc;
	    int kd=maxWidth-wc;

    	for(int j=y0;j<y1;j++) {
    	   for(int k=0;k<wc;k++) {
	  	     int value=imout[index++]&0xFF;
		     value+=alphaMap[n00]&0xFF;
		     if(value>255) value=255;
		     alphaMap[n00++]=(byte)(value);
    	   }
    	   n00+=kd;
    	   index+=dj;
        }
	}
	
	private void blendBackground(PixelBuffer buffer,int step0,int step1) {


  	    buildOffsets(colOffsets,400,step0);
  	    buildOffsets(rowOffsets,225,step1);

	  	int[]  dc=colOffsets;
		int[] dr=rowOffsets;
		
		
		int divX=400;
		
	  	short[] inner=buffer.pixels;
	  	short[] stopBuffer=canvas.pixels;
	  
        	int divY=225;
	    short current;
    	for(int row=0;row<divY;row++) {
    	   int index0=row*divX;
   		   int columnReal0=dr[row]*divX;
    
    	   for(int col=0;col<divX;col++) {
                short value1=stopBuffer[(index0+col)];	
		        short value2=inner[columnReal0+dc[col]];
		        // Halving both 565 values and masking with 31727 (0x7BEF) clears bits shifted
		        // across field borders, so the sum never carries between channels; white with
		        // black gives 0x7BEF. Repeated calls thus let newer frames dominate.
		        current=((short)(( ((value2>>1)&31727) + ((value1>>1)&31727)) ));	  
		        stopBuffer[(index0+col)]=current;
    		}
	} 
	        
	}
	
	private void blendBackgroundAt(int step0,int step1) {
       
        blendBackground(buffer,step0,step1);
	}
	
	private void refresh() {
           host.repaintNow();
	}

	public void run() {
	  // Until 7 seconds it blends the pairs coarse to fine, skipping the rest when time runs out;
	  // until 10 it only repaints; until 20 it ripples; then it fades.
	  startTime=System.currentTimeMillis();
	  for(int k=0;k<xOffsets.length;k++) {
	    if(startTime+(7*1000)<System.currentTimeMillis()) break;
	    blendBackgroundAt(xOffsets[k],yOffsets[k]);
	    refresh();	    
	  }
	  while(startTime+(10*1000)>System.currentTimeMillis()) {
	    refresh();
	  }
	  
	  while(startTime+(20*1000)>System.currentTimeMillis()) {
	    refresh();
	    applyRipple();
	  }
	  
	  fadeColors(32);
	  
	}

    private void applyRipple() {
		int tableLength=heightMap.length;
		for(int i=0;i<tableLength;i++) {
		 heightMap[i]=0;
		}
	        moveSprite();
	  	int length=400*225;
		short[] pixels=canvas.pixels;
		short[] mirror=buffer.pixels;
		// Starting and stopping two rows in keeps i-400 and i+400 inside heightMap; the offset is
		// the height gradient, so 10 above, 4 below and equal sides give 2400, six rows down.
		for(int i=(400*2);i<length-(400*2);i++) {
			short value=pixels[i];
			int offset=400*((heightMap[i-400]&0xFF)-(heightMap[i+400]&0xFF))+((heightMap[i-1]&0xFF)-(heightMap[i+1]&0xFF));
			if(((i+offset)<length)&&((i+offset)>=0)) {
				pixels[i]=(short)( ((mirror[i+offset]>>1)&31727)+((value>>1)&31727) );
			}
		}
	}


    private void moveSprite() {
                // Sprites circle the canvas centre less half their size; cos+sin spans about
                // ±1.414, so a 100-wide sprite ranges about 212 pixels around x=150.
                float offsetX=(viewWidth-((float)sprite.width))/(float)2.0;
                float offsetY=(viewHeight-((float)sprite.height))/(float)2.0;
                float baseOffsetX=(float)200-(float)(sprite.width/2);
                float baseOffsetY=(float)112-(float)(sprite.height/2);
                
		for(int n=0;n<240;n++) {
				phaseX[n]+=speedX[n];
				phaseY[n]+=speedY[n];
				float fcos=(float)Math.cos(phaseX[n]);
				float fsin=(float)Math.sin(phaseY[n]);
		                drawSprite(sprite,(int)(baseOffsetX+(fcos+fsin)*offsetX/(float)2.0),(int)(baseOffsetY+(-fsin+fcos)*offsetY/(float)2.0));
		}
        }

}
