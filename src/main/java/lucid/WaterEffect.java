/*
 * Runs a water-ripple scene for 25 seconds, then fades the canvas to black. Each step clears a 256
 * by 256 heat map, stamps 150 blobs along drifting sine and cosine paths, and uses the heat map's
 * slopes to offset reads into the suburbs image. The result is averaged with the previous frame in
 * a 256 by 256 buffer. That buffer's array is the texture the tunnel renderer draws into the
 * canvas, and an overlay is then added on top. init() must run before run().
 */
package lucid;

import dradebex.PixelBuffer;
import dradebex.PixelCanvas;

import java.awt.Image;

public class WaterEffect {
    private PixelCanvas canvas;
    private AppletHost host;
    private PixelBuffer buffer;
    private TunnelRenderer tunnel;
    private PixelBuffer suburbsTexture;
    private GrayImage blobSprite;
    private PixelBuffer layerTexture;
    /**
     * One signed byte per cell of a 256 by 256 map; every index is masked with 0xFFFF, so reads
     * and writes wrap at the edges.
     */
    private byte[] heat;
    private static int particleCount;
    private float[] angleX;
    private float[] angleY;
    private float[] speedX;
    private float[] speedY;
    private float width;
    private float height;
    private long startTime;
    private int frame;

    public WaterEffect(AppletHost host, PixelCanvas canvas) {

        this.host = host;
        this.canvas = canvas;
    }

