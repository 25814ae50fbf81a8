import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, as a phone would, then runs its
 * frames from the test: the game's own loop is suspended so that a test is not bound
 * to 60 ms a frame, and an exception in a frame fails the test instead of being lost.
 */
final class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	static GameScreen2 canvas;
	private static Method updateFrame;
	private static Graphics graphics;

	/** Starts the game once in this JVM and stops its loop on the logo screen. */
	static GameScreen2 start() throws Exception {
		if (canvas != null) return canvas;
		Thread host = new Thread(new Runnable() {
			public void run() { Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Main" }); }
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (GameScreen2.screenState != 80 || !(GameScreen2.display.getCurrent() instanceof GameScreen2)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(5);
		}
		GameScreen2.suspended = true;
		canvas = (GameScreen2) GameScreen2.display.getCurrent();
		Thread.sleep(200);
		updateFrame = GameScreen2.class.getDeclaredMethod("updateFrame");
		updateFrame.setAccessible(true);
		graphics = Image.createImage(128, 128).getGraphics();
		return canvas;
	}

	/** Runs frames as the loop does: update, then paint. */
	static void frames(int count) throws Exception {
		for (int i = 0; i < count; ++i) {
			try {
				updateFrame.invoke(canvas);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
			canvas.paint(graphics);
		}
	}

	/** Presses and releases a key, then runs a few frames. */
	static void press(int code) throws Exception {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		frames(12);
	}

	/** Runs frames until the screen is reached; fails past the limit. */
	static void waitScreen(int state, int maxFrames) throws Exception {
		for (int i = 0; GameScreen2.screenState != state; ++i) {
			if (i == maxFrames) throw new AssertionError("screen " + state + " not reached; at " + GameScreen2.screenState);
			frames(1);
		}
	}

	/** Reads a private field. */
	static Object field(Object owner, String name) throws Exception {
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** Writes a private field. */
	static void setField(Object owner, String name, Object value) throws Exception {
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}
}
