package lucid;

/**
 * A view ray: from and to are set by the caller, computeDir derives the ray's origin pos and its
 * direction dir (to minus from, not normalised).
 */
public class Camera
{
	/**
	 * Three doubles for one point or direction.
	 */
	public static class Point
	{
		public double	posX;
		public double	posY;
		public double	posZ;
	}

	public Point	from = new Point();
	public Point	to = new Point();
	public Point	pos = new Point();
	public Point	dir = new Point();

	/**
	 * Call after setting from and to. dir keeps the full length, so from (0,0,0) to (3,4,0) gives
	 * dir (3,4,0).
	 */
	public void computeDir()
	{
		pos.posX = from.posX;
		pos.posY = from.posY;
		pos.posZ = from.posZ;

		dir.posX = to.posX - from.posX;
		dir.posY = to.posY - from.posY;
		dir.posZ = to.posZ - from.posZ;
	}
}
