package _math;

/**
 * OpenGL-like 3d-vector.<br>
 * Used to represent visible 3d-points, their positions, normals, etc. in 3d-space.
 */
public class Vector3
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
	public float z;
	
	/**
	 * Temporary quaternion.
	 */
	private static Quaternion tmpQuaternion = new Quaternion();
	
	/**
	 * Class-constructor.<br>
	 * Requires nothing<br>
	 * @post Filled with values <b>0</b><br>
	 */
	public Vector3()
	{
		this.x = 0.0f;
		this.y = 0.0f;
		this.z = 0.0f;
	}
	
	/**
	 * Class-constructor.
	 * Fills the vector with the given values<br>
	 * @param nX <b>float</b>: x-component<br>
	 * @param nY <b>float</b>: y-component<br>
	 * @param nZ <b>float</b>: z-component<br>
	 * @post Filled with the given parameters<br>
	 */
	public Vector3(float nX, float nY, float nZ)
	{
		this.x = nX;
		this.y = nY;
		this.z = nZ;
	}
	
	/**
	 * Class-constructor.<br>
	 * Requires nothing.<br>
	 * @post Filled with values <b>0</b><br>
	 * Used for temporary instances.
	 */
	protected Vector3(int i)
	{
		this.x = this.y = this.z = 0.0f;
	}
	
	/**
	 * Adds the given Vector3 to the current Vector3.<br>
	 * @param vector <b>Vector3</b>: vector to add<br>
	 * @pre Needs to be filled with values<br>
	 * @post <b>this</b>: filled with values<br>
	 */
	public Vector3 add(Vector3 vector)
	{
		this.x += vector.x;
		this.y += vector.y;
		this.z += vector.z;
		return this;
	}
	
	/**
	 * Computes the cross-product of this vector and the given vector.<br>
	 * @param vector <b>Vector3</b>: vector to compute cross-product with<br>
	 * @pre Needs to be filled with values<br>
	 * @post <b>this</b>: filled with values<br>
	 */
	public Vector3 cross(Vector3 vector)
	{
		// Temporaries are needed because x and y are read again when computing z; writing them
		// first would corrupt the result.
		float tmpX = this.y * vector.z - this.z * vector.y;
		float tmpY = this.z * vector.x - this.x * vector.z;
		this.z = this.x * vector.y - this.y * vector.x;
		this.x = tmpX;
		this.y = tmpY;
		return this;
	}
	
	/**
	 * Returns the length of the current Vector3.<br>
	 * @return <b>float</b>: magnitude of the vector<br>
	 * @pre Requires a filled vector<br>
	 */
	public float length()
	{
		return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}
	
	/**
	 * Sets the current vector with the given values.<br>
	 * @param nX <b>float</b>: x-component<br>
	 * @param nY <b>float</b>: y-component<br>
	 * @param nZ <b>float</b>: z-component<br>
	 * @post <b>this</b>: filled with values<br>
	 */
	public void set(float nX, float nY, float nZ)
	{
		this.x = nX;
		this.y = nY;
		this.z = nZ;
	}
	
	/**
	 * Sets the vector-component values from the given Quaternion.<br>
	 * @param q <b>Quaternion</b>: quaternion to copy values<br>
	 * @pre Needs to be filled<br>
	 * @post <b>this</b>: x, y, and z distances copied from the quaternion<br>
	 */
	public void setFromQuaternion(Quaternion q)
	{
		this.x = q.x;
		this.y = q.y;
		this.z = q.z;
	}
	
	/**
	 * Copies another vector's values into the current vector.<br>
	 * @param vector <b>Vector3</b>: vector to copy values<br>
	 * @pre Needs to be filled<br>
	 * @post <b>this</b>: x, y, and z values are the same as <b>vector</b><br>
	 */
	public void copy(Vector3 vector)
	{
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}
	
	/**
	 * Inverts the current vector.<br>
	 * @pre Requires filled vector<br>
	 * @post Vector is inverted<br>
	 */
	public Vector3 negate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
		return this;
	}
	
	/**
	 * Rotates the current vector by the given Quaternion.<br>
	 * @param q <b>Quaternion</b>: quaternion to rotate vector by<br>
	 * @pre Needs filled vector<br>
	 * @post <b>this</b>: vector rotated by the given quaternion<br>
	 */
	public Vector3 rotate(Quaternion q)
	{
		// Uses the shared static quaternion, so concurrent calls from several threads would
		// overwrite each other's state.
		tmpQuaternion.setFromVector3(this);
		tmpQuaternion.multiply(q);
		// q.inverse() returns the shared scratch quaternion of the Quaternion class, so the
		// product is read before any further inverse call.
		this.setFromQuaternion(q.inverse().multiply(tmpQuaternion));
		return this;
	}
	
	/**
	 * Transforms the current vector by the given Matrix4.<br>
	 * @param m <b>Matrix4</b>: matrix to transform vector by<br>
	 * @pre Needs filled vector<br>
	 * @post <b>this</b>: vector transformed by the given matrix<br>
	 */
	public Vector3 transform(Matrix4 m)
	{
		// All three results are computed before any component is written, because each formula
		// reads the original x, y and z.
		float tmpX = 0.0f;
		float tmpY = 0.0f;
		float tmpZ = 0.0f;
		// Row-vector convention with an implied w of 1; row 3 holds the translation and column 3
		// is ignored.
		tmpX = this.x * m.elements[0][0] + this.y * m.elements[1][0] + this.z * m.elements[2][0] + m.elements[3][0];
		tmpY = this.x * m.elements[0][1] + this.y * m.elements[1][1] + this.z * m.elements[2][1] + m.elements[3][1];
		tmpZ = this.x * m.elements[0][2] + this.y * m.elements[1][2] + this.z * m.elements[2][2] + m.elements[3][2];
		this.x = tmpX;
		this.y = tmpY;
		this.z = tmpZ;
		return this;
	}
	
	/**
	 * Normalizes the current vector.<br>
	 * @pre Needs filled vector<br>
	 * @post <b>this</b>: filled with values with a length of <b>1</b><br>
	 */
	public Vector3 normalize()
	{
		// A zero-length vector stays zero instead of dividing by zero and producing NaN.
		float tmpLength = this.length();
		if (tmpLength == 0.0f)
		{
			this.x = this.y = this.z = 0.0f;
		}
		else
		{
			this.x /= tmpLength;
			this.y /= tmpLength;
			this.z /= tmpLength;
		}
		return this;
	}
	
	/**
	 * Subtracts another vector from this vector.<br>
	 * @param vector <b>Vector3</b>: vector to subtract<br>
	 * @pre Needs to be filled<br>
	 * @post <b>this</b>: filled with values<br>
	 */
	public Vector3 subtract(Vector3 vector)
	{
		this.x -= vector.x;
		this.y -= vector.y;
		this.z -= vector.z;
		return this;
	}
}
