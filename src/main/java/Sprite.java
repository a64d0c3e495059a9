import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player or a character, built from a sprite file: one text entry of comma-separated fields
 * (name, image, frame width, frame height, frames per direction, collision box x, y, width and
 * height, speed, HP, MP, attack, defense, experience, money, level, talk script, movable, hostile,
 * escapable, aggression). The image is cut into one row of frames for each stored direction.
 *
 * Two axes meet here. The stored direction follows the map: 1 down, 2 left, 3 up, 4 right. Keys
 * and the player's own moves (turn, move, animateStep) take 1 up, 2 right, 3 down, 4 left, so
 * turn stores the opposite of the direction it is given.
 */
public final class Sprite
{
	/**
	 * Top of the sprites in battle. The enemy stands at the left and the player at the right.
	 */
	public static int battleY = 80;

	public int id;
	public String name;
	public String script;
	public String defeatScript;
	public int x;
	public int y;
	public int screenX;
	public int screenY;
	public int width;
	public int height;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public byte direction = 1;
	public int speed;
	public int frame;
	public int frameCount;
	public Image[] frames;
	public boolean walking = true;
	public boolean movable;
	public boolean hostile;
	public boolean escapable;
	public int aggression;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int exp;
	public int money;
	public int level;
	public int controlType;
	public Image overlay;
	public int overlayX;
	public int overlayY;

	private int pose;
	private int poseDraws;
	private int flashColor;
	private long flashEnd;
	private boolean blink;

	/**
	 * Reads the sprite file from the map's pak, or from the common pak when the map's has none,
	 * and takes the frames from whichever of the two holds the image.
	 */
	public Sprite(String file, int id) {
		this.id = id;
		String text = pakHolding(file).getTextByName(file);
		name = field(text, 1);
		String image = field(text, 2);
		width = number(text, 3);
		height = number(text, 4);
		frameCount = number(text, 5);
		boxX = number(text, 6);
		boxY = number(text, 7);
		boxWidth = number(text, 8);
		boxHeight = number(text, 9);
		speed = number(text, 10);
		hp = maxHp = number(text, 11);
		mp = maxMp = number(text, 12);
		attack = number(text, 13);
		defense = number(text, 14);
		exp = number(text, 15);
		money = number(text, 16);
		level = number(text, 17);
		script = field(text, 18);
		movable = number(text, 19) == 1;
		hostile = number(text, 20) == 1;
		escapable = number(text, 21) == 1;
		aggression = number(text, 22);
		frames = GameCanvas.loadImageCached(pakHolding(image), image, 0, width, height);
	}

	private static ResourceBank pakHolding(String name) {
		if (GameCanvas.mainPak.indexOf(name) >= 0) {
			return GameCanvas.mainPak;
		}
		return GameCanvas.commonPak;
	}

	private static String field(String text, int index) {
		return GameCanvas.getField(text, index, ",").trim();
	}

	private static int number(String text, int index) {
		return GameCanvas.parseIntOrZero(field(text, index));
	}

	/**
	 * Back to the map's top-left corner, facing down, standing.
	 */
	public final void reset() {
		x = 0;
		y = 0;
		screenX = 0;
		screenY = 0;
		frame = 0;
		direction = 1;
	}

	/**
	 * Faces a key direction, or turns to face a sprite looking that way.
	 */
	public final void turn(int keyDirection) {
		switch (keyDirection) {
		case 1:
			direction = 3;
			break;

		case 2:
			direction = 4;
			break;

		case 3:
			direction = 1;
			break;

		case 4:
			direction = 2;
			break;

		default:
			direction = 1;
			break;
		}
	}

	public final void setDirection(int direction) {
		this.direction = (byte) direction;
	}

	/**
	 * Action 0 stands still; any other walks.
	 */
	public final void setAction(int action) {
		walking = action != 0;
		frame = 0;
	}

	/**
	 * Shows frame number pose of the current direction for the next few battle draws; 3 is the
	 * hit pose.
	 */
	public final void setAnimation(int pose) {
		this.pose = pose;
		poseDraws = 4;
	}

	/**
	 * Blinks with the colour for duration milliseconds.
	 */
	public final void flash(int color, int duration) {
		flashColor = color;
		flashEnd = System.currentTimeMillis() + duration;
	}

	public final void stopMoving() {
		walking = false;
		frame = 0;
	}

	/**
	 * Whether the map point lies in the collision box, edges included.
	 */
	public final boolean contains(int px, int py) {
		return px >= x + boxX && px <= x + boxX + boxWidth && py >= y + boxY && py <= y + boxY + boxHeight;
	}

	/**
	 * One speed step in a key direction on the screen and on the map, refused when it would leave
	 * the screen area given.
	 */
	public final void move(int keyDirection, int minX, int minY, int maxX, int maxY) {
		int dx = stepX(keyDirection);
		int dy = stepY(keyDirection);

		if (screenX + dx < minX || screenY + dy < minY || screenX + dx + width > maxX
				|| screenY + dy + height > maxY) {
			return;
		}

		screenX += dx;
		screenY += dy;
		animateStep(keyDirection);
	}

	/**
	 * One speed step on the map only, for when the map scrolls under the player, with the next
	 * walking frame.
	 */
	public final void animateStep(int keyDirection) {
		x += stepX(keyDirection);
		y += stepY(keyDirection);

		if (++frame >= frameCount) {
			frame = 0;
		}
	}

	private int stepX(int keyDirection) {
		return keyDirection == 2 ? speed : keyDirection == 4 ? -speed : 0;
	}

	private int stepY(int keyDirection) {
		return keyDirection == 3 ? speed : keyDirection == 1 ? -speed : 0;
	}

	public final void draw(Graphics g, int offsetX, int offsetY) {
		drawFrame(g, direction, frame, x + offsetX, y + offsetY);

		if (overlay != null) {
			GameCanvas.drawImageSafe(g, overlay, x + offsetX + overlayX, y + offsetY + overlayY);
		}
	}

	public final void drawBattle(Graphics g) {
		drawBattleAt(g, 0, 0);
	}

	/**
	 * Draws the sprite in battle moved by (dx, dy): the enemy at the left facing right, the player
	 * at the right facing left.
	 */
	public final void drawBattleAt(Graphics g, int dx, int dy) {
		int shown = 0;

		if (poseDraws > 0) {
			poseDraws--;
			shown = pose;
		}

		if (id == 0) {
			drawFrame(g, 2, shown, 110 + dx, battleY + dy);
		} else {
			drawFrame(g, 4, shown, 20 + dx, battleY + dy);
		}
	}

	/**
	 * While a flash runs every other draw shows the flash colour instead of the frame.
	 */
	private void drawFrame(Graphics g, int row, int column, int px, int py) {
		blink = !blink;

		if (blink && System.currentTimeMillis() < flashEnd) {
			g.setColor(flashColor);
			g.fillRect(px, py, width, height);
			return;
		}

		if (frames != null) {
			int index = (row - 1) * frameCount + Math.min(column, frameCount - 1);
			GameCanvas.drawImageSafe(g, frames[Math.min(index, frames.length - 1)], px, py);
		}
	}
}
