/*
 * Plays matches through the game's own frame loop. Each test starts at the main menu that mainMenu
 * reaches with a fixed random seed, so its frames repeat from run to run. A test either walks the
 * menus with pick and menu, or jumps to a kick-off with play, and then reads the live GameScreen
 * that session caches in s. Helpers such as away, ball, hold, token and whistle overwrite
 * positions, fields and timers to stage a situation. until then advances one frame at a time until
 * a condition holds, or fails within a frame budget. Most of the state read here is static on
 * GameScreen and GameScreen2, so it carries from one step of a test to the next.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The match, played through the game's own frames; units and ball are placed only to stage a situation. */
public class MatchTest {
	/**
	 * Key codes passed to keyPressed and Harness.press. There is no left code: steering left is
	 * done by holding heldKeys mask 4, the mask PartsTest ties to the left key.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
	/**
	 * The canvas returned by Harness.start for this test. s stays null until session() fills it.
	 */
	GameScreen2 c;
	GameScreen s;

	/**
	 * Lets a condition throw, because conditions read fields by reflection.
	 */
	interface Cond { boolean ok() throws Exception; }

	/**
	 * Checks cond before each frame, so a condition that is already true costs no frame. Example
	 * with max 10: frames run between checks i = 0..9, and the test fails when i reaches 10 with
	 * cond still false, so at most max frames run.
	 */
	static void until(String what, int max, Cond cond) throws Exception {
		for (int i = 0; !cond.ok(); ++i) {
			if (i == max) fail(what + ": not within " + max + " frames");
			Harness.frames(1);
		}
	}

	/**
	 * Reads a field by name through Harness, whether or not it is visible to this class.
	 */
	static Object get(Object o, String name) throws Exception { return Harness.field(o, name); }

	@Before
	public void mainMenu() throws Exception {
		// The canvas can be fresh or left over from an earlier test, so the setup branches on the
		// screen it finds.
		c = Harness.start();
		// Screen 80 is the logo sequence of a first start; 91 is the first-run question. Presses
		// during its fade-in are ignored, so 40 frames pass before SELECT answers it.
		if (GameScreen2.screenState == 80) {
			Harness.waitScreen(91, 400);
			Harness.frames(40);
			Harness.press(SELECT);
		} else if (GameScreen2.screenState != 30) c.endMatch(true);
		Harness.waitScreen(30, 400);
		// Seeding only once the menu is reached means every test's match draws the same random
		// sequence.
		GameScreen2.random = new Random(7);
		GameScreen2.heldKeys = 0;
		// Scheme 4 is the one that controlSchemes expects to find already set when it opens the
		// controls menu.
		BaseCanvas.controlScheme = 4;
	}

	/** Presses a key once the menu or message panel is open. */
	void menu(int code) throws Exception {
		// panelState 0 is waited for because a key pressed while the panel is still opening would
		// not reach the menu.
		until("panel open", 60, () -> (Integer) get(c, "panelState") == 0);
		Harness.press(code);
	}

	/** Moves the menu cursor to an item and chooses it. */
	void pick(int item) throws Exception {
		// Steps toward item at most six times, re-reading the cursor each time. The assert catches
		// an item that six steps cannot reach.
		for (int i = 0; i < 6 && (Integer) get(c, "selectedIndex") != item; ++i) menu((Integer) get(c, "selectedIndex") > item ? UP : DOWN);
		assertEquals(item, get(c, "selectedIndex"));
		menu(FIRE);
	}

	/**
	 * Also keeps the session in s, which the staging helpers use.
	 */
	GameScreen session() throws Exception { return s = (GameScreen) get(c, "session"); }

	/** You v the computer, started as the team select does, up to the kick-off. */
	void play() throws Exception {
		// Sets you against the computer with teams 0 and 1, then calls the private startNewGame by
		// reflection, skipping the team select screens.
		GameScreen.initTeamsFor(0, 1);
		Method m = GameScreen2.class.getDeclaredMethod("startNewGame");
		m.setAccessible(true);
		m.invoke(c);
		session();
		kickOff();
	}

	/**
	 * GameScreen flag 128 stays set while play is stopped; the kick-off clears it.
	 */
	static void kickOff() throws Exception { until("kick-off", 1500, () -> !GameScreen.hasFlag(128)); }

