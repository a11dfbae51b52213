package com.raldania.angelsdemons;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet implements Runnable
{
	private GameCanvas gameCanvas;
	private Thread gameThread;
	public boolean running;

	/** Constructor */
	public GameMIDlet()
	{
		// Delegate MIDlet to GameCanvas
		gameCanvas = new GameCanvas(this);

		// Set canvas as current view
		Display.getDisplay(this).setCurrent(gameCanvas);

		// Start looping
		gameThread = new Thread(this);
		// The loop thread starts in the constructor, before startApp is called, so frames are
		// produced as soon as the MIDlet is built.
		gameThread.start();
	}

	/**
	 * Startup
	 */
	public void startApp()
	{
	}

	/**
	 * Interruptions
	 */
	public void pauseApp()
	{
		// Only a running level is interrupted
		if (gameCanvas != null && gameCanvas.state == 6)
		{
			// Paint and wait for the current level frame before switching state, so the last
			// running frame is on screen when the pause state takes over.
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			// Keep the timer value at the moment of interruption so it can be restored when play
			// resumes.
			gameCanvas.savedTimer = gameCanvas.timer;
			gameCanvas.state = 19;
		}

	}

	/**
	 * Shutdown
	 */
	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Game loop
	 */
	public void run()
	{
		// Set on the loop thread itself. Clearing it from elsewhere ends the loop, and the
		// application closes after the current frame.
		running = true;
		while (running)
			gameCanvas.runFrame();

		// Close application
		notifyDestroyed();
	}

}
