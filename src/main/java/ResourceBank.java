import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceBank
{
    private int indexLength;
    private int entryCount;
    private int totalLength;
    public byte[][] names;
    public int[] offsets;
    public short[] sizes;
    public byte[] data;
    
    public ResourceBank(final String name) {
        this.load(openStream(name));
    }
    
    public ResourceBank() {
    }
    
    /**
     * Removes every '/' and '.' so a resource path can serve as a record store name.
     */
    public static final String stripSeparators(String path) {
        String result = "";
        for (int i = 0; i < path.length(); ++i) {
            if (path.charAt(i) != '/' && path.charAt(i) != '.') {
                result = result + path.charAt(i);
            }
        }
        return result;
    }
    
    // Layout: total length, index length, entry count (4 bytes each), then the index, then the data.
    public final void load(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                // A read may give fewer bytes than asked for, so each field is read in full.
                final DataInputStream in = new DataInputStream(inputStream);
                final byte[] field = new byte[4];
                in.readFully(field);
                this.totalLength = GameCanvas.bytesToInt(field);
                in.readFully(field);
                this.indexLength = GameCanvas.bytesToInt(field);
                in.readFully(field);
                this.entryCount = GameCanvas.bytesToInt(field);
                final byte[] index = new byte[this.indexLength];
                in.readFully(index);
                this.parseIndex(index);
                // The 12 is the three 4-byte header fields, so a 1000-byte total with an 88-byte
                // index leaves 900 bytes of data.
                this.data = new byte[this.totalLength - this.indexLength - 12];
                in.readFully(this.data);
                inputStream.close();
                Runtime.getRuntime().gc();
            }
            catch (IOException ex) {}
        }
        Runtime.getRuntime().gc();
    }
    
    // Falls back to the record store named after the path when the resource is not in the jar.
    public static final InputStream openStream(final String name) {
        InputStream inputStream = null;
        int found;
        try {
            if ((inputStream = "o".getClass().getResourceAsStream(name)) != null) {
                found = 1;
            }
            else {
                found = 0;
            }
        }
        catch (Exception ex) {
            found = 0;
        }
        if (found == 0) {
            try {
                // The store name drops '/' and '.', so "/img/a.png" becomes "imgapng". Opening
                // with create set makes an empty store if none exists.
                final RecordStore store = RecordStore.openRecordStore(stripSeparators(name), true);
                // Only record 1 is read, and an empty store gives null.
                if (store.getNumRecords() > 0) {
                    inputStream = new ByteArrayInputStream(store.getRecord(1));
                    found = 1;
                }
                store.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
        }
        if (found != 0) {
            return inputStream;
        }
        return null;
    }
    
    /**
     * Returns null for an unknown name or data that does not decode as an image.
     */
    public final Image getImage(final String name) {
        final int index = this.indexOf(name);
        if (index == -1) {
            return null;
        }
        try {
            return Image.createImage(this.data, this.offsets[index], this.sizes[index]);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns null for an unknown name, as getImage does.
     */
    public final String getTextByName(final String name) {
        final int index = this.indexOf(name);
        if (index == -1) {
            return null;
        }
        return this.getText(index);
    }
    
    public final String getText(final int index) {
        return GameCanvas.decodeUtf8(this.data, this.offsets[index], this.sizes[index]);
    }
    
    /**
     * Scans in index order and returns the first match, or -1 for null or an unknown name.
     */
    public final int indexOf(final String name) {
        if (name == null) {
            return -1;
        }
        final byte[] bytes = name.getBytes();
        for (int i = 0; i < this.offsets.length; ++i) {
            if (this.matches(i, bytes)) {
                return i;
            }
        }
        return -1;
    }
    
    // Compares the entry name with the given bytes, ignoring the first byte of the latter.
    private boolean matches(final int index, final byte[] query) {
        // The query must be one byte longer than the name, so "/a" matches the entry "a".
        if (this.names[index].length != query.length - 1) {
            return false;
        }
        for (int i = 1; i < query.length; ++i) {
            if (this.names[index][i - 1] != query[i]) {
                return false;
            }
        }
        return true;
    }
    
    // Each index line is a 4-byte size followed by the entry name, separated by '\r'.
    private void parseIndex(final byte[] index) {
        this.names = new byte[this.entryCount][];
        this.offsets = new int[this.entryCount];
        this.sizes = new short[this.entryCount];
        int lineStart = 0;
        int entry = 0;
        int offset = 0;
        for (int i = 0; i < index.length; ++i) {
            // A line ends at a '\r' (13) or after the last byte, which then belongs to the name;
            // lines of four bytes or fewer carry no name and are not stored.
            final int end = (index[i] == 13) ? i : i + 1;
            if ((index[i] == 13 || i == index.length - 1) && end - lineStart - 4 > 0) {
                // The size is big-endian, and offsets are running sums, so sizes 10 and 20 give
                // offsets 0 and 10.
                this.sizes[entry] = (short)(index[lineStart] << 24 | index[lineStart + 1] << 16 | index[lineStart + 2] << 8 | (index[lineStart + 3] & 0xFF));
                this.offsets[entry] = offset;
                offset += this.sizes[entry];
                final int nameLength = end - lineStart - 4;
                this.names[entry] = new byte[nameLength];
                for (int j = 0; j < nameLength; ++j) {
                    this.names[entry][j] = index[lineStart + 4 + j];
                }
                lineStart = i + 1;
                ++entry;
            }
        }
        Runtime.getRuntime().gc();
    }
}