	/** Moves every unit in play to one spot, out of the way. */
	void away(int y) {
		// Units carrying flag 128 are skipped; in practice every unit of the second team carries
		// it. x 320 is the centre spot's column, and 576 its row.
		for (Unit u : s.units) if (!u.hasFlag(128)) { u.posX = 320; u.posY = y; }
	}

	/** Sets the ball low and moving (dir -1: still), last touched by a unit. */
	void ball(int x, int y, int dir, Unit by) {
		Actor b = s.ball;
		// A negative dir becomes direction 0 with speed 0, so -1 leaves the ball lying still.
		b.posX = x; b.posY = y; b.direction = Math.max(0, dir);
		b.sequence = GameScreen.animRun; b.tick = 0;
		s.setSpeed(dir < 0 ? 0 : 100);
		// Clearing controlledUnit frees the ball from any holder. selectedUnit is the last
		// toucher, whose side the pitch features credit in pitchFeatures.
		GameScreen.controlledUnit = null;
		GameScreen.selectedUnit = by;
	}

	/**
	 * Flag 8 marks the left side, so its points are leftPoints.
	 */
	static int points(Unit u) { return u.hasFlag(8) ? GameScreen.leftPoints : GameScreen.rightPoints; }

	/** Presses a key in the match for one frame. */
	void tap(int code) throws Exception {
		// Press and release in the same frame, so the key registers once and is not held.
		c.keyPressed(code);
		c.keyReleased(code);
		Harness.frames(1);
	}

	/** The active left player, set next to opponent o, tackles it. */
	void tackle(Unit o) throws Exception {
		// Flag 1 is set while a player is down; a fallen player is not positioned. The player must
		// not be the ball holder, for FIRE from a holder throws the ball (as in
		// matchAgainstTheComputer) instead of tackling. It is placed 24 pixels left of o on the
		// same row.
		until("on its feet", 100, () -> !GameScreen.leftUnit.hasFlag(1));
		Unit me = GameScreen.leftUnit;
		assertNotSame(me, GameScreen.controlledUnit);
		me.posX = o.posX - 24; me.posY = o.posY;
		tap(FIRE);
	}

	/** Gives the ball to the active left player. */
	Unit hold() throws Exception {
		// The ball is put still at the player's feet, where it is picked up within five frames.
		until("on its feet", 100, () -> !GameScreen.leftUnit.hasFlag(1));
		Unit u = GameScreen.leftUnit;
		ball(u.posX, u.posY, -1, null);
		until("holding", 5, () -> GameScreen.controlledUnit == u);
		return u;
	}

	/** Ends the half at the next frame. */
	void whistle() throws Exception {
		// Sets both timers so that the countdown in the next frame ends the half, with no waiting
		// for a real half.
		Harness.setField(s, "roundTimer", 1);
		Harness.setField(s, "tickTimer", 60);
		Harness.frames(1);
	}

	/** Shows a power-up token of a kind at the active left player, who takes it. */
	Unit token(String which, int kind) throws Exception {
		Actor t = (Actor) get(s, which);
		Unit r = GameScreen.leftUnit;
		// frameIndex carries the token's kind, and counter 1 makes the token active. One frame
		// lets the player standing on it take it.
		t.frameIndex = kind; t.counter = 1; t.posX = r.posX; t.posY = r.posY;
		Harness.frames(1);
		return r;
	}

