/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface, which no registry serves: only the
 * members GameCanvas.sendSms calls. The emulator has no sms connection, so every premium SMS
 * fails and billing always answers unpaid.
 */
package javax.wireless.messaging;

public interface Message
{
	void setAddress(String address);
}
