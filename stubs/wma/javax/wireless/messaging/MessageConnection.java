/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface, which no registry serves: only the
 * members GameCanvas.sendSms calls. The emulator has no sms connection, so every premium SMS
 * fails and billing always answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
