/*
 * Flies the camera along a recorded path through a set of room meshes for a fixed time, spins two
 * wheel meshes about z, then fades the canvas to black. The constructor stores the shared
 * collaborators and creates the root node. init must run before animate, because init loads the
 * textures and meshes and reads the path from data/mr_path.wrl. animate shows one path sample per
 * frame, walking the samples back and forth, for 20000 ms of wall-clock time, then darkens the
 * canvas in 16 steps.
 */
package lucid;

import _math.Quaternion;
import _math.Vector3;

import _spacer.MeshData;
import _spacer.MeshRenderer;
import _spacer.Renderer;
import _spacer.SceneNode;
import _spacer.Viewport;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.applet.Applet;
import java.awt.Image;

public class RacePathScene
{
	private PixelCanvas canvas;
	private dradebex.Renderer rasterizer;
	private PixelBuffer gateTexture;
	private PixelBuffer plateTexture;
	private PixelBuffer wheelTexture;
	private PixelBuffer iceTexture;
	/**
	 * Both wheel renderers are kept so that animate can set their rotation; the other meshes are
	 * attached and not referenced again.
	 */
	private MeshRenderer wheelModel;
	private MeshRenderer wheelModelAlt;
	private Quaternion rotationX;
	private Quaternion rotationY;
	private Quaternion rotationZ;
	private Vector3 axisX;
	private Vector3 axisY;
	private Vector3 axisZ;
	private Vector3 tempVector;
	/**
	 * spinAngle sets the wheel rotation; wobbleAngle and tiltAngle are advanced on every frame
	 * too.
	 */
	private float spinAngle;
	private float wobbleAngle;
	private float tiltAngle;
	private Viewport viewport;
	private Vector3 cameraPosition;
	private Quaternion cameraRotation;
	private SceneNode transform;
	private VrmlInterpolator path;
	private Renderer sceneGraph;
	private long startTime;
	private int frameCount;
	private float timeScale;
	private AppletHost host;
	private Applet applet;

	public RacePathScene(AppletHost host, Viewport viewport, PixelCanvas canvas, dradebex.Renderer rasterizer, Renderer graph, Applet applet)
	{
		spinAngle = 0F;
		wobbleAngle = 0F;
		tiltAngle = 0F;
		transform = new SceneNode(new Vector3(),new Quaternion());
		timeScale = 0F;
		this.host = host;
		this.viewport = viewport;
		this.canvas = canvas;
		this.rasterizer = rasterizer;
		sceneGraph = graph;
		this.applet = applet;
	}

	private MeshRenderer loadModel(String s, PixelBuffer texture, int detail, int mode)
	{
		MeshData meshData;
		meshData = new MeshData("data/objects/" + s + ".tmd", detail, texture, null, null, mode);
		MeshRenderer model = new MeshRenderer(meshData);
		transform.addChild(model);
		return model;
	}

	// fades the frame toward black, a little per channel on each step
	private void darkenTexture(int steps)
	{
		int pixelCount;
		int j
    ;
		short pixel;
		int r;
		int g;
		int b;
		short pixels[];
		for(int k = 0; k < steps; k++)
		{
			// Touches the first 90000 canvas entries; 16 steps remove 64 from green and 32 from
			// red and blue, so every pixel ends black.
			pixelCount = 90000;
			pixels = canvas.pixels;
			for(j = 0; j < pixelCount; j++)
			{
				pixel = pixels[j];
				r = (pixel >> 11) & 31;
				g = (pixel >> 5) & 63;
				b = pixel & 31;
				r -= 2;
				g -= 4;
				b -= 2;
				if(r < 0)
				{
					r = 0;
				}
				if(g < 0)
				{
					g = 0;
				}
				if(b < 0)
				{
					b = 0;
				}
				pixels[j] = (short)((r << 11) + (g << 5) + b);
			}

			refresh();
		}

	}

	private Image loadImage(String name)
	{
		return host.loadImage(name);
	}

