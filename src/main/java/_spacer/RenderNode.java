/*
 * A scene node that lights triangles. Every RenderNode constructed is pushed onto a static singly
 * linked list starting at head. transformAll uses the list to express each node's position and a
 * rotated up vector relative to a mesh renderer. drawFaces uses it to sum colour into three static
 * accumulators, one per triangle corner, through each attached node's shade, then clamps them and
 * writes them into the triangle's points. The static accumulators and upVector must be created, as
 * Renderer does, before either static method runs.
 */
package _spacer;

import _math.Quaternion;
import _math.Vector3;

public class RenderNode extends SceneNode {

    protected Point3 tint;
    protected RenderNode nextNode;
    protected Vector3 normal;
    protected Vector3 localPosition;
    protected Quaternion tmpRotation;
    private Quaternion localRotation;
    public static RenderNode head;
    protected static Point3 scratchA;
    protected static Point3 scratchB;
    protected static Point3 scratchC;
    protected static Vector3 upVector;

    public RenderNode() {
        tint = new Point3(0.0F, 0.0F, 0.0F);
        localPosition = new Vector3(0.0F, 0.0F, 0.0F);
        normal = new Vector3(0.0F, 0.0F, 0.0F);
        tmpRotation = new Quaternion();
        localRotation = new Quaternion();
        // Pushes at the front, so the list runs from the newest node to the oldest.
        nextNode = head;
        head = this;
    }

    /**
     * Does nothing at this level. drawFaces calls it once per attached node, between resetting and
     * clamping the accumulators.
     */
    public void shade(Triangle triangle) {
    }

    public final RenderNode getNext() {
        return nextNode;
    }

    public static void drawFaces(Triangle triangle) {
        scratchA.reset();
        scratchB.reset();
        scratchC.reset();
        // Only nodes attached to a scene graph contribute.
        for (RenderNode rendernode = head; rendernode != null; rendernode = rendernode.getNext())
            if (rendernode.getParent() != null || rendernode.getFirstChild() != null || rendernode.getPrevSibling() != null || rendernode.getNextSibling() != null)
                rendernode.shade(triangle);

        scratchA.clamp();
        scratchB.clamp();
        scratchC.clamp();
        triangle.points[0].colour.set(scratchA);
        triangle.points[1].colour.set(scratchB);
        triangle.points[2].colour.set(scratchC);
    }

    public static void transformAll(MeshRenderer meshrenderer) {
        for (RenderNode rendernode = head; rendernode != null; rendernode = rendernode.getNext()) {
            meshrenderer.getWorldRotation().divide(rendernode.localRotation);
            // The offset from the mesh to this node is rotated by localRotation before that
            // rotation is multiplied by the node's world rotation further down. Swapping these
            // steps would change the position result.
            rendernode.localPosition.copy(rendernode.getWorldPosition());
            rendernode.localPosition.subtract(meshrenderer.getWorldPosition());
            rendernode.localPosition.rotate(rendernode.localRotation);
            // The normal starts from upVector and is rotated by the combined rotation.
            rendernode.normal.copy(upVector);
            rendernode.localRotation.multiply(rendernode.getWorldRotation());
            rendernode.normal.rotate(rendernode.localRotation);
        }
    }
}