	@Test
	public void matchAgainstTheComputer() throws Exception {
		// Only team 0 is unlocked, so a win against team 1 must raise the count to 2 by the end of
		// this test.
		Harness.setField(GameScreen2.class, "unlockedTeams", 1);
		pick(0); pick(0);
		Harness.waitScreen(20, 100);
		Harness.frames(20);
		Harness.press(FIRE);
		Harness.waitScreen(0, 100);
		session();
		assertEquals(2, GameScreen.flags & 3);
		until("walk-out", 1000, () -> GameScreen.hasFlag(32));
		// At the walk-out, each unit stands at its home spot, facing its home direction.
		for (Unit u : s.units) assertTrue(u.posX == u.homeX && u.posY == u.homeY && u.direction == u.homeDirection);
		kickOff();
		assertFalse(s.ball.hasFlag(128));
		// steering, pick-up, throw
		Unit u = GameScreen.leftUnit;
		int x = u.posX, y = u.posY;
		// Holding mask 4 for four frames must move the player left along its row and turn it to
		// direction 6.
		GameScreen2.heldKeys = 4;
		Harness.frames(4);
		assertTrue("steered left", u.posX < x && u.posY == y && u.direction == 6);
		// The ball lies 40 pixels above the player; holding mask 1 walks the player up onto it.
		ball(u.posX, u.posY - 40, -1, null);
		GameScreen2.heldKeys = 1;
		until("pick-up", 30, () -> GameScreen.controlledUnit == u);
		assertSame(u, GameScreen.selectedUnit);
		GameScreen2.heldKeys = 0;
		tap(FIRE);
		assertNull(GameScreen.controlledUnit);
		// Ball frames above 2 are drawn in the air, and frames 2 and below on the ground, so the
		// throw is seen rising and then landing.
		assertTrue("thrown high", s.ball.frameIndex > 2);
		until("landing", 20, () -> s.ball.frameIndex <= 2);
		assertTrue("thrown ahead", s.ball.posY < u.posY - 60);
		// the computer takes the ball; a tackle makes it drop it
		until("computer on the ball", 3000, () -> GameScreen.controlledUnit != null && !GameScreen.controlledUnit.hasFlag(8));
		Unit h = GameScreen.controlledUnit;
		tackle(h);
		// After the tackle, the holder carries both flag 1 and flag 16, has lost power from the
		// full 128, and no longer holds the ball.
		assertEquals(0x11, h.flags & 0x11);
		assertTrue(h.power < 128);
		assertNotSame(h, GameScreen.controlledUnit);
		// a goal for you: 10 points, the scorer celebrates, play restarts from the centre
		boolean up = s.units[0].homeDirection == 0;
		int before = GameScreen.leftPoints;
		away(576);
		ball(290, up ? 40 : 1112, up ? 0 : 4, GameScreen.leftUnit);
		until("goal", 10, () -> GameScreen.hasFlag(128));
		assertEquals(before + 10, GameScreen.leftPoints);
		assertTrue(GameScreen.selectedUnit.hasFlag(1));
		until("restart", 1500, () -> GameScreen.hasFlag(32));
		// After a goal, the ball is put back on the centre spot before the restart.
		assertTrue(s.ball.posX == 320 && s.ball.posY == 576);
		kickOff();
		assertTrue("kick-off from the centre spot", s.ball.posX == 320 && s.ball.posY == 576);
		// half time, blown while the ball rolls: the ends swap, the ball waits on the centre spot
		ball(100, 300, 4, s.units[1]);
		whistle();
		assertEquals(1, s.phase);
		// Ends swap at half time: unit 0's home direction flips between 0 and 4.
		assertEquals(up ? 4 : 0, s.units[0].homeDirection);
		Harness.frames(60);
		// Sixty frames after the whistle, the ball and the camera have settled on the centre spot
		// for the second half.
		assertTrue("the hidden ball waits on the centre spot", s.ball.posX == 320 && s.ball.posY == 576 && s.cameraY == 232);
		until("second-half kick-off", 600, () -> !GameScreen.hasFlag(128));
		// full time (you hold the ball), a key, the result; a win over a locked team unlocks the next
		hold();
		whistle();
		until("full time", 300, () -> GameScreen2.screenState == 3);
		assertTrue(GameScreen.leftPoints > GameScreen.rightPoints);
		Harness.press(FIRE);
		Harness.waitScreen(130, 50);
		// The result message is format 46 filled with strings[28]; the unlock message that follows
		// is format 48 with strings[29].
		assertEquals(Main.format(46, new String[] { Main.strings[28] }).trim(), ((String[]) get(c, "wrappedLines"))[0]);
		menu(FIRE);
		Harness.frames(20);
		assertEquals(2, get(GameScreen2.class, "unlockedTeams"));
		assertEquals(Main.format(48, new String[] { Main.strings[29] }), ((String[]) get(c, "wrappedLines"))[0]);
		menu(FIRE);
		Harness.waitScreen(30, 50);
		// Lowering the count in memory and then reloading slot 0 shows that the 2 was saved, not
		// only held in memory.
		Harness.setField(GameScreen2.class, "unlockedTeams", 1);
		c.loadSettings(0);
		assertEquals("saved", 2, get(GameScreen2.class, "unlockedTeams"));
	}

