/*
 * Runs the game's display, input and sound. A thread in run() requests a repaint about every
 * frameDelay milliseconds. Each paint samples the key bitmask, calls the game object's
 * updateState, draws either a board half or a screen painted by the game, then draws an 80-slot
 * sprite table and the soft-key labels. Between frames the game object builds each scene through
 * initScreen, addSprite, writeSprite, allocText, setRect and the other sprite setters. Packed
 * resources are read through openResource and readResource and then split into chunks by
 * loadTables, loadMidi or loadImage; the index, cursor, resIndex and byteIndex fields act as loop
 * counters in many methods, so their values don't carry over between calls.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Each sprite slot uses two ints, and every sprIndex below is the even array index 2*slot.
 * Flag-word bits: 31 allocated, 30 reserved slot, 29 hidden, 28 visible, 24-27 draw layer (15
 * draws at once, 6 first, 3 next, others last), 16-19 kind (65536 ignores the vertical clip,
 * 131072 text, 262144 rectangle, 393216 follows scrollX/scrollY), 20 remove after one draw, 0-12
 * frame or text/rectangle index.
 */
final class PinballCanvas extends FullCanvas implements Runnable, PlayerListener {
	int width;
	int height;
	pacpinball game;
	boolean finished;
	/**
	 * Minimum milliseconds per frame; run() sleeps away whatever part of it the frame did not use.
	 */
	short frameDelay;
	short animTick;
	Random random = new Random();
	Font font;
	/**
	 * Slot that splits the table: slots below it hold text and rectangle entries for the first
	 * paint pass, and slots from it up to 79 hold image sprites. addSprite can lower it to make
	 * room for more image sprites.
	 */
	int boundary;
	/**
	 * Number of low slots the text and rectangle pass scans; it only grows until the next
	 * initScreen.
	 */
	int usedCount;
	int prevInput;
	/**
	 * Top byte picks the paint branch: 0 is a solid colour, 0x02 the board, 0x17 a game screen
	 * redrawn each frame, and anything else a game screen redrawn only on needsRepaint. For 0 the
	 * low 24 bits are the fill colour.
	 */
	int screenState;
	int originX;
	int originY;
	int index;
	int cursor;
	int byteIndex;
	int resIndex;
	int frameIndex;
	int scrollOffset;
	/**
	 * Last top line the help screen can scroll to, set by wrapHelpText.
	 */
	int maxScroll;
	int counter;
	String[] loadingTexts = new String[] { "Initializing", " ", ".", "..", "..." };
	/**
	 * Lines starting with %C% are centred; wrapHelpText replaces this array with lines fitted to
	 * the width and keeps the tag on each piece.
	 */
	String[] helpLines = new String[] { "%C%--Goal--", " ",
			"Use the flippers at the bottom of the screen to keep the ball in play as long as possible. Hit the targets to score points.",
			" ", "%C%--Controls--", "Sound:", "  Press the [*] key to toggle ON / OFF.", "Vibration:",
			"  Press the [#] key to toggle ON / OFF.", "1. Title Screen", "Title:",
			"  The 'Quit' option will exit the game.", "Main Menu:",
			"  Press the OK or [5] key to open the Main Menu. Use the navigation keys and the OK or [5] key to make a selection. To begin playing choose 'New Game'. If saved game data exists the 'Continue Game' option will be displayed.",
			"2. Game Play", "Launch ball:", "  Press the OK or down navigation key or [8].", "Left Flipper:",
			"  Press the left navigation key, [1] or [4].", "Right Flipper:",
			"  Press the right navigation key, [3] or [6].", "Both Flippers:", "  Press the up navigation key or [2].",
			"TILT:", "  Press [5].", "Pause Game:", "  Press the 'Pause' soft key.", "Help:",
			"  Press the 'Help' soft key.", "3. Paused Mode", "Resume Game:", "  Press the 'Resume' soft key.",
			"Title:", "  Press the 'Title' soft key. This will return you back to the Main Menu.", " ",
			"%C%--Hints & Tips--", " ", "1. Control of Flippers:",
			"Balls will easily drop if you flip both right and left flippers at the same time since the gap is widened. Try to flip them seperately.",
			" ", "2. TILT:",
			"Use the 'TILT' feature to rock the board and prevent the ball from dropping even when it is out of the flippers' reach. 'TILT' cannot be performed repeatedly so perfect timing is needed for this advanced technique.",
			" ", "%C%--Continuing a Saved Game--", " ",
			"Your game will automatically be saved if exited during play. The next time you play PAC-MAN Pinball, you will be offered the chance to continue the last game or start a new one. If you decide to continue a saved game, then the ball will start on the plunger and your score will be reverted back to the score you had before the ball was launched. ",
			" ", "Visit", "www.pinball-hints.example", "for hints and tips!", " ",
			"PAC-MAN Pinball\u2122 \u00a92003, 2006 Sample Studio Ltd.,", "All Rights Reserved. ", " ",
			"Version: 1.0.0", " " };
	
	// two ints per sprite: flags/frame word, then x in the high and y in the low half
	private int[] spriteTable = new int[160];
	/**
	 * Scratch lists of even indices for the deferred image pass; each can take all 80 slots, so
	 * appending the mid and low entries after the high ones cannot run past the end.
	 */
	private int[] drawOrderHigh = new int[80];
	private int[] drawOrderMid = new int[80];
	private int[] drawOrderLow = new int[80];
	
	/**
	 * Indexed by frame number; entries 1 and 2 hold the top and bottom board images, and while the
	 * board is shown at most one of them is loaded.
	 */
	Image[] images = new Image[144];
	
