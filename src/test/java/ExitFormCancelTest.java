/*
 * Starts the game without a new game, opens the exit form through the canvas and waits until the
 * display shows a Form. It then fires the canvas's cancelCommand at that form and expects the
 * midlet's static instance to be cleared.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Cancel on the exit form quits. */
public class ExitFormCancelTest {
	@Test
	public void cancelQuits() throws Exception {
		Phone.start(null);
		Phone.call(Phone.canvas, "showExitForm");
		Phone.waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form, 3000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Phone.game("cancelCommand"),
				MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		assertNull(Phone.get(Phone.midlet.getClass(), "instance"));
	}
}