	@Test
	public void pitchFeatures() throws Exception {
		play();
		Actor b = s.ball;
		byte[] map = (byte[]) get(s, "mapData");
		// leftRow 240 means the left side owns the star row, and that decides which tile values
		// the hits leave.
		boolean leftOwns = (Integer) get(s, "leftRow") == 240;
		Unit by = s.units[leftOwns ? 1 : 10];
		for (int i = 0; i < 5; ++i) {
			int p = points(by);
			away(576);
			// Each star lies 32 pixels lower than the one before, and its map cell lies 20 cells
			// further on. Every hit from the left gives 2 points and changes that cell.
			ball(40, 400 + 32 * i, 6, by);
			Harness.frames(3);
			assertEquals("star " + i, p + 2, points(by));
			assertEquals(leftOwns ? 73 : 75, map[240 + 20 * i]);
		}
		int p = points(by);
		// Once all five are lit, the full row gives a 10-point bonus and resets the first cell to
		// a second value.
		Harness.frames(20);
		assertEquals("full row", p + 10, points(by));
		assertEquals(leftOwns ? 72 : 74, map[240]);
		for (int dome = 320; dome <= 832; dome += 512) {
			p = points(by);
			away(576);
			// Dome 320 is hit moving up from y 344, and dome 832 moving down from y 808. Each hit
			// gives 2 points and reverses the ball's direction.
			ball(320, dome == 320 ? 344 : 808, dome == 320 ? 0 : 4, by);
			Harness.frames(3);
			assertEquals("dome " + dome, p + 2, points(by));
			assertEquals(dome == 320 ? 4 : 0, b.direction);
		}
		away(576);
		ball(40, 370, 6, by);
		Harness.frames(3);
		// A ball leaving the left edge on the warp row comes back past x 560, still moving left.
		assertTrue("warp", b.posX > 560 && b.direction == 6);
		away(576);
		ball(40, 880, 6, by);
		Harness.frames(3);
		// The electro strip sets ball flag 8, turns the ball to direction 2 and marks cell 540.
		assertTrue("electro", b.hasFlag(8) && b.direction == 2 && map[540] == 70);
		away(576);
		ball(56, 630, 0, by);
		Harness.frames(1);
		// While the ball is on the ramp, GameScreen flag 4 stays set; on leaving it, the toucher's
		// side gains level 1 and a cell is marked.
		assertTrue("ramp", GameScreen.hasFlag(4));
		until("ramp end", 40, () -> !GameScreen.hasFlag(4));
		assertEquals(1, by.hasFlag(8) ? s.leftLevel : s.rightLevel);
		assertEquals(by.hasFlag(8) ? 80 : 82, map[by.hasFlag(8) ? 360 : 380]);
		// the goal door: a shot into its owner's goal does not count until it closes
		Unit owner = token("tokenTwo", 8);
		// Kind 8 opens the door and stays pending until pendingAction returns to -1.
		assertEquals(8, s.pendingAction);
		boolean bottom = owner.homeDirection == 0;
		Unit shooter = s.units[owner.hasFlag(8) ? 12 : 3];
		// The shot is taken by the other side into the door owner's goal. It is tried with the
		// door open (open 1: no points) and again after it closes (open 0: points change).
		for (int open = 1; open >= 0; --open) {
			p = points(shooter);
			away(576);
			ball(300, bottom ? 1104 : 48, bottom ? 4 : 0, shooter);
			Harness.frames(4);
			assertEquals(open == 1, p == points(shooter));
			if (open == 1) until("door closes", 200, () -> s.pendingAction == -1);
		}
	}

