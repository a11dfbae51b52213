package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations cut from one strip of equal frames
 */
public final class SpriteSheet
{
	private Image image;
	private int frameWidth;
	private int frameHeight;

	// One line an animation after the header: millis per frame, then its frames
	private int[][] animations;

	/**
	 * Constructor
	 * 
	 * @param data the image and the numbers, as ResourceLoader.loadSheet reads them
	 */
	public SpriteSheet(Object[] data)
	{
		image = (Image) data[0];
		animations = (int[][]) data[1];
		frameWidth = animations[0][0];
		frameHeight = animations[0][1];
	}

	/**
	 * Draw the frame of an animation at a time, at (x, y + top)
	 * 
	 * @param g
	 * @param anim
	 * @param time milliseconds since the animation began
	 * @param x
	 * @param y
	 * @param top
	 * @param loop wrap around, else stop on the last frame
	 */
	public final void drawAnimation(Graphics g, int anim, long time, int x, int y, int top, boolean loop)
	{
		int[] line = animations[anim + 1];
		int count = line.length - 1;
		// For {100, 3, 4, 5}, a time of 250 gives step 2, which is frame 5.
		int step = (int) (time / line[0]);

		if (loop)
			step = (step % count + count) % count;
		else
			step = Math.max(0, Math.min(step, count - 1));

		y += top;
		g.setClip(x, y, frameWidth, frameHeight);
		// Frames lie side by side, and the clip shows one of them; 20 is TOP | LEFT.
		g.drawImage(image, x - line[1 + step] * frameWidth, y, 20);
	}

	/**
	 * Draw the frame of an animation at a time, at (x, y)
	 */
	public final void drawAnimationAt(Graphics g, int anim, long time, int x, int y, boolean loop)
	{
		drawAnimation(g, anim, time, x, y, 0, loop);
	}
}
