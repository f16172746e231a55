/*
 * Sets up the shared rendering state and builds the pipeline. It stores the canvas in a static
 * field, gives RenderNode a fresh list head, scratch accumulators and a +z up vector, and keeps a
 * root scene node set through setRoot.
 */
package _spacer;

import _math.Vector3;

public class Renderer {

    public static dradebex.Renderer canvas;
    public RenderPipeline pipeline;
    public SceneNode root;

    public Renderer(int width, int height, int screenWidth, int screenHeight, Viewport viewport, dradebex.Renderer renderer) {
        canvas = renderer;
        // Replaces the static list head, so nodes created before this renderer drop off the list.
        // This head has no links in the scene graph, so drawFaces skips it.
        RenderNode.head = new RenderNode();
        RenderNode.scratchA = new Point3(0.0F, 0.0F, 0.0F);
        RenderNode.scratchB = new Point3(0.0F, 0.0F, 0.0F);
        RenderNode.scratchC = new Point3(0.0F, 0.0F, 0.0F);
        RenderNode.upVector = new Vector3(0.0F, 0.0F, 1.0F);
        // Built last, because the pipeline constructor only needs the viewport. The RenderNode
        // statics above must exist before any frame renders.
        pipeline = new RenderPipeline(width, height, screenWidth, screenHeight, viewport);
    }

    public void setRoot(SceneNode scenenode) {
        root = scenenode;
    }
}