	@Test
	public void powerUpsAndBoosts() throws Exception {
		play();
		// A copy taken before the power-up, so the restore can be compared value by value.
		short[] stats = s.units[1].stats.clone();
		Unit r = token("tokenTwo", 3);
		assertSame(r, s.actionUnit);
		// Kind 3 raises stat 0 to 250 for the nine units of the taker's side only. Units 0..8
		// share the taker's flag-8 value when it is the left side.
		for (int i = 0; i < 18; ++i) assertEquals(i < 9 == r.hasFlag(8), s.units[i].stats[0] == 250);
		until("effect ends", 200, () -> s.pendingAction == -1);
		assertArrayEquals(stats, s.units[1].stats);
		// Kind 5 freezes the other side: each unit gets flag 4 and keeps its position until the
		// thaw.
		r = token("tokenThree", 5);
		int first = r.hasFlag(8) ? 9 : 0;
		Unit o = s.units[first + 4];
		int x = o.posX, y = o.posY;
		Harness.frames(10);
		for (int i = first; i < first + 9; ++i) assertTrue(s.units[i].hasFlag(4));
		assertTrue(x == o.posX && y == o.posY);
		until("thaw", 200, () -> s.pendingAction == -1);
		for (Unit u : s.units) assertFalse(u.hasFlag(4));
		GameScreen.leftUnit.power = 20;
		// Kind 10 restores the taker's power from 20 to the full 128.
		r = token("tokenTwo", 10);
		assertEquals(128, r.power);
		ball(320, 200, -1, r);
		Harness.frames(2);
		// Kind 6 hands the loose ball to the taker.
		r = token("tokenTwo", 6);
		assertSame(r, GameScreen.controlledUnit);
		// Kind 11 knocks down the other side: flags 1 and 16 are set, and power is lost.
		r = token("tokenThree", 11);
		for (int i = first; i < first + 9; ++i) assertTrue(s.units[i].hasFlag(0x11) && s.units[i].power < 128);
		// a stat boost: the computer's ball holder takes one; your tackle makes it drop it
		Harness.frames(150);
		// The 150 frames let earlier effects run out. A boost is then staged directly through
		// pendingKind and tokenOne, with kind 24 acting on stat 0.
		Actor t = (Actor) get(s, "tokenOne");
		o = s.units[first + 4];
		away(900);
		o.posX = 304; o.posY = 560;
		ball(304, 560, -1, null);
		Harness.frames(1);
		assertSame(o, GameScreen.controlledUnit);
		short stat = o.stats[0];
		Harness.setField(s, "pendingKind", 24);
		t.frameIndex = 24; t.counter = 1; t.posX = o.posX; t.posY = o.posY;
		Harness.frames(1);
		assertEquals(250, o.stats[0]);
		tackle(o);
		Harness.frames(3);
		assertTrue(o.hasFlag(16));
		// A tackled holder drops the boost: stat 0 returns to its earlier value, and a fallen unit
		// on the token does not take it back.
		assertEquals("dropped, and not taken back by the fallen holder", stat, o.stats[0]);
		// the dropped boost (kind 24: stat 0) can be taken again
		Unit me = GameScreen.leftUnit;
		// The player is moved onto the token before each check, because the dropped token's
		// position is only known at run time.
		until("taken again", 5, () -> { me.posX = t.posX; me.posY = t.posY; return me.stats[0] == 250; });
		assertTrue(t.hasFlag(128));
	}

	@Test
	public void injury() throws Exception {
		play();
		Unit o = s.units[14];
		// Power 5 is low enough that the tackle takes it to zero or below, which adds flag 0x40 to
		// the fallen flags.
		o.power = 5;
		int p = GameScreen.leftPoints;
		tackle(o);
		assertTrue(o.power <= 0 && o.hasFlag(0x51));
		// GameScreen flag 8 covers the medics' scene. Both hands are shown, play is stopped, and
		// the injury gives the left side 10 points.
		until("medics", 100, () -> GameScreen.hasFlag(8));
		Actor hl = (Actor) get(s, "handLeft"), hr = (Actor) get(s, "handRight");
		assertFalse(hl.hasFlag(128) || hr.hasFlag(128));
		assertTrue(GameScreen.hasFlag(128));
		assertEquals(p + 10, GameScreen.leftPoints);
		until("carried off", 2000, () -> !GameScreen.hasFlag(8));
		// The same Unit object returns at index 14, with full power and with flags 1, 16, 0x40 and
		// 128 cleared.
		assertSame(o, s.units[14]);
		assertTrue(hl.hasFlag(128) && hr.hasFlag(128));
		assertEquals(128, o.power);
		assertEquals(0, o.flags & 0xd1);
		until("kick-off", 1500, () -> GameScreen.hasFlag(32));
		assertTrue(o.posX == o.homeX && o.posY == o.homeY);
	}

	@Test
	public void practiceAndDemo() throws Exception {
		// Practice mode: the second team's nine units are all out of play.
		pick(0); pick(1);
		Harness.waitScreen(0, 100);
		session();
		for (int i = 9; i < 18; ++i) assertTrue(s.units[i].hasFlag(128));
		kickOff();
		whistle();
		// In practice, the whistle never leads to the result screen: 1500 frames later, play is
		// still on screen 0 and the phase has moved past 3.
		Harness.frames(1500);
		assertEquals(0, GameScreen2.screenState);
		assertTrue(s.phase > 3);
		Harness.press(BACK);
		assertEquals(10, GameScreen2.screenState);
		// In practice, the in-match menu's fourth item is strings[16]; choosing it opens screen
		// 12.
		assertSame(Main.strings[16], ((String[]) get(c, "menuItems"))[3]);
		pick(3);
		assertEquals(12, GameScreen2.screenState);
		menu(FIRE);
		Harness.waitScreen(30, 100);
		// Demo mode sets flag bits 1, 2 and 16 and a 20-unit round timer, ends by itself on screen
		// 3, and returns to the menu on a key.
		pick(0); pick(2);
		Harness.waitScreen(0, 100);
		session();
		assertEquals(19, GameScreen.flags & 19);
		assertEquals(20, get(s, "roundTimer"));
		until("demo over", 2000, () -> GameScreen2.screenState == 3);
		tap(FIRE);
		until("menu after the key", 60, () -> GameScreen2.screenState == 30);
	}

