/*
 * Projects a billboard's centre through the active camera into a screen rectangle and queues a
 * SpriteRasterizer to draw sprites there. The constructor binds the target canvas, creates the
 * rasterizer and builds two triangles over four shared vertices. Each updateTransform passes this
 * node's world transform to its children. It then rejects the billboard on depth or screen bounds,
 * or sets the rasterizer's rectangle and depth and adds it to the current pipeline queue. Queued
 * rendering only records the request, so flush must be called to draw it.
 */
package _spacer.extensions;

import _math.Quaternion;
import _math.Vector3;

import _spacer.Camera;
import _spacer.ClipVertex;
import _spacer.MeshPoint;
import _spacer.RenderPipeline;
import _spacer.RenderState;
import _spacer.SceneNode;
import _spacer.Triangle;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

/*******************************************************************************
* Scene node that projects a billboard centre into screen space and queues a
* sprite rasterizer for the resulting screen rectangle.
*/
/******************************************************************************/
public class BillboardRenderer extends SceneNode
{
    private float quadSize;
    private float halfHeight;
    private Vector3 center;
    private Triangle triangles[];
    private ClipVertex verts[];
    private MeshPoint pointData[];
    private RenderState state;
    private PixelBuffer sprites[];
    private float depth;

    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    private boolean hidden;
    private PixelCanvas target;

    /**
     * Static scratch values shared by every instance and overwritten on each updateTransform.
     */
    protected static Quaternion tmpRotation = new Quaternion();
    protected static Vector3 tmpVector = new Vector3();

    private SpriteRasterizer spriteRasterizer;

    /**
     * Each constructor overwrites these statics, so they describe the most recently passed target
     * canvas.
     */
    private static short pixels[];
    private static int width;
    private static int height;
    private static int columnMap[];

    public BillboardRenderer(
	PixelBuffer sprites[],
	float x,
	float y,
	float z,
	float quadSize,
	PixelCanvas target
    )
    {
	pixels = target.pixels;
	width = target.width;
	height = target.height;
	// Allocated only once, so its length is the width of the first canvas seen.
	if(columnMap == null)
	      columnMap = new int[width]; 

	spriteRasterizer = new SpriteRasterizer(target);

	this.target = target;
	this.quadSize = quadSize;
	// Integer division happens before widening, so a sprite width of 33 gives 16.0.
	halfHeight = sprites[0].getWidth() / 2;
	center = new Vector3(x, y, z);

	// Both triangles use vertices 0 and 2, splitting the quad 0-1-2-3 along that diagonal.
	triangles = new Triangle[2];
	verts = new ClipVertex[4];
	pointData = new MeshPoint[4];
	for(int i = 0; i < 4; i++)
	{
	    verts[i] = new ClipVertex();
	    pointData[i] = new MeshPoint();
	}

	state = new RenderState(5, sprites[0], null, null);
	triangles[0] = new Triangle(
	    verts[0], verts[1], verts[2], 
	    pointData[0], pointData[1], pointData[2]
	);	

	triangles[1] = new Triangle(
	    verts[0], verts[2], verts[3], 
	    pointData[0], pointData[2], pointData[3]
	);	
	triangles[0].setState(state);
	triangles[1].setState(state);

	triangles[0].setFlags(4);
	triangles[1].setFlags(4);
	this.sprites = sprites;

	boundsHeight = 0;
	boundsWidth = 0;
	boundsX = 0;
	boundsY = 0;
	// Stays hidden until an updateTransform passes every rejection test.
	hidden = true;
    }

    /**
     * Draws the most recently scheduled request; does nothing if none is pending.
     */
    public void flush()
    {
	spriteRasterizer.flush();
    }

