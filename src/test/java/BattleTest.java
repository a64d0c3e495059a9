import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles with the slime, and the battle and level arithmetic. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static Object player;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Phone.run("09,11");
		Phone.waitFor(() -> Phone.num("scriptState") == 5, 2000);
		Phone.press(-4, -5);
		Phone.idle();
		player = Phone.game("player");
	}

	private static int p(String field) {
		return Phone.num("player." + field);
	}

	private static Object sprite(int id) {
		for (Object s : (Vector<?>) Phone.game("sprites")) {
			if (n(s, "id") == id) {
				return s;
			}
		}
		return null;
	}

	private static int n(Object o, String field) {
		return ((Number) Phone.get(o, field)).intValue();
	}

	private static boolean ready() {
		return Phone.game("battleMenu") != null && (Boolean) Phone.game("battleMenu.enabled") && !(Boolean) Phone.game("isAnimating");
	}

	/**
	 * Until the battle menu is ready, or a minute has passed: while the player walks, places them
	 * one tile left of the sprite, on the row nearest its y, and walks into it; while a dialog is
	 * open, pages it. The sprite moves by pixels, and its 11-pixel box misses a player 12 or more
	 * pixels above or below it.
	 */
	private static void fight(int id) {
		long end = System.currentTimeMillis() + 60000;
		while (!ready()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no battle; gameState " + Phone.state());
			}
			if (Phone.state() == 12) {
				Phone.press(-5);
			} else if (Phone.state() == 11 && Phone.num("scriptState") == 5) {
				Object s = sprite(id);
				Phone.run("0" + (n(s, "x") / 16 - 1) + "," + (n(s, "y") + 8) / 16);
				Phone.sleep(200);
				Phone.hold(-4, 400);
			}
			Phone.sleep(20);
		}
	}

	/** getNextLevelExp, levelUp's cap and prepareBattleStats' damage ranges. */
	@Test
	public void a_levelAndDamageRules() {
		Object c = Phone.canvas;
		assertEquals(100, Phone.call(c, "getNextLevelExp"));
		Phone.set(player, "level", 2);
		Phone.set(c, "nextLevelBase", 100);
		assertEquals(214, Phone.call(c, "getNextLevelExp"));
		Phone.set(player, "level", 25);
		assertEquals(9999999, Phone.call(c, "getNextLevelExp"));
		Phone.call(c, "levelUp");
		assertEquals(25, p("level"));
		assertEquals(300, p("maxHp"));
		Phone.set(player, "level", 1);
		Phone.set(c, "nextLevelBase", 0);
		Object slime = sprite(6);
		Phone.set(c, "activeSpriteId", 6);
		Phone.set(player, "attack", 100);
		for (int def : new int[] {50, 1000}) {
			Phone.set(slime, "defense", def);
			for (int i = 0; i < 300; i++) {
				Phone.call(c, "prepareBattleStats", 0);
				int d = Phone.num("damageToEnemy");
				assertTrue("" + d, def == 50 ? d >= 51 && d <= 99 : d >= 0 && d <= 19);
			}
		}
		Phone.set(slime, "defense", 8);
		Phone.set(player, "attack", 40);
	}

	/** Meeting the slime starts a battle whose menu opens after the intro. */
	@Test
	public void b_meetingTheSlimeStartsABattle() {
		fight(6);
		assertEquals(19, Phone.state());
	}

	/** Attack: the enemy loses HP and answers. */
	@Test
	public void c_attack() {
		int hp = p("hp");
		Phone.press(-5);
		Phone.waitFor(BattleTest::ready, 3000);
		assertTrue(n(sprite(6), "hp") < 120);
		assertTrue(p("hp") < hp);
	}

	/** Arts cost MP; with too little MP the art is refused. */
	@Test
	public void d_arts() {
		Phone.press(-4, -5);
		assertEquals(32, Phone.state());
		Phone.press(-5);
		assertEquals(80, p("mp"));
		Phone.waitFor(BattleTest::ready, 3000);
		Phone.set(player, "mp", 5);
		Phone.press(-5, -5);
		assertEquals(32, Phone.state());
		assertEquals(5, p("mp"));
		assertTrue((Boolean) Phone.game("messageActive"));
		Phone.press(-7);
		assertEquals(19, Phone.state());
	}

	/** Items: using one costs the turn, the enemy attacks. */
	@Test
	public void e_items() {
		Phone.press(-4, -5);
		assertEquals(25, Phone.state());
		Phone.set(player, "hp", p("maxHp"));
		Phone.press(-5, -5);
		assertEquals(19, Phone.state());
		Phone.waitFor(BattleTest::ready, 3000);
		assertTrue(p("hp") < p("maxHp"));
		assertEquals(0, ((Vector<?>) Phone.game("inventory")).size());
	}

	/** Fleeing from the escapable slime succeeds within a few tries. */
	@Test
	public void f_flee() {
		Phone.press(-4);
		for (int i = 0; i < 30 && Phone.game("battleMenu") != null; i++) {
			Phone.set(player, "hp", 300);
			Phone.press(-5);
			Phone.sleep(50);
			if (Phone.game("battleMenu") != null) {
				Phone.waitFor(BattleTest::ready, 3000);
			}
		}
		assertNull(Phone.game("battleMenu"));
		assertTrue(Phone.state() == 11 || Phone.state() == 12);
	}

	/** Win: experience, level up, and the defeat script removes the slime. */
	@Test
	public void g_win() {
		fight(6);
		Phone.set(sprite(6), "hp", 1);
		Phone.press(-5);
		Phone.idle();
		assertTrue(p("exp") >= 120 && p("exp") <= 179);
		assertEquals(2, p("level"));
		assertEquals(390, p("maxHp"));
		assertEquals(390, p("hp"));
		assertNull(sprite(6));
		assertEquals(1, Phone.call(Phone.canvas, "getVariableValue", "b3"));
	}

	/** Loss: end.s runs, leaving a tenth of max HP and half the money. */
	@Test
	public void h_loss() {
		Phone.run("<slime,l,20,16");
		Phone.waitFor(() -> Phone.num("scriptState") == 5, 2000);
		fight(Phone.num("spriteCounter"));
		Phone.set(player, "hp", 1);
		Phone.set(player, "money", 301);
		Phone.press(-5);
		Phone.waitFor(() -> p("hp") > 1, 8000);
		assertEquals(p("maxHp") / 10, p("hp"));
		assertEquals(150, p("money"));
	}
}
