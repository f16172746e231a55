package _spacer;

/**
 * The view node: a position and rotation plus the near and far distances and the field of view
 * (in radians) that the camera is built from.
 */
public class Viewport extends SceneNode {

    private float near;
    private float far;
    private float fov;

    /**
     * No range check is made: near, far and fov are stored exactly as passed.
     */
    public Viewport(float near, float far, float fov) {
        this.near = near;
        this.far = far;
        this.fov = fov;
    }

    public final float getNear() {
        return near;
    }

    public final float getFar() {
        return far;
    }

    public final float getFov() {
        return fov;
    }
}
