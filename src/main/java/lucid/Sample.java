/*
 * Holds rows 0 and 1 of one rotation matrix, as buildSampleTables stores them.
 */
package lucid;

public class Sample {
  public float   ox;
  public float   oy;
  public float   oz;
  public float   dx;
  public float   dy;
  public float   dz;
}
