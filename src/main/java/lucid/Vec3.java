/*
 * Mutable float triple used for positions, normals and texture coordinates alike.
 */
package lucid;

public class Vec3 {
  public float posX;
  public float posY;
  public float posZ;
}
