package lucid;

public class Particle {
    public int x;
    public int y;
    /**
     * Always allocated with 12 slots.
     */
    public int[] indices;
    public float posX;
    public float posY;
    public float posZ;
    public float velX;
    public float velY;
    public float velZ;

    public Particle() {
        this.indices = new int[12];
    }
}
