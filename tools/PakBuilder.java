import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds the game's archives: every sub-folder NAME of srcRoot becomes outDir/NAME.pak.
 * Run by the build as: java tools/PakBuilder.java srcRoot outDir
 *
 * Pak layout (ResourceBank.load): int total length, int index length, int entry count, then
 * the index (per entry a 4-byte size, the file name, '\r'), then the entries' data in index order.
 * Entries: ".i" images are copied; ".m" scene sources become scene records (see scene below);
 * every other file is text: a UTF-8 BOM, then the text with "\r\n" line endings.
 */
public class PakBuilder {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        File[] dirs = new File(args[0]).listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            Files.write(new File(out, dir.getName() + ".pak").toPath(), pak(dir));
        }
    }

    static byte[] pak(File dir) throws IOException {
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        // The game runs MISSIONX.s only from an index above 0, so it goes last.
        Arrays.sort(files, Comparator.comparing((File f) -> f.getName().equals("MISSIONX.s"))
                .thenComparing(File::getName));
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        for (File f : files) {
            String name = f.getName();
            byte[] bytes = name.endsWith(".i") ? Files.readAllBytes(f.toPath())
                    : name.endsWith(".m") ? scene(f) : text(f);
            // The index keeps sizes as a signed short, and a '\r' ends a name.
            check(bytes.length < 32768, f, "is 32768 bytes or more");
            check(name.matches("[\\x21-\\x7e]+"), f, "name is not plain ASCII");
            indexOut.writeInt(bytes.length);
            indexOut.write(name.getBytes(StandardCharsets.US_ASCII));
            indexOut.write('\r');
            data.write(bytes);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream pakOut = new DataOutputStream(pak);
        pakOut.writeInt(12 + index.size() + data.size());
        pakOut.writeInt(index.size());
        pakOut.writeInt(files.length);
        index.writeTo(pakOut);
        data.writeTo(pakOut);
        return pak.toByteArray();
    }

    static byte[] text(File f) throws IOException {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        s = "\uFEFF" + s.replace("\r\n", "\n").replace("\n", "\r\n");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Scene source: W H TW TH, W*H layer-0 values, W*H layer-1 values, then events "X Y NAME";
     * '#' comments to the end of a line. Record (GameCanvas.loadScene): bytes W H TW TH, per cell
     * its layer-0 and layer-1 bytes, an event count byte, per event a 2-byte tile index y*W+x,
     * a name length byte and the name.
     */
    static byte[] scene(File f) throws IOException {
        String src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        String[] t = src.replaceAll("#[^\n]*", " ").trim().split("\\s+");
        check(t.length >= 4, f, "has no header W H TW TH");
        int w = num(t, 0, 1, 127, f), h = num(t, 1, 1, 127, f), cells = w * h;
        num(t, 2, 1, 127, f);
        num(t, 3, 1, 127, f);
        int events = (t.length - 4 - 2 * cells) / 3;
        check(t.length >= 4 + 2 * cells && (t.length - 4 - 2 * cells) % 3 == 0, f,
                "needs W*H values for each layer and then events of three tokens");
        check(events <= 127, f, "has more than 127 events");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            out.write(Integer.parseInt(t[i]));
        }
        for (int i = 0; i < cells; i++) {
            out.write(num(t, 4 + i, -128, 127, f));
            out.write(num(t, 4 + cells + i, -128, 127, f));
        }
        out.write(events);
        for (int e = 4 + 2 * cells; e < t.length; e += 3) {
            int tile = num(t, e + 1, 0, h - 1, f) * w + num(t, e, 0, w - 1, f);
            byte[] name = t[e + 2].getBytes(StandardCharsets.UTF_8);
            check(name.length <= 127, f, "event name too long: " + t[e + 2]);
            out.write(tile >> 8);
            out.write(tile);
            out.write(name.length);
            out.write(name);
        }
        return out.toByteArray();
    }

    static int num(String[] t, int i, int min, int max, File f) {
        int v;
        try {
            v = Integer.parseInt(t[i]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(f + ": token " + (i + 1) + " '" + t[i] + "' is no number");
        }
        check(v >= min && v <= max, f, "token " + (i + 1) + " = " + v + " not in " + min + ".." + max);
        return v;
    }

    static void check(boolean ok, File f, String why) {
        if (!ok) {
            throw new IllegalArgumentException(f + ": " + why);
        }
    }
}
