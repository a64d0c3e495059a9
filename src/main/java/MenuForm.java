import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of items in rows and columns, drawn in a frame with an optional title row above the
 * items. The confirm key hands the selection to the listener, the canvas unless another is set.
 * Up and down move by a row and left and right by a column; a list longer than its rows scrolls
 * with the selection, and a disabled, scrollable list scrolls its lines instead. Style 1 centres
 * the items and marks the selection with the hand cursor.
 */
public final class MenuForm
{
	private static final int LINE = 17;

	public String title;
	public String[] items;
	public int x;
	public int y;
	public int height;
	public int selectedIndex;
	public int style;
	public boolean showFrame = true;
	public boolean highlightSelection;
	public boolean enabled = true;
	public boolean scrollable;

	private int rows;
	private int cols;
	private int width;
	private int homeY;
	private int top;
	private int tick;
	private boolean selectionShown = true;
	private GameCanvas listener;

	public MenuForm(String title, String[] items, int x, int y, int rows, int cols, int width) {
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.homeY = y;
		this.rows = rows;
		this.cols = cols;
		this.width = width;
		this.height = rows * LINE + 6;
		resetSelection();
	}

	public final void setListener(GameCanvas listener) {
		this.listener = listener;
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
		case Canvas.KEY_NUM2:
			move(-cols);
			break;

		case -2:
		case 6:
		case Canvas.KEY_NUM8:
			move(cols);
			break;

		case -3:
		case 2:
		case Canvas.KEY_NUM4:
			if (cols > 1) {
				move(-1);
			}
			break;

		case -4:
		case 5:
		case Canvas.KEY_NUM6:
			if (cols > 1) {
				move(1);
			}
			break;

		default:
			if (GameCanvas.isActionKey(keyCode) && enabled && selectedIndex >= 0) {
				(listener != null ? listener : iApp.canvas).handleMenuSelection(this, selectedIndex % cols,
						selectedIndex);
			}
			break;
		}
	}

	/**
	 * Moves the selection, wrapping at the ends; a row step that leaves a grid is ignored. A
	 * disabled list scrolls instead when it is scrollable.
	 */
	private void move(int step) {
		if (!enabled) {
			if (scrollable) {
				top = Math.max(0, Math.min(top + (step < 0 ? -1 : 1), totalRows() - rows));
			}
			return;
		}

		if (items.length == 0) {
			return;
		}

		int next = selectedIndex + step;

		if (cols > 1 && (step == cols || step == -cols) && (next < 0 || next >= items.length)) {
			return;
		}

		selectedIndex = (next + items.length) % items.length;
		keepSelectionVisible();
	}

	private void keepSelectionVisible() {
		int row = selectedIndex / cols;

		if (row < top) {
			top = row;
		} else if (row >= top + rows) {
			top = row - rows + 1;
		}
	}

	private int totalRows() {
		return (items.length + cols - 1) / cols;
	}

	/**
	 * The selected index, or -1 for an empty list.
	 */
	public final int getSelected() {
		return selectedIndex;
	}

	public final void resetSelection() {
		selectedIndex = items.length > 0 ? 0 : -1;
		top = 0;
	}

	public final void removeItem(int index) {
		String[] left = new String[items.length - 1];

		for (int i = 0, j = 0; i < items.length; i++) {
			if (i != index) {
				left[j++] = items[i];
			}
		}

		items = left;

		if (selectedIndex >= items.length) {
			selectedIndex = items.length - 1;
		}

		top = Math.max(0, Math.min(top, totalRows() - rows));
	}

	/**
	 * Hides the selection bar; a style 1 menu still shows its cursor.
	 */
	public final void disableSelection() {
		selectionShown = false;
	}

	/**
	 * Shows every item: as many rows as items, and wide enough for the widest.
	 */
	public final void fitToContent() {
		rows = totalRows();

		for (int i = 0; i < items.length; i++) {
			width = Math.max(width, GameCanvas.measureText(items[i]) * cols + 12);
		}

		height = rows * LINE + 6;
	}

	/**
	 * Puts the menu back at the place it was made at.
	 */
	public final void show() {
		y = homeY;
	}

	public final void update() {
		tick++;
	}

	public final void paint(Graphics g) {
		g.setFont(GameCanvas.smallFont);

		if (enabled && selectedIndex >= 0) {
			keepSelectionVisible();
		}

		int rowY = y + 3;
		boolean hasTitle = title != null && title.trim().length() > 0;

		if (showFrame) {
			int frameHeight = Math.max(height, ((hasTitle ? 1 : 0) + rows) * LINE + 6);
			g.setColor(0x203060);
			g.fillRect(x, y, width, frameHeight);
			g.setColor(0xD0D0D0);
			g.drawRect(x, y, width, frameHeight);
		}

		if (hasTitle) {
			GameCanvas.drawOutlinedText(g, title, x + 4, rowY, 0, 0xFFFF00);
			rowY += LINE;
		}

		int colWidth = (width - 8) / cols;

		for (int row = top; row < top + rows; row++) {
			for (int col = 0; col < cols; col++) {
				int i = row * cols + col;

				if (i >= items.length) {
					break;
				}

				int itemX = x + 4 + col * colWidth;
				int itemY = rowY + (row - top) * LINE;
				boolean selected = enabled && i == selectedIndex;

				if (style == 1) {
					itemX += (colWidth - GameCanvas.measureText(items[i])) / 2;
				}

				if (selected && selectionShown) {
					g.setColor(0x5070B0);
					g.fillRect(x + 2 + col * colWidth, itemY, colWidth + 4, LINE - 1);
				}

				if (selected && style == 1 && GameCanvas.cursorImage != null) {
					g.drawImage(GameCanvas.cursorImage, itemX - GameCanvas.cursorImage.getWidth() - 2, itemY + 3,
							Graphics.TOP | Graphics.LEFT);
				}

				g.setColor(selected && highlightSelection ? 0xFFFF00 : GameCanvas.whiteColor);
				g.drawString(items[i], itemX, itemY + 1, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Blinking marks tell that more lines lie above or below.
		if (tick / 4 % 2 == 0) {
			g.setColor(0xFFFF00);

			if (top > 0) {
				g.fillTriangle(x + width - 8, rowY + 6, x + width - 2, rowY + 6, x + width - 5, rowY);
			}

			if (top + rows < totalRows()) {
				int bottom = rowY + rows * LINE;
				g.fillTriangle(x + width - 8, bottom - 6, x + width - 2, bottom - 6, x + width - 5, bottom);
			}
		}
	}
}
