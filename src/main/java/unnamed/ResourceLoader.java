package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the images, fonts, sprite sheets and texts of the jar
 */
public final class ResourceLoader
{
	/**
	 * Read a whole resource; a missing one fails with its name
	 */
	private byte[] read(String name)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Bytes are read one at a time until read returns -1.
			for (int b = in.read(); b >= 0; b = in.read())
				out.write(b);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure gives this message, including a missing resource, where the stream is
			// null and read throws.
			throw new RuntimeException("Cannot read " + name);
		}
	}

	/**
	 * Load an image
	 */
	public final Image loadImage(String name)
	{
		byte[] data = read(name);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Read a UTF-8 text, one string a line
	 */
	public final String[] readLines(String name)
	{
		String text;
		try
		{
			text = new String(read(name), "UTF-8");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}

		Vector lines = new Vector();
		for (int start = 0; start < text.length();)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			// trim removes the '\r' of CRLF files. Blank lines stay as empty strings, so indices
			// keep their places, and a final newline adds no line.
			lines.addElement(text.substring(start, end).trim());
			start = end + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Read a font description for the BitmapFont
	 */
	public final Object[] loadFont(String name)
	{
		return loadTable(name);
	}

	/**
	 * Read a sprite sheet description for the SpriteSheet
	 */
	public final Object[] loadSheet(String name)
	{
		return loadTable(name);
	}

	/**
	 * Read lines of numbers after the name of their image
	 * 
	 * @return the image and the numbers of each line
	 */
	private Object[] loadTable(String name)
	{
		String[] lines = readLines(name);
		// The first line must have a blank after the image name, or substring fails.
		int space = lines[0].indexOf(' ');
		Image image = loadImage(lines[0].substring(0, space));
		lines[0] = lines[0].substring(space + 1);

		int[][] numbers = new int[lines.length][];
		for (int i = 0; i < lines.length; i++)
		{
			Vector words = new Vector();
			String line = lines[i] + " ";
			// The appended blank lets the last word end. An empty line gives no numbers, and a
			// double blank gives an empty word that parseInt rejects.
			for (int start = 0, end; (end = line.indexOf(' ', start)) > 0; start = end + 1)
				words.addElement(line.substring(start, end));

			numbers[i] = new int[words.size()];
			for (int k = 0; k < numbers[i].length; k++)
				numbers[i][k] = Integer.parseInt((String) words.elementAt(k));
		}

		return new Object[] { image, numbers };
	}
}
