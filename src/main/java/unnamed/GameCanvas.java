package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.raldania.angelsdemons.GameMIDlet;

/**
 * States: 0 logo, 1 cover, 2 loading, 3 menu, 4 level list, 5 card, 7 story, 15 goal, 6 playing,
 * 19 paused, 13 won, 14 time up, 8 results, 17 try again, 11 unlocked, 12 end, 9 help, 10 credits.
 */
public final class GameCanvas extends Canvas
{
	// References
	private GameMIDlet midlet;
	private GameRenderer renderer;
	private Random random = new Random();

	// Screens
	public int state = 0;
	public int selected = 0;
	public int levelCount = 0;
	public String[] menuItems;
	public String[] descriptions;
	public String[] levelImageNames = { "level0.png", "level1.png", "level2.png", "level3.png", "level4.png" };
	public String[] strings;
	public String title;
	public String goalText;
	public short[][] pages;
	public int scrollPos = 0;
	public int scrollMax = 0;
	public int frameCount = 0;
	public int leftButton = -1;
	public int rightButton = -1;
	public int centerButton = -1;

	// Level
	public int level = 0;
	/**
	 * Phases while playing: 0 frozen, 1 waiting for keys, 2 swap sliding, 3 vanishing, 4 falling.
	 */
	public int phase = 0;
	/**
	 * The board is 8 columns by 7 rows at index row * 8 + column. A cell's pixel position is
	 * (column * 30, row * 30).
	 */
	public Jewel[] grid = new Jewel[56];
	public Jewel held = null;
	public Jewel dragged = null;
	public int selectX = 0;
	public int selectY = 0;
	public long timer = 0;
	public long savedTimer = 0;
	public long startTime = 0;
	public long baseTime = 0;
	public int score = 0;
	public int jewelsLeft = 0;
	public int goalKind = 0;
	public int attempts = 0;
	public boolean firstRun = false;

	/**
	 * This is the number of levels in the list. It starts at one and only grows.
	 */
	private int unlocked = 1;
	private int target = 0;
	private int nextAsset = 0;
	private long lastTime = 0;

	// Keys wait here for the game thread
	private Vector keys = new Vector();

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public GameCanvas(GameMIDlet parent)
	{
		midlet = parent;
		setFullScreenMode(true);
		renderer = new GameRenderer(this);
		strings = renderer.loader.readLines("strings.txt");
		descriptions = range(20, 5);
		renderer.loadAsset(4);
	}

	/**
	 * One frame of the game
	 */
	public final void runFrame()
	{
		long now = System.currentTimeMillis();
		// The clock runs only in state 6, so menus, messages and pause do not use up the time
		// limit.
		if (state == 6)
			timer += now - lastTime;
		lastTime = now;
		frameCount++;

		// keyPressed only queues keys, so all state changes happen on this thread, between frames.
		while (!keys.isEmpty())
		{
			int key = ((Integer) keys.firstElement()).intValue();
			keys.removeElementAt(0);
			act(key);
		}

		switch (state)
		{
			case 0:
				// Logo: the fonts and the cover load while it shows, about 2 s
				if (frameCount == 1)
					renderer.loadAsset(3);
				else if (frameCount == 2)
					renderer.loadAsset(5);
				else if (frameCount >= 40)
					state = 1;
				break;
			case 1:
				// Cover: the message blinks
				renderer.showingMessage = frameCount / 10 % 2 == 0;
				break;
			case 2:
				// Loading: one asset a frame, all but the logo, cover and level image
				while (nextAsset == 4 || nextAsset == 5 || nextAsset == 8)
					nextAsset++;
				if (nextAsset < 15)
					renderer.loadAsset(nextAsset++);
				else
				{
					// The logo and the cover are no longer needed once the menu shows.
					renderer.unloadAsset(4);
					renderer.unloadAsset(5);
					showMenu();
				}
				break;
			case 6:
				update();
				break;
		}

		// Icons of what the keys do
		leftButton = state == 6 ? 2 : state == 19 ? 3 : -1;
		rightButton = state == 19 ? 4 : -1;
		centerButton = state == 6 ? (held == null ? 10 : 11) : state == 8 || state == 12 ? 9 : -1;

		repaint();
		serviceRepaints();

		try
		{
			// A 50 ms sleep gives at most 20 frames a second. Frame counts such as the logo's 40
			// depend on it.
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Paint the screen of the state
	 */
	protected final void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
				renderer.drawLogo(g);
				break;
			case 1:
				renderer.drawCover(g);
				break;
			case 2:
				renderer.paintProgress(g);
				break;
			case 3:
			case 4:
				renderer.paintLevelList(g);
				break;
			case 5:
				renderer.paintLevelCard(g);
				break;
			case 7:
				renderer.paintStory(g);
				break;
			case 15:
			case 17:
				renderer.paintDialog(g);
				break;
			case 6:
				renderer.paintGame(g);
				break;
			case 19:
				renderer.paintGame(g);
				renderer.paintOverlay(g);
				renderer.paintPauseBox(g);
				break;
			case 13:
			case 14:
				renderer.paintMessage(g);
				break;
			case 8:
				renderer.paintGame(g);
				renderer.paintResults(g);
				break;
			case 11:
				renderer.paintInfo(g);
				break;
			case 12:
				renderer.paintEndScreen(g);
				break;
			case 9:
				renderer.paintHelpText(g);
				break;
			case 10:
				renderer.paintCredits(g);
				break;
		}
	}

