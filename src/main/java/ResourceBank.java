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
    public byte[][] entries;
    public int[] offsets;
    public short[] widths;
    public byte[] data;
    
    public ResourceBank(final String name) {
        this.load(openStream(name));
    }
    
    public ResourceBank() {
    }
    
    /**
     * Removes every '/' and '.' so a resource path can serve as a record store name.
     */
    public static final String stripSeparators(String s) {
        String string = "";
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != '/' && s.charAt(i) != '.') {
                string = string + s.charAt(i);
            }
        }
        s = string;
        return s;
    }
    
    // Layout: total length, index length, entry count (4 bytes each), then the index, then the data.
    public final void load(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                // A read may give fewer bytes than asked for, so each field is read in full.
                final DataInputStream dataInputStream = new DataInputStream(inputStream);
                final byte[] array = new byte[4];
                dataInputStream.readFully(array);
                this.totalLength = GameCanvas.bytesToInt(array);
                dataInputStream.readFully(array);
                this.indexLength = GameCanvas.bytesToInt(array);
                dataInputStream.readFully(array);
                this.entryCount = GameCanvas.bytesToInt(array);
                final byte[] array2 = new byte[this.indexLength];
                dataInputStream.readFully(array2);
                this.parseIndex(array2);
                // The 12 is the three 4-byte header fields, so a 1000-byte total with an 88-byte
                // index leaves 900 bytes of data.
                this.data = new byte[this.totalLength - this.indexLength - 12];
                dataInputStream.readFully(this.data);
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
        int n;
        try {
            if ((inputStream = "o".getClass().getResourceAsStream(name)) != null) {
                n = 1;
            }
            else {
                n = 0;
            }
        }
        catch (Exception ex) {
            n = 0;
        }
        if (n == 0) {
            try {
                // The store name drops '/' and '.', so "/img/a.png" becomes "imgapng". Opening
                // with create set makes an empty store if none exists.
                final RecordStore openRecordStore = RecordStore.openRecordStore(stripSeparators(name), true);
                // Only record 1 is read, and an empty store gives null.
                if (openRecordStore.getNumRecords() > 0) {
                    inputStream = new ByteArrayInputStream(openRecordStore.getRecord(1));
                    n = 1;
                }
                openRecordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
        }
        if (n != 0) {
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
            return Image.createImage(this.data, this.offsets[index], this.widths[index]);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns null for an unknown name, as getImage does.
     */
    public final String getTextByName(final String s) {
        final int index = this.indexOf(s);
        if (index == -1) {
            return null;
        }
        return this.getText(index);
    }
    
    public final String getText(final int n) {
        return GameCanvas.decodeUtf8(this.data, this.offsets[n], this.widths[n]);
    }
    
    /**
     * Scans in index order and returns the first match, or -1 for null or an unknown name.
     */
    public final int indexOf(final String s) {
        if (s == null) {
            return -1;
        }
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < this.offsets.length; ++i) {
            if (this.matches(i, bytes)) {
                return i;
            }
        }
        return -1;
    }
    
    // Compares the entry name with the given bytes, ignoring the first byte of the latter.
    private boolean matches(final int n, final byte[] array) {
        boolean b = false;
        // The query must be one byte longer than the name, so "/a" matches the entry "a".
        if (this.entries[n].length != array.length - 1) {
            return b;
        }
        b = true;
        for (int i = 1; i < array.length; ++i) {
            if (this.entries[n][i - 1] != array[i]) {
                return false;
            }
        }
        return b;
    }
    
    // Each index line is a 4-byte size followed by the entry name, separated by '\r'.
    private void parseIndex(final byte[] array) {
        this.entries = new byte[this.entryCount][];
        this.offsets = new int[this.entryCount];
        this.widths = new short[this.entryCount];
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < array.length; ++i) {
            // A line ends at a '\r' (13) or after the last byte, which then belongs to the name;
            // lines of four bytes or fewer carry no name and are not stored.
            final int end = (array[i] == 13) ? i : i + 1;
            if ((array[i] == 13 || i == array.length - 1) && end - n - 4 > 0) {
                // The size is big-endian, and offsets are running sums, so sizes 10 and 20 give
                // offsets 0 and 10.
                this.widths[n2] = (short)(array[n] << 24 | array[n + 1] << 16 | array[n + 2] << 8 | (array[n + 3] & 0xFF));
                this.offsets[n2] = n3;
                n3 += this.widths[n2];
                final int n4 = end - n - 4;
                this.entries[n2] = new byte[n4];
                for (int j = 0; j < n4; ++j) {
                    this.entries[n2][j] = array[n + 4 + j];
                }
                n = i + 1;
                ++n2;
            }
        }
        Runtime.getRuntime().gc();
    }
}
