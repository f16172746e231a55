package lucid;

/**
  * Rectangle structure.
  */
public class Rect {
  /**
   * Bounds stored as floats; callers decide whether max is inclusive.
   */
  public float minX;
  public float minY;
  public float maxX;
  public float maxY;
}