	// per frame: x offset, y offset, and a non-zero entry when the frame has an image
	static final short[] spriteData = new short[] { -3, -3, 10, 0, 0, 0, 0, 0, 0, 0, 0, 71, -3, -3, 10, 0, 0, 0, 0, 0, 0, -3, -2, 9, -3, 2,
		12, -3, -3, 13, 0, 0, 0, 0, 0, 0, -10, 2, 12, -10, -3, 13, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 10, 0, 0, 10,
		0, 0, 10, 0, 0, 10, 0, 0, 10, 0, 0, 10, 0, 0, 10, 0, 0, 10, 0, 0, 10, 0, 0, 0, -7, -7, 21, 0, 0, 0, -7, -7,
		21, 0, 0, 0, 0, 0, 0, 0, 0, 21, 0, 0, 21, 0, 0, 21, 0, 0, 21, 0, 0, 21, 0, 0, 21, 0, 0, 21, 0, 0, 21, -1, 0,
		8, 2, 2, 5, 1, 1, 8, 0, 0, 0, 0, 0, 8, 1, 4, 10, 2, 2, 16, 2, 3, 17, 0, 0, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0,
		0, 0, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 10, 0, 0, 0, 0,
		0, 0, 0, 0, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -20, 0, 85, 3, 2, 7, 2, 2, 7, 1, 2,
		7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 10, -1, -1, 10, -1, 0, 10, -1, -1, 10, -1, 0, 10,
		-1, -1, 10, -1, 0, 10, -1, -1, 10, -1, -1, 10, -1, -1, 10, -1, 0, 10, -1, -1, 10, 1, 1, 8, 2, 1, 8, 2, 1, 9,
		1, 1, 9, 2, 2, 7, 0, 0, 0, 0, 0, 1, -4, -1, 42, 2, 5, 8, 1, 5, 8, 2, 0, 10, 0, 0, 8, 2, 0, 10, 0, 0, 6, 0,
		0, 0, -14, 0, 9, 5, 6, 16, 0, 0, 0, -9, 6, 16, 0, 0, 0, 0, 0, 42, 1, 0, 11, -35, 0, 9, -43, 0, 0, -43, 0, 0,
		-35, 0, 9, 0, 0, 0, 0, 0, 0, -35, 0, 9, -19, 0, 9, -33, 0, 9, -33, 0, 9, -43, 0, 9, -51, 0, 9, -25, 0, 9,
		-43, 0, 9, -14, 0, 9, -16, 0, 9, -17, 0, 9, -17, 0, 9, -17, 0, 9, -17, 0, 9, -20, 0, 9, -20, 0, 9, -20, 0,
		9, -21, 0, 9, -21, 0, 9, -21, 0, 9, -7, 0, 9, -7, 0, 9, -7, 0, 9, -7, 0, 9 };
	/**
	 * Vertical band that image sprites must fall in to be drawn, compared against originY plus the
	 * unscaled sprite y; paint sets it for the current half.
	 */
	int clipTop;
	int clipBottom;
	/**
	 * Held keys for this frame and keys that went down since the previous frame, both taken from
	 * inputState at the start of paint.
	 */
	int currentInput;
	int pressedInput;
	/**
	 * One MIDI player per sound id, filled by loadMidi; currentPlayer is the one last started.
	 */
	Player[] players;
	Player currentPlayer;
	int currentSound;
	long frameStart;
	int gameWidth;
	int gameHeight;
	/**
	 * Screen y of the board image for both halves, and the origin for sprites in the bottom half,
	 * which sits zoomLevel pixels lower.
	 */
	int baseY;
	int lowerY;
	/**
	 * Set with the design size in the constructor; in the bottom half sprites above 120 minus
	 * zoomLevel*100/scale are clipped away.
	 */
	int zoomLevel;
	int topImageWidth;
	int bottomImageWidth;
	int topImageHeight;
	int bottomImageHeight;
	/**
	 * Design size as a percentage of 120 pixels: 90 gives 75, 120 gives 100, 160 gives 133 and 240
	 * gives 200. Sprite positions are multiplied by it and divided by 100.
	 */
	int scale;
	int pressCount;
	int releaseCountTotal;
	/**
	 * Length of the last frame in milliseconds, and the largest seen since start.
	 */
	long frameTime;
	long maxFrameTime;
	/**
	 * Command types used to place commands: OK goes to the left soft key and EXIT to the right
	 * (see addCommand).
	 */
	int okType;
	int exitType;
	Command helpCommand;
	Command backCommand;
	Command pauseCommand;
	Command resumeCommand;
	Command quitCommand;
	Command titleCommand;
	Command yesCommand;
	Command noCommand;
	Command okCommand;
	Command cancelCommand;
	Command blankCommand;
	/**
	 * Set to the left or right soft-key command when key code -6 or -7 is pressed.
	 */
	Command lastSoftCommand;
	Command leftSoftCommand;
	Command rightSoftCommand;
	/**
	 * 25 text slots of up to 20 chars. textInfo holds, per slot, the palette index in bits 16 and
	 * up, the anchor in bits 8-15 and the length in bits 0-7, or -1 when the slot is free.
	 */
	private char[][] textBuffers;
	private int[] textInfo;
	/**
	 * Palette for text sprites: white, black, grey, yellow, green, picked by the index kept in
	 * textInfo.
	 */
	private final int[] colorPalette;
	/**
	 * Ten rectangles, two ints each: width in the high half and height in the low 13 bits, then an
	 * RGB colour.
	 */
	private int[] rectInfo;
	/**
	 * Forces a black clear on the board, or a paintScreen call in the default branch; it is also
	 * set whenever commands or screens change.
	 */
	boolean needsRepaint;
	/**
	 * True while paint runs. Paint returns at once if re-entered, and run() sleeps 30 ms instead
	 * of requesting another repaint.
	 */
	boolean painting;
	boolean hostPaused;
	/**
	 * Added to scrollX on the next board paint and then reset.
	 */
	short pendingScroll;
	int scrollX;
	int scrollY;
	/**
	 * 0 draws the top board image with the top-half clip, 1 draws the bottom image with its band.
	 */
	int half;
	InputStream resourceStream;
	int resourceIndex;
	private int resPos;
	byte[] resourceBytes;
	/**
	 * Bitmask kept by keyPressed and keyReleased: digits 0-9 in bits 0-9, star 1024, up 4096, left
	 * 8192, right 16384, down 32768, fire 65536, pound 524288, and key code 255 at 1048576.
	 */
	int inputState;
	
	
	protected final void hideNotify() {
	}
	
	
	protected final void showNotify() {
	}
	
	
	/**
	 * Picks a design size from the board images. If either is under 120 it uses 90x96 with
	 * zoomLevel 6, and a bottom image exactly 120 high keeps 120x120. Otherwise the first of 128
	 * and 176 that either side fits gives 120 (zoom 9) or 160 (zoom 10), else 240 (zoom 20).
	 * Example: images of 160x180 give 160x160, zoom 10, scale 133. If loading throws, the defaults
	 * of 120 lead to 120x120 with zoom 0.
	 */
	public PinballCanvas(pacpinball game) {
		this.clipTop = 0;
		this.clipBottom = 120;
		this.currentSound = -1;
		this.frameStart = 0L;
		this.gameWidth = 120;
		this.gameHeight = 120;
		this.topImageWidth = 120;
		this.bottomImageWidth = 120;
		this.topImageHeight = 120;
		this.bottomImageHeight = 120;
		this.scale = 1;
		this.pressCount = 0;
		this.releaseCountTotal = 0;
		this.frameTime = 0L;
		this.maxFrameTime = 0L;
		this.okType = Command.OK;
		this.exitType = Command.EXIT;
		this.helpCommand = new Command("Help", this.exitType, 2);
		this.backCommand = new Command("Back", this.exitType, 2);
		this.pauseCommand = new Command("Pause", this.okType, 2);
		this.resumeCommand = new Command("Resume", this.okType, 2);
		this.quitCommand = new Command("Quit", this.okType, 2);
		this.titleCommand = new Command("Title", this.exitType, 2);
		this.yesCommand = new Command("Yes", this.okType, 2);
		this.noCommand = new Command("No", this.exitType, 2);
		this.okCommand = new Command("OK", this.okType, 2);
		this.cancelCommand = new Command("Cancel", this.exitType, 2);
		this.blankCommand = new Command(" ", this.okType, 2);
		this.leftSoftCommand = null;
		this.rightSoftCommand = null;
		this.textBuffers = new char[25][20];
		this.textInfo = new int[25];
		this.colorPalette = new int[] { 16777215,
			0,
			0x555555,
			0xFFFF00,
			0xFF00 };
		this.rectInfo = new int[20];
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.width = this.getWidth();
		// Reserves one font line at the bottom for the soft-key labels that drawButtons paints.
		this.height = this.getHeight()-this.font.getHeight();
		// Short.parseShort throws NumberFormatException if the application property is missing or
		// not a number.
		this.frameDelay = Short.parseShort(game.getAppProperty("NAMCO-WAIT"));
		// 0x10000000 falls to the default paint branch, which calls paintScreen while needsRepaint
		// is true.
		this.setScreen(268435456,true);
		int x = 120;
		int y = 120;
		this.zoomLevel = 0;
		
		try {
			this.images[1] = Image.createImage("/res/top.png");
			this.images[2] = Image.createImage("/res/bottom.png");
			this.topImageWidth = this.images[1].getWidth();
			this.bottomImageWidth = this.images[2].getWidth();
			this.topImageHeight = this.images[1].getHeight();
			this.bottomImageHeight = this.images[2].getHeight();
			if (this.images[1] == null || this.images[2] == null) {
				this.images[1] = null;
				this.images[2] = null;
				System.gc();
			}
			
			// The larger width and the larger height of the two halves decide the design size
			// below.
			this.gameWidth = this.topImageWidth >= this.bottomImageWidth ?
					this.topImageWidth
					: this.bottomImageWidth;
			this.gameHeight = this.topImageHeight >= this.bottomImageHeight ?
					this.topImageHeight
					: this.bottomImageHeight;
			x = this.gameWidth;
			y = this.gameHeight;
		} catch (Exception ev) {
		}
		
		// The || tests mean one small side is enough to choose the smaller size: 240x150 still
		// gives 160x160.
		if (this.gameWidth < 120 || this.gameHeight < 120) {
			this.gameWidth = 90;
			this.gameHeight = 96;
			this.zoomLevel = 6;
		} else if (this.bottomImageHeight == 120) {
			this.gameWidth = 120;
			this.gameHeight = 120;
		} else if (this.gameWidth <= 128 || this.gameHeight <= 128) {
			this.gameWidth = 120;
			this.gameHeight = 120;
			this.zoomLevel = 9;
		} else if (this.gameWidth <= 176 || this.gameHeight <= 176) {
			this.gameWidth = 160;
			this.gameHeight = 160;
			this.zoomLevel = 10;
		} else {
			this.gameWidth = 240;
			this.gameHeight = 240;
			this.zoomLevel = 20;
		}
		
		this.scale = this.gameWidth*100/120;
		// Centres the actual image width, not the design width. >> binds after -, so this is
		// (width - x) / 2 rounded down, clamped at 0. originY is not clamped and can be negative
		// on short screens.
		this.originX = this.width-x>>1;
		if (this.originX < 0) {
			this.originX = 0;
		}
		
		this.originY = this.height-y>>1;
		this.baseY = this.originY;
		this.lowerY = this.originY+this.zoomLevel;
		this.game = game;
		this.painting = false;
		this.hostPaused = false;
		this.players = new Player[25];
	}
	