	public void init()
	{
		frameCount = 0;
		axisX = new Vector3(1F, 0.0F, 0.0F);
		axisY = new Vector3(0.0F, 1F, 0.0F);
		axisZ = new Vector3(0.0F, 0.0F, 1F);
		tempVector = new Vector3();
		rotationX = new Quaternion();
		rotationY = new Quaternion();
		rotationZ = new Quaternion();
		cameraPosition = new Vector3(0.0F, 0.0F, -100F);
		cameraRotation = new Quaternion();
		viewport.setPosition(cameraPosition);
		viewport.setRotation(cameraRotation);
		gateTexture = new PixelBuffer(loadImage("data/textures/mr_gate21.jpg"));
		plateTexture = new PixelBuffer(loadImage("data/textures/mr_plate21.jpg"));
		wheelTexture = new PixelBuffer(loadImage("data/textures/mr_untitled-1.jpg"));
		iceTexture = new PixelBuffer(loadImage("data/textures/mr_ice.jpg"));
		sceneGraph.setRoot(transform);
		// The two wheels share one texture but use different modes.
		wheelModel = loadModel("mr_hjul", wheelTexture, 5, 1);
		wheelModelAlt = loadModel("mr_hjul2", wheelTexture, 5, 4);
		loadModel("mr_rum1-top", plateTexture, 5, 1);
		loadModel("mr_rum1-wall", gateTexture, 5, 1);
		loadModel("mr_rum2-bund", plateTexture, 5, 1);
		loadModel("mr_rum2-wall", gateTexture, 5, 1);
		loadModel("mr_rum1-bund", iceTexture, 5, 5);
		path = new VrmlInterpolator("data/mr_path.wrl", applet);
	}

	private void refresh()
	{
		host.repaintNow();
	}

	public void animate()
	{
		int duration;
		byte direction = 1;
		int index = -1;
		duration = 20000;
		startTime = System.currentTimeMillis();
		sceneGraph.setRoot(transform);
		do
		{
		    // Checked before drawing; the loop ends on the first pass that finds 20000 ms elapsed.
		    if(System.currentTimeMillis() - startTime >= (long)duration)
                break;
            // walk the path forward, then backward, and so on
            if(direction != 0)
				index++;
			else
				index--;
			// Clamping and reversing at the ends means each end sample is drawn twice in a row.
			if(index >= path.getCount())
			{
				index = path.getCount() - 1;
				direction = 0;
			} else
			if(index < 0)
			{
				index = 0;
				direction = 1;
			}
			path.setIndex(index);
			float rotY=path.getRotY();
			float rotZ=path.getRotZ();
			float angle=path.getAngle();
			float rotX=path.getRotX();
			float posX=path.getPosX();
			float posY=path.getPosY();
			float posZ=path.getPosZ();
			// Here the path's y and z simply swap places, with no negation and no offset.
			cameraPosition.set(posX, posZ, posY);
			viewport.setPosition(cameraPosition);
			float pi=(float)Math.PI;
			// The base turn is -90 degrees about x combined with -180 degrees about y, with no
			// turn about z.
			rotationX.setAxisAngle(axisX, -pi / 2.0F);
			rotationY.setAxisAngle(axisY, -pi);
			rotationY.multiply(rotationX);
			Vector3 axis=new Vector3();
			axis.set(-rotX, -rotY, -rotZ);
			rotationX.setAxisAngle(axis, -angle);
			rotationX.multiply(rotationY);
			cameraRotation.set(rotationX);
			viewport.setRotation(cameraRotation);
			// Advances per frame, not per millisecond: after 100 frames spinAngle is 2.85.
			spinAngle += 0.0285F;
			wobbleAngle += 0.0135F;
			tiltAngle += 0.0123F;
			// rotationX is reused for the wheel spin, so this must stay after cameraRotation has
			// been set from it; both wheels receive the same rotation.
			rotationX.setAxisAngle(axisZ, spinAngle);
			wheelModel.setRotation(rotationX);
			wheelModelAlt.setRotation(rotationX);
			rasterizer.redraw();
			sceneGraph.pipeline.render(sceneGraph.root);
			frameCount++;
			refresh();
		} while(true);
		// The last frame is faded out over 16 repainted steps.
		darkenTexture(16);
	}
}