	/**
	 * Keys are handled by the game thread in runFrame
	 */
	protected final void keyPressed(int keyCode)
	{
		keys.addElement(new Integer(keyCode));
	}

	/**
	 * Act on a key for the state
	 * 
	 * @param key
	 */
	private void act(int key)
	{
		// Soft keys have no game action
		int action = key < -5 ? 0 : getGameAction(key);
		// -6 and -7 are the left and right soft keys.
		boolean soft = key == -6 || key == -7;

		switch (state)
		{
			case 1:
				// Cover: any key loads every asset but 4, 5 and 8
				renderer.setLoadTotal(12);
				state = 2;
				break;
			case 3:
				// Main menu: Play, Help, Credits, Exit
				if (action != FIRE)
					selected = step(action, selected, levelCount - 1);
				else if (selected == 0)
					showLevels();
				else if (selected == 3)
					midlet.running = false;
				else
					showText(8 + selected, 108 + selected);
				break;
			case 4:
				// Level list
				if (soft)
					showMenu();
				else if (action != FIRE)
					selected = step(action, selected, levelCount - 1);
				else
				{
					// The image is unloaded and then loaded again, so it matches the newly
					// selected level.
					renderer.unloadAsset(8);
					renderer.loadAsset(8);
					state = 5;
				}
				break;
			case 5:
				// Level card
				if (soft)
					state = 4;
				else if (action == FIRE)
				{
					title = menuItems[selected];
					showText(7, 49 + selected);
				}
				break;
			case 7:
				// Story
				if (action != FIRE)
					scrollPos = step(action, scrollPos, scrollMax);
				else
				{
					// The count shown is the one startTry uses; level 2 gives 20.
					goalText = strings[104] + " " + (10 + 5 * selected);
					state = 15;
				}
				break;
			case 15:
				// Goal: the first try
				if (action == FIRE)
				{
					attempts = 1;
					firstRun = true;
					startTry();
				}
				break;
			case 17:
				// Try again
				if (soft)
					showLevels();
				else if (action == FIRE)
				{
					if (!firstRun)
						attempts++;
					firstRun = false;
					renderer.redrawGrid();
					startTry();
				}
				break;
			case 6:
				// Playing
				if (key == -6)
					midlet.pauseApp();
				else if (phase == 1)
					play(action);
				break;
			case 19:
				// Paused: yes resumes, no leaves the level
				if (key == -6)
				{
					// Resuming puts back savedTimer.
					timer = savedTimer;
					state = 6;
				}
				else if (key == -7)
					showLevels();
				break;
			case 13:
			case 14:
				// Won or time up
				if (action == FIRE)
					state = 8;
				break;
			case 8:
				// Results: a try is won when no jewel is left to clear
				if (action != FIRE)
					break;
				// Any jewel left to clear means the try is lost.
				if (jewelsLeft > 0)
					state = 17;
				else if (level == 4)
					state = 12;
				else
				{
					selected = level + 1;
					// Math.max keeps a replayed earlier level from locking later ones again.
					unlocked = Math.max(unlocked, selected + 1);
					// Strings from 10 on are the level names, the same ones showLevels lists.
					title = strings[10 + selected];
					state = 11;
				}
				break;
			case 11:
				// Level unlocked
				if (action == FIRE)
					showLevels();
				break;
			case 12:
				// End of the game
				if (action == FIRE)
					showText(10, 110);
				break;
			case 9:
			case 10:
				// Help and credits
				if (action == UP || action == DOWN)
					scrollPos = step(action, scrollPos, scrollMax);
				else
					showMenu();
				break;
		}
	}

