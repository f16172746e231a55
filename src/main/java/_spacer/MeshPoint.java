package _spacer;

import _math.Vector3;

/**
 * //// Description: MeshPoint ////<br>
 * -- Vertex normal: Vector3 -- Normal for point<br>
 * -- Texture coordinates: float -- Position for point in the texture<br>
 * -- Colour: Point3 -- Colour data<br>
 */
public class MeshPoint
{
	/**
	 * Normal in object space.
	 */
	public Vector3 normal = new Vector3();
	
	/**
	 * Texture coordinates.
	 */
	public float u, v;
	
	/**
	 * Alpha-map coordinates
	 */
	public int alphaU, alphaV;
	
	
	/**
	 * Colour information.
	 */
	public Point3 colour;
	
	/**
	 * Class-constructor.<br>
	 * Makes a point 0.<br>
	 */
	public MeshPoint()
	{
		// This constructor colours points 0.4 red, while the positioned constructor uses 0.3.
		this.u = this.v = 0.0f;
		this.colour = new Point3(0.4f, 0.0f, 0.0f);
	}
	
	/**
	 * Class-constructor.<br>
	 * Requires a normal vector.
	 * @param normal <b>Vector3</b>: normal for point<br>
	 */
	public MeshPoint(Vector3 normal, int u, int v)
	{
		// The normal is copied, so the caller keeps ownership of its vector.
		this.normal.copy(normal);
		this.u = u;
		this.v = v;
		this.colour = new Point3(0.3f, 0.0f, 0.0f);
	}
}
