/*
 * Builds a triangle mesh of an animated scalar field and hands it to a wrapped renderer.
 * renderFrame sweeps layers -1 to 12, each a 15×15 sheet of points, upward through three reused
 * grids chosen by wrapLayer. fillLayer sums blob terms plus optional effects into each layer, and
 * computeGradients runs one layer behind it. The vertex passes append the edge crossings of two
 * surfaces (field at or below -20, and field at or above 50) to the shared RenderData arrays. The
 * cell passes then classify octahedral and tetrahedral cells by bit mask and emit triangles; blob
 * placement methods set blobs and blobCount between frames, and normalizeNormals finishes each
 * frame.
 */
package lucid;

import dradebex.Renderer;

public class WaterSurface extends RenderData
{
	/**
	 * Step by which applyHeightHistory moves each remembered height toward zero on every call, so
	 * a larger value makes old peaks and dips fade sooner. updateBlobPair overwrites it on each
	 * call with 5 + 10·sin(time·0.005), raised to 1 when lower, so after that it stays within 1 to
	 * 15. The other blob setups leave it unchanged.
	 */
	public static float amplitude = 1.0f;
	
	/**
	 * Metaball blobs that shape the surface. Each one adds to (positive radius)
	 * or takes from (negative radius) the field values of nearby grid points.
	 */
	public static Rect[] blobs = new Rect[30];     
		
	
	/**
	 * How many blobs are actually in use.
	 */
	public static int blobCount = 0;	
	
	
	/**
	 * The actual grids that form the various layers
	 * in the surface.
	 */
	public static GridLayer layerOne = new GridLayer();
	/**
	 * Three grids suffice because renderFrame only needs three consecutive layers with live values
	 * at once. While layer k+3 is written into the grid that held layer k, that grid still keeps
	 * layer k's savedValue and vertexIds for the cells being built from it. The layers array
	 * filled in initLayers points at these three objects, and wrapLayer turns a layer number into
	 * the index of the grid holding it.
	 */
	public static GridLayer layerTwo = new GridLayer();
	public static GridLayer layerThree = new GridLayer();

	/**
	 * References to the three grids, rotated as the layers are swept.
	 */
	public static GridLayer[] layers = new GridLayer[3];
	                               
	/**
	 * This array is a buffer that stores previously calculated heights.
	 * It lets the system remember the grid values from each frame and
	 * fade them in and out over time by the amplitude step.
	 */
	public static float[][][] heightHistory = new float[13][15][15]; 
	
	
	/**
	 * Vertex index ranges of the two surfaces, for the current
	 * and the previous layer.
	 */
	public static int prevStartA;
	public static int prevEndA;
	public static int startA;
	public static int endA;

	/**
	 * The B fields are written only by tessellateMiddleLayer and the A fields above only by
	 * tessellateMiddleLayerAlt. Each call first moves start and end into prevStart and prevEnd,
	 * then records start as the vertex count on entry and end as the count on exit, so [start,
	 * end) spans the vertices that call appended. Example: 40 vertices on entry and 55 on exit
	 * give startB 40 and endB 55. renderFrame resets all eight to zero at the start of every
	 * frame.
	 */
	public static int prevStartB;
	public static int prevEndB;	
	public static int startB;	
	public static int endB;		

	public static float[] driftX = 
	{
	    0, 0, 0, 0, 0, 0, 30, -30, 17, -17, 0, 0, 0, 0, 0, 0, 20, -20, 0, 0, 0, 0, -30, 30, 0, 0, 0, 0, 0, 0
	};
	
	public static float[] baseY =
	{
	  128, 128,  68,  28,  68,  -2,  83,  83, 113, 113, 114, 100, 118, 91, 138, 93, 88, 88, 36, 48, 48, 58, 58,   0,   0,   0,   0,   0,   0,   0
	};
		
	public static float[] baseZ = 
	{
	268, 203, 193, 158, 218, 173, 168, 168, 176, 176, 175, 163, 158, 143, 130, 153, 141, 141, 153, 157, 157, 218, 218,   0,   0,   0,   0,   0,   0,   0
	};

	public static float[] offsetX =
	{
	110, 100, 80, 65, 50, -60, 10, 10, -37, -37, 22, 17, 18, 20, -30, 20, -17, -17, 17, -34, -18, 30, 30,   0,   0,   0,   0,   0,   0,   0
	};
	
	public static float[] offsetY =
	{
		   0, 0, 0, 0, 0, 0, 8, 16, 22, 26, 26, 25, 24, 24, 54, -6, 60, -12, 60, -12, 60, -12, 24, 0, 48, 0, 48, 24, 24, 24
	};
	
	public static float[] widthScale =
	{
	48, 48, 48, 48, 48, 48, 48, 48, 48, 52, 62, 73, 84, 105, 85, 85, 57, 57, 38, 38, 32, 32, 135, 125, 125, 100, 100, 153, 173, 157
	};
	
	public static float[] spanScale = 
	{
	35, 45, 55, 65, 75, 85, 103, 113, 125, 135, 145, 148, 152, 175, 195, 195, 210, 210, 212, 212, 224, 224, 205, 225, 225, 240, 240, 235, 260, 290
	};
	
	public static float[] sampleStep =
	{
	17, 18, 19, 19, 19, 20, 22, 22, 22, 22, 22, 23, 25, 90, 20, 20, 23, 23, 22, 22, 22, 22, 50, 20, 20, 20, 20, 20, 45, 19 
	};
	
	public static float[] rateA = 
	{
	0.143f, 0.126f, 0.142f, 0.064f, 0.087f, 0.027f, 0.131f, 0.068f, 0.153f, 0.118f, 0.069f, 0.051f, 0.094f, 0.132f, 0.100f, 0.039f, 0.072f, 0.164f, 0.110f, 0.092f, 0.159f, 0.082f, 0.152f, 0.111f, 0.082f, 0.092f, 0.027f, 0.079f, 0.057f, 0.127f
	};

	public static float[] rateB = 
	{
	0.102f, 0.076f, 0.063f, 0.114f, 0.111f, 0.082f, 0.092f, 0.027f, 0.079f, 0.057f, 0.117f, 0.100f, 0.058f, 0.093f, 0.049f, 0.068f, 0.128f, 0.084f, 0.041f, 0.132f, 0.093f, 0.143f, 0.068f, 0.153f, 0.118f, 0.069f, 0.051f, 0.104f, 0.132f, 0.105f
	};
	
	public static float[] rateC =
	{
	0.054f, 0.047f, 0.109f, 0.078f, 0.047f, 0.132f, 0.067f, 0.109f, 0.117f, 0.083f, 0.142f, 0.122f, 0.132f, 0.034f, 0.083f, 0.123f, 0.063f, 0.050f, 0.035f, 0.074f, 0.040f, 0.106f, 0.094f, 0.052f, 0.040f, 0.037f, 0.132f, 0.057f, 0.109f, 0.053f
	};	
	