	/**
	 * Restarts track 9 whenever it ends, stops or fails while it is still the current sound, so it
	 * keeps playing until another sound replaces it.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if ((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED
				|| event == PlayerListener.STOPPED_AT_TIME || event == PlayerListener.ERROR)
				&& this.currentSound == 9) {
			this.playSoundAt(9,0,3);
		}
		
	}
	
	
	/**
	 * Frame loop that ends only when finished is set and then calls notifyDestroyed on the game.
	 * Exceptions in one pass are swallowed so the loop keeps going.
	 */
	public final void run() {
		this.frameStart = System.currentTimeMillis();
		
		while (!this.finished) {
			try {
				if (this.isShown()) {
					if (!this.painting){
						this.repaint();
					}
					else
						Thread.sleep(30);

					// repaint only queues a paint, so frameTime covers the request and any 30 ms
					// wait; the sleep tops the frame up to frameDelay. Example: with frameDelay 60
					// and 25 ms used, it sleeps 35 ms.
					this.frameTime = System.currentTimeMillis() - this.frameStart;
					if (this.frameTime >= this.maxFrameTime) {
						this.maxFrameTime = this.frameTime;
					}

					if (this.frameDelay > this.frameTime) {
						Thread.sleep(this.frameDelay - this.frameTime);
					}
					this.frameStart = System.currentTimeMillis();
				} else {
					// While hidden, the current sound is stopped (id 1 is one that stopSound acts
					// on), every key bit is cleared so none stays held after focus returns, and
					// play is flagged as interrupted.
					this.releaseSound(1);
					this.inputState = this.currentInput = this.pressedInput = this.prevInput = 0;
					// gameState 20 with any subState other than 20-22 counts as interrupted;
					// subStates 10 and 11 are also moved back to 1.
					if (!this.game.interrupted && this.game.gameState == 20
							&& this.game.subState != 20 && this.game.subState != 21 && this.game.subState != 22) {
						this.game.interrupted = true;
					}
					
					if (this.game.gameState == 20
							&& (this.game.subState == 11 || this.game.subState == 10)) {
						this.game.subState = 1;
						this.game.interrupted = true;
					}
					
					// Forces a full redraw once the canvas is shown again.
					this.needsRepaint = true;
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
		this.game.notifyDestroyed();
		return;
	}
	
	/**
	 * Each call is one game frame: it updates the input edges, runs game logic, draws the
	 * background branch, then the text and rectangle pass, then the image pass, then the icons and
	 * soft keys. Exceptions from drawing are swallowed, so the painting flag is still cleared.
	 */
	protected final void paint(Graphics g) {
		if (this.painting)
			return;
		this.painting = true;
		int src;
		g.setFont(this.font);
		
		this.currentInput = this.inputState;
		// Bits set now but not in the last frame: prev 0x1000 and now 0x3000 give pressed 0x2000.
		this.pressedInput = (this.inputState^this.prevInput)&this.inputState;
		this.prevInput = this.inputState;
		
		try
		{
			try
			{
				// A failing logic step is ignored so the frame still draws.
				this.game.updateState();
			}
			catch(Exception e){}
			
			g.setClip(0,0,this.width,this.height);
			
			switch (this.screenState&0xFF000000)
			{
			case 0:
				// setColor(int) uses the low 24 bits as RGB, so with a top byte of 0 the whole
				// value is the colour.
				g.setColor(this.screenState);
				g.fillRect(0,0,this.width,this.height);
				break;
			
			case 33554432:
				this.scrollX+=this.pendingScroll;
				this.pendingScroll = 0;
				Image img;
				
				// Only one board image is kept. Loading a half drops the other and runs the
				// collector first. The loop sets the y of slots 79 down to 70 (ten passes as v
				// falls from 10^9 to 1) and keeps their x. The new y is 0 for the top half, or 120
				// - zoomLevel*100/scale for the bottom, e.g. 113 for zoom 10 and scale 133.
				if ((img = this.images[1+this.half]) == null)
				{
					// The sound and vibration icons are loaded on the first board paint only.
					if (!this.game.iconsLoaded)
					{
						this.game.soundIcon = Image.createImage("/res/SoundsOn.png");
						this.game.vibrationIcon = Image.createImage("/res/VibrationOn.png");
						this.game.iconsLoaded = true;
					}
					
					if (this.half == 0)
					{
						int v;
						
						v = 1000000000;
						
						for (int i = 0; v > 0; i++)
						{
							this.spriteTable[2*(79-i)+1] = this.spriteTable[2*(79-i)+1] &~(65535);
							v/=10;
						}
						
						this.images[2] = null;
						System.gc();
						img = Image.createImage("/res/top.png");
						src = 1;
					}
					else
					{
						int v = 1000000000;
						
						for (int i = 0; v > 0; i++)
						{
							this.spriteTable[2*(79-i)+1] = (this.spriteTable[2*(79-i)+1] &~(65535))+120-(this.zoomLevel*100)/this.scale;
							v/=10;
						}
						
						this.images[1] = null;
						System.gc();
						img = Image.createImage("/res/bottom.png");
						src = 2;
					}
					
					this.images[src] = img;
				}
				
				// ballX is fixed point with 8 fraction bits; a ball within 4 pixels of either side
				// of the 120-wide board forces a black clear this frame.
				if ((this.game.ballX>>8) <= 4 || (this.game.ballX>>8) >= 116)
				{
					this.needsRepaint = true;
				}
				
				if (this.needsRepaint)
				{
					g.setColor(0);
					g.fillRect(0,0,this.width,this.height);
				}
				
				// In the top half, sprites with screen y from 0 to originY+119 are drawn. In the
				// bottom half the origin moves down by zoomLevel and the band runs from 120 -
				// zoomLevel*100/scale up to 239. The drawing clip there stops 10 pixels below the
				// board.
				if (this.half == 0)
				{
					this.originY = this.baseY;
					this.clipTop = 0;
					this.clipBottom = this.originY+120;
				}
				else
				{
					this.originY = this.lowerY;
					this.clipTop = this.originY+(120-(this.zoomLevel*100)/this.scale);
					this.clipBottom = this.originY+240;
					g.setClip(0,0,this.width,this.baseY+this.gameHeight+10);
				}
				
				// Both halves are drawn at baseY, and scrollX shifts the board left.
				g.drawImage(img,this.originX-this.scrollX,this.baseY,Graphics.TOP|Graphics.LEFT);
				break;
			
			case 385875968:
				this.game.paintScreen(this.screenState,this,g,this.images);
				break;
			
			default:
				if (this.needsRepaint)
				{
					this.game.paintScreen(this.screenState,this,g,this.images);
				}
				
				break;
			}
			
			// Screen 0x1C000000 skips the text and rectangle pass and keeps needsRepaint set for
			// the next frame.
			if (this.screenState != 469762048)
			{
				this.needsRepaint = false;
			
				// Slots 0 to usedCount-1 are drawn when visible. Positions are unscaled offsets
				// from the origin, and y is read as unsigned.
				for (int spridx = 0; spridx < this.usedCount; spridx++)
				{
					int spr = spridx<<1;
					
					if ((this.spriteTable[spr]&268435456) != 0)
					{
						int len = this.spriteTable[spr]&8191;
						
						switch (this.spriteTable[spr]&983040)
						{
						case 131072:
							// The palette index and anchor come from textInfo; the anchor has to
							// be a valid Graphics anchor such as TOP|LEFT (20).
							g.setColor(this.colorPalette[this.textInfo[len]>>16]);
							g.drawString(new String(this.textBuffers[len],0,this.textInfo[len]&255),this.originX+(this.spriteTable[1+spr]>>16),this.originY+(this.spriteTable[1+spr]&65535),this.textInfo[len]>>8&255);
							break;
						
						case 262144:
							int rectOffset = len<<1;
							
							g.setColor(this.rectInfo[1+rectOffset]);
							g.fillRect(this.originX+(this.spriteTable[1+spr]>>16),this.originY+(this.spriteTable[1+spr]&65535),this.rectInfo[rectOffset]>>16,this.rectInfo[rectOffset]&8191);
							break;
						}
						
						// One-shot entries are freed after drawing, which for text also frees the
						// text slot.
						if ((this.spriteTable[spr]&1048576) != 0)
						{
							this.removeSprite(spr);
						}
					}
				}
			}
			
			// The image pass runs from slot 79 down to boundary, so higher slots draw first and
			// lie underneath.
			int sprindex = this.boundary<<1;
			
			if ((this.screenState&0xFF000000) == 33554432)
			{
				int highCount = 0;
				int midCount = 0;
				int lowCount = 0;
				
				for (int spr = 158; spr >= sprindex; spr-=2)
				{
					int flags;
					int frame;
					
					frame = (flags = this.spriteTable[spr])&8191;
					
					// only active, visible sprites that are not hidden
					if ((flags&0x90000000) == 0x90000000 && (flags&536870912) == 0)
					{
						int rectRef;
						
						// Layer 15 draws right away in table order; layers 6, 3 and the rest are
						// collected and drawn after this loop in that order.
						if ((rectRef = flags&251658240) == 251658240)
						{
							int position = this.spriteTable[1+spr];
							int dataIndex = frame*3;
							int lx = (position>>16)+spriteData[dataIndex];
							int ly = ((position<<16)>>16)+spriteData[dataIndex+1];
							
							// The clip test uses the unscaled y; kind 65536 draws even outside the
							// band.
							if ((this.originY+ly >= this.clipTop && this.originY+ly < this.clipBottom) || (flags&983040) == 65536)
							{
								int x2;
								int y2;
								Image image = this.images[frame];
								
								// Kind 393216 moves with the board scroll.
								if ((flags&983040) == 393216)
								{
									lx-=this.scrollX;
									ly-=this.scrollY;
								}
								
								if (image != null)
								{
									// Positions are in 120-pixel design units and are scaled here:
									// x 60 at scale 133 becomes originX + 79.
									x2 = this.originX+(lx*this.scale)/100;
									y2 = this.originY+(ly*this.scale)/100;
									
									// Frame 27 gets one-pixel nudges. In the top half, x 48 moves
									// right and down, x 70 moves down, and any other x moves
									// right; in the bottom half it always moves down.
									if (this.half == 0)
									{
										switch (frame)
										{
										case 27:
											if (lx == 48)
											{
												x2++;
												y2++;
											}
											else if (lx != 70)
											{
												x2++;
											}
											else
											{
												y2++;
											}
											
											break;
										}
									}
									else
									{
										switch (frame)
										{
										case 27:
											y2++;
											break;
										}
									}
									
									g.drawImage(image,x2,y2,Graphics.TOP|Graphics.LEFT);
								}
							}
							
							// Removal happens even when the sprite was clipped out, so a one-shot
							// sprite lasts only one frame whether or not it was in range.
							if ((flags&1048576) != 0)
							{
								this.removeSprite(spr);
							}
						}
						else
						{
							if (rectRef == 100663296)
							{
								this.drawOrderHigh[highCount++] = spr;
							}
							else if (rectRef == 50331648)
							{
								this.drawOrderMid[midCount++] = spr;
							}
							else
							{
								this.drawOrderLow[lowCount++] = spr;
							}
						}
					}
				}
				
				// Mid and then low entries are appended after the high ones, giving draw order
				// layer 6, then 3, then the rest, each from slot 79 down.
				for (int x = 0; x < midCount; x++)
				{
					this.drawOrderHigh[highCount++] = this.drawOrderMid[x];
				}
				
				for (int x = 0; x < lowCount; x++)
				{
					this.drawOrderHigh[highCount++] = this.drawOrderLow[x];
				}
				
				for (int x = 0; x < highCount; x++)
				{
					int dataIndex;
					int pointIdx = this.drawOrderHigh[x];
					int frame;
					int flags = this.spriteTable[pointIdx];
					int position = this.spriteTable[1+pointIdx];
					int xx;
					int yy;
					int lx;
					int ly;
					
					xx = position>>16;
					yy = (position<<16)>>16;
					frame = flags&8191;
					xx = xx+spriteData[(dataIndex = frame*3)];
					yy = yy+spriteData[dataIndex+1];
					
					// Same vertical band and scroll rules as the immediate branch.
					if ((this.originY+yy >= this.clipTop && this.originY+yy < this.clipBottom) || (flags&983040) == 65536)
					{
						Image image = this.images[frame];
						
						if ((flags&983040) == 393216)
						{
							xx-=this.scrollX;
							yy-=this.scrollY;
						}
						
						if (image != null)
						{
							lx = this.originX+(xx*this.scale)/100;
							ly = this.originY+(yy*this.scale)/100;
							
							// Frames 16 to 25 keep an unscaled x and move up one pixel in both
							// halves; the other cases are one-pixel nudges chosen per frame and
							// half.
							if (this.half == 0)
							{
								switch (frame)
								{
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
								case 21:
								case 22:
								case 23:
								case 24:
								case 25:
									lx = this.originX+xx;
									ly--;
									break;
								
								case 113:
									lx++;
									break;
								}
								
								switch (frame)
								{
								case 94:
									lx++;
									break;
								}
							}
							else
							{
								switch (frame)
								{
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
								case 21:
								case 22:
								case 23:
								case 24:
								case 25:
									lx = this.originX+xx;
									ly--;
									break;
								
								// For frames 45-47, 93 and 95 the nudge depends on position:
								// unscaled x above 45, screen x past half the design width, or
								// unscaled x below 90.
								case 45:
								case 46:
								case 47:
									if (xx > 45)
									{
										ly-=2;
									}
									
									break;
								
								case 82:
									lx--;
									ly--;
									break;
								
								case 92:
									ly++;
									break;
								
								case 93:
									if (lx > this.gameWidth/2)
									{
										lx--;
									}
									
									break;
								
								case 95:
									if (xx < 90)
									{
										ly++;
									}
									
									break;
								
								case 113:
									lx++;
									break;
								}
							}
							
							g.drawImage(image,lx,ly,Graphics.TOP|Graphics.LEFT);
						}
					}
					
					if ((flags&1048576) != 0)
					{
						this.removeSprite(pointIdx);
					}
				}
			}
			
			g.setClip(0,0,this.width,this.height);
			
			if ((this.screenState&0xFF000000) == 33554432)
			{
				int iconY;
				
				// Icons sit at the board's top edge; in the bottom half originY - zoomLevel equals
				// baseY. Negative values are raised to 0.
				if ((iconY = this.half == 0 ? this.originY : this.originY-this.zoomLevel) < 0)
				{
					iconY = 0;
				}
				
				// Icons are drawn after the clip reset, so the bottom-half clip cannot cut them.
				// saveData[3] bit 0 is the sound setting and saveData[16] bit 0 the vibration
				// setting, as playSound and vibrate test them.
				if ((this.game.saveData[3]&1) != 0)
				{
					// Right-aligned 11 pixels inside the board's right edge; the vibration icon
					// sits one pixel below the sound icon.
					g.drawImage(this.game.soundIcon,this.originX*this.scale/100+this.gameWidth-this.game.soundIcon.getWidth()-11,iconY*this.scale/100,0);
				}
				
				if ((this.game.saveData[16]&1) != 0)
				{
					g.drawImage(this.game.vibrationIcon,this.originX*this.scale/100+this.gameWidth-this.game.vibrationIcon.getWidth()-11,(iconY+this.game.soundIcon.getHeight()+1)*this.scale/100,0);
				}
			}
		}
		catch(Exception e){}
		
		// The game sets repaintRequested when its soft-key set changes, and the labels are rebuilt
		// once here.
		if (this.game.repaintRequested)
		{
			this.game.repaintRequested = false;
			this.updateCommands();
		}
		
		// Soft-key labels are drawn last, over whatever the frame drew.
		this.drawButtons(g);
		g.setClip(0,0,this.width,this.height);
		this.painting = false;
	}
	
	/**
	 * removeCommand clears by command type, not identity, so these calls empty both soft keys
	 * whatever they held.
	 */
	private void removeAllCommands() {
		this.removeCommand(this.helpCommand);
		this.removeCommand(this.backCommand);
		this.removeCommand(this.pauseCommand);
		this.removeCommand(this.quitCommand);
		this.removeCommand(this.titleCommand);
		this.removeCommand(this.resumeCommand);
		this.removeCommand(this.okCommand);
		this.removeCommand(this.cancelCommand);
		this.removeCommand(this.noCommand);
		this.removeCommand(this.yesCommand);
		this.removeCommand(this.blankCommand);
	}
	
	private void updateCommands() {
		this.removeAllCommands();
		Command command;
		
		// softKeys 0-4 picks the soft-key pair, and case 3 shows only Back. Other values leave both
		// keys blank.
		switch (this.game.softKeys) {
		case 0:
			this.addCommand(this.quitCommand);
			command = this.helpCommand;
			break;
		case 1:
			this.addCommand(this.pauseCommand);
			command = this.helpCommand;
			break;
		case 2:
			this.addCommand(this.resumeCommand);
			command = this.titleCommand;
			break;
		case 3:
			command = this.backCommand;
			break;
		case 4:
			this.addCommand(this.okCommand);
			command = this.cancelCommand;
			break;
		default:
			return;
		}
		
		// The second command of every case has type EXIT, so it lands on the right soft key.
		this.addCommand(command);
	}
	
	/**
	 * Nothing is handed to the platform; only the label is kept for drawButtons. Types OK and
	 * SCREEN take the left soft key and all others the right, replacing what was there.
	 */
	public final void addCommand(Command command) {
		if (command.getCommandType() != Command.OK && command.getCommandType() != Command.SCREEN) {
			this.rightSoftCommand = command;
		} else {
			this.leftSoftCommand = command;
		}
		
		this.needsRepaint = true;
	}
	
	/**
	 * Clears the soft key that a command of this type would occupy, whichever command is there,
	 * and does not set needsRepaint.
	 */
	public final void removeCommand(Command command) {
		if (command.getCommandType() != Command.OK && command.getCommandType() != Command.SCREEN) {
			this.rightSoftCommand = null;
		} else {
			this.leftSoftCommand = null;
		}
		
	}
	
	/**
	 * Fills the strip below this.height with white, draws the left label at x 1 and draws the
	 * right label right-aligned one pixel from the edge.
	 */
	private void drawButtons(Graphics g) {
		int h = this.getHeight();
		g.setClip(0,0,this.width,h);
		g.setColor(16777215);
		g.fillRect(0,this.height,this.width,h-this.height);
		h = this.height+1;
		String label;
		
		if (this.leftSoftCommand != null) {
			g.setColor(0);
			label = this.leftSoftCommand.getLabel();
			g.drawString(label,1,h,Graphics.TOP|Graphics.LEFT);
		}
		
		if (this.rightSoftCommand != null) {
			g.setColor(0);
			label = this.rightSoftCommand.getLabel();
			g.drawString(label,this.width-(this.font.stringWidth(label)+1),h,Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
	/**
	 * Starts a scene. Slots 79 - reservedSlots to 79 are reserved for image sprites and marked
	 * with bit 30 so that addSprite's search skips them, and every text slot is freed. Example:
	 * reservedSlots 9 gives boundary 70 and ten reserved slots, the same slots the board loop in
	 * paint repositions. Unlike setScreen, it does not reset scrolling or set needsRepaint.
	 */
	final void initScreen(int nextScreen, int reservedSlots) {
		this.screenState = nextScreen;
		this.boundary = 79-reservedSlots;
		this.usedCount = 0;
		
		for (this.index = 158; this.index >= 0; this.index--) {
			this.spriteTable[this.index] = 0;
		}
		
		for (this.index = 79; this.index >= this.boundary; this.index--) {
			this.spriteTable[this.index<<1] = 1073741824;
		}
		
		for (this.index = this.textInfo.length-1; this.index >= 0; this.index--) {
			this.textInfo[this.index] = -1;
		}
	}
	
	
	/**
	 * Takes the highest free text slot and returns its index for use as the sprite's frame; when
	 * all 25 are in use it returns 0 without storing the text.
	 */
	final int allocText(String text, int color) {
		for (int freeIndex = this.textInfo.length-1; freeIndex >= 0; freeIndex--) {
			if (this.textInfo[freeIndex] == -1) {
				this.setText(freeIndex,text,color);
				return freeIndex;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Packs color<<8 with the length, so color itself carries the palette index in its bits 8 and
	 * up and the anchor in bits 0-7. Example: color (2<<8)|20 stores grey with anchor TOP|LEFT.
	 * Text longer than 20 chars makes getChars throw.
	 */
	private void setText(int freeIndex, String text, int color) {
		this.textInfo[freeIndex] = color<<8|text.length();
		text.getChars(0,text.length(),this.textBuffers[freeIndex],0);
	}
	
	
	/**
	 * Rectangle i uses rectInfo[2i] and [2i+1]; paint reads the height with 13 bits, so heights
	 * stay below 8192.
	 */
	final void setRect(int rectIndex, int width, int height, int color) {
		int offset = rectIndex<<1;
		this.rectInfo[offset] = width<<16|height;
		this.rectInfo[1+offset] = color;
	}
	
	
	/**
	 * resetPos clears both scroll offsets, and needsRepaint makes the default branch call
	 * paintScreen on the next frame.
	 */
	final void setScreen(int screenState, boolean resetPos) {
		this.screenState = screenState;
		
		if (resetPos) {
			this.scrollY = this.scrollX = 0;
		}
		
		this.needsRepaint = true;
	}
	
	
	/**
	 * Returns the even array index. Kinds other than 65536 and 393216 (ignoring bits 20-22) take
	 * the first slot below boundary without bit 31, and usedCount grows when that slot is at or
	 * past it. Those two kinds search from slot 79 down for a slot with neither bit 31 nor bit 30.
	 * If none is found, boundary drops by one and that slot is used, so reserved slots are never
	 * handed out here.
	 */
	final int addSprite(int flags, int frame, int x, int y) {
		int sprIndex = -1;
		
		if ((flags&~0x700000) != 65536 && (flags&~0x700000) != 393216) {
			for (this.cursor = 0; this.cursor < this.boundary; this.cursor++) {
				sprIndex = this.cursor<<1;
				
				if ((this.spriteTable[sprIndex]&Integer.MIN_VALUE) == 0) {
					break;
				}
			}
			
			if (this.cursor >= this.usedCount) {
				this.usedCount++;
			}
		} else {
			for (this.cursor = 79; this.cursor >= this.boundary; this.cursor--) {
				sprIndex = this.cursor<<1;
				
				if ((this.spriteTable[sprIndex]&-1073741824) == 0) {
					break;
				}
			}
			
			if (this.cursor < this.boundary) {
				--this.boundary;
				sprIndex = this.boundary<<1;
			}
		}
		
		this.writeSprite(sprIndex,flags,frame,x,y);
		return sprIndex;
	}
	
	
	/**
	 * Keeps only the reserved bit, then sets allocated, visible and layer 6 together with the
	 * caller's flags and frame. Layer bits in flags are ORed with 6, so layer 9 becomes 15 and
	 * draws immediately. y is kept in 16 bits, and an x beyond the signed 16-bit range wraps.
	 */
	final void writeSprite(int sprIndex, int flags, int frame, int x, int y) {
		this.spriteTable[sprIndex] = this.spriteTable[sprIndex]&1073741824|Integer.MIN_VALUE|flags|268435456|100663296|frame;
		this.spriteTable[1+sprIndex] = x<<16|y&65535;
	}
	
	
	/**
	 * Frees the slot but keeps its reserved bit, so reserved slots stay out of addSprite's general
	 * search. A text sprite also frees its text slot, whose index is in the low 8 bits.
	 */
	final void removeSprite(int sprIndex) {
		if ((this.spriteTable[sprIndex]&983040) == 131072) {
			this.textInfo[this.spriteTable[sprIndex]&255] = -1;
		}
		
		this.spriteTable[sprIndex] &= 1073741824;
	}
	
	
	/**
	 * Adds x to the high half, then adds y to the low half modulo 65536 and keeps the high half
	 * from before that addition, so a carry or borrow cannot reach x. Example: y 0 moved by -1
	 * gives 65535 while x is unchanged.
	 */
	final void moveSprite(int sprIndex, int x, int y) {
		++sprIndex;
		this.spriteTable[sprIndex] += x<<16;
		this.spriteTable[sprIndex] = this.spriteTable[sprIndex]&-65536|this.spriteTable[sprIndex]+y&65535;
	}
	
	
	/**
	 * Sets an absolute position with the same packing as writeSprite.
	 */
	final void setSpriteParams(int sprIndex, int x, int y) {
		this.spriteTable[1+sprIndex] = x<<16|y&65535;
	}
	
	
	/**
	 * flag -1 toggles visibility bit 28. Any other value clears bit 28 and ORs flag in, so 0 hides
	 * and 0x10000000 shows, and any other bits in flag stay set afterwards.
	 */
	final void setSpriteFlag(int sprIndex, int flag) {
		this.spriteTable[sprIndex] = flag == -1 ? this.spriteTable[sprIndex]^268435456 : this.spriteTable[sprIndex]&-268435457|flag;
	}
	
	
	/**
	 * Bit 29 hides a sprite from the table pass. This writes the flag word of every slot and
	 * leaves the position words alone.
	 */
	final void markSprites(final int flag) {
		for (this.index = 158; this.index >= 0; this.index -= 2) {
			this.spriteTable[this.index] = this.spriteTable[this.index]&-536870913|flag;
		}
	}
	
	
	/**
	 * 65536 and 131072 step the frame down or up by one; any other value is used as the frame and
	 * has to fit in 13 bits.
	 */
	final void setSpriteFrame(int sprIndex, int frame) {
		if (frame == 65536) {
			frame = (this.spriteTable[sprIndex]&8191)-1;
		} else if (frame == 131072) {
			frame = (this.spriteTable[sprIndex]&8191)+1;
		}
		
		this.spriteTable[sprIndex] = this.spriteTable[sprIndex]&-8192|frame;
	}
	
	
	/**
	 * Sets the layer to type (0-15) and returns the previous layer bits still in place, e.g.
	 * 0x06000000 for layer 6 rather than the plain number.
	 */
	final int swapSpriteType(int sprIndex, int type) {
		this.index = this.spriteTable[sprIndex]&251658240;
		this.spriteTable[sprIndex] = this.spriteTable[sprIndex]&-251658241|type<<24;
		return this.index;
	}
	
	
	final boolean isSpriteActive(int sprIndex) {
		return (this.spriteTable[sprIndex]&Integer.MIN_VALUE) != 0;
	}
	
	
	/**
	 * Axis 0 gives the signed x. Any other axis gives y as 0..65535, so a negative y reads back as
	 * 65536 plus y.
	 */
	final int getSpriteCoord(int sprIndex, int axis) {
		return axis == 0 ? this.spriteTable[1+sprIndex]>>16 : this.spriteTable[1+sprIndex]&65535;
	}
	
	
	/**
	 * Goes through updateSound to stopSound, so only ids 0, 1, 2 and 7 stop anything.
	 */
	final void releaseSound(int soundId) {
		this.updateSound(soundId,-1);
		return;
	}
	
	
	final void updateSound(int soundId, int option) {
		this.stopSound(soundId);
	}
	
	
	/**
	 * Kind 0 reports whether the player for that id is not running, and reports true at once when
	 * saveData[3] is zero. Other kinds always report true.
	 */
	final boolean isSoundDone(int kind, int player) {
		switch (kind) {
		case 0:
			if (this.game.saveData[3] == 0) {
				return true;
			}
			
			return this.players[player].getState() != Player.STARTED;
			
		default:
			return true;
		}
	}
	
	
	/**
	 * option and mode are ignored; the sound plays only if sound is enabled.
	 */
	final void playSoundAt(int soundId, int option, int mode) {
		this.playSound(soundId);
	}
	
	
	/**
	 * Starts a packed resource load. It resets the read position and the chunk counter used by
	 * loadMidi and loadImage, and it sizes resourceBytes to size when size is positive, otherwise
	 * keeping the old buffer.
	 */
	final void openResource(String filename, int size) throws Exception {
		this.resourceStream = this.getClass().getResourceAsStream("/res/"+filename);
		this.resourceIndex = 0;
		this.resPos = 0;
		
		if (size > 0) {
			this.resourceBytes = new byte[size];
		}
		
	}
	
	
	final void closeResource() throws Exception {
		this.resourceStream.close();
		this.resourceStream = null;
	}
	
	
	/**
	 * Copies up to 512 bytes into resourceBytes at resPos and returns the count, or -1 at end of
	 * stream. Callers loop until -1, and the buffer from openResource has to hold the whole file.
	 */
	final int readResource() throws Exception {
		byte[] buffer = new byte[512];
		int read;
		if ((read = this.resourceStream.read(buffer)) > 0) {
			for (int i = 0; i < read; i++) {
				this.resourceBytes[this.resPos++] = buffer[i];
			}
		}
		else
			read = -1;
		return read;
	}
	
	/**
	 * The header holds the chunk sizes plus a terminator entry, format bytes each, so data starts
	 * at (count+1)*format. Example: with format 2 and three chunks there are six size bytes and FF
	 * FF, and data starts at byte 8. Zero-size chunks stay null and take no data bytes.
	 */
	private byte[][] readTables(byte[] data, int format) throws Exception {
		byte[][] result = null;
		int count;
		int[] chunks = new int[257];
		
		count = this.index = readChunkSizes(chunks,data,format);
		result = new byte[count][];
		
		int offset = 0;
	
		offset+=(count+1)*format;
		
		for (this.resIndex = 0; this.resIndex < count; this.resIndex++)
		{
			if (chunks[this.resIndex] != 0)
			{
				result[this.resIndex] = new byte[chunks[this.resIndex]];
			
				for (this.byteIndex = 0; this.byteIndex < result[this.resIndex].length; this.byteIndex++)
				{
					result[this.resIndex][this.byteIndex] = data[offset++];
				}
			}
		}
		
		return(result);
	}
	
	
	
	/**
	 * The offset is the header size plus the sizes of earlier chunks. Returns null when chunkIndex
	 * is past the last chunk, which the loaders treat as the end.
	 */
	private byte[] extractChunk(byte[] data, int format, int chunkIndex) throws Exception
	{
		byte[] result = null;
		int count;
		int[] chunks = new int[257];
		
		count = this.index = readChunkSizes(chunks,data,format);
		
		if (count <= chunkIndex)
		{
			return(result);
		}
		
		this.cursor = (count+1)*format;
		
		for (this.index = 0; this.index < chunkIndex; this.index++)
		{
			if (chunks[this.index] != 0)
			{
				this.cursor+=chunks[this.index];
			}
		}
		
		result = new byte[chunks[chunkIndex]];
		
		for (this.index = 0; this.index < result.length; this.index++)
		{
			result[this.index] = data[this.cursor+this.index];
		}
		
		return(result);
	}
	
	
	
	/**
	 * Format 1 reads one byte per size and stops at 0xFF; format 2 reads little-endian 16-bit
	 * sizes and stops at 0xFFFF. Returns the number of sizes before the terminator, or 256 if none
	 * appears.
	 */
	private static int readChunkSizes(int[] sizes, byte[] data, int format)
	{
		int index;
		int pos = 0;
		
		for (index = 0; index < 256; index++)
		{
			if (format == 1)
			{
				sizes[index] = data[pos++];
				
				if ((sizes[index]&255) == 255)
				{
					break;
				}
			}
			
			if (format == 2)
			{
				sizes[index] = data[pos++]&255;
				sizes[index]|=(data[pos++]&255)<<8;
				
				if ((sizes[index]&65535) == 65535)
				{
					break;
				}
			}
		}
		
		return(index);
	}
	
	
	
	/**
	 * Splits the loaded file into tables and copies them into the game object. Shorts are
	 * little-endian with a signed high byte, so bytes 0x34, 0x12 give 0x1234. Existing arrays are
	 * refilled at their current length, and missing ones are created from counts in the data.
	 * Returns -1 to signal that the load is complete.
	 */
	final int loadTables() throws Exception {
		byte[][] t = this.readTables(this.resourceBytes,2);
		
		for (this.index = 0; this.index < t[1].length; this.index+=2)
		{
			// t[1] fills sinTable, t[0] atanTable and t[2] directionTable.
			pacpinball.sinTable[this.index>>1] = (short)(t[1][this.index+1]<<8|t[1][this.index]&255);
		}
		
		for (this.index = 0; this.index < t[0].length; this.index+=2)
		{
			pacpinball.atanTable[this.index>>1] = (short)(t[0][this.index+1]<<8|t[0][this.index]&255);
		}
		
		for (this.index = 0; this.index < t[2].length; this.index+=2)
		{
			this.game.directionTable[this.index>>1] = (short)(t[2][this.index+1]<<8|t[2][this.index]&255);
		}
		
		// t[5] starts with one length byte per wallCells entry, and the shorts follow them.
		this.resIndex = this.game.wallCells.length;
		
		for (this.index = 0; this.index < this.game.wallCells.length; this.index++)
		{
			if (this.game.wallCells[this.index] == null) {
				this.game.wallCells[this.index] = new short[t[5][this.index]&255];
			}
			
			for (this.byteIndex = 0; this.byteIndex < this.game.wallCells[this.index].length; this.byteIndex++)
			{
				this.game.wallCells[this.index][this.byteIndex] = (short)(t[5][this.resIndex+1]<<8|t[5][this.resIndex]&255);
				this.resIndex+=2;
			}
		}
		
		// t[4] has the same layout as t[5]: one length byte per entry, then the shorts.
		this.resIndex = this.game.triggerCells.length;
		
		for (this.index = 0; this.index < this.game.triggerCells.length; this.index++)
		{
			// A zero length leaves that triggerCells entry null.
			if (t[4][this.index] != 0) {
				if (this.game.triggerCells[this.index] == null) {
					this.game.triggerCells[this.index] = new short[t[4][this.index]&255];
				}
				
				for (this.byteIndex = 0; this.byteIndex < this.game.triggerCells[this.index].length; this.byteIndex++)
				{
					this.game.triggerCells[this.index][this.byteIndex] = (short)(t[4][this.resIndex+1]<<8|t[4][this.resIndex]&255);
					this.resIndex+=2;
				}
			}
			else this.game.triggerCells[this.index] = null;
		}
		
		// t[3] is read in sequence: the start-position count and its shorts, the segment byte
		// count and its bytes, the path count, one length per path, the path bytes as unsigned
		// values, and finally a count of 4-byte sprite records.
		this.resIndex = 0;
		
		if (this.game.startPosition == null)
		{
			this.game.startPosition = new short[t[3][this.resIndex++]];
		}
		
		for (this.index = 0; this.index < this.game.startPosition.length; this.index++)
		{
			this.game.startPosition[this.index] = (short)(t[3][this.resIndex+1]<<8|t[3][this.resIndex]&255);
			this.resIndex+=2;
		}
		
		if (this.game.segmentData == null)
		{
			this.game.segmentData = new byte[t[3][this.resIndex++]];
		}
		
		for (this.index = 0; this.index < this.game.segmentData.length; this.index++)
		{
			this.game.segmentData[this.index] = t[3][this.resIndex++];
		}
		
		if (this.game.pathPoints == null)
		{
			this.game.pathPoints = new short[t[3][this.resIndex]][];
		}
		
		// cursor walks the per-path lengths while resIndex skips past them to the path data.
		this.cursor = this.resIndex+1;
		this.resIndex+=(1+this.game.pathPoints.length);
		
		for (this.index = 0; this.index < this.game.pathPoints.length; this.index++)
		{
			this.game.pathPoints[this.index] = new short[t[3][this.cursor+this.index]];
			
			for (this.byteIndex = 0; this.byteIndex < this.game.pathPoints[this.index].length; this.byteIndex++)
			{
				this.game.pathPoints[this.index][this.byteIndex] = (short)(t[3][this.resIndex]&255);
				this.resIndex++;
			}
		}
		
		if (this.game.spriteTable == null)
		{
			// The count byte is unsigned and counts 4-byte records, so 10 gives 40 bytes.
			this.game.spriteTable = new byte[(t[3][this.resIndex++]&255)<<2];
		}
		
		for (this.index = 0; this.index < this.game.spriteTable.length; this.index++)
		{
			this.game.spriteTable[this.index] = t[3][this.resIndex++];
		}
		
		// t[6] is kept as it is, without copying.
		this.game.indexTable = t[6];
		return(-1);
	}
	
	
	
	/**
	 * Creates one MIDI player per call from the next chunk and returns that chunk's length. It
	 * returns -1 once 25 players exist or the chunks run out, and running out also drops
	 * resourceBytes. Callers repeat it until -1.
	 */
	final int loadMidi() throws Exception {
		if (this.resourceIndex < 25)
		{
			int len = -1;
			int[] chunkSizes = new int[257];
			
			if (this.resourceIndex == 0)
			{
				readChunkSizes(chunkSizes,this.resourceBytes,2);
			}
			
			byte[] chunk;
			
			if ((chunk = this.extractChunk(this.resourceBytes,2,this.resourceIndex)) == null)
			{
				this.resourceBytes = null;
			}
			else
			{
				len = chunk.length;
				
				// Failures to create or realize a player are swallowed and leave that id null; the
				// counter still advances, so the next call moves on.
				try
				{
					ByteArrayInputStream stream = new ByteArrayInputStream(chunk,0,chunk.length);
					this.players[this.resourceIndex] = Manager.createPlayer(stream,"audio/midi");
			
					if (this.players[this.resourceIndex] != null)
					{
						this.players[this.resourceIndex].realize();
						this.players[this.resourceIndex].addPlayerListener(this);
					}
					stream.close();
				}
				catch(Exception e){}
				
				this.resourceIndex++;
			}
			return(len);
		}
		return(-1);
	}
	
	
	
	/**
	 * Chunks go, in order, to frames whose third spriteData entry is non-zero, using frameIndex as
	 * the frame cursor. Frames 1 and 2 have zero entries, so the board halves in images[1] and [2]
	 * are never overwritten: chunk 0 goes to frame 0 and chunk 1 to frame 3.
	 */
	final int loadImage() throws Exception {
		int[] chunkSizes = new int[257];
		
		if (this.resourceIndex == 0)
		{
			this.frameIndex = 0;
			readChunkSizes(chunkSizes,this.resourceBytes,2);
		}
		
		byte[] chunk;
		
		// No more chunks: the buffer is released and -1 ends the loading loop.
		if ((chunk = this.extractChunk(this.resourceBytes,2,this.resourceIndex)) == null)
		{
			this.resourceBytes = null;
			return(-1);
		}
		
		// skip frames that have no image of their own
		while (spriteData[this.frameIndex*3+2] == 0)
		{
			this.frameIndex++;
		}
		
		// Returns the chunk length, which is kept in index.
		this.images[this.frameIndex] = Image.createImage(chunk,0,this.index = chunk.length);
		this.resourceIndex++;
		this.frameIndex++;
		return(this.index);
	}
	
	
	/**
	 * Updates record 1 of store PB on each call; its ints 0-3 are the last run in seconds, the
	 * first run in seconds, a run counter and a fourth value carried over. A bad checksum resets
	 * the record with the first run set to now, and an empty store gets a zeroed record. The
	 * counter grows only if it is below 30, the stored last run is before now, and less than 31
	 * days (2678400 s) have passed since the first run. Returns 0, or -1 on any exception.
	 */
	final int syncSaveRecord(byte[] record) {
		int[] stats = new int[4];
		int nowSec = (int)(System.currentTimeMillis()/1000L);
		boolean invalid = false;
		
		for(this.index = 3; this.index >= 0; --this.index) {
			stats[this.index] = 0;
		}
		
		for(this.index = record.length-1; this.index >= 0; --this.index) {
			record[this.index] = 0;
		}
		
		try {
			// record 1 holds four big-endian ints followed by an XOR checksum at byte 16
			RecordStore store = RecordStore.openRecordStore("PB",true);

			if (store.getNumRecords() != 0) {
				store.getRecord(1,record,0);
				this.cursor = 0;
			
				for(this.index = 0; this.index < 16; ++this.index) {
					this.cursor = this.cursor^record[this.index];
				}
				
				// The XOR of the 16 bytes has to equal byte 16. Bytes are sign-extended on both
				// sides, so the comparison matches whenever the low bytes agree.
				if (this.cursor == record[16]) {
					for(this.index = 0; this.index < 4; ++this.index) {
						stats[this.index] = (record[this.index<<2]&255)<<24 |
								(record[(this.index<<2)+1]&255)<<16 |
								(record[(this.index<<2)+2]&255)<<8 |
								record[(this.index<<2)+3]&255;
					}
					
					if (stats[2] >= 30) {
						invalid = true;
					}
					
					if (stats[0] >= nowSec) {
						invalid = true;
					}
					
					if (nowSec-stats[1] >= 2678400) {
						invalid = true;
					}
					
					if (!invalid) {
						stats[2]++;
					}
				} else {
					
					for(this.index = 19; this.index >= 0; --this.index) {
						record[this.index] = 0;
					}
					
					stats[1] = nowSec;
				}
			} else {
				store.addRecord(record,0,20);
				stats[1] = nowSec;
			}
			
			// The last-run time is refreshed whether the record was valid or not.
			stats[0] = nowSec;
			
			for(this.index = 0; this.index < 4; ++this.index) {
				record[this.index<<2] = (byte)(stats[this.index]>>24&255);
				record[(this.index<<2)+1] = (byte)(stats[this.index]>>16&255);
				record[(this.index<<2)+2] = (byte)(stats[this.index]>>8&255);
				record[(this.index<<2)+3] = (byte)(stats[this.index]&255);
			}
			
			record[16] = 0;
			
			for(this.index = 0; this.index < 16; ++this.index) {
				record[16] ^= record[this.index];
			}
			
			store.setRecord(1,record,0,20);
			store.closeRecordStore();
			return(0);
		} catch (Exception e) {
			return(-1);
		}
	}
	
	/**
	 * Vibrates only when bit 0 of saveData[16] is set; duration is in milliseconds.
	 */
	final void vibrate(int duration) {
		if ((this.game.saveData[16]&1) != 0) {
			Display.getDisplay(this.game).vibrate(duration);
		}
	}
	
	/**
	 * Record 2 holds 17 settings bytes and an XOR checksum at byte 17. Mode 0 writes it, which
	 * needs record 2 to exist. Other modes read it: with only record 1 in the store, data is added
	 * as record 2 and -1 is returned; otherwise it returns 0 when the checksum matches and
	 * non-zero when it does not. The store is closed even when an exception propagates.
	 */
	final int saveOrLoadSettings(int mode, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("PB",true);
		int result = 1;
		try {
			if (mode == 0) {
				data[17] = 0;
			
				for(this.cursor = 0; this.cursor < 17; ++this.cursor) {
					data[17] ^= data[this.cursor];
				}
				store.setRecord(2,data,0,data.length);
			} else {
				if (store.getNumRecords() == 1) {
					store.addRecord(data,0,18);
					result = -1;
				} else {
					store.getRecord(2,data,0);
					result = data[17]^this.checksum(data,17);
				}
				
			}
		} finally {
			store.closeRecordStore();
		}
		return(result);
	}
	
	/**
	 * XOR of the first length bytes, with cursor as its counter.
	 */
	final byte checksum(byte[] data, int length) {
		int sum = 0;

		for(this.cursor = 0; this.cursor < length; ++this.cursor) {
			sum ^= data[this.cursor];
		}
		return (byte)sum;
	}
	
	/**
	 * Rewrites helpLines into lines that fit the screen width less 9 pixels, then sets maxScroll
	 * from the wrapped count. %C% is removed before measuring and put back on each piece of a
	 * centred line. Leading %I% tags become tabs that are repeated on every continuation.
	 */
	public final void wrapHelpText() {
		Vector lines = new Vector(0, 1);
		String centerTag = "%C%";
		String indentTag = "%I%";
		int maxWidth = this.getWidth()-4-0-5;
		
		for(int line = 0; line < this.helpLines.length; ++line) {
			boolean done = false;
			String text = (this.helpLines[line].indexOf(centerTag) != 0 ?
					this.helpLines[line]
					: this.helpLines[line].substring(centerTag.length())).trim();
			String indent = "";
			
			while (text.indexOf(indentTag) == 0) {
				text = text.substring(indentTag.length());
				indent = indent+"\t";
			}
			
			String rest = indent+text;
			
			while (!done) {
				int breakAt = -1;
				
				// Only a line that is too wide and contains a space is split; a single long word
				// stays whole.
				if (this.font.stringWidth(rest) > maxWidth && rest.indexOf(" ", 0) != -1) {
					boolean found = false;
					int next = 0;
					
					// Advances from space to space while the text before each one fits. The break
					// is the last fitting space, or the first space if even the first word is too
					// wide. Example: if 'Use the' fits but 'Use the flippers' does not, breakAt is
					// the space after 'the'.
					while (!found) {
						int lastSpace = next-1;
						
						if ((next = rest.indexOf(" ", next)) != -1 && this.font.stringWidth(rest.substring(0, next)) <= maxWidth) {
							++next;
							continue;
						}
						
						found = true;
						breakAt = lastSpace != -1 ? lastSpace : next;
					}
				}
				
				String prefix = this.helpLines[line].indexOf(centerTag) != 0 ? "" : centerTag;
				
				if (breakAt == -1) {
					done = true;
					lines.addElement(prefix+rest);
					continue;
				}
				
				lines.addElement(prefix+rest.substring(0, breakAt));
				// The space at breakAt is dropped and the indent is put back on the remainder.
				rest = indent+rest.substring(breakAt+1);
			}
		}
		
		this.helpLines = new String[lines.size()];
		
		for(int i = 0; i < lines.size(); ++i) {
			this.helpLines[i] = (String)lines.elementAt(i);
		}
		
		// Rows of font height plus 2 fit the screen: 50 lines with height 160 and font height 14
		// give 10 rows and a maxScroll of 40.
		this.maxScroll = this.helpLines.length-this.height/(this.font.getHeight()+2);
		return;
	}
	
	/**
	 * Soft keys -6 and -7 record the command on that key before the usual mapping. Other keys set
	 * one bit in inputState, and digits map to bits by their offset from KEY_NUM0, so [5] sets 32.
	 * Codes with no mapping return without changing input, though pressCount still counts them.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == 0) {
			return;
		}
		
		try {
			if (keyCode == -6) {
				this.lastSoftCommand = this.leftSoftCommand;
			} else if (keyCode == -7) {
				this.lastSoftCommand = this.rightSoftCommand;
			}
		} catch (NoSuchElementException e) {
			this.lastSoftCommand = null;
		}
		
		++this.pressCount;

		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			this.inputState |= 1<<keyCode-KEY_NUM0;
		} else if (keyCode == KEY_STAR) {
			this.inputState |= 1024;
		} else if (keyCode == 255) {
			this.inputState |= 1048576;
		} else if (keyCode == KEY_POUND) {
			this.inputState |= 524288;
		} else {
			int gameAction = this.getGameAction(keyCode);
			if (gameAction == LEFT) {
				this.inputState |= 8192;
			} else if (gameAction == RIGHT) {
				this.inputState |= 16384;
			} else if (gameAction == UP) {
				this.inputState |= 4096;
			} else if (gameAction == DOWN) {
				this.inputState |= 32768;
			} else {
				if (gameAction != FIRE) {
					return;
				}

				this.inputState |= 65536;
			}
		}
	}
	
	public final void keyRepeated(final int keyCode) {
	}
	
	/**
	 * Clears the same bit that keyPressed set, so a key held down shows in currentInput every
	 * frame until it is released.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == 0) {
			return;
		} else {
			++this.releaseCountTotal;

			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				this.inputState &= ~(1<< keyCode-KEY_NUM0);
			} else if (keyCode == KEY_STAR) {
				this.inputState &= -1025;
			} else if (keyCode == 255) {
				this.inputState &= -1048577;
			} else if (keyCode == KEY_POUND) {
				this.inputState &= -524289;
			} else {
				int gameAction = this.getGameAction(keyCode);
				if (gameAction == LEFT) {
					this.inputState &= -8193;
				} else if (gameAction == RIGHT) {
					this.inputState &= -16385;
				} else if (gameAction == UP) {
					this.inputState &= -4097;
				} else if (gameAction == DOWN) {
					this.inputState &= -32769;
				} else {
					if (gameAction != FIRE) {
						return;
					}

					this.inputState &= -65537;
				}
			}
			
		}
	}
	
	/**
	 * Plays only when bit 0 of saveData[3] is set and the id is below 25. The previous player is
	 * stopped first; before any sound has played currentPlayer is null and the exception from
	 * stop() is swallowed. A null player for the id leaves currentSound at -1.
	 */
	private void playSound(int soundId) {
		if ((this.game.saveData[3]&1) != 0 && soundId < 25) {
			try {
				this.currentPlayer.stop();
				this.currentSound = -1;
			} catch (Exception e) {
			}
			
			try {
				if (this.players[soundId] != null) {
					this.currentPlayer = this.players[soundId];
					this.currentSound = soundId;
					// the two music tracks loop until stopped
					if (soundId == 9 || soundId == 16) {
						this.currentPlayer.setLoopCount(-1);
					}
					this.currentPlayer.start();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Only ids 0, 1, 2 and 7 stop the current player, whichever sound it is playing; other ids do
	 * nothing.
	 */
	private void stopSound(int soundId) {
		if (soundId == 0 || soundId == 1 || soundId == 7 || soundId == 2) {
			try {
				this.currentPlayer.stop();
				this.currentSound = -1;
				return;
			} catch (Exception e) {
				return;
			}
		}
	}
}
