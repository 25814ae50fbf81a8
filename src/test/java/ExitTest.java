import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet, so it has a MIDlet of its own. */
public class ExitTest {
	@Test
	public void exitAsksThenEndsTheLoopAndKeepsTheSettings() throws Exception {
		ScreensTest.boot(Harness.SELECT);
		assertTrue(GameScreen2.musicOn);
		// Finds the game loop's thread by a frame in GameScreen2.run, so the test can check that
		// Exit ends it.
		Thread loop = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("GameScreen2") && e.getMethodName().equals("run")) loop = t;
		assertNotNull(loop);
		ScreensTest.choose(14);
		ScreensTest.assertMessage(Main.strings[15]);
		ScreensTest.key(Harness.BACK);
		// BACK answers no to the exit question.
		assertEquals("no: back to the menu", 30, GameScreen2.screenState);
		assertTrue(Harness.canvas.running);

		// the settings as the menu would leave them; the game saves them when it ends
		GameScreen2.sfxOn = false;  BaseCanvas.controlScheme = 2;  GameScreen2.hintsOn = false;
		ScreensTest.choose(14);
		ScreensTest.key(Harness.FIRE);
		assertFalse(Harness.canvas.running);
		loop.join(5000);
		assertFalse(loop.isAlive());

		// Opposite values are set before loading, so each assert proves the value was read from
		// the store.
		GameScreen2.musicOn = false;  GameScreen2.sfxOn = true;  BaseCanvas.controlScheme = 4;  GameScreen2.hintsOn = true;
		// Loading must also clear firstRun.
		Harness.setField(GameScreen2.class, "firstRun", true);
		Harness.canvas.loadSettings(0);
		assertTrue(GameScreen2.musicOn);
		assertFalse(GameScreen2.sfxOn);
		assertEquals(2, BaseCanvas.controlScheme);
		assertFalse(GameScreen2.hintsOn);
		assertEquals(false, Harness.field(GameScreen2.class, "firstRun"));
	}
}
