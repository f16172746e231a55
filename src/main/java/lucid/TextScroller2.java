package lucid;

public class TextScroller2
{
	private short fontBitmap[];
	private short pixels[];
	private int width;
	private int height;
	private short glyphOffsets[];
	private int brightness[];
	private int startIndex;
	private int textLength;
	private int row;
	private int fadeStep;

	public TextScroller2(short pixels[], short fontBitmap[], int width, int height)
	{
		this.pixels = pixels;
		this.fontBitmap = fontBitmap;
		this.width = width;
		this.height = height;
		// One glyph slot per 8-pixel column, so text longer than width / 8 characters is cut
		// short.
		glyphOffsets = new short[this.width / 8];
		brightness = new int[this.width / 8];
		textLength = 0;
		startIndex = 0;
		row = 0;
		fadeStep = 6;
	}

	private void drawGlyph(int offset, int glyph, int brightness)
	{
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				// Each glyph is 64 shorts, stored as 8 rows of 8.
				short pixel = fontBitmap[glyph + (y * 8) + x];

				if (pixel != 0)
				{
					// Lit font pixels keep only bits 5 to 10 of their value.
					pixels[offset + (y * width) + x] = (short) (pixel & 2016);
				}
				else
				{
					// The background is tinted by the fade level, so brightness 255 gives (255 >>
					// 2) << 5 = 2016.
					pixels[offset + (y * width) + x] = (short) ((brightness >> 2) << 5);
				}
			}
		}
	}

	public boolean update()
	{
		if (textLength <= 0)
		{
			return false;
		}

		if (startIndex >= textLength)
		{
			return false;
		}

		int offset = (row * 8 * width) + (startIndex * 8);

		for (int index = startIndex; index < textLength; index++)
		{
			// Values above 255 only count down by one, delaying the glyph. Glyph k starts at 255 +
			// k, so it waits k updates.
			if (brightness[index] > 255)
			{
				brightness[index]--;
			}
			else if (brightness[index] < 0)
			{
				// A glyph that has faded below zero is skipped on later calls.
				startIndex = index + 1;
			}
			else
			{
				drawGlyph(offset, glyphOffsets[index], brightness[index]);
				brightness[index] -= fadeStep;
			}

			offset += 8;
		}

		return true;
	}

	public void scrollRows(int rows)
	{
		// Scroll display text vertically.
		System.arraycopy(pixels, rows * 8 * width, pixels, 0, (width * height) - (rows * 8 * width));
		// The first cleared pixel after the shift; the rows below it are zeroed.
		int startIndex = (width * height) - (rows * 8 * width);
		int count = rows * width * 8;

		for (int n = 0; n < count; n++)
		{
			pixels[startIndex++] = 0;
		}
	}

	public void setFadeStep(int fadeStep)
	{
		this.fadeStep = fadeStep;
	}

	public void setText(String text)
	{
		int length = text.length();
		char chars[] = text.toCharArray();
		int brightness = 255;

		if (length >= width / 8)
		{
			length = width / 8;
		}

		for (int index = 0; index < length; index++)
		{
			// Each glyph's offset into the font is (char - ' ') * 64.
			glyphOffsets[index] = (short) ((chars[index] - ' ') * 64);
			this.brightness[index] = brightness++;
		}

		startIndex = 0;
		textLength = length;
		// The row moves on before drawing, so the first text lands on row 1.
		row++;

		if (row >= height / 8)
		{
			row = (height / 8) - 1;
			this.scrollRows(1);
		}
	}
}
