import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed number of particles falling across the screen. A particle that leaves the bottom starts
 * again at the top at a new random column. Rain is drawn with GameCanvas.rainImages, the falling
 * hit effect with the image handed to drawImages.
 */
public final class ParticleEffect
{
	private final Random random = new Random();
	private final int[] xs;
	private final int[] ys;
	private final int[] speeds;
	private int originX;
	private int originY;

	public ParticleEffect(int count) {
		xs = new int[count];
		ys = new int[count];
		speeds = new int[count];

		for (int i = 0; i < count; i++) {
			restart(i);
			ys[i] = Math.abs(random.nextInt() % iApp.screenHeight);
		}
	}

	private void restart(int i) {
		xs[i] = Math.abs(random.nextInt() % iApp.screenWidth);
		ys[i] = -16;
		speeds[i] = 6 + Math.abs(random.nextInt() % 6);
	}

	/**
	 * Rain: each drop falls at its own speed and drifts one pixel left a frame.
	 */
	public final void update() {
		for (int i = 0; i < xs.length; i++) {
			ys[i] += speeds[i];
			xs[i]--;

			if (ys[i] > iApp.screenHeight || xs[i] < -8) {
				restart(i);
			}
		}
	}

	/**
	 * Hit images: they fall at a third of the speed and sway from side to side.
	 */
	public final void updateFalling() {
		for (int i = 0; i < xs.length; i++) {
			ys[i] += speeds[i] / 3;
			xs[i] += random.nextInt() % 2;

			if (ys[i] > iApp.screenHeight) {
				restart(i);
			}
		}
	}

	/**
	 * Draws a rain frame at every particle; the mode picks the frame of rainImages.
	 */
	public final void draw(Graphics g, int mode) {
		if (GameCanvas.rainImages == null) {
			return;
		}

		Image drop = GameCanvas.rainImages[(mode - 1) % GameCanvas.rainImages.length];

		for (int i = 0; i < xs.length; i++) {
			GameCanvas.drawImageSafe(g, drop, xs[i], ys[i]);
		}
	}

	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public final void drawImages(Graphics g, Image image) {
		for (int i = 0; i < xs.length; i++) {
			GameCanvas.drawImageSafe(g, image, originX + xs[i], originY + ys[i]);
		}
	}
}
