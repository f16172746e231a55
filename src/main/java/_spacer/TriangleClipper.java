package _spacer;

import _math.Vector3;

/*******************************************************************************
 * Viewer based triangle clipper.
*/
/******************************************************************************/
public class TriangleClipper
{

    private Camera camera;
    private PolygonList queue;
    private VertexPool vertexPool;
    private PointPool pointPool;
    private TrianglePool trianglePool;
    private int slot;
    private ClipVertex vertexPoolA[] = new ClipVertex[64];
    private ClipVertex vertexPoolB[] = new ClipVertex[64];
    private MeshPoint attributePoolA[] = new MeshPoint[64];
    private MeshPoint attributePoolB[] = new MeshPoint[64];
    private Vector3 normal;
    private RenderState state;
    private int flags;

    public TriangleClipper()
    {
	for(int i = 0; i < 64; i++)
	{
	    vertexPoolA[i] = new ClipVertex();
	    vertexPoolB[i] = new ClipVertex();
	    attributePoolA[i] = new MeshPoint();
	    attributePoolB[i] = new MeshPoint();
	}
    }

    /***************************************************************************
	* Clips a triangle against the plane selected by flag and recurses with
	* flag >> 1 for the next plane. A triangle entirely outside a plane is
	* discarded; once flag reaches 0 the triangle is projected to screen and
	* added to the PolygonList.
	*/
    /**************************************************************************/
    public void clipTriangle(
	ClipVertex v0,
	ClipVertex v1,
	ClipVertex v2,
	MeshPoint a0,
	MeshPoint a1,
	MeshPoint a2,
	int flag
    )
    {
	// Each recursion level takes the next pair of scratch vertices and attributes, so the clipped
	// vertices of one level are not overwritten by a deeper level. Slots are never released within
	// a batch, so the total number of calls between resets must stay under 64.
	slot++;

	ClipVertex v3 = vertexPoolA[slot];
	ClipVertex v4 = vertexPoolB[slot];
	MeshPoint mp0 = attributePoolA[slot];
	MeshPoint mp1 = attributePoolB[slot];

	// All planes are done, so the triangle is projected into fresh pool vertices and attributes.
	// The scratch slots can then be reused after reset.
	if(flag == 0)
	{
	    // Project to screen
	    ClipVertex sv0 = vertexPool.addVertex(v0.clipPos);
	    ClipVertex sv1 = vertexPool.addVertex(v1.clipPos);
	    ClipVertex sv2 = vertexPool.addVertex(v2.clipPos);

	    camera.projectScreen(sv0);
	    camera.projectScreen(sv1);
	    camera.projectScreen(sv2);

	    // Add to polygon list
	    Triangle tri = trianglePool.addTriangle(state, 
		sv0, sv1, sv2,
		pointPool.addPoint(a0), pointPool.addPoint(a1), 
		pointPool.addPoint(a2), normal, flags
	    );
	    queue.add(tri);
	    return;
	}

	// The three outcode bits give eight cases. With all three outside, the triangle is dropped.
	// With two outside, one smaller triangle remains. With one outside, the remaining quad is
	// split into two triangles.
	if((v0.clipFlags & flag) != 0)
	{
	    if((v1.clipFlags & flag) != 0)
	    {
		if((v2.clipFlags & flag) != 0)
		    return;

		clipEdge(flag, v2, v0, v3, a2, a0, mp0);
		clipEdge(flag, v2, v1, v4, a2, a1, mp1);
		// The order v2, v3, v4 follows the winding of the input, which keeps the facing the same
		// for the next planes.
		clipTriangle(v2, v3, v4, a2, mp0, mp1, flag >> 1);
	    }
	    else
	    if((v2.clipFlags & flag) != 0)
	    {
		clipEdge(flag, v1, v0, v3, a1, a0, mp0);
		clipEdge(flag, v1, v2, v4, a1, a2, mp1);
		clipTriangle(v3, v1, v4, mp0, a1, mp1, flag >> 1);
	    }
	    else
	    {
		clipEdge(flag, v1, v0, v3, a1, a0, mp0);
		clipEdge(flag, v2, v0, v4, a2, a0, mp1);
		// For a quad v3, v1, v2, v4, both triangles share the new vertex v3. This keeps the
		// winding of the original triangle.
		clipTriangle(v3, v1, v2, mp0, a1, a2, flag >> 1);
		clipTriangle(v3, v2, v4, mp0, a2, mp1, flag >> 1);
	    }
	}
	else
	if((v1.clipFlags & flag) != 0)
	{
	    if((v2.clipFlags & flag) != 0)
	    {
		clipEdge(flag, v0, v1, v3, a0, a1, mp0);
		clipEdge(flag, v0, v2, v4, a0, a2, mp1);
		clipTriangle(v0, v3, v4, a0, mp0, mp1, flag >> 1);
	    }
	    else
	    {
		clipEdge(flag, v0, v1, v3, a0, a1, mp0);
		clipEdge(flag, v2, v1, v4, a2, a1, mp1);
		clipTriangle(v0, v3, v2, a0, mp0, a2, flag >> 1);
		clipTriangle(v3, v4, v2, mp0, mp1, a2, flag >> 1);
	    }
	}
	else
	if((v2.clipFlags & flag) != 0)
	{
	    clipEdge(flag, v0, v2, v3, a0, a2, mp0);
	    clipEdge(flag, v1, v2, v4, a1, a2, mp1);
	    clipTriangle(v3, v0, v1, mp0, a0, a1, flag >> 1);
	    clipTriangle(v3, v1, v4, mp0, a1, mp1, flag >> 1);
	}
	else
	    clipTriangle(v0, v1, v2, a0, a1, a2, flag >> 1);
    }

