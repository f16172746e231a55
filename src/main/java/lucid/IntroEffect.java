/*
 * Runs a timed 3D intro scene over a copied backdrop, then fades it out. init must come first: it
 * allocates the shared RenderData arrays, builds the WaterSurface and its sample tables, loads
 * both images and draws the scene and background once. run then loops for 20 seconds, each frame
 * restoring the backdrop, swinging RenderData.xOffset and calling drawIntro with the current
 * phase, which also advances spinAngle and cameraY. Frames are shown through the host's
 * repaintNow.
 */
package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;
import dradebex.Renderer;

import java.awt.Image;

public class IntroEffect {

  private PixelCanvas     canvas;
  private WaterSurface    sceneRenderer;
  private Renderer        rasterizer;
  private PixelBuffer     metaEnvImage;
  private PixelBuffer     metaBackImage;

  private long      startTime;
  private int       frameCounter;
  private float         spinAngle = 0;
  private float         cameraY = -0.7f;
  private float         cameraZ = 0.0f;
  private float         cameraTilt = -1.55f;
  private float         fieldOfView = 180.0f;
  private float         viewDistance = 250.0f;

  /**
   * Frame step handed to drawIntro as its blob argument; stepRender raises it by one after each
   * frame.
   */
  private int phase = 0;
  private int     stepIndex = 0;
  private int     pendingEffect = 0;

  private float     offsetX = 0.0f;
  private float     offsetY = 0.0f;
  private float     offsetZ = 0.0f;

  private AppletHost host;

  public IntroEffect(AppletHost host,
                     PixelCanvas s, Renderer r) {
    this.host = host;
    canvas = s;
    rasterizer = r;
  }

  // Fade image to black by reducing each pixel by
  // fixed amounts at time.
  private void fadeBuffer(int nTimes) {
    // Each pass lowers 5-bit red and blue by 2 and 6-bit green by 4, so 16 passes take even a full
    // pixel (31, 63, 31) to black.
    for (int fade = 0; fade < nTimes; fade++) {
      // Assumes a 400x225 canvas; pixels past that are left alone.
      int width = 400;
      int height = 225;
      int size = width * height;
      short[] p = canvas.pixels;
      for (int i = 0; i < size; i++) {
        // decode 16 bit pixel.
        int r = (p[i] >> 11) & 0x1f;
        int g = ((p[i] >> 5)) & 0x3f;
        int b = (p[i] & 0x1f);
        // fade intensities.
        r -= 2;
        g -= 4;
        b -= 2;
        // clip to zero.
        if (r < 0)
          r = 0;
        if (g < 0)
          g = 0;
        if (b < 0)
          b = 0;
        // make 16 bit pixel.
        p[i] = (short) ((r << 11) + (g << 5) + b);
      }
      present();
    }
  }

  /**
   * Per frame: a transform whose X angle swings with sin(spinAngle), blobs rebuilt for this step,
   * then offset, projection and depth bucketing before drawing; the lucid.Renderer steps of these
   * names each read what the step before wrote. rasterize(1) takes texture coordinates from the
   * projected normals.
   */
  private void drawIntro (int vertexColor) {
    Transform M = new Transform ();
    Transform.fromEuler (M,
        -0.1f - (float) Math.sin (spinAngle) * 0.3f, cameraY, 0.00f);
    spinAngle += 0.027f;
    cameraY += 0.01f;
    sceneRenderer.initAnimatedBlobs
                    (vertexColor);
    sceneRenderer.renderFrame (vertexColor,
      3, 0);
    sceneRenderer.tessellator.toWorldSpace ();
    sceneRenderer.tessellator.projectVertices (M, viewDistance);
    sceneRenderer.tessellator.buildBuckets ();
    rasterizer.redraw ();
    sceneRenderer.tessellator.rasterize(1);
  }

  private Image loadImage(String name) {
    return host.loadImage(name);
  }

  public void init() {
    frameCounter = 0;
    RenderData.initArrays ();
    sceneRenderer = new WaterSurface(rasterizer);
    sceneRenderer.initLayers ();
    sceneRenderer.tessellator.buildSampleTables ();
    metaEnvImage = new PixelBuffer(loadImage(
                                   "data/metaenv.jpg"));
    // Stored in a static field, so every lucid.Renderer rasterizes with this image as its texture.
    lucid.Renderer.backdropImage = metaEnvImage;
    // Pre-load texture image.
    metaBackImage = new PixelBuffer(loadImage(
                                    "data/metaback.jpg"));
    drawScene(phase);
    drawBackground(phase);
  }

  /**
   * Bit 0x80 of the argument picks static blobs and a wider X swing (-0.5 ± 0.5) over animated
   * blobs (-0.1 ∓ 0.3); init passes phase 0, so it takes the animated branch. Vertices are
   * projected but not bucketed or drawn.
   */
  private void drawScene(int vertexColor) {
    Transform M = new Transform ();

    if ((vertexColor & 0x80) > 0) {
      Transform.fromEuler (M,
          -0.5f + (float) Math.sin (spinAngle) * 0.5f,
          cameraY, 0.00f);
    }
    else {
      Transform.fromEuler (M,
          -0.1f - (float) Math.sin (spinAngle) * 0.3f,
          cameraY, 0.00f);
    }
    if ((vertexColor & 0x80) > 0) {
      sceneRenderer.initStaticBlobs (vertexColor);
      sceneRenderer.renderFrame (vertexColor,
        1, 3);
    }
    else {
      sceneRenderer.initAnimatedBlobs
                      (vertexColor);
      sceneRenderer.renderFrame (vertexColor,
        3, 1);
    }
    sceneRenderer.tessellator.toWorldSpace ();
    sceneRenderer.tessellator.projectVertices (M, viewDistance);
  }

  private void drawBackground (int vertexColor) {
    Transform M = new Transform ();
    Transform.fromEuler (M, spinAngle, cameraY, cameraZ);
    sceneRenderer.updateBlobPair (vertexColor);
    sceneRenderer.renderFrame (vertexColor,
      3, 4);
    sceneRenderer.tessellator.toWorldSpace ();
    sceneRenderer.tessellator.projectVertices (M, viewDistance);
    sceneRenderer.tessellator.buildBuckets ();
  }

  private void stepRender() {
    drawIntro (phase);
    phase++;
  }

  private void present() {
    host.repaintNow();
  }

  /**
   * Runs for 20000 ms of wall time, so the frame count depends on machine speed; xOffset swings
   * between 60 and 340 (200 ± 140) and serves as the horizontal screen centre in projectVertices.
   */
  public void run() {
    startTime = System.currentTimeMillis();
    float stp = 0.0f;
    int durMS = 20000;
    while (System.currentTimeMillis() < startTime +
                                        durMS) {
      // Swing the horizontal screen offset.
      RenderData.xOffset =
        (int) (Math.sin (stp) * 140.0f + 200.0f);
      stp += 0.013f;
      // Copying the backdrop over the whole 400x225 canvas erases the previous frame before the
      // scene is drawn on top.
      java.lang.System.arraycopy(
        metaBackImage.pixels, 0, canvas.pixels, 0,
          400 * 225);
      stepRender();
      frameCounter++;
      present();
    }
    fadeBuffer(16);
  }

}
