/*
 * Drives one game, started once in the emulator, through the in-game tab menu, the system menu,
 * saving to the "S1" record store and continuing from the title. NAME_ASCENDING makes the four
 * tests run a to d on that same game, and each relies on what the earlier ones left: the wearable
 * piece from a_tabMenu, the items, level and position saved in b_save, and the title screen that
 * c_systemMenu returns to. Key codes follow the shown helpers: -7 opens or closes, -2 moves to the
 * next entry, -5 confirms and -6 opens the system menu (state 18); state 11 is walking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tab menu, the system menu, saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Shared by the tests; x and y hold the cell saved by b_save so that d_continue can compare
	 * the restored position with it.
	 */
	static Object player;
	static int x;
	static int y;

	@BeforeClass
	public static void start() throws Exception {
		// A null server writes no Resource-Server attribute into the JAD.
		Phone.start(null);
		Phone.newGame();
		player = Phone.game("player");
	}

	private static int p(String field) {
		return Phone.num("player." + field);
	}

	/**
	 * Opens the tab menu, steps down until the menu's selectedIndex equals index, confirms, and
	 * checks the resulting game state, so a wrong entry fails on the state rather than later.
	 */
	private static void tab(int index, int state) {
		Phone.press(-7);
		while (Phone.num("mainMenuForm.selectedIndex") != index) {
			Phone.press(-2);
		}
		Phone.press(-5);
		assertEquals(state, Phone.state());
	}

	/**
	 * Copies the whole off-screen map image as ARGB ints, row by row with a scan length of w, so
	 * two renders can be compared pixel for pixel.
	 */
	private static int[] mapPixels() {
		Object image = Phone.game("mapBuffer");
		int w = (Integer) Phone.call(image, "getWidth");
		int h = (Integer) Phone.call(image, "getHeight");
		int[] rgb = new int[w * h];
		Phone.call(image, "getRGB", rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	private static void close() {
		Phone.press(-7);
		assertEquals(11, Phone.state());
	}

	/** Tasks, status, items (use heals), equipment (wear; worn refused), arts. */
	@Test
	public void a_tabMenu() {
		Phone.press(-7);
		// Six tab entries; the first one, confirmed next, runs the "/ms.s" script in the dialog
		// state 12.
		assertEquals(6, ((String[]) Phone.game("mainMenuForm.items")).length);
		Phone.press(-5);
		Phone.waitFor(() -> Phone.state() == 12, 2000);
		assertEquals("/ms.s", Phone.game("currentScript"));
		Phone.idle();
		Phone.run("09,11");
		Phone.waitFor(() -> Phone.num("scriptState") == 5, 2000);
		Phone.press(-4, -5);
		Phone.idle();
		tab(1, 17);
		String[] status = (String[]) Phone.game("statusDialog.items");
		// The status dialog ends its money line with 800 and its hp line with 300/300.
		assertTrue(status[1].endsWith("800"));
		assertTrue(status[2].endsWith("300/300"));
		close();
		// With hp at 100 the single item heals 100, to 200, and is removed from the inventory.
		Phone.set(player, "hp", 100);
		tab(2, 24);
		assertEquals(1, ((String[]) Phone.game("itemMenu.items")).length);
		Phone.press(-5, -5);
		assertEquals(200, p("hp"));
		assertEquals(0, ((Vector<?>) Phone.game("inventory")).size());
		close();
		tab(3, 30);
		// Wearing the piece raises attack to 190 in weaponSlot 0; confirming it again only shows a
		// message and leaves attack and the menu state unchanged.
		Phone.press(-5, -5);
		assertEquals(190, p("attack"));
		assertEquals(0, Phone.num("weaponSlot"));
		Phone.press(-5);
		assertTrue((Boolean) Phone.game("messageActive"));
		assertEquals(190, p("attack"));
		assertEquals(30, Phone.state());
		close();
		tab(4, 28);
		assertEquals("\u653b:50 \u6cd5:-20", Phone.game("artInfoMenu.title"));
		close();
	}

	/** System menu entry 0 writes one record to "S1" in saveGame's field order; a failed save keeps it. */
	@Test
	public void b_save() throws Exception {
		Phone.set(player, "level", 3);
		// Moves the player, adds items 1 and 3 and sets a script's own variable "extra" to 5, so
		// the save must hold a variable beyond the starting ones.
		Phone.run("012,14", "P1", "P3", "7extra,5");
		Phone.waitFor(() -> Phone.num("scriptState") == 5, 2000);
		x = p("x");
		y = p("y");
		Phone.press(-6, -5);
		Phone.waitFor(() -> Phone.state() == 11, 3000);
		RecordStore rs = RecordStore.openRecordStore("S1", false);
		assertEquals(1, rs.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// Record layout as read here: a short variable count, 4 bytes per variable, map offsets X
		// and Y as shorts, the level as a short, one int not checked, then money as an int.
		int vars = in.readShort();
		assertEquals(((Vector<?>) Phone.game("variables")).size(), vars);
		in.skip(vars * 4);
		assertEquals(Phone.num("mapOffsetX"), in.readShort());
		assertEquals(Phone.num("mapOffsetY"), in.readShort());
		assertEquals(3, in.readShort());
		in.readInt();
		assertEquals(800, in.readInt());
		// A save that fails keeps the one before and shows no success.
		Object name = Phone.game("savedMapName");
		// With no map name the save fails: the game stays in the system menu (18) and "S1" still
		// holds the earlier single record.
		Phone.set(Phone.canvas, "savedMapName", null);
		Phone.press(-6, -5);
		assertEquals(18, Phone.state());
		rs = RecordStore.openRecordStore("S1", true);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		Phone.set(Phone.canvas, "savedMapName", name);
		Phone.press(-7);
	}

	/** Sound toggle kept in "ST", reachable as tab 5, back to the title. */
	@Test
	public void c_systemMenu() throws Exception {
		Phone.press(-6);
		assertEquals(18, Phone.state());
		// 400 and 300 are the MMAPI Player STARTED and PREFETCHED states, so the third system
		// entry stops the music.
		assertEquals(400, Phone.num("bgmPlayer.player.state"));
		Phone.press(-2, -2, -5);
		assertEquals(0, Phone.num("soundSwitch"));
		assertTrue(((String[]) Phone.game("optionMenu.items"))[2].endsWith("\u5173"));
		assertEquals(300, Phone.num("bgmPlayer.player.state"));
		close();
		tab(5, 18);
		Phone.press(-2, -5);
		Phone.waitFor(() -> Phone.state() == 101, 3000);
		RecordStore rs = RecordStore.openRecordStore("ST", false);
		// The toggled sound setting is kept as byte 1 of the "ST" record.
		assertEquals(0, rs.getRecord(1)[1]);
		rs.closeRecordStore();
	}

	/** Continue restores the save (one that holds a script's own variable too) and its view; without a save it starts a new game. */
	@Test
	public void d_continue() throws Exception {
		// Any key opens the title menu and its second entry continues.
		Phone.press(48, -2, -5);
		Phone.idle();
		assertEquals(800, p("money"));
		assertEquals(3, p("level"));
		assertEquals(190, p("attack"));
		// Items 1 and 3 come from b_save; the item from a_tabMenu was used up before saving.
		assertEquals("[1, 3]", Phone.game("inventory").toString());
		assertEquals(1, Phone.num("learnedArtCount"));
		assertEquals(0, ((byte[]) Phone.game("learnedArts"))[0]);
		assertEquals(1, Phone.num("equipmentCount"));
		assertEquals(2, ((byte[]) Phone.game("equipmentOwned"))[0]);
		assertEquals(0, Phone.num("weaponSlot"));
		assertEquals("/m1.pak", Phone.game("lastMapName"));
		assertEquals("/s1.s", Phone.game("sceneName"));
		assertEquals(x, p("x"));
		assertEquals(y, p("y"));
		// The view jumped from the scene's start to the saved one; the map shows what a full redraw does.
		Phone.sleep(300);
		int[] shown = mapPixels();
		Phone.set(Phone.canvas, "needsFullRedraw", true);
		Phone.waitFor(() -> !(Boolean) Phone.game("needsFullRedraw"), 2000);
		assertArrayEquals(mapPixels(), shown);
		// Without "S1", continuing starts a new game, shown by zero money and no learned art.
		RecordStore.deleteRecordStore("S1");
		Phone.press(-6, -2, -5);
		Phone.waitFor(() -> Phone.state() == 101, 3000);
		Phone.press(48, -2, -5);
		Phone.idle();
		assertEquals(0, p("money"));
		assertEquals(0, Phone.num("learnedArtCount"));
	}
}
