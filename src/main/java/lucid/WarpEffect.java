/*
 * Plays a timed warp effect, then fades it out. init must run first: it loads two textures for a
 * 400x225 TileRenderer and a layer image. run loops for 19.5 seconds, each frame letting the tile
 * renderer draw and blend into the surface pixels, adding the layer on top and repainting through
 * the host. It then fades to black in 16 shown steps.
 */
package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.awt.Image;

public class WarpEffect {

  private PixelCanvas     surface;
  private PixelBuffer     warpTexA;
  private PixelBuffer     warpTexB;
  private PixelBuffer     warpLayer;


  private long      startTime;
  private int       frameCounter;

  private static int[] rowOffsets;


  private TileRenderer tiles;

  private AppletHost host;
  public WarpEffect(AppletHost host,
                    PixelCanvas s) {
    this.host = host;
    surface = s;
  }

  // Fade image to black by reducing each pixel by
  // fixed amounts at time.
  private void fadeFrames(int nFrames) {
    for (int frame = 0; frame < nFrames; frame++) {
      int width = 400;
      int height = 225;
      int size = width * height;
      short[] p = surface.pixels;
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

  private Image loadImage(String name) {
    return host.loadImage(name);
  }

  public void init() {
    frameCounter = 0;
    warpTexA = new PixelBuffer(loadImage(
                          "data/warp_texture1.jpg"));
    warpTexB = new PixelBuffer(loadImage(
                          "data/warp_texture2.jpg"));
    warpLayer = new PixelBuffer(loadImage(
                              "data/warp_layer.jpg"));
    tiles = new TileRenderer(warpTexA,
                             warpTexB, 400,225);
    rowOffsets = new int[surface.width + 1];
  }

  /**
   * The layer is added after both tile passes, so it brightens whatever they left.
   */
  private void drawWarp() {
    tiles.renderFrame(surface.pixels);
    tiles.renderFrameBlend(surface.pixels);

    // Add overlay layer.
    blendLayer(warpLayer, 0, 0);
  }

  private void present() {
    host.repaintNow();
  }

  public void run() {
    startTime = System.currentTimeMillis();
    runTimed(19500);
    fadeFrames(16);
  }

  /**
   * The limit is wall-clock time, so the number of frames depends on machine speed.
   */
  private void runTimed(int durMS) {
    long maxMS = System.currentTimeMillis() +
                  durMS;
    while (System.currentTimeMillis() < maxMS) {
      drawWarp();
      frameCounter++;
      present();
    }
  }

  // Add layer pixels onto the surface, saturating each channel.
  private void blendLayer(PixelBuffer layer,
                          int dx, int dy) {
    // Adds a layer placed at (dx, dy) without clipping, so it must fit inside the surface from
    // that corner. Zero pixels are skipped; targ jumps by tWidth - sWidth after each row to reach
    // the next row's start column.
    int sWidth = layer.getWidth();
    int sHeight = layer.getHeight();
    int tWidth = surface.width;

    int relEnd = tWidth - sWidth;
    int targ = dy * tWidth + dx;
    int source = 0;
    short[] s = layer.pixels;
    short[] t = surface.pixels;

    for (int row = 0; row < sHeight; row++) {
      for (int column = 0; column < sWidth;
            column++) {
        // Get input pixel and unpack to RGB.
        int inP = s[source++] & 0xffff;
        if (inP != 0) { // a non-zero value is
                        // intended to be added.
          // Get target pixel.
          int outP = t[targ] & 0xffff;
          // Add input RGB in output.
          int tR = (inP & 0x1f)
            + (outP & 0x1f);
          int tG = (inP & 0x07e0)
            + (outP & 0x07e0);
          int tB = (inP & 0xf800)
            + (outP & 0xf800);
          if (tR > 31)
            tR = 31;
          if (tG > 32 * 63)
            tG = 32 * 63;
          if (tB > 0xf800)
            tB = 0xf800;
          tB = tR + tG + tB;
          t[targ] = (short) tB;
        }
        targ++;
      }
      targ += relEnd;
    }
  }

}