    /***************************************************************************
	* Sets a bit in the outcode of v for every clip plane it lies outside.
	* A vertex before the near plane gets only the near bit.
 	*/
    /**************************************************************************/
    public void computeOutcode(ClipVertex v)
    {
	// Bit values are far 1, top 2, bottom 4, left 8, right 16 and near 32, matching the flag walk
	// in clipTriangle. In this view space a visible z is positive, and inside means x and y lie
	// between -z and z.
	v.clipFlags = 0;

	if(v.clipPos.x > v.clipPos.z)
	    v.clipFlags += 16;  // right

	if(v.clipPos.x < -v.clipPos.z)
	    v.clipFlags += 8; // left

	if(v.clipPos.y > v.clipPos.z)
	    v.clipFlags += 4; // bottom

	if(v.clipPos.y < -v.clipPos.z)
	    v.clipFlags += 2; // top

	if(v.clipPos.z > camera.getFarPlane())
	    v.clipFlags += 1; // far

	// Plain assignment drops every other bit, so such a vertex is tested against the near plane
	// only. This relies on the first flag passed in covering bit 32.
	if(v.clipPos.z < camera.getNearPlane())
	    v.clipFlags = 32; // near
    }

    /***************************************************************************
 	* Intersects the edge v0-v1 with the plane selected by flag, writing the
	* new vertex into v2 and the interpolated point data into a2. The
	* outcode of v2 is then rebuilt for the planes that are still to be
	* clipped.
	*/
    /**************************************************************************/
    private void clipEdge(
	int flag, 
	ClipVertex v0, 
	ClipVertex v1, 
	ClipVertex v2,
	MeshPoint a0,
	MeshPoint a1,
	MeshPoint a2
    )
    {
	float a = 0.0f;
	float b = 0.0f;

	switch(flag)
	{
	// far plane	
	case 1: 
	    // a and b are signed distances of the endpoints from the plane. Their signs differ because
	    // exactly one endpoint is outside, so a - b is not zero.
	    a = v0.clipPos.z - camera.getFarPlane();
	    b = v1.clipPos.z - camera.getFarPlane();
	    break;
	    
	// top
	case 2:	    
	    a = v0.clipPos.z + v0.clipPos.y;
	    b = v1.clipPos.z + v1.clipPos.y;
	    break;

	// bottom
	case 4:	    
	    a = v0.clipPos.z - v0.clipPos.y;
	    b = v1.clipPos.z - v1.clipPos.y;
	    break;

	// left
	case 8:
	    a = v0.clipPos.z + v0.clipPos.x;
	    b = v1.clipPos.z + v1.clipPos.x;
	    break;

	// right
	case 16:
	    a = v0.clipPos.z - v0.clipPos.x;
	    b = v1.clipPos.z - v1.clipPos.x;
	    break;
	    
	// near plane
	case 32:
	    a = v0.clipPos.z - camera.getNearPlane();
	    b = v1.clipPos.z - camera.getNearPlane();
	    break;
	}

	// t = a / (a - b) runs from v0 at 0 to v1 at 1. For example, a = 2 and b = -6 give t = 0.25, a
	// point a quarter of the way from v0.
	float t = a / (a - b);
	float oneMinusT = 1.0f - t;

	v2.clipPos.x = t * v1.clipPos.x + oneMinusT * v0.clipPos.x;
	v2.clipPos.y = t * v1.clipPos.y + oneMinusT * v0.clipPos.y;
	v2.clipPos.z = t * v1.clipPos.z + oneMinusT * v0.clipPos.z;
	v2.clipFlags = 0;

	a2.u = t * a1.u + oneMinusT * a0.u;
	a2.v = t * a1.v + oneMinusT * a0.v;
	// The alpha-map coordinates are truncated toward zero. They are not rounded.
	a2.alphaU = (int)(t * a1.alphaU + oneMinusT * a0.alphaU);
	a2.alphaV = (int)(t * a1.alphaV + oneMinusT * a0.alphaV);

	a2.colour.red = t * a1.colour.red + oneMinusT * a0.colour.red;
	a2.colour.green = t * a1.colour.green + oneMinusT * a0.colour.green;
	a2.colour.blue = t * a1.colour.blue + oneMinusT * a0.colour.blue;

	// The cases fall through on purpose. Clipping by a plane rebuilds only the bits for planes
	// with lower values, which are still to be clipped. Clipping by far (1) leaves no bits set,
	// and so does any flag not listed here.
	switch(flag)
	{
	case 32:
	    if(v2.clipPos.x > v2.clipPos.z)
		v2.clipFlags |= 16;

	case 16:
	    if(v2.clipPos.x < -v2.clipPos.z)
		v2.clipFlags |= 8;

	case 8:
	    if(v2.clipPos.y > v2.clipPos.z)
		v2.clipFlags |= 4;

	case 4:
	    if(v2.clipPos.y < -v2.clipPos.z)
		v2.clipFlags |= 2;

	case 2:
	    if(v2.clipPos.z > camera.getFarPlane())
		v2.clipFlags |= 1;
	}
    }

    public void configure(
	Camera camera,
	PolygonList queue,
	VertexPool vertexPool,
	PointPool pointPool,
	TrianglePool trianglePool,
	RenderState state
    )
    {
	this.camera = camera;
	this.queue = queue;
	this.vertexPool = vertexPool;
	this.pointPool = pointPool;
	this.trianglePool = trianglePool;
	this.state = state;
    }

    /**
     * Must be called before each top-level clipTriangle call. It starts slot at -1 so that the
     * first call uses index 0.
     */
    public final void reset(int flags, Vector3 normal)
    {
	slot = -1;
	this.normal = normal;
	this.flags = flags;
    }
}
