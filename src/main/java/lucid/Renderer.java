/*
 * Software triangle pipeline over the shared RenderData buffers. toWorldSpace offsets model
 * vertices into viewVertices, projectVertices turns them into screen positions and replaces
 * modelNormals with transformed normals. buildBuckets files triangles by average depth and
 * computes their signed areas, and rasterize walks the buckets to draw each positive-area triangle
 * through the static canvas with backdropImage as texture. These steps must run in that order each
 * frame, as each reads what the one before wrote.
 */
package lucid;

import _spacer.ClipVertex;
import _spacer.MeshPoint;

import dradebex.PixelBuffer;

public class Renderer extends RenderData {
  private int  counterA = 0;
  private int  counterB = 0;
  private Vec3 cursor = new Vec3 ();

  private _spacer.Triangle drawTarget;
  public static dradebex.Renderer canvas;
  public static PixelBuffer backdropImage;

  // Setup triangle array
  public
  Renderer(dradebex.Renderer c)
  {
    // The static canvas is shared by all instances, so the last one constructed sets it;
    // drawTarget is one triangle reused for every draw.
    canvas = c;
    drawTarget = new _spacer.Triangle ();
    for (int i = 0; i < 3; i++) {
      drawTarget.vertices[i]
        = new ClipVertex ();
      drawTarget.points[i]
        = new MeshPoint ();
    }
  }

  /**
   * Skips triangles with a repeated index. A non-zero r swaps the first two vertices, which flips
   * the sign of the area computeFaceAreas later finds and so decides whether rasterize draws it.
   * flags keeps only the low 8 bits of a.
   */
  public
  void addTriangle ( int r, int v1, int v2, int v3, int a )
  {
    // Check for degenerate triangle.
    if ( v1 == v2 || v2 == v3 || v1 == v3 ) return;
    if ( r != 0 )
    {
        triangles[triangleCount].vertexA = v2;
        triangles[triangleCount].vertexB = v1;
    }
    else
    {
        triangles[triangleCount].vertexA = v1;
        triangles[triangleCount].vertexB = v2;
    }
    triangles[triangleCount].vertexC = v3;
    triangles[triangleCount].flags = (byte)a;
    triangleCount++;
  }

  // Convert coordinates to world coordinates.
  public
  void toWorldSpace()
  {
    int i;
    float offsetX = 0;
    float offsetY = -114;
    float offsetZ = -240;
    for(i = 0; i < vertexCount; i++)
    {
        viewVertices[i].posX = modelVertices[i].posX + offsetX;
        viewVertices[i].posY = modelVertices[i].posY + offsetY;
        viewVertices[i].posZ = modelVertices[i].posZ + offsetZ;
    }
  }

