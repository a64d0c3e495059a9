import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite the way its players do, in MicroEmulator's Headless host (its MIDlet class
 * loader, an in-memory record store), presses keys as the phone sends them and reads the game's
 * own fields. The game's classes live in the emulator's class loader, so they are reached by name.
 */
public final class Phone {
	public static MIDlet midlet;
	public static Object canvas;

	/** Starts iApp; a non-null server becomes the JAD's Resource-Server attribute. */
	public static void start(String server) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File jad = File.createTempFile("test", ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Game,,iApp\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
			if (server != null) {
				out.write("Resource-Server: " + server + "\n");
			}
		}
		Headless.main(new String[] {"--propertiesjad", jad.getPath(), "iApp"});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet.getClass(), "canvas");
		waitFor(() -> state() == 101, 10000);
	}

	public static Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field of an object, or a static field when target is a Class; "a.b" walks fields. */
	public static Object get(Object target, String path) {
		for (String name : path.split("\\.")) {
			try {
				Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
				target = f.get(target instanceof Class ? null : target);
			} catch (Exception ex) {
				throw new AssertionError(path, ex);
			}
		}
		return target;
	}

	/** The game canvas's field, static or not; "a.b" walks fields. */
	public static Object game(String path) {
		return get(canvas, path);
	}

	public static int num(String path) {
		return ((Number) game(path)).intValue();
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
					.set(target instanceof Class ? null : target, value);
		} catch (Exception ex) {
			throw new AssertionError(name, ex);
		}
	}

	/** Calls the game's method of that name and number of arguments. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (Exception ex) {
						throw new AssertionError(name, ex);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Queues script lines as a loaded script and lets the game's own loop run them, one a frame. */
	@SuppressWarnings("unchecked")
	public static void run(String... lines) {
		java.util.Vector<Object> queue = (java.util.Vector<Object>) game("scriptLines");
		queue.removeAllElements();
		for (String line : lines) {
			queue.addElement(line);
		}
		set(canvas.getClass(), "scriptPos", 0);
		call(canvas, "setState", 3);
	}

	/** Runs the lines, then pages through what they show until the player walks again. */
	public static void go(String... lines) {
		run(lines);
		idle();
	}

	public static int state() {
		return num("gameState");
	}

	/** Presses and releases each key as the phone does, one frame apart. */
	public static void press(int... keys) {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			sleep(70);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			sleep(70);
		}
	}

	/** Holds a key down for a while. */
	public static void hold(int key, int millis) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(70);
	}

	public static void waitFor(BooleanSupplier condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; gameState " + state());
			}
			sleep(20);
		}
	}

	/** From the title screen into a new game, until the player walks on the first map. */
	public static void newGame() {
		press(-5);
		waitFor(() -> state() == 104, 2000);
		press(-5);
		idle();
	}

	/** Pages through dialogs until the script is idle and the player walks. */
	public static void idle() {
		long end = System.currentTimeMillis() + 30000;
		while (state() != 11 || num("scriptState") != 5) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not idle; gameState " + state());
			}
			if (state() == 12) {
				press(-5);
			}
			sleep(20);
		}
	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

}
