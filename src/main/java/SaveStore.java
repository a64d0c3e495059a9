import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * A record store opened by name. Failures are swallowed: a store that cannot be opened reads as
 * empty and ignores writes. The "PAK" store keeps downloaded map paks, each record holding the
 * pak's name (writeUTF) followed by its bytes.
 */
public final class SaveStore
{
	private RecordStore store;

	/**
	 * Opens the store, creating it when it does not exist.
	 */
	public final void open(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception ex) {
			store = null;
		}
	}

	public final int getNumRecords() {
		try {
			return store.getNumRecords();
		} catch (Exception ex) {
			return 0;
		}
	}

	public final byte[] getRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception ex) {
			return null;
		}
	}

	public final void addRecord(byte[] data) {
		try {
			store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		store = null;
	}

	public static final void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	/**
	 * Gives the record as a stream, the form the static addRecord installs a kept pak from.
	 */
	public final DataInputStream readRecord(int id) {
		return new DataInputStream(new ByteArrayInputStream(getRecord(id)));
	}

	/**
	 * Installs a kept pak (its name, then its bytes) as record 1 of the store named after the pak,
	 * the store ResourceBank.openStream falls back to.
	 */
	public static final void addRecord(DataInputStream record) {
		try {
			String name = record.readUTF();
			byte[] data = new byte[record.available()];
			record.readFully(data);
			RecordStore rs = RecordStore.openRecordStore(ResourceBank.stripSeparators(name), true);

			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
