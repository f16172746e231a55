/*
 * A scene graph node with a local position and rotation. Its children form a doubly linked list
 * through firstChild, nextSibling and prevSibling. updateTransform works top-down, composing each
 * node's world transform from the frame passed in and then recursing. accumulatePosition and
 * accumulateRotation instead walk upward through the parents to build a node's transform relative
 * to the root. Every node's onRender hook runs after all of its descendants, using the pipeline
 * and camera that RenderPipeline.render has made current.
 */
package _spacer;

import _math.Quaternion;
import _math.Vector3;

public class SceneNode {

    protected Vector3 position;
    protected Quaternion rotation;
    protected Vector3 worldPosition;
    protected Quaternion worldRotation;
    private SceneNode parent;
    private SceneNode firstChild;
    private SceneNode nextSibling;
    private SceneNode prevSibling;

    public SceneNode() {
        position = new Vector3();
        rotation = new Quaternion();
        worldPosition = new Vector3();
        worldRotation = new Quaternion();
        parent = null;
        firstChild = null;
        nextSibling = null;
        prevSibling = null;
    }

    public SceneNode(Vector3 vector3, Quaternion quaternion) {
        position = new Vector3();
        rotation = new Quaternion();
        worldPosition = new Vector3();
        worldRotation = new Quaternion();
        position.copy(vector3);
        rotation.set(quaternion);
        parent = null;
        firstChild = null;
        nextSibling = null;
        prevSibling = null;
    }

    public void addChild(SceneNode scenenode) {
        // Detaching first unlinks the node from any previous parent. The node is then pushed to
        // the front, so children iterate from the newest to the oldest.
        scenenode.detach();
        if (firstChild != null)
            firstChild.prevSibling = scenenode;
        scenenode.nextSibling = firstChild;
        scenenode.parent = this;
        firstChild = scenenode;
    }

    /**
     * Rotates by each ancestor's rotation, then adds its position, from the nearest ancestor
     * outward. For example, a child at (1,0,0) under an unrotated parent at (0,0,5) gives (1,0,5).
     */
    public void accumulatePosition(Vector3 vector3) {
        vector3.copy(getPosition());
        for (SceneNode scenenode = getParent(); scenenode != null; scenenode = scenenode.getParent()) {
            vector3.rotate(scenenode.getRotation());
            vector3.add(scenenode.getPosition());
        }

    }

    /**
     * Starts with the node's own rotation and multiplies in each ancestor's rotation, nearest
     * first.
     */
    public void accumulateRotation(Quaternion quaternion) {
        quaternion.set(getRotation());
        for (SceneNode scenenode = getParent(); scenenode != null; scenenode = scenenode.getParent())
            quaternion.multiply(scenenode.getRotation());

    }

    public final SceneNode getFirstChild() {
        return firstChild;
    }

    public final Vector3 getPosition() {
        return position;
    }

    public final Quaternion getRotation() {
        return rotation;
    }

    public final SceneNode getNextSibling() {
        return nextSibling;
    }

    public final SceneNode getParent() {
        return parent;
    }

    public final SceneNode getPrevSibling() {
        return prevSibling;
    }

    protected final Vector3 getWorldPosition() {
        return worldPosition;
    }

    protected final Quaternion getWorldRotation() {
        return worldRotation;
    }

    public void updateTransform(Vector3 vector3, Quaternion quaternion) {
        // The same composition as accumulatePosition, except that the parent frame is supplied by
        // the caller instead of being looked up.
        worldPosition.copy(getPosition());
        worldPosition.rotate(quaternion);
        worldPosition.add(vector3);
        worldRotation.set(rotation);
        worldRotation.multiply(quaternion);
        // Children are updated before this node's onRender, so the hooks run post-order: leaves
        // first, the starting node last.
        for (SceneNode scenenode = getFirstChild(); scenenode != null; scenenode = scenenode.getNextSibling())
            scenenode.updateTransform(worldPosition, worldRotation);

        // RenderPipeline.current must already be set, as render does before starting the
        // traversal. The depth argument is always 0 from here.
        onRender(RenderPipeline.current.getQueue(), RenderPipeline.activeCamera, 0);
    }

    /**
     * Unlinks this node from its siblings and from its parent's head pointer, and clears its own
     * links.
     */
    public void detach() {
        if (prevSibling == null) {
            if (parent != null) {
                parent.firstChild = nextSibling;
                if (nextSibling != null)
                    nextSibling.prevSibling = null;
            }
        } else {
            // A node with a previous sibling is not the first child, so the parent's firstChild
            // stays unchanged and only the neighbours are bridged.
            if (nextSibling != null)
                nextSibling.prevSibling = prevSibling;
            prevSibling.nextSibling = nextSibling;
        }
        parent = null;
        nextSibling = null;
        prevSibling = null;
    }

    /**
     * Does nothing here. updateTransform calls it once per node with the current queue and camera.
     */
    public void onRender(PolygonList queue, Camera camera, int depth) {
    }

    public final void setPosition(Vector3 vector3) {
        position.copy(vector3);
    }

    public final void setRotation(Quaternion quaternion) {
        rotation.set(quaternion);
    }

}
