import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Top-level canvas and application controller.
 *
 * Runs the fixed-rate game loop and drives the logo, intro, splash, menu, team
 * select, message, pause and result screens. The match itself is a GameScreen,
 * created when a game starts and dropped on the result screen.
 */
public final class GameScreen2
extends BaseCanvas
implements Runnable, CommandListener
{
	/** Passed to playMusic when resuming from the pause screen; -1 for none. */
	public static int resumeTrack = -1;

	/** Sound-effect toggle, loaded from and saved to the "SB2" settings record. */
	public static boolean sfxOn = true;

	/** Music toggle, loaded from and saved to the "SB2" settings record. */
	public static boolean musicOn = true;

	/** The current match: created by startNewGame, dropped on the result screen. */
	private GameScreen session;

	/** The display this controller shows its one canvas on. */
	public static Display display;

	/** The MIDlet: source of app properties and of the resource stream. */
	private static Main midlet;

	/** Logo or splash image currently shown. */
	private Sprite logoImage;

	/** Shared application-wide pseudorandom source. */
	public static Random random = new Random();

	/** Main loop flag; clearing it ends the loop and exits the application. */
	public boolean running;

	/** When set, the running match opens the in-game menu. */
	public static boolean busy;

	/** Cleared once isShown() reports true. */
	public static boolean paused;

	/** While set, the loop neither updates nor repaints. */
	public static boolean suspended;

	public static int spareCounter;

	/** Soft-key hint icons. */
	private Sprite[] tipImages;

	/** Items of the menu currently shown. */
	private String[] menuItems;
	/** Menu to return to when the message panel closes, or null. */
	private String[] subMenuItems;
	private static String[] startMenuItems;
	private String[] optionsMenu;
	private String[] settingsMenu;
	private String[] controlMenu;
	private String[] mainMenu = new String[] {
		Main.strings[10], Main.strings[11],
		Main.strings[12], Main.strings[13],
		Main.strings[14]
	};

	/**
	 * Index 0 turns hints off, index 1 turns them on.
	 */
	private String[] toggleMenu = new String[] { Main.strings[77], Main.strings[78] };

	private String[] helpMenu = new String[] { Main.strings[59], Main.strings[60], Main.strings[61] };

	/** Frame-global counter for animation timing. */
	public static int frameCounter;

	/** Phase of the current screen. */
	private int screenPhase;

	/** Set to show the pause screen on the next frame. */
	public static boolean pauseRequested;

	/**
	 * Current screen: 0 match, 3 match with blinking text, 10 in-game menu, 12 in-game message, 20
	 * team select, 30 main menu, 50 message, 70 splash, 80 logo, 91 intro, 100 loading, 120 pause,
	 * 130 result.
	 */
	public static int screenState;
	/** Screen to return to when resuming from the pause screen. */
	public static int savedScreenState;

	/** Active dialog identity, set before showing a confirmation message. */
	public static int dialogCode;
	/** The subdirectory portion of the resource path. */
	public static String resourceRoot = "";

	/** Line-by-line reveal progress of the current image; -1 when fully shown. */
	private int slideOffset;

	/** Number of unlocked teams. */
	private static int unlockedTeams = 1;

	/** Per-team values shown as bars on the team select (divided by 4 before drawing). */
	private static final int[] teamRatings = {
		400, 447, 497, 524, 565, 605, 651, 679,
		658, 701, 725, 761, 809, 844, 879, 905
	};

	/** Left and right arrow sprites. */
	private Sprite[] arrowImages;

	/** Frame-driven animation timer, also resettable for one-shot waits. */
	private int animTick;

	/** Frames before the highlighted scroll arrow is cleared. */
	private int moveCooldown;

	/**
	 * Lines of the current message after wrapping to 106 px.
	 */
	private String[] wrappedLines;

	/**
	 * First visible message line.
	 */
	private int scrollOffset;

	/**
	 * When set, the right soft key closes the message instead of key 64.
	 */
	private boolean cancelReturns;

	/** Tile art for the menu panel chrome. */
	private Sprite[] menuSprites;

	/** Highlighted scroll arrow: 0 none, 1 up, 2 down. */
	private int arrowDirection;

	/** Panel animation: 0 open, 1 closing, 2 closed, 3 opening. */
	private int panelState;

	/** Panel geometry in pixels: animates width and height independently. */
	private int panelWidth;
	private int panelHeight;
	private int targetWidth;
	private int targetHeight;

	/** Cursor position in the current menu. */
	private int selectedIndex;

	/** Previous menu stack: names and cursor positions. */
	private String[][] menuStack = new String[5][];
	/**
	 * Cursor saved for each stacked menu, and the number of stacked menus.
	 */
	private int[] menuCursorStack = new int[5];
	private int menuDepth;
	/**
	 * Rows drawn at once, at most 3.
	 */
	private int visibleRows;
	/**
	 * A back press waiting for the panel to close.
	 */
	private boolean selectPending;
	/**
	 * Width of the highlighted item, animated toward targetCursorX by cursorStep.
	 */
	private int cursorX;
	private int targetCursorX;
	private int cursorStep;
	/**
	 * 0 idle, 1 moving the cursor down, 2 moving it up. scrollPixels is the current row offset.
	 */
	private int scrollDirection;
	private int scrollPixels;

	/** Swaps the soft-key sides, from the "ms-skPos" app property. */
	public static boolean mirrored;

	/** RMS flag: the first launch shows the intro screen. */
	private static boolean firstRun;

	public static boolean hintsOn = true;
	/** Live and buffered keypad masks */
	public static int keysDown;
	/**
	 * Direction and fire mask for the match, built according to the control scheme.
	 */
	public static int heldKeys;
	public static int lastKey;
	/** One-shot key presses, taken by consumeKey and consumeAnyKey */
	private static int pendingKeys;

	public GameScreen2(Main midlet) {
		GameScreen2.midlet = midlet;
		GameScreen2.display = Display.getDisplay(midlet);
		// The canvas is made current before loading so that refresh's loading screen is visible.
		GameScreen2.display.setCurrent(this);
		setFullScreenMode(true);
		String prop;
		if ((prop = GameScreen2.midlet.getAppProperty("ms-skPos")) != null) {
			mirrored = prop.trim().equals("1");
		}
		loadResources();
		new Thread(this).start();
	}

	/** Builds the game-mode menu. */
	private static void buildStartMenu() {
		startMenuItems = new String[3];
		startMenuItems[0] = Main.strings[19];
		startMenuItems[1] = Main.strings[20];
		startMenuItems[2] = Main.strings[21];
	}

	/** Creates a new match and switches to it. */
	private void startNewGame() {
		logoImage = null;
		stopMusic();
		busy = false;
		session = new GameScreen(this);
		screenState = 0;
		playMusic(1, true);
	}

	/** Shows the intro screen on the first run, the splash otherwise. */
	private void beginSplash() {
		if (firstRun) {
			screenPhase = 0;  screenState = 91;  return;
		}
		showSplash();
	}

	/** Renders the intro screen: text fading in, with the two soft-key labels. */
	private void drawIntro(Graphics g) {
		g.setColor(1714730);
		g.fillRect(0, 0, 128, 128);
		g.setColor(screenPhase | screenPhase << 8 | screenPhase << 16);
		drawText(g, Main.strings[24], 64, 59, 17);
		drawText(g, Main.strings[!mirrored ? 25 : 26],  1, 116, 20);
		drawText(g, Main.strings[!mirrored ? 26 : 25], 127, 116, 24);
	}

	/** Advances the intro fade; afterwards the soft keys choose whether music is on. */
	private void updateFadeIn() {
		if (screenPhase < 255) {
			// The grey level rises by 8 per frame, and presses are dropped for the first 16
			// frames, until it reaches 128.
			screenPhase += 8;  if (screenPhase >= 255) screenPhase = 255;
			if (screenPhase < 128) {  clearKeys();  return;  }
		}
		if (consumeKey(64)) {  musicOn = true;   showSplash();  return;  }
		if (consumeKey(128)) {  musicOn = false;  showSplash();  }
	}

	/** Loads the main resources and enters the logo screen. */
	private void loadResources() {
		refresh();
		setResourceRoot("/res_1.bin");
		GameScreen.loadData();
		arrowImages = new Sprite("arrows1.png").splitGrid(10, 10);
		menuSprites = new Sprite("menu.png").splitGrid(10, 10);
		tipImages = new Sprite("tips.png").splitStrip(3);
		logoImage = new Sprite("logo1.png");
		screenPhase = 0;  slideOffset = 0;  animTick = 0;  screenState = 80;
		clearKeys();
	}

	/** Reveals and hides the first logo, then the second, then loads the settings. */
	private void updateLogo() {
		if (screenPhase == 0) {
			if (slideIn(logoImage, 0)) {  screenPhase = -15;  return;  }
		} else if (screenPhase == 1) {
			if (slideIn(logoImage, 1)) {
				// animTick tells the first logo (0) from the second (1) here.
				if (animTick == 0) {
					screenPhase = 0;  slideOffset = 0;  logoImage = new Sprite("logo2.png");  animTick = 1;
				} else {
					loadSettings(0);  beginSplash();
				}
				return;
			}
		} else if (screenPhase < 0) {
			// Holds the revealed logo for 15 frames, then starts hiding from full height down to
			// 0.
			if (++screenPhase == 0) {  slideOffset = logoImage.height;  screenPhase = 1;  }
		}
	}

	/** Renders the intro logo on the dark backdrop. */
	private void drawLogoScreen(Graphics g) {
		g.setColor(1714730);
		g.fillRect(0, 0, 128, 128);
		drawSlidingImage(g, logoImage, 128 - logoImage.height >> 1);
	}

	/** Saves the settings and shows the splash screen. */
	private void showSplash() {
		firstRun = false;
		resetSlide();
		refresh();
		saveSettings(0);
		setResourceRoot("/res_1.bin");
		loadSounds();
		logoImage = new Sprite("splash1.png");
		screenPhase = 1;
		playMusic(0, true);
		clearKeys();
		screenState = 70;
	}

	/** Reveals the splash, then opens the main menu. */
	private void updateSplash() {
		if (screenPhase == 1) {  slideOffset += 2;  }
		// The splash reveals 2 lines per frame. Any key skips straight to the main menu.
		if (slideOffset >= logoImage.height >> 1 || screenPhase == 1 && consumeAnyKey()) {
			slideOffset = -1;  screenPhase = 3;
			showMainMenu();
		}
	}

	/** Renders the splash backdrop and logo. */
	private void drawSplash(Graphics g) {
		drawBackground(g);
		if (screenPhase >= 2) logoImage.draw(g, 128 - logoImage.width >> 1, 2);
	}

	/** Opens the team select, starting at the last unlocked team. */
	private void openTeamSelect() {
		GameScreen.leftChoice = unlockedTeams - 1;
		// Only the both-zero case is corrected here. Any other equal pair is refused when start is
		// pressed.
		if (GameScreen.leftChoice == 0 && GameScreen.rightChoice == 0) GameScreen.rightChoice = 1;
		selectedIndex = 0;  screenState = 20;
		setPanelSize(128, 118);
	}

	/** Team-select logic: animation, arrow keys, left/right steps, start, back. */
	private void updateTeamSelect() {
		updatePanelAnimation();
		if (panelState == 2) {
			if (cancelReturns) { slideOffset = 0; panelState = 2; setMenu(mainMenu, -2); screenState = 30; }
			else { refresh(); GameScreen.initTeamsFor(GameScreen.leftChoice, GameScreen.rightChoice); startNewGame(); }
			return;
		}
		if (--moveCooldown < 0) arrowDirection = 0;
		++animTick;
		if (consumeKey(4)) {
			animTick = 0;
			if (selectedIndex == 0) { if (--GameScreen.leftChoice < 0) { GameScreen.leftChoice = teamRatings.length - 1; return; } }
			else { if (--GameScreen.rightChoice < 0) { GameScreen.rightChoice = teamRatings.length - 1; return; } }
		} else if (consumeKey(8)) {
			animTick = 0;
			if (selectedIndex == 0) { if (++GameScreen.leftChoice == teamRatings.length) { GameScreen.leftChoice = 0; return; } }
			else { if (++GameScreen.rightChoice == teamRatings.length) { GameScreen.rightChoice = 0; return; } }
		} else if (consumeKey(1)) { selectedIndex ^= 1; arrowDirection = 1; moveCooldown = 1; return; }
		else if (consumeKey(2)) { selectedIndex ^= 1; arrowDirection = 2; moveCooldown = 1; return; }
		else if (consumeKey(32) || consumeKey(64)) {
			// Starting needs an unlocked left team, two different teams, and a fully open panel.
			// The right side is not checked against unlockedTeams.
			if (GameScreen.leftChoice < unlockedTeams && GameScreen.leftChoice != GameScreen.rightChoice && panelState == 0) { cancelReturns = false; panelState = 1; return; }
		} else if (consumeKey(128)) {
			if (panelState == 0) { cancelReturns = true; panelState = 1; }
		}
	}

	/** Renders the team select, blinking a locked entry in red. */
	private void drawTeamSelect(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		drawPanel(g, selectedIndex, 2);
		if (panelState != 0) return;
		g.setColor(2258892);
		drawText(g, Main.strings[44], 64, 17, 17);
		g.setColor(13391155);
		drawText(g, Main.strings[45], 64, 70, 17);
		g.setColor(16777215);
		String leftName  = Main.strings[28 + GameScreen.leftChoice];
		String rightName = Main.strings[28 + GameScreen.rightChoice];
		// A locked left team blinks every 16 frames as strings[49] in red.
		if (GameScreen.leftChoice >= unlockedTeams && (animTick & 16) != 0) {  leftName = Main.strings[49];  g.setColor(16711680);  }
		drawText(g, leftName, 64, 31, 17);
		g.setColor(16777215);
		drawText(g, rightName, 64, 84, 17);
		int ratingLeft  = teamRatings[GameScreen.leftChoice] >> 2;
		int ratingRight = teamRatings[GameScreen.rightChoice] >> 2;
		drawProgressBar(g, ratingLeft, 32, 46);
		drawProgressBar(g, ratingRight, 32, 99);
		int arrowY0 = 31 + (23 - arrowImages[0].height >> 1);
		int arrowY1 = 84 + (23 - arrowImages[0].height >> 1);
		// animTick is reset on each team change, so the arrows hold still for 4 frames and then
		// bob through 0 to 3 px.
		int arrowX = animTick > 3 ? animTick & 3 : 0;
		if (selectedIndex == 0) {
			arrowImages[1].draw(g, 14 - arrowX, arrowY0);
			arrowImages[0].draw(g, arrowX + 128 - 14 - arrowImages[0].width, arrowY0);
		} else {
			arrowImages[1].draw(g, 14 - arrowX, arrowY1);
			arrowImages[0].draw(g, arrowX + 128 - 14 - arrowImages[0].width, arrowY1);
		}
		drawSoftKeys(g, GameScreen.leftChoice < unlockedTeams && GameScreen.leftChoice != GameScreen.rightChoice ? 3 : 1);
	}

	/**
	 * Draws a filled progress bar.
	 *
	 * @param percent fill value, 250 fills the bar
	 * @param x left edge
	 * @param y top edge
	 */
	private void drawProgressBar(Graphics g, int percent, int x, int y) {
		g.setColor(8401201);
		g.fillRect(x, y, 64, 8);
		// Scales a value out of 250 to a percentage in 10-bit fixed point, then to the 64-pixel
		// bar. For example, team rating 400 >> 2 = 100 gives 102400 / 250 = 409, then 40900 >> 10
		// = 39 %, which fills 24 px. Rating 905 gives 226, then 90 %, which fills 57 px.
		percent = (percent << 10) / 250 * 100 >> 10;
		percent = 64 * percent / 100;
		g.setColor(16756992);
		g.fillRect(x, y, percent, 8);
	}

	/**
	 * Reloads the resources and enters the result screen.
	 *
	 * @param skipResult true to skip the result and return straight to the menu
	 */
	public final void endMatch(boolean skipResult) {
		stopMusic();
		resetSlide();
		refresh();
		setResourceRoot("/res_1.bin");
		screenPhase = skipResult ? 100 : 0;
		screenState = 130;
	}

	/** Result screen logic depending on the exit kind. */
	public final void updateResultScreen() {
		// These stages and a skipped result go straight back to the main menu with no score
		// message.
		if (GameScreen.stage == 4 || GameScreen.stage == 6 || screenPhase == 100) {
			GameScreen.flags = 0;
			GameScreen.resetSession();  session = null; System.gc();
			showMainMenu();
			playMusic(0, true);
			return;
		}
		if (screenPhase == 0) {
			GameScreen.resetSession();
			session = null;  System.gc();
			showMainMenu();
			String result = Main.format(3, new String[] { GameScreen.formatThreeDigits(GameScreen.leftPoints), GameScreen.formatThreeDigits(GameScreen.rightPoints) });
			screenPhase = 1;
			// A draw shows strings[47]. Otherwise the winner is named and track 2 plays when the
			// left side won, track 3 when it lost.
			if (GameScreen.leftPoints == GameScreen.rightPoints) showMessage(Main.strings[47] + result, null, false);
			else {
				String victory = Main.format(46, new String[] { Main.strings[28 + (GameScreen.leftPoints > GameScreen.rightPoints ? GameScreen.leftChoice : GameScreen.rightTeam)] });
				showMessage(victory + result, null, false);
				playMusic(GameScreen.leftPoints > GameScreen.rightPoints ? 2 : 3, false);
			}
			screenState = 130;  return;
		}
		if (screenPhase != 1 && screenPhase != 2) return;
		updatePanelAnimation();  updateSlide();  updateMessage();
		if ((consumeKey(32) || consumeKey(64)) && panelState == 0) {
			panelState = 1;
			// A win over a team not yet unlocked unlocks exactly one more team and queues the
			// unlock message as phase 2. A loss, a draw, or beating an unlocked team skips it.
			if (screenPhase == 1) { if (GameScreen.leftPoints > GameScreen.rightPoints && unlockedTeams <= GameScreen.rightTeam) { screenPhase = 2; ++unlockedTeams; return; } }
			else screenPhase = 1;
		}
		if (panelState == 2) {
			// The unlock message names the team just added. Phase returns to 1 on its dismissal,
			// so the next close saves the new unlockedTeams and returns to the menu.
			if (screenPhase == 2) {
				showMessage(Main.format(48, new String[] { Main.strings[28 + (unlockedTeams - 1)] }), null, false);  screenState = 130;  return;
			}
			refresh();  saveSettings(0);  showMainMenu();  playMusic(0, true);
		}
	}

	/** Draws the result message over the backdrop. */
	private void drawResultScreen(Graphics g) {
		if (screenPhase == 0 || screenPhase == 100) return;
		drawBackground(g);  drawMessageText(g);
		if (panelState == 0) drawSoftKeys(g, 2);
	}

	/** Shows the main menu over the splash image. */
	private void showMainMenu() {
		refresh();  setResourceRoot("/res_1.bin");  logoImage = new Sprite("splash1.png");
		panelState = 2;  setMenu(mainMenu, -2);  screenState = 30;
	}

	/** Resets the reveal so images start hidden. */
	private void resetSlide() { slideOffset = 0; }

	/** Paints the backdrop and the current image. */
	private void drawBackground(Graphics g) {
		g.setColor(1714730);
		g.fillRect(0, 0, 128, 128);
		drawSlidingImage(g, logoImage, 2);
	}

	/** Advances the image reveal until it is fully shown. */
	private void updateSlide() {
		if (slideOffset != -1) slideIn(logoImage, 0);
	}

	/**
	 * Steps the reveal of an image.
	 *
	 * @param img the sprite
	 * @param dir 0 reveals, 1 hides
	 * @return true when the image is fully revealed or fully hidden
	 */
	private boolean slideIn(Sprite img, int dir) {
		// For example, a 64-pixel image steps by 4 and is fully revealed once slideOffset reaches
		// 32, after 8 frames. -1 then marks it fully shown.
		int step = Math.max(1, img.height >> 4);
		if (dir == 0) {
			slideOffset += step;
			if (slideOffset >= img.height >> 1) {  slideOffset = -1;  return true;  }
		} else if (dir == 1) {
			if (slideOffset == 0) return true;
			slideOffset -= step;  if (slideOffset < 0) slideOffset = 0;
		}
		return false;
	}

	/**
	 * Draws an image centred horizontally; while slideOffset is not -1 only pairs
	 * of lines from the top and the bottom are shown.
	 *
	 * @param img the sprite
	 * @param y top coordinate
	 */
	private void drawSlidingImage(Graphics g, Sprite img, int y) {
		if (slideOffset != -1) {
			// Each step draws single-pixel rows, every second one counted from the top and
			// likewise from the bottom, so the image appears interlaced until slideOffset is -1.
			for (int i = 0; i < slideOffset; i++) {
				g.setClip(0,  y + (i << 1),  128,  1);
				img.draw(g, 128 - img.width >> 1, y);
				g.setClip(0,  y + (img.height - (i << 1) + (img.height & 1 ^ 1)),  128,  1);
				img.draw(g, 128 - img.width >> 1, y);
			}
			g.setClip(0, 0, 128, 128);
		} else img.draw(g, 128 - img.width >> 1, y);
	}

	/** Draws the backdrop with the menu panel above it. */
	private void drawMenuScreen(Graphics g) {
		drawBackground(g);
		drawPanel(g, selectedIndex, menuItems.length);
		drawMenuItems(g, 90 - (panelHeight >> 1), 128, 62);
	}

	/**
	 * Draws a string in the current colour, two pixels lower.
	 *
	 * @param text string to draw
	 * @param x reference x coordinate
	 * @param y reference y coordinate
	 * @param anchor Graphics anchor flags
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y + 2, anchor);
	}

	/**
	 * Opens a wrapped message panel, sized so the text fits the canvas width.
	 *
	 * @param text message, newline separated
	 * @param nextMenu menu to return to when closed, or null
	 * @param cancelReturn true when the right soft key closes the message
	 */
	private void showMessage(String text, String[] nextMenu, boolean cancelReturn) {
		wrappedLines = wrapText(text, 106, font);
		// 11 px per line for up to five lines plus 23 px of frame. For example, 3 lines give 56
		// and 5 or more give 78.
		int height = 11 * Math.min(wrappedLines.length, 5) + 24 - 1;
		cancelReturns = cancelReturn;
		subMenuItems = nextMenu;
		scrollOffset = 0;  setPanelSize(128, height);
		// A message raised from the in-game menu is drawn over the match (12). Otherwise it uses
		// the splash backdrop (50).
		if (screenState == 10) screenState = 12; else screenState = 50;
	}

	/** Message panel logic: paging on key presses, dismissal, dialog buttons. */
	private void updateMessage() {
		// Any key during the open or close animation jumps straight to its end.
		if (panelState == 3 || panelState == 1) {
			if (consumeAnyKey()) {
				if (panelState == 3) {  panelWidth = targetWidth;  panelHeight = targetHeight;  panelState = 0;  }
				else if (panelState == 1) {  panelHeight = 20;  panelState = 2;  }
			}
			return;
		}
		if (panelState == 2) {
			// A confirmation dialog bumps its code from 150 or 160 to 151 or 161 only when
			// accepted. So 151 ends the loop (and the application), and 161 leaves the match
			// without a result. A declined dialog just resets the code.
			if (dialogCode == 151) {  dialogCode = 0;  running = false;  return;  }
			if (dialogCode == 161) {  dialogCode = 0;  endMatch(true);  return;  }
			if (dialogCode == 150 || dialogCode == 160) dialogCode = 0;
			if (subMenuItems != null) setMenu(subMenuItems, selectedIndex);
			if (screenState == 12) screenState = 10;  else screenState = 30;
		} else {
			if (--moveCooldown < 0) arrowDirection = 0;
			if (subMenuItems != null) {
				if (dialogCode == 150 || dialogCode == 160) {
					if (consumeKey(32) || consumeKey(64)) {  ++dialogCode;  panelState = 1;  return;  }
					if (consumeKey(128)) {  panelState = 1;  return;  }
				} else if (consumeKey(32) || (cancelReturns ? consumeKey(128) : consumeKey(64))) {  panelState = 1;  return;  }
			}
			if (consumeKey(2)) {
				// The last scroll position shows the final five lines, so scrollOffset is at most
				// length - 5.
				if (scrollOffset < wrappedLines.length - 5) {  arrowDirection = 2;  moveCooldown = 1;  ++scrollOffset;  }
			} else if (consumeKey(1) && scrollOffset > 0) {  arrowDirection = 1;  moveCooldown = 1;  --scrollOffset;  }
		}
	}

	/** Renders the message panel and the visible window of its lines. */
	private void drawMessageText(Graphics g) {
		// A scrollbar appears only past five lines, with one scroll position per first visible
		// line.
		drawPanel(g, 5 < wrappedLines.length ? scrollOffset : -1, Math.max(1, wrappedLines.length - 5 + 1));
		g.setFont(font);
		g.setColor(16777215);
		int textX = 128 - panelWidth >> 1;
		int textY = 90 - (panelHeight >> 1) + 12;
		g.setClip(textX + 10, 90 - (panelHeight >> 1), panelWidth - 20, panelHeight - 10);
		int endLine = Math.min(wrappedLines.length, scrollOffset + 5);
		for (int i = scrollOffset; i < endLine; ++i) {
			g.drawString(wrappedLines[i], 64, textY + 2, 17);
			textY += 11;
		}
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Sets the panel target size and starts opening it from its minimum height.
	 *
	 * @param w width
	 * @param h height
	 */
	private void setPanelSize(int w, int h) {
		// A new panel grows from the previous target width (at least 20) and always from height
		// 20, so changing between panels animates the width.
		panelWidth =  Math.max(targetWidth, 20);
		panelHeight = 20;
		targetWidth = w;
		targetHeight = h;
		panelState = 3;
	}

	/** Animates the panel toward its target size, or closes it. */
	private void updatePanelAnimation() {
		// Height moves by one eighth of the target per frame, at least 1. Width moves by
		// targetWidth / (targetHeight / d), so both reach their targets in about the same number
		// of frames. For 128x62: d = 7, 62 / 7 = 8, so width steps by 16.
		int d = Math.max(1, targetHeight >> 3);
		if (panelState == 3) {
			panelHeight += d;  if (panelHeight > targetHeight) panelHeight = targetHeight;
			if (panelWidth < targetWidth) { panelWidth += targetWidth / (targetHeight / d);  if (panelWidth > targetWidth) panelWidth = targetWidth; }
			else if (panelWidth > targetWidth) { panelWidth -= targetWidth / (targetHeight / d);  if (panelWidth < targetWidth) panelWidth = targetWidth; }
			// Presses made during the opening animation are dropped so they do not act on the
			// panel just opened.
			if (panelHeight == targetHeight && panelWidth == targetWidth) { clearKeys();  panelState = 0; }
		} else if (panelState == 1) {
			panelHeight -= d;
			// State 2 is the signal callers wait for to perform the pending action.
			if (panelHeight < 20) { panelHeight = 20;  panelState = 2; }
		}
	}

	/**
	 * Paints the panel frame.
	 *
	 * @param scrollPos scroll position for the scrollbar thumb, or -1 for no scrollbar
	 * @param rows number of scroll positions
	 */
	private void drawPanel(Graphics g, int scrollPos, int rows) {
		int x = 128 - panelWidth >> 1;
		// The team select panel is centred at y 64, and every other panel at y 90.
		int y = (screenState == 20 ? 64 : 90) - (panelHeight >> 1);
		int x2 = x + panelWidth - 10;
		int y2 = y + panelHeight - 10;
		g.setColor(2377800);
		g.fillRect(x + 10, y + 10, panelWidth - 20, panelHeight - 20);
		if (panelHeight > 20) {
			int syt = y + 10;
			int syh = y2 - syt;
			g.setColor(1713960);
			g.fillRect(x, syt, 10, syh);
			g.fillRect(x2, syt, 10, syh);
			g.setColor(9219757);
			g.fillRect(x + 1, syt, 8, syh);
			g.fillRect(x2 + 1, syt, 8, syh);
			g.setColor(6512995);
			g.fillRect(x + 2, syt, 6, syh);
			g.fillRect(x2 + 2, syt, 6, syh);
			g.setColor(7114896);
			g.fillRect(x + 3, syt, 4, syh);
			g.fillRect(x2 + 3, syt, 4, syh);
		}
		if (scrollPos != -1) {
			// Thumb size and position are in 8.8 fixed point. A 62-high menu panel with 4 items
			// gives barHeight 20 and bar 1280, which is a 5 px step.
			int barHeight = panelHeight - 20 - 2 - 20;
			int bar = (barHeight << 8) / rows;
			g.setColor(2181450);
			g.fillRect(x + panelWidth - 10 + 2,  y + 10 + (scrollPos * bar >> 8) + 10,  6,  Math.min(bar >> 8, barHeight) + 2);
		}

		if (panelWidth > 20) {
			int hxt = x + 10;
			int hyt = y2;
			int hdw = x2 - hxt;
			int hdh = 10;
			g.setColor(1582121);
			g.fillRect(hxt, hyt, hdw, hdh);
			g.setColor(9219757);
			g.fillRect(hxt, hyt + 1, hdw, 8);
			g.setColor(6512995);
			g.fillRect(hxt, hyt + 2, hdw, 6);
			g.setColor(7114896);
			g.fillRect(hxt, hyt + 3, hdw, 4);
			// Tiles every 10 px, then one more tile flush with the right corner to cover any
			// remainder.
			for (int hx = hxt; hx < x2 - 10; hx += 10) menuSprites[1].draw(g, hx, y);
			menuSprites[1].draw(g, x2 - 10, y);
		}
		if (panelHeight > 20 && scrollPos != -1) {
			menuSprites[arrowDirection == 1 ? 5 : 6].draw(g, x2, y + 10);
			menuSprites[arrowDirection == 2 ? 7 : 8].draw(g, x2, y2 - 10);
		}
		menuSprites[0].draw(g, x, y);   menuSprites[2].draw(g, x2, y);
		menuSprites[3].draw(g, x, y2);  menuSprites[4].draw(g, x2, y2);
	}

	/**
	 * Installs a menu: pushes the current one (keeping the cursor) on forward
	 * navigation, clears the stack, or adopts an explicit cursor value.
	 *
	 * @param items menu items
	 * @param cursor cursor position, -1 to push the current menu, -2 to clear the stack
	 */
	private void setMenu(String[] items, int cursor) {
		if (cursor == -1) {
			// The stack has five slots, and each forward step uses one.
			menuStack[menuDepth] = menuItems;  menuCursorStack[menuDepth++] = selectedIndex;
			// Preselects the current setting. Index 1 of toggleMenu turns hints on, and
			// controlMenu entries are matched by reference to the current scheme.
			if (items == toggleMenu) { selectedIndex = hintsOn ? 1 : 0; }
			else if (items == controlMenu) {
				if (controlScheme == 1) selectedIndex = 0;
				else if (controlScheme == 4) selectedIndex = controlMenu[0] == Main.strings[74]  ? 0 : 1;
				else if (controlScheme == 2) {
					if (controlMenu[0] == Main.strings[75]) selectedIndex = 0;
					else selectedIndex = controlMenu[1] == Main.strings[75] ? 1 : 2;
				}
			} else selectedIndex = 0;
		} else if (cursor == -2) {  menuDepth = 0;  selectedIndex = 0;  }
		else selectedIndex = cursor;
		menuItems = items;
		visibleRows = Math.min(menuItems.length, 3);
		// The arrows around the cursor are placed from this width.
		cursorX = measureItemWidth(selectedIndex);
		clearKeys();
		// A menu installed while the panel is not open restarts the opening animation at menu
		// size.
		if (panelState != 0) setPanelSize(128, 62);
		scrollDirection = 0;
	}

	/**
	 * Draws the visible menu items with arrows around the selected one, shifting
	 * the rows while the cursor scrolls.
	 *
	 * @param y top of the panel
	 * @param textWidth width of the text area
	 * @param textHeight height of the text area
	 */
	private void drawMenuItems(Graphics g, int y, int textWidth, int textHeight) {
		// The window is centred on the cursor and clamped to the list ends. With 5 items and
		// cursor 4, rows 2 to 4 are drawn.
		int from = Math.max(0, selectedIndex - (visibleRows >> 1));
		int to = from + visibleRows;
		if (to >= menuItems.length) { to = menuItems.length;  from = to - visibleRows;  if (from < 0) from = 0; }
		int clipY = 0;
		// While scrolling, one extra row is drawn on the incoming side and rows are offset by
		// scrollPixels. This happens only when the window itself moves, or for one-row menus.
		if (scrollDirection == 1) {
			if (visibleRows == 1 || selectedIndex > (visibleRows >> 1) - 1 && selectedIndex < menuItems.length - (visibleRows >> 1) - 1) {
				clipY = scrollPixels + 14;
				++to;
			}
		} else if (scrollDirection == 2 && (visibleRows == 1 || selectedIndex > visibleRows >> 1 && selectedIndex < menuItems.length - (visibleRows >> 1))) {
			clipY = scrollPixels;
			--from;
		}
		int innerY = y + 10;
		int innerH = panelHeight - 20;
		int rowX = 128 - textWidth >> 1;
		int baseY = y + (textHeight >> 1) - (visibleRows * 14 - 4 >> 1);
		g.setFont(font);
		g.setClip((128 - panelWidth >> 1) + 10, innerY, panelWidth - 20, innerH);
		for (int i = from, rowY = baseY; i < to; ++i) {
			if (i == selectedIndex) {
				g.setColor(scrollDirection == 0 ? 16777215 : 7114896);
				int textMidX = rowX + (textWidth >> 1);
				int arrowY = ((visibleRows > 1 ? rowY : baseY) + 2) - 1 + ((arrowImages[1].height >> 1) - 5);
				if (visibleRows > 1) {
					if (scrollDirection == 1) arrowY += scrollPixels + 14 - clipY;
					else if (scrollDirection == 2) arrowY += scrollPixels - 14 - clipY;
				}
				if (panelState == 0) {
					arrowImages[0].draw(g, textMidX - (cursorX >> 1) - arrowImages[1].width - 3, arrowY);
					arrowImages[1].draw(g, textMidX + (cursorX >> 1) + 3, arrowY);
				}
			} else g.setColor(7114896);
			int idx = i;
			// One-row menus wrap indexes -1 and length, so they scroll cyclically.
			if (visibleRows == 1) {
				if (idx < 0) idx = menuItems.length - 1;
				if (idx > menuItems.length - 1) idx = 0;
			}
			g.drawString(menuItems[idx], rowX + (textWidth >> 1), rowY + 2 - clipY, 17);
			rowY += 14;
		}
		g.setClip(0, 0, 128, 128);
	}

	/** Menu logic: arrow keys scroll the cursor, a press activates an item. */
	private void updateMenu() {
		if (panelState == 2) {  activateItem();  return;  }
		if (panelState != 0) {
			if (consumeAnyKey()) {
				if (panelState == 3) {  panelWidth = targetWidth;  panelHeight = targetHeight;  panelState = 0;  }
				else if (panelState == 1) {  panelHeight = 20;  panelState = 2;  }
			}
			return;
		}
		// scrollPixels moves 3 per frame from ±14 toward 0 and finishes after 5 frames. cursorX
		// grows by a quarter of the width change each frame, so it overshoots and is snapped to
		// targetCursorX at the end.
		if (scrollDirection != 0) {
			if (scrollDirection == 2) {
				scrollPixels -= 3;  cursorX += cursorStep;
				if (scrollPixels > 0) return;
				arrowDirection = 0;  cursorX = targetCursorX;
				if (--selectedIndex < 0) selectedIndex = menuItems.length - 1;
				scrollDirection = scrollPixels = 0;  clearKeys();
			} else if (scrollDirection == 1) {
				scrollPixels += 3;  cursorX += cursorStep;
				if (scrollPixels < 0) return;
				arrowDirection = 0;  cursorX = targetCursorX;
				if (++selectedIndex == menuItems.length) selectedIndex = 0;
				scrollPixels = scrollDirection = 0;  clearKeys();
			}
			return;
		}
		if (consumeKey(1) && menuItems.length > 1) {
			// Multi-row menus stop at their ends, and one-row menus wrap.
			if (selectedIndex - 1 < 0 && visibleRows != 1) return;
			arrowDirection = 1;  scrollDirection = 2;  scrollPixels = 14;
			targetCursorX = measureItemWidth(selectedIndex - 1);
			cursorStep = targetCursorX - cursorX >> 2;
			return;
		}
		if (consumeKey(2) && menuItems.length > 1) {
			if (selectedIndex + 1 >= menuItems.length && visibleRows != 1) return;
			arrowDirection = 2;  scrollDirection = 1;  scrollPixels = -14;
			targetCursorX = measureItemWidth(selectedIndex + 1);
			cursorStep = targetCursorX - cursorX >> 2;
			return;
		}
		if (consumeKey(32) || consumeKey(64)) {
			String item;
			// Items are compared by reference, so menu labels must be the exact String objects
			// from Main.strings. A toggle swaps the label in place in the menu array, and the
			// settings array is rebuilt from the flags each time.
			if ((item = menuItems[selectedIndex]) == Main.strings[68]) {  menuItems[selectedIndex] = Main.strings[69];  musicOn = false;  cursorX = measureItemWidth(selectedIndex);  stopMusic();  return;  }
			// Track 0 plays in the main menu, track 1 during a match.
			if (item == Main.strings[69]) {  menuItems[selectedIndex] = Main.strings[68];   musicOn = true;   cursorX = measureItemWidth(selectedIndex);  if (screenState == 30) playMusic(0, true);  else playMusic(1, true);  return;  }
			if (item == Main.strings[70]) {  menuItems[selectedIndex] = Main.strings[71];  sfxOn = false;  cursorX = measureItemWidth(selectedIndex);  return;  }
			if (item == Main.strings[71]) {  menuItems[selectedIndex] = Main.strings[70];   sfxOn = true;   cursorX = measureItemWidth(selectedIndex);  playSound(200);  return;  }
			activateItem();
		} else if (consumeKey(128) && (menuDepth > 0 || menuItems == optionsMenu)) {
			selectPending = true;
			if (menuItems == optionsMenu) panelState = 1;  else activateItem();
		}
	}

	/**
	 * Item width for cursor centering.
	 *
	 * @param which item index; negative wraps to the last item, past the end to the first
	 * @return pixels
	 */
	private int measureItemWidth(int which) {
		if (which < 0) which = menuItems.length - 1;
		else if (which > menuItems.length - 1) which = 0;
		char[] chars = menuItems[which].toCharArray();
		return font.charsWidth(chars, 0, chars.length);
	}

	/** Runs the selected menu item, or goes back when a back press is pending. */
	private void activateItem() {
		if (selectPending) {
			selectPending = false;
			if (menuItems == optionsMenu) {
				busy = false;
				// Closing the in-game menu resumes the match.
				if (screenState == 10) { screenState = 0; return; }
				screenState = 1;
				return;
			}
			--menuDepth;  setMenu(menuStack[menuDepth], menuCursorStack[menuDepth]);
			return;
		}
		String item = menuItems[selectedIndex];
		if (menuItems == mainMenu) {
			if (item == Main.strings[10]) { buildStartMenu();  setMenu(startMenuItems, -1); return; }
			if (item == Main.strings[12]) { buildSettingsMenu();  setMenu(settingsMenu, -1); return; }
			if (item == Main.strings[11]) { setMenu(helpMenu, -1); return; }
			if (item == Main.strings[13]) {
				// Pressing this item first only starts closing the panel. Once it reaches state 2,
				// updateMenu calls activateItem again and this branch runs with the panel closed.
				// The same two-pass pattern is used for every item that opens a message or leaves
				// the menu.
				if (panelState == 0) { panelState = 1; return; }
				String v = midlet.getAppProperty("MIDlet-Version");
				if (v != null) v = v.trim();  else v = "?";
				showMessage(Main.format(83, new String[] { v }), mainMenu, true);
				return;
			}
			if (item == Main.strings[14]) {
				if (panelState == 0) { panelState = 1; return; }
				dialogCode = 150;
				showMessage(Main.strings[15], mainMenu, true);
				return;
			}
		} else if (menuItems == settingsMenu) {
			if (item == Main.strings[76]) { setMenu(toggleMenu, -1); return; }
			if (item == Main.strings[72]) { setMenu(controlMenu, -1); return; }
		} else {
			if (menuItems == toggleMenu) {
				// Choosing a hint setting returns one level immediately.
				if (item == Main.strings[77]) hintsOn = false;  else if (item == Main.strings[78]) hintsOn = true;
				selectPending = false;
				--menuDepth;
				setMenu(menuStack[menuDepth], menuCursorStack[menuDepth]);  return;
			}
			if (menuItems == controlMenu) {
				if (item == Main.strings[73]) controlScheme = 1;
				else if (item == Main.strings[74])  controlScheme = 4;
				else if (item == Main.strings[75])     controlScheme = 2;
				else if (item == Main.strings[23]) {
					if (panelState == 0) { panelState = 1; return; }
					String text = Main.format(64, titleText);
					showMessage(text + Main.format(65, versionText), controlMenu, true);
					return;
				}
				selectPending = false;
				--menuDepth;
				setMenu(menuStack[menuDepth], menuCursorStack[menuDepth]);  return;
			}
			if (menuItems == helpMenu) {
				if (panelState == 0) { panelState = 1; return; }
				if (item == Main.strings[59]) {
					String text = Main.format(62, authorText);
					text = text + Main.format(64, titleText);
					showMessage(text + Main.format(65, versionText), helpMenu, true);
					return;
				}
				if (item == Main.strings[60]) { showMessage(Main.strings[67], helpMenu, true); return; }
				if (item == Main.strings[61]) { showMessage(Main.strings[66], helpMenu, true); return; }
			} else if (menuItems == startMenuItems) {
				if (panelState == 0) { panelState = 1; return; }
				if (item == Main.strings[20]) { refresh();  GameScreen.initTeams();  startNewGame(); return; }
				if (item == Main.strings[21]) { refresh();  GameScreen.initFixedTeams();  startNewGame(); return; }
				if (item == Main.strings[19]) { openTeamSelect(); return; }
			} else if (menuItems == optionsMenu) {
				if (item == Main.strings[22]) {
					if (panelState == 0) { panelState = 1; return; }
					// Resuming is deferred: the next activateItem, run once the panel is closed,
					// takes the selectPending path.
					selectPending = true; return;
				}
				if (item == Main.strings[12]) { buildSettingsMenu();  setMenu(settingsMenu, -1); return; }
				if (item == Main.strings[11]) { setMenu(helpMenu, -1); return; }
				if (item == Main.strings[16]) {
					if (panelState == 0) { panelState = 1; return; }
					dialogCode = 160;
					showMessage(Main.strings[15], optionsMenu, true);
					return;
				}
			}
		}
	}

	/** Builds the settings menu and, when more than one control scheme is available, the control menu. */
	private void buildSettingsMenu() {
		int schemeCount = 0;
		// The mask 6 has bits 1 and 2 set, so schemeCount is 2 and the control menu is always
		// built with three entries.
		for (int i = 0; i < 3; i++) { if ((6 & 1 << i) != 0) ++schemeCount; }
		if (schemeCount > 1) {
			controlMenu = new String[schemeCount + 1];
			controlMenu[0] = Main.strings[74];
			controlMenu[1] = Main.strings[75];
			controlMenu[2] = Main.strings[23];
		}
		int length = 0;
		// Two toggles, the controls entry when present, and the hints entry give 4 items.
		length += 2;  if (schemeCount > 1) ++length;  ++length;
		settingsMenu = new String[length];
		int i = 0;
		settingsMenu[i++] = musicOn ? Main.strings[68] : Main.strings[69];
		settingsMenu[i++] = sfxOn ? Main.strings[70] : Main.strings[71];
		if (schemeCount > 1) settingsMenu[i++] = Main.strings[72];
		settingsMenu[i] = Main.strings[76];
	}

	/** Builds the in-game menu and shows it. */
	private void buildOptionsMenu() {
		optionsMenu = new String[4];
		optionsMenu[0] = Main.strings[22];
		optionsMenu[1] = Main.strings[12];
		optionsMenu[2] = Main.strings[11];
		optionsMenu[3] = Main.strings[16];
		setPanelSize(128, 62);
		setMenu(optionsMenu, -2);
	}

	/**
	 * Draws the soft-key hint icons.
	 * flag 1: first soft-key icon
	 * flag 2: second soft-key icon
	 * flag 4: bobbing icon above the soft key
	 *
	 * @param flags which icons to draw
	 */
	private void drawSoftKeys(Graphics g, int flags) {
		int x2 = 128 - tipImages[0].width;
		int y2 = 128 - tipImages[0].height - 1;
		if ((flags & 1) != 0) tipImages[1].draw(g, mirrored ? 1 : x2 - 1, y2);
		if ((flags & 2) != 0) tipImages[0].draw(g, mirrored ? x2 - 1 : 1, y2);
		if ((flags & 4) != 0) {
			y2 -= 16;
			// The hint icon moves 1 px every 4 frames through a 4-pixel cycle.
			tipImages[2].draw(g, mirrored ? 0 : x2, y2 - 3 + (frameCounter >> 2 & 3));
		}
	}

	/** Shows the loading screen immediately. */
	private void refresh() {
		// Paints the loading screen synchronously so it is visible during the slow loads that
		// follow. Callers set the real screenState afterwards.
		screenState = 100;
		repaint();
		serviceRepaints();
	}

	/** Commands are not used. */
	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Draws an outlined string: shadow in four directions, white on top.
	 *
	 * @param text string to draw
	 * @param x reference x coordinate
	 * @param y reference y coordinate
	 * @param anchor Graphics anchor flags
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		y += 2;
		g.setColor(0);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Sets the resource root used by later loads.
	 *
	 * @param path resource directory, e.g. "/res_1.bin"
	 */
	public static final void setResourceRoot(String path) {
		resourceRoot = path;
	}

	/**
	 * Reads a resource from the JAR into memory.
	 *
	 * @param fileName file name under the current root
	 * @return contents, or null if it could not be read
	 */
	public static final byte[] readResource(String fileName) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// A missing resource makes getResourceAsStream return null. The resulting exception is
			// caught, so callers get null.
			InputStream  stream = midlet.getClass().getResourceAsStream(resourceRoot + "/" + fileName);
			int ch;
			while ((ch = stream.read()) != -1) buffer.write(ch);
			stream.close();
			return buffer.toByteArray();
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Reads saved settings from the "SB2" record store.
	 *
	 * @param param record index; 0 holds the options and unlocked teams
	 */
	public final void loadSettings(int param) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("SB2", true)).getNumRecords() > param) {
				byte[] data = store.getRecord(param + 1);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				DataInputStream stream = new DataInputStream(in);
				// Fields must be read in the same order and types as saveSettings writes them. If
				// an exception is thrown partway, the fields already read keep their new values
				// and the rest keep their old ones.
				if (param == 0) {
					firstRun = stream.readBoolean();
					musicOn = stream.readBoolean();
					sfxOn = stream.readBoolean();
					// Written with writeByte, so only 0 to 255 survive a save and load.
					controlScheme =  stream.readUnsignedByte();
					hintsOn = stream.readBoolean();
					unlockedTeams = stream.readInt();
				}
				stream.close();
				in.close();
			} else firstRun = true;
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Writes the current settings to the "SB2" record store.
	 *
	 * @param param record index; 0 holds the options and unlocked teams
	 * @return true when the save succeeded
	 */
	public static final boolean saveSettings(int param) {
		try {
			RecordStore store = RecordStore.openRecordStore("SB2", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			if (param == 0) {
				stream.writeBoolean(firstRun);
				stream.writeBoolean(musicOn);
				stream.writeBoolean(sfxOn);
				stream.writeByte(controlScheme);
				stream.writeBoolean(hintsOn);
				stream.writeInt(unlockedTeams);
			}
			byte[] data = buffer.toByteArray();
			stream.close();
			buffer.close();
			// addRecord hands out the next record ID, which equals param + 1 only when the store
			// holds exactly param records. This matches the getNumRecords test and the param + 1
			// used when reading.
			if (store.getNumRecords() <= param) store.addRecord(data, 0, data.length);
			else store.setRecord(param + 1, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) { }
		return false;
	}

	/**
	 * Wraps text into a width, honouring explicit newlines and very long single runs.
	 *
	 * @param text input string
	 * @param maxWidth target width in pixels
	 * @param font font used for measurement
	 * @return the wrapped lines
	 */
	public static final String[] wrapText(String text, int maxWidth, Font font) {
		Vector lineList = new Vector();
		int lineStart = 0;
		int length = text.length();
		String line = null;
		int lineBreak;
		do {
			lineBreak = lineStart;
			int hardBreak = text.indexOf(10, lineBreak);
			do {
				int wordStart = lineBreak;
				String previous = line;
				lineBreak = nextWrapBreak(text, lineBreak);
				if (hardBreak > -1 && hardBreak < lineBreak) lineBreak = hardBreak;
				line = text.substring(lineStart, lineBreak).trim();
				if (font.stringWidth(line) > maxWidth) {
					// A first word wider than the line is cut to its longest prefix that fits. If
					// no prefix of at least one character fits, the overlong line is kept
					// unchanged.
					if (wordStart == lineStart) {
						for (int i = line.length() - 1; i > 0; --i) {
							String sub = line.substring(0, i);
							if (font.stringWidth(sub) <= maxWidth) {
								lineBreak = wordStart + i;  line = sub;
								break;
							}
						}
						break;
					}
					// The word does not fit, so it is moved to the next line and the line built so
					// far is used.
					lineBreak = wordStart;
					line = previous;  break;
				}
				// The newline itself is skipped and ends the current line.
				if (lineBreak == hardBreak) {
					++lineBreak;  break;
				}
			} while (lineBreak < length);
			lineList.addElement(line);
			lineStart = lineBreak;
		} while (lineBreak < length);
		String[] lines = new String[lineList.size()];
		lineList.copyInto(lines);
		return lines;
	}

	/** Finds the next possible line break at or after searchStart. */
	private static int nextWrapBreak(String text, int searchStart) {
		if (isWideChar(text.charAt(searchStart))) return searchStart + 1;
		int index = 0;
		// The loop body runs only when searchStart is 0 and the text starts with a space. A break
		// after a space falls just past that space.
		for (; (index = text.indexOf(32, searchStart)) == 0; ++searchStart) {}
		if (index == -1) index = text.length();
		else ++index;
		for (int i = searchStart + 1; i < index; ++i) {
			// A wide character inside the word is a break point before itself.
			if (isWideChar(text.charAt(i))) return i;
		}
		return index;
	}

	/** True for CJK-range characters, which may break anywhere. */
	private static boolean isWideChar(int code) {
		// Ranges cover the CJK and Yi blocks, CJK compatibility ideographs, and
		// halfwidth/fullwidth forms.
		if (code >= 0x2E80 && code < 0xAC00 || code >= 0xF900 && code < 0xFB00 || code >= 0xFF00 && code < 0xFFE0) return true;
		return false;
	}

	/**
	 * @param key key bitmask
	 * @return true while the key is held down
	 */
	public static final boolean isKeyHeld(int key) {
		if ((keysDown & key) != 0) return true;
		return false;
	}

	/**
	 * Consumes a one-shot key press; a match clears all pending presses.
	 *
	 * @param key key bitmask
	 * @return true once per press
	 */
	public static final boolean consumeKey(int key) {
		// A match clears every pending press, not only the tested bit, so at most one action fires
		// per frame. Within a chain of consumeKey calls, the first one that matches wins.
		if ((pendingKeys & key) != 0) {
			pendingKeys = 0;  return true;
		}
		return false;
	}

	/**
	 * Consumes any pending key press.
	 *
	 * @return true once per press
	 */
	public static final boolean consumeAnyKey() {
		if (pendingKeys != 0) {
			pendingKeys = 0;  return true;
		}
		return false;
	}

	/** Clears all pending key presses. */
	public static final void clearKeys() { pendingKeys = 0; }

	/** Clears the held direction bits, except under control scheme 1. */
	public static final void clearHeldDirections() {
		// Under scheme 1, heldKeys mirrors keysDown and is left as the live state.
		if (controlScheme != 1) heldKeys &= ~0xf;
	}

	/**
	 * Records the key and, during a match, updates the held keys for the control scheme.
	 *
	 * @param code platform key code
	 */
	public final void keyPressed(int code) {
		code = toKeyMask(code);
		keysDown |= code;
		pendingKeys |= code;
		// heldKeys is maintained only while the match screen is active.
		if (screenState == 0) {
			if (controlScheme == 4) {
				int fireBit = heldKeys & 0x20;
				int mapped = 0;
				switch (code) {
					case 1:
					case 2:
					case 4:
					case 8:
						mapped = code;  break;
					case 32:
						heldKeys |= 0x20; return;
					case 256:
						mapped = 5;  break;
					case 512:
						mapped = 9;  break;
					case 1024:
						mapped = 6;  break;
					case 2048:
						mapped = 10;
				}
				if (mapped != 0) {
					// Pressing the direction that is already latched releases it. Any other
					// direction replaces it. Codes 256 to 2048 latch a pair of direction bits (5 =
					// 1|4, 9 = 1|8, 6 = 2|4, 10 = 2|8). The fire bit survives either way.
					if ((heldKeys & 0xf) == mapped) {
						heldKeys = fireBit;
					} else heldKeys = mapped | fireBit;	
				} else heldKeys |= fireBit;
			} else if (controlScheme == 2) {
				int fireBit = heldKeys & 0x20;
				int dir = heldKeys & 0xf;
				switch (code) {
				case 1:
					// A perpendicular press adds to the latched direction, pressing the same
					// direction clears it, and any other state (including a combined one) is
					// replaced by the single direction.
					if (dir == 4 || dir == 8) heldKeys |= 1;
					else if (dir == 1) heldKeys &= ~1;
					else heldKeys = 1;
					break;
				case 2:
					if (dir == 4 || dir == 8) heldKeys |= 2;
					else if (dir == 2) heldKeys &= ~2;
					else heldKeys = 2;
					break;
				case 4:
					if (dir == 1 || dir == 2) heldKeys |= 4;
					else if (dir == 4) heldKeys &= ~4;
					else heldKeys = 4;
					break;
				case 8:
					if (dir == 1 || dir == 2) heldKeys |= 8;
					else if (dir == 8) heldKeys &= ~8;
					else heldKeys = 8;
					break;
				case 32:
					heldKeys |= 0x20; return;
				}
				// The plain assignments above drop the fire bit, so it is restored here. Fire
				// presses return earlier after setting it.
				heldKeys |= fireBit;
			} else heldKeys = keysDown;
		}
	}

	/**
	 * Forgets the key and, during a match, updates the held keys.
	 *
	 * @param code platform key code
	 */
	public final void keyReleased(int code) {
		code = toKeyMask(code);
		keysDown &= ~code;
		if (screenState == 0) {
			if (controlScheme != 1) {
				// Schemes other than 1 latch directions on press, so a release clears only the
				// fire bit.
				if (code == 32) heldKeys &= ~0x20;
			} else heldKeys = keysDown;
		}
	}

	/** Advances the game-state machine by one frame. */
	private void updateFrame() {
		// Stays set until the canvas is actually shown.
		if (paused) paused = !isShown();
		switch (screenState) {
		case 0:
			// consumeKey(128) is always evaluated first, so a right soft key press is consumed
			// even when busy alone opens the in-game menu.
			if (!consumeKey(128) && !busy) session.update(); else {
				buildOptionsMenu();
				screenState = 10;  return;
			}
			break;
		case 3:
			session.update();  break;
		case 10:
			updatePanelAnimation();
			updateMenu();
			break;
		case 12:
			updatePanelAnimation();
			updateMessage();
			break;
		case 20:
			updateTeamSelect();
			break;
		case 30:
			updatePanelAnimation();
			updateSlide();
			updateMenu();
			break;
		case 50:
			updatePanelAnimation();
			updateSlide();
			updateMessage();
			break;
		case 70:
			updateSplash();
			break;
		case 80:
			updateLogo();
			break;
		case 91:
			updateFadeIn();
			break;
		case 120:
			if (consumeAnyKey()) {
				screenState = savedScreenState;
				if (resumeTrack != -1) playMusic(resumeTrack, true);
			}
			break;
		case 130:
			updateResultScreen();
			break;
		default:
			break;
		}
		++frameCounter;
	}

	/** Renders the current screen's content. */
	public final void paint(Graphics g) {
		switch (screenState) {
		case 0:
			session.paint(g);
			drawSoftKeys(g, 4);
			break;
		case 3:
			session.paint(g);
			if ((frameCounter & 16) != 0) {
				drawOutlinedText(g, Main.strings[80], 64, 59, 17);
			}
			break;
		case 10:
			if (panelState != 0) session.paint(g);
			drawPanel(g, selectedIndex, menuItems.length);
			drawMenuItems(g, 90 - (panelHeight >> 1), 128, 62);
			if (panelState == 0) {
				drawSoftKeys(g, 3);
			}
			break;
		case 12:
			if (panelState != 0) session.paint(g);
			drawMessageText(g);
			if (panelState == 0) {
				if (dialogCode == 160) drawSoftKeys(g, 3);
				else drawSoftKeys(g, cancelReturns ? 1 : 2);
			}
			break;
		case 20:
			drawTeamSelect(g);
			break;
		case 30:
			drawMenuScreen(g);
			if (panelState == 0) drawSoftKeys(g, menuDepth > 0 ? 3 : 2);
			break;
		case 50:
			drawBackground(g);
			drawMessageText(g);
			if (panelState == 0) {
				if (dialogCode == 150) drawSoftKeys(g, 3);
				else drawSoftKeys(g, cancelReturns ? 1 : 2);
			}
			break;
		case 70:
			drawSplash(g);
			break;
		case 80:
			drawLogoScreen(g);
			break;
		case 91:
			drawIntro(g);
			break;
		case 100:
			g.setColor(1714730);
			g.fillRect(0, 0, 128, 128);
			if (logoImage != null && slideOffset == -1) logoImage.draw(g, 128 - logoImage.width >> 1, 2);
			drawOutlinedText(g, Main.strings[79], 64, 59, 17);
			break;
		case 120:
			g.setColor(1714730);
			g.fillRect(0, 0, 128, 128);
			drawOutlinedText(g, Main.strings[80], 64, 59, 17);
			break;
		case 130:
			drawResultScreen(g);
			break;
		}
	}

	/** Runs the fixed-rate loop until shutdown: pause, update, and paint, then sleep. */
	public final void run() {
		long frameStart;
		running = true;
		while (running) {
			frameStart = System.currentTimeMillis();
			try {
				// The pause screen returns to savedScreenState on any key.
				if (pauseRequested) {
					pauseRequested = false;  stopMusic();  clearKeys();
					savedScreenState = screenState;  screenState = 120;
				}
				if (!suspended) {
					updateFrame();
					repaint();
					serviceRepaints();
				}
				long elapsed = System.currentTimeMillis() - frameStart;
				// Each frame is padded to 60 ms (about 16 frames per second). A slower frame is
				// not padded, and an exception skips the rest of its frame, including the sleep.
				if (elapsed < 60) Thread.sleep(60 - elapsed);
			} catch (Exception ex) {}
		}
		// Reached only after running is cleared. Settings are saved once more before the MIDlet is
		// destroyed.
		stopMusic();
		saveSettings(0);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Pseudorandom integer in a bound.
	 *
	 * @param bound exclusive upper bound
	 * @return non-negative value less than bound
	 */
	public static final int randomInt(int bound) {
		// The remainder lies strictly between -bound and bound, so its absolute value is in [0,
		// bound). bound must be positive; zero throws ArithmeticException.
		return Math.abs(random.nextInt() % bound);
	}
}
