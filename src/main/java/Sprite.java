import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of it: a region of a shared image drawn at a point.
 */
public final class Sprite
{
	/** The right team's shirt colour in the art, and the left team's, as the HUD shows them. */
	private static final int RIGHT_COLOUR = 13391155;
	private static final int LEFT_COLOUR = 2258892;

	private Image image;
	/** Top-left corner of the frame in the image. */
	private int frameX;
	private int frameY;
	/** Frame size in pixels. */
	public int width;
	public int height;
	/** Set on the right team's art, which copies turn into the left team's colours. */
	private boolean rightTeam;

	/**
	 * Loads an image from the current resource root.
	 *
	 * @param fileName file name under GameScreen2.resourceRoot
	 */
	public Sprite(String fileName) {
		this(GameScreen2.readResource(fileName), null);
	}

	/**
	 * Creates an image from PNG data.
	 *
	 * @param data the PNG file
	 * @param team "r" for the right team's art, null otherwise
	 */
	public Sprite(byte[] data, String team) {
		this(Image.createImage(data, 0, data.length), 0, 0, 0, 0);
		rightTeam = "r".equals(team);
	}

	/**
	 * Copies a frame; the right team's colour becomes the left team's.
	 *
	 * @param source frame to copy
	 */
	public Sprite(Sprite source) {
		int[] pixels = new int[source.width * source.height];
		source.image.getRGB(pixels, 0, source.width, source.frameX, source.frameY, source.width, source.height);
		if (source.rightTeam) {
			for (int i = 0; i < pixels.length; ++i) {
				if ((pixels[i] & 0xffffff) == RIGHT_COLOUR) pixels[i] = pixels[i] & 0xff000000 | LEFT_COLOUR;
			}
		}
		image = Image.createRGBImage(pixels, source.width, source.height, true);
		width = source.width;
		height = source.height;
	}

	private Sprite(Image image, int x, int y, int width, int height) {
		this.image = image;
		frameX = x;
		frameY = y;
		this.width = width != 0 ? width : image.getWidth();
		this.height = height != 0 ? height : image.getHeight();
	}

	/**
	 * Cuts the image into frames of a size, row by row.
	 *
	 * @param frameWidth frame width
	 * @param frameHeight frame height
	 * @return the frames
	 */
	public final Sprite[] splitGrid(int frameWidth, int frameHeight) {
		int columns = width / frameWidth;
		Sprite[] frames = new Sprite[columns * (height / frameHeight)];
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = new Sprite(image, frameX + i % columns * frameWidth, frameY + i / columns * frameHeight, frameWidth, frameHeight);
			frames[i].rightTeam = rightTeam;
		}
		return frames;
	}

	/**
	 * Cuts the image into a row of equal frames.
	 *
	 * @param count number of frames
	 * @return the frames
	 */
	public final Sprite[] splitStrip(int count) {
		return splitGrid(width / count, height);
	}

	/**
	 * Draws the frame with its top-left corner at a point.
	 *
	 * @param g graphics
	 * @param x left edge
	 * @param y top edge
	 */
	public final void draw(Graphics g, int x, int y) {
		g.drawRegion(image, frameX, frameY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
