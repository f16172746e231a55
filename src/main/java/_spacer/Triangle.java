package _spacer;

import _math.Vector3;

import dradebex.LayeredPixelBuffer;

/**
 * Triangle data.
 */
public class Triangle
{
	/**
	 * Array of ClipVertices.
	 */
	public ClipVertex[] vertices;
	
	/**
	 * Rendered points
	 */
	public MeshPoint[] points;
	
	/**
	 * Surface normal.
	 */
	public Vector3 normal;
	
	/**
	 * Next Triangle to draw.
	 */
	public Triangle next;
	
	/**
	 * RenderState for triangle.
	 */
	private RenderState state;
	
	/**
	 * Triangle flags.
	 */
	private int flags;
	
	/**
	 * Class-constructor.
	 */
	public Triangle()
	{
		// The slots stay null until filled by TrianglePool.addTriangle.
		this.vertices = new ClipVertex[3];
		this.points = new MeshPoint[3];
		this.normal = new Vector3();
	}
	
	/**
	 * Class-constructor.
	 */
	public Triangle(ClipVertex vertexA, ClipVertex vertexB, ClipVertex vertexC,
		MeshPoint pointA, MeshPoint pointB, MeshPoint pointC)
	{
		this.normal = new Vector3();
		this.vertices = new ClipVertex[3];
		this.vertices[0] = vertexA;
		this.vertices[1] = vertexB;
		this.vertices[2] = vertexC;
		this.points = new MeshPoint[3];
		this.points[0] = pointA;
		this.points[1] = pointB;
		this.points[2] = pointC;
		this.computeNormal();
	}
	
	/**
	 * Computes the normal of the triangle from the first three points.<br>
	 * @pre This triangle must have its point-values predefined<br>
	 * @post Surface-normal stored in <b>normal</b>.<br>
	 */
	public void computeNormal()
	{
		// Edge order sets the normal's direction, which isFacing relies on for the back-face test.
		Vector3 tmpA = new Vector3();
		Vector3 tmpB = new Vector3();
		tmpA.copy(this.vertices[1].worldPos);
		tmpA.subtract(this.vertices[2].worldPos);
		tmpB.copy(this.vertices[1].worldPos);
		tmpB.subtract(this.vertices[0].worldPos);
		tmpA.cross(tmpB);
		this.normal.copy(tmpA);
		// Degenerate triangles give a zero normal, and isFacing then treats them as back-facing.
		this.normal.normalize();
	}
	
	/**
	 * Getter for the Triangle's flags.<br>
	 * @return <b>flags</b>.<br>
	 */
	public final int getFlags()
	{
		return this.flags;
	}
	
	/**
	 * Returns the maximum depth of the current Triangle.<br>
	 * @return <b>int</b>: depth of vertex<br>
	 * @pre This triangle must have its point-values predefined<br>.
	 * @post Depth returned<br>.
	 */
	public int getMaxDepth()
	{
		// The result is never below 0, even if every vertex depth is negative.
		int tmp = 0;
		if (this.vertices[0].depth > tmp)
			tmp = this.vertices[0].depth;
		if (this.vertices[1].depth > tmp)
			tmp = this.vertices[1].depth;
		if (this.vertices[2].depth > tmp)
			tmp = this.vertices[2].depth;
		return tmp;
	}
	
	/**
	 * Whether the triangle is facing the given point.<br>
	 * @param eye <b>Vector3</b>: point to check<br>.
	 * @return <b>boolean</b>: True if facing, false otherwise<br>.
	 * @pre This triangle must have its point-values predefined<br>.
	 * @post Facing status returned<br>.
	 */
	public boolean isFacing(Vector3 eye)
	{
		float xA = this.vertices[0].worldPos.x;
		float yA = this.vertices[0].worldPos.y;
		float zA = this.vertices[0].worldPos.z;
		float xB = xA - eye.x;
		float yB = yA - eye.y;
		float zB = zA - eye.z;
		// The triangle faces the eye only when the vector from the eye to the vertex points
		// against the normal; zero counts as back-facing.
		if (xB * this.normal.x + yB * this.normal.y + zB * this.normal.z >= 0.0f)
			return false;
		return true;
	}
	
