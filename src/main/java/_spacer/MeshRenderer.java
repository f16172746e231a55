package _spacer;

import _interfaces.AppletHolderSource;

import _math.Vector3;
import _math.Quaternion;

/**
 * Mesh Renderer.<br>
 * Renders a triangle mesh to the screen.<br>
 */
public class MeshRenderer extends SceneNode
                          implements AppletHolderSource 
{
	/**
	 * Pool of vertices used to render the model.
	 */
	protected VertexPool vertexPool;
	
	/**
	 * Pool of mesh points.
	 */
	protected PointPool pointPool;
	
	/**
	 * Triangles used to render the model.
	 */
	protected TrianglePool trianglePool;
	
	/**
	 * Body used for culling.
	 */
	protected BoundingBox boundsTree;
	
	/**
	 * MeshData.
	 */
	public MeshData meshData;
	
	/**
	 * Temporary Vector3.
	 */
	protected static Vector3 tmpVector = new Vector3();
	
	/**
	 * Temporary quaternion.
	 */
	protected static Quaternion tmpQuat = new Quaternion();
	
	/**
	 * Class-constructor.
	 * Requires a MeshData.<br>
	 * @param meshData <b>MeshData</b>: model for the renderer<br>
	 * @pre Needs filled model data<br>
	 * @post Ready for use<br>
	 */
	public MeshRenderer(MeshData meshData)
	{
		super(new Vector3(), new Quaternion());
		this.initialize(meshData);
	}
	
	/**
	 * Initializes the MeshRenderer.<br>
	 * This method is private, used only by the constructor.<br>
	 * @param mesh <b>MeshData</b>: model data to use<br>
	 * @pre Needs a MeshData<br>
	 * @post Ready for use<br>
	 */
	private void initialize(MeshData mesh)
	{
		this.meshData = mesh;
		this.boundsTree = new BoundingBox(this.meshData.getVertices().length, this.meshData.getVertices());
		// Pools start at a quarter of the triangle count; for example 400 triangles give 100
		// triangles and 300 vertices and points, growing by 50 and 150.
		int tmpPool = this.meshData.triangleCount / 4;
		this.trianglePool = new TrianglePool(tmpPool, tmpPool / 2);
		this.vertexPool = new VertexPool(tmpPool * 3, tmpPool / 2 * 3);
		this.pointPool = new PointPool(tmpPool * 3, tmpPool / 2 * 3);
	}
	
	/**
	 * Recalculates our world position and rotation.<br>
	 * Calculates this by taking the parent's world position and rotation, and rotating our position by the parent's rotation.<br>
	 * Afterwards the mesh is culled against the active camera and rendered.<br>
	 * @param position <b>Vector3</b>: parent's world position<br>
	 * @param rotation <b>Quaternion</b>: parent's world rotation<br>
	 * @post <b>this</b>: world position and rotation updated.<br>
	 * <b>this</b>: children updated<br>
	 */
	public void updateTransform(Vector3 position, Quaternion rotation)
	{
		// The local position is rotated by the parent rotation before the parent position is added.
		super.worldPosition.copy(this.getPosition());
		super.worldPosition.rotate(rotation);
		super.worldPosition.add(position);
		super.worldRotation.set(super.rotation);
		super.worldRotation.multiply(rotation);
		// Children are updated before culling, so they still move when this mesh itself is culled.
		SceneNode tmp = this.getFirstChild();
		while (tmp != null)
		{
			tmp.updateTransform(super.worldPosition, super.worldRotation);
			tmp = tmp.getNextSibling();
		}
		// The shared active camera is reconfigured for each mesh with that mesh's world transform.
		Camera camera = RenderPipeline.activeCamera;
		camera.setViewport(RenderPipeline.current.getWidth(), RenderPipeline.current.getHeight());
		camera.setRotation(this.getWorldRotation());
		camera.setTranslation(this.getWorldPosition());
		camera.createFrustum();
		// Pools are emptied each frame, so triangles, vertices and points from the previous frame
		// become invalid here.
		this.trianglePool.reset();
		this.vertexPool.reset();
		this.pointPool.reset();
		int tmpClip = this.boundsTree.classify(camera);
		// 2: the whole mesh lies outside the view
		if (tmpClip == 2)
			return;
		this.onRender(RenderPipeline.current.getQueue(), camera, tmpClip);
	}
	
	/**
	 * Called when the renderer is to be drawn to the screen.<br>
	 * Method causes the renderer to render the triangle data.<br>
	 * @param buffer <b>PolygonList</b>: polygon list to which triangles are to be added<br>
	 * @param camera <b>Camera</b>: camera to project onto<br>
	 * @param clip <b>int</b>: whether the model needs clipping<br>
	 * @pre Need a filled triangle model<br>
	 * @post <b>this</b>: triangles added to the polygon list<br>
	 */
	public void onRender(PolygonList buffer, Camera camera, int clip)
	{
		// Flag 0x200 skips the per-mesh transform and per-face draw steps.
		if ((this.meshData.getFlags() & 0x200) != 0x200)
			RenderNode.transformAll(this);
		RenderPipeline.rasterizer.configure(camera, buffer, this.vertexPool, this.pointPool, this.trianglePool, this.meshData.getState());
		this.tmpVector.copy(this.getWorldPosition());
		// The inverse world rotation is written into tmpQuat, and the negated, rotated position
		// gives the eye point for the back-face test.
		this.getWorldRotation().divide(this.tmpQuat);
		this.tmpVector.rotate(this.tmpQuat);
		this.tmpVector.negate();
		Triangle[] tris = this.meshData.getTriangles();
		for (int loop = 0; loop < this.meshData.triangleCount; ++loop)
		{
			Triangle tri = tris[loop];
			// Flag 0x100 draws both sides by skipping the facing test.
			if ((this.meshData.getFlags() & 0x100) == 0x100 || tri.isFacing(this.tmpVector))
			{
				if ((this.meshData.getFlags() & 0x200) != 0x200)
					RenderNode.drawFaces(tri);
				// Only clip type 1 needs per-vertex clip flags; type 0 lies fully inside and is
				// projected directly.
				if (clip == 1)
				{
					camera.project(tri.vertices[0]);
					camera.project(tri.vertices[1]);
					camera.project(tri.vertices[2]);
					// If all three vertices share an outside plane bit, the triangle is entirely
					// off one side and is dropped.
					if ((tri.vertices[0].clipFlags & tri.vertices[1].clipFlags & tri.vertices[2].clipFlags) != 0)
						continue;
					if ((tri.vertices[0].clipFlags | tri.vertices[1].clipFlags | tri.vertices[2].clipFlags) == 0)
					{
						camera.projectScreen(tri.vertices[0]);
						camera.projectScreen(tri.vertices[1]);
						camera.projectScreen(tri.vertices[2]);
						buffer.add(tri);
					}
					else
					{
							// Clipping needed.
						RenderPipeline.rasterizer.reset(tri.getFlags(), tri.normal);
						// Triangles that cross a plane go to the rasterizer for clipping instead
						// of straight to the list.
						RenderPipeline.rasterizer.clipTriangle(tri.vertices[0], tri.vertices[1], tri.vertices[2], tri.points[0], tri.points[1], tri.points[2], 32);
					}
				}
				else
				{
					camera.projectChanged(tri.vertices[0]);
					camera.projectChanged(tri.vertices[1]);
					camera.projectChanged(tri.vertices[2]);
					buffer.add(tri);
				}
			}
		}
	}

}
