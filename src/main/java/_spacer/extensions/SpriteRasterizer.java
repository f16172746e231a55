package _spacer.extensions;

import _math.Vector3;

import _spacer.Triangle;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

/*******************************************************************************
* Rasterizes sprites additively into the target canvas. Rendering from the
* queue only records the request; the drawing itself is delayed until
* flush().
*/
/******************************************************************************/
public class SpriteRasterizer extends Triangle
{
    public int depth;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public PixelBuffer sprites[];
    public PixelCanvas target;

    private static int map[];
    private int screenWidth;
    private int screenHeight;
    private int clipWidth;
    private int clipHeight;
    private int halfWidth;
    private int halfHeight;

    private int pendingLeft;
    private int pendingTop;
    private int pendingRight;
    private int pendingBottom;
    private PixelBuffer pendingSprites[];
    private boolean pending = false;

    public SpriteRasterizer(PixelCanvas target)
    {
	this.target = target;
	screenWidth = clipWidth = target.width;
	screenHeight = clipHeight = target.height;
	halfWidth = screenWidth / 2;
	halfHeight = screenHeight / 2;
	if(map == null || map.length < target.width)
	    map = new int[target.width];
    }

    public void schedule(
	int left, 
	int top,
	int width,
	int height,
	PixelBuffer[] sprites
    )
    {
	pendingLeft = left;
	pendingTop = top;
	pendingRight = width;
	pendingBottom = height;
	pendingSprites = sprites;

	pending = true;
    }

    public void flush()
    {
	if(!pending)
	    return;
	
	drawSprites(
	    pendingLeft,
	    pendingTop,
	    pendingRight,
	    pendingBottom,
	    pendingSprites
	);

	pending = false;
    }

    public void computeNormal()
    {
	// Do nothing here
    }

    public void drawSprites(
	int left,
	int top,
	int width,
	int height, 
	PixelBuffer[] sprites
    )
    {
	// Only the start point is tested against the screen, which has the target canvas's size.
	if(left < 0 || left >= screenWidth)
	    return;

	if(top < 0 || top >= screenHeight)
	    return;

	int count = sprites.length;
	
	float l = left;
	float t = top;

	// The sprites are spread from the given point to its reflection
	// through the screen centre.
	float r = halfWidth + (halfWidth - left);
	float b = halfHeight + (halfHeight - top);
 	
	// Calculate amount to move dx/dy each step
	float dx = (r - l) / (count - 1);
	float dy = (b - t) / (count - 1);

	// The integer shift halves the size, rounding down, so each sprite is centred on its step
	// point.
	float dw = width >> 1;
	float dh = height >> 1;
	
	// Draw sprites
	for(int i = 0; i < count; i++)
	{
	    blitSprite(sprites[i], (int)(l - dw), (int)(t - dh), (int)(l + dw), (int)(t + dh));
	    l += dx;
	    t += dy;
	}
    }

    /***************************************************************************
    * Scales the sprite into the rectangle (x1, y1)-(x2, y2) and adds it to the
    * target with per-channel saturation, skipping zero source pixels.
    */
    /**************************************************************************/
    public void blitSprite(PixelBuffer in, int x1, int y1, int x2, int y2)
    {
	if(x2 < 0 || x1 >= clipWidth)
	    return;

	if(y2 < 0 || y1 >= clipHeight)
	    return;

	if(x1 == x2 || y1 == y2)
	    return;
	
	// Recalculate left and right to be on screen
	int columns = (Math.min(clipWidth, x2) - Math.max(0, x1));

	// Create the mapping funky table
	float columnStep = (float)in.width / (float)(x2 - x1);
	int firstColumn = 0;
	
	if(x1 < 0)
	{
	    firstColumn = (int)(columnStep * (-x1));
	    x1 = 0;
	}

	float column = firstColumn;
	for(int i = 0; i < columns; i++)
	{
	    map[i] = (int)column;
	    column += columnStep;
	}

	// Now calculate the number of visible rows
	int rows = (Math.min(clipHeight, y2) - Math.max(0, y1));

	// Create the derivative
	float rowStep = (float)in.height / (float)(y2 - y1);
	float firstRow = 0.0f;

	if(y1 < 0)
	{
	    firstRow = rowStep * (-y1);
	    y1 = 0;
	}

	// From here y1 is a row offset into the canvas. Rows advance by clipWidth, the canvas width.
	y1 *= clipWidth;
	int rowStart = x1 + y1;
	int offset = 0;

	short pixels[] = in.pixels;
	short targetPix[]  = target.pixels;
	float row = firstRow;
	for(int j = 0; j < rows; j++)
	{
	    offset = rowStart;
	    int sourceRow = (int)row * in.width;
	    
	    for(int i = 0; i < columns; i++)
	    {
		int index = map[i] + sourceRow;
		int pixel = pixels[index] & 0xffff;
		// Zero source pixels act as transparent and leave the target untouched.
		if(pixel == 0)
		{
		    offset++;
		    continue;
		}

		int targetPixel = targetPix[offset] & 0xffff;
		// RGB565 channels are added separately, and each sum is clamped to its field maximum so
		// one channel cannot carry into the next.
		int r = (pixel & 0x001f) + (targetPixel & 0x001f);
		int g = (pixel & 0x07e0) + (targetPixel & 0x07e0);
		int b = (pixel & 0xF800) + (targetPixel & 0xF800);

		if(r > 0x001f) r = 0x001f;
		if(g > 0x07e0) g = 0x07e0;
		if(b > 0xf800) b = 0xf800;

		pixel = (r + g + b);
		targetPix[offset++] = (short)pixel;
	    }
	    row += rowStep;
	    rowStart += clipWidth;     
	}
    }

    /***************************************************************************
    * Returns the stored depth.
    */
    /**************************************************************************/
    public final int getMaxDepth()
    {
	return depth;
    }

    public boolean isFacing(Vector3 cameraPos)
    {
	return true;
    }

    public void render()
    {
	// The start point is the centre of the stored rectangle, and the width and height are the
	// absolute distances between its edges. Drawing happens only in flush.
	schedule(
	    (left + right) / 2,
	    (top + bottom) / 2,
	    Math.abs(right - left),
	    Math.abs(bottom - top),
	    sprites
	);
    }
}
