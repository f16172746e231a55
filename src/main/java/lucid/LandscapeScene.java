/*
 * Builds a textured landscape scene and flies the camera along a recorded path for a fixed
 * wall-clock time, then fades the canvas to black. The constructor only stores the shared host,
 * viewport, canvas, rasterizer and scene graph. init must run before animate, because init creates
 * the vectors, quaternions, textures, models, lens flare and path that animate uses. Every model
 * and the flare hang under one root SceneNode, which is installed as the scene graph root. Each
 * frame reads one path sample, sets the viewport from it, draws through the shared renderers,
 * flushes the flare and asks the host for an immediate repaint.
 */
package lucid;

import _math.Quaternion;
import _math.Vector3;

import _spacer.MeshData;
import _spacer.MeshRenderer;
import _spacer.Renderer;
import _spacer.SceneNode;
import _spacer.Viewport;
import _spacer.extensions.BillboardRenderer;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.applet.Applet;
import java.awt.Image;

public class LandscapeScene
{
    private PixelCanvas canvas;
    private dradebex.Renderer rasterizer;
    private PixelBuffer skyTexture;
    private PixelBuffer landTexture1;
    private PixelBuffer landTexture2;
    private PixelBuffer landTexture3;
    private PixelBuffer landTexture4;
    private PixelBuffer landTexture5;
    private PixelBuffer landTexture6;
    private PixelBuffer landTexture7;
    private PixelBuffer landTexture8;
    private PixelBuffer landTexture9;
    private PixelBuffer bundTexture;
    /**
     * Scratch quaternions that are rebuilt on every frame to compose the camera rotation;
     * rotationX holds the final result.
     */
    private Quaternion rotationX;
    private Quaternion rotationY;
    private Quaternion rotationZ;
    private Vector3 axisX;
    private Vector3 axisY;
    private Vector3 axisZ;
    private Vector3 tempVector;
    private float spinAngle;
    private float wobbleAngle;
    private float tiltAngle;
    private Viewport viewport;
    private Vector3 cameraPosition;
    private Quaternion cameraRotation;
    /**
     * Root of this scene, created in the constructor; loadModel and init attach every mesh and the
     * lens flare under it.
     */
    private SceneNode transform;
    private VrmlInterpolator path;
    private Renderer sceneGraph;
    private boolean paused;
    private long startTime;
    /**
     * Reset in init and incremented once per pass of the animate loop.
     */
    private int frameCount;
    private float timeScale;
    private BillboardRenderer lensFlare;
    private PixelBuffer flareTexture0;
    private PixelBuffer flareTexture1;
    private PixelBuffer flareTexture2;
    private PixelBuffer flareTexture3;
    private PixelBuffer flareTexture4;
    private PixelBuffer flareTexture5;
    /**
     * The six flare images, in index order, as handed to the BillboardRenderer.
     */
    private PixelBuffer flareTextures[];
    private AppletHost host;
    private Applet applet;

    /**
     * Stores the collaborators and creates the root node; no assets are loaded until init.
     */
    public LandscapeScene(AppletHost host, Viewport viewport, PixelCanvas canvas, dradebex.Renderer rasterizer, Renderer graph, Applet applet)
    {
        spinAngle = 0.0F;
        wobbleAngle = 0.0F;
        tiltAngle = 0.0F;
        transform = new SceneNode(new Vector3(), new Quaternion());
        paused = false;
        timeScale = 0.0F;
        this.host = host;
        this.viewport = viewport;
        this.canvas = canvas;
        this.rasterizer = rasterizer;
        sceneGraph = graph;
        this.applet = applet;
    }

