/*
 * Draws the closing part into a shared 16-bit canvas array and asks the host to repaint after each
 * frame. init() loads the textures and overlays and builds the tile renderer and text scroller, so
 * it must run before run(). For 20 seconds a frame is the two tile passes plus two overlays. After
 * that, renderFrame() also adds a scrolling text strip, in a loop that never ends. Overlays use a
 * saturating per-channel add that skips black source pixels.
 */
package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.awt.Image;

public class EndScene {
    private PixelCanvas canvas;
    private PixelBuffer texture1;
    private PixelBuffer texture2;
    private PixelBuffer layer1;
    private PixelBuffer layer2;
    private TextScroller scroller;
    private long startTime;
    private int frame;
    private TileRenderer tiles;
    private AppletHost host;

    public EndScene(AppletHost host, PixelCanvas canvas) {
        this.host = host;
        this.canvas = canvas;
    }

    private Image loadImage(String s) {
        return this.host.loadImage(s);
    }

    public void init() {
        this.frame = 0;
        this.texture1 = new PixelBuffer(loadImage("data/end_texture1.jpg"));
        this.texture2 = new PixelBuffer(loadImage("data/end_texture2.jpg"));
        this.layer1 = new PixelBuffer(loadImage("data/end_layer1.jpg"));
        this.layer2 = new PixelBuffer(loadImage("data/end_layer2.jpg"));
        this.tiles = new TileRenderer(this.texture1, this.texture2, 400, 225);
        this.scroller = new TextScroller("The end.         Once again we strike back to defend ourselves against the world of Sunday-Java-programmers. Admittedly we had quite a tough time finishing this demo among all these easter-bunnies whooping around us during this time of the year. Despite these rather rough circumstances we did quite a fragging good job, don't ya chummers think so?  Before we forget it : This demo was released at the Gathering anno 1999. Oh, and be sure to get our previous mega-ass-kicking Java demos : Apex (forever), Loop.2, Flow, Next and Hype. Greetings from Pixel Crew to (in no particular order) : Pathrunner (We almost ended up using your music), Icecube/Beetle, Alex Sample / UbiSoft (Do you like my water;), QrT/ArtCorner, BLW & TSR / Q7, Shadowfax/Nocturne, PKD & LNW / Pelican, Kobold/Vivid&Motion, Ola Sample, Stalker/Trackline ,Rrkvx / Funcom, QLB/NUL, Griffin, isn/NUL, Starmind, Caesar/Lattice, Vexil, Cobalt, WaveGnome, Dr.Bay, John Sample, Korvath, Templars, Toffee, Mem Stack, OptiTwo, Funcom, and Matti Sample. This demo utilizes Java 1.2. If you don't view it with anything that supports Java 1.2 then we're emulating it. Emulating 1.2 is naturally slow so we suggest you install a Java 1.2 run-time environment as soon as possible in order to get the maximum experience. And please view it in a 16 bit 565 mode...   In two days time we will leave Denmark and travel to Norway. So we don't have much time left for this scroller. All we can say is : Amiga freaks do it better!    Even Lucid Dreams comes to an end......                                                 ");
    }

    private void renderFrame() {
        this.tiles.renderFrame(this.canvas.pixels);
        this.tiles.renderFrameBlend(this.canvas.pixels);

        // Overlays are added after the tile passes so they land on top. blendTexture does not
        // clip, so each overlay must fit inside the canvas at its position.
        blendTexture(this.layer1, 4, 0);
        blendTexture(this.layer2, 318, 17);

        // Three calls per frame move the text three pixel columns, so an eight-column character
        // crosses in under three frames.
        this.scroller.advance();
        this.scroller.advance();
        this.scroller.advance();

        // The scroller is 400 by 8, so at y 210 it covers canvas rows 210 to 217.
        blendTexture(this.scroller, 0, 210);
    }

    private void present() {
        this.host.repaintNow();
    }

    public void run() {
        this.startTime = System.currentTimeMillis();
        int duration = 20000;
        long begin = System.currentTimeMillis();
        while (System.currentTimeMillis() < begin + duration) {
            this.tiles.renderFrame(this.canvas.pixels);
            this.tiles.renderFrameBlend(this.canvas.pixels);

            blendTexture(this.layer1, 4, 0);
            blendTexture(this.layer2, 318, 17);

            present();
        }
        // This loop has no exit, so run() does not return once the scroller phase begins.
        while (true) {
            renderFrame();
            present();
        }
    }

    private void blendTexture(PixelBuffer src, int x, int y) { // additively blend src into the canvas at x,y, skipping black pixels

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // skip moves dstIndex from just past the end of a source row to the start of the next one;
        // for a 400-wide canvas and a 78-wide source it is 322.
        int skip = this.canvas.width - srcWidth;
        int dstIndex = y * this.canvas.width + x;
        int srcIndex = 0;
        short[] srcPixels = src.pixels;
        short[] dstPixels = this.canvas.pixels;

        for (int row = 0; row < srcHeight; row++) {
            for (int col = 0; col < srcWidth; col++) {

                int srcPixel = srcPixels[srcIndex++] & 0xFFFF;

                // A zero source pixel is left out, so black parts of the image act as transparent.
                if (srcPixel != 0) {
                    int dstPixel = dstPixels[dstIndex] & 0xFFFF;

                    // Each channel is added at its packed bit position, so the limits are the
                    // channel masks: 31 for blue, 2016 for green and 63488 for red. For example,
                    // green 1600 plus 800 gives 2400, which is clamped to 2016.
                    int blue = (srcPixel & 0x1F) + (dstPixel & 0x1F);
                    int green = (srcPixel & 0x7E0) + (dstPixel & 0x7E0);
                    int red = (srcPixel & 0xF800) + (dstPixel & 0xF800);

                    if (blue > 31) {
                        blue = 31;
                    }

                    if (green > 2016) {
                        green = 2016;
                    }

                    if (red > 63488) {
                        red = 63488;
                    }

                    // The clamped fields do not overlap, so adding them rebuilds the 565 pixel,
                    // and the short cast keeps the low 16 bits.
                    dstPixels[dstIndex] = (short) (blue + green + red);
                }

                dstIndex++;
            }
            dstIndex += skip;
        }
    }
}
