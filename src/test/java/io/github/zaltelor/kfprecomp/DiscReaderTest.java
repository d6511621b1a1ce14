/*
 * Tests DiscReader against small images that makeImage writes: a header, a root table and file
 * data placed at fixed sectors past a partition base. Each test opens the image through a
 * FileChannel, looks entries up with find and, where one is found, copies it out with extract; an
 * absent name, a blank image and an image cut short cover the null and failure paths.
 */
package io.github.zaltelor.kfprecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiscReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a GDFX image with its header at the given partition base and a root table in which
     * each file is the right child of the one before; file i lies at sector 40 + 16 i.
     */
    static File makeImage(File image, long partition, String[] names, byte[][] data)
            throws IOException {
        int sector = DiscReader.SECTOR;
        // 0x1C is 28 bytes: the 20-character magic string and two little-endian ints.
        ByteBuffer header = ByteBuffer.allocate(0x1C).order(ByteOrder.LITTLE_ENDIAN);
        header.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
        // The header holds the root table's sector, 34, and its size, one sector; flip limits the
        // write to those 28 bytes.
        header.putInt(34).putInt(sector).flip();
        ByteBuffer root = ByteBuffer.allocate(sector).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < names.length; i++) {
            boolean last = i == names.length - 1;
            // Each entry starts 64 bytes after the one before, so entry i sits at byte 64 i of the
            // root sector.
            root.position(64 * i);
            // Left child 0 and right child 16(i+1), read in four-byte units as 64(i+1), the byte
            // where the next entry starts; the last entry gets 0, ending the chain.
            root.putShort((short) 0).putShort((short) (last ? 0 : 16 * (i + 1)))
                    .putInt(40 + 16 * i).putInt(data[i].length).put((byte) 0)
                    .put((byte) names[i].length())
                    .put(names[i].getBytes(StandardCharsets.US_ASCII));
        }
        // Resets position to 0 and limit to capacity, so the whole sector, including the zero
        // bytes after the entries, is written.
        root.clear();
        try (FileChannel out = FileChannel.open(image.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            // Positional writes grow the file, and any gaps between them read as zeros.
            out.write(header, partition + 32L * sector);
            out.write(root, partition + 34L * sector);
            for (int i = 0; i < names.length; i++) {
                out.write(ByteBuffer.wrap(data[i]), partition + (40L + 16 * i) * sector);
            }
        }
        return image;
    }

    private static DiscReader open(File image) throws IOException {
        return DiscReader.open(FileChannel.open(image.toPath()));
    }

    @Test
    public void findsAFileByNameAtALaterPartitionAndExtractsIt() throws IOException {
        byte[] xex = "XEX2 game code".getBytes(StandardCharsets.US_ASCII);
        File image = makeImage(tmp.newFile(), 132608L, new String[]{"media", "default.xex"},
                new byte[][]{new byte[100], xex});
        DiscReader reader = open(image);
        DiscReader.Entry entry = reader.find("DEFAULT.XEX");
        // The second file is at sector 40 + 16 = 56 past the partition base, so its offset is
        // 132608 + 56 × SECTOR; the upper-case name also shows that lookup ignores case.
        assertEquals(132608L + 56L * DiscReader.SECTOR, entry.offset);
        File out = tmp.newFile();
        reader.extract(entry, out);
        assertArrayEquals(xex, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void missingFileOrHeaderGivesNull() throws IOException {
        File image = makeImage(tmp.newFile(), 0, new String[]{"media"}, new byte[][]{new byte[8]});
        assertNull(open(image).find("default.xex"));
        File blank = tmp.newFile();
        // 300 KiB of zeros contains no header at any offset the reader checks, so open returns
        // null rather than throwing.
        Files.write(blank.toPath(), new byte[300 * 1024]);
        assertNull(open(blank));
    }

    @Test
    public void imageThatEndsEarlyFailsTheExtract() throws IOException {
        File image = makeImage(tmp.newFile(), 0, new String[]{"default.xex"},
                new byte[][]{new byte[4096]});
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // Cuts the last 1000 of the file's 4096 data bytes; the root table stays intact, so
            // find still succeeds and only extract fails.
            file.setLength(file.length() - 1000);
        }
        DiscReader reader = open(image);
        DiscReader.Entry entry = reader.find("default.xex");
        assertNotNull(entry);
        IOException e = assertThrows(IOException.class, () -> reader.extract(entry, tmp.newFile()));
        assertEquals("the disc image ends early", e.getMessage());
    }
}
