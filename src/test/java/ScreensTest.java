/*
 * Drives the screens around a match in one shared MIDlet. The tests run in name order because each
 * one starts where the previous one left the canvas, and only t1 boots it. choose finds a menu
 * item by the identity of its Main.strings entry, moves the cursor onto it, and presses FIRE
 * through key, which allows 30 frames for panels to settle. The screen states seen are 80 for the
 * logos, 91 for the first-run question, 30 for the main menu, 50 for a message, 20 for team select
 * and 120 for the pause screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens around a match, driven by key presses in one MIDlet, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

	static Object get(String name) throws Exception { return Harness.field(Harness.canvas, name); }

	static int state() { return GameScreen2.screenState; }

	/** Moves the cursor onto Main.strings[item] in the menu shown, then presses FIRE and lets the panels settle. */
	static void choose(int item) throws Exception {
		String[] items = (String[]) get("menuItems");
		int target = -1;
		// Items are matched with ==, which relies on the distinct string objects that PartsTest
		// checks.
		for (int i = 0; i < items.length; ++i) if (items[i] == Main.strings[item]) target = i;
		assertTrue("no item " + item, target >= 0);
		for (int n = 0; (Integer) get("selectedIndex") != target; ++n) {
			// The cursor must reach the item within one pass over the menu.
			assertTrue(n < items.length);
			Harness.press((Integer) get("selectedIndex") < target ? Harness.DOWN : Harness.UP);
		}
		key(Harness.FIRE);
	}

	/** Presses a key and runs frames until the panels have settled. */
	static void key(int code) throws Exception {
		Harness.press(code);
		Harness.frames(30);
	}

	/** The text of the message panel. */
	static void assertMessage(String text) throws Exception {
		assertEquals(50, state());
		// The expected lines come from the same wrapText call, at width 106 with the canvas font.
		assertArrayEquals(GameScreen2.wrapText(text, 106, BaseCanvas.font), (String[]) get("wrappedLines"));
	}

	/** From the logos through the first-run question to the main menu. */
	static void boot(int answer) throws Exception {
		Harness.start();
		assertEquals(80, state());
		boolean logo2 = false;
		for (int i = 0; state() == 80; ++i) {
			assertTrue(i < 300);
			Harness.frames(1);
			// animTick returning to 1 while still on screen 80 marks the start of the second logo.
			logo2 |= state() == 80 && (Integer) get("animTick") == 1;
		}
		assertTrue("second logo", logo2);
		assertEquals(91, state());
		assertEquals(true, Harness.field(GameScreen2.class, "firstRun"));
		// The first press falls in the fade-in and is ignored; after 20 frames, the same press is
		// taken.
		Harness.press(answer);
		assertEquals("keys are ignored while the question fades in", 91, state());
		Harness.frames(20);
		Harness.press(answer);
		Harness.waitScreen(30, 200);
		Harness.frames(30);
		assertEquals(false, Harness.field(GameScreen2.class, "firstRun"));
	}

	@Test
	public void t1Start() throws Exception {
		boot(Harness.BACK);
		assertFalse(GameScreen2.musicOn);
		assertSame(get("mainMenu"), get("menuItems"));
		// Even with firstRun forced back to true, reloading the saved settings clears it.
		Harness.setField(GameScreen2.class, "firstRun", true);
		Harness.canvas.loadSettings(0);
		assertEquals("a later start skips the question", false, Harness.field(GameScreen2.class, "firstRun"));
	}

	@Test
	public void t2About() throws Exception {
		choose(13);
		// started from the class path, getAppProperty answers null
		assertMessage(Main.format(83, new String[] { "?" }));
		key(Harness.FIRE);
		assertEquals(30, state());
		assertSame(get("mainMenu"), get("menuItems"));
	}

	@Test
	public void t3Help() throws Exception {
		choose(11);
		String[] items = (String[]) get("menuItems");
		assertEquals(3, items.length);
		// The help menu's three items are strings 59 to 61; items 60 and 61 open messages
		// strings[67] and strings[66].
		for (int i = 0; i < 3; ++i) assertSame(Main.strings[59 + i], items[i]);
		for (int i = 0; i < 2; ++i) {
			choose(60 + i);
			assertMessage(Main.strings[67 - i]);
			Harness.press(Harness.DOWN);
			// In a message, DOWN scrolls by one line and UP scrolls back.
			assertEquals(1, get("scrollOffset"));
			Harness.press(Harness.UP);
			assertEquals(0, get("scrollOffset"));
			key(Harness.BACK);
			assertSame(items, get("menuItems"));
		}
		key(Harness.BACK);
		assertSame(get("mainMenu"), get("menuItems"));
	}

	@Test
	public void t4Settings() throws Exception {
		choose(12);
		String[] items = (String[]) get("menuItems");
		choose(69);
		assertTrue(GameScreen2.musicOn);
		// The toggle rewrites the item's label in the same array, so items[0] shows the new
		// setting.
		assertSame(Main.strings[68], items[0]);
		choose(70);
		assertFalse(GameScreen2.sfxOn);
		assertSame(Main.strings[71], items[1]);
		choose(72);
		// Item 75 sets scheme 2; reopening the controls menu puts the cursor on the current
		// scheme, at index 1.
		choose(75);
		assertEquals(2, BaseCanvas.controlScheme);
		choose(72);
		assertEquals(1, get("selectedIndex"));
		String[] controls = (String[]) get("menuItems");
		choose(23);
		// The information item shows format 64 with the title followed by format 65 with the
		// version.
		assertMessage(Main.format(64, BaseCanvas.titleText) + Main.format(65, BaseCanvas.versionText));
		key(Harness.BACK);
		assertSame(controls, get("menuItems"));
		choose(74);
		assertEquals(4, BaseCanvas.controlScheme);
		choose(76);
		// The hints submenu opens with the cursor on the current value, and choosing item 77 turns
		// hints off.
		assertEquals("cursor on On", 1, get("selectedIndex"));
		choose(77);
		assertFalse(GameScreen2.hintsOn);
		assertSame(items, get("menuItems"));
		key(Harness.BACK);
		assertSame(get("mainMenu"), get("menuItems"));
		// The menu does not save them (reloading now gives the splash's values); ExitTest checks the save at the end.
	}

	@Test
	public void t5Pause() throws Exception {
		// Showing another Displayable hides the canvas. Within three seconds of real time, it
		// switches to the pause screen 120 and remembers menu 30 in savedScreenState.
		GameScreen2.display.setCurrent(new Form("x"));
		for (long end = System.currentTimeMillis() + 3000; state() != 120; Thread.sleep(10))
			assertTrue("no pause screen", System.currentTimeMillis() < end);
		GameScreen2.display.setCurrent(Harness.canvas);
		assertEquals(30, GameScreen2.savedScreenState);
		Harness.frames(5);
		assertEquals(120, state());
		Harness.press(Harness.FIRE);
		// FIRE leaves the pause screen and returns to the remembered menu.
		assertEquals(30, state());
	}

	/** True while the locked team's name blinks: it is the only pure red on the screen. */
	static boolean redShown() throws Exception {
		Image img = Image.createImage(128, 128);
		// Paints one frame into a 128 by 128 image and scans its pixels.
		Harness.canvas.paint(img.getGraphics());
		int[] rgb = new int[128 * 128];
		img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		for (int p : rgb) if ((p & 0xffffff) == 0xff0000) return true;
		return false;
	}

	@Test
	public void t6Play() throws Exception {
		choose(10);
		String[] items = (String[]) get("menuItems");
		for (int i = 0; i < 3; ++i) assertSame(Main.strings[19 + i], items[i]);
		choose(19);
		assertEquals(20, state());
		assertEquals(0, GameScreen.leftChoice);
		assertEquals(1, GameScreen.rightChoice);
		key(Harness.LEFT);
		// LEFT from team 0 wraps to 15, and two RIGHTs give 1, a team still locked here.
		assertEquals(15, GameScreen.leftChoice);
		key(Harness.RIGHT);
		key(Harness.RIGHT);
		assertEquals(1, GameScreen.leftChoice);
		boolean blinked = false;
		for (int i = 0; i < 40; ++i) { Harness.frames(1); blinked |= redShown(); }
		assertTrue("locked team blinks", blinked);
		key(Harness.FIRE);
		assertEquals("locked team refused", 20, state());
		// Choosing a locked team keeps screen 20 and leaves the panel open.
		assertEquals(0, get("panelState"));
		key(Harness.LEFT);
		// LEFT first brings the left choice back to 0. UP then moves to row 1, where LEFT changes
		// the right choice from 1 to 0, giving two equal teams.
		key(Harness.UP);
		assertEquals(1, get("selectedIndex"));
		key(Harness.LEFT);
		assertEquals(0, GameScreen.rightChoice);
		assertEquals(0, GameScreen.leftChoice);
		// With no locked team chosen, no frame shows pure red.
		for (int i = 0; i < 40; ++i) { Harness.frames(1); assertFalse(redShown()); }
		key(Harness.FIRE);
		assertEquals("same team refused", 20, state());
		key(Harness.RIGHT);
		// RIGHT makes the right choice 1 again, and DOWN returns the cursor to row 0.
		key(Harness.DOWN);
		assertEquals(0, get("selectedIndex"));
		key(Harness.BACK);
		assertEquals(30, state());
		assertSame(get("mainMenu"), get("menuItems"));

		choose(10);
		choose(19);
		assertEquals(20, state());
		key(Harness.FIRE);
		Harness.waitScreen(0, 100);
		// The defaults 0 and 1 are kept as the two teams of the match once FIRE starts it.
		assertEquals(0, GameScreen.leftTeam);
		assertEquals(1, GameScreen.rightTeam);
		Harness.frames(20);
		assertEquals(0, state());
	}
}
