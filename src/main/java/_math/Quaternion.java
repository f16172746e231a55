package _math;

/**
 * Quaternion.
 */
public class Quaternion
{
	/**
	 * X-component.
	 */
	public float x;
	
	/**
	 * Y-component.
	 */
	public float y;
	
	/**
	 * Z-component.
	 */
	public float z = 0.0f;
	
	/**
	 * W-component.
	 */
	public float w;
	
	/**
	 * Temporary Quaternion.
	 */
	private static Quaternion tmpQuat = new Quaternion(1);
	
	/**
	 * Temporary Vector3.
	 */
	private static Vector3 tmpVec = new Vector3(1);
	
	/**
	 * Class-constructor.
	 */
	public Quaternion()
	{
		this.x = this.y = 0.0f;
		this.w = 1.0f;
	}
	
	/**
	 * Class-constructor.
	 * Used for temporary instances.
	 */
	private Quaternion(int i)
	{
		// z keeps its field initializer of 0, so this is the identity rotation (0, 0, 0, 1).
		this.x = this.y = 0.0f;
		this.w = 1.0f;
	}
	
	/**
	 * Stores the inverse of the current Quaternion in another Quaternion.<br>
	 * @param q <b>Quaternion</b>: quaternion to receive the result<br>
	 * @pre Needs filled quaternion<br>
	 * @post <b>q</b> contains the result<br>
	 */
	public Quaternion divide(Quaternion q)
	{
		q.set(this);
		q.invertInPlace();
		return q;
	}
	
	/**
	 * Inverts the current Quaternion.<br>
	 * @pre Needs filled quaternion<br>
	 * @post Quaternion is inverted<br>
	 * <br>
	 * @note This uses the reference {@link #tmpQuat}<br>
	 */
	public Quaternion inverse()
	{
		// The result is a shared static instance; it is overwritten by the next inverse() call on
		// any quaternion, so copy it if it must be kept.
		tmpQuat.set(this);
		tmpQuat.invertInPlace();
		return tmpQuat;
	}
	
	/**
	 * Computes the length of the quaternion, squared.<br>
	 * @return <b>float</b>: squared quaternion length<br>
	 * @pre Needs filled quaternion<br>
	 */
	public float lengthSquared()
	{
		return this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w;
	}
	
	/**
	 * Sets the current Quaternion from the given Quaternion.<br>
	 * @param q <b>Quaternion</b>: quaternion to get values from<br>
	 * @pre Needs filled quaternion<br>
	 * @post <b>this</b>: filled with the values from <b>q</b><br>
	 */
	public void set(Quaternion q)
	{
		this.x = q.x;
		this.y = q.y;
		this.z = q.z;
		this.w = q.w;
	}
	
	/**
	 * Sets the w-component to 0, and the x, y, and z-components to those of the given vector.<br>
	 * @param v <b>Vector3</b>: vector to compute values from<br>
	 * @pre Needs filled vector<br>
	 * @post <b>this</b>: w is 0, x, y, and z are copies of <b>v</b>'s components<br>
	 */
	public void setFromVector3(Vector3 v)
	{
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
		this.w = 0.0f;
	}
	
	/**
	 * Sets the axis and angle of rotation for the quaternion.<br>
	 * @param axis <b>Vector3</b>: axis to rotate about<br>
	 * @param angle <b>float</b>: magnitude of rotation (radians)<br>
	 * @pre Requires filled quaternion<br>
	 * @post <b>this</b>: axis, angle is set<br>
	 */
	public void setAxisAngle(Vector3 axis, float angle)
	{
		float tmpHalfAngle;
		// Angles outside [0, 2π) are wrapped first: for example, -π/2 becomes a fraction of 0.75
		// and a half angle of 0.75π.
		if(angle < 0.0 || angle >= Math.PI * 2.0)
		{
			float tmpAngle = angle / 6.2831855f;
			tmpAngle -= Math.floor(tmpAngle);
			tmpHalfAngle = tmpAngle * 3.1415927f;
		}
		else
			tmpHalfAngle = 0.5f * angle;
		float tmpSine = (float)Math.sin(tmpHalfAngle);
		this.x = tmpSine * axis.x;
		this.y = tmpSine * axis.y;
		this.z = tmpSine * axis.z;
		this.w = (float)Math.cos(tmpHalfAngle);
	}
	
	/**
	 * Inverts the current Quaternion in-place.<br>
	 * @pre Needs filled quaternion<br>
	 * @post <b>this</b>: filled with inverted values<br>
	 */
	public Quaternion invertInPlace()
	{
		// A zero-length quaternion gives an infinite factor and NaN components; unit quaternions
		// reduce to the conjugate.
		float tmpDot = 1.0f / this.lengthSquared();
		this.x = -this.x * tmpDot;
		this.y = -this.y * tmpDot;
		this.z = -this.z * tmpDot;
		this.w *= tmpDot;
		return this;
	}
	
	/**
	 * Multiplies the current Quaternion by another.<br>
	 * @param q <b>Quaternion</b>: quaternion to multiply by<br>
	 * @pre Needs filled quaternion<br>
	 * @post <b>this</b>: multiplied by <b>q</b><br>
	 */
	public Quaternion multiply(Quaternion q)
	{
		// Temporaries hold the new x, y and z while w is computed from the old components.
		float tmpX = q.x * this.w + q.y * this.z - q.z * this.y + q.w * this.x;
		float tmpY = -q.x * this.z + q.y * this.w + q.z * this.x + q.w * this.y;
		float tmpZ = q.x * this.y - q.y * this.x + q.z * this.w + q.w * this.z;
		this.w = -q.x * this.x - q.y * this.y - q.z * this.z + q.w * this.w;
		this.x = tmpX;
		this.y = tmpY;
		this.z = tmpZ;
		return this;
	}
}
