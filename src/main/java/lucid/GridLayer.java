package lucid;

/**
 * One 15x15 layer of grid points, indexed [col][row].
 */
public class GridLayer {
  public Particle[][] cells = new Particle[15][15];

  public GridLayer() {
    // Every cell gets its own Particle, so no cell is ever null or shared with another.
    for (int col = 0; col < 15; col++)
      for (int row = 0; row < 15; row++)
        cells[col][row] = new Particle ();
  }
}
