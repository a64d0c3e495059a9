import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The item shop, the equipment shop and the paid packs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static Object player;
	static Vector<Object> inventory;

	@SuppressWarnings("unchecked")
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
		Phone.newGame();
		player = Phone.game("player");
		inventory = (Vector<Object>) Phone.game("inventory");
	}

	private static int money() {
		return Phone.num("player.money");
	}

	private static void check(int state, int money, int count) {
		assertEquals(state, Phone.state());
		assertEquals(money, money());
		assertEquals(count, inventory.size());
	}

	private static void talk(int x, int state) {
		Phone.run("0" + x + ",5");
		Phone.waitFor(() -> Phone.num("scriptState") == 5, 2000);
		Phone.press(-1, -5);
		Phone.waitFor(() -> Phone.state() == 12, 2000);
		while (Phone.state() == 12) {
			Phone.press(-5);
		}
		Phone.waitFor(() -> Phone.state() == state, 2000);
	}

	/** Buy (money checked, at most 30 items), sell at half price, empty list does nothing. */
	@Test
	public void a_itemShop() {
		Phone.set(player, "money", 40);
		talk(19, 20);
		Phone.press(-5);
		check(21, 40, 0);
		Phone.press(-5);
		assertEquals(23, Phone.state());
		Phone.press(-5);
		check(21, 10, 1);
		Phone.press(-5, -5);
		assertTrue((Boolean) Phone.game("messageActive"));
		check(21, 10, 1);
		Phone.press(-7, -2, -5);
		assertEquals(22, Phone.state());
		Phone.press(-5, -5);
		check(22, 25, 0);
		Phone.press(-5);
		check(22, 25, 0);
		Phone.press(-7, -1, -5);
		for (int i = 0; i < 30; i++) {
			inventory.addElement("0");
		}
		Phone.press(-5, -5);
		check(14, 25, 30);
		Phone.waitFor(() -> Phone.state() == 11, 2000);
	}

	/**
	 * The first 2 pieces, money checked, sold at half; the worn piece is refused. Piece 0
	 * is sold even when a script has just announced one (that one is put aside for the counts).
	 */
	@Test
	public void b_equipmentShop() {
		Phone.go("O0,true");
		Phone.set(Phone.canvas, "equipmentCount", (byte) 0);
		Phone.set(player, "money", 600);
		talk(22, 33);
		Phone.press(-5);
		assertEquals(2, ((String[]) Phone.game("buyEquipMenu.items")).length);
		Phone.press(-5, -5);
		Phone.press(-2, -5, -5);
		assertTrue((Boolean) Phone.game("messageActive"));
		assertEquals(100, money());
		assertEquals(1, Phone.num("equipmentCount"));
		Phone.set(player, "money", 1100);
		Phone.press(-5, -5);
		assertEquals(2, Phone.num("equipmentCount"));
		Phone.set(Phone.canvas, "weaponSlot", 1);
		Phone.press(-7, -2, -5);
		assertEquals(35, Phone.state());
		Phone.press(-5, -5);
		assertEquals(350, money());
		assertEquals(1, Phone.num("equipmentCount"));
		assertEquals(1, ((byte[]) Phone.game("equipmentOwned"))[0]);
		assertEquals(0, Phone.num("weaponSlot"));
		Phone.press(-5, -5);
		assertTrue((Boolean) Phone.game("messageActive"));
		assertEquals(350, money());
		assertEquals(1, Phone.num("equipmentCount"));
		Phone.press(-7, -7);
	}

	/** The pack's SMS goes unpaid through the billing stand-in, so nothing is added. */
	@Test
	public void c_paidPacks() {
		inventory.removeAllElements();
		talk(25, 38);
		Phone.press(-5);
		check(38, 350, 0);
	}
}