  /**
   * Visits buckets from 4999 down to 0, so triangles in lower buckets are drawn later and paint
   * over higher ones; within a bucket the list is followed through nextInBucket until -1.
   */
  public
  void rasterize ( int mode )
  {
    // Iterate thru Z buckets.
    for(int bucket = 4999; bucket >= 0; bucket--) {
      while (bucket > 0 && bucketHeads[bucket] == -1)
        bucket--;
      int j = bucketHeads[bucket];
      while (j != -1 && bucket < 5000) {
        if ( triangleAreas[j] > 0 ) {
          Vec3   p1 = screenVertices[triangles[j].vertexA];
          Vec3   p2 = screenVertices[triangles[j].vertexB];
          Vec3   p3 = screenVertices[triangles[j].vertexC];
          Vec3   n1, n2, n3;

          // Mode non-zero takes texture coordinates from the projected normals, mode 0 from the
          // view-space positions; x and y are shifted by 128 below, so a component of 0 lands on
          // texel 128.
          if ( mode != 0 ) {
            n1 = modelNormals[triangles[j].vertexA];
            n2 = modelNormals[triangles[j].vertexB];
            n3 = modelNormals[triangles[j].vertexC];
          }
          else{
            n1 = viewVertices[triangles[j].vertexA];
            n2 = viewVertices[triangles[j].vertexB];
            n3 = viewVertices[triangles[j].vertexC];
          }

          // Clamping writes back into screenVertices, so a vertex shared by later triangles stays
          // clamped to the 400x225 screen.
          if ( p1.posY < 0 )
            p1.posY = 0;
          else if ( p1.posY >= 225 )
            p1.posY = 224;
          if ( p2.posY < 0 )
            p2.posY = 0;
          else if ( p2.posY >= 225 )
            p2.posY = 224;
          if ( p3.posY < 0 )
            p3.posY = 0;
          else if ( p3.posY >= 225 )
            p3.posY = 224;
          if ( p1.posX < 0 )
            p1.posX = 0;
          else if ( p1.posX >= 400 )
            p1.posX = 399;
          if ( p2.posX < 0 )
            p2.posX = 0;
          else if ( p2.posX >= 400 )
            p2.posX = 399;
          if ( p3.posX < 0 )
            p3.posX = 0;
          else if ( p3.posX >= 400 )
            p3.posX = 399;

          drawTarget.vertices[0].screenX = (int)p1.posX;
          drawTarget.vertices[0].screenY = (int)p1.posY;
          drawTarget.points[0].u = (int)n1.posX+128;
          drawTarget.points[0].v = (int)n1.posY+128;
          drawTarget.vertices[1].screenX = (int)p2.posX;
          drawTarget.vertices[1].screenY = (int)p2.posY;
          drawTarget.points[1].u = (int)n2.posX+128;
          drawTarget.points[1].v = (int)n2.posY+128;
          drawTarget.vertices[2].screenX = (int)p3.posX;
          drawTarget.vertices[2].screenY = (int)p3.posY;
          drawTarget.points[2].u = (int)n3.posX+128;
          drawTarget.points[2].v = (int)n3.posY+128;

          canvas.drawBuffer(drawTarget,backdropImage);
        }
        j = triangles[j].nextInBucket;
      }
    }
  }

  /**
   * For each of 16 columns, picks three rates within 1/16384 of 1. Table 1 starts from identity
   * and rotates by rate × acc per step, acc starting at 3 and shrinking by 0.96 to about 0.23.
   * Table 0 starts from identity at entry 63 and runs backwards with negated angles while acc
   * grows by 1.0416666 per step. Each entry keeps matrix rows 0 and 1.
   */
  public void buildSampleTables () {
    Transform M = new Transform ();
    for (int j = 0; j < 16; j++)
    {
      float rx = 1.0f - (float)
              ((randomUnit()) / 16384.0f);
      float ry = 1.0f - (float)
              ((randomUnit()) / 16384.0f);
      float rz = 1.0f - (float)
              ((randomUnit()) / 16384.0f);
      Transform.setIdentity (M);
      float acc = 3.0f;
      for (int i = 0; i < 64; i++) {
        sampleTable[1][i][j].ox = M.m00;
        sampleTable[1][i][j].oy = M.m01;
        sampleTable[1][i][j].oz = M.m02;
        sampleTable[1][i][j].dx = M.m10;
        sampleTable[1][i][j].dy = M.m11;
        sampleTable[1][i][j].dz = M.m12;
        Transform.rotateX (M, rx * acc);
        Transform.rotateY (M, ry * acc);
        Transform.rotateZ (M, rz * acc);
        if ( i < 63 )
          acc *= 0.96f;
      }
      Transform.setIdentity (M);
      for (int i = 63; i >= 0; i--) {
        sampleTable[0][i][j].ox = M.m00;
        sampleTable[0][i][j].oy = M.m01;
        sampleTable[0][i][j].oz = M.m02;
        sampleTable[0][i][j].dx = M.m10;
        sampleTable[0][i][j].dy = M.m11;
        sampleTable[0][i][j].dz = M.m12;
        Transform.rotateX (M, -rx * acc);
        Transform.rotateY (M, -ry * acc);
        Transform.rotateZ (M, -rz * acc);
        acc *= 1.0416666f;
      }
    }
    // Table 1 weights climb from 0 in steps of 0.07, each 5% smaller (0, 0.07, 0.1365, ...), to
    // about 1.345 at entry 63; table 0 is that last value minus each weight, so it falls from
    // about 1.345 to 0.
    float wt = 0.00f;
    float df = 0.07f;
    int i = 0;
    for (; i < 64; i++) {
      sampleWeights[1][i] = wt;
      wt += df;
      df *= 0.95f;
    }
    float sf = sampleWeights[1][i - 1];
    for (i = 0; i < 64; i++) {
      sampleWeights[0][i] = sf - sampleWeights[1][i];
    }
  }

