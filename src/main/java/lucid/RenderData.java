/*
 * Static buffers shared by the whole renderer: up to 10000 vertices with their normals, 8000
 * triangles, 5000 depth buckets and the 2x64x16 sample tables. Renderer extends this class to
 * reach them directly.
 */
package lucid;

public class RenderData {
  /**
   * Horizontal screen centre added in projectVertices; IntroEffect overwrites it each frame.
   */
  public static float xOffset = 110;

  public static int   vertexCount;
  public static Vec3[] modelVertices = new Vec3[10000];
  public static Vec3[] viewVertices  = new Vec3[10000];
  public static Vec3[] screenVertices = new Vec3[10000];
  public static Vec3[] modelNormals = new Vec3[10000];
  public static Vec3[] screenNormals = new Vec3[10000];
  public static int  triangleCount;
  public static int[] bucketHeads = new int[5000];
  public static Triangle[] triangles =
    new Triangle[8000];
  public static Vec3[] uvCoords      = new Vec3[8000];
  public static Vec3[] uvScreen      = new Vec3[8000];
  public static int[]       triangleAreas = new int[8000];

  public static Sample[][][] sampleTable =
                  new Sample[2][64][16];
  public static float[][] sampleWeights =
                  new float[2][64];

  /**
   * Must run before any rendering, since the object arrays start out null; the int and float
   * arrays need no filling.
   */
  public static void initArrays() {
    for (int p = 0; p < 2; p++)
      for (int j = 0; j < 64; j++)
        for (int k = 0; k < 16; k++)
          sampleTable[p][j][k] = new Sample();
    for (int i = 0; i < 10000; i++) {
      modelVertices[i] = new Vec3 ();
      viewVertices[i]  = new Vec3 ();
      screenVertices[i] = new Vec3 ();
      modelNormals[i] = new Vec3 ();
      screenNormals[i] = new Vec3 ();
    }
    for (int i = 0; i < 8000; i++) {
      triangles[i] = new Triangle ();
      uvCoords[i]      = new Vec3 ();
      uvScreen[i]      = new Vec3 ();
    }
  }

}
