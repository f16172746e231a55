/*
 * Double-precision 4x4 matrix in row-vector layout, with translation in row 3, which Camera2 uses
 * to build its view matrix. Each operation edits M in place, so setIdentity must come first when
 * starting a fresh matrix.
 */
package lucid;

/**
  * 4x4 matrix math.
  */
public final class Matrix4 {
  public double M[][] = new double[4][4];

  /**
    * Identity matrix.
    */
  public final void setIdentity () {
    clear ();
    for (int i = 0; i < 4; i++)
      M[i][i] = 1;
  }

  /**
    * Translate matrix.
    */
  public final void translate(double dx, double dy,
                              double dz) {
    // On an identity matrix this yields a translation by (-dx, -dy, -dz).
    M[3][0] -= dx; M[3][1] -= dy; M[3][2] -= dz;
  }

  /**
    * Matrix multiply M = A * B
    */
  public final void multiply(Matrix4 A, Matrix4 B) {
    // Each entry is row i of A dotted with column j of B.
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++) {
        M[i][j] = 0;
        for (int k = 0; k < 4; k++)
          M[i][j] += A.M[i][k] * B.M[k][j];
      }
  }

  /**
    * Rotate about x axis.
    */
  public final void rotateX(double theta) {
    Matrix4 Rx = new Matrix4 ();
    Rx.setIdentity ();
    double SIN = Math.sin (theta);
    double COS = Math.cos (theta);
    // Mixing columns 1 and 2 of each row post-multiplies by the rotation, so it acts after
    // whatever M already does to a row vector.
    for (int i = 0; i < 4; i++) {
      double Y = M[i][1] * COS - M[i][2] * SIN;
      double Z = M[i][1] * SIN + M[i][2] * COS;
      M[i][1]  = Y;
      M[i][2]  = Z;
    }
  }

  /**
    * Rotate about y axis.
    */
  public final void rotateY(double theta) {
    double SIN = Math.sin (theta);
    double COS = Math.cos (theta);
    for (int i = 0; i < 4; i++) {
      double X = M[i][0] * COS - M[i][2] * SIN;
      double Z = M[i][0] * SIN + M[i][2] * COS;
      M[i][0]  = X;
      M[i][2]  = Z;
    }
  }

  /**
    * Rotate about z axis.
    */
  public final void rotateZ(double theta) {
    double SIN = Math.sin (theta);
    double COS = Math.cos (theta);
    for (int i = 0; i < 4; i++) {
      double X = M[i][0] * COS - M[i][1] * SIN;
      double Y = M[i][0] * SIN + M[i][1] * COS;
      M[i][0]  = X;
      M[i][1]  = Y;
    }
  }

  public final void clear () {
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        M[i][j] = 0;
  }

}
