/*
 * Starts a new game, opens the exit form and waits for it to be displayed. It then fires the
 * canvas's rankCommand at it and expects the midlet's static instance and the canvas's bgmPlayer
 * to be null.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit form's rank sends a premium SMS, which the billing stand-in refuses, and quits. */
public class ExitFormTest {
	@Test
	public void rankFailsToSendAndQuits() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Phone.call(Phone.canvas, "showExitForm");
		Phone.waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form, 3000);
		// The form is read once, so the command goes to the same Displayable that the wait saw.
		Displayable form = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Phone.game("rankCommand"), form);
		assertNull(Phone.get(Phone.midlet.getClass(), "instance"));
		assertNull(Phone.game("bgmPlayer"));
	}
}
