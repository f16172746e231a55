/*
 * Draws a frame in 8 by 8 pixel tiles: a ray is cast for each grid corner through a slowly turning
 * view, the ray's direction becomes texture coordinates and a depth, and each tile is filled by
 * stepping linearly between its four corners. renderFrame fills the tiles from the primary
 * texture; renderFrameBlend averages the secondary texture into the existing pixels. projectPoint
 * writes the corner arrays, and drawQuad and drawQuadBlend read them. Only renderFrameBlend
 * advances frame, which drives all of the motion. Both textures are indexed by 16 bits, so each
 * must hold at least 65536 entries.
 */
package lucid;

import dradebex.PixelBuffer;

public final class TileRenderer
{
	public int width;
	public int height;
	/**
	 * There is one more corner than whole tiles each way: a width of 320 gives 41 corner columns
	 * and 40 tiles; any remainder below 8 pixels is left undrawn.
	 */
	private int gridCols;
	private int gridRows;
	private short[] texturePrimary;
	private short[] textureSecondary;
	/**
	 * u and v are 8.8 fixed point: the high byte of the low 16 bits picks the texel column and
	 * row.
	 */
	private int[] gridU;
	private int[] gridV;
	private int[] gridDepth;
	private double phase;
	private Camera viewPoint;
	private Camera2 orientation;
	private Matrix4 matrix;
	/**
	 * Drives every sine and cosine, and scrolls v by 512 per frame.
	 */
	private int frame;

	public TileRenderer(PixelBuffer primary, PixelBuffer secondary, int width, int height)
	{
		phase=-1D;
		frame=0;
		this.width=width;
		this.height=height;
		gridCols=width/8+1;
		gridRows=height/8+1;
		gridU=new int[gridCols*gridRows];
		gridV=new int[gridCols*gridRows];
		gridDepth=new int[gridCols*gridRows];
		viewPoint=new Camera();
		orientation=new Camera2();
		matrix=new Matrix4();
		texturePrimary=primary.pixels;
		textureSecondary=secondary.pixels;
	}

	public final void renderFrame(short[] pixels)
	{
		// The from components are multiplied by zero, so the eye stays at the origin; only the to
		// point sways, with periods of roughly 1106 to 1161 frames.
		orientation.fromX=Math.cos((6.282D*frame)/1130D)*0D;
		orientation.fromY=Math.sin((6.282D*frame)/1140D)*0D;
		orientation.fromZ=Math.sin((6.282D*frame)/1150D)*0D;
		orientation.toX=Math.cos((6.282D*frame)/1161D)*2.43D;
		orientation.toY=Math.sin((6.282D*frame)/1155D)*2.43D;
		orientation.toZ=Math.sin((6.282D*frame)/1106D)*2.43D;
		orientation.computeView(matrix);
		viewPoint.from.posX=0D;
		viewPoint.from.posY=0D;
		viewPoint.from.posZ=0D;
		// depthBase always stays between 50960-20960-16768 = 13232 and 50960+20960+16768 = 88688;
		// projectPoint then lowers it and clamps the result.
		double depthBase = Math.sin((6.282D*frame) / 1106D)*20960D;
		depthBase+=Math.cos((6.282D*frame)/132D)*16768D;
		depthBase+=50960D;
		int tile=0;
		for(int row=0; row<gridRows; row++)
			for(int col=0; col<gridCols; col++)
			{
				// The corner offsets are centred on the grid (gridCols/2 is integer division) at a
				// fixed forward distance of 2.43 and rotated by the view matrix; the second matrix
				// row feeds z and the third feeds y.
				double dx=(double)col-gridCols/2;
				double dy=(double)row-gridRows/2;
				double dz=2.43D;
				viewPoint.to.posX=matrix.M[0][0]*dx+matrix.M[0][1]*dy+matrix.M[0][2]*dz;
				viewPoint.to.posZ=matrix.M[1][0]*dx+matrix.M[1][1]*dy+matrix.M[1][2]*dz;
				viewPoint.to.posY=matrix.M[2][0]*dx+matrix.M[2][1]*dy+matrix.M[2][2]*dz;
				viewPoint.computeDir();
				projectPoint(col,row,viewPoint,depthBase);
			}

		// tile walks the corners in row-major order, and the extra increment skips the last corner
		// of each row, which starts no tile: with 41 columns, row 1 starts at corner 41.
		for(int tileRow =0; tileRow <gridRows-1; tileRow ++)
		{
			for(int tileCol =0; tileCol <gridCols-1; tileCol ++)
			{
				drawQuad(pixels,tileCol*8,tileRow*8,tile,tile+1,tile+gridCols,tile+gridCols+1);
				tile++;
			}
			tile++;
		}
	}

