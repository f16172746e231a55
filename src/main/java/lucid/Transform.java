/*
 * Single-precision 4x4 matrix that projectVertices applies to column vectors, with translation in
 * column 3. Each rotate builds a fresh rotation matrix, post-multiplies with multiply and copies
 * the product back, so calls compose on the right in call order. fromEuler resets to identity
 * first, so it needs no prior setup.
 */
package lucid;

/**
  * 4x4 homogenous transformation structure.
  */
public class Transform {
  public float m00, m01, m02, m03,
         m10, m11, m12, m13,
         m20, m21, m22, m23,
         m30, m31, m32, m33;

  /**
   * Copies all 16 entries; the rotate methods use this to write a product back into the matrix
   * passed in.
   */
  public
  void copyFrom (Transform that)
  {
    m00 = that.m00; m01 = that.m01;
    m02 = that.m02; m03 = that.m03;
    m10 = that.m10; m11 = that.m11;
    m12 = that.m12; m13 = that.m13;
    m20 = that.m20; m21 = that.m21;
    m22 = that.m22; m23 = that.m23;
    m30 = that.m30; m31 = that.m31;
    m32 = that.m32; m33 = that.m33;
  }

  /**
    * Builds a transformation from euler angles.
    * Rotates x, then y, then z.
    */
  static public
  void fromEuler ( Transform M,
                   float xAngle, float yAngle,
                   float zAngle)
  {
    // Ends with M equal to Rx · Ry · Rz, whatever M held before.
    setIdentity(M);
    rotateX (M, xAngle);
    rotateY (M, yAngle);
    rotateZ (M, zAngle);
  }

  /**
    * Matrix multiply C = A * B
    */
  static public
  Transform multiply (Transform A,
                      Transform B)
  {
    // Returns a new matrix each call, so A or B may be the matrix later overwritten with the
    // result.
    Transform C = new Transform ();
    C.m00 = A.m00 * B.m00 + A.m01 * B.m10
            + A.m02 * B.m20 + A.m03 * B.m30;
    C.m01 = A.m00 * B.m01 + A.m01 * B.m11
            + A.m02 * B.m21 + A.m03 * B.m31;
    C.m02 = A.m00 * B.m02 + A.m01 * B.m12
            + A.m02 * B.m22 + A.m03 * B.m32;
    C.m03 = A.m00 * B.m03 + A.m01 * B.m13
            + A.m02 * B.m23 + A.m03 * B.m33;
    C.m10 = A.m10 * B.m00 + A.m11 * B.m10
            + A.m12 * B.m20 + A.m13 * B.m30;
    C.m11 = A.m10 * B.m01 + A.m11 * B.m11
            + A.m12 * B.m21 + A.m13 * B.m31;
    C.m12 = A.m10 * B.m02 + A.m11 * B.m12
            + A.m12 * B.m22 + A.m13 * B.m32;
    C.m13 = A.m10 * B.m03 + A.m11 * B.m13
            + A.m12 * B.m23 + A.m13 * B.m33;
    C.m20 = A.m20 * B.m00 + A.m21 * B.m10
            + A.m22 * B.m20 + A.m23 * B.m30;
    C.m21 = A.m20 * B.m01 + A.m21 * B.m11
            + A.m22 * B.m21 + A.m23 * B.m31;
    C.m22 = A.m20 * B.m02 + A.m21 * B.m12
            + A.m22 * B.m22 + A.m23 * B.m32;
    C.m23 = A.m20 * B.m03 + A.m21 * B.m13
            + A.m22 * B.m23 + A.m23 * B.m33;
    C.m30 = A.m30 * B.m00 + A.m31 * B.m10
            + A.m32 * B.m20 + A.m33 * B.m30;
    C.m31 = A.m30 * B.m01 + A.m31 * B.m11
            + A.m32 * B.m21 + A.m33 * B.m31;
    C.m32 = A.m30 * B.m02 + A.m31 * B.m12
            + A.m32 * B.m22 + A.m33 * B.m32;
    C.m33 = A.m30 * B.m03 + A.m31 * B.m13
            + A.m32 * B.m23 + A.m33 * B.m33;
    return C;
  }

  static public
  void setIdentity (Transform m)
  {
    m.m00 = 1.0f; m.m01 = 0.0f;
    m.m02 = 0.0f; m.m03 = 0.0f;
    m.m10 = 0.0f; m.m11 = 1.0f;
    m.m12 = 0.0f; m.m13 = 0.0f;
    m.m20 = 0.0f; m.m21 = 0.0f;
    m.m22 = 1.0f; m.m23 = 0.0f;
    m.m30 = 0.0f; m.m31 = 0.0f;
    m.m32 = 0.0f; m.m33 = 1.0f;
  }

  // Rotate about x axis.
  static public
  void rotateX (Transform m, float a) {
    // The column vector (0, 1, 0) goes to (0, cos a, sin a).
    Transform Rx = new Transform ();
    setIdentity (Rx);
    Rx.m11 = (float) Math.cos (a);
    Rx.m12 = (float) -Math.sin (a);
    Rx.m21 = (float) Math.sin (a);
    Rx.m22 = (float) Math.cos (a);
    m.copyFrom (multiply (m, Rx));
  }

  // Rotate about y axis.
  static public
  void rotateY (Transform m, float a) {
    // Sine sits in m02 and its negation in m20, so the column vector (1, 0, 0) goes to (cos a, 0,
    // -sin a).
    Transform Ry = new Transform ();
    setIdentity (Ry);
    Ry.m22 = (float) Math.cos (a);
    Ry.m20 = (float) -Math.sin (a);
    Ry.m02 = (float) Math.sin (a);
    Ry.m00 = (float) Math.cos (a);
    m.copyFrom (multiply (m, Ry));
  }

  // Rotate about z axis.
  static public
  void rotateZ (Transform m, float a) {
    // E.g. a = π/2 gives m00 ≈ 0, m01 = -1, m10 = 1, so the column vector (1, 0, 0) becomes (0, 1,
    // 0).
    Transform Rz = new Transform ();
    setIdentity (Rz);
    Rz.m00 = (float) Math.cos (a);
    Rz.m01 = (float) -Math.sin (a);
    Rz.m10 = (float) Math.sin (a);
    Rz.m11 = (float) Math.cos (a);
    m.copyFrom (multiply (m, Rz));
  }
}
