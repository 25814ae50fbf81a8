import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the string table and starts the game canvas.
 *
 * The first startApp creates GameScreen2 on its own thread; later calls resume it after pauseApp.
 */
public final class Main
extends MIDlet
implements Runnable
{
	/** Every text the game shows, by index, one line of strings.txt each. */
	public static String[] strings;

	/** The game canvas, set once its thread has created it. */
	private GameScreen2 canvas;

	/** Loads the strings and creates the canvas, or resumes it. */
	public final void startApp() {
		if (strings != null) {
			GameScreen2.suspended = false;
			if (canvas != null) GameScreen2.display.setCurrent(canvas);
			return;
		}
		strings = loadStrings("/res_1.bin/strings.txt");
		BaseCanvas.titleText = new String[] { appProperty("MIDlet-Name") };
		BaseCanvas.authorText = new String[] { appProperty("MIDlet-Vendor") };
		BaseCanvas.versionText = new String[] { appProperty("MIDlet-Version") };
		// the host may call startApp on its event thread, where the canvas's first repaint
		// could not wait for the canvas to be shown; until then the loading screen is painted
		GameScreen2.screenState = 100;
		new Thread(this).start();
	}

	/** Creates the canvas, which starts the game loop. */
	public final void run() {
		canvas = new GameScreen2(this);
	}

	/** Suspends the loop; the pause screen shows when the game comes back. */
	public final void pauseApp() {
		GameScreen2.pauseRequested = true;
		GameScreen2.suspended = true;
	}

	/** Called by the canvas when its loop ends, or by the host: keeps the settings. */
	public final void destroyApp(boolean unconditional) {
		GameScreen2.saveSettings(0);
	}

	/**
	 * @param name application property
	 * @return its trimmed value, or "?" when the host has none
	 */
	private String appProperty(String name) {
		String value = getAppProperty(name);
		return value != null ? value.trim() : "?";
	}

	/**
	 * Reads a UTF-8 text resource, one string a line; "\n" in a line stands for a line break.
	 * Each entry is its own String object, as the menus compare them by identity.
	 *
	 * @param path resource path
	 * @return the lines
	 */
	private String[] loadStrings(String path) {
		String text = "";
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int ch;
			while ((ch = stream.read()) != -1) buffer.write(ch);
			stream.close();
			text = new String(buffer.toByteArray(), "UTF-8");
		} catch (Exception e) {}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) end = text.length();
			StringBuffer line = new StringBuffer();
			for (int i = start; i < end; ++i) {
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < end && text.charAt(i + 1) == 'n') {  line.append('\n');  ++i;  }
				else if (c != '\r') line.append(c);
			}
			lines.addElement(new String(line.toString()));
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Fills the "%U" marks of a string in order.
	 *
	 * @param index string index
	 * @param args values for the marks
	 * @return the filled text
	 */
	public static String format(int index, String[] args) {
		String text = strings[index];
		StringBuffer result = new StringBuffer();
		int start = 0;
		for (int i = 0; i < args.length; ++i) {
			int mark = text.indexOf("%U", start);
			if (mark == -1) break;
			result.append(text.substring(start, mark)).append(args[i]);
			start = mark + 2;
		}
		result.append(text.substring(start));
		return result.toString();
	}
}
