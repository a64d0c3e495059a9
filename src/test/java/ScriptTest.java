/*
 * Checks each script command by queuing lines through Phone.run or Phone.go, letting the game's
 * own loop run them on one walking game shared by all tests, then reading the canvas's fields or
 * calling its lookup methods. The tests carry no fixed order, so each one measures from the
 * current state (next sprite id, sprite count, money, item, equipment and art counts) rather than
 * from a new game. go pages through any dialog the lines open until state 11 and scriptState 5, so
 * asserts see the finished result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script language, each command run through the game's own loop on a walking game. */
public class ScriptTest {
	/**
	 * The player object, kept so tests can set hp and mp directly.
	 */
	static Object p;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
		Phone.newGame();
		p = Phone.game("player");
	}

	/**
	 * Reads a script variable through the game's own lookup, which returns an int.
	 */
	private static int var(String name) {
		return (Integer) Phone.call(Phone.canvas, "getVariableValue", name);
	}

	/** Variables (7 8 h [), conditions (9 with and without a label), jumps (:) and the end (;). */
	@Test
	public void variablesConditionsAndJumps() {
		// Trace: the second 7 on v leaves it at 5; w goes 7*3=21, +4=25, -5=20, /4=5. A labelled 9
		// jumps to its label when the test holds, so only v<5 and v!5 fail and add 2 and 16. The
		// unlabelled v>5 fails and its +32 is not added, the unlabelled v=5 holds and adds 64, :L6
		// jumps past +128 and ; stops before +256, giving r=82.
		Phone.go("7v,5", "7v,9", "h2,w,7,x,8", "8w,3,*", "8w,4,+", "8w,5,-", "8w,4,/", "8x,2", "7y,1", "8y,6,=", "7r,0",
				"9v<6,l1", "8r,1,+", "l1:", "9v<5,l2", "8r,2,+", "l2:", "9v=5,l3", "8r,4,+", "l3:", "9v>4,l4",
				"8r,8,+", "l4:", "9v!5,l5", "8r,16,+", "l5:", "9v>5", "8r,32,+", "a", "9v=5", "8r,64,+", ":L6",
				"8r,128,+", "l6:", "7z,0", "[z,3", ";", "8r,256,+");
		assertEquals(5, var("v"));
		assertEquals(5, var("w"));
		assertEquals(2, var("x"));
		assertEquals(6, var("y"));
		assertEquals(2 + 16 + 64, var("r"));
		// [z,3 picks a value from 0 up to 2.
		assertTrue(var("z") >= 0 && var("z") < 3);
	}

	/** Sprites: < adds with the next id, B walks it, A C c d b e L K set it, @ and g remove; F walks the player, > turns. */
	@Test
	public void spritesAndWalks() {
		// The next sprite takes spriteCounter+1, so the id is known before < adds it.
		int id = Phone.num("spriteCounter") + 1, count = ((Vector<?>) Phone.game("sprites")).size();
		Phone.go("05,15", "<msg,d,12,16", "C" + id + ",true", "B" + id + ",r,1", "C" + id + ",false", "A" + id + ",u",
				"c" + id + ",3", "d" + id + ",0", "b" + id + ",/ov.i,1,2", "e" + id + ",255", "L" + id + ",/ann2.s",
				"K" + id + ",/win.s", "Fd,1", ">l");
		Object s = Phone.call(Phone.canvas, "getSpriteById", id);
		assertEquals("信使", Phone.get(s, "name"));
		// B walks the sprite right one cell from column 12, so x is 13*16 pixels.
		assertEquals(13 * 16, Phone.get(s, "x"));
		assertEquals(16 * 16, Phone.get(s, "y"));
		assertEquals((byte) 3, Phone.get(s, "direction"));
		assertEquals(false, Phone.get(s, "movable"));
		assertEquals(3, Phone.get(s, "speed"));
		assertEquals(false, Phone.get(s, "walking"));
		assertNotNull(Phone.get(s, "overlay"));
		assertEquals(2, Phone.get(s, "overlayY"));
		assertEquals(255, Phone.get(s, "flashColor"));
		assertEquals("/ann2.s", Phone.get(s, "script"));
		assertEquals("/win.s", Phone.get(s, "defeatScript"));
		// The player placed at row 15 walks down one cell to row 16; >l turns it to direction 2.
		assertEquals(16 * 16, Phone.num("player.y"));
		assertEquals(2, Phone.num("player.direction"));
		Phone.go("b" + id);
		assertNull(Phone.get(s, "overlay"));
		// The second < takes id+1, and removing it by name with g brings the sprite count back to
		// where it started.
		Phone.go("@" + id, "<msg,d,12,16", "g信使");
		assertEquals(id + 1, Phone.num("spriteCounter"));
		assertEquals(count, ((Vector<?>) Phone.game("sprites")).size());
		assertNull(Phone.call(Phone.canvas, "getSpriteById", id));
	}

	/** Map edits (?), event removal (S) and special tiles (R). */
	@Test
	public void mapEditsAndEvents() {
		// Cells are numbered row*30+column; circle is the event cell that S14,9 removes.
		int cell = 17 * 30 + 5, circle = 9 * 30 + 14;
		// A negative tile on layer 0 reads back from getTile as 2 and makes the cell unwalkable;
		// the positive 3 written next makes it walkable again.
		Phone.go("?0,5,17,-2", "?1,5,17,4");
		assertEquals((byte) 2, Phone.call(Phone.canvas, "getTile", 5, 17, 0));
		assertEquals((byte) 4, Phone.call(Phone.canvas, "getTile", 5, 17, 1));
		assertFalse((Boolean) Phone.call(Phone.canvas, "isWalkable", cell));
		Phone.go("?0,5,17,3");
		assertTrue((Boolean) Phone.call(Phone.canvas, "isWalkable", cell));
		assertTrue((Integer) Phone.call(Phone.canvas, "findEventIndex", circle) >= 0);
		Phone.go("S14,9", "R5,17");
		assertEquals(-1, Phone.call(Phone.canvas, "findEventIndex", circle));
		assertTrue((Boolean) Phone.call(Phone.canvas, "isSpecialTile", cell));
	}

	/** Rewards: ^ sets the stats, 5 P O N add money, item, equipment and art, V heals, ] levels up. */
	@Test
	public void rewards() {
		// The second field, 0, is not checked here.
		Phone.go("^3,0,50,20,400,200");
		assertEquals(3, Phone.num("player.level"));
		assertEquals(50, Phone.num("player.attack"));
		assertEquals(20, Phone.num("player.defense"));
		assertEquals(400, Phone.num("player.maxHp"));
		assertEquals(200, Phone.num("player.mp"));
		Phone.set(p, "hp", 1);
		Phone.set(p, "mp", 1);
		int money = Phone.num("player.money"), items = ((Vector<?>) Phone.game("inventory")).size();
		int equipment = Phone.num("equipmentCount"), arts = Phone.num("learnedArtCount");
		Phone.run("V", "5120,true", "P2", "O1", "N3");
		// The rewards stop the game in state 14 before idle pages on.
		Phone.waitFor(() -> Phone.state() == 14, 2000);
		Phone.idle();
		assertEquals(400, Phone.num("player.hp"));
		assertEquals(200, Phone.num("player.mp"));
		assertEquals(money + 120, Phone.num("player.money"));
		assertEquals(items + 1, ((Vector<?>) Phone.game("inventory")).size());
		assertTrue(((Vector<?>) Phone.game("inventory")).contains("2"));
		assertEquals(equipment + 1, Phone.num("equipmentCount"));
		// The new piece and the new art are appended at the previous counts.
		assertEquals(1, ((byte[]) Phone.game("equipmentOwned"))[equipment]);
		assertEquals(arts + 1, Phone.num("learnedArtCount"));
		assertEquals(3, ((byte[]) Phone.game("learnedArts"))[arts]);
		Phone.go("]");
		assertEquals(4, Phone.num("player.level"));
		assertTrue(Phone.num("player.maxHp") > 400);
		assertEquals(Phone.num("player.maxHp"), Phone.num("player.hp"));
	}

	/** Timed things: H headline, = scroll and back, W wait, 4 text box, Q message. */
	@Test
	public void titlesWaitsScrollsAndMessages() {
		Phone.go("05,15");
		int x = Phone.num("mapOffsetX");
		Phone.run("Hhead", "=48,0,4", "W400", "=-48,0,4", "4box,400", "Qmsg,3000,0");
		// The first wait catches the view while scrolled 48 pixels during W400; the final check
		// shows the second = scrolls it back.
		Phone.waitFor(() -> Phone.state() == 14 && Phone.num("mapOffsetX") == x - 48, 2000);
		Phone.waitFor(() -> Phone.state() == 14 && Arrays.asList((String[]) Phone.game("textLines")).contains("box"), 3000);
		Phone.idle();
		assertEquals("head", Phone.game("headline"));
		assertEquals(x, Phone.num("mapOffsetX"));
		assertTrue((Boolean) Phone.game("messageActive"));
		assertEquals("msg", ((String[]) Phone.game("messageLines"))[0]);
	}

	/** getArg, getIntArg and getBoolArg: missing, past-the-end, non-numeric and upper-case fields. */
	@Test
	public void argumentFields() {
		// Fields count from 1 after the command character: field 3 after the last is empty and
		// field 4 is null.
		assertEquals("b", Phone.call(Phone.canvas, "getArg", "1a,b", 2));
		assertEquals("", Phone.call(Phone.canvas, "getArg", "1a,b", 3));
		assertNull(Phone.call(Phone.canvas, "getArg", "1a,b", 4));
		assertNull(Phone.call(Phone.canvas, "getArg", "W", 1));
		assertEquals(12, Phone.call(Phone.canvas, "getIntArg", "1a,12", 2));
		// A non-numeric or missing field gives 0; booleans accept TRUE in any case and treat
		// anything else as false.
		assertEquals(0, Phone.call(Phone.canvas, "getIntArg", "1a,x", 2));
		assertEquals(0, Phone.call(Phone.canvas, "getIntArg", "1a", 3));
		assertEquals(true, Phone.call(Phone.canvas, "getBoolArg", "1a,TRUE", 2));
		assertEquals(false, Phone.call(Phone.canvas, "getBoolArg", "1a,yes", 2));
		assertEquals(false, Phone.call(Phone.canvas, "getBoolArg", "1a", 3));
	}
}