	/**
	 * Move a value one step up or down within 0..max
	 */
	private int step(int action, int value, int max)
	{
		if (action == UP && value > 0)
			return value - 1;
		if (action == DOWN && value < max)
			return value + 1;
		return value;
	}

	/**
	 * Copy count strings from index first
	 */
	private String[] range(int first, int count)
	{
		String[] items = new String[count];
		System.arraycopy(strings, first, items, 0, count);
		return items;
	}

	/**
	 * Main menu
	 */
	private void showMenu()
	{
		menuItems = range(100, 4);
		levelCount = 4;
		selected = 0;
		state = 3;
	}

	/**
	 * List of the unlocked levels
	 */
	private void showLevels()
	{
		menuItems = range(10, unlocked);
		levelCount = unlocked;
		state = 4;
	}

	/**
	 * Show a text in pages from its top
	 * 
	 * @param newState
	 * @param text index in strings
	 */
	private void showText(int newState, int text)
	{
		// Texts wrap at 200 px.
		pages = renderer.textFont.wrap(strings[text].toCharArray(), 200);
		scrollPos = 0;
		scrollMax = 0;
		state = newState;
	}

	/**
	 * Time limit of the level in ms
	 */
	private long limit()
	{
		// Level 0 gives 120 s and level 4 gives 240 s.
		return 120000 + 30000 * level;
	}

	/**
	 * Width of the time bar
	 * 
	 * @param w the width of a full bar
	 */
	public final int barWidth(int w)
	{
		// With w = 100, a limit of 120000 and a timer of 30000, the bar is 75. Past the limit it
		// stays 0.
		return (int) Math.max(0, w * (limit() - timer) / limit());
	}

	/**
	 * Text of the HUD
	 */
	public final String hudText()
	{
		return strings[10 + level] + " " + strings[105] + " " + score;
	}

	/**
	 * Begin a try of the selected level
	 */
	private void startTry()
	{
		level = selected;
		// This matches the goal text: 10 jewels for level 0, 15 for level 1.
		jewelsLeft = 10 + 5 * level;
		goalKind = random.nextInt(6);
		score = 0;
		timer = 0;
		held = null;
		dragged = null;

		// Deal again while a line is ready-made
		do
		{
			for (int i = 0; i < 56; i++)
				grid[i] = newJewel(i % 8 * 30, i / 8 * 30);
		}
		while (findLines());

		renderer.renderFrame();
		renderer.showCursor = true;
		renderer.showBar = true;
		phase = 1;
		state = 6;
	}

	/**
	 * A jewel of a random kind at a pixel position
	 */
	private Jewel newJewel(int x, int y)
	{
		Jewel jewel = new Jewel();
		jewel.kind = (byte) random.nextInt(6);
		jewel.x = x;
		jewel.y = y;
		return jewel;
	}

	/**
	 * Keys while waiting: move the cursor, pick up or put down, swap
	 * 
	 * @param action
	 */
	private void play(int action)
	{
		int x = selectX + (action == RIGHT ? 1 : action == LEFT ? -1 : 0);
		int y = selectY + (action == DOWN ? 1 : action == UP ? -1 : 0);

		if (action == FIRE)
		{
			// FIRE toggles between holding the jewel under the cursor and letting it go.
			held = held == null ? grid[selectY * 8 + selectX] : null;
			startTime = timer;
		}
		else if ((x != selectX || y != selectY) && x >= 0 && x < 8 && y >= 0 && y < 7)
		{
			if (held == null)
			{
				selectX = x;
				selectY = y;
			}
			else
			{
				// While a jewel is held, a direction swaps at once. The cursor stays, and dragged
				// becomes the jewel that moved into the cursor cell.
				target = y * 8 + x;
				swap();
				dragged = grid[selectY * 8 + selectX];
				phase = 2;
			}
		}
	}

