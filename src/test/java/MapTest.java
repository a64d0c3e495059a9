/*
 * Tests run in name order against one emulator started once, so each test begins where the last
 * one left the player, the sprites and the variables. Phone.go runs a script line such as "05,14",
 * which places the player at a tile. An optional second line such as ">r" follows it. Most checks
 * read canvas and player fields by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** On map m1: new game, walking, talk and events, weather, shortcuts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/**
	 * Set by a_newGame; later tests call turn on it and pass it to canMoveTo.
	 */
	static Object p;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
	}

	/**
	 * Keeps the key down until the condition holds or five seconds pass. The release and 100 ms
	 * pause sit in finally, so a failed wait leaves no key held for the next test.
	 */
	private static void walkUntil(int key, BooleanSupplier done) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			Phone.waitFor(done, 5000);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Phone.sleep(100);
		}
	}

	/**
	 * Tile column of the player's centre; for example, x 33 gives (33 + 7) / 16 = 2.
	 */
	private static int col() {
		return (Phone.num("player.x") + 7) / 16;
	}

	/** A new game runs start.s, opens m1 and the player walks. */
	@Test
	public void a_newGame() {
		Phone.newGame();
		p = Phone.game("player");
		assertEquals(1, Phone.num("player.level"));
		assertEquals(300, Phone.num("player.hp"));
		assertEquals("/m1.pak", Phone.game("lastMapName"));
		int x = Phone.num("player.x");
		Phone.hold(-4, 300);
		assertTrue(Phone.num("player.x") > x);
	}

	/** Keys walk, the map scrolls past the middle, walls and sprites block, tree tops cover, the slime moves. */
	@Test
	public void b_walk() {
		Phone.go("05,14");
		// Key 54 is '6'. Past the middle the map scrolls instead of the player, so mapOffsetX
		// turns negative while screenX + 8 stays within 4 pixels of 88.
		Phone.hold(54, 500);
		assertTrue(Phone.num("mapOffsetX") < 0);
		assertEquals(88, Phone.num("player.screenX") + 8, 4);
		Phone.go("05,3");
		Phone.hold(-1, 600);
		int y = Phone.num("player.y");
		// A second hold that leaves y unchanged shows a wall. The stop lies just above 48, the top
		// of tile row 3, with the 12-pixel box still reaching it.
		Phone.hold(-1, 300);
		assertEquals(y, Phone.num("player.y"));
		assertTrue(y < 48 && y + 12 >= 48);
		Phone.go("08,11", ">r");
		Phone.hold(-4, 600);
		int x = Phone.num("player.x");
		Phone.hold(-4, 300);
		assertEquals(x, Phone.num("player.x"));
		assertTrue(x > 128 && x + 13 < 162);
		// Tile indices are row * 30 + column. Layer 1 holds a tile at column 2, row 4, yet that
		// cell (4 * 30 + 2 = 122) stays walkable.
		assertNotEquals((byte) 0, Phone.call(Phone.canvas, "getTile", 2, 4, 1));
		assertTrue((Boolean) Phone.call(Phone.canvas, "isWalkable", 4 * 30 + 2));
		Phone.go("03,3");
		walkUntil(-3, () -> col() == 2);
		Phone.go("019,10");
		Object slime = Phone.call(Phone.canvas, "getSpriteById", 6);
		int sx = (Integer) Phone.get(slime, "x"), sy = (Integer) Phone.get(slime, "y");
		Phone.waitFor(() -> (Integer) Phone.get(slime, "x") != sx || (Integer) Phone.get(slime, "y") != sy, 3000);
	}

	/** 安娜 talks in a paged dialog and gives her gift once; event tiles and the chest run their scripts. */
	@Test
	public void c_talkAndEvents() {
		Phone.go("09,11", ">r");
		Phone.hold(-4, 300);
		int money = Phone.num("player.money");
		Phone.press(-5);
		Phone.waitFor(() -> Phone.state() == 12, 2000);
		assertEquals("安娜", Phone.game("dialogName"));
		Phone.press(-2);
		assertEquals(2, Phone.num("dialogScroll"));
		Phone.idle();
		// The gift adds 800 money, item "0", two of equipment 0 and one art. It switches 安娜's
		// script to /ann2.s, so it is not given twice.
		assertEquals(money + 800, Phone.num("player.money"));
		assertTrue(((Vector<?>) Phone.game("inventory")).contains("0"));
		assertEquals(1, Phone.num("equipmentCount"));
		assertEquals(2, ((byte[]) Phone.game("equipmentOwned"))[0]);
		assertEquals(1, Phone.num("learnedArtCount"));
		assertEquals("/ann2.s", Phone.get(Phone.call(Phone.canvas, "getSpriteById", 1), "script"));

		Phone.go("013,8");
		walkUntil(-4, () -> (Boolean) Phone.game("messageActive"));
		// The event tile fires once while walking right. Walking on from column 14 to 16 must
		// raise no further message.
		Phone.waitFor(() -> !(Boolean) Phone.game("messageActive") && col() == 14, 3000);
		walkUntil(-4, () -> col() == 16);
		Phone.sleep(200);
		assertFalse((Boolean) Phone.game("messageActive"));

		Phone.go("027,3", ">u");
		Phone.press(-5);
		Phone.idle();
		assertTrue(((Vector<?>) Phone.game("inventory")).contains("1"));
		// The chest's script adds item "1", removes the event at 3 * 30 + 27 = 117 and sets layer
		// 0 at (27, 3) to tile 8.
		assertEquals(-1, Phone.call(Phone.canvas, "findEventIndex", 3 * 30 + 27));
		assertEquals((byte) 8, Phone.call(Phone.canvas, "getTile", 27, 3, 0));
	}

	/** Walking rules: canMoveTo against walls and sprites, turn, movePlayer and sliding round a corner. */
	@Test
	public void d_collisionsAndDirections() {
		Phone.go("08,5", ">r");
		assertFalse((Boolean) Phone.call(Phone.canvas, "canMoveTo", p));
		assertTrue((Boolean) Phone.game("blockedByTile"));
		// The blocked cell lies in column 9, one right of the player's column 8.
		assertEquals(9, Phone.num("targetTile") % 30);
		assertFalse((Boolean) Phone.call(Phone.canvas, "isWalkable", Phone.num("targetTile")));
		Phone.go("09,11", ">r");
		Phone.call(Phone.canvas, "movePlayer", 2);
		assertFalse((Boolean) Phone.call(Phone.canvas, "canMoveTo", p));
		assertFalse((Boolean) Phone.game("blockedByTile"));
		// Here the block comes from sprite 1, so blockedByTile stays false and activeSpriteId
		// names the sprite.
		assertEquals(1, Phone.num("activeSpriteId"));
		// turn stores the opposite axis: keys 1 to 4 give stored directions 3, 4, 1, 2.
		int[] turned = {3, 4, 1, 2};
		for (int d = 1; d <= 4; d++) {
			Phone.call(p, "turn", d);
			assertEquals(turned[d - 1], Phone.num("player.direction"));
		}
		Phone.go("08,7");
		Phone.call(Phone.canvas, "movePlayer", 2);
		assertEquals(132, Phone.num("player.x"));
		for (int i = 0; i < 4; i++) {
			Phone.call(Phone.canvas, "movePlayer", 1);
		}
		assertEquals(100, Phone.num("player.y"));
		// One right step moves x from 128 to 132. Four up steps end at y 100 with x back at 128,
		// so the player slides sideways round the corner.
		assertEquals(128, Phone.num("player.x"));
	}

	/** Five '*' then '0' adds coins; '*' then '1' runs MISSIONX.s. */
	@Test
	public void e_shortcuts() {
		int money = Phone.num("player.money"), level = Phone.num("player.level");
		// 42 is '*', 48 is '0' and 49 is '1'. The fifth '*' is held for 500 ms before '0', and
		// state 14 follows.
		Phone.press(42, 42, 42, 42);
		Phone.hold(42, 500);
		Phone.press(48);
		assertEquals(14, Phone.state());
		assertTrue(Phone.num("player.money") > money);
		Phone.idle();
		Phone.press(42, 49);
		Phone.waitFor(() -> "秘技发动".equals(Phone.game("headline")), 2000);
		Phone.idle();
		assertEquals(level + 1, Phone.num("player.level"));
	}

	/** Rain falls in mode 1; mode 2 also drops hit images. */
	@Test
	public void f_weather() {
		assertTrue((Boolean) Phone.game("effectsEnabled"));
		assertEquals(1, Phone.num("effectMode"));
		assertMoves(Phone.game("rainEffect"));
		Phone.go("3/s1.m,/t.i,true,2");
		assertEquals(2, Phone.num("effectMode"));
		assertMoves(Phone.game("hitEffect"));
	}

	private static void assertMoves(Object effect) {
		assertNotNull(effect);
		// The copy is needed because the effect moves its particles in the same array. Without it,
		// the comparison would always see equal arrays.
		int[] ys = ((int[]) Phone.get(effect, "ys")).clone();
		Phone.waitFor(() -> !Arrays.equals(ys, (int[]) Phone.get(effect, "ys")), 1000);
	}
}