  /**
   * Stores twice the signed screen area as an int, from the cross product of edges A→B and A→C;
   * e.g. A(0,0), B(10,0), C(0,10) gives 100, while swapping A and B gives -100 and rasterize skips
   * it.
   */
  public void computeFaceAreas () {
    for(int i = 0; i < triangleCount; i++) {
      float u1, u2, v1, v2;
      float u3 = screenVertices[
                      triangles[i].vertexB].posX;
      float v3 = screenVertices[
                      triangles[i].vertexB].posY;
      u1 = u3 - screenVertices[
        triangles[i].vertexA].posX;
      v1 = v3 - screenVertices[
        triangles[i].vertexA].posY;
      u2 = screenVertices[
        triangles[i].vertexC].posX
        - screenVertices[triangles[i].vertexA].posX;
      v2 = screenVertices[
        triangles[i].vertexC].posY
        - screenVertices[triangles[i].vertexA].posY;
      triangleAreas [i] =
        (int) ((u1 * v2) - (v1 * u2));
    }
  }

  /**
   * Heads reset to -1, the end marker rasterize stops on. A bucket is the truncated depth sum
   * divided by 3 plus 250; e.g. depths -100, -100, -103 give -101 + 250 = 149. Triangles outside
   * 0..4999 are never drawn, and each is pushed to the front of its list.
   */
  public void buildBuckets() {
    // Init header array.
    for(int i = 0; i < 5000; i++)
      bucketHeads[i] = -1;
    // Create buckets.
    for(int i = 0; i < triangleCount; i++) {
      int b = (int)(screenVertices[
                    triangles[i].vertexA].posZ + screenVertices[
                      triangles[i].vertexB].posZ + screenVertices[
                        triangles[i].vertexC].posZ) / 3;
      b += 250;
      if( (b >= 0) && (b < 5000) ) {
        triangles[i].nextInBucket = bucketHeads[b];
        bucketHeads[b] = i;
      }
    }
    computeFaceAreas ();
  }

  private final float
  randomUnit()
  {
      return (float)Math.random();
  }

  /**
   * Projects with a fixed scale of 1/600: screen x is viewX × (depth/600 - 1) + xOffset, so viewX
   * 60 at depth -300 with xOffset 200 lands at 110; y is centred on 112 the same way. Normals get
   * the same matrix, translation included, and their z gains a perspective term.
   */
  public void projectVertices(Transform M,
                              float viewDistance) {
    int i;
    for(i = 0; i < vertexCount; i++) {
      // Row 0 gives the horizontal, row 1 the vertical and row 2 the depth.
      float viewX = M.m00 * viewVertices[i].posX +
        M.m01 * viewVertices[i].posY +
        M.m02 * viewVertices[i].posZ + M.m03;
      float viewY = M.m10 * viewVertices[i].posX +
        M.m11 * viewVertices[i].posY +
        M.m12 * viewVertices[i].posZ + M.m13;
      float depth = M.m20 * viewVertices[i].posX +
        M.m21 * viewVertices[i].posY +
        M.m22 * viewVertices[i].posZ + M.m23;
      float normalX = M.m00 * modelNormals[i].posX +
        M.m01 * modelNormals[i].posY +
        M.m02 * modelNormals[i].posZ + M.m03;
      float normalY = M.m10 * modelNormals[i].posX +
        M.m11 * modelNormals[i].posY +
        M.m12 * modelNormals[i].posZ + M.m13;
      float normalZ = M.m20 * modelNormals[i].posX +
        M.m21 * modelNormals[i].posY +
        M.m22 * modelNormals[i].posZ + M.m23;
      float perspX = viewX * 0.0016666667f;
      float perspY = viewY * 0.0016666667f;
      screenVertices[i].posX =
          (perspX * depth - viewX) + xOffset;
      screenVertices[i].posY =
          (perspY * depth - viewY) + 112;
      screenVertices[i].posZ = depth;
      modelNormals[i].posX = normalX;
      modelNormals[i].posY = normalY;
      modelNormals[i].posZ =
          (normalZ + (normalY * perspY)
                  + (normalX * perspX));
    }
  }

}
