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

/** Jobs 3, 8, 9, 19 and 20 on map m1: new game, walking, talk and events, weather, shortcuts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static Object p;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
	}

	private static int n(String path) {
		return Phone.num(path);
	}

	private static Object c(String name, Object... args) {
		return Phone.call(Phone.canvas, name, args);
	}

	private static void go(String... lines) {
		Phone.run(lines);
		Phone.idle();
	}

	private static void walkUntil(int key, BooleanSupplier done) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			Phone.waitFor(done, 5000);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Phone.sleep(100);
		}
	}

	private static int col() {
		return (n("player.x") + 7) / 16;
	}

	/** Job 3: a new game runs start.s, opens m1 and the player walks. */
	@Test
	public void a_newGame() {
		Phone.newGame();
		p = Phone.game("player");
		assertEquals(1, n("player.level"));
		assertEquals(300, n("player.hp"));
		assertEquals("/m1.pak", Phone.game("lastMapName"));
		int x = n("player.x");
		Phone.hold(-4, 300);
		assertTrue(n("player.x") > x);
	}

	/** Job 8: keys walk, the map scrolls past the middle, walls and sprites block, tree tops cover, the slime moves. */
	@Test
	public void b_walk() {
		go("05,14");
		Phone.hold(54, 500);
		assertTrue(n("mapOffsetX") < 0);
		assertEquals(88, n("player.screenX") + 8, 4);
		go("05,3");
		Phone.hold(-1, 600);
		int y = n("player.y");
		Phone.hold(-1, 300);
		assertEquals(y, n("player.y"));
		assertTrue(y < 48 && y + 12 >= 48);
		go("08,11", ">r");
		Phone.hold(-4, 600);
		int x = n("player.x");
		Phone.hold(-4, 300);
		assertEquals(x, n("player.x"));
		assertTrue(x > 128 && x + 13 < 162);
		assertNotEquals((byte) 0, c("getTile", 2, 4, 1));
		assertTrue((Boolean) c("isWalkable", 4 * 30 + 2));
		go("03,3");
		walkUntil(-3, () -> col() == 2);
		go("019,10");
		Object slime = c("getSpriteById", 6);
		int sx = (Integer) Phone.get(slime, "x"), sy = (Integer) Phone.get(slime, "y");
		Phone.waitFor(() -> (Integer) Phone.get(slime, "x") != sx || (Integer) Phone.get(slime, "y") != sy, 3000);
	}

	/** Job 9: 安娜 talks in a paged dialog and gives her gift once; event tiles and the chest run their scripts. */
	@Test
	public void c_talkAndEvents() {
		go("09,11", ">r");
		Phone.hold(-4, 300);
		int money = n("player.money");
		Phone.press(-5);
		Phone.waitFor(() -> Phone.state() == 12, 2000);
		assertEquals("安娜", Phone.game("dialogName"));
		Phone.press(-2);
		assertEquals(2, n("dialogScroll"));
		Phone.idle();
		assertEquals(money + 800, n("player.money"));
		assertTrue(((Vector<?>) Phone.game("inventory")).contains("0"));
		assertEquals(1, n("equipmentCount"));
		assertEquals(2, ((byte[]) Phone.game("equipmentOwned"))[0]);
		assertEquals(1, n("learnedArtCount"));
		assertEquals("/ann2.s", Phone.get(c("getSpriteById", 1), "script"));

		go("013,8");
		walkUntil(-4, () -> (Boolean) Phone.game("messageActive"));
		Phone.waitFor(() -> !(Boolean) Phone.game("messageActive") && col() == 14, 3000);
		walkUntil(-4, () -> col() == 16);
		Phone.sleep(200);
		assertFalse((Boolean) Phone.game("messageActive"));

		go("027,3", ">u");
		Phone.press(-5);
		Phone.idle();
		assertTrue(((Vector<?>) Phone.game("inventory")).contains("1"));
		assertEquals(-1, c("findEventIndex", 3 * 30 + 27));
		assertEquals((byte) 8, c("getTile", 27, 3, 0));
	}

	/** Job 8 rules: canMoveTo against walls and sprites, turn, movePlayer and sliding round a corner. */
	@Test
	public void d_collisionsAndDirections() {
		go("08,5", ">r");
		assertFalse((Boolean) c("canMoveTo", p));
		assertTrue((Boolean) Phone.game("blockedByTile"));
		assertEquals(9, n("targetTile") % 30);
		assertFalse((Boolean) c("isWalkable", n("targetTile")));
		go("09,11", ">r");
		c("movePlayer", 2);
		assertFalse((Boolean) c("canMoveTo", p));
		assertFalse((Boolean) Phone.game("blockedByTile"));
		assertEquals(1, n("activeSpriteId"));
		int[] turned = {3, 4, 1, 2};
		for (int d = 1; d <= 4; d++) {
			Phone.call(p, "turn", d);
			assertEquals(turned[d - 1], n("player.direction"));
		}
		go("08,7");
		c("movePlayer", 2);
		assertEquals(132, n("player.x"));
		for (int i = 0; i < 4; i++) {
			c("movePlayer", 1);
		}
		assertEquals(100, n("player.y"));
		assertEquals(128, n("player.x"));
	}

	/** Job 20: five '*' then '0' adds coins; '*' then '1' runs MISSIONX.s. */
	@Test
	public void e_shortcuts() {
		int money = n("player.money"), level = n("player.level");
		Phone.press(42, 42, 42, 42);
		Phone.hold(42, 500);
		Phone.press(48);
		assertEquals(14, Phone.state());
		assertTrue(n("player.money") > money);
		Phone.idle();
		Phone.press(42, 49);
		Phone.waitFor(() -> "秘技发动".equals(Phone.game("headline")), 2000);
		Phone.idle();
		assertEquals(level + 1, n("player.level"));
	}

	/** Job 19: rain falls in mode 1; mode 2 also drops hit images. */
	@Test
	public void f_weather() {
		assertTrue((Boolean) Phone.game("effectsEnabled"));
		assertEquals(1, n("effectMode"));
		assertMoves(Phone.game("rainEffect"));
		go("3/s1.m,/t.i,true,2");
		assertEquals(2, n("effectMode"));
		assertMoves(Phone.game("hitEffect"));
	}

	private static void assertMoves(Object effect) {
		assertNotNull(effect);
		int[] ys = ((int[]) Phone.get(effect, "ys")).clone();
		Phone.waitFor(() -> !Arrays.equals(ys, (int[]) Phone.get(effect, "ys")), 1000);
	}
}
