/*
 * Turns a string into an 8-row, 400-pixel strip that scrolls left one column per advance() call.
 * Each call shifts every row left by a pixel and paints one bit column of the current character's
 * glyph in the rightmost column. After eight columns it moves on to the next character.
 */
package lucid;

import dradebex.PixelBuffer;

public class TextScroller extends PixelBuffer {
    private char[] text;
    private int textIndex;
    private int bitStep;
    private static byte[] font;

    public TextScroller(String text) {
        font = FontData.glyphBits; // load font data
        super.pixels = new short[3200]; // 400 wide, 8 lines high
        super.width = 400;
        super.height = 8;
        this.text = new char[text.length()];
        text.getChars(0, text.length(), this.text, 0);
        this.textIndex = 0;
        this.bitStep = 0;
    }
    
    public void advance() {
        if (this.textIndex >= this.text.length) { // wrap around to the start of the text
            this.textIndex = 0;
        }
        shiftColumns();             // scroll one column to the left
        int mask;                   // which bit of the character's glyph rows
        // bitStep 0 picks the top bit, so glyph bytes are read left to right from bit 7; the chain
        // equals 128 >> bitStep.
        if (this.bitStep == 0) {
            mask = 128;
        } else if (this.bitStep == 1) {
            mask = 64;
        } else if (this.bitStep == 2) {
            mask = 32;
        } else if (this.bitStep == 3) {
            mask = 16;
        } else if (this.bitStep == 4) {
            mask = 8;
        } else if (this.bitStep == 5) {
            mask = 4;
        } else if (this.bitStep == 6) {
            mask = 2;
        } else {
            mask = 1;
        }
        drawColumn(mask);
        this.bitStep += 1;
        if (this.bitStep == 8) {
            this.textIndex += 1;
            this.bitStep = 0;
        }
    }

    private void shiftColumns() {
        for (int x = 1; x < 400; x++) {
            super.pixels[(x - 1)] = super.pixels[x];
            super.pixels[(x - 1 + 400)] = super.pixels[(x + 400)];
            super.pixels[(x - 1 + 800)] = super.pixels[(x + 800)];
            super.pixels[(x - 1 + 1200)] = super.pixels[(x + 1200)];
            super.pixels[(x - 1 + 1600)] = super.pixels[(x + 1600)];
            super.pixels[(x - 1 + 2000)] = super.pixels[(x + 2000)];
            super.pixels[(x - 1 + 2400)] = super.pixels[(x + 2400)];
            super.pixels[(x - 1 + 2800)] = super.pixels[(x + 2800)];
        }
    }

    private void drawColumn(int mask) {
        // Glyphs are 8 bytes each, starting at the space character. The clamp keeps the offset
        // between 0 and 760, so 'A' (65) reads bytes 264 to 271, and codes outside 32 to 127 reuse
        // the first or last glyph.
        int offset = Math.max(0, Math.min(760, (this.text[this.textIndex] - 32) * 8));

        for (int row = 0; row < 8; row++) {
            if ((font[(offset + row)] & mask) != 0) {
                super.pixels[row * 400 + 399] = (short) 14823;
            } else {
                // Unlit pixels are 0, which blendTexture skips, so only the lit text shows over
                // the scene.
                super.pixels[row * 400 + 399] = (short) 0;
            }
        }
    }
}
