/*
 * Runs small checks on the scene nodes, the triangle queue and bounds culling, sharing one 400x225
 * canvas and a Renderer built on it per test instance. Several tests go through the static
 * RenderPipeline.current and RenderPipeline.activeCamera, so those are set or configured inside
 * the test before use. Node transforms are checked for each of three node kinds, sibling lists
 * after a child moves parent, PolygonList linking on an empty and a full list, back-to-front
 * drawing order, and the culling classification of a box far off to the side.
 */
package _spacer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import _math.Quaternion;
import _math.Vector3;
import _spacer.extensions.BillboardRenderer;
import dradebex.PixelBuffer;
import dradebex.PixelCanvas;
import dradebex.ScanlineTriangleRasterizer;

/** Scene nodes, the triangle queue and the mesh bounds on a 400x225 view (near 5, far 1024, 60 degrees). */
class SceneGraphTest {
	PixelCanvas canvas = new PixelCanvas(400, 225);
	/**
	 * 1.0471976 radians is the 60 degrees of the view.
	 */
	Renderer renderer = new Renderer(0, 0, 400, 225, new Viewport(5.0f, 1024.0f, 1.0471976f),
			new ScanlineTriangleRasterizer(canvas, 400, 225));

	@Test
	void aNodesOwnRotationTurnsItInPlace() {
		// Made current before any node is updated, so the mesh node works against this renderer's
		// pipeline.
		RenderPipeline.current = renderer.pipeline;
		MeshData mesh = new MeshData();
		mesh.vertices = new ClipVertex[] {new ClipVertex(0, 0, -1000)}; // behind the view, so culled
		Quaternion turn = new Quaternion();
		// A quarter turn about z: applied to the node's own position (1, 0, 0) it would give (0,
		// 1, 0), so x = 1, y = 0 below shows the rotation only turns the node in place.
		turn.setAxisAngle(new Vector3(0, 0, 1), (float) Math.PI / 2);
		for (SceneNode node : new SceneNode[] {new SceneNode(), new MeshRenderer(mesh),
				new BillboardRenderer(new PixelBuffer[] {new PixelBuffer(8, 8)}, 0, 0, 0, 1, canvas)}) {
			node.setPosition(new Vector3(1, 0, 0));
			node.setRotation(turn);
			// The parent frame is the origin with no rotation, so the world position should equal
			// the local one.
			node.updateTransform(new Vector3(), new Quaternion());
			assertEquals(1, node.getWorldPosition().x, 1e-5f, node.getClass().getSimpleName());
			assertEquals(0, node.getWorldPosition().y, 1e-5f, node.getClass().getSimpleName());
		}
	}

	@Test
	void aMovedChildLeavesBothSiblingListsWhole() {
		SceneNode a = new SceneNode(), b = new SceneNode(), first = new SceneNode(), moved = new SceneNode();
		a.addChild(moved);
		a.addChild(first); // moved is now a's second child
		// Adding to b has to unlink moved from the middle of a's list first, or a's list would
		// keep it after detach.
		b.addChild(moved);
		moved.detach();
		assertNull(b.getFirstChild());
		assertSame(first, a.getFirstChild());
		assertNull(first.getNextSibling());
	}

	@Test
	void linksAnEmptyOrAFullList() {
		// Room for two; linking the list while empty must not fail.
		PolygonList list = new PolygonList(2);
		list.linkItems();
		Triangle t1 = new Triangle(), t2 = new Triangle();
		list.add(t1);
		list.add(t2);
		list.linkItems();
		// Linked in the order added, the last item ending the chain with null.
		assertSame(t2, t1.next);
		assertNull(t2.next);
	}

	@Test
	void drawsTheFarthestTriangleFirst() {
		List<Integer> drawn = new ArrayList<>();
		// 256 and 257 are adjacent depths, so the order must hold at a difference of one; render
		// records each depth as it is drawn.
		for (int depth : new int[] {256, 1, 257})
			renderer.pipeline.getQueue().add(new Triangle() {
				public int getMaxDepth() { return depth; }
				public void render() { drawn.add(depth); }
			});
		renderer.pipeline.sortQueue();
		assertEquals(List.of(257, 256, 1), drawn);
	}

	@Test
	void aMeshOffToOneSideIsCulled() {
		// The static camera must have its viewport and frustum built before classify can use them.
		Camera camera = RenderPipeline.activeCamera;
		camera.setViewport(400, 225);
		camera.createFrustum();
		// At depth 100 a 60-degree view reaches about 58 units to each side, so a box at x 1000
		// lies wholly outside and classify should return 2.
		ClipVertex[] v = {new ClipVertex(1000, 0, 100), new ClipVertex(1001, 1, 101)};
		assertEquals(2, new BoundingBox(2, v).classify(camera));
	}
}
