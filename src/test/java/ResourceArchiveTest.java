/*
 * Builds pack files once with the Packs helper, from a bundled PNG and fixed byte arrays, and
 * opens them with ResourceArchive. The tests look entries up by name, read them back as bytes,
 * images and text, and check what unknown names give.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The pack reader: its index, images, plain and LZSS-packed data, UTF-8 text, and unknown names. */
public class ResourceArchiveTest {
    /**
     * Its length is 13, the byte value of a carriage return, so its length field in the index
     * holds that byte; this is the case the first test names.
     */
    static final byte[] THIRTEEN = "thirteen byte".getBytes(StandardCharsets.US_ASCII);
    // Marker, then one flag byte (three literals, then a reference), "abc", and a reference to
    // the window position 0xFEE where writing began, copying six bytes.
    static final byte[] PACKED = { 10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
    /**
     * It shares the first three marker bytes with PACKED but not the fourth, so the reader must
     * return it unchanged.
     */
    static final byte[] OTHER_MARKER = { 10, 11, 12, 46, 1, 2 };
    static ResourceArchive pack;

    @BeforeClass
    public static void writePack() throws Exception {
        Phone.launch();
        byte[] png;
        // "o".getClass() is String.class, and the leading slash resolves m.png from the classpath
        // root.
        try (InputStream in = "o".getClass().getResourceAsStream("/m.png")) {
            png = in.readAllBytes();
        }
        Packs.write("r.pak", "m.png", png, "d.bin", THIRTEEN, "p.bin", PACKED, "o.bin", OTHER_MARKER, "s.txt", Packs.text("中文 text"));
        pack = new ResourceArchive("/r.pak", true);
    }

    @Test
    public void indexFindsEveryEntryEvenWithACarriageReturnInALength() {
        assertEquals(0, pack.indexOf("/m.png"));
        assertEquals(1, pack.indexOf("/d.bin"));
        assertEquals(4, pack.indexOf("/s.txt"));
        assertEquals(13, THIRTEEN.length);
        assertArrayEquals(THIRTEEN, pack.getData("/d.bin"));
    }

    @Test
    public void aPackOf32KbOrMoreWhoseLastRecordIsOpen() throws Exception {
        // Two 20000-byte entries put d.bin past offset 40000, beyond the 32767 a signed 16-bit
        // value holds, and d.bin is the last record.
        Packs.writeLastRecordOpen("big.pak", "a.bin", new byte[20000], "b.bin", new byte[20000], "d.bin", THIRTEEN);
        ResourceArchive big = new ResourceArchive("/big.pak", true);
        assertEquals(2, big.indexOf("/d.bin"));
        assertArrayEquals(THIRTEEN, big.getData("/d.bin"));
    }

    @Test
    public void imagesAndTextDecode() {
        Image image = pack.getImage("/m.png");
        assertEquals(128, image.getWidth());
        assertEquals(116, image.getHeight());
        // The expected text ends in \r\n after the text given to Packs.text, and its Chinese
        // characters need a multi-byte UTF-8 decode.
        assertEquals("中文 text\r\n", pack.getString("/s.txt"));
    }

    @Test
    public void onlyThePlainMarkerIsUnpacked() {
        // PACKED's flag 0x07 gives three literals, abc. The reference pairs 0xEE with the high
        // nibble of 0xF3 for position 0xFEE, and takes the low nibble 3 plus 3 for length 6. Since
        // only three bytes were written, the copy overlaps itself and yields abcabcabc.
        assertArrayEquals("abcabcabc".getBytes(StandardCharsets.US_ASCII), pack.getData("/p.bin"));
        assertArrayEquals(OTHER_MARKER, pack.getData("/o.bin"));
    }

    @Test
    public void unknownNames() {
        assertEquals(-1, pack.indexOf("/none"));
        assertNull(pack.getImage("/none"));
        // A miss gives -1 from indexOf and null from getImage, but getData and getString throw, so
        // callers of those two must check indexOf first.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> pack.getData("/none"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> pack.getString("/none"));
    }
}