    private void fade(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            // 90000 is 400 times 225, the size the tunnel renders to.
            int count = 90000;
          
            short[] pixels = this.canvas.pixels;
            for (int index = 0; index < count; index++) {
                short pixel = pixels[index];
                // The mask stops the short's sign bit from spreading when red is shifted down;
                // green and blue are cut by their own masks.
                int red = (pixel & 0xFFFF) >> 11;
                int green = pixel >> 5 & 0x3F;
                int blue = pixel & 0x1F;
                
                // After the 16 passes run() asks for, red and blue have dropped by 32 and green by
                // 64, more than their 31 and 63 maxima, so every pixel ends black.
                red -= 2;
                green -= 4;
                blue -= 2;
                
                if (red < 0) 
                    red = 0; 
                if (green < 0) {
                    green = 0;
                }
                if (blue < 0) {
                    blue = 0;
                }
                pixels[index] = (short) ((red << 11) + (green << 5) + blue);
            }
            present();
        }
    }

    private Image loadImage(String s) {
        return this.host.loadImage(s);
    }

    public void init() {
        this.frame = 0;
        this.suburbsTexture = new PixelBuffer(loadImage("data/wp_suburbs.jpg"));
        this.blobSprite = new GrayImage(loadImage("data/wp_blob.gif"));
        this.heat = new byte[65536];
        this.width = 448;
        this.height = 455;
        particleCount = 150;
        this.angleX = new float[particleCount];
        this.angleY = new float[particleCount];
        this.speedX = new float[particleCount];
        this.speedY = new float[particleCount];

        for (int i = 0; i < particleCount; i++) {
            this.speedX[i] = (float) (Math.random() * 0.067);
            this.speedY[i] = (float) (Math.random() * 0.067);
        }

        // The tunnel keeps this buffer's array as its texture, so step() writes straight into what
        // it draws.
        this.buffer = new PixelBuffer(256, 256); // New render surface
        this.tunnel = new TunnelRenderer(this.buffer.pixels, 400, 225); // New tunnel
        this.layerTexture = new PixelBuffer(loadImage("data/wp_layer1.jpg"));

        // Angles start at 0, so without these 100 pre-steps every blob would begin at the same
        // spot.
        for (int pass = 0; pass < 100; pass++) {
            for (int particle = 0; particle < particleCount; particle++) {
                this.angleX[particle] += this.speedX[particle];
                this.angleY[particle] += this.speedY[particle];
            }
        }
    }

    private void step() {
        int length = this.heat.length;
        for (int i = 0; i < length; i++) {
            this.heat[i] = 0;
        }
        
        // stamp the blobs into the heat map, then displace the texture by its gradient
        
        moveBlob();
        short[] pixels = this.buffer.pixels;
        short[] texPixels = this.suburbsTexture.pixels;
        for (int i = 0; i < length; i++) {
            short old = pixels[i];
            // With dx = heat[i-1] - heat[i+1] and dy = heat[i-256] - heat[i+256], the source texel
            // is i + dx + 256·dy, wrapped; dx 6 and dy -3 read 762 cells back, so the suburbs
            // image must hold at least 65536 pixels. The texel and the old pixel are each halved,
            // and 0x7BEF clears the bits that the sign or a neighbour's low bit shifts into.
            // Summing the halves gives an even mix with the last frame.
            pixels[i] = (short) ((texPixels[this.heat[(i - 1 & 0xFFFF)] - this.heat[(i + 1 & 0xFFFF)] + (this.heat[(i - 256 & 0xFFFF)] - this.heat[(i + 256 & 0xFFFF)] << 8) + i & 0xFFFF] >> 1 & 0x7BEF) + (old >> 1 & 0x7BEF));
        }
        // render the textured plane onto the canvas
        this.tunnel.render(this.canvas.pixels);

        // blend in layer texture
        blendTexture(this.layerTexture, 266, 0);
    }

    private void present() {
        this.host.repaintNow();
    }

    public void run() {
        this.startTime = System.currentTimeMillis();

        int duration = 25000;

        while (duration + this.startTime > System.currentTimeMillis()) {
            step();
            present();
        }
        fade(16);
    }

    private void blendTexture(PixelBuffer src, int x, int y) {
                                                               // additively blend src into the canvas at x,y, skipping black pixels

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int skip = this.canvas.width - srcWidth;
        int dstIndex = y * this.canvas.width + x;
        int srcIndex = 0;
        short[] srcPixels = src.pixels;
        short[] dstPixels = this.canvas.pixels;

        for (int row = 0; row < srcHeight; row++) {
            for (int col = 0; col < srcWidth; col++) {
                int srcPixel = srcPixels[(srcIndex++)] & 0xFFFF;

                if (srcPixel != 0) {
                    int dstPixel = dstPixels[dstIndex] & 0xFFFF;

                    int blue = (srcPixel & 0x1F) + (dstPixel & 0x1F);
                    int green = (srcPixel & 0x7e0) + (dstPixel & 0x7e0);
                    int red = (srcPixel & 0xf800) + (dstPixel & 0xf800);
                    if (blue > 31) {
                        blue = 31;
                    }
                    if (green > 2016) {
                        green = 2016;
                    }

                    if (red > 63488) {
                        red = 63488;
                    }

                    dstPixels[dstIndex] = (short) (blue + green + red);
                }

                dstIndex++;
            }
            dstIndex += skip;
        }
    }

    private void drawBlob(GrayImage blob, int x, int y) {
        int bufWidth = this.buffer.width;
        int bufHeight = this.buffer.height;
        int blobWidth = blob.getWidth();
        int blobHeight = blob.getHeight();

        // Only blobs wholly above or left of the map, or starting past its right or bottom edge,
        // are dropped; the rest are drawn in full.
        if ((x > bufWidth) || (y > bufHeight) || (x <= -blobWidth) || (y <= -blobHeight)) {
            return;
        }
        // no clipping: indices wrap around the 256x256 heat map
        int startX = x;
        int row = y;
        int endX = x + blobWidth;
        int endY = y + blobHeight;

        int srcIndex = 0;
        int dstIndex = row * bufWidth + startX;
        int spanWidth = endX - startX;
        byte[] blobPixels = blob.pixels;
        byte[] heatMap = this.heat;

        // spanWidth equals blobWidth, so srcSkip is 0 and dstSkip is the buffer width minus the
        // blob width.
        int srcSkip = blobWidth - spanWidth;
        int dstSkip = bufWidth - spanWidth;
        while (row < endY) {
            for (int col = 0; col < spanWidth; col++) {
                int sum = blobPixels[(srcIndex++ & 0xFFFF)] + heatMap[(dstIndex & 0xFFFF)];
                if (sum > 255) {
                    sum = 255;
                }
                heatMap[(dstIndex++ & 0xFFFF)] = (byte)sum;
            }
            dstIndex += dstSkip;
            srcIndex += srcSkip;
            row++;
        }
    }

    private void moveBlob() {
        // For a 64-pixel blob, halfW is (448 - 64) / 2 = 192 and centerX is 128 - 32 = 96. Since
        // cos + sin spans -2 to 2, x ranges from -96 to 288.
        float halfW = (this.width - this.blobSprite.width) / 2;
        float halfH = (this.height - this.blobSprite.height) / 2;
        float centerX = (256 / 2 - this.blobSprite.width / 2);
        float centerY = (256 / 2 - this.blobSprite.height / 2);

        for (int i = 0; i < particleCount; i++) {
            this.angleX[i] += this.speedX[i];
            this.angleY[i] += this.speedY[i];

            float cos = (float) Math.cos(this.angleX[i]);
            float sin = (float) Math.sin(this.angleY[i]);

            drawBlob(this.blobSprite, (int) (centerX + (cos + sin) * halfW / 2), (int) (centerY + (-sin + cos) * halfH / 2));
        }
    }
}
