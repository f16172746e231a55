/*
 * Loads keyframes from a VRML text file beside the applet: the constructor skips to each of the
 * two interpolator blocks, parses position triples and orientation quadruples into Vectors, then
 * copies them into parallel float arrays. setIndex picks the keyframe, clamped to the valid range,
 * that all getters read; a missing block or unreadable file makes the constructor throw a
 * RuntimeException.
 */
package lucid;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

public class VrmlInterpolator {

	private DataInputStream reader;

	private boolean loaded=true;

	private Vector positionData;
	private Vector orientationData;
	

	private float[] posX;
	private float[] posY;
	private float[] posZ;
	
	private float[] rotY;
	private float[] rotZ;
	private float[] angle;

	private float[] rotX;

    private int index;

	public VrmlInterpolator(String f,Applet applet) {

		positionData=new Vector();
		orientationData=new Vector();

		try {
			URL url=new URL(applet.getCodeBase(),f);
			URLConnection connection=url.openConnection();
			InputStream inputStream=connection.getInputStream();
			reader=new DataInputStream(inputStream);
			String line= null;
			// Skips ahead to the position block; readLine returns null at end of input, so trim
			// throws and the load fails.
			while((!(line=reader.readLine().trim()).
			        endsWith("PositionInterpolator {")));
			// The line ending in ] that follows the block header is passed over; the values are
			// read from the line after it.
			while((!(line=reader.readLine().trim()).
			        endsWith("]")));
			readPositions();
			while((!(line=reader.readLine().trim()).
			        endsWith("OrientationInterpolator {")));
			while((!(line=reader.readLine().trim()).
			        endsWith("]")));
			readOrientations();
			buildArrays();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// If the URL cannot be opened, reader is still null and the failed close is ignored.
			try { reader.close(); } catch (Exception e) { }
		}
		loaded=false;
	}


	private void buildArrays() {
		// Only keyframes complete in both lists count: 30 position floats and 36 orientation
		// floats give min(10, 9) = 9 entries.
		int size=Math.min(positionData.size()/3,orientationData.size()/4);
		index=0;
		posX=new float[size];
		posY=new float[size];
		posZ=new float[size];
		
		rotY=new float[size];
		rotZ=new float[size];
		angle=new float[size];
		rotX=new float[size];
		for(int i=0;i<posX.length;i++) {
			posX[i]=((Float)(positionData.elementAt(i*3))).floatValue();
			posY[i]=((Float)(positionData.elementAt(i*3+1))).floatValue();
			posZ[i]=((Float)(positionData.elementAt(i*3+2))).floatValue();
		}
		for(int i=0;i<rotY.length;i++) {
			rotX[i]=((Float)(orientationData.elementAt(i*4))).floatValue();
			rotY[i]=((Float)(orientationData.elementAt(i*4+1))).floatValue();
			rotZ[i]=((Float)(orientationData.elementAt(i*4+2))).floatValue();
			angle[i]=((Float)(orientationData.elementAt(i*4+3))).floatValue();
		}
	}


	public final int getCount() {
		return posX.length;
	}

	public final float getRotX() { return rotX[index]; }

	public final float getPosX() { return posX[index]; }


	public final float getRotY() { return rotY[index]; }

	public final float getPosY() { return posY[index]; }


	public final float getRotZ() { return rotZ[index]; }

	public final float getPosZ() { return posZ[index]; }



	public final float getAngle() { return angle[index]; }


	/**
	 * Strips up to the first '[' on the first line, then splits each line on commas and each piece
	 * on spaces into three floats; a line ending in '] },' stops without reading its values, and
	 * any exception, including a null line at end of input, ends the block keeping what was added.
	 */
	private void readPositions() { // parser
		try {
		    boolean run=true;	  
		    boolean start=true;
		    
		    while(run) {
		        String line=reader.readLine().trim();
			if(line.endsWith("] },")) {
				run=false;
				continue;
			}
			if(start) {
			  line=line.substring(line.indexOf('[')+1,line.length());
			  start=false;
			}
			StringTokenizer st=new StringTokenizer(line,",");
			int totalTokens=st.countTokens();
			for(int i=0;i<totalTokens;i++) {
			  String token=st.nextToken();
			  if(token.endsWith("] },")) {
			     return;
			  }
		          StringTokenizer st1=new StringTokenizer(token," ");
		          // A piece with fewer than three numbers throws after adding some, and
		          // buildArrays' division by 3 then drops the partial entry: 7 floats make 2
		          // keyframes.
		          positionData.addElement(new Float(st1.nextToken()));
		          positionData.addElement(new Float(st1.nextToken()));
		          positionData.addElement(new Float(st1.nextToken()));
			} 
		    }
		} catch (Exception e) {
			return;
                }
	}


	private void readOrientations() {
		try {
		    boolean run=true;	  
		    boolean start=true;
		    
		    while(run) {
		        String line=reader.readLine().trim();
			if(line.endsWith("] },")) {
				run=false;
				continue;
			}
			if(start) {
			  line=line.substring(line.indexOf('[')+1,line.length());
			  start=false;
			}
			StringTokenizer st=new StringTokenizer(line,",");
			int totalTokens=st.countTokens();
			for(int i=0;i<totalTokens;i++) {
			  String token=st.nextToken();
			  if(token.endsWith("] },")) {
			     return;
			  }
		          StringTokenizer st1=new StringTokenizer(token," ");
		          // Each entry is four numbers stored in order, which buildArrays reads back at
		          // i*4 as rotX, rotY, rotZ and angle.
		          orientationData.addElement(new Float(st1.nextToken()));
		          orientationData.addElement(new Float(st1.nextToken()));		          
		          orientationData.addElement(new Float(st1.nextToken()));
		          orientationData.addElement(new Float(st1.nextToken()));
			} 
		    }
		} catch (Exception e) {
			return;
                }
	}

  public final void setIndex(int i) {
   // With no keyframes the upper bound is -1 and index becomes 0, so every getter then throws
   // ArrayIndexOutOfBoundsException.
   index=Math.max(0,Math.min(posX.length-1,i));
  }
	

}
