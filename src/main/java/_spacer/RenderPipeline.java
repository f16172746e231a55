/*
 * Drives one frame. render builds the inverse of the viewport's world transform and walks the
 * scene graph with it, and each node's onRender can append triangles to the queue. sortQueue then
 * orders the queued triangles with a radix sort on their maximum depth and calls render on each in
 * that order. The static current and activeCamera fields are how SceneNode reaches this pipeline's
 * queue and camera, and rasterizer is what Camera.project calls. All three therefore point at the
 * latest pipeline built or rendered.
 */
package _spacer;

import _math.Quaternion;
import _math.Vector3;

public class RenderPipeline {
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;
    private float aspect;
    private Viewport viewport;
    private PolygonList queue;
    private Camera camera;
    private Triangle[] bucketA;
    private Triangle[] bucketB;
    private Triangle[] bucketC;
    private Vector3 viewPosition;
    private Quaternion viewRotation;
    public static TriangleClipper rasterizer;
    public static RenderPipeline current;
    public static Camera activeCamera;

    RenderPipeline(int width, int height, int screenWidth, int screenHeight, Viewport viewport) {
        this.width = width;
        this.height = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewport = viewport;
        // Passed to the camera, where it multiplies focalY. For example, 320x240 gives 1.333.
        aspect = (float) screenWidth / (float) screenHeight;
        // At most 10000 triangles can be queued per frame.
        queue = new PolygonList(10000);
        camera = new Camera(this.viewport.getFov(), this.viewport.getNear(), this.viewport.getFar(), aspect);
        activeCamera = camera;
        rasterizer = new TriangleClipper();
        // One slot per byte value. A and B alternate as source and target bucket heads, and C
        // holds each bucket's current tail.
        bucketA = new Triangle[256];
        bucketB = new Triangle[256];
        bucketC = new Triangle[256];
        viewPosition = new Vector3();
        viewRotation = new Quaternion();
    }

    public final PolygonList getQueue() {
        return queue;
    }

    public int getHeight() {
        return screenHeight;
    }

    public int getWidth() {
        return screenWidth;
    }

    void sortQueue() {
        if (queue.size() == 0)
            return;
        queue.linkItems();
        // A key of 16 means two 8-bit passes, first over bits 0-7 and then over bits 8-15. The
        // loop follows next exactly size() times from the sorted head.
        Triangle triangle = radixSort(queue.getItems()[0], 16);
        for (int idx = 0; idx < getQueue().size(); idx++) {
            triangle.render();
            triangle = triangle.next;
        }

    }

    public void render(SceneNode scenenode) {
        queue.clear();
        viewport.accumulatePosition(viewPosition);
        // The viewport's world position is negated and then rotated by the inverted rotation,
        // giving the transform that carries world space into view space.
        viewPosition.negate();
        viewport.accumulateRotation(viewRotation);
        viewRotation.invertInPlace();
        viewPosition.rotate(viewRotation);
        Renderer.canvas.endFrame();
        current = this;
        activeCamera = camera;
        // updateTransform recurses through the whole graph, and each node's onRender may fill the
        // queue that was cleared above.
        scenenode.updateTransform(viewPosition, viewRotation);
        sortQueue();
    }

