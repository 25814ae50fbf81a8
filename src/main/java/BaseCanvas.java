import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas base of GameScreen2: font, key masks, the pause when hidden,
 * the texts of the about screen, and music and sound effects.
 */
public abstract class BaseCanvas
extends Canvas
{
	/** The font of every menu and message. */
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Control scheme in a match: 1 held keys, 4 and 2 latched directions. */
	public static int controlScheme = 4;

	/** The MIDlet's name, vendor and version: the arguments of strings 64, 62 and 65. */
	public static String[] titleText;
	public static String[] authorText;
	public static String[] versionText;

	/** Music tracks: 0 menu, 1 match, 2 win, 3 loss. */
	private static Player[] music;
	/** Sound effects, one for each id in soundIds. */
	private static Player[] effects;
	private static final int[] soundIds = { 3, 4, 5, 6, 7, 200 };
	/** The track playing, or null. */
	private static Player playing;

	/**
	 * @param code platform key code
	 * @return the key mask: 1 up, 2 down, 4 left, 8 right, 32 fire, 64 and 128 the soft keys, 256 to 2048 keys 1, 3, 7, 9; 0 for others
	 */
	public final int toKeyMask(int code) {
		// These codes are matched before getGameAction, so they get their own mask whatever game
		// action the device also maps to them.
		switch (code) {
		case -6: return 64;
		case -7: return 128;
		case KEY_NUM1: return 256;
		case KEY_NUM3: return 512;
		case KEY_NUM7: return 1024;
		case KEY_NUM9: return 2048;
		}
		// In MIDP, getGameAction throws IllegalArgumentException for an invalid key code; that
		// case falls through to a mask of 0.
		try {
			switch (getGameAction(code)) {
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 4;
			case RIGHT: return 8;
			case FIRE: return 32;
			}
		} catch (Exception e) {}
		return 0;
	}

	/** Hidden by the host: the pause screen shows on the next frame. */
	protected final void hideNotify() {
		if (GameScreen2.screenState != 120) GameScreen2.pauseRequested = true;
	}

	/** Loads the music and the sound effects of the current resource root. */
	public static final void loadSounds() {
		// Runs only once; a later call keeps the players already made, even if the resource root
		// has changed.
		if (music != null) return;
		music = new Player[4];
		for (int i = 0; i < music.length; ++i) music[i] = createPlayer("m" + i + ".mid");
		effects = new Player[soundIds.length];
		for (int i = 0; i < effects.length; ++i) effects[i] = createPlayer("s" + soundIds[i] + ".mid");
	}

	/**
	 * Gives null when the resource or the player fails; every caller skips null entries, so one
	 * missing file silences only its own sound.
	 */
	private static Player createPlayer(String name) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(GameScreen2.readResource(name)), "audio/midi");
			player.realize();
			return player;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Starts a music track when music is on; a looping one is replayed when the game resumes.
	 *
	 * @param track 0 menu, 1 match, 2 win, 3 loss
	 * @param loop true to repeat it
	 */
	public static final void playMusic(int track, boolean loop) {
		// Set before the music-on and null checks, so a looping track is remembered for the resume
		// even when it is not started now.
		GameScreen2.resumeTrack = loop ? track : -1;
		stopMusic();
		if (!GameScreen2.musicOn || music == null || music[track] == null) return;
		try {
			// A loop count of -1 repeats without end.
			music[track].setLoopCount(loop ? -1 : 1);
			music[track].start();
			playing = music[track];
		} catch (Exception e) {}
	}

	/** Stops the music. */
	public static final void stopMusic() {
		try {
			if (playing != null) playing.stop();
		} catch (Exception e) {}
		// Cleared even when stop throws, so the next stopMusic does not touch this player again.
		playing = null;
	}

	/**
	 * Plays a sound effect when sound is on.
	 *
	 * @param id 3 bounce, 4 dome, 5 ramp, 6 pick-up, 7 goal, 200 the settings' test
	 */
	public static final void playSound(int id) {
		if (!GameScreen2.sfxOn || effects == null) return;
		for (int i = 0; i < soundIds.length; ++i) {
			if (soundIds[i] == id && effects[i] != null) {
				try {
					// Stopped and rewound first, so an effect that is already playing starts again
					// from the beginning.
					effects[i].stop();
					effects[i].setMediaTime(0);
					effects[i].start();
				} catch (Exception e) {}
				return;
			}
		}
	}
}