    /**
     * Reads data/objects/<s>.tmd with the given texture, detail and mode, attaches the mesh under
     * the root and returns its renderer; for example "land_3" reads data/objects/land_3.tmd.
     */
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
        int j;
        short pixel;
        int r;
        int g;
        int b;
        short pixels[];
        for (int k = 0; k < steps; k++)
        {
            // Only the first 90000 canvas entries are touched, so canvas.pixels must hold at least
            // that many or the loop throws.
            pixelCount = 90000;
            pixels = canvas.pixels;
            for (j = 0; j < pixelCount; j++)
            {
                pixel = pixels[j];
                // Splits an RGB565 pixel into 5 bits of red, 6 of green and 5 of blue; the sign
                // extension of the short is removed by the masks, so white 0xFFFF gives r 31, g
                // 63, b 31.
                r = (pixel >> 11) & 31;
                g = (pixel >> 5) & 63;
                b = pixel & 31;
                // Green loses twice as much per step because its range is twice as wide; after 16
                // steps green has lost 64 and red and blue 32, so any starting pixel ends at zero.
                r -= 2;
                g -= 4;
                b -= 2;

                // Clamping keeps a channel from going negative and borrowing into the neighbouring
                // field when it is repacked.
                if (r < 0)
                {
                    r = 0;
                }
                if (g < 0)
                {
                    g = 0;
                }
                if (b < 0)
                {
                    b = 0;
                }
                pixels[j] = (short)((r << 11) + (g << 5) + b);
            }
            // One repaint per pass, so each darkening step appears as its own frame.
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
        axisX = new Vector3(1.0F, 0.0F, 0.0F);
        axisY = new Vector3(0.0F, 1F, 0.0F);
        axisZ = new Vector3(0.0F, 0.0F, 1.0F);
        tempVector = new Vector3();
        rotationX = new Quaternion();
        rotationY = new Quaternion();
        rotationZ = new Quaternion();
        // The camera starts 100 units back on z with no rotation; animate overwrites both on its
        // first frame.
        cameraPosition = new Vector3(0.0F, 0.0F, -100F);
        cameraRotation = new Quaternion();
        viewport.setPosition(cameraPosition);
        viewport.setRotation(cameraRotation);

        skyTexture = new PixelBuffer(loadImage("data/textures/sky.jpg"));
        landTexture1 = new PixelBuffer(loadImage("data/textures/land_1.jpg"));
        landTexture2 = new PixelBuffer(loadImage("data/textures/land_2.jpg"));
        landTexture3 = new PixelBuffer(loadImage("data/textures/land_3.jpg"));
        landTexture4 = new PixelBuffer(loadImage("data/textures/land_4.jpg"));
        landTexture5 = new PixelBuffer(loadImage("data/textures/land_5.jpg"));
        landTexture6 = new PixelBuffer(loadImage("data/textures/land_6.jpg"));
        landTexture7 = new PixelBuffer(loadImage("data/textures/land_7.jpg"));
        landTexture8 = new PixelBuffer(loadImage("data/textures/land_8.jpg"));
        landTexture9 = new PixelBuffer(loadImage("data/textures/land_9.jpg"));
        bundTexture = new PixelBuffer(loadImage("data/textures/land2.jpg"));

        // The root is installed before the models are attached, and animate installs it again
        // before the loop starts.
        sceneGraph.setRoot(transform);
        loadModel("sky", skyTexture, 5, 1);
        loadModel("land_1", landTexture1, 5, 0);
        loadModel("land_2", landTexture2, 5, 0);
        loadModel("land_3", landTexture3, 5, 0);
        loadModel("land_4", landTexture4, 5, 0);
        loadModel("land_5", landTexture5, 5, 0);
        loadModel("land_6", landTexture6, 5, 0);
        loadModel("land_7", landTexture7, 5, 0);
        loadModel("land_8", landTexture8, 5, 0);
        loadModel("land_9", landTexture9, 5, 0);
        loadModel("bund", bundTexture, 5, 0);

        flareTexture0 = new PixelBuffer(loadImage("data/lensflare.jpg"));
        flareTexture1 = new PixelBuffer(loadImage("data/lensflarea.jpg"));
        flareTexture2 = new PixelBuffer(loadImage("data/lensflareb.jpg"));
        flareTexture3 = new PixelBuffer(loadImage("data/lensflarec.jpg"));
        flareTexture4 = new PixelBuffer(loadImage("data/lensflared.jpg"));
        flareTexture5 = new PixelBuffer(loadImage("data/lensflaree.jpg"));

        flareTextures = new PixelBuffer[6];
        flareTextures[0] = flareTexture0;
        flareTextures[1] = flareTexture1;
        flareTextures[2] = flareTexture2;
        flareTextures[3] = flareTexture3;
        flareTextures[4] = flareTexture4;
        flareTextures[5] = flareTexture5;

        // The flare draws to the canvas and is attached under the root like the meshes.
        lensFlare = new BillboardRenderer(flareTextures, 5F, 260F, 66F, 90F, canvas);
        transform.addChild(lensFlare);

        // The camera path comes from a VRML file; animate picks its samples by index.
        path = new VrmlInterpolator("data/path.wrl", applet);
    }

