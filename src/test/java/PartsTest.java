/*
 * Checks single rules outside a match: the string table and its formatting, the key-code-to-mask
 * table, the recolouring of left-team sprite copies, how animation sequences end, stat effects
 * over a boost, and ball collisions with walls. Each test first calls Harness.start so that
 * strings and resources are loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the screens and the match rest on: strings, keys, frames, sequences and walls. */
public class PartsTest {

	@Test
	public void stringsAreDistinctAndFormatsFillMarksInOrder() throws Exception {
		Harness.start();
		assertTrue(Main.strings.length > 83);
		// Two entries must be distinct objects even if their text were equal, because the menus
		// compare items with ==.
		assertNotSame("menus compare items by identity", Main.strings[77], Main.strings[78]);
		// Format 3 fills its marks from the array in order, giving "3 - 12".
		assertEquals("3 - 12", Main.format(3, new String[] { "3", "12" }));
		assertEquals("%U", Main.strings[8].substring(0, Main.strings[8].indexOf('\n')));
	}

	@Test
	public void keyCodesMapToTheMasks() throws Exception {
		GameScreen2 canvas = Harness.start();
		int[] codes = { Harness.UP, Harness.DOWN, Harness.LEFT, Harness.RIGHT, Harness.FIRE, Harness.SELECT, Harness.BACK, '1', '3', '7', '9', '0' };
		// Directions take the low four bits and the diagonal digits take 256 to 2048; '0' maps to
		// no mask.
		int[] masks = { 1, 2, 4, 8, 32, 64, 128, 256, 512, 1024, 2048, 0 };
		for (int i = 0; i < codes.length; ++i) assertEquals("key " + codes[i], masks[i], canvas.toKeyMask(codes[i]));
	}

	@Test
	public void leftTeamCopiesTakeTheLeftColour() throws Exception {
		Harness.start();
		GameScreen2.setResourceRoot("/res_0.bin");
		// Frame 0 of the right-team sprite; the copy made by new Sprite(right) is the left-team
		// version.
		Sprite right = new Sprite(GameScreen2.readResource("player.png"), "r").splitGrid(16, 16)[0];
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(16, 16);
		int[] before = pixels(right, image), after = pixels(new Sprite(right), image);
		int changed = 0;
		for (int i = 0; i < before.length; ++i) {
			// One colour must turn into another in every pixel where it occurs, and every other
			// pixel must stay equal. changed > 0 rules out a frame without that colour.
			if ((before[i] & 0xffffff) == 13391155) { assertEquals(2258892, after[i] & 0xffffff); ++changed; }
			else assertEquals(before[i], after[i]);
		}
		assertTrue(changed > 0);
	}

	private static int[] pixels(Sprite sprite, javax.microedition.lcdui.Image image) {
		// The black fill gives transparent pixels the same value in both images.
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 16, 16);
		sprite.draw(g, 0, 0);
		int[] result = new int[256];
		image.getRGB(result, 0, 16, 0, 0, 16, 16);
		return result;
	}

	@Test
	public void sequencesHoldOrRepeat() throws Exception {
		Harness.start();
		// -1 ends a sequence by holding its last frame (4, 5, 5, 5); -2 loops it from the start
		// (1, 2, 1, 2).
		Actor actor = new Actor(null, null, null, new short[] { 4, 5, -1 });
		int[] held = new int[4];
		for (int i = 0; i < 4; ++i) { actor.animate(); held[i] = actor.frameIndex; }
		assertArrayEquals(new int[] { 4, 5, 5, 5 }, held);
		actor.sequence = new short[] { 1, 2, -2 };
		actor.tick = 0;
		int[] looped = new int[4];
		for (int i = 0; i < 4; ++i) { actor.animate(); looped[i] = actor.frameIndex; }
		assertArrayEquals(new int[] { 1, 2, 1, 2 }, looped);
	}

	@Test
	public void effectsAndRecoveryKeepAStatBoost() throws Exception {
		Harness.start();
		Unit unit = new Unit(null, null, new int[11], null, new short[] { 100, 100, 100, 100, 100, 100, 100, 100 });
		unit.recover();
		unit.boostStat = 3;  unit.boostValue = 100;  unit.stats[3] = 250;
		// applyEffect overrides stat 3 from the boosted 250 down to 50. clearEffect gives the 250
		// back, not the base 100.
		unit.applyEffect(50);
		assertEquals(50, unit.stats[3]);
		unit.clearEffect();
		assertEquals("the effect gives back the boosted value", 250, unit.stats[3]);
		assertEquals(100, unit.stats[0]);
		unit.power = 10;
		// recover resets power to 128 but leaves the boosted stat and boostValue as they are.
		unit.recover();
		assertEquals(128, unit.power);
		assertEquals("recovery keeps the boost", 250, unit.stats[3]);
		assertEquals(100, unit.boostValue);
	}

	@Test
	public void theBallBouncesOffWallsButNotInTheGoalMouthOrWarpRows() throws Exception {
		Harness.start();
		Actor ball = new Actor(null, null, null, null);
		ball.posX = 100; ball.posY = 40; ball.velY = -16; ball.direction = 0;
		// Away from the goal mouth, the end wall stops the ball at y 32 and turns it from
		// direction 0 to 4. At x 320, the goal mouth lets it reach y 24, and on the warp row at y
		// 370 it crosses the left edge to x 24.
		ball.move(32);
		assertEquals(32, ball.posY);
		assertEquals("reflected off the end wall", 4, ball.direction);
		ball.posX = 320; ball.posY = 40; ball.velY = -16; ball.direction = 0;
		ball.move(32);
		assertEquals("the goal mouth is open", 24, ball.posY);
		ball.posX = 40; ball.posY = 370; ball.velX = -16; ball.velY = 0; ball.direction = 6;
		ball.move(32);
		assertEquals("the warp row is open", 24, ball.posX);
		assertEquals(6, ball.direction);
	}
}
