/*
 * Indexes three shared vertices and links to the next triangle in its depth bucket.
 */
package lucid;

public class Triangle {
  public int vertexA;
  public int vertexB;
  public int vertexC;
  public int nextInBucket;
  public byte flags;
}
