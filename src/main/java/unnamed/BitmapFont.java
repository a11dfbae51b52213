package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Monospace font drawn from a strip of glyphs
 */
public final class BitmapFont
{
	private Image image;
	private int firstChar;
	private int glyphWidth;

	public int ascent;
	public int descent;

	/**
	 * Constructor
	 * 
	 * @param data the image and the numbers, as ResourceLoader.loadFont reads them
	 */
	public BitmapFont(Object[] data)
	{
		image = (Image) data[0];
		// The header is the first line of numbers: first character, glyph width, ascent, descent.
		int[] header = ((int[][]) data[1])[0];
		firstChar = header[0];
		glyphWidth = header[1];
		ascent = header[2];
		descent = header[3];
	}

	/**
	 * Width of a text
	 */
	public final int measure(char[] text)
	{
		// Every glyph has the same width, so 5 characters at 8 px measure 40 px.
		return text.length * glyphWidth;
	}

	/**
	 * Draw a text at a Graphics anchor
	 */
	public final void drawString(Graphics g, char[] text, int x, int y, int anchor)
	{
		drawChars(g, text, 0, text.length, x, y, anchor);
	}

	/**
	 * Draw the characters start..end-1 of a text
	 */
	private void drawChars(Graphics g, char[] text, int start, int end, int x, int y, int anchor)
	{
		int height = ascent + descent;
		int width = (end - start) * glyphWidth;

		if ((anchor & Graphics.HCENTER) != 0)
			x -= width / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;

		for (int i = start; i < end; i++, x += glyphWidth)
		{
			int glyph = text[i] - firstChar;
			// A character below firstChar or past '~' draws nothing but still takes a cell, so the
			// next glyph keeps its column.
			if (glyph < 0 || text[i] > '~')
				continue;
			// The clip is one cell wide, so only the glyph at glyph * glyphWidth in the strip
			// shows through; 20 is TOP | LEFT.
			g.setClip(x, y, glyphWidth, height);
			g.drawImage(image, x - glyph * glyphWidth, y, 20);
		}
	}

	/**
	 * Break a text into lines of a width at blanks
	 * 
	 * @return each line's {start, end}
	 */
	public final short[][] wrap(char[] text, int width)
	{
		int perLine = width / glyphWidth;
		Vector lines = new Vector();

		for (int start = 0; start < text.length;)
		{
			int end = Math.min(start + perLine, text.length);

			// Break at the last blank that fits
			int cut = end;
			// The search for a blank runs only when the text goes on past this line; with no blank
			// in reach, the word is cut at perLine characters.
			while (end < text.length && cut > start && text[cut] != ' ')
				cut--;
			if (cut > start)
				end = cut;

			// end excludes the blank it broke at; shorts limit offsets to 32767.
			lines.addElement(new short[] { (short) start, (short) end });

			// Blanks after the break are skipped so that no line starts with one.
			for (start = end; start < text.length && text[start] == ' ';)
				start++;
		}

		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draw a text word-wrapped into a box
	 * 
	 * @return the lines
	 */
	public final short[][] drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor)
	{
		short[][] lines = wrap(text, w);
		// Only the vertical anchor applies here; drawPaged places each line across.
		int height = lines.length * (ascent + descent);

		if ((anchor & Graphics.VCENTER) != 0)
			y += (h - height) / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y += h - height;

		drawPaged(g, text, lines, x, y, w, anchor, 0, lines.length);
		return lines;
	}

	/**
	 * Draw the lines first..first+count-1 of a wrapped text
	 */
	public final void drawPaged(Graphics g, char[] text, short[][] pages, int x, int y, int w, int anchor, int first, int count)
	{
		// x moves to the anchor point of the box, and drawChars then shifts each line back by its
		// own width.
		if ((anchor & Graphics.HCENTER) != 0)
			x += w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x += w;

		for (int i = first; i < first + count && i < pages.length; i++, y += ascent + descent)
			drawChars(g, text, pages[i][0], pages[i][1], x, y, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
	}

	/**
	 * Draw a text longer than visible characters as a window moving a character every four offsets,
	 * gap blanks between repeats
	 */
	public final void drawScrolling(Graphics g, char[] text, int x, int y, int offset, int visible, int gap, int anchor)
	{
		if (text.length > visible)
		{
			char[] window = new char[visible];
			for (int i = 0; i < visible; i++)
			{
				// The text repeats every length + gap positions. With length 10, gap 3 and offset
				// 8, the window starts at 2, and positions 10 to 12 are blanks.
				int at = (offset / 4 + i) % (text.length + gap);
				window[i] = at < text.length ? text[at] : ' ';
			}
			text = window;
		}

		drawString(g, text, x, y, anchor);
	}
}