	/**
	 * Same pass as renderFrame with other periods and the secondary texture, blended over the
	 * existing pixels; this is the only method that advances frame.
	 */
	public final void renderFrameBlend(short[] pixels)
	{
		orientation.fromX=Math.cos((6.282D*frame)/180D)*0D;
		orientation.fromY=Math.sin((6.282D*frame)/1450D)*0D;
		orientation.fromZ=Math.sin((6.282D*frame)/960D)*0D;
		orientation.toX=Math.cos((6.282D*frame)/701D)*2.43D;
		orientation.toY=Math.sin((6.282D*frame)/925D)*2.43D;
		orientation.toZ=Math.sin((6.282D*frame)/1406D)*2.43D;
		orientation.computeView(matrix);
		viewPoint.from.posX=0D;
		viewPoint.from.posY=0D;
		viewPoint.from.posZ=0D;
		double depthBase = Math.sin((6.282D*frame) / 906D)*20960D;
		depthBase+=Math.cos((6.282D*frame)/107D)*16768D;
		depthBase+=50960D;
		int tile=0;
		for(int row=0; row<gridRows; row++)
			for(int col=0; col<gridCols; col++)
			{
				double dx=(double)col-gridCols/2;
				double dy=(double)row-gridRows/2;
				double dz=2.43D;
				viewPoint.to.posX=matrix.M[0][0]*dx+matrix.M[0][1]*dy+matrix.M[0][2]*dz;
				viewPoint.to.posZ=matrix.M[1][0]*dx+matrix.M[1][1]*dy+matrix.M[1][2]*dz;
				viewPoint.to.posY=matrix.M[2][0]*dx+matrix.M[2][1]*dy+matrix.M[2][2]*dz;
				viewPoint.computeDir();
				projectPoint(col,row,viewPoint,depthBase);
			}

		for(int tileRow =0; tileRow <gridRows-1; tileRow ++)
		{
			for(int tileCol =0; tileCol <gridCols-1; tileCol ++)
			{
				drawQuadBlend(pixels,tileCol*8,tileRow*8,tile,tile+1,tile+gridCols,tile+gridCols+1);
				tile++;
			}
			tile++;
		}
		frame++;
	}