    /**
     * Asks the host to repaint at once; darkenTexture and animate each call this once per
     * displayed frame.
     */
    private void refresh()
    {
        host.repaintNow();
    }

    /**
     * Runs for 29500 ms, then fades out; the path advances one sample per drawn frame, so its
     * speed follows the frame rate, not elapsed time.
     */
    public void animate()
    {
        int duration;
        // direction is 1 for forward and 0 for backward; index starts at -1 so that the first
        // increment lands on sample 0.
        byte direction = 1;
        int index = -1;
        duration = 29500;
        startTime = System.currentTimeMillis();
        sceneGraph.setRoot(transform);
        do {
            // The time check comes before drawing, so the loop ends on the first pass that finds
            // 29500 ms elapsed.
            if(System.currentTimeMillis() - startTime >= (long)duration)
                break;
            // walk the path forward, then backward, and so on
            if(direction != 0)
                index++;
            else
                index--;
            // At either end the index is clamped and the direction flips, so the end sample
            // repeats: with 3 samples the order is 0,1,2,2,1,0,0,1.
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
            final float rotY=path.getRotY();
            final float rotZ=path.getRotZ();
            final float angle=path.getAngle();
            final float rotX=path.getRotX();
            final float posX=path.getPosX();
            final float posY=path.getPosY();
            final float posZ=path.getPosZ();
            // Path coordinates are remapped: scene x is the negated path z, scene y is path x, and
            // scene z is path y raised by 5.
            cameraPosition.set(-posZ, posX, posY+5f);
            viewport.setPosition(cameraPosition);
            float pi=(float)Math.PI;
            // A fixed base turn is rebuilt each frame: -90 degrees about x, -180 degrees about y
            // and 90 degrees about z, all multiplied into rotationY in that order.
            rotationX.setAxisAngle(axisX, -pi / 2.0F);
            rotationY.setAxisAngle(axisY, -pi);
            rotationZ.setAxisAngle(axisZ, pi/2f);
            rotationY.multiply(rotationX);
            rotationY.multiply(rotationZ);
            // The path's axis and angle are both negated to set rotationX, and the base turn is
            // then multiplied in; a new axis vector is allocated on every frame.
            Vector3 axis=new Vector3();
            axis.set(-rotX, -rotY, -rotZ);
            rotationX.setAxisAngle(axis, -angle);
            rotationX.multiply(rotationY);
            cameraRotation.set(rotationX);
            viewport.setRotation(cameraRotation);
            // The order within each frame is: rasterizer, then the scene graph from its root, then
            // the flare flush, then the repaint.
            rasterizer.redraw();
            sceneGraph.pipeline.render(sceneGraph.root);
            lensFlare.flush();
            frameCount++;
            refresh();
        } while(true);
        // The final frame is faded to black over 16 repainted steps.
        darkenTexture(16);
    }
}
