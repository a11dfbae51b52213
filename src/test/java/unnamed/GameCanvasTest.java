/*
 * Plays the jewel game end to end in a headless emulator by queueing key codes through
 * GameCanvas.keyPressed and polling the canvas's public fields until its state number matches. All
 * tests share one static MIDlet and canvas and run in name order, each starting from the screen
 * the previous one left. Some tests write board fields directly to force a line, a timeout or a
 * win.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.raldania.angelsdemons.GameMIDlet;

/** Plays the MIDlet in the emulator; each test goes on where the one before stopped */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasTest
{
	/**
	 * Codes below -5 get no game action in GameCanvas.act, so -6 and -7 act only as soft keys.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GameMIDlet midlet;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "com.raldania.angelsdemons.GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// At most 500 polls 20 ms apart, about ten seconds; the final assert re-checks, so a
		// timeout fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** Press keys, give the game thread time to take them, then wait for a state */
	static void press(int state, int... keys) throws Exception
	{
		for (int key : keys)
			canvas.keyPressed(key);
		// The state may already match before runFrame takes the queued keys, so the pause comes
		// first.
		Thread.sleep(250);
		waitFor(() -> canvas.state == state);
	}

	/** A board where no swap along a row makes a line */
	static void setBoard()
	{
		// Kind is (column + 2 × row) mod 6, so three neighbours differ by 1 across and by 2 down:
		// no line stands ready, and cells 2 and 3 hold kinds 2 and 3.
		for (int i = 0; i < 56; i++)
			canvas.grid[i].kind = (byte) ((i % 8 + i / 8 * 2) % 6);
	}

	/** Through list, card, story and goal into the selected level */
	static void playSelected() throws Exception
	{
		press(5, FIRE);
		press(7, FIRE);
		press(15, FIRE);
		press(6, FIRE);
	}

	@Test
	public void aStartShowsTheMainMenu() throws Exception
	{
		waitFor(() -> canvas.state == 1);
		press(3, FIRE);
		assertArrayEquals(new String[] { "Play", "Help", "Credits", "Exit" }, canvas.menuItems);
	}

	@Test
	public void bHelpScrollsWithinItsPagesAndReturns() throws Exception
	{
		press(9, DOWN, FIRE);
		// Five DOWN presses end at scrollMax only when the help has at most five scroll steps.
		press(9, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertTrue(canvas.scrollMax > 0);
		assertEquals(canvas.scrollMax, canvas.scrollPos);
		press(9, UP);
		assertEquals(canvas.scrollMax - 1, canvas.scrollPos);
		press(3, FIRE);
	}

	@Test
	public void cLevelIsReachedThroughListCardStoryAndGoal() throws Exception
	{
		press(4, FIRE);
		assertEquals(1, canvas.levelCount);
		playSelected();
		assertEquals("Jewels to clear: 10", canvas.goalText);
		assertEquals(1, canvas.phase);
		waitFor(() -> canvas.timer > 0);
	}

	@Test
	public void dSwapThatMakesALineScores() throws Exception
	{
		setBoard();
		canvas.jewelsLeft = 20;
		canvas.grid[1].kind = 0;
		canvas.grid[10].kind = 0;
		// The cursor reaches cell 2, FIRE picks it up and DOWN swaps it with cell 10, giving kind
		// 0 at cells 0, 1 and 2; at level 0 every vanished jewel lowers jewelsLeft by one per 10
		// points.
		press(6, RIGHT, RIGHT, FIRE, DOWN);
		waitFor(() -> canvas.phase == 1);
		assertTrue(canvas.score >= 30);
		assertEquals(20 - canvas.score / 10, canvas.jewelsLeft);
	}

	@Test
	public void eSwapWithoutALineSlidesBack() throws Exception
	{
		setBoard();
		int score = canvas.score;
		// The cursor is still on cell 2; swapping kinds 2 and 3 along row 0 makes no line, so they
		// slide back.
		press(6, FIRE, RIGHT);
		waitFor(() -> canvas.phase == 1 && canvas.dragged == null);
		assertEquals(score, canvas.score);
		assertEquals(2, canvas.grid[2].kind);
		assertEquals(3, canvas.grid[3].kind);
	}

	@Test
	public void fTimeUpLeadsToANewTry() throws Exception
	{
		for (int tries = 1; tries < 4; tries++)
		{
			canvas.timer = 1 << 30;
			waitFor(() -> canvas.state == 14);
			// The results show the number of the try just played
			press(8, FIRE);
			// Starting the first retry leaves attempts unchanged because firstRun is still set, so
			// from the second try on attempts is one below the try number.
			assertEquals(tries, canvas.firstRun ? canvas.attempts : canvas.attempts + 1);
			press(17, FIRE);
			press(6, FIRE);
		}
		assertTrue(canvas.timer < 120000);
	}

	@Test
	public void gWinUnlocksTheNextLevel() throws Exception
	{
		canvas.jewelsLeft = 0;
		waitFor(() -> canvas.state == 13);
		press(8, FIRE);
		press(11, FIRE);
		press(4, FIRE);
		assertEquals(2, canvas.levelCount);
		assertEquals("Purgatory", canvas.menuItems[1]);
	}

	@Test
	public void hPauseIsAnsweredYesThenNo() throws Exception
	{
		playSelected();
		assertEquals(1, canvas.level);
		midlet.pauseApp();
		long timer = canvas.timer;
		press(19);
		Thread.sleep(1000);
		press(6, LEFT_SOFT);
		// The second spent paused must not be added to the timer.
		assertTrue(canvas.timer - timer < 1000);
		midlet.pauseApp();
		press(4, RIGHT_SOFT);
	}

	@Test
	public void iLastLevelEndsTheGame() throws Exception
	{
		// Each win leaves selected on the next level, so the list's FIRE opens it without moving
		// the cursor.
		for (int level = 1; level < 5; level++)
		{
			playSelected();
			canvas.jewelsLeft = 0;
			waitFor(() -> canvas.state == 13);
			press(8, FIRE);
			press(level < 4 ? 11 : 12, FIRE);
			if (level < 4)
				press(4, FIRE);
		}
		press(10, FIRE);
		press(3, FIRE);
	}

	@Test
	public void jExitEndsTheMidlet() throws Exception
	{
		press(3, DOWN, DOWN, DOWN, FIRE);
		assertFalse(midlet.running);
	}
}
