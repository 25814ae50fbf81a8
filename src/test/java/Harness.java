import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.UIFactory;

/**
 * Starts the MIDlet in MicroEmulator with no window from its launcher list, as a user does,
 * so that startApp runs on the host's event thread; then runs its
 * frames from the test: the game's own loop is suspended so that a test is not bound
 * to 60 ms a frame, and an exception in a frame fails the test instead of being lost.
 */
final class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	static GameScreen2 canvas;
	private static Method updateFrame;
	private static Graphics graphics;

	/** Starts the game once in this JVM by Enter on its launcher entry, and stops its loop on the logo screen. */
	static GameScreen2 start() throws Exception {
		// The MIDlet is started once per JVM; later calls reuse that canvas.
		if (canvas != null) return canvas;
		Thread host = new Thread(new Runnable() {
			// The in-memory record store keeps saved settings from carrying over between runs.
			public void run() { Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory" }); }
		});
		// A daemon thread keeps the host from holding the JVM open after the tests.
		host.setDaemon(true);
		host.start();
		// One 30 s limit covers both the launcher wait and the MIDlet wait.
		long end = System.currentTimeMillis() + 30000;
		DisplayAccess launcher;
		while (MIDletBridge.getMIDletAccess() == null || (launcher = MIDletBridge.getMIDletAccess().getDisplayAccess()) == null
				|| !(launcher.getCurrent() instanceof List)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the launcher did not start");
			Thread.sleep(5);
		}
		// Installed before the MIDlet starts, so its canvas is created through the slowed UI
		// factory.
		slowShowNotify();
		// the launcher lists the MIDlets of a JAR; the tests run from classes, so the entry is added here
		Launcher.addMIDletEntry(new MIDletEntry("Arena Football", Main.class));
		((List) launcher.getCurrent()).set(0, "Arena Football", null);
		launcher.keyPressed(FIRE);
		// Waits for screen 80 with the game canvas current on the display.
		while (GameScreen2.screenState != 80 || !(GameScreen2.display.getCurrent() instanceof GameScreen2)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(5);
		}
		// Once suspended, the game's own loop stops running frames; frames calls updateFrame
		// directly.
		GameScreen2.suspended = true;
		canvas = (GameScreen2) GameScreen2.display.getCurrent();
		Thread.sleep(200);
		updateFrame = GameScreen2.class.getDeclaredMethod("updateFrame");
		updateFrame.setAccessible(true);
		// paint draws to an off-screen 128 by 128 image.
		graphics = Image.createImage(128, 128).getGraphics();
		return canvas;
	}

	/**
	 * Makes each canvas created from now on take 300 ms to be shown, as on a busy host: the host's
	 * event thread has then given the game canvas its display, but not yet made it current.
	 */
	private static void slowShowNotify() throws Exception {
		Field ui = J2SEDevice.class.getDeclaredField("ui");
		ui.setAccessible(true);
		ui.set(DeviceFactory.getDevice(), slow(ui.get(DeviceFactory.getDevice()), UIFactory.class));
	}

	/** Wraps a host object: calls to showNotify sleep first, and canvas UIs it creates are wrapped too. */
	private static Object slow(final Object target, Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// The sleep comes before the real call, so showNotify reaches the canvas 300 ms
				// late.
				if (method.getName().equals("showNotify")) Thread.sleep(300);
				Object result = method.invoke(target, args);
				// Canvas UIs are wrapped as well, so their showNotify is slowed too.
				return method.getName().equals("createCanvasUI") ? slow(result, CanvasUI.class) : result;
			}
		});
	}

	/** Runs frames as the loop does: update, then paint. */
	static void frames(int count) throws Exception {
		for (int i = 0; i < count; ++i) {
			try {
				updateFrame.invoke(canvas);
			} catch (InvocationTargetException e) {
				// Rethrows the frame's own exception, so the test fails with it rather than with
				// the reflection wrapper.
				throw (Exception) e.getCause();
			}
			canvas.paint(graphics);
		}
	}

	/** Presses and releases a key, then runs a few frames. */
	static void press(int code) throws Exception {
		// Press and release come before any frame, as a quick tap does.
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
		// A Class owner means a static field.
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
