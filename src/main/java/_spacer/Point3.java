package _spacer;

/**
 * Colour of a mesh point, one float per channel.
 */
public class Point3
{
	/**
	 * Red-component.
	 */
	public float red;
	
	/**
	 * Green-component.
	 */
	public float green;
	
	/**
	 * Blue-component.
	 */
	public float blue;
	
	/**
	 * Class-constructor.<br>
	 * Fills the colour with the given values<br>
	 * @param red <b>float</b>: red-component<br>
	 * @param green <b>float</b>: green-component<br>
	 * @param blue <b>float</b>: blue-component<br>
	 */
	public Point3(float red, float green, float blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	/**
	 * Sets every component to 0.
	 */
	public final void reset()
	{
		this.red = 0.0f;
		this.green = 0.0f;
		this.blue = 0.0f;
	}
	
	/**
	 * Clamps every component to 0..1, the range the rasterizer packs into 565.
	 */
	public final void clamp()
	{
		// Each channel is clamped on its own, and a value already inside 0..1 is left as it is, so
		// calling this twice changes nothing.
		if (this.red < 0.0f)
			this.red = 0.0f;
		else if (this.red > 1.0f)
			this.red = 1.0f;
		if (this.green < 0.0f)
			this.green = 0.0f;
		else if (this.green > 1.0f)
			this.green = 1.0f;
		if (this.blue < 0.0f)
			this.blue = 0.0f;
		else if (this.blue > 1.0f)
			this.blue = 1.0f;
	}
	
	/**
	 * Copies the components of the given colour.
	 */
	public final void set(Point3 colour)
	{
		// Only the three float values are copied, so later changes to colour do not reach this
		// one.
		this.red = colour.red;
		this.green = colour.green;
		this.blue = colour.blue;
	}
}