	@Test
	public void inMatchMenu() throws Exception {
		play();
		// BACK opens the in-match menu on screen 10. While it is open, the round timer and the
		// ball must not change.
		Harness.press(BACK);
		assertEquals(10, GameScreen2.screenState);
		Object timer = get(s, "roundTimer");
		int x = s.ball.posX, y = s.ball.posY;
		Harness.frames(100);
		assertEquals(timer, get(s, "roundTimer"));
		assertTrue(x == s.ball.posX && y == s.ball.posY);
		pick(0);
		Harness.waitScreen(0, 30);
		Harness.press(BACK);
		pick(1);
		// The sound item shows the current music setting, strings[68] when music is on.
		assertSame(GameScreen2.musicOn ? Main.strings[68] : Main.strings[69], ((String[]) get(c, "menuItems"))[0]);
		menu(BACK);
		pick(2);
		assertSame(Main.strings[59], ((String[]) get(c, "menuItems"))[0]);
		pick(2);
		Harness.waitScreen(12, 30);
		menu(BACK);
		Harness.waitScreen(10, 30);
		menu(BACK);
		// The fourth item first shows the message strings[15]; leaving the match needs a second
		// FIRE, which also drops the session.
		pick(3);
		assertEquals(Main.strings[15], ((String[]) get(c, "wrappedLines"))[0]);
		menu(BACK);
		Harness.waitScreen(10, 30);
		assertNotNull(get(c, "session"));
		pick(3);
		menu(FIRE);
		Harness.waitScreen(30, 100);
		assertNull(get(c, "session"));
	}

	/** Presses a key during the match and runs a few frames. */
	void key(int code) throws Exception {
		tap(code);
		Harness.frames(3);
	}

	@Test
	public void controlSchemes() throws Exception {
		// Opens the controls menu through the settings. Scheme 4 is already set, so choosing it
		// keeps 4.
		pick(2); pick(2); pick(0);
		assertEquals(4, BaseCanvas.controlScheme);
		menu(BACK);
		play();
		Unit u = hold();
		// Opponents are sent to the far end, so that none tackles the holder during the key
		// checks.
		for (int i = 9; i < 18; ++i) s.units[i].posY = u.posY < 576 ? 1100 : 50;
		int x = u.posX;
		// In scheme 4, a key press latches its direction in heldKeys, and a second press of the
		// same key releases it, after which the player stands still.
		key(RIGHT);
		assertEquals(8, GameScreen2.heldKeys & 15);
		assertTrue(u.posX > x && u.direction == 2);
		key(RIGHT);
		x = u.posX;
		Harness.frames(4);
		assertTrue(GameScreen2.heldKeys == 0 && u.posX == x);
		// Digit keys 1, 3, 7 and 9 give the diagonals 7, 1, 5 and 3. Each is pressed twice to
		// latch it and then release it.
		int[] digits = { 49, 51, 55, 57 }, dirs = { 7, 1, 5, 3 };
		for (int i = 0; i < 4; ++i) {
			key(digits[i]);
			assertEquals(dirs[i], u.direction);
			key(digits[i]);
		}
		Harness.press(BACK);
		// Scheme 2 combines keys: up then right gives mask 1 | 8 = 9, which moves the player up
		// and right in direction 1.
		pick(1); pick(2); pick(1);
		assertEquals(2, BaseCanvas.controlScheme);
		menu(BACK);
		menu(BACK);
		Harness.waitScreen(0, 30);
		int y = u.posY;
		x = u.posX;
		key(UP);
		key(RIGHT);
		assertEquals(9, GameScreen2.heldKeys & 15);
		Harness.frames(4);
		assertTrue(u.direction == 1 && u.posX > x && u.posY < y);
	}
}
