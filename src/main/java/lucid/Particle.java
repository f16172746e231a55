/*
 * Public-field holder for a value and its saved copy, a 3D position, a gradient and twelve vertex
 * ids.
 */
package lucid;

public class Particle {
    public int value;
    public int savedValue;
    public int[] vertexIds;
    public float x;
    public float y;
    public float z;
    public float gradX;
    public float gradY;
    public float gradZ;

    public Particle() {
        this.vertexIds = new int[12];
    }
}
