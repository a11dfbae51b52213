/*
 * Loads, keeps and draws the graphics of a 240 by 320 puzzle screen: images, bitmap fonts and a
 * jewel sprite sheet are loaded one per call by numeric asset id and released by the same id. The
 * still parts of the play view (HUD text and a 7 by 8 grid of 30-pixel tiles starting 45 pixels
 * down) are drawn into an off-screen buffer. Each paintGame call copies that buffer to the screen,
 * then draws the jewels, cursor, time bar and key icons directly on top. Every method reads state
 * from the canvas given at construction; the only values written back are scrollMax in the
 * paged-text screens. An asset must be loaded before any paint method that uses it, because every
 * asset field starts out null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

	// References
	private GameCanvas canvas;

	// Resources
	private Image background = null;
	private Image menuTop = null;
	private Image logo = null;
	private Image cover = null;
	private Image icons = null;
	private Image icons2 = null;
	private Image levelImage = null;
	private Image alpha = null;
	private Image tile = null;
	private Image buffer = null;
	private Image sand = null;
	
	// Graphics
	private Graphics bufferGraphics = null;
	
	// Sprites
	private SpriteSheet jewels = null;
	
	// Fonts
	public BitmapFont menuFont = null;
	public BitmapFont scoreFont = null;
	public BitmapFont textFont = null;
	
	// State
	private int loadedCount = 0;
	/**
	 * Number of loads expected in the current batch, used as the divisor for the loading bar.
	 */
	private int loadTotal = 0;
	
	public boolean showingMessage = false;
	public boolean showCursor = false;
	public boolean showBar = false;

	// Custom resource loader
	public ResourceLoader loader;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public GameRenderer(GameCanvas parent)
	{
		canvas = parent;
		loader = new ResourceLoader();
	}

	/**
	 * Begin progressive loading
	 * 
	 * @param numItems
	 */
	public final void setLoadTotal(int numItems)
	{
		// Resets the count so the bar starts empty. loadTotal must be non-zero before
		// paintProgress runs, since it divides by it.
		loadTotal = numItems;
		loadedCount = 0;
	}

	/**
	 * Asset loader
	 * 
	 * @param assetId
	 */
	public final void loadAsset(int assetId){
		// Each id maps to one asset, and id 3 loads two fonts in one step. An id with no case
		// loads nothing but still counts as a step.
		switch (assetId){
			case 13:
				sand = loader.loadImage("sand.png");
				break;
			case 0:
				background = loader.loadImage("bg0.png");
				break;
			case 1:
				// Id 1 creates a screen-sized off-screen image instead of reading a file.
				// renderFrame, drawHud, redrawGrid and redrawJewels draw into it, so it must exist
				// before any of them runs.
				buffer = Image.createImage(240,
						320);
				bufferGraphics = buffer.getGraphics();
				break;
			case 2:
				scoreFont = new BitmapFont(loader
						.loadFont("fontScore.ssf"));
				break;
			case 3:
				menuFont = new BitmapFont(loader.loadFont("fontMenu.ssf"));
				textFont = new BitmapFont(loader.loadFont("fontText.ssf"));
				break;
			case 4:
				logo = loader.loadImage("logo.png");
				break;
			case 5:
				cover = loader.loadImage("cover.png");
				break;
			case 6:
				icons = loader.loadImage("icons.png");
				break;
			case 7:
				// Loaded but not kept
				loader.loadImage("camera.png");
				break;
			case 9:
				icons2 = loader.loadImage("icons2.png");
				break;
			case 10:
				alpha = loader.loadImage("alpha.png");
				break;
			case 8:
				// Uses the canvas's current selection, so selected must hold the level's index
				// before this id is loaded.
				levelImage = loader.loadImage(canvas.levelImageNames[canvas.selected]);
				break;
			case 11:
				jewels = new SpriteSheet(loader.loadSheet("jewels.lqa"));
				break;
			case 12:
				tile = loader.loadImage("tile.png");
				break;
			case 14:
				menuTop = loader.loadImage("menuTop.png");
				break;
		}

		// The count rises after the switch, so every call adds one step to the bar whatever the
		// id.
		loadedCount++;
		
		// Repaint progress
		canvas.repaint();
		// serviceRepaints waits until the paint has finished, so the progress screen updates
		// between loads.
		canvas.serviceRepaints();
	}

	/**
	 * Asset unloader
	 * 
	 * @param assetId
	 */
	public final void unloadAsset(int assetId){
		// Dropping a reference lets the collector reclaim the asset. Id 7 has no case because its
		// image is never kept, and loadedCount is left unchanged here.
		switch (assetId){
			case 0:
				background = null;
				break;
			case 1:
				buffer = null;
				bufferGraphics = null;
				break;
			case 3:
				menuFont = null;
				textFont = null;
				break;
			case 4:
				logo = null;
				break;
			case 5:
				cover = null;
				break;
			case 6:
				icons = null;
				break;
			case 9:
				icons2 = null;
				break;
			case 2:
				scoreFont = null;
				break;
			case 10:
				alpha = null;
				break;
			case 8:
				levelImage = null;
				break;
			case 13:
				sand = null;
				break;
			case 14:
				menuTop = null;
				break;
			case 12:
				tile = null;
				break;
			case 11:
				jewels = null;
				break;
		}

		// Asks for collection right after the references are dropped, so memory can be freed
		// before the next load.
		System.gc();
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Draw cover
	 * @param g
	 */
	public final void drawCover(Graphics g){
		// Anchor 20 is TOP|LEFT, so the image's top-left corner lands on the given point. The same
		// holds wherever 20 is used.
		g.drawImage(cover, 0, 0, 20);
		
		if (showingMessage){
			menuFont.drawString(g, canvas.strings[0].toCharArray(), 120, 240,
					17);
		}
	}

	/**
	 * Render procedure
	 */
	public final void renderFrame(){
		// Clear background
		bufferGraphics.setColor(0);
		// Only the HUD and grid go into the buffer. Jewels are drawn over it on each paintGame
		// call.
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

		// HUD overlay
		drawHud();
		drawGrid(bufferGraphics);
	}

	/**
	 * Redraw grid
	 */
	public final void redrawGrid(){
		drawGrid(bufferGraphics);
	}

	/**
	 * Redraw all jewels
	 */
	public final void redrawJewels(){
		drawJewelField(bufferGraphics);
	}

	/**
	 * Draw the animated icon in the top right corner
	 * @param g
	 */
	private void drawNextIcon(Graphics g){
		// The clip confines the black fill and the sprite to the 29 by 29 box at the top right, so
		// the HUD around it is untouched.
		g.setClip(209, 8, 29, 29);
		g.setColor(0);
		g.fillRect(209, 8, 29, 29);
		jewels.drawAnimation(g, 12, canvas.timer, 209,
				8, 0, true);
	}

	/**
	 * Paint all components
	 * @param g
	 */
	public final void paintGame(Graphics g){
		// Resets the clip because drawIcon and drawNextIcon leave small clips on the same
		// Graphics.
		setFullClip(g);

		// Buffer
		g.drawImage(buffer, 0, 0, 20);

		// From level 4 the animated icon is drawn on every paint, not into the buffer, because its
		// frame follows the timer.
		if (canvas.level >= 4){
			drawNextIcon(g);
		}

		// Jewels
		if (canvas.phase != 0)
			drawJewelField(g);

		// Overlays
		if (showCursor)
			drawSelection(g, canvas.selectX, canvas.selectY);

		if (showBar)
			drawProgressBar(g);
		
		// In-game buttons
		drawKeyIcons(g);
	}

	/**
	 * Draw progress bar
	 * @param g
	 */
	private void drawProgressBar(Graphics g){
		setFullClip(g);
		
		g.setColor(0x000000);
		// This height reaches past the bottom of the 320-pixel screen. The clip from setFullClip
		// cuts it off, so the fill covers y 256 to 320.
		g.fillRect(0, 256, 240, 486);
		
		g.drawImage(sand, 2, 258, 20);
		g.setColor(0xDDC500);
		g.drawRect(12, 260, 225, 6);
		// The bar is revealed by narrowing the clip to canvas.barWidth(226) pixels. The fill and
		// highlight below are drawn at full length and cut off by that clip.
		g.setClip(12, 260, canvas.barWidth(226), 7);
		g.setColor(0x9D0C15);
		g.fillRect(14, 262, 222, 3);
		g.setColor(0xFF0000);
		g.drawLine(14, 263, 235, 263);
	}
	
	/**
	 * Redraw HUD overlay
	 */
	public final void drawHud(){
		// Full clip so the whole 240 by 45 HUD strip is cleared and redrawn.
		setFullClip(bufferGraphics);

		// Hud
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, 240, 45);

		// Draw text
		scoreFont.drawWrapped(bufferGraphics, canvas.hudText().toCharArray(), 0, 0, 240, 45, 6);

		// From level 2 the goal jewel's sprite sits at x 209 with the remaining count placed to
		// its left at x 208. Below level 2 the count is drawn alone at x 240.
		if (canvas.level >= 2){
			jewels.drawAnimation(bufferGraphics, canvas.goalKind, 0, 209, 9, 0, false);
			scoreFont.drawString(bufferGraphics, (canvas.jewelsLeft + " x ").toCharArray(), 208, 22, 10);
		}else
			scoreFont.drawString(bufferGraphics, String.valueOf(canvas.jewelsLeft).toCharArray(), 240, 22, 10);
	}

	/**
	 * Draw selection rectangle
	 * @param g
	 * @param col
	 * @param row
	 */
	private void drawSelection(Graphics g, int col, int row){
		// Cell (col, row) starts at x = col*30 and y = 45 + row*30, and the cursor is inset by 2.
		// For example, col 3 and row 2 give (92, 107).
		jewels.drawAnimationAt(g, 13, canvas.timer, 0 + col * 30 + 2, 45
				+ row * 30 + 2, true);
	}
	
	/**
	 * Draw jewels in grid
	 * @param g
	 */
	private void drawJewelField(Graphics g){
		// The grid is stored row by row with 8 columns, so cell (row, col) is index row*8 + col,
		// covering indices 0 to 55.
		for (int row = 0; row < 7; row++)
			for (int col = 0; col < 8; col++){
				// skip the held and dragged jewels, they are drawn on top
				Jewel jewel = canvas.grid[row * 8 + col];

				// The held and dragged jewels are skipped in the loop and drawn after it, so they
				// appear above their neighbours.
				if (jewel == canvas.held || jewel == canvas.dragged)
					continue;

				drawJewel(g, jewel);
			}

		// draw the held jewel here
		if (canvas.held != null)
			drawJewel(g, canvas.held);

		// draw the dragged jewel
		if (canvas.dragged != null)
			drawJewel(g, canvas.dragged);
	}

	private void drawGrid(Graphics g){
		// After the loop y is 45 + 7*30 = 255, where the separator line below the grid is drawn.
		int y = 45;

		setFullClip(g);
		
		for (int row = 0; row < 7; row++){
			int x = 0;
			for (int col = 0; col < 8; col++){
				g.drawImage(tile, x, y, 20);
				x += 30;
			}
			y += 30;
		}

		setFullClip(g);
		g.setColor(0x2B2E68);
		g.drawLine(0, y, 240, y);
	}

	/**
	 * Draw Jewel
	 * @param g
	 * @param jewel
	 */
	private void drawJewel(Graphics g, Jewel jewel){
		long time = 0;

		// Only the held jewel animates, timed from startTime. Every other jewel gets time 0.
		if (jewel == canvas.held)
			time = canvas.timer - canvas.startTime;

		// The sprite lands 2 pixels in from the jewel's x and y: 1 is added here and 1 more in the
		// call.
		int destX = jewel.x + 1;
		int destY = jewel.y + 1;

		// Mode 0 uses animation kind, and mode 1 uses animation 6 + kind timed from baseTime. Any
		// other mode draws nothing.
		if (jewel.mode == 0)
			jewels.drawAnimation(g, 0 + jewel.kind, time, destX + 1, destY + 1,
					45, true);
		else if (jewel.mode == 1)
			jewels.drawAnimation(g, 6 + jewel.kind, canvas.timer - canvas.baseTime, destX
					+ 1, destY + 1, 45, false);

	}

	/**
	 * Draw background tiles
	 * @param g
	 */
	private void drawBackgroundTiles(Graphics g){
		setFullClip(g);
		// 11 rows by 8 columns of 32-pixel tiles cover 256 by 352 pixels, so the 240 by 320 screen
		// is fully covered.
		for (int y = 0; y <= 10; y++)
			for (int x = 0; x <= 7; x++)
				g.drawImage(alpha, x * 32, y * 32, 20);
	}
	
	/**
	 * Reset the clip of a Graphics context to the whole screen
	 */
	private static void setFullClip(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Logo screen
	 * @param g
	 */
	public final void drawLogo(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
		// The white fill keeps any area the logo does not cover white.
		g.drawImage(logo, 0, 0, 20);
	}
	
	private void drawMenuFrame(Graphics g)
	{
		setFullClip(g);
		
		g.drawImage(background, 0, 0, 20);
		
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 42);
		g.drawImage(menuTop, 0, 0, 20);		
		// The top band (y 0 to 42) is filled black before menuTop is drawn over it. This fill
		// blacks out everything below y 300.
		g.fillRect(0, 300, 240, 300);
		
		g.setColor(0xFF0000);
		g.drawLine(0, 42, 240, 42);
		g.drawLine(0, 300, 240, 300);
	}
	
	public final void paintLevelList(Graphics g)
	{
		drawMenuFrame(g);
		drawLevelButtons(g);
	}
	
	public final void paintDialog(Graphics g)
	{
		drawMenuFrame(g);
		
		// State 17 shows a fixed string as the title. Every other state shows the selected menu
		// item's label.
		String title = canvas.state == 17 ? canvas.strings[113] : canvas.menuItems[canvas.selected];
		
		menuFont.drawScrolling(g, title.toCharArray(), 120, 120, canvas.frameCount, 10, 3, 33);
		
		// Body text starts one menu-font line plus 6 pixels below y 120. Its height is what
		// remains above a 30-pixel bottom margin.
		int top = 120 + (menuFont.ascent + menuFont.descent + 6);
		int h = 320 - top - 30; 
		textFont.drawWrapped(g, canvas.goalText.toCharArray(), 20, top, 200, h, 17);
		
	}

	private void drawLevelButtons(Graphics g)
	{
		// Each entry takes 43 pixels, and the block is centred in the 258 pixels between the lines
		// at 42 and 300, then moved down 13. For example, 3 levels give 129 pixels and y = 64 + 42
		// + 13 = 119.
		int height = 43 * canvas.levelCount;
		int y = (258 - height) / 2 + 42 + 13;
		
		for (int i = 0; i < canvas.levelCount; i++){
			// The icon strip is shifted so the 16-pixel clip shows one slot. i 0 shows slot 0, i 1
			// shows slot 1, and i 2 draws at x -40, showing slot 5. From i 3 on, slot i-1 is
			// shown, so i 3 shows slot 2.
			if (i == 2){
				// The third entry uses its own icon
				g.setClip(40, y, 16, 16);
				g.drawImage(icons, -40, y, 20);
			}else{
				if (i < 2){
					g.setClip(40, y, 16, 16);
					g.drawImage(icons, 40 - 16 * i, y, 20);
				}else{
					g.setClip(40, y, 16, 16);
					g.drawImage(icons, 40 - 16 * (i - 1), y, 20);
				}
			}
			
			// Draw selected
			if (canvas.selected == i){
				// The offset centres the font's ascent in the 16-pixel row. Only the selected
				// entry scrolls with frameCount.
				menuFont.drawScrolling(g, canvas.menuItems[i].toCharArray(), 61, y + (16 - menuFont.ascent) / 2,
						canvas.frameCount, 10, 3, 20);
			}else{
				menuFont.drawString(g, canvas.menuItems[i].toCharArray(), 61, y + (16 - menuFont.ascent) / 2, 20);
			}
			
			y+=43;
		}
	}
	
	public final void paintInfo(Graphics g)
	{
		drawMenuFrame(g);
		
		menuFont.drawString(g, canvas.title.toCharArray(), 120, 120, 33);
		
		menuFont.drawWrapped(g, canvas.strings[4 + canvas.selected].toCharArray(), 20, 135, 200, 320, 17);
	}

	/**
	 * Draw the soft key and center button icons
	 * @param g
	 */
	public final void drawKeyIcons(Graphics g){
		// -1 means that soft key has no icon.
		if (canvas.leftButton != -1)
			drawIcon(g, 3, 304, canvas.leftButton);

		if (canvas.rightButton != -1)
			drawIcon(g, 223, 304, canvas.rightButton);

		// Centre values 9, 10 and 11 choose which icons to show. Any other value draws nothing in
		// the centre.
		switch (canvas.centerButton){
			case 11:
				drawIcon(g, 106, 304, 6);
				drawIcon(g, 121, 304, 5);
				break;
			case 10:
				drawIcon(g, 106, 304, 0);
				drawIcon(g, 121, 304, 1);
				break;
			case 9:
				drawIcon(g, 113, 304, 9);
				break;
		}
	}

	private void drawIcon(Graphics g, int x, int y, int index){
		g.setClip(x, y, 14, 15);
		// icons2 is a strip of 14-pixel icons. Shifting it left by index*14 under a 14 by 15 clip
		// shows icon number index; for example, index 3 at x 50 places the strip at x 8.
		g.drawImage(icons2, x - index * 14, y, 20);
	}
	
	/**
	 * Draw a framed box
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height){
		// Four 1-pixel outlines, each inset one more pixel, then a fill of what is left. A width
		// of 150 leaves a 142-pixel fill.
		g.setClip(x, y, width, height);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width - 1, height - 1);

		g.setColor(0x416DBB);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);

		g.setColor(0x2955A2);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
		
		g.setColor(0x29448A);
		g.drawRect(x + 3, y + 3, width - 7, height - 7);
		
		g.setColor(0x2B2E68);
		g.fillRect(x + 4, y + 4, width - 8, height - 8);
	}
	
	/**
	 * Draw loading bar
	 * @param g
	 */
	public final void paintProgress(Graphics g){
		setFullClip(g);
		
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xDDC500);
		g.drawRect(12, 260, 215, 6);
		// The revealed width is loadedCount*216/loadTotal, rounded down. With 5 items and 3 loaded
		// it is 129 pixels.
		g.setClip(12, 260, loadedCount * 216 / loadTotal, 7);
		g.setColor(0x9D0C15);
		g.fillRect(14, 262, 212, 3);
		g.setColor(0xFF0000);
		g.drawLine(14, 263, 225, 263);

		// Display some text
		menuFont.drawString(g, ("... " + canvas.strings[99] + " ...").toCharArray(), 120, 260 - menuFont.ascent - menuFont.descent, 33);
	}

	public final void paintStory(Graphics g)
	{
		drawMenuFrame(g);
		
		menuFont.drawString(g, canvas.title.toCharArray(), 120, 65, 33);
		
		int top = 65 + 5;
		short[][] lines = menuFont.drawWrapped(g, canvas.strings[4 + canvas.selected].toCharArray(), 20, top, 200, 320, 17);
		
		// top becomes the height left for the paged text: 320 minus where the header ends (70 plus
		// the title lines plus 6), minus a 30-pixel margin. The text below starts at that same
		// header end.
		top = 320 - (top + (menuFont.ascent + menuFont.descent) * lines.length + 6) - 30;
		
		// scrollMax is the page count minus the lines that fit, so scrolling stops when the last
		// line is visible. It is zero or negative when all lines fit.
		canvas.scrollMax = canvas.pages.length - top / (textFont.ascent + textFont.descent);
		textFont.drawPaged(g, canvas.strings[49 + canvas.selected].toCharArray(),
				canvas.pages, 20, 70 + (menuFont.ascent + menuFont.descent) * lines.length + 6, 200, 17, canvas.scrollPos, top / (textFont.ascent + textFont.descent));
	}

	public final void paintLevelCard(Graphics g)
	{
		drawMenuFrame(g);
		
		// Anchor 3 is HCENTER|VCENTER, so the picture is centred on (120, 181).
		g.drawImage(levelImage, 120, 181, 3);
		
		textFont.drawWrapped(g, canvas.descriptions[canvas.selected].toCharArray(), 0, 47, 236, 50, 17);
	}

	public final void paintResults(Graphics g)
	{
		drawBackgroundTiles(g);
		
		// The shown attempt number is one higher unless firstRun is set.
		int tries = canvas.firstRun ? canvas.attempts : (canvas.attempts + 1);
		
		scoreFont.drawString(g, (canvas.strings[115] + " " + tries).toCharArray(), 120, 20, 17);
		
		int top = 50;
		short[][] lines = menuFont.drawWrapped(g, canvas.goalText.toCharArray(), 0, top, 240, 320, 17);

		top += 30;
		top += lines.length * (menuFont.ascent + menuFont.descent);
		
		menuFont.measure(canvas.strings[105].toCharArray());
		scoreFont.measure(String.valueOf(canvas.score).toCharArray());

		menuFont.drawString(g, (canvas.strings[105] + " " + canvas.score).toCharArray(), 120, top, 17);
		
		drawKeyIcons(g);
	}
	
	public final void paintOverlay(Graphics g)
	{
		drawBackgroundTiles(g);
		drawKeyIcons(g);
	}
	
	public final void paintHelpText(Graphics g)
	{
		drawMenuFrame(g);
		
		int height = 243;
		
		// The 243-pixel text area starts at y 52 and ends at 295, above the line at 300. The lines
		// per page are 243 divided by the font's line height.
		canvas.scrollMax = canvas.pages.length - height / (textFont.ascent + textFont.descent);
		textFont.drawPaged(g, canvas.strings[109].toCharArray(),
				canvas.pages, 20, 52, 200, 17, canvas.scrollPos, height / (textFont.ascent + textFont.descent));
		
	}
	
	public final void paintCredits(Graphics g)
	{
		drawMenuFrame(g);
		
		int height = 243;
		
		canvas.scrollMax = canvas.pages.length - height / (textFont.ascent + textFont.descent);
		textFont.drawPaged(g, canvas.strings[110].toCharArray(),
				canvas.pages, 20, 52, 200, 17, canvas.scrollPos, height / (textFont.ascent + textFont.descent));
		
	}
	
	
	public final void paintMessage(Graphics g)
	{
		drawMenuFrame(g);
		
		// State 13 selects one message and any other state the other.
		String text = canvas.state == 13 ? canvas.strings[111] : canvas.strings[112];
		
		textFont.drawWrapped(g, text.toCharArray(), 20, 52, 200, 243, 3);
	}

	public final void paintEndScreen(Graphics g)
	{
		setFullClip(g);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		
		menuFont.drawWrapped(g, canvas.strings[135].toCharArray(), 15, 15, 210, 290, 3);
		
		drawKeyIcons(g);
	}
	
	public final void paintPauseBox(Graphics g)
	{
		setFullClip(g);
		
		// The 150 by 74 box is centred: (240-150)/2 = 45 and (320-74)/2 = 123.
		drawFrame(g, 45, 123, 150, 74);

		menuFont.drawWrapped(g, canvas.strings[136].toCharArray(), 55, 123 + 10, 130, 74 - 20, 17);
		// Icons 3 and 4 sit in the box's lower-left and lower-right corners.
		drawIcon(g, 50, 177, 3);
		drawIcon(g, 176, 177, 4);
	}

}