    public void updateTransform(Vector3 pos, Quaternion rot)
    {
	// Set first so that every early return below leaves the billboard hidden.
	hidden = true; // turn off and turn on if meets criteria.
	
	// Set up baseWorldRotation/position. 
	worldPosition.copy(getPosition());
	worldPosition.rotate(rot);
	worldPosition.add(pos);
	worldRotation.set(rotation);
	worldRotation.multiply(rot);

	for(SceneNode current = getFirstChild();current != null; 
		current = current.getNextSibling()
	)
	    current.updateTransform(worldPosition, worldRotation);

	// Get a pointer to the active camera to begin the process of
	// transforming the Billboard into the appropriate screen space
	Camera c = RenderPipeline.activeCamera;
	// The camera is set to the current viewport size and this node's world rotation and position
	// before its frustum is built.
	c.setViewport(
	    RenderPipeline.current.getWidth(),
	    RenderPipeline.current.getHeight()
	);
	c.setRotation(getWorldRotation());
	c.setTranslation(getWorldPosition());
	c.createFrustum();
    
	// Need to get the appropriate localPosition/Rotation
	tmpVector.copy(getWorldPosition());
	getWorldRotation().divide(tmpRotation);
	tmpVector.rotate(tmpRotation);
	tmpVector.negate();
	
	float topX;
	float topY;
	float topZ;

	float bottomX;
	float bottomY;

	// It also needs to be calculated as a billboard,  so that the quad
	// faces the user's camera.
	float centerX = center.x;
	float centerY = center.y;
	float centerZ = center.z;

	// The centre is a row vector times the camera's elements, with row 3 added as the translation.
	float viewX = centerX * c.elements[0][0] + centerY * c.elements[1][0] + centerZ * 
	    c.elements[2][0] + c.elements[3][0];
	float viewY = centerX * c.elements[0][1] + centerY * c.elements[1][1] + centerZ *
	    c.elements[2][1] + c.elements[3][1];
	float viewZ = centerX * c.elements[0][2] + centerY * c.elements[1][2] + centerZ * 
	    c.elements[2][2] + c.elements[3][2];

	// Corners are offset by half the quad size, scaled by the camera's focal factors, before the
	// perspective divide.
	topX = viewX - (quadSize / 2) * c.getFocalX();
	topY = viewY - (quadSize / 2) * c.getFocalY();

	topZ = viewZ;
	depth = viewZ;
	// A z at or beyond the far plane, or at or before the near plane, rejects the whole billboard.
	// It is not partially clipped.
	if(topZ >= c.getFarPlane()) // far clip
	    return;
	
	if(topZ <= c.getNearPlane()) // near clip
	    return;

	bottomX = viewX + (quadSize / 2) * c.getFocalX();
	bottomY = viewY + (quadSize / 2) * c.getFocalY();

	// Maps view x to pixels as x / z * (w / 2 - 1) + w / 2; with w = 320 and x / z = 0.5 this
	// gives 239.5, truncated to 239.
	float zFactor = 1.0f / topZ;
	int screenLeft = (int)(topX * zFactor * 
	    (RenderPipeline.current.getWidth() / 2 - 1) 
	    + RenderPipeline.current.getWidth() / 2);
	int screenTop = (int)(topY * zFactor * 
	    (RenderPipeline.current.getHeight() / 2 - 1)
	    + RenderPipeline.current.getHeight() / 2);

	// The left and top edges are tested before right and bottom are computed, so a rectangle
	// starting past the screen is dropped early.
	if(screenLeft >= RenderPipeline.current.getWidth()) 
	    return;

	if(screenTop >= RenderPipeline.current.getHeight())
	    return;

	int screenRight = (int)(bottomX * zFactor * 
	    (RenderPipeline.current.getWidth() / 2 - 1) +
	    RenderPipeline.current.getWidth() / 2);
	int screenBottom = (int)(bottomY * zFactor *
	    (RenderPipeline.current.getHeight() / 2 - 1) +
	    RenderPipeline.current.getHeight() / 2);

	if(screenRight < 0) 
	    return;

	if(screenBottom < 0)
	    return;

	// A negative focal factor would reverse the corners, so they are sorted to keep left <= right
	// and top <= bottom.
	if(screenRight < screenLeft)
	{
	    int temp = screenLeft;
	    screenLeft = screenRight;
	    screenRight = temp;
	}

	if(screenBottom < screenTop)
	{
	    int temp = screenTop;
	    screenTop = screenBottom;
	    screenBottom = temp;
	}

	boundsX = screenLeft;
	boundsY = screenTop;

	// Both are non-negative because the edges were sorted above.
	boundsWidth = screenRight - screenLeft;
	boundsHeight = screenBottom - screenTop;
	hidden = false;

	spriteRasterizer.left = screenLeft;
	spriteRasterizer.top = screenTop;

	spriteRasterizer.right = screenRight;
	spriteRasterizer.bottom = screenBottom;
	spriteRasterizer.depth = c.depthToBuffer(viewZ);
	spriteRasterizer.sprites = sprites;

	// The rasterizer is queued again on every visible update, and its fields hold only the latest
	// rectangle.
	RenderPipeline.current.getQueue().add(spriteRasterizer);
    }
}
