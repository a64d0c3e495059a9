import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads a map pak from the game's resource server in a thread of its own. The pak is kept in
 * the "PAK" record store and installed where ResourceBank.openStream finds it, and then the
 * canvas opens the map again. Progress and errors are shown through the canvas's msgText. The
 * JAD attribute Resource-Server, when set, replaces the server address in the URL.
 */
public final class HttpLoader implements Runnable
{
	private GameCanvas listener;
	private String url;

	public final void setListener(GameCanvas canvas) {
		listener = canvas;
	}

	public final void load(String address) {
		String server = iApp.instance.getAppProperty("Resource-Server");

		if (server != null && address.indexOf("/res/") > 0) {
			address = server + address.substring(address.indexOf("/res/"));
		}

		url = address;
		listener.msgText = "\u6b63\u5728\u4e0b\u8f7d\u5730\u56fe...";
		new Thread(this).start();
	}

	public final void run() {
		String name = url.substring(url.indexOf('?') + 1);
		HttpConnection connection = null;

		try {
			connection = (HttpConnection) Connector.open(url);

			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}

			InputStream in = connection.openInputStream();
			ByteArrayOutputStream pak = new ByteArrayOutputStream();
			long length = connection.getLength();
			byte[] buffer = new byte[1024];
			int n;

			while ((n = in.read(buffer)) > 0) {
				pak.write(buffer, 0, n);

				if (length > 0) {
					listener.msgText = "\u6b63\u5728\u4e0b\u8f7d\u5730\u56fe " + pak.size() * 100 / length + "%";
				}
			}
			in.close();

			ByteArrayOutputStream record = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(record);
			out.writeUTF(name);
			out.write(pak.toByteArray());

			byte[] kept = record.toByteArray();
			SaveStore store = new SaveStore();
			store.open("PAK");
			store.addRecord(kept);
			store.close();
			SaveStore.addRecord(new DataInputStream(new ByteArrayInputStream(kept)));
		} catch (Exception ex) {
			listener.msgText = "\u4e0b\u8f7d\u5931\u8d25\uff1a" + ex.getMessage();
			return;
		} finally {
			try {
				connection.close();
			} catch (Exception ex) {
			}
		}

		listener.loadMapByName(listener.currentUrl);
	}
}