	/**
	 * Swap the jewel under the cursor with the target
	 */
	private void swap()
	{
		int cursor = selectY * 8 + selectX;
		Jewel jewel = grid[cursor];
		grid[cursor] = grid[target];
		grid[target] = jewel;
	}

	/**
	 * The running level, one frame
	 */
	private void update()
	{
		if (phase == 1)
		{
			if (jewelsLeft == 0)
				endTry(13);
			else if (timer >= limit())
				endTry(14);
		}
		else if (phase == 3)
		{
			// Vanishing lasts as long as its animation
			if (timer - baseTime >= 300)
			{
				collapse();
				phase = 4;
			}
		}
		else if (slide())
		{
			// At rest after a swap, a slide back or a fall
			boolean back = phase == 2 && held == null;
			// After a fall (phase 4) lines are checked again, so chains keep scoring.
			if (!back && clearLines())
				held = dragged = null;
			else if (held != null)
			{
				// No line: slide back
				swap();
				// Letting go here makes the next rest count as the end of the slide back.
				held = null;
			}
			else
			{
				dragged = null;
				phase = 1;
			}
		}
	}

	/**
	 * Freeze the board and show the end of the try
	 */
	private void endTry(int message)
	{
		held = null;
		renderer.redrawJewels();
		phase = 0;
		state = message;
	}

	/**
	 * Slide every jewel a step toward its place
	 * 
	 * @return true when all are at rest
	 */
	private boolean slide()
	{
		boolean rest = true;
		for (int i = 0; i < 56; i++)
		{
			Jewel jewel = grid[i];
			int dx = i % 8 * 30 - jewel.x;
			int dy = i / 8 * 30 - jewel.y;
			if (dx != 0 || dy != 0)
			{
				// 6 pixels a frame
				jewel.x += Math.max(-6, Math.min(6, dx));
				jewel.y += Math.max(-6, Math.min(6, dy));
				rest = false;
			}
		}
		return rest;
	}

	/**
	 * Mark every jewel in a line of three or more as vanishing
	 * 
	 * @return true when there is a line
	 */
	private boolean findLines()
	{
		boolean found = false;
		for (int i = 0; i < 56; i++)
		{
			// Across, then down
			for (int step = 1; step <= 8; step += 7)
			{
				// Across only from columns 0 to 5, down only from rows 0 to 4, so i + 2 * step
				// stays on the board.
				if (step == 1 ? i % 8 > 5 : i > 39)
					continue;
				Jewel a = grid[i], b = grid[i + step], c = grid[i + 2 * step];
				if (a.kind == b.kind && a.kind == c.kind)
				{
					// A jewel in two lines is marked once, so it scores once.
					a.mode = b.mode = c.mode = 1;
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Start the vanishing of every line and score it
	 * 
	 * @return false when there is no line
	 */
	private boolean clearLines()
	{
		if (!findLines())
			return false;

		for (int i = 0; i < 56; i++)
		{
			if (grid[i].mode == 1)
			{
				score += 10;
				// From level 2 only the goal's kind counts
				if (level < 2 || grid[i].kind == goalKind)
					jewelsLeft--;
			}
		}
		// Clearing more than the jewels left stops at 0, not below.
		jewelsLeft = Math.max(0, jewelsLeft);

		renderer.drawHud();
		baseTime = timer;
		phase = 3;
		return true;
	}

	/**
	 * Drop the jewels above the vanished ones and fill each column from above
	 */
	private void collapse()
	{
		for (int col = 0; col < 8; col++)
		{
			// Kept jewels are copied down from the bottom of the column. Their x and y stay the
			// same, so slide animates the fall.
			int to = 48 + col;
			for (int from = to; from >= 0; from -= 8)
			{
				if (grid[from].mode == 0)
				{
					grid[to] = grid[from];
					to -= 8;
				}
			}
			// New jewels stack above the board at -30, -60 and so on, so they fall in from the
			// top.
			for (int y = -30; to >= 0; to -= 8, y -= 30)
				grid[to] = newJewel(col * 30, y);
		}
	}
}
