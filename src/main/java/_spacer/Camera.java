/*
 * Projects mesh vertices in two steps. First, the inherited matrix maps each vertex's world
 * position to clip space. Then a divide by clip z gives integer screen coordinates and a depth
 * scaled by 65536. Each result is cached on the vertex with a frame stamp checked against the
 * static frameId, so a vertex shared by several triangles is transformed only once per frame.
 * setViewport starts a frame by centring the screen mapping, resetting the matrix and bumping
 * frameId. project must run before projectScreen, because the divide reads the clip position it
 * writes.
 */
package _spacer;

import _math.Matrix4;

public class Camera extends Matrix4 {

    private float nearPlane;
    private float farPlane;
    private float focalX;
    private float focalY;
    private float depthScale;
    private float invDepthRange;
    /**
     * Half the viewport size, set by setViewport with integer division, so a width of 321 gives
     * 160.
     */
    public float centerX;
    public float centerY;
    /**
     * Static, so all cameras share one frame counter.
     */
    public static int frameId = 0;

    /**
     * Depth is scaled by 1/far, so the near plane lies at near/far and the far plane at 1. The far
     * plane of 1 is used in invDepthRange before it is pulled in to 0.95.
     */
    Camera(float fov, float near, float far, float aspectRatio) {
        nearPlane = near / far;
        farPlane = 1.0F;
        // This equals 1/(far*tan(fov/2)) with fov in radians. For example, fov = pi/2 and far =
        // 100 give 1/100 = 0.01.
        focalX = nearPlane / (near * (float) Math.tan(fov / 2.0));
        focalY = focalX * aspectRatio;
        // Equals 1/far, the same factor that scaled near into nearPlane.
        depthScale = nearPlane / near;
        invDepthRange = 1.0F / (farPlane - nearPlane);
        farPlane = 0.95F;
    }

    /**
     * Skips the vertex if it was already transformed this frame, since projectFrame holds the frame
     * stamp.
     */
    public void project(ClipVertex vertex) {
        if (frameId == vertex.projectFrame)
            return;
        vertex.projectFrame = frameId;
        // The position is used as a row vector: row 3 of elements is the translation, and clip z
        // later serves as the divisor.
        vertex.clipPos.x = vertex.worldPos.x * elements[0][0] + vertex.worldPos.y * elements[1][0] + vertex.worldPos.z * elements[2][0] + elements[3][0];
        vertex.clipPos.y = vertex.worldPos.x * elements[0][1] + vertex.worldPos.y * elements[1][1] + vertex.worldPos.z * elements[2][1] + elements[3][1];
        vertex.clipPos.z = vertex.worldPos.x * elements[0][2] + vertex.worldPos.y * elements[1][2] + vertex.worldPos.z * elements[2][2] + elements[3][2];
        RenderPipeline.rasterizer.computeOutcode(vertex);
    }

    public final float getFarPlane() {
        return farPlane;
    }

    public final float getNearPlane() {
        return nearPlane;
    }

    public final float getFocalX() {
        return focalX;
    }

    public final float getFocalY() {
        return focalY;
    }

    public Matrix4 createFrustum() {
        // Hands focalX, focalY and 1/far to the inherited setScale and returns what it returns.
        return setScale(focalX, focalY, depthScale);
    }

    public void projectScreen(ClipVertex vertex) {
        if (frameId == vertex.screenFrame)
            return;
        vertex.screenFrame = frameId;
        float invW = 1.0F / vertex.clipPos.z;
        vertex.weight = invW;
        // Scaling by centerX - 1 maps x in -1..1 to 1..2*centerX-1. For example, with centerX =
        // 160, clip x 0.5 at z 2 gives 0.25*159+160 = 199.75, truncated to 199.
        vertex.screenX = (int) (vertex.clipPos.x * invW * (centerX - 1.0F) + centerX);
        vertex.screenY = (int) (vertex.clipPos.y * invW * (centerY - 1.0F) + centerY);
        // Depth is 0 at z = nearPlane and (1-n)/(1-n)*65536 = 65536 at z = 1.
        vertex.depth = (int) ((1.0F - nearPlane * invW) * invDepthRange * 65536.0F);
    }

    public int depthToBuffer(float f) {
        // Uses the same depth formula as projectScreen, applied to a bare z value.
        return (int) ((1.0F - nearPlane * (1.0F / f)) * invDepthRange * 65536.0F);
    }

    public void setViewport(int width, int height) {
        centerX = width / 2;
        centerY = height / 2;
        super.setIdentity();
        // Invalidates the frame stamps, so every vertex is projected again.
        frameId++;
    }

    /**
     * Does both project steps in one call but only sets projectFrame and skips computeOutcode. A
     * later projectScreen in the same frame will therefore still recompute the screen values.
     */
    public boolean projectChanged(ClipVertex vertex) {
        if (frameId == vertex.projectFrame)
            return false;
        vertex.projectFrame = frameId;
        vertex.clipPos.x = vertex.worldPos.x * elements[0][0] + vertex.worldPos.y * elements[1][0] + vertex.worldPos.z * elements[2][0] + elements[3][0];
        vertex.clipPos.y = vertex.worldPos.x * elements[0][1] + vertex.worldPos.y * elements[1][1] + vertex.worldPos.z * elements[2][1] + elements[3][1];
        vertex.clipPos.z = vertex.worldPos.x * elements[0][2] + vertex.worldPos.y * elements[1][2] + vertex.worldPos.z * elements[2][2] + elements[3][2];
        float f = 1.0F / vertex.clipPos.z;
        vertex.weight = f;
        vertex.screenX = (int) (vertex.clipPos.x * f * (centerX - 1.0F) + centerX);
        vertex.screenY = (int) (vertex.clipPos.y * f * (centerY - 1.0F) + centerY);
        vertex.depth = (int) ((1.0F - nearPlane * f) * invDepthRange * 65536.0F);
        return true;
    }
}
