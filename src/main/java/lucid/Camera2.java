/*
 * Builds a view matrix for a camera from an eye point (from), a target point (to) and a roll angle
 * in degrees. computeView flips the Y of both points and derives a heading from the X/Z offset. It
 * then derives an elevation with angleOf and writes a translate-then-rotate product into the
 * caller's Matrix4.
 */
package lucid;

public class Camera2
{
	private static double  QUARTER_PI    = 0.7853981;
	private static double  HALF_PI       = 1.5707963;
	private static double  THREE_QUARTER_PI = 2.3561945;
	private static double  PI         = 3.1415927;
	private static double  FIVE_QUARTER_PI  = 3.9269908;
	private static double  THREE_HALF_PI   = 4.712389;
	private static double  SEVEN_QUARTER_PI = 5.4977871;
	private static double  TWO_PI      = 6.2831853;

	private static double  RAD_TO_DEG    = 57.29578;

	public double   fromX;
	public double   fromY;
	public double   fromZ = 0.0;
	public double   toX;
	public double   toY;
	public double   toZ;
	public double   roll;

	public Camera2()
	{
		fromY     = 0.0;
		fromX     = 0.0;
		toZ     = 0.0;
		toY     = 0.0;
		toX     = 0.0;

		roll     = 0.0;
	}

	public void computeView(Matrix4 view)
	{
		double  absX = fromX;
		double  absY = -fromY;
		double  absZ = fromZ;
		double  targX = toX;
		double  targY = -toY;
		double  targZ = toZ;

		double  relX = targX - absX;
		double  relY = targY - absY;
		double  relZ = targZ - absZ;

		// Zero components are nudged to 1e-9 so the heading call to angleOf never sees an exact
		// zero on either axis.
		if(relX == 0)
			relX = 0.000000001;

		if(relZ == 0)
			relZ = 0.000000001;

		if(relY == 0)
			relY = 0.000000001;

		double  tempY = angleOf(relX,relZ);
		// Rotating (relX, relZ) by -tempY turns it into its horizontal length, so this is the
		// elevation angle; e.g. rel (3, 4, 4) gives length 5 and elevation atan(4/5).
		double  tempZ = angleOf(((Math.cos(TWO_PI - tempY) * relX) - (Math.sin(TWO_PI - tempY) * relZ)), relY);

		double  angleY = (tempY * RAD_TO_DEG) - 90.0;
		double  angleZ = (tempZ * RAD_TO_DEG);

		// The heading becomes 90° minus tempY, back in radians; e.g. a target straight along +X
		// gives tempY ≈ 0 and a Y rotation of π/2.
		double  radAngleY = (-angleY/RAD_TO_DEG);
		double  radAngleZ = (-angleZ/RAD_TO_DEG);
		double  radAngleX = (roll/RAD_TO_DEG);

		Matrix4		trans = new Matrix4 ();
		Matrix4		rot = new Matrix4 ();
		rot.setIdentity ();
		trans.setIdentity ();
		// translate subtracts, so this moves the eye point to the origin.
		trans.translate (absX, absY, absZ);
		rot.rotateY (radAngleY);
		rot.rotateX (radAngleZ);
		rot.rotateZ (radAngleX);
		view.multiply (trans, rot);
	}

	// Angle of the vector (deltaX, deltaY), normalized to [0, TWO_PI).
	private double angleOf(double deltaX, double deltaY)
	{
		double  angle;
		if(deltaX == 0)
		{
			if(deltaY == 0)
				return 0;

			if(deltaY < 0)
				return THREE_HALF_PI;

			return HALF_PI;
		}
		else if(deltaY == 0)
		{
			if(deltaX < 0)
				return PI;

			return 0;
		}

		angle = Math.atan(deltaY / deltaX);
		if(deltaX < 0)
			angle = angle + PI;

		while(angle < 0)
			angle = angle + TWO_PI;

		while(angle >= TWO_PI)
			angle = angle - TWO_PI;

		return(angle);
	}
}
