import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes resource packs in the .pak format into target/test-packs, which Surefire
 * adds to the resources the game's own loaders find.
 */
final class Packs {
    /** Writes /name from pairs of entry name (without '/') and bytes. */
    static void write(String name, Object... entries) throws IOException {
        writePack(name, true, entries);
    }

    /** As write, but the last index record ends at the end of the index, with no 0x0D. */
    static void writeLastRecordOpen(String name, Object... entries) throws IOException {
        writePack(name, false, entries);
    }

    private static void writePack(String name, boolean closeLast, Object[] entries) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] bytes = (byte[]) entries[i + 1];
            new DataOutputStream(index).writeInt(bytes.length);
            index.write(((String) entries[i]).getBytes(StandardCharsets.US_ASCII));
            if (closeLast || i + 2 < entries.length) {
                index.write(0x0D);
            }
            data.write(bytes);
        }
        File dir = new File("target/test-packs");
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.writeInt(12 + index.size() + data.size());
            out.writeInt(index.size());
            out.writeInt(entries.length / 2);
            index.writeTo(out);
            data.writeTo(out);
        }
    }

    /** A text entry as the game stores it: UTF-8 after a byte order mark, lines ending in CR LF. */
    static byte[] text(String... lines) {
        StringBuilder s = new StringBuilder("\uFEFF");
        for (String line : lines) {
            s.append(line).append("\r\n");
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    private Packs() {
    }
}
