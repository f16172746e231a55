package _spacer;

import _math.Vector3;

/**
 * //// Description: MeshPoint ////<br>
 * -- Vertex position: Vector3 -- Position for point<br>
 * -- Screen position: float -- Position for point in *SCREEN* coordinates<br>
 * -- Colour: Point3 -- Colour data<br>
 */
public class MeshPoint
{
	/**
	 * Position in object space.
	 */
	public Vector3 position = new Vector3();
	
	/**
	 * Screen position.
	 */
	public float screenX, screenY;
	
	/**
	 * Projected position
	 */
	public int projectedX, projectedY;
	
	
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
		this.screenX = this.screenY = 0.0f;
		this.colour = new Point3(0.4f, 0.0f, 0.0f);
	}
	
	/**
	 * Class-constructor.<br>
	 * Requires a position vector.
	 * @param position <b>Vector3</b>: position for point<br>
	 */
	public MeshPoint(Vector3 position, int screenX, int screenY)
	{
		// The position is copied, so the caller keeps ownership of its vector.
		this.position.copy(position);
		this.screenX = screenX;
		this.screenY = screenY;
		this.colour = new Point3(0.3f, 0.0f, 0.0f);
	}
}