	/**
	 * Instance of the tessellator we use to build all the surfaces.
	 */
	public lucid.Renderer tessellator;
	
	
   /**
    * Only sets up the tessellator and the blob slots; the layers array and heightHistory are
    * prepared by initLayers, which has to run before the first renderFrame.
    */
   public WaterSurface(Renderer renderer)
   {
      // The single-type import makes the simple name Renderer refer to the imported class, so the
      // class of this package has to be written lucid.Renderer; the wrapper gets the passed
      // renderer and receives every addTriangle call made by the case tables.
      tessellator = new lucid.Renderer(renderer);
      // Java creates the array with null entries, so each slot gets its own Rect here; the
      // placement methods and fillLayer write and read blob fields directly and would throw
      // NullPointerException on an empty slot.
      for (int index = 0; index < blobs.length; index++)
      {
         blobs[index] = new Rect();
      }
   }
   
   
   /**
    * Tessellate the cells between three layers against the lower threshold.
    */
   public void tessellateBetweenLayers(Particle[][] lower, Particle[][] middle, Particle[][] upper, int layer, int black) 
   {
      // The parity of the lower layer decides which middle points surround a lower point, because
      // odd layers sit 17 units further along z. For an even lower point (col,row), the odd middle
      // points (col-1,row-1), (col,row), (col-1,row) and (col,row-1) lie 17 units away at -z, +z,
      // -x and +x. Together with upper[col][row] straight above and lower[col][row] straight below
      // they form the six corners of an octahedral cell. Columns and rows therefore start at 2 so
      // that col-1 and row-1 stay at 1 or more.
      if ((layer & 1) == 0)
      {
         for (int row = 2; row < 14; row++)
         {
            // prevLow and prevHigh carry the previous column's nextLow and nextHigh, so each step
            // reads only two new middle points as the window slides along the row; seeding them
            // from column 1 gives the correct first cell at column 2.
            Particle prevLow = middle[1][row - 1];
            Particle prevHigh = middle[1][row];
            for (int col = 2; col < 14; col++)
            {
               Particle top = upper[col][row];
               Particle bottom = lower[col][row];
               Particle nextLow = middle[col][row - 1];
               Particle nextHigh = middle[col][row];
               // The argument order maps prevHigh, nextLow, prevLow and nextHigh onto edgeA to
               // edgeD of tessellatePrism, whose mask bits and case table depend on exactly that
               // order; black is passed through as the side value.
               tessellatePrism(top, bottom, prevHigh, nextLow, prevLow, nextHigh, black);
               prevLow = nextLow;
               prevHigh = nextHigh;
            }
         }
         return;
      }
      // For an odd lower point (col,row) the surrounding even middle points are (col,row) at -z,
      // (col+1,row+1) at +z, (col+1,row) at +x and (col,row+1) at -x. Indices therefore run 1 to
      // 12, so that col+1 and row+1 reach at most 13, the last index the vertex passes cover.
      for (int row = 1; row < 13; row++)
      {
         Particle prevLow = middle[1][row];
         Particle prevHigh = middle[1][row + 1];
         for (int col = 1; col < 13; col++)
         {
            Particle top = upper[col][row];
            Particle bottom = lower[col][row];
            Particle nextLow = middle[col + 1][row];
            Particle nextHigh = middle[col + 1][row + 1];
            tessellatePrism(top, bottom, prevHigh, nextLow, prevLow, nextHigh, black);
            prevLow = nextLow;
            prevHigh = nextHigh;
         }
      }
   }
   
   
   /**
    * Tessellate the cells between three layers against the upper threshold.
    */
   public void tessellateBetweenLayersAlt(Particle[][] lower, Particle[][] middle, Particle[][] upper, int layer, int black) 
   {
      // Same walk and neighbour order as tessellateBetweenLayers; only the per-cell call differs,
      // testing against 50 and reading vertex slots 0 to 5. Any change to the loop bounds or to
      // the neighbour order has to be made in both methods.
      if ((layer & 1) == 0)
      {
         for (int row = 2; row < 14; row++)
         {
            Particle prevLow = middle[1][row - 1];
            Particle prevHigh = middle[1][row];
            for (int col = 2; col < 14; col++)
            {
               Particle top = upper[col][row];
               Particle bottom = lower[col][row];
               Particle nextLow = middle[col][row - 1];
               Particle nextHigh = middle[col][row];
               tessellatePrismAlt(top, bottom, prevHigh, nextLow, prevLow, nextHigh, black);
               prevLow = nextLow;
               prevHigh = nextHigh;
            }
         }
         return;
      }
      for (int row = 1; row < 13; row++)
      {
         Particle prevLow = middle[1][row];
         Particle prevHigh = middle[1][row + 1];
         for (int col = 1; col < 13; col++)
         {
            Particle top = upper[col][row];
            Particle bottom = lower[col][row];
            Particle nextLow = middle[col + 1][row];
            Particle nextHigh = middle[col + 1][row + 1];
            tessellatePrismAlt(top, bottom, prevHigh, nextLow, prevLow, nextHigh, black);
            prevLow = nextLow;
            prevHigh = nextHigh;
         }
      }
   }
   
   
   /**
    * Generate the surface triangles for a layer wafer against the lower threshold.
    */
   public void tessellateLayerSurface(Particle[][] lower, Particle[][] upper, int layer, int black) 
   {
      // Fills the tetrahedral gaps between the octahedra: each step builds two four-point cells,
      // each made of two points from the lower layer and two from the upper one. For an even lower
      // layer, the first cell pairs lower (col+1,row+1) and (col+1,row) with upper (col,row) and
      // (col+1,row). The second pairs upper (col,row+1) and (col,row) with lower (col,row+1) and
      // (col+1,row+1).
      if ((layer & 1) == 0) 
      {
         for (int row = 1; row < 13; row++) 
         {
            // trailA and trailB hold the previous column's nextA and nextB, so upper[col][row] and
            // lower[col][row+1] come from the last step instead of being read again; column 1
            // seeds them.
            Particle trailA = upper[1][row];
            Particle trailB = lower[1][row + 1];
            for (int col = 1; col < 13; col++) 
            {
               Particle cornerA = lower[col + 1][row + 1];
               Particle cornerB = lower[col + 1][row];
               Particle nextA = upper[col + 1][row];
               // The lower points go first because tessellateQuadBelow tests cornerA and cornerB
               // by savedValue. By the time renderFrame calls this pass, the lower grid has
               // already been refilled with a later layer, and only savedValue still describes the
               // lower layer.
               tessellateQuadBelow(cornerA, cornerB, trailA, nextA, black);
               Particle cornerC = upper[col][row + 1];
               Particle cornerD = upper[col][row];
               Particle nextB = lower[col + 1][row + 1];
               tessellateQuadAbove(cornerC, cornerD, trailB, nextB, black);
               trailA = nextA;
               trailB = nextB;
            }
         }
         return;
      }
      // For an odd lower layer the two orientations swap: tessellateQuadAbove gets the upper pair
      // first, and tessellateQuadBelow gets the lower pair first, so each helper still finds
      // savedValue on the lower points.
      for (int row = 1; row < 13; row++) 
      {
         Particle trailA = lower[1][row];
         Particle trailB = upper[1][row + 1];
         for (int col = 1; col < 13; col++) 
         {
            Particle cornerA = upper[col + 1][row + 1];
            Particle cornerB = upper[col + 1][row];
            Particle nextA = lower[col + 1][row];
            tessellateQuadAbove(cornerA, cornerB, trailA, nextA, black);
            Particle cornerC = lower[col][row + 1];
            Particle cornerD = lower[col][row];
            Particle nextB = upper[col + 1][row + 1];
            tessellateQuadBelow(cornerC, cornerD, trailB, nextB, black);
            trailA = nextA;
            trailB = nextB;
         }
      }
   }
   
   
   /**
    * Generate the surface triangles for a layer wafer against the upper threshold.
    */
   public void tessellateLayerSurfaceAlt(Particle[][] lower, Particle[][] upper, int layer, int black) 
   {
      // Same cells and same corner order as tessellateLayerSurface; the Offset helpers test
      // against 50 and read vertex slots 0 to 5.
      if ((layer & 1) == 0) 
      {
         for (int row = 1; row < 13; row++) 
         {
            Particle trailA = upper[1][row];
            Particle trailB = lower[1][row + 1];
            for (int col = 1; col < 13; col++) 
            {
               Particle cornerA = lower[col + 1][row + 1];
               Particle cornerB = lower[col + 1][row];
               Particle nextA = upper[col + 1][row];
               tessellateQuadBelowOffset(cornerA, cornerB, trailA, nextA, black);
               Particle cornerC = upper[col][row + 1];
               Particle cornerD = upper[col][row];
               Particle nextB = lower[col + 1][row + 1];
               tessellateQuadAboveOffset(cornerC, cornerD, trailB, nextB, black);
               trailA = nextA;
               trailB = nextB;
            }
         }
         return;
      }
      for (int row = 1; row < 13; row++) 
      {
         Particle trailA = lower[1][row];
         Particle trailB = upper[1][row + 1];
         for (int col = 1; col < 13; col++) 
         {
            Particle cornerA = upper[col + 1][row + 1];
            Particle cornerB = upper[col + 1][row];
            Particle nextA = lower[col + 1][row];
            tessellateQuadAboveOffset(cornerA, cornerB, trailA, nextA, black);
            Particle cornerC = lower[col][row + 1];
            Particle cornerD = lower[col][row];
            Particle nextB = upper[col + 1][row + 1];
            tessellateQuadBelowOffset(cornerC, cornerD, trailB, nextB, black);
            trailA = nextA;
            trailB = nextB;
         }
      }
   }
   
   
   /**
    * Raises the field by a moving ripple on the lower layers.
    */
   public void applyRipple(Particle[][] grid, int layer, int time)
   {
      // The rise is 90 plus at most ±12 from the two waves, minus the layer height layer·17, and
      // only positive rises are added. Layer 2 (height 34) always gains between 44 and 68. Layer 5
      // (height 85) gains at most 17, and only where the waves are high. For layers 6 and 7
      // (height 102 and 119) the largest possible rise is 0 or less, so they pass the guard yet
      // stay unchanged.
      if (layer < 8)
      {
         float phase = time * 0.1F;
         // fillLayer gives every point of a layer the same y, layer·17, so the y of the corner
         // point serves as the layer height; fillLayer has to position the grid before this runs.
         float height = grid[0][0].y;
         for (int row = 0; row < 15; row++)
         {
            for (int col = 0; col < 15; col++)
            {
               float px = grid[col][row].x;
               float pz = grid[col][row].z;
               // px and pz go into cos and sin directly as radians, so the wave phase jumps by 17
               // radians between neighbouring grid points, while phase advances 0.1 radian per
               // time unit.
               float rise = 90.0F + 6.0F * (-(float) Math.cos(px + phase) + (float) Math.sin(pz + phase)) - height;
               if (rise > 0.0F)
               {
                  Particle cell = grid[col][row];
                  // The sum is truncated toward zero, so a rise of 0.7 leaves the value unchanged
                  // and 12.9 adds 12.
                  cell.value = (int) (cell.value + rise);
               }
            }
         }
      }
   }
   
   
   /**
    * Raises the field inside a moving box-shaped region, clamped to a maximum rise.
    */
   public void applyMovingBump(Particle[][] grid, int layer, int time)
   {
      // The box centre follows the same path shape that placeBlob gives blobs, with fixed speeds
      // 0.132, 0.084 and 0.054. Its x = wobbleA + wobbleB stays within ±110, y = 60 + wobbleC
      // stays within -20 to 140, and z = 240 + wobbleA - wobbleB stays within 130 to 350.
      float wobbleA = 55.0F * (float) Math.sin(time * 0.132);
      float wobbleB = 55.0F * (float) Math.cos(time * 0.084);
      float wobbleC = 80.0F * (float) Math.sin(time * 0.054);
      float centerX = wobbleA + wobbleB;
      float centerY = 60.0F + wobbleC;
      float centerZ = 240.0F + wobbleA - wobbleB;
      float maxRise = 80.0F;
      float halfSize = 50.0F;
      // Each axis gives a tent profile (halfSize - distance)·3, which is 150 at the centre and 0
      // at 50 units away. riseY depends only on the layer, so a whole layer is skipped unless it
      // lies less than about 46.7 units from centerY. Example: layer 4 (y 68) with centerY 60
      // gives riseY (50 - 8)·3 = 126.
      float riseY = (-Math.abs(layer * 17.0F - centerY) + halfSize) * 3.0F;
      if (riseY > 10.0F)
      {
         // Only indices 1 to 13 are raised; the border ring keeps the value it got from the blobs
         // and the ripple.
         for (int row = 1; row < 14; row++)
         {
            for (int col = 1; col < 14; col++)
            {
               float riseZ = (-Math.abs(grid[col][row].z - centerZ) + halfSize) * 3.0F;
               if (riseZ > 10.0F)
               {
                  float rise = (-Math.abs(grid[col][row].x - centerX) + halfSize) * 3.0F;
                  if (rise > 10.0F)
                  {
                     // The smallest of the three tent values, capped at maxRise 80, is added,
                     // which gives a flat-topped box with sloped sides. Example: 20 units off on x
                     // gives 90, 5 units off on z gives 135, and riseY is 126, so the minimum 90
                     // is capped to 80.
                     if (rise > riseZ)
                     {
                        rise = riseZ;
                     }
                     if (rise > riseY)
                     {
                        rise = riseY;
                     }
                     if (rise > maxRise)
                     {
                        rise = maxRise;
                     }
                     Particle cell = grid[col][row];
                     cell.value = (int) (cell.value + rise);
                  }
               }
            }
         }
      }
   }
   
   
   /**
    * Lets the field values follow the remembered heights, moving them
    * towards zero by the amplitude step each frame.
    */
   public void applyHeightHistory(Particle[][] grid, int layer)
   {
      // ++layer maps layer numbers -1 to 11 onto history slots 0 to 12. The clamps keep any other
      // number in range: layer 12, filled in the last loop step of renderFrame, shares slot 12
      // with layer 11, and anything below -1 lands in slot 0.
      if (++layer < 0)
      {
         layer = 0;
      }
      if (layer >= 13)
      {
         layer = 12;
      }
      for (int row = 0; row < 15; row++)
      {
         for (int col = 0; col < 15; col++)
         {
            // Each slot keeps the last height recorded for that point and layer. The sign of that
            // memory picks the branch: negative memories rise toward zero, and zero or positive
            // ones fall toward zero.
            float previous = heightHistory[layer][col][row];
            if (previous < 0.0F)
            {
               // Example: previous -30 with amplitude 5 gives faded -25. If the new value is 0,
               // -25 is lower, so the point is pulled down to -25 and -25 is remembered. If the
               // fade would pass zero, the memory simply restarts from the current value and the
               // grid is left alone.
               float faded = previous + amplitude;
               if (faded > 0.0F)
               {
                  heightHistory[layer][col][row] = grid[col][row].value;
               }
               else
               {
                  float current = grid[col][row].value;
                  if (faded < current)
                  {
                     grid[col][row].value = (int) faded;
                     heightHistory[layer][col][row] = (int) faded;
                  }
                  else
                  {
                     heightHistory[layer][col][row] = current;
                  }
               }
            }
            else
            {
               // Example: previous 40, amplitude 5, current 10 gives faded 35, which exceeds 10,
               // so the point is raised to 35 (truncated to an int) and 35 is remembered. Once the
               // current value is the higher one, the memory follows it instead. A previous value
               // of exactly 0 takes this branch, fades to -amplitude, and so just copies the
               // current value.
               float faded = previous - amplitude;
               if (faded < 0.0F)
               {
                  heightHistory[layer][col][row] = grid[col][row].value;
               }
               else
               {
                  float current = grid[col][row].value;
                  if (faded > current)
                  {
                     grid[col][row].value = (int) faded;
                     heightHistory[layer][col][row] = faded;
                  }
                  else
                  {
                     heightHistory[layer][col][row] = current;
                  }
               }
            }
         }
      }
   }
   
   
   /**
    * Adds a vertex with the negated interpolated gradient as its normal.
    */
   public int addVertexNegated(float x, float y, float z, Particle from, Particle to, float t)
   {
      int end = endB;
      // t is the fraction of the way from 'from' toward 'to' at which the vertex lies; with t 0.25
      // the normal is 0.75 of from's gradient plus 0.25 of to's.
      float inverse = 1.0F - t;
      RenderData.modelVertices[RenderData.vertexCount].posX = x;
      RenderData.modelVertices[RenderData.vertexCount].posY = y;
      RenderData.modelVertices[RenderData.vertexCount].posZ = z;
      // computeGradients stores gradients pointing toward falling field values. Negating them
      // here, and having normalizeNormals flip every normal again, leaves vertices of the -20
      // surface with normals pointing the way the field falls, toward the side at or below -20.
      RenderData.modelNormals[RenderData.vertexCount].posX = -(to.gradX * t + from.gradX * inverse);
      RenderData.modelNormals[RenderData.vertexCount].posY = -(to.gradY * t + from.gradY * inverse);
      RenderData.modelNormals[RenderData.vertexCount].posZ = -(to.gradZ * t + from.gradZ * inverse);
      // The vertex and its normal share the index vertexCount, which is returned before the
      // increment. Callers store it in a vertexIds slot that the case tables read later, so both
      // RenderData arrays must already hold objects at that index.
      return RenderData.vertexCount++;
   }
   
   
   /**
    * Adds a vertex with the interpolated gradient as its normal.
    */
   public int addVertex(float x, float y, float z, Particle from, Particle to, float t)
   {
      int end = endA;
      float inverse = 1.0F - t;
      RenderData.modelVertices[RenderData.vertexCount].posX = x;
      RenderData.modelVertices[RenderData.vertexCount].posY = y;
      RenderData.modelVertices[RenderData.vertexCount].posZ = z;
      // The gradient keeps its sign here, so after normalizeNormals flips it, normals of the 50
      // surface point the way the field rises, toward the side at or above 50.
      RenderData.modelNormals[RenderData.vertexCount].posX = to.gradX * t + from.gradX * inverse;
      RenderData.modelNormals[RenderData.vertexCount].posY = to.gradY * t + from.gradY * inverse;
      RenderData.modelNormals[RenderData.vertexCount].posZ = to.gradZ * t + from.gradZ * inverse;
      return RenderData.vertexCount++;
   }
   
   
   /**
    * Puts one blob on a periodic path: x = swingA + swingB stays within ±110, y = 60 + swingC
    * stays within -20 to 140, and z = 240 + swingA - swingB stays within 130 to 350. Example: at
    * time 0, swingA 0, swingB 55 and swingC 0 give (55, 60, 185). A negative radius makes the blob
    * lower the field in fillLayer.
    */
   public void placeBlob(int index, int radius, float speedA, float speedB, float speedC, float time)
   {
      float swingA = 55.0F * (float) Math.sin(time * speedA);
      float swingB = 55.0F * (float) Math.cos(time * speedB);
      float swingC = 80.0F * (float) Math.sin(time * speedC);
      blobs[index].radius = radius;
      blobs[index].x = swingA + swingB;
      blobs[index].y = 60.0F + swingC;
      blobs[index].z = 240.0F + swingA - swingB;
   }
   
   
   /**
    * Like placeBlob but with swings of 60 and y fixed at 90, so the blob only moves in x and z; at
    * time 0 it sits at (60, 90, 180).
    */
   public void placeFlatBlob(int index, int radius, float speedA, float speedB, float time)
   {
      float swingA = 60.0F * (float) Math.sin(time * speedA);
      float swingB = 60.0F * (float) Math.cos(time * speedB);
      blobs[index].radius = radius;
      blobs[index].x = swingA + swingB;
      blobs[index].y = 90.0F;
      blobs[index].z = 240.0F + swingA - swingB;
   }
   
   
   /**
    * scale sets the swing on every axis; the y swing is 0.8·scale around 90, and z is centred on
    * 230. Example: at time 0 with scale 20 the blob sits at (20, 90, 210).
    */
   public void placeScaledBlob(int index, int radius, float scale, float speedA, float speedB, float speedC, float time)
   {
      float swingA = scale * (float) Math.sin(time * speedA);
      float swingB = scale * (float) Math.cos(time * speedB);
      float swingC = scale * (float) Math.sin(time * speedC) * 0.8F;
      blobs[index].radius = radius;
      blobs[index].x = swingA + swingB;
      blobs[index].y = 90.0F + swingC;
      blobs[index].z = 230.0F + swingA - swingB;
   }
   
   
   /**
    * Classifies six corners against the lower threshold and emits the matching case;
    * if that yields no triangle, the complement is tried with the other side.
    */
   public void tessellatePrism(Particle top, Particle bottom, Particle edgeA, Particle edgeB, Particle edgeC, Particle edgeD, int side)
   {
      // Mask bits: top 32, bottom 16, edgeA 8, edgeB 4, edgeC 2, edgeD 1, each set when that
      // corner is at or below -20. bottom is tested by savedValue because its grid has already
      // been refilled with a later layer. Example: only top at -30 gives mask 32.
      byte mask = 0;
      if (top.value <= -20)
      {
         mask |= 0x20;
      }
      if (bottom.savedValue <= -20)
      {
         mask |= 0x10;
      }
      if (edgeA.value <= -20)
      {
         mask |= 8;
      }
      if (edgeB.value <= -20)
      {
         mask |= 4;
      }
      if (edgeC.value <= -20)
      {
         mask |= 2;
      }
      if (edgeD.value <= -20)
      {
         mask |= 1;
      }
      // Masks 0 and 63 mean all six corners are on the same side of -20, so no surface passes
      // through this cell.
      if (mask != 0 && mask != 63)
      {
         int triangles = RenderData.triangleCount;
         emitPrismCase(mask, side, 6, 128, top, bottom, edgeA, edgeB, edgeC, edgeD);
         // emitPrismCase lists 31 masks, and of each of the 31 pairs of complementary masks (such
         // as 14 and 49) exactly one is listed. When triangleCount is unchanged after the first
         // call, as it is at least for an unlisted mask, the complement is emitted with side
         // flipped between 0 and 1. The complement describes the same crossing with inside and
         // outside swapped. Example: mask 62 is not listed, so mask 1 is emitted instead.
         if (triangles == RenderData.triangleCount)
         {
            emitPrismCase((byte) (mask ^ 0x3f), 1 - side, 6, 128, top, bottom, edgeA, edgeB, edgeC, edgeD);
         }
      }
   }
   
   
   /**
    * Corner bits: cornerD 8 and cornerC 4 come from the current values of the upper pair, and
    * cornerB 2 and cornerA 1 from the savedValue of the lower pair, whose grid has already been
    * refilled. Of the listed masks 1, 2, 4, 8, 9, 10 and 12, exactly one from each complementary
    * pair appears, so the complement retry covers the other seven.
    */
   public void tessellateQuadBelow(Particle cornerA, Particle cornerB, Particle cornerC, Particle cornerD, int side)
   {
      byte mask = 0;
      if (cornerD.value <= -20)
      {
         mask |= 8;
      }
      if (cornerC.value <= -20)
      {
         mask |= 4;
      }
      if (cornerB.savedValue <= -20)
      {
         mask |= 2;
      }
      if (cornerA.savedValue <= -20)
      {
         mask |= 1;
      }
      // A mask of 0 or 15 means all four corners are on the same side, so nothing is emitted.
      if (mask != 0 && mask != 15)
      {
         int triangles = RenderData.triangleCount;
         emitQuadCase(mask, side, 6, 128, cornerA, cornerB, cornerC, cornerD);
         if (triangles == RenderData.triangleCount)
         {
            emitQuadCase((byte) (mask ^ 0xf), 1 - side, 6, 128, cornerA, cornerB, cornerC, cornerD);
         }
      }
   }
   
   
   public void tessellateQuadAbove(Particle cornerA, Particle cornerB, Particle cornerC, Particle cornerD, int side)
   {
      byte mask = 0;
      if (cornerD.savedValue <= -20)
      {
         mask |= 8;
      }
      if (cornerC.savedValue <= -20)
      {
         mask |= 4;
      }
      if (cornerB.value <= -20)
      {
         mask |= 2;
      }
      if (cornerA.value <= -20)
      {
         mask |= 1;
      }
      if (mask != 0 && mask != 15)
      {
         // Adding 16 moves the mask into the 16 to 31 range, whose cases 17 to 28 hold the
         // triangles for this orientation, where the upper pair comes first. The complement flips
         // only the low four bits, so it stays in that range. Example: mask 14 gives 30, which is
         // not listed, so 30 ^ 15 = 17 is emitted with side flipped.
         byte shifted = (byte) (mask + 16);
         int triangles = RenderData.triangleCount;
         emitQuadCase(shifted, side, 6, 128, cornerA, cornerB, cornerC, cornerD);
         if (triangles == RenderData.triangleCount)
         {
            emitQuadCase((byte) (shifted ^ 0xf), 1 - side, 6, 128, cornerA, cornerB, cornerC, cornerD);
         }
      }
   }
   
   
   /**
    * Upper threshold version of tessellatePrism.
    */
   public void tessellatePrismAlt(Particle top, Particle bottom, Particle edgeA, Particle edgeB, Particle edgeC, Particle edgeD, int side)
   {
      // Same classification as tessellatePrism with the test reversed: a corner counts when it is
      // at or above 50. Offset 0 selects vertex slots 0 to 5, written by the 50-surface vertex
      // passes, and material 0 is passed instead of 128.
      byte mask = 0;
      if (top.value >= 50)
      {
         mask |= 0x20;
      }
      if (bottom.savedValue >= 50)
      {
         mask |= 0x10;
      }
      if (edgeA.value >= 50)
      {
         mask |= 8;
      }
      if (edgeB.value >= 50)
      {
         mask |= 4;
      }
      if (edgeC.value >= 50)
      {
         mask |= 2;
      }
      if (edgeD.value >= 50)
      {
         mask |= 1;
      }
      if (mask != 0 && mask != 63)
      {
         int triangles = RenderData.triangleCount;
         emitPrismCase(mask, side, 0, 0, top, bottom, edgeA, edgeB, edgeC, edgeD);
         if (triangles == RenderData.triangleCount)
         {
            emitPrismCase((byte) (mask ^ 0x3f), 1 - side, 0, 0, top, bottom, edgeA, edgeB, edgeC, edgeD);
         }
      }
   }
   
   
   /**
    * Same bit layout and complement retry as tessellateQuadBelow, but corners count at or above
    * 50, and offset 0 with material 0 select the 50-surface slots.
    */
   public void tessellateQuadBelowOffset(Particle cornerA, Particle cornerB, Particle cornerC, Particle cornerD, int side)
   {
      byte mask = 0;
      if (cornerD.value >= 50)
      {
         mask |= 8;
      }
      if (cornerC.value >= 50)
      {
         mask |= 4;
      }
      if (cornerB.savedValue >= 50)
      {
         mask |= 2;
      }
      if (cornerA.savedValue >= 50)
      {
         mask |= 1;
      }
      if (mask != 0 && mask != 15)
      {
         int triangles = RenderData.triangleCount;
         emitQuadCase(mask, side, 0, 0, cornerA, cornerB, cornerC, cornerD);
         if (triangles == RenderData.triangleCount)
         {
            emitQuadCase((byte) (mask ^ 0xf), 1 - side, 0, 0, cornerA, cornerB, cornerC, cornerD);
         }
      }
   }
   
   
   /**
    * Same as tessellateQuadAbove, including the +16 shift, but corners count at or above 50, and
    * offset 0 with material 0 select the 50-surface slots.
    */
   public void tessellateQuadAboveOffset(Particle cornerA, Particle cornerB, Particle cornerC, Particle cornerD, int side)
   {
      byte mask = 0;
      if (cornerD.savedValue >= 50)
      {
         mask |= 8;
      }
      if (cornerC.savedValue >= 50)
      {
         mask |= 4;
      }
      if (cornerB.value >= 50)
      {
         mask |= 2;
      }
      if (cornerA.value >= 50)
      {
         mask |= 1;
      }
      if (mask != 0 && mask != 15)
      {
         byte shifted = (byte) (mask + 16);
         int triangles = RenderData.triangleCount;
         emitQuadCase(shifted, side, 0, 0, cornerA, cornerB, cornerC, cornerD);
         if (triangles == RenderData.triangleCount)
         {
            emitQuadCase((byte) (shifted ^ 0xf), 1 - side, 0, 0, cornerA, cornerB, cornerC, cornerD);
         }
      }
   }
	
	
	/**
	 * Inverse square root.
	 */
   public static final float invSqrt (float x) 
   {
      // Example: 25 gives 0.2; normalizeNormals uses it to turn a squared length into a scale.
      return 1.0F/(float)Math.sqrt(x);
   }
   
   
   /**
    * Sets seven moving blobs for the given time: six that raise the field, with radii 40 to 85 on
    * placeBlob paths, and one flat blob of radius -70 at y 90 that lowers it. renderFrame reads
    * the blobs but never moves them, so this has to be called again with the new time for each
    * animated frame.
    */
   public void initAnimatedBlobs(int time)
   {
      blobCount = 7;
      placeBlob(0, 85, 0.124F, 0.171F, 0.21F, time);
      placeBlob(1, 40, 0.096F, 0.137F, 0.152F, time);
      placeBlob(2, 70, 0.251F, 0.202F, 0.081F, time);
      placeBlob(3, 50, 0.153F, 0.196F, 0.282F, time);
      placeBlob(4, 85, 0.241F, 0.423F, 0.145F, time);
      placeBlob(5, 70, 0.114F, 0.191F, 0.323F, time);
      placeFlatBlob(6, -70, 0.342F, 0.21F, time);
   }
   
   
   /**
    * Seven blobs around y 90 and z 230: two raise the field (radius 100 and 120) and five lower
    * it. Scales of 10 to 60 keep them near the centre, and blob 2 has speedC 0, so its y stays at
    * 90. At time 0, blob 2 sits at (40, 90, 190).
    */
   void initStaticBlobs(int time)
   {
      blobCount = 7;
      placeScaledBlob(0, 100, 20.0F, 0.096F, 0.037F, 0.015F, time);
      placeScaledBlob(1, 120, 10.0F, 0.062F, 0.102F, 0.081F, time);
      placeScaledBlob(2, -80, 40.0F, -0.126F, -0.031F, 0.0F, time);
      placeScaledBlob(3, -45, 60.0F, 0.052F, 0.016F, 0.024F, time);
      placeScaledBlob(4, -70, 50.0F, -0.011F, 0.023F, 0.075F, time);
      placeScaledBlob(5, -80, 40.0F, 0.094F, 0.051F, 0.023F, time);
      placeScaledBlob(6, -60, 20.0F, 0.023F, 0.014F, 0.032F, time);
   }
   
   
   /**
    * Only two blobs of radius 60 are used; slots 2 and up keep their old data, but fillLayer
    * ignores them because blobCount is 2.
    */
   public void updateBlobPair(int time)
   {
      blobCount = 2;
      float swingA = 70.0F * (float) Math.sin(time * 0.2F);
      float swingB = 70.0F * (float) Math.cos(time * 0.2F);
      // The raw value swings between -5 and 15, so the lower clamp keeps the fade step of
      // applyHeightHistory at 1 or more.
      amplitude = 5.0F + 10.0F * (float) Math.sin(time * 0.005F);
      if (amplitude < 1.0F)
      {
         amplitude = 1.0F;
      }
      // reach = 70(sin + cos) swings between about -99 and 99 and acts as each blob's radius of
      // motion in the x-y plane, squashed by 0.62 in y around height 108. The blobs turn at rates
      // 0.09 and 0.07 and mirror each other in z about 230. At time 0, reach is 70 and both blobs
      // are at x 0, y 151.4, with z 160 and 300.
      float reach = swingA + swingB;
      float angleA = time * 0.09F;
      float angleB = time * 0.07F;
      blobs[0].radius = 60.0F;
      blobs[0].x = reach * (float) Math.sin(angleA);
      blobs[0].y = 108.0F + reach * (float) Math.cos(angleA) * 0.62F;
      blobs[0].z = 230.0F + swingA - swingB;
      blobs[1].radius = 60.0F;
      blobs[1].x = reach * (float) Math.sin(angleB);
      blobs[1].y = 108.0F + reach * (float) Math.cos(angleB) * 0.62F;
      blobs[1].z = 230.0F - swingA + swingB;
   }
   
   
   /**
    * Builds the whole surface. Bit 1 of surfaceFlags enables the upper
    * threshold surface, bit 2 the lower one; effectFlags select the field effects.
    */
   void renderFrame(int time, int surfaceFlags, int effectFlags)
   {
      // The counters restart every frame, so every vertex index stored in a vertexIds slot during
      // this frame refers to this frame's arrays.
      RenderData.triangleCount = 0;
      RenderData.vertexCount = 0;
      prevStartA = 0;
      prevEndA = 0;
      startA = 0;
      endA = 0;
      prevStartB = 0;
      prevEndB = 0;
      startB = 0;
      endB = 0;
      // Layer -1 is needed only as the lower neighbour for the gradients of layer 0; its grid is
      // overwritten with layer 2 once those gradients exist.
      fillLayer(layers[2].cells, -1, effectFlags, time);
      fillLayer(layers[0].cells, 0, effectFlags, time);
      fillLayer(layers[1].cells, 1, effectFlags, time);
      // Gradients of a layer need the layers on both sides filled, which is why filling always
      // runs one layer ahead of the gradient pass.
      computeGradients(layers[2].cells, layers[0].cells, layers[1].cells, 0);
      // Reuses the grid of layer -1, which is no longer needed, so that layer 1 gets its upper
      // neighbour.
      fillLayer(layers[2].cells, 2, effectFlags, time);
      computeGradients(layers[0].cells, layers[1].cells, layers[2].cells, 1);
      // Before the loop only the vertices from layer 0 toward layer 1 are made; the first cells
      // are built in step 0, which needs the vertices of layer 1 as well.
      if ((surfaceFlags & 1) != 0)
      {
         tessellateMiddleLayerAlt(layers[0].cells, layers[1].cells, 0);
      }
      if ((surfaceFlags & 2) != 0)
      {
         tessellateMiddleLayer(layers[0].cells, layers[1].cells, 0);
      }
      // Step 0 refills layers[0] with layer 3, so layer 0's values have to be copied into
      // savedValue now; the cell passes of step 0 read them from there.
      saveValues(layers[0].cells);
      int step;
      // At step s, grid wrapLayer(s) held layer s, whose savedValue and vertexIds stay valid;
      // wrapLayer(s+1) holds layer s+1 and wrapLayer(s+2) holds layer s+2. Example: step 0 uses
      // grids 0, 1 and 2, and step 4 uses grids 1, 2 and 0.
      for (step = 0; step < 10; step++)
      {
         // Layer s+3 replaces layer s in the same grid; it is needed only as the upper neighbour
         // for the gradients of layer s+2.
         fillLayer(layers[wrapLayer(step)].cells, step + 3, effectFlags, time);
         // step & 1 equals the parity of layer s+2, because the two differ by 2.
         computeGradients(layers[wrapLayer(step + 1)].cells, layers[wrapLayer(step + 2)].cells, layers[wrapLayer(step)].cells, step & 1);
         if ((surfaceFlags & 1) != 0)
         {
            // The vertices between layers s+1 and s+2 are made before the cell passes of this
            // step, since the octahedra read slots on the middle points.
            tessellateMiddleLayerAlt(layers[wrapLayer(step + 1)].cells, layers[wrapLayer(step + 2)].cells, step + 1);
            // Tetrahedral cells between layers s and s+1.
            tessellateLayerSurfaceAlt(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, step, 0);
            // Octahedral cells with the bottom in layer s, the middle in s+1 and the top in s+2.
            tessellateBetweenLayersAlt(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, layers[wrapLayer(step + 2)].cells, step, 0);
         }
         if ((surfaceFlags & 2) != 0)
         {
            tessellateMiddleLayer(layers[wrapLayer(step + 1)].cells, layers[wrapLayer(step + 2)].cells, step + 1);
            tessellateLayerSurface(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, step, 0);
            tessellateBetweenLayers(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, layers[wrapLayer(step + 2)].cells, step, 0);
         }
         // The next step refills this grid with layer s+4, so layer s+1 is saved now for the cells
         // of that step.
         saveValues(layers[wrapLayer(step + 1)].cells);
      }
      // The loop variable survives the loop, so step is 10 here. wrapLayer(11) holds layer 11, the
      // top layer, which has no layer above, so it only gets in-layer vertices. Its tetrahedra
      // toward layer 10 are built, but no octahedra on top.
      if ((surfaceFlags & 1) != 0)
      {
         generateLayerVerticesAlt(layers[wrapLayer(step + 1)].cells, step + 1);
         tessellateLayerSurfaceAlt(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, step, 0);
      }
      if ((surfaceFlags & 2) != 0)
      {
         generateLayerVertices(layers[wrapLayer(step + 1)].cells, step + 1);
         tessellateLayerSurface(layers[wrapLayer(step)].cells, layers[wrapLayer(step + 1)].cells, step, 0);
      }
      // Runs once after every vertex exists, because vertices are appended throughout the sweep
      // and both surfaces share the arrays.
      normalizeNormals();
   }
   
   
   /**
    * Computes the field gradient of every inner point of the grid.
    */
   public void computeGradients(Particle[][] below, Particle[][] grid, Particle[][] above, int layer)
   {
      // Central differences over the four neighbours: dx is value at col-1 minus value at col+1,
      // and dz is value at row-1 minus value at row+1, so both point toward falling values.
      // Because columns run along world (+x,+z) and rows along (-x,+z), gradX = dx - dz and gradZ
      // = dx + dz turn them into world axes. Only indices 1 to 13 get a gradient; the border ring
      // just feeds the differences.
      if ((layer & 1) == 0)
      {
         for (int row = 1; row < 14; row++)
         {
            for (int col = 1; col < 14; col++)
            {
               float left = grid[col - 1][row].value;
               float right = grid[col + 1][row].value;
               float back = grid[col][row - 1].value;
               float front = grid[col][row + 1].value;
               float dx = left - right;
               float dz = back - front;
               grid[col][row].gradX = dx - dz;
               grid[col][row].gradZ = dx + dz;
               // The odd layers are shifted by 17 in z, so the two nearest points in each
               // neighbouring layer of an even grid are (col-1,row-1) at -z and (col,row) at +z.
               // gradY sums below-minus-above over both of these pairs.
               float belowNear = below[col - 1][row - 1].value;
               float aboveFar = above[col][row].value;
               float aboveNear = above[col - 1][row - 1].value;
               float belowFar = below[col][row].value;
               // Example: belowNear 30, aboveFar -10, aboveNear 0 and belowFar 10 give 30 + 10 -
               // (0 - 10) = 50, the same as (30 - 0) + (10 - (-10)).
               grid[col][row].gradY = belowNear - aboveFar - (aboveNear - belowFar);
            }
         }
         return;
      }
      // For an odd grid the nearest points in the even neighbours are (col,row) at -z and
      // (col+1,row+1) at +z, which is why col+1 and row+1 can reach the border index 14.
      for (int row = 1; row < 14; row++)
      {
         for (int col = 1; col < 14; col++)
         {
            float left = grid[col - 1][row].value;
            float right = grid[col + 1][row].value;
            float back = grid[col][row - 1].value;
            float front = grid[col][row + 1].value;
            float dx = left - right;
            float dz = back - front;
            grid[col][row].gradX = dx - dz;
            grid[col][row].gradZ = dx + dz;
            float belowNear = below[col][row].value;
            float aboveFar = above[col + 1][row + 1].value;
            float aboveNear = above[col][row].value;
            float belowFar = below[col + 1][row + 1].value;
            grid[col][row].gradY = belowNear - aboveFar - (aboveNear - belowFar);
         }
      }
   }
   
   
   /**
    * Generates the in-layer edge vertices of a single grid against the lower threshold.
    */
   public void generateLayerVertices(Particle[][] grid, int layer)
   {
      // Handles in-layer edges only; it serves the top layer, which has no layer above. It uses
      // the same slots as tessellateMiddleLayer, 10 for the edge toward col+1 and 11 for the edge
      // toward row+1, so the cell passes read them the same way.
      Particle next = null;
      int nextInside = 0;
      float height = grid[1][1].y;
      if ((layer & 1) == 0)
      {
         for (int row = 1; row < 13; row++)
         {
            Particle current = grid[1][row];
            // Inside is 1 when the value is at or below -20; this has to match the -20 tests in
            // the mask builders.
            int currentInside = current.value > -20 ? 0 : 1;
            for (int col = 1; col < 13; col++)
            {
               next = grid[col][row + 1];
               nextInside = next.value > -20 ? 0 : 1;
               Particle side = grid[col + 1][row];
               int sideInside = side.value > -20 ? 0 : 1;
               // An edge is crossed only when its ends disagree. t is then the fraction of the way
               // toward the other end where the value reaches -20, and the vertex moves 17·t on
               // both x and z, because each grid step moves 17 on both axes. Example: -40 and 0
               // give t 0.5, so the vertex sits 8.5 units along each axis.
               if (currentInside != nextInside)
               {
                  float t = interpolateLow(current, next);
                  float offset = 17.0F * t;
                  current.vertexIds[11] = addVertexNegated(current.x - offset, height, current.z + offset, current, next, t);
               }
               if (currentInside != sideInside)
               {
                  float t = interpolateLow(current, side);
                  float offset = 17.0F * t;
                  current.vertexIds[10] = addVertexNegated(current.x + offset, height, current.z + offset, current, side, t);
               }
               current = side;
               currentInside = sideInside;
            }
            // Column 13 has no in-range neighbour at col+1, so only its edge toward row+1 is
            // tested.
            next = grid[13][row + 1];
            nextInside = next.value > -20 ? 0 : 1;
            if (currentInside != nextInside)
            {
               float t = interpolateLow(current, next);
               float offset = 17.0F * t;
               current.vertexIds[11] = addVertexNegated(current.x - offset, height, current.z + offset, current, next, t);
            }
         }
         // Row 13 has no in-range row+1, so the last row only tests edges toward col+1.
         Particle current = grid[1][13];
         int currentInside = current.value > -20 ? 0 : 1;
         for (int col = 1; col < 13; col++)
         {
            Particle side = grid[col + 1][13];
            int sideInside = side.value > -20 ? 0 : 1;
            if (currentInside != sideInside)
            {
               float t = interpolateLow(current, side);
               float offset = 17.0F * t;
               current.vertexIds[10] = addVertexNegated(current.x + offset, height, current.z + offset, current, side, t);
            }
            current = side;
            currentInside = sideInside;
         }
         return;
      }
      // Odd layers are walked from 13 down to 2, matching the odd branch of tessellateMiddleLayer.
      // Each id is still stored on the lower-index end (next or side), so slot 11 of (col,row)
      // always means the edge toward row+1 and slot 10 the edge toward col+1, whatever the parity.
      for (int row = 13; row > 1; row--)
      {
         Particle current = grid[13][row];
         int currentInside = current.value > -20 ? 0 : 1;
         for (int col = 13; col > 1; col--)
         {
            next = grid[col][row - 1];
            nextInside = next.value > -20 ? 0 : 1;
            Particle side = grid[col - 1][row];
            int sideInside = side.value > -20 ? 0 : 1;
            if (currentInside != nextInside)
            {
               float t = interpolateLow(current, next);
               float offset = 17.0F * t;
               // The vertex is placed from current toward next, which lies 17 units along +x and
               // -z, hence +offset and -offset.
               next.vertexIds[11] = addVertexNegated(current.x + offset, height, current.z - offset, current, next, t);
            }
            if (currentInside != sideInside)
            {
               float t = interpolateLow(current, side);
               float offset = 17.0F * t;
               side.vertexIds[10] = addVertexNegated(current.x - offset, height, current.z - offset, current, side, t);
            }
            current = side;
            currentInside = sideInside;
         }
         next = grid[1][row - 1];
         nextInside = next.value > -20 ? 0 : 1;
         if (currentInside != nextInside)
         {
            float t = interpolateLow(current, next);
            float offset = 17.0F * t;
            next.vertexIds[11] = addVertexNegated(current.x + offset, height, current.z - offset, current, next, t);
         }
      }
      Particle current = grid[13][1];
      int currentInside = current.value > -20 ? 0 : 1;
      for (int col = 13; col > 1; col--)
      {
         Particle side = grid[col - 1][1];
         int sideInside = side.value > -20 ? 0 : 1;
         if (currentInside != sideInside)
         {
            float t = interpolateLow(current, side);
            float offset = 17.0F * t;
            side.vertexIds[10] = addVertexNegated(current.x - offset, height, current.z - offset, current, side, t);
         }
         current = side;
         currentInside = sideInside;
      }
   }
   
   
   /**
    * Generates the in-layer edge vertices of a single grid against the upper threshold.
    */
   public void generateLayerVerticesAlt(Particle[][] grid, int layer)
   {
      // Mirror of generateLayerVertices for the 50 surface: inside means at or above 50, normals
      // keep the gradient sign, and slots 5 and 4 take the roles of 11 and 10.
      Particle next = null;
      int nextInside = 0;
      float height = grid[1][1].y;
      if ((layer & 1) == 0)
      {
         for (int row = 1; row < 13; row++)
         {
            Particle current = grid[1][row];
            int currentInside = current.value < 50 ? 0 : 1;
            for (int col = 1; col < 13; col++)
            {
               next = grid[col][row + 1];
               nextInside = next.value < 50 ? 0 : 1;
               Particle side = grid[col + 1][row];
               int sideInside = side.value < 50 ? 0 : 1;
               if (currentInside != nextInside)
               {
                  float t = interpolateHigh(current, next);
                  float offset = 17.0F * t;
                  current.vertexIds[5] = addVertex(current.x - offset, height, current.z + offset, current, next, t);
               }
               if (currentInside != sideInside)
               {
                  float t = interpolateHigh(current, side);
                  float offset = 17.0F * t;
                  current.vertexIds[4] = addVertex(current.x + offset, height, current.z + offset, current, side, t);
               }
               current = side;
               currentInside = sideInside;
            }
            next = grid[13][row + 1];
            nextInside = next.value < 50 ? 0 : 1;
            if (currentInside != nextInside)
            {
               float t = interpolateHigh(current, next);
               float offset = 17.0F * t;
               current.vertexIds[5] = addVertex(current.x - offset, height, current.z + offset, current, next, t);
            }
         }
         Particle current = grid[1][13];
         int currentInside = current.value < 50 ? 0 : 1;
         for (int col = 1; col < 13; col++)
         {
            Particle side = grid[col + 1][13];
            int sideInside = side.value < 50 ? 0 : 1;
            if (currentInside != sideInside)
            {
               float t = interpolateHigh(current, side);
               float offset = 17.0F * t;
               current.vertexIds[4] = addVertex(current.x + offset, height, current.z + offset, current, side, t);
            }
            current = side;
            currentInside = sideInside;
         }
         return;
      }
      for (int row = 13; row > 1; row--)
      {
         Particle current = grid[13][row];
         int currentInside = current.value < 50 ? 0 : 1;
         for (int col = 13; col > 1; col--)
         {
            next = grid[col][row - 1];
            nextInside = next.value < 50 ? 0 : 1;
            Particle side = grid[col - 1][row];
            int sideInside = side.value < 50 ? 0 : 1;
            if (currentInside != nextInside)
            {
               float t = interpolateHigh(current, next);
               float offset = 17.0F * t;
               next.vertexIds[5] = addVertex(current.x + offset, height, current.z - offset, current, next, t);
            }
            if (currentInside != sideInside)
            {
               float t = interpolateHigh(current, side);
               float offset = 17.0F * t;
               side.vertexIds[4] = addVertex(current.x - offset, height, current.z - offset, current, side, t);
            }
            current = side;
            currentInside = sideInside;
         }
         next = grid[1][row - 1];
         nextInside = next.value < 50 ? 0 : 1;
         if (currentInside != nextInside)
         {
            float t = interpolateHigh(current, next);
            float offset = 17.0F * t;
            next.vertexIds[5] = addVertex(current.x + offset, height, current.z - offset, current, next, t);
         }
      }
      Particle current = grid[13][1];
      int currentInside = current.value < 50 ? 0 : 1;
      for (int col = 13; col > 1; col--)
      {
         Particle side = grid[col - 1][1];
         int sideInside = side.value < 50 ? 0 : 1;
         if (currentInside != sideInside)
         {
            float t = interpolateHigh(current, side);
            float offset = 17.0F * t;
            side.vertexIds[4] = addVertex(current.x - offset, height, current.z - offset, current, side, t);
         }
         current = side;
         currentInside = sideInside;
      }
   }
   
   
   /**
    * Generates the edge vertices of a layer and towards the next layer
    * against the lower threshold, and records their index range.
    */
   public void tessellateMiddleLayer(Particle[][] grid, Particle[][] nextGrid, int layer) 
   {
      // Every point of a fillLayer grid shares one y, so height is the y of all in-layer vertices
      // and the base for the vertical ones.
      float height = grid[1][1].y;
      // The vertex count on entry marks the start of this call's range, which is recorded in the B
      // fields at the end.
      int start = RenderData.vertexCount;
      if ((layer & 1) == 0)  
      {          
         for (int row = 1; row < 13; row++) 
         {
            // Each column step covers the square current (col,row), far (col,row+1), side
            // (col+1,row), diagonal (col+1,row+1). The next layer's point nextGrid[col][row] sits
            // over the centre of that square and 17 units higher. After the step, side and
            // diagonal become current and far, so their inside flags are reused rather than
            // recomputed.
            Particle far = grid[1][row + 1];
            int farInside = far.value > -20 ? 0 : 1;
            Particle current = grid[1][row];
            int currentInside = current.value > -20 ? 0 : 1;
            for (int col = 1; col < 13; col++) 
            {
               Particle side = grid[col + 1][row];
               int sideInside = side.value > -20 ? 0 : 1;
               Particle diagonal = grid[col + 1][row + 1];
               int diagonalInside = diagonal.value > -20 ? 0 : 1;
               // Vertical crossings are stored by direction from the lower point to the upper one:
               // slot 6 when the upper point lies at +z, 7 at -z, 8 at -x and 9 at +x. A vertical
               // vertex moves 17·t up and 17·t along that one axis. The 50 surface uses slots 0 to
               // 3 the same way.
               Particle above = nextGrid[col][row];
               int aboveInside = above.value > -20 ? 0 : 1;
               if (currentInside != farInside)
               {
                  float t = interpolateLow(current, far);
                  float offset = 17.0F * t;
                  current.vertexIds[11] = addVertexNegated(current.x - offset, height, current.z + offset, current, far, t);
               }
               if (currentInside != sideInside)
               {
                  float t = interpolateLow(current, side);
                  float offset = 17.0F * t;
                  current.vertexIds[10] = addVertexNegated(current.x + offset, height, current.z + offset, current, side, t);
               }
               if (aboveInside != farInside)
               {
                  float t = interpolateLow(far, above);
                  float offset = 17.0F * t;
                  far.vertexIds[9] = addVertexNegated(far.x + offset, height + offset, far.z, far, above, t);
               }
               if (aboveInside != currentInside)
               {
                  float t = interpolateLow(current, above);
                  float offset = 17.0F * t;
                  current.vertexIds[6] = addVertexNegated(current.x, height + offset, current.z + offset, current, above, t);
               }
               if (aboveInside != sideInside)
               {
                  float t = interpolateLow(side, above);
                  float offset = 17.0F * t;
                  side.vertexIds[8] = addVertexNegated(side.x - offset, height + offset, side.z, side, above, t);
               }
               if (aboveInside != diagonalInside)
               {
                  float t = interpolateLow(diagonal, above);
                  float offset = 17.0F * t;
                  diagonal.vertexIds[7] = addVertexNegated(diagonal.x, height + offset, diagonal.z - offset, diagonal, above, t);
               }
               current = side;
               currentInside = sideInside;
               far = diagonal;
               farInside = diagonalInside;
            }
            // Past column 13 the square would reach the padding column 14, so only the two
            // in-range corners, current and far, are linked to nextGrid[13][row].
            Particle above = nextGrid[13][row];
            int aboveInside = above.value > -20 ? 0 : 1;
            if (currentInside != farInside)
            {
               float t = interpolateLow(current, far);
               float offset = 17.0F * t;
               current.vertexIds[11] = addVertexNegated(current.x - offset, height, current.z + offset, current, far, t);
            }
            if (aboveInside != farInside)
            {
               float t = interpolateLow(far, above);
               float offset = 17.0F * t;
               far.vertexIds[9] = addVertexNegated(far.x + offset, height + offset, far.z, far, above, t);
            }
            if (aboveInside != currentInside)
            {
               float t = interpolateLow(current, above);
               float offset = 17.0F * t;
               current.vertexIds[6] = addVertexNegated(current.x, height + offset, current.z + offset, current, above, t);
            }
         }
         // Row 13 links each point and its col+1 neighbour to the upper point at
         // nextGrid[col][13]; far points in row 14 are padding and are skipped.
         Particle current = grid[1][13];
         int currentInside = current.value > -20 ? 0 : 1;
         for (int col = 1; col < 13; col++)
         {
            Particle above = nextGrid[col][13];
            int aboveInside = above.value > -20 ? 0 : 1;
            Particle side = grid[col + 1][13];
            int sideInside = side.value > -20 ? 0 : 1;
            if (currentInside != sideInside)
            {
               float t = interpolateLow(current, side);
               float offset = 17.0F * t;
               current.vertexIds[10] = addVertexNegated(current.x + offset, height, current.z + offset, current, side, t);
            }
            if (aboveInside != sideInside)
            {
               float t = interpolateLow(side, above);
               float offset = 17.0F * t;
               side.vertexIds[8] = addVertexNegated(side.x - offset, height + offset, side.z, side, above, t);
            }
            if (aboveInside != currentInside)
            {
               float t = interpolateLow(current, above);
               float offset = 17.0F * t;
               current.vertexIds[6] = addVertexNegated(current.x, height + offset, current.z + offset, current, above, t);
            }
            current = side;
            currentInside = sideInside;
         }
         // The last point, (13,13), still has its +z link to nextGrid[13][13], which the row loop
         // above does not reach.
         Particle corner = nextGrid[13][13];
         if ((corner.value > -20 ? 0 : 1) != currentInside)
         {
            float t = interpolateLow(current, corner);
            float offset = 17.0F * t;
            current.vertexIds[6] = addVertexNegated(current.x, height + offset, current.z + offset, current, corner, t);
         }
      } else
      {
         // For an odd grid, the even point nextGrid[col][row] lies 17 units toward -z, over the
         // square reaching back to (col-1,row-1), so the walk runs from 13 down to 2 and the
         // neighbours sit at lower indices.
         for (int row = 13; row > 1; row--) 
         {
            Particle far = grid[13][row - 1];
            int farInside = far.value > -20 ? 0 : 1;
            Particle current = grid[13][row];
            int currentInside = current.value > -20 ? 0 : 1;
            for (int col = 13; col > 1; col--) 
            {
               Particle side = grid[col - 1][row];
               int sideInside = side.value > -20 ? 0 : 1;
               Particle diagonal = grid[col - 1][row - 1];
               int diagonalInside = diagonal.value > -20 ? 0 : 1;
               Particle above = nextGrid[col][row];
               int aboveInside = above.value > -20 ? 0 : 1;
               if (currentInside != farInside)
               {
                  float t = interpolateLow(current, far);
                  float offset = 17.0F * t;
                  // The id goes on the lower-index end, far, so slot 11 keeps meaning the edge
                  // toward row+1. Vertical slots still follow direction: from diagonal the upper
                  // point is at +z (slot 6), from current at -z (slot 7), from far at -x (slot 8)
                  // and from side at +x (slot 9).
                  far.vertexIds[11] = addVertexNegated(current.x + offset, height, current.z - offset, current, far, t);
               }
               if (currentInside != sideInside)
               {
                  float t = interpolateLow(current, side);
                  float offset = 17.0F * t;
                  side.vertexIds[10] = addVertexNegated(current.x - offset, height, current.z - offset, current, side, t);
               }
               if (aboveInside != farInside)
               {
                  float t = interpolateLow(far, above);
                  float offset = 17.0F * t;
                  far.vertexIds[8] = addVertexNegated(far.x - offset, height + offset, far.z, far, above, t);
               }
               if (aboveInside != currentInside)
               {
                  float t = interpolateLow(current, above);
                  float offset = 17.0F * t;
                  current.vertexIds[7] = addVertexNegated(current.x, height + offset, current.z - offset, current, above, t);
               }
               if (aboveInside != sideInside)
               {
                  float t = interpolateLow(side, above);
                  float offset = 17.0F * t;
                  side.vertexIds[9] = addVertexNegated(side.x + offset, height + offset, side.z, side, above, t);
               }
               if (aboveInside != diagonalInside)
               {
                  float t = interpolateLow(diagonal, above);
                  float offset = 17.0F * t;
                  diagonal.vertexIds[6] = addVertexNegated(diagonal.x, height + offset, diagonal.z + offset, diagonal, above, t);
               }
               current = side;
               currentInside = sideInside;
               far = diagonal;
               farInside = diagonalInside;
            }
            Particle above = nextGrid[1][row];
            int aboveInside = above.value > -20 ? 0 : 1;
            if (currentInside != farInside)
            {
               float t = interpolateLow(current, far);
               float offset = 17.0F * t;
               far.vertexIds[11] = addVertexNegated(current.x + offset, height, current.z - offset, current, far, t);
            }
            if (aboveInside != farInside)
            {
               float t = interpolateLow(far, above);
               float offset = 17.0F * t;
               far.vertexIds[8] = addVertexNegated(far.x - offset, height + offset, far.z, far, above, t);
            }
            if (aboveInside != currentInside)
            {
               float t = interpolateLow(current, above);
               float offset = 17.0F * t;
               current.vertexIds[7] = addVertexNegated(current.x, height + offset, current.z - offset, current, above, t);
            }
         }
         Particle current = grid[13][1];
         int currentInside = current.value > -20 ? 0 : 1;
         for (int col = 13; col > 1; col--)
         {
            Particle above = nextGrid[col][1];
            int aboveInside = above.value > -20 ? 0 : 1;
            Particle side = grid[col - 1][1];
            int sideInside = side.value > -20 ? 0 : 1;
            if (currentInside != sideInside)
            {
               float t = interpolateLow(current, side);
               float offset = 17.0F * t;
               side.vertexIds[10] = addVertexNegated(current.x - offset, height, current.z - offset, current, side, t);
            }
            if (aboveInside != sideInside)
            {
               float t = interpolateLow(side, above);
               float offset = 17.0F * t;
               side.vertexIds[9] = addVertexNegated(side.x + offset, height + offset, side.z, side, above, t);
            }
            if (aboveInside != currentInside)
            {
               float t = interpolateLow(current, above);
               float offset = 17.0F * t;
               current.vertexIds[7] = addVertexNegated(current.x, height + offset, current.z - offset, current, above, t);
            }
            current = side;
            currentInside = sideInside;
         }
         Particle corner = nextGrid[1][1];
         if ((corner.value > -20 ? 0 : 1) != currentInside)
         {
            float t = interpolateLow(current, corner);
            float offset = 17.0F * t;
            current.vertexIds[7] = addVertexNegated(current.x, height + offset, current.z - offset, current, corner, t);
         }
      }
      // The shift runs after every vertex of this call is appended, so endB equals the count of
      // vertices appended so far in the frame.
      prevStartB = startB;
      startB = start;
      prevEndB = endB;
      endB = RenderData.vertexCount;
   }
   
   
   /**
    * Upper threshold version of tessellateMiddleLayer.
    */
   public void tessellateMiddleLayerAlt(Particle[][] grid, Particle[][] nextGrid, int layer) 
   {
      float t = 0.0F;
      float height = grid[1][1].y;
      int start = RenderData.vertexCount;
      if ((layer & 1) == 0)  
      {          
         for (int row = 1; row < 13; row++) 
         {
            Particle far = grid[1][row + 1];
            // Mirror of tessellateMiddleLayer for the 50 surface: inside means at or above 50,
            // vertices keep the gradient sign, slots 0 to 5 take the roles of 6 to 11, and the
            // range goes into the A fields.
            int farInside = far.value >= 50 ? 1 : 0;
            Particle current = grid[1][row];
            int currentInside = current.value >= 50 ? 1 : 0;
            for (int col = 1; col < 13; col++) 
            {
               Particle side = grid[col + 1][row];
               int sideInside = side.value >= 50 ? 1 : 0;
               Particle diagonal = grid[col + 1][row + 1];
               int diagonalInside = diagonal.value >= 50 ? 1 : 0;
               Particle above = nextGrid[col][row];
               int aboveInside = above.value >= 50 ? 1 : 0;
               if (currentInside != farInside)
               {
                  t = interpolateHigh(current, far);
                  float offset = 17.0F * t;
                  current.vertexIds[5] = addVertex(current.x - offset, height, current.z + offset, current, far, t);
               }
               if (currentInside != sideInside)
               {
                  t = interpolateHigh(current, side);
                  float offset = 17.0F * t;
                  current.vertexIds[4] = addVertex(current.x + offset, height, current.z + offset, current, side, t);
               }
               if (aboveInside != farInside)
               {
                  t = interpolateHigh(far, above);
                  float offset = 17.0F * t;
                  far.vertexIds[3] = addVertex(far.x + offset, height + offset, far.z, far, above, t);
               }
               if (aboveInside != currentInside)
               {
                  t = interpolateHigh(current, above);
                  float offset = 17.0F * t;
                  current.vertexIds[0] = addVertex(current.x, height + offset, current.z + offset, current, above, t);
               }
               if (aboveInside != sideInside)
               {
                  t = interpolateHigh(side, above);
                  float offset = 17.0F * t;
                  side.vertexIds[2] = addVertex(side.x - offset, height + offset, side.z, side, above, t);
               }
               if (aboveInside != diagonalInside)
               {
                  t = interpolateHigh(diagonal, above);
                  float offset = 17.0F * t;
                  diagonal.vertexIds[1] = addVertex(diagonal.x, height + offset, diagonal.z - offset, diagonal, above, t);
               }
               current = side;
               currentInside = sideInside;
               far = diagonal;
               farInside = diagonalInside;
            }
            Particle above = nextGrid[13][row];
            int aboveInside = above.value >= 50 ? 1 : 0;
            if (currentInside != farInside)
            {
               t = interpolateHigh(current, far);
               float offset = 17.0F * t;
               current.vertexIds[5] = addVertex(current.x - offset, height, current.z + offset, current, far, t);
            }
            if (aboveInside != farInside)
            {
               t = interpolateHigh(far, above);
               float offset = 17.0F * t;
               far.vertexIds[3] = addVertex(far.x + offset, height + offset, far.z, far, above, t);
            }
            if (aboveInside != currentInside)
            {
               t = interpolateHigh(current, above);
               float offset = 17.0F * t;
               current.vertexIds[0] = addVertex(current.x, height + offset, current.z + offset, current, above, t);
            }
         }
         Particle current = grid[1][13];
         int currentInside = current.value >= 50 ? 1 : 0;
         for (int col = 1; col < 13; col++)
         {
            Particle above = nextGrid[col][13];
            int aboveInside = above.value >= 50 ? 1 : 0;
            Particle side = grid[col + 1][13];
            int sideInside = side.value >= 50 ? 1 : 0;
            if (currentInside != sideInside)
            {
               t = interpolateHigh(current, side);
               float offset = 17.0F * t;
               current.vertexIds[4] = addVertex(current.x + offset, height, current.z + offset, current, side, t);
            }
            if (aboveInside != sideInside)
            {
               t = interpolateHigh(side, above);
               float offset = 17.0F * t;
               side.vertexIds[2] = addVertex(side.x - offset, height + offset, side.z, side, above, t);
            }
            if (aboveInside != currentInside)
            {
               t = interpolateHigh(current, above);
               float offset = 17.0F * t;
               current.vertexIds[0] = addVertex(current.x, height + offset, current.z + offset, current, above, t);
            }
            current = side;
            currentInside = sideInside;
         }
         Particle corner = nextGrid[13][13];
         int cornerInside = corner.value >= 50 ? 1 : 0;
         if (cornerInside != currentInside)
         {
            float weight = interpolateHigh(current, corner);
            float offset = 17.0F * weight;
            current.vertexIds[0] = addVertex(current.x, height + offset, current.z + offset, current, corner, weight);
         }
      } else
      {
         for (int row = 13; row > 1; row--) 
         {
            Particle far = grid[13][row - 1];
            int farInside = far.value >= 50 ? 1 : 0;
            Particle current = grid[13][row];
            int currentInside = current.value >= 50 ? 1 : 0;
            for (int col = 13; col > 1; col--) 
            {
               Particle side = grid[col - 1][row];
               int sideInside = side.value >= 50 ? 1 : 0;
               Particle diagonal = grid[col - 1][row - 1];
               int diagonalInside = diagonal.value >= 50 ? 1 : 0;
               Particle above = nextGrid[col][row];
               int aboveInside = above.value >= 50 ? 1 : 0;
               if (currentInside != farInside)
               {
                  float weight = interpolateHigh(current, far);
                  float offset = 17.0F * weight;
                  far.vertexIds[5] = addVertex(current.x + offset, height, current.z - offset, current, far, weight);
               }
               if (currentInside != sideInside)
               {
                  float weight = interpolateHigh(current, side);
                  float offset = 17.0F * weight;
                  side.vertexIds[4] = addVertex(current.x - offset, height, current.z - offset, current, side, weight);
               }
               if (aboveInside != farInside)
               {
                  float weight = interpolateHigh(far, above);
                  float offset = 17.0F * weight;
                  far.vertexIds[2] = addVertex(far.x - offset, height + offset, far.z, far, above, weight);
               }
               if (aboveInside != currentInside)
               {
                  float weight = interpolateHigh(current, above);
                  float offset = 17.0F * weight;
                  current.vertexIds[1] = addVertex(current.x, height + offset, current.z - offset, current, above, weight);
               }
               if (aboveInside != sideInside)
               {
                  float weight = interpolateHigh(side, above);
                  float offset = 17.0F * weight;
                  side.vertexIds[3] = addVertex(side.x + offset, height + offset, side.z, side, above, weight);
               }
               if (aboveInside != diagonalInside)
               {
                  float weight = interpolateHigh(diagonal, above);
                  float offset = 17.0F * weight;
                  diagonal.vertexIds[0] = addVertex(diagonal.x, height + offset, diagonal.z + offset, diagonal, above, weight);
               }
               current = side;
               currentInside = sideInside;
               far = diagonal;
               farInside = diagonalInside;
            }
            Particle above = nextGrid[1][row];
            int aboveInside = above.value >= 50 ? 1 : 0;
            if (currentInside != farInside)
            {
               float weight = interpolateHigh(current, far);
               float offset = 17.0F * weight;
               far.vertexIds[5] = addVertex(current.x + offset, height, current.z - offset, current, far, weight);
            }
            if (aboveInside != farInside)
            {
               float weight = interpolateHigh(far, above);
               float offset = 17.0F * weight;
               far.vertexIds[2] = addVertex(far.x - offset, height + offset, far.z, far, above, weight);
            }
            if (aboveInside != currentInside)
            {
               float weight = interpolateHigh(current, above);
               float offset = 17.0F * weight;
               current.vertexIds[1] = addVertex(current.x, height + offset, current.z - offset, current, above, weight);
            }
         }
         Particle current = grid[13][1];
         int currentInside = current.value >= 50 ? 1 : 0;
         for (int col = 13; col > 1; col--)
         {
            Particle above = nextGrid[col][1];
            int aboveInside = above.value >= 50 ? 1 : 0;
            Particle side = grid[col - 1][1];
            int sideInside = side.value >= 50 ? 1 : 0;
            if (currentInside != sideInside)
            {
               float weight = interpolateHigh(current, side);
               float offset = 17.0F * weight;
               side.vertexIds[4] = addVertex(current.x - offset, height, current.z - offset, current, side, weight);
            }
            if (aboveInside != sideInside)
            {
               float weight = interpolateHigh(side, above);
               float offset = 17.0F * weight;
               side.vertexIds[3] = addVertex(side.x + offset, height + offset, side.z, side, above, weight);
            }
            if (aboveInside != currentInside)
            {
               float weight = interpolateHigh(current, above);
               float offset = 17.0F * weight;
               current.vertexIds[1] = addVertex(current.x, height + offset, current.z - offset, current, above, weight);
            }
            current = side;
            currentInside = sideInside;
         }
         Particle corner = nextGrid[1][1];
         int cornerInside = corner.value >= 50 ? 1 : 0;
         if (cornerInside != currentInside)
         {
            float weight = interpolateHigh(current, corner);
            float offset = 17.0F * weight;
            current.vertexIds[1] = addVertex(current.x, height + offset, current.z - offset, current, corner, weight);
         }
      }
      prevStartA = startA;
      startA = start;
      prevEndA = endA;
      endA = RenderData.vertexCount;
   }
   
   
   /**
    * Positions the grid points of a layer and sums the blob contributions
    * into their field values, then applies the selected effects.
    */
   public void fillLayer(Particle[][] grid, int layer, int effectFlags, int time)
   {
      // rowOffset and colOffset both start at -17 and grow by 17, so grid index i corresponds to
      // an offset of 17·(i - 1).
      float rowOffset = -17.0F;
      // Every point of the layer gets this y; layer -1 gives -17 and layer 12 gives 204.
      float height = layer * 17.0F;
      for (int row = 0; row < 15; row++)
      {
         float colOffset = -17.0F;
         for (int col = 0; col < 15; col++)
         {
            float density = 0.0F;
            // The grid is turned 45 degrees in x-z: px = 17·(col - row) and pz = 17·(col + row) -
            // 34. Example: (0,0) lands at (0, -34) and (14,0) at (238, 204).
            float px = colOffset - rowOffset;
            float pz = colOffset + rowOffset;
            // -1 & 1 is 1, so layer -1 is shifted like every other odd layer; the 17-unit shift
            // puts each odd point over the centre of four even points.
            if ((layer & 1) == 1)
            {
               pz += 17.0F;
            }
            Particle cell = grid[col][row];
            cell.x = px;
            cell.y = height;
            cell.z = pz;
            // Overlapping blobs add up, and only the first blobCount entries count, so with
            // blobCount 0 the field starts at 0 everywhere.
            for (int blob = 0; blob < blobCount; blob++)
            {
               float dx = px - blobs[blob].x;
               float dy = height - blobs[blob].y;
               float dz = pz - blobs[blob].z;
               float reach = Math.abs(blobs[blob].radius);
               // The cube test cheaply rejects far blobs. A blob with radius 0 never passes it,
               // since dx < 0 and dx > -0 cannot both hold, which also keeps the division below
               // from seeing zero.
               if (dx < reach && dx > -reach && dy < reach && dy > -reach && dz < reach && dz > -reach)
               {
                  // distance is the squared distance divided by the squared radius, so it is 1 on
                  // the blob's surface. Example: radius 60 and a point 30 away give 900 / 3600 =
                  // 0.25.
                  float distance = (dx * dx + dy * dy + dz * dz) / (reach * reach);
                  float contribution;
                  if (blobs[blob].radius > 0.0F)
                  {
                     if (distance < 1.0F)
                     {
                        // d² - 2d + 1 is (1 - d)², so the contribution is 100 at the centre and
                        // falls smoothly to 0 at the radius; for d 0.25 it is 0.5625·100 = 56.25.
                        contribution = (distance * distance - 2.0F * distance + 1.0F) * 100.0F;
                     }
                     else
                     {
                        contribution = 0.0F;
                     }
                  }
                  else if (distance < 1.0F)
                  {
                     // A negative radius uses the same falloff with the sign flipped, so it carves
                     // up to 100 out of the field.
                     contribution = -(distance * distance - 2.0F * distance + 1.0F) * 100.0F;
                  }
                  else
                  {
                     contribution = 0.0F;
                  }
                  density += contribution;
               }
            }
            // Truncation toward zero: 56.9 becomes 56 and -56.9 becomes -56.
            cell.value = (int) density;
            colOffset += 17.0F;
         }
         rowOffset += 17.0F;
      }
      // The effects run after the blob sum and in this order, so the height history compares its
      // faded memory against values that already include the ripple and the bump.
      if ((effectFlags & 1) == 1)
      {
         applyRipple(grid, layer, time);
      }
      if ((effectFlags & 2) == 2)
      {
         applyMovingBump(grid, layer, time);
      }
      if ((effectFlags & 4) == 4)
      {
         applyHeightHistory(grid, layer);
      }
   }
   
   
   /**
    * Where the lower threshold lies between two points, as a fraction of the way.
    */
   public float interpolateLow(Particle from, Particle to)
   {
      // The result is (-20 - from) / (to - from). The callers only ask when one end is at or below
      // -20 and the other above it, so the values differ and the result lies between 0 and 1.
      // Example: from 10 and to -50 give -30 / -60 = 0.5.
      return 1.0F / (to.value - from.value) * (-20 - from.value);
   }
   
   
   /**
    * Where the upper threshold lies between two points, as a fraction of the way.
    */
   public float interpolateHigh(Particle from, Particle to)
   {
      // Same as interpolateLow with 50 as the threshold. Example: from 30 and to 70 give 20 / 40 =
      // 0.5; from exactly 50 gives 0, putting the vertex on that point.
      return 1.0F / (to.value - from.value) * (50 - from.value);
   }
   
   
   /**
    * Copies value into savedValue for indices 1 to 13, the only ones the cell passes read; it has
    * to run for a grid before fillLayer overwrites that grid with a later layer.
    */
   public void saveValues(Particle[][] grid)
   {
      for (int row = 1; row < 14; row++)
      {
         for (int col = 1; col < 14; col++)
         {
            grid[col][row].savedValue = grid[col][row].value;
         }
      }
   }
   
   
   /**
    * Maps a layer number onto one of the three grids.
    */
   public int wrapLayer(int layer)
   {
      // Repeated subtraction of 3: 7 becomes 4 and then 1, and 11 becomes 2. Values 0 to 2 and
      // negative values come back unchanged.
      for (; layer > 2; layer -= 3) {}
      return layer;
   }
   
   
   /**
    * Gives every vertex of the frame a normal of length 87 pointing opposite to its stored
    * direction.
    */
   public void normalizeNormals()
   {
      for (int index = 0; index < RenderData.vertexCount; index++)
      {
         Vec3 normal = RenderData.modelNormals[index];
         float nx = normal.posX;
         float ny = normal.posY;
         float nz = normal.posZ;
         // Example: (3, 0, 4) has length 5, so the scale is -87 / 5 = -17.4 and the normal becomes
         // (-52.2, 0, -69.6).
         float scale = -87.0F * invSqrt(nx * nx + ny * ny + nz * nz);
         normal.posX = nx * scale;
         normal.posY = ny * scale;
         normal.posZ = nz * scale;
      }
   }
   
   
   public void initLayers()
   {
      // The layers array must be filled here before renderFrame. It is never set elsewhere in
      // this class.
      layers[0] = layerOne;
      layers[1] = layerTwo;
      layers[2] = layerThree;
      // Zeroes the memory for all 13 history slots, so effect 4 starts from flat ground instead of
      // heights left over from earlier frames.
      for (int layer = 0; layer < 13; layer++)
      {
         for (int col = 0; col < 15; col++)
         {
            for (int row = 0; row < 15; row++)
            {
               heightHistory[layer][col][row] = 0.0F;
            }
         }
      }
   }
   
   
   /**
    * Emits the triangles of one quad case.
    */
   public void emitQuadCase(byte caseIndex, int side, int offset, int material, Particle cornerA, Particle cornerB, Particle cornerC, Particle cornerD)
   {
      // Each case reads vertex ids from the corners at slot offset + k, with offset 6 for the -20
      // surface and 0 for the 50 surface, and passes them with side and material to the
      // tessellator. One corner bit gives one triangle, and two bits give a quad split into two
      // triangles. Masks that are not listed fall to default and emit nothing, which the callers
      // detect and answer with the complement.
      switch (caseIndex)
      {
         case 1:
            {
               int v0 = cornerA.vertexIds[offset + 3];
               int v1 = cornerA.vertexIds[offset + 1];
               int v2 = cornerB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v1, v2, material);
               break;
            }
         case 2:
            {
               int v0 = cornerB.vertexIds[offset + 5];
               int v1 = cornerB.vertexIds[offset + 2];
               int v2 = cornerB.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               break;
            }
         case 4:
            {
               int v0 = cornerA.vertexIds[offset + 1];
               int v1 = cornerB.vertexIds[offset + 2];
               int v2 = cornerC.vertexIds[offset + 4];
               // The ids go in as v0, v2, v1 rather than v0, v1, v2; the order is part of the case
               // data and sets the triangle's winding.
               tessellator.addTriangle(side, v0, v2, v1, material);
               break;
            }
         case 8:
            {
               int v0 = cornerB.vertexIds[offset];
               int v1 = cornerC.vertexIds[offset + 4];
               int v2 = cornerA.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               break;
            }
         case 9:
            {
               int v0 = cornerA.vertexIds[offset + 1];
               int v1 = cornerB.vertexIds[offset + 5];
               int v2 = cornerB.vertexIds[offset];
               int v3 = cornerC.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v0, material);
               break;
            }
         case 10:
            {
               int v0 = cornerB.vertexIds[offset + 5];
               int v1 = cornerB.vertexIds[offset + 2];
               int v2 = cornerC.vertexIds[offset + 4];
               int v3 = cornerA.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 12:
            {
               int v0 = cornerB.vertexIds[offset + 2];
               int v1 = cornerA.vertexIds[offset + 1];
               int v2 = cornerA.vertexIds[offset + 3];
               int v3 = cornerB.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         // Cases 17 to 28 are reached only through the +16 shift in the Above helpers, where the
         // upper pair is cornerA and cornerB, so the same low bits read different slots.
         case 17:
            {
               int v0 = cornerD.vertexIds[offset + 2];
               int v1 = cornerC.vertexIds[offset];
               int v2 = cornerB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v2, v1, material);
               break;
            }
         case 18:
            {
               int v0 = cornerB.vertexIds[offset + 5];
               int v1 = cornerC.vertexIds[offset + 3];
               int v2 = cornerD.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v2, v1, material);
               break;
            }
         case 20:
            {
               int v0 = cornerC.vertexIds[offset];
               int v1 = cornerC.vertexIds[offset + 3];
               int v2 = cornerC.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               break;
            }
         case 24:
            {
               int v0 = cornerD.vertexIds[offset + 1];
               int v1 = cornerC.vertexIds[offset + 4];
               int v2 = cornerD.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v2, v1, material);
               break;
            }
         case 25:
            {
               int v0 = cornerB.vertexIds[offset + 5];
               int v1 = cornerC.vertexIds[offset];
               int v2 = cornerC.vertexIds[offset + 4];
               int v3 = cornerD.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v0, material);
               break;
            }
         case 26:
            {
               int v0 = cornerC.vertexIds[offset + 3];
               int v1 = cornerB.vertexIds[offset + 5];
               int v2 = cornerD.vertexIds[offset + 2];
               int v3 = cornerC.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v0, material);
               break;
            }
         case 28:
            {
               int v0 = cornerC.vertexIds[offset];
               int v1 = cornerC.vertexIds[offset + 3];
               int v2 = cornerD.vertexIds[offset + 1];
               int v3 = cornerD.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v0, material);
               break;
            }
         default:
            break;
      }
   }
   
   
   /**
    * Emits the triangles of one prism case.
    */
   public void emitPrismCase(byte caseIndex, int side, int offset, int material, Particle top, Particle bottom, Particle edgeA, Particle edgeB, Particle edgeC, Particle edgeD)
   {
      // caseIndex uses the bit layout of tessellatePrism (top 32, bottom 16, edgeA 8, edgeB 4,
      // edgeC 2, edgeD 1). top is never read here, because every vertex of the cell is stored on
      // bottom or on one of the middle points.
      switch (caseIndex)
      {
         // edgeD alone is inside, so the quad joins the crossings on its four edges: from edgeB
         // and from edgeA in the layer, from bottom below, and its own link toward top.
         case 1:
            {
               int v0 = edgeB.vertexIds[offset + 5];
               int v1 = edgeD.vertexIds[offset + 1];
               int v2 = edgeA.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 2:
            {
               int v0 = edgeC.vertexIds[offset + 5];
               int v1 = edgeC.vertexIds[offset];
               int v2 = edgeC.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         // edgeD and edgeC are opposite corners of the middle square and share no edge, so this
         // case is simply case 1 followed by case 2.
         case 3:
            {
               int v0 = edgeB.vertexIds[offset + 5];
               int v1 = edgeD.vertexIds[offset + 1];
               int v2 = edgeA.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               int v4 = edgeC.vertexIds[offset + 5];
               int v5 = edgeC.vertexIds[offset];
               int v6 = edgeC.vertexIds[offset + 4];
               int v7 = bottom.vertexIds[offset + 1];
               tessellator.addTriangle(side, v4, v5, v6, material);
               tessellator.addTriangle(side, v4, v6, v7, material);
               break;
            }
         case 4:
            {
               int v0 = edgeC.vertexIds[offset + 4];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeB.vertexIds[offset + 5];
               int v3 = bottom.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 5:
            {
               int v0 = bottom.vertexIds[offset + 3];
               int v1 = edgeC.vertexIds[offset + 4];
               int v2 = edgeB.vertexIds[offset + 2];
               int v3 = edgeD.vertexIds[offset + 1];
               int v4 = edgeA.vertexIds[offset + 4];
               int v5 = bottom.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 6:
            {
               int v0 = edgeB.vertexIds[offset + 2];
               int v1 = edgeB.vertexIds[offset + 5];
               int v2 = bottom.vertexIds[offset + 3];
               int v3 = bottom.vertexIds[offset + 1];
               int v4 = edgeC.vertexIds[offset + 5];
               int v5 = edgeC.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 8:
            {
               int v0 = edgeA.vertexIds[offset + 4];
               int v1 = edgeA.vertexIds[offset + 3];
               int v2 = edgeC.vertexIds[offset + 5];
               int v3 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 9:
            {
               int v0 = edgeA.vertexIds[offset + 3];
               int v1 = edgeC.vertexIds[offset + 5];
               int v2 = bottom.vertexIds[offset + 2];
               int v3 = bottom.vertexIds[offset];
               int v4 = edgeB.vertexIds[offset + 5];
               int v5 = edgeD.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 10:
            {
               int v0 = bottom.vertexIds[offset + 2];
               int v1 = edgeA.vertexIds[offset + 4];
               int v2 = edgeA.vertexIds[offset + 3];
               int v3 = edgeC.vertexIds[offset];
               int v4 = edgeC.vertexIds[offset + 4];
               int v5 = bottom.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 12:
            {
               int v0 = edgeC.vertexIds[offset + 4];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeB.vertexIds[offset + 5];
               int v3 = bottom.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               int v4 = edgeA.vertexIds[offset + 4];
               int v5 = edgeA.vertexIds[offset + 3];
               int v6 = edgeC.vertexIds[offset + 5];
               int v7 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v4, v5, v6, material);
               tessellator.addTriangle(side, v4, v6, v7, material);
               break;
            }
         // bottom alone is inside, so the quad joins the crossings on its four vertical edges to
         // the middle points, all stored on bottom.
         case 16:
            {
               int v0 = bottom.vertexIds[offset + 1];
               int v1 = bottom.vertexIds[offset + 3];
               int v2 = bottom.vertexIds[offset];
               int v3 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 17:
            {
               int v0 = bottom.vertexIds[offset + 2];
               int v1 = bottom.vertexIds[offset + 1];
               int v2 = bottom.vertexIds[offset + 3];
               int v3 = edgeB.vertexIds[offset + 5];
               int v4 = edgeD.vertexIds[offset + 1];
               int v5 = edgeA.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 18:
            {
               int v0 = edgeC.vertexIds[offset + 5];
               int v1 = edgeC.vertexIds[offset];
               int v2 = edgeC.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset + 3];
               int v4 = bottom.vertexIds[offset];
               int v5 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 19:
            {
               int v0 = edgeB.vertexIds[offset + 5];
               int v1 = edgeD.vertexIds[offset + 1];
               int v2 = edgeA.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset + 2];
               int v4 = bottom.vertexIds[offset + 3];
               int v5 = edgeC.vertexIds[offset + 5];
               int v6 = edgeC.vertexIds[offset];
               int v7 = edgeC.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         case 20:
            {
               int v0 = bottom.vertexIds[offset];
               int v1 = bottom.vertexIds[offset + 2];
               int v2 = bottom.vertexIds[offset + 1];
               int v3 = edgeC.vertexIds[offset + 4];
               int v4 = edgeB.vertexIds[offset + 2];
               int v5 = edgeB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 24:
            {
               int v0 = edgeA.vertexIds[offset + 4];
               int v1 = edgeA.vertexIds[offset + 3];
               int v2 = edgeC.vertexIds[offset + 5];
               int v3 = bottom.vertexIds[offset + 1];
               int v4 = bottom.vertexIds[offset + 3];
               int v5 = bottom.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         // top alone is inside, so the quad joins the crossings on the four edges from the middle
         // points up to top, each stored on its middle point.
         case 32:
            {
               int v0 = edgeD.vertexIds[offset + 1];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeC.vertexIds[offset];
               int v3 = edgeA.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               break;
            }
         case 33:
            {
               int v0 = edgeB.vertexIds[offset + 2];
               int v1 = edgeC.vertexIds[offset];
               int v2 = edgeA.vertexIds[offset + 3];
               int v3 = edgeA.vertexIds[offset + 4];
               int v4 = bottom.vertexIds[offset];
               int v5 = edgeB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 34:
            {
               int v0 = edgeA.vertexIds[offset + 3];
               int v1 = edgeD.vertexIds[offset + 1];
               int v2 = edgeB.vertexIds[offset + 2];
               int v3 = edgeC.vertexIds[offset + 4];
               int v4 = bottom.vertexIds[offset + 1];
               int v5 = edgeC.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 35:
            {
               int v0 = edgeA.vertexIds[offset + 4];
               int v1 = bottom.vertexIds[offset];
               int v2 = edgeB.vertexIds[offset + 5];
               int v3 = edgeB.vertexIds[offset + 2];
               int v4 = edgeA.vertexIds[offset + 3];
               int v5 = edgeC.vertexIds[offset + 4];
               int v6 = bottom.vertexIds[offset + 1];
               int v7 = edgeC.vertexIds[offset + 5];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         case 36:
            {
               int v0 = edgeB.vertexIds[offset + 5];
               int v1 = bottom.vertexIds[offset + 3];
               int v2 = edgeC.vertexIds[offset + 4];
               int v3 = edgeC.vertexIds[offset];
               int v4 = edgeA.vertexIds[offset + 3];
               int v5 = edgeD.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 37:
            {
               int v0 = bottom.vertexIds[offset];
               int v1 = bottom.vertexIds[offset + 3];
               int v2 = edgeC.vertexIds[offset + 4];
               int v3 = edgeC.vertexIds[offset];
               int v4 = edgeA.vertexIds[offset + 3];
               int v5 = edgeA.vertexIds[offset + 4];
               tessellator.addTriangle(side, v4, v5, v0, material);
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v4, material);
               break;
            }
         case 38:
            {
               int v0 = bottom.vertexIds[offset + 3];
               int v1 = bottom.vertexIds[offset + 1];
               int v2 = edgeC.vertexIds[offset + 5];
               int v3 = edgeA.vertexIds[offset + 3];
               int v4 = edgeD.vertexIds[offset + 1];
               int v5 = edgeB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v4, v5, v0, material);
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v4, material);
               break;
            }
         case 40:
            {
               int v0 = edgeD.vertexIds[offset + 1];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeC.vertexIds[offset];
               int v3 = edgeC.vertexIds[offset + 5];
               int v4 = bottom.vertexIds[offset + 2];
               int v5 = edgeA.vertexIds[offset + 4];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v3, v4, v5, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v3, v5, v0, material);
               break;
            }
         case 41:
            {
               int v0 = edgeB.vertexIds[offset + 2];
               int v1 = edgeC.vertexIds[offset];
               int v2 = edgeC.vertexIds[offset + 5];
               int v3 = bottom.vertexIds[offset + 2];
               int v4 = bottom.vertexIds[offset];
               int v5 = edgeB.vertexIds[offset + 5];
               tessellator.addTriangle(side, v4, v5, v0, material);
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v4, material);
               break;
            }
         case 42:
            {
               int v0 = edgeD.vertexIds[offset + 1];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeC.vertexIds[offset + 4];
               int v3 = bottom.vertexIds[offset + 1];
               int v4 = bottom.vertexIds[offset + 2];
               int v5 = edgeA.vertexIds[offset + 4];
               tessellator.addTriangle(side, v4, v5, v0, material);
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v2, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v4, material);
               break;
            }
         // top and bottom are opposite corners, so this case is case 32 followed by case 16,
         // giving two separate quads.
         case 48:
            {
               int v0 = edgeD.vertexIds[offset + 1];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeC.vertexIds[offset];
               int v3 = edgeA.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               int v4 = bottom.vertexIds[offset + 1];
               int v5 = bottom.vertexIds[offset + 3];
               int v6 = bottom.vertexIds[offset];
               int v7 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v4, v5, v6, material);
               tessellator.addTriangle(side, v4, v6, v7, material);
               break;
            }
         case 49:
            {
               int v0 = edgeB.vertexIds[offset + 2];
               int v1 = edgeC.vertexIds[offset];
               int v2 = edgeA.vertexIds[offset + 3];
               int v3 = edgeA.vertexIds[offset + 4];
               int v4 = edgeB.vertexIds[offset + 5];
               int v5 = bottom.vertexIds[offset + 2];
               int v6 = bottom.vertexIds[offset + 1];
               int v7 = bottom.vertexIds[offset + 3];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         case 50:
            {
               int v0 = edgeA.vertexIds[offset + 3];
               int v1 = edgeD.vertexIds[offset + 1];
               int v2 = edgeB.vertexIds[offset + 2];
               int v3 = edgeC.vertexIds[offset + 4];
               int v4 = edgeC.vertexIds[offset + 5];
               int v5 = bottom.vertexIds[offset + 3];
               int v6 = bottom.vertexIds[offset];
               int v7 = bottom.vertexIds[offset + 2];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         case 52:
            {
               int v0 = edgeC.vertexIds[offset];
               int v1 = edgeA.vertexIds[offset + 3];
               int v2 = edgeD.vertexIds[offset + 1];
               int v3 = edgeB.vertexIds[offset + 5];
               int v4 = edgeC.vertexIds[offset + 4];
               int v5 = bottom.vertexIds[offset];
               int v6 = bottom.vertexIds[offset + 2];
               int v7 = bottom.vertexIds[offset + 1];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         case 56:
            {
               int v0 = edgeD.vertexIds[offset + 1];
               int v1 = edgeB.vertexIds[offset + 2];
               int v2 = edgeC.vertexIds[offset];
               int v3 = edgeC.vertexIds[offset + 5];
               int v4 = edgeA.vertexIds[offset + 4];
               int v5 = bottom.vertexIds[offset + 1];
               int v6 = bottom.vertexIds[offset + 3];
               int v7 = bottom.vertexIds[offset];
               tessellator.addTriangle(side, v0, v1, v2, material);
               tessellator.addTriangle(side, v5, v6, v7, material);
               tessellator.addTriangle(side, v0, v3, v4, material);
               tessellator.addTriangle(side, v0, v2, v3, material);
               tessellator.addTriangle(side, v5, v4, v3, material);
               tessellator.addTriangle(side, v5, v7, v4, material);
               break;
            }
         // Unlisted masks emit nothing here; the prism helpers then retry with the complement mask
         // and the flipped side.
         default:
            break;
      }
   }
}