    // Radix sort of the linked triangle list by depth, 8 bits per pass; on the negated depth unless the canvas is dirty.
    private Triangle radixSort(Triangle triangle, int key) {
        if (Renderer.canvas.isDirty()) {
            for (int idx = 0; idx < 256; idx++) {
                bucketA[idx] = null;
                bucketC[idx] = null;
            }

            Triangle[] sourceBuckets = bucketA;
            Triangle[] targetBuckets = bucketB;
            Triangle triangle1 = triangle;
            while (triangle1 != null) {
                // Items are appended at the bucket tail, so their order within a bucket is kept.
                // The least-significant-first passes depend on that stability.
                int idx = triangle1.getMaxDepth() & 0xff;
                if (bucketC[idx] != null)
                    bucketC[idx].next = triangle1;
                else
                    bucketA[idx] = triangle1;
                bucketC[idx] = triangle1;
                triangle1 = triangle1.next;
                // The successor is saved before the tail's next is cut, so every bucket ends in
                // null.
                bucketC[idx].next = null;
            }

            // With key 16 this loop runs once, at shift 8.
            for (int keyShift = 8; keyShift < key; keyShift += 8) {
                for (int idx = 0; idx < 256; idx++) {
                    bucketB[idx] = null;
                    bucketC[idx] = null;
                }

                for (int idx = 0; idx < 256; idx++) {
                    Triangle triangle2 = sourceBuckets[idx];
                    while (triangle2 != null) {
                        // >> binds tighter than &, so this is (depth >> shift) & 0xff.
                        int key2 = triangle2.getMaxDepth() >> keyShift & 0xff;
                        if (bucketC[key2] != null)
                            bucketC[key2].next = triangle2;
                        else
                            targetBuckets[key2] = triangle2;
                        bucketC[key2] = triangle2;
                        triangle2 = triangle2.next;
                        bucketC[key2].next = null;
                    }
                }

                // The buckets just filled become the source of the next pass and the final
                // concatenation.
                Triangle[] swap = sourceBuckets;
                sourceBuckets = targetBuckets;
                targetBuckets = swap;
            }

            // Concatenates the buckets 0 to 255, giving ascending depth.
            Triangle triangle3 = null;
            for (int idx = 0; idx < 256; idx++) {
                for (Triangle triangle4 = sourceBuckets[idx]; triangle4 != null; triangle4 = triangle4.next) {
                    if (triangle3 != null)
                        triangle3.next = triangle4;
                    else
                        triangle = triangle4;
                    triangle3 = triangle4;
                }
            }

            // triangle3 is non-null here because sortQueue returns early on an empty queue.
            triangle3.next = null;
            return triangle;
        }
        for (int idx = 0; idx < 256; idx++) {
            bucketA[idx] = null;
            bucketC[idx] = null;
        }

        Triangle[] sourceBuckets = bucketA;
        Triangle[] targetBuckets = bucketB;
        Triangle triangle5 = triangle;
        while (triangle5 != null) {
            // Sorting the low 16 bits of the negated depth puts larger depths first. For example,
            // depths 100 and 200 become 65436 and 65336, so 200 comes out ahead.
            int idx = -triangle5.getMaxDepth() & 0xff;
            if (bucketC[idx] != null)
                bucketC[idx].next = triangle5;
            else
                bucketA[idx] = triangle5;
            bucketC[idx] = triangle5;
            triangle5 = triangle5.next;
            bucketC[idx].next = null;
        }

        for (int keyShift = 8; keyShift < key; keyShift += 8) {
            for (int idx = 0; idx < 256; idx++) {
                bucketB[idx] = null;
                bucketC[idx] = null;
            }

            for (int idx = 0; idx < 256; idx++) {

                Triangle triangle6 = sourceBuckets[idx];
                while (triangle6 != null) {
                    int key2 = -triangle6.getMaxDepth() >> keyShift & 0xff;
                    if (bucketC[key2] != null)
                        bucketC[key2].next = triangle6;
                    else
                        targetBuckets[key2] = triangle6;
                    bucketC[key2] = triangle6;
                    triangle6 = triangle6.next;
                    bucketC[key2].next = null;
                }
            }

            Triangle[] swap = sourceBuckets;
            sourceBuckets = targetBuckets;
            targetBuckets = swap;
        }

        Triangle triangle7 = null;
        for (int idx = 0; idx < 256; idx++) {
            for (Triangle triangle9 = sourceBuckets[idx]; triangle9 != null; triangle9 = triangle9.next) {
                if (triangle7 != null)
                    triangle7.next = triangle9;
                else
                    triangle = triangle9;
                triangle7 = triangle9;
            }
        }
        // As above, the queue is non-empty, so triangle7 has been set.
        triangle7.next = null;
        return triangle;
    }
}
