package lucid;

/**
  * Metaball blob of WaterSurface.
  */
public class Rect {
  /**
   * Radius (negative to carve into the field) and centre.
   */
  public float radius;
  public float x;
  public float y;
  public float z;
}
