package _math;

/**
 * OpenGL-like 4x4 matrix.
 */
public class Matrix4
{
	/**
	 * 4x4 element array.
	 */
	public float[][] elements = new float[4][4];
	
	/**
	 * Class-constructor.
	 */
	public Matrix4()
	{
		// A new matrix starts as identity, so the set* methods compose onto it by multiplication
		// rather than replacing it.
		this.setIdentity();
	}
	
	/**
	 * Sets the matrix to the identity matrix.<br>
	 * @pre Needs nothing<br>.
	 * @desc Sets matrix to identity<br>.
	 */
	public void setIdentity()
	{
			// Beginning of first row
		this.elements[0][0] = 1.0f;
		this.elements[0][1] = 0.0f;
		this.elements[0][2] = 0.0f;
		this.elements[0][3] = 0.0f;
		
			// Beginning of second row
		this.elements[1][0] = 0.0f;
		this.elements[1][1] = 1.0f;
		this.elements[1][2] = 0.0f;
		this.elements[1][3] = 0.0f;
		
			// Beginning of third row
		this.elements[2][0] = 0.0f;
		this.elements[2][1] = 0.0f;
		this.elements[2][2] = 1.0f;
		this.elements[2][3] = 0.0f;
		
			// Beginning of fourth row
		this.elements[3][0] = 0.0f;
		this.elements[3][1] = 0.0f;
		this.elements[3][2] = 0.0f;
		this.elements[3][3] = 1.0f;
	}
	
	/**
	 * Sets the current matrix from another matrix.<br>
	 * @param m <b>Matrix4</b>: Matrix to copy to current matrix<br>.
	 * @pre Needs a filled matrix<br>.
	 * @post <b>this</b>: Matrix filled with values of other matrix<br>.
	 */
	public void set(Matrix4 m)
	{
		// Copies values only; the two matrices do not share rows afterwards.
		for (int row = 0; row < 4; ++row)
			for (int column = 0; column < 4; ++column)
				this.elements[row][column] = m.elements[row][column];
	}
	
	/**
	 * Multiplies two matrices.<br>
	 * @param m <b>Matrix4</b>: Matrix to multiply by<br>.
	 * @pre Needs a filled matrix<br>.
	 * @post <b>this</b>: contains the result<br>.
	 * @note Uses scratch buffer scratchB.
	 */
	public Matrix4 multiply(Matrix4 m)
	{
		// Writes into the static scratchB first, because m may be this and the product must not
		// overwrite its inputs mid-loop.
		for (int row = 0; row < 4; ++row)
		{
			for (int column = 0; column < 4; ++column)
				scratchB.elements[row][column] = this.elements[row][0] * m.elements[0][column] + this.elements[row][1] * m.elements[1][column] + this.elements[row][2] * m.elements[2][column] + this.elements[row][3] * m.elements[3][column];
		}
		// scratchB is shared by all matrices, so this method must not run on two threads at once.
		this.set(scratchB);
		return this;
	}
	
	/**
	 * Sets the rotation, using the x, y, z and w of the quaternion parameter.<br>
	 * @param q <b>Quaternion</b>: Quaternion whose x, y, z, and w values to use<br>.
	 * @pre Needs filled quaternion<br>.
	 * @post <b>this</b>: rotation set<br>.
	 * @note Uses scratch buffers: scratchA.
	 */
	public Matrix4 setRotation(Quaternion q)
	{
		// Standard unit-quaternion-to-matrix terms; a non-unit q also scales the result.
		float tmpXX = 2.0f * q.x * q.x;
		float tmpYY = 2.0f * q.y * q.y;
		float tmpZZ = 2.0f * q.z * q.z;
		float tmpXY = 2.0f * q.x * q.y;
		float tmpXZ = 2.0f * q.x * q.z;
		float tmpXW = 2.0f * q.x * q.w;
		float tmpYZ = 2.0f * q.y * q.z;
		float tmpYW = 2.0f * q.y * q.w;
		float tmpZW = 2.0f * q.z * q.w;
		scratchA.setIdentity();
		scratchA.elements[0][0] = 1.0f - tmpYY - tmpZZ;
		scratchA.elements[0][1] = tmpXY + tmpZW;
		scratchA.elements[0][2] = tmpXZ - tmpYW;
		scratchA.elements[1][0] = tmpXY - tmpZW;
		scratchA.elements[1][1] = 1.0f - tmpXX - tmpZZ;
		scratchA.elements[1][2] = tmpYZ + tmpXW;
		scratchA.elements[2][0] = tmpXZ + tmpYW;
		scratchA.elements[2][1] = tmpYZ - tmpXW;
		scratchA.elements[2][2] = 1.0f - tmpXX - tmpYY;
		// Post-multiplies, so this rotation composes with whatever the matrix already holds
		// instead of resetting it.
		this.multiply(scratchA);
		return this;
	}
	
	/**
	 * Sets the transform's scale, using the x, y and z parameters.<br>
	 * @param sx <b>float</b>: x-value of scale<br>.
	 * @param sy <b>float</b>: y-value of scale<br>.
	 * @param sz <b>float</b>: z-value of scale<br>.
	 * @pre Needs a matrix<br>.
	 * @post <b>this</b>: filled with new scale setting<br>.
	 * @note Uses scratch buffer scratchA.
	 */
	public Matrix4 setScale(float sx, float sy, float sz)
	{
		// Like the other set* methods, this multiplies onto the current matrix instead of
		// replacing the scale.
		this.scratchA.setIdentity();
		this.scratchA.elements[0][0] = sx;
		this.scratchA.elements[1][1] = sy;
		this.scratchA.elements[2][2] = sz;
		this.multiply(this.scratchA);
		return this;
	}
	
	/**
	 * Sets the translation, using the x, y and z of the vector3 parameter.<br>
	 * @param translation <b>Vector3</b>: containing x, y and z translation values<br>.
	 * @pre Requires a matrix<br>.
	 * @post <b>this</b>: filled with new transform<br>.
	 */
	public Matrix4 setTranslation(Vector3 translation)
	{
		this.scratchA.setIdentity();
		// Translation goes in row 3 to match the row-vector convention of Vector3.transform.
		this.scratchA.elements[3][0] = translation.x;
		this.scratchA.elements[3][1] = translation.y;
		this.scratchA.elements[3][2] = translation.z;
		this.multiply(this.scratchA);
		return this;
	}
	
	/**
	 * Temporary matrices.
	 */
	private static Matrix4 scratchA = new Matrix4(), scratchB = new Matrix4();
}