	/**
	 * Fills the tile at pixel (x, y): both edges step down by an eighth of their corner difference
	 * per line, and each line steps across by an eighth of its span.
	 */
	private void drawQuad(short[] pixels,int x,int y,int topLeft,int topRight,int bottomLeft,int bottomRight)
	{
		int leftU =gridU[topLeft];
		int leftV =gridV[topLeft];
		int leftDepth =gridDepth[topLeft];
		int rightU =gridU[topRight];
		int rightV =gridV[topRight];
		int rightDepth =gridDepth[topRight];
		int bottomLeftU =gridU[bottomLeft];
		int bottomLeftV =gridV[bottomLeft];
		int bottomLeftDepth =gridDepth[bottomLeft];
		int bottomRightU =gridU[bottomRight];
		int bottomRightV =gridV[bottomRight];
		int bottomRightDepth =gridDepth[bottomRight];
		// Integer division truncates, so with a difference of 100 the step is 12 and the edge
		// reaches 96, not 100; the next tile restarts from its own corners, so the error does not
		// accumulate.
		int leftStepU =(bottomLeftU-leftU)/8;
		int leftStepV =(bottomLeftV-leftV )/8;
		int leftStepDepth =(bottomLeftDepth-leftDepth)/8;
		int rightStepU =(bottomRightU-rightU)/8;
		int rightStepV =(bottomRightV-rightV)/8;
		int rightStepDepth =(bottomRightDepth-rightDepth)/8;
		// U wraps around at 65536, so step the short way round
		if(bottomLeftU-leftU >32768)
			leftStepU=(bottomLeftU-leftU-65536)/8;
		if(bottomRightU-rightU>32768)
			rightStepU=(bottomRightU-rightU-65536)/8;
		if(bottomLeftU-leftU<-32768)
			leftStepU=(bottomLeftU-leftU+65536)/8;
		if(bottomRightU-rightU<-32768)
			rightStepU=(bottomRightU-rightU+65536)/8;
		for(int line=0; line<8; line++)
		{
			int spanU=rightU-leftU;
			int spanV=rightV-leftV ;
			int spanDepth=rightDepth-leftDepth;
			int stepU,stepV,stepDepth;
			// A span of 60000 is taken as 60000-65536 = -5536, giving a step of -692.
			if(spanU>32768)
			{
				stepU=(spanU-65536)/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			else if(spanU<-32768)
			{
				stepU =(spanU+65536)/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			else
			{
				stepU =spanU/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			// pixels must hold at least width times (gridRows-1)*8 entries.
			int offset=(y+line)*width+x;
			int u=leftU;
			int v=leftV;
			int depth=leftDepth;
			for(int column =0; column <8; column++)
			{
				// The masks keep the index within 0..65535 whatever the sign of u or v, so
				// stepping past either edge repeats the texture.
				short texel=texturePrimary[((u>>8)&0xff)+(v &0xff00)&0xffff];
				pixels[offset++  ]=texel;
				u+=stepU;
				v+=stepV;
				depth+=stepDepth;
			}

			leftU+=leftStepU;
			leftV+=leftStepV;
			leftDepth+=leftStepDepth;
			rightU+=rightStepU;
			rightV+=rightStepV;
			rightDepth+=rightStepDepth;
		}

	}

	/**
	 * Walks the tile exactly like drawQuad, but reads the secondary texture and averages each
	 * texel with the pixel already in the buffer.
	 */
	private void drawQuadBlend(short[] pixels,int x,int y,int topLeft,int topRight,int bottomLeft,int bottomRight)
	{
		int leftU=gridU[topLeft];
		int leftV=gridV[topLeft];
		int leftDepth=gridDepth[topLeft];
		int rightU=gridU[topRight ];
		int rightV=gridV[topRight ];
		int rightDepth=gridDepth[topRight ];
		int bottomLeftU=gridU[bottomLeft];
		int bottomLeftV=gridV[bottomLeft];
		int bottomLeftDepth=gridDepth[bottomLeft];
		int bottomRightU=gridU[bottomRight];
		int bottomRightV=gridV[bottomRight];
		int bottomRightDepth=gridDepth[bottomRight];
		int leftStepU=(bottomLeftU-leftU )/8;
		int leftStepV=(bottomLeftV-leftV )/8;
		int leftStepDepth=(bottomLeftDepth-leftDepth)/8;
		int rightStepU=(bottomRightU-rightU )/8;
		int rightStepV=(bottomRightV-rightV)/8;
		int rightStepDepth=(bottomRightDepth-rightDepth)/8;
		// U wraps around at 65536, so step the short way round
		if(bottomLeftU-leftU>32768)
			leftStepU=(bottomLeftU-leftU-65536)/8;
		if(bottomRightU-rightU>32768)
			rightStepU=(bottomRightU-rightU-65536)/8;
		if(bottomLeftU-leftU<-32768)
			leftStepU=(bottomLeftU-leftU+65536)/8;
		if(bottomRightU-rightU<-32768)
			rightStepU=(bottomRightU-rightU+65536)/8;
		for(int line=0; line<8; line++)
		{
			int spanU=rightU-leftU;
			int spanV=rightV-leftV;
			int spanDepth=rightDepth-leftDepth;
			int stepU,stepV,stepDepth;
			if(spanU>32768)
			{
				stepU=(spanU-65536)/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			else if(spanU<-32768)
			{
				stepU=(spanU+65536)/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			else
			{
				stepU=spanU/8;
				stepV=spanV/8;
				stepDepth=spanDepth/8;
			}
			int offset=(y+line)*width+x;
			int u=leftU;
			int v=leftV;
			int depth=leftDepth;
			for(int column=0; column<8; column++)
			{
				// The average below clears each channel's lowest bit with 0xf7de before halving,
				// so no bit spills into the next channel: white 0xFFFF over black 0x0000 gives
				// 0x7BEF.
				short texel=textureSecondary[((u>>8)&0xff)+(v&0xff00)&0xffff];
				// average the texel with the pixel already there (RGB565)
				pixels[offset  ]=(short)(((texel&0xf7de)>>1)+((pixels[offset]&0xf7de)>>1));
				offset++;
				u+=stepU;
				v+=stepV;
				depth+=stepDepth;
			}

			leftU+=leftStepU;
			leftV+=leftStepV;
			leftDepth+=leftStepDepth;
			rightU+=rightStepU;
			rightV+=rightStepV;
			rightDepth+=rightStepDepth;
		}

	}

	// maps the view direction of a grid point to texture coordinates and a depth value
	public void projectPoint(int col,int row,Camera camera,double depthBase)
	{
		int index=row*gridCols+col;
		// Only the horizontal length is normalised, so dirX and dirZ form a unit pair and dirY
		// becomes the slope.
		double scale=1D/Math.sqrt(camera.dir.posX * camera.dir.posX +camera.dir.posZ * camera.dir.posZ);
		double dirX=scale*camera.dir.posX;
		double dirY=scale*camera.dir.posY;
		double dirZ=scale*camera.dir.posZ;
		double u=0D;
		double v=0D;
		// atan covers a half turn, about -16384..16384 here; shifting by 16384 according to the
		// sign of dirZ puts the two halves side by side, so a full turn spans 65536, matching the
		// wrap in the quad fillers. For example, dirX 1 and dirZ -1 give -8192+16384 = 8192. If
		// dirZ is exactly 0, u stays 0.
		if(dirZ <0D)
			u=Math.atan(dirX/dirZ)*256D*128D/3.141D+16384D;
		else if(dirZ >0D)
			u=Math.atan(dirX/dirZ)*256D*128D/3.141D-16384D;
		// Adding 512 per frame when v is stored scrolls the texture by two rows each frame.
		v=dirY*40.704D*256D+5210.112D;
		// Steeper rays get a smaller depth, which is clamped to 0..65536.
		double depth=depthBase-Math.abs(dirY)*256D*24D;
		if(depth <0D)
			depth=0D;
		if(depth >65536D)
			depth=65536D;
		gridU[index]=(int)u;
		gridV[index]=(int)v+frame* 512;
		gridDepth[index]=(int)depth;
	}
}
