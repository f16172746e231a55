/*
 * Holds one vertex for clipping: TriangleClipper sets clipFlags from clipPos and writes edge
 * intersections into pooled instances, whose two vectors are allocated here.
 */
package _spacer;

import _math.Vector3;

/*******************************************************************************
* Vertex used in the clipping pipeline.
*/
/******************************************************************************/
public class ClipVertex
{
    public Vector3 worldPos;
    public Vector3 clipPos;
    public int clipFlags;
    public int screenX;
    public int projectFrame;
    public int screenFrame;
    public int screenY;
    public int depth;
    public float weight;

    public ClipVertex() 
    {
	clipFlags = 0;
	projectFrame = 0;
	screenFrame = 0;
	worldPos = new Vector3();
	clipPos = new Vector3();
    }

    /**
     * The int fields keep Java's default of zero, like the explicit resets above.
     */
    public ClipVertex(float x, float y, float z)
    {
	worldPos = new Vector3(x, y, z);
	clipPos = new Vector3();
    }
}