	/**
	 * Renders the Triangle to the pixel buffer.<br>
	 * The draw routine is chosen by the render state's mode and the triangle's flags.<br>
	 */
	public void render()
	{
		// Only the low byte of the state flags selects the mode; mode values with no case draw
		// nothing.
		switch (this.state.getFlags() & 0xff)
		{
			case 1 :
				Renderer.canvas.drawFlat(this);
				break;
			case 5 :
				// Triangle flag 1 selects the perspective-correct variant and flag 4 the blended variant.
				if ((flags & 1) == 1)
				{
					if (this.state.getTexture() instanceof LayeredPixelBuffer)
						Renderer.canvas.drawLayersPersp(this, (LayeredPixelBuffer)this.state.getTexture());
					else
					{
						if ((flags & 4) == 4)
							Renderer.canvas.blendBufferPersp(this, this.state.getTexture());
						else
							Renderer.canvas.drawBufferPersp(this, this.state.getTexture());
					}
				}
				else
				{
					if (this.state.getTexture() instanceof LayeredPixelBuffer)
					{
						if ((flags & 4) == 4)
							Renderer.canvas.blendLayers(this, (LayeredPixelBuffer)this.state.getTexture());
						else
							Renderer.canvas.drawLayers(this, (LayeredPixelBuffer)this.state.getTexture());
					}
					else
					{
						if ((flags & 4) == 4)
							Renderer.canvas.blendBuffer(this, this.state.getTexture());
						else
							Renderer.canvas.drawBuffer(this, this.state.getTexture());
					}
				}
				break;
			case 7 :
				if ((flags & 1) == 1)
				{
					// The cast throws ClassCastException unless the state buffer is a
					// LayeredPixelBuffer.
					Renderer.canvas.drawShadowsPersp(this, (LayeredPixelBuffer)this.state.getTexture());
				}
				else
				{
					Renderer.canvas.drawShadows(this, (LayeredPixelBuffer)this.state.getTexture());
				}
				break;
			case 8 :
				if ((flags & 1) == 1)
				{
					Renderer.canvas.blendLayersAlpha(this, (LayeredPixelBuffer)this.state.getTexture(), this.state.getAlphaChannel());
				}
				else
				{
					Renderer.canvas.drawLayersAlpha(this, (LayeredPixelBuffer)this.state.getTexture(), this.state.getAlphaChannel());
				}
				break;
			case 9 :
				// Mode 9 draws from the integer alpha-map coordinates instead of the float texture
				// coordinates.
				points[0].u = points[0].alphaU;
				points[0].v = points[0].alphaV;
				points[1].u = points[1].alphaU;
				points[1].v = points[1].alphaV;
				points[2].u = points[2].alphaU;
				points[2].v = points[2].alphaV;
				if ((flags & 1) == 1)
				{
					if (this.state.getTexture() instanceof LayeredPixelBuffer)
						Renderer.canvas.drawLayersPersp(this, (LayeredPixelBuffer)this.state.getTexture());
					else
						Renderer.canvas.drawBufferPersp(this, this.state.getTexture());
				}
				else
				{
					if (this.state.getTexture() instanceof LayeredPixelBuffer)
					{
						if ((flags & 4) == 4)
							Renderer.canvas.blendLayers(this, (LayeredPixelBuffer)this.state.getTexture());
						else
							Renderer.canvas.drawLayers(this, (LayeredPixelBuffer)this.state.getTexture());
					}
					else
					{
						if ((flags & 4) == 4)
							Renderer.canvas.blendBuffer(this, this.state.getTexture());
						else
							Renderer.canvas.drawBuffer(this, this.state.getTexture());
					}
				}
				break;
			case 14 :
				Renderer.canvas.drawLayersFull(this, (LayeredPixelBuffer)this.state.getTexture(), this.state.getAlphaChannel(), this.state.getLight());
				break;
			case 15 :
				if ((flags & 1) == 1)
					Renderer.canvas.drawHighlightsPersp(this, (LayeredPixelBuffer)this.state.getTexture());
				else
					Renderer.canvas.drawHighlights(this, (LayeredPixelBuffer)this.state.getTexture());
				break;
			default :
				break;
		}
	}
	
	/**
	 * Setter for renderstate.<br>
	 * @param state <b>RenderState</b>: state to use<br>.
	 */
	public final void setState(RenderState state)
	{
		this.state = state;
	}
	
	/**
	 * Sets the normal of the Triangle.<br>
	 * @param nX <b>float</b>: normal x-component<br>.
	 * @param nY <b>float</b>: normal y-component<br>.
	 * @param nZ <b>float</b>: normal z-component<br>.
	 * @pre This triangle must have its point-values predefined<br>.
	 * @post The normal is updated<br>.
	 */
	public final void setNormal(float nX, float nY, float nZ)
	{
		// Normalizing here keeps the facing test and the shading on a unit normal.
		this.normal.set(nX, nY, nZ);
		this.normal.normalize();
	}
	
	/**
	 * Setter for triangle flags.
	 */
	public final void setFlags(int flags)
	{
		this.flags = flags;
	}
}
