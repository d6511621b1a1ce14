/*
 * Probes a fixed list of partition offsets for a volume header, reads the root directory table
 * into memory, and walks its binary tree of entries to turn a file name into a byte offset and
 * length. extract then streams that byte range to a file. open must succeed first, since it
 * supplies the partition base and root location that find and walk use for every later offset.
 * When no header or no matching entry is found, callers get null rather than an exception.
 */
package io.github.zaltelor.kfprecomp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads the GDFX filesystem on a raw Xbox 360 disc image: just enough to find
 * a file by name and copy it out. The filesystem header is looked for at each
 * of several partition offsets in turn.
 */
final class DiscReader {

    /**
     * Every sector number in the filesystem is multiplied by this to get a byte offset, and the
     * header sits 32 sectors past each partition base.
     */
    static final int SECTOR = 2048;

    /**
     * Tried in this order; the first offset whose header carries the magic string wins.
     */
    private static final long[] PARTITIONS =
            {0L, 64288L, 132608L, 34078720L, 265879552L};

    private static final String MAGIC = "MICROSOFT*XBOX*MEDIA";

    private final FileChannel mDisc;
    private final long mPartition;
    private final long mRootSector;
    private final int mRootSize;

    private DiscReader(FileChannel disc, long partition, long rootSector, int rootSize) {
        mDisc = disc;
        mPartition = partition;
        mRootSector = rootSector;
        mRootSize = rootSize;
    }

    /**
     * Reads 0x1C header bytes: 20 bytes of magic, then the root directory sector at 0x14 and its
     * size at 0x18. A short read or a mismatch moves on to the next partition, and null means none
     * matched. The channel is not closed here.
     */
    static DiscReader open(FileChannel disc) throws IOException {
        var header = ByteBuffer.allocate(0x1C).order(ByteOrder.LITTLE_ENDIAN);
        for (long partition : PARTITIONS) {
            header.clear();
            if (disc.read(header, partition + 32L * SECTOR) != header.capacity()) {
                continue;
            }
            if (!new String(header.array(), 0, 20, StandardCharsets.US_ASCII).equals(MAGIC)) {
                continue;
            }
            // Masked so a 32-bit sector above 0x7FFFFFFF stays positive instead of turning
            // negative.
            long rootSector = header.getInt(0x14) & 0xFFFFFFFFL;
            int rootSize = header.getInt(0x18);
            return new DiscReader(disc, partition, rootSector, rootSize);
        }
        return null;
    }

    /** Byte offset and size of a file on the disc. */
    static final class Entry {
        final long offset, size;

        Entry(long offset, long size) {
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Rejects a zero, negative or over-32 MiB root size before allocating a buffer of that size.
     */
    Entry find(String name) throws IOException {
        if (mRootSize <= 0 || mRootSize > 32 * 1024 * 1024) {
            return null;
        }
        var dir = ByteBuffer.allocate(mRootSize).order(ByteOrder.LITTLE_ENDIAN);
        // The whole root table is read at partition base plus sector times 2048; for example,
        // sector 34 at partition 0 is byte 69632.
        mDisc.read(dir, mPartition + mRootSector * SECTOR);
        return walk(dir, 0, name, 0);
    }

    /**
     * A node is 14 bytes (left and right child links, start sector, size, and a name length at
     * byte 13) followed by the name. Child links count 4-byte units, so link 3 means node offset
     * 12. Depth above 64 stops runaway or looping links.
     */
    private Entry walk(ByteBuffer dir, int nodeOffset, String name, int depth) {
        if (nodeOffset < 0 || nodeOffset + 14 > dir.capacity() || depth > 64) {
            return null;
        }
        int left = dir.getShort(nodeOffset) & 0xFFFF;
        int right = dir.getShort(nodeOffset + 2) & 0xFFFF;
        // All three fields set to all-ones bits mark the slot as unused.
        if (left == 0xFFFF && right == 0xFFFF && dir.getInt(nodeOffset + 4) == -1) {
            return null;   // empty entry
        }
        long sector = dir.getInt(nodeOffset + 4) & 0xFFFFFFFFL;
        long size = dir.getInt(nodeOffset + 8) & 0xFFFFFFFFL;
        int nameLength = dir.get(nodeOffset + 13) & 0xFF;
        if (nodeOffset + 14 + nameLength > dir.capacity()) {
            return null;
        }
        String entryName = new String(dir.array(), nodeOffset + 14, nameLength, StandardCharsets.US_ASCII);
        // Names match case-insensitively, and the returned offset already includes the partition
        // base.
        if (entryName.equalsIgnoreCase(name)) {
            return new Entry(mPartition + sector * SECTOR, size);
        }
        // Search the left subtree, then the right one.
        Entry found = left != 0 && left != 0xFFFF ? walk(dir, left * 4, name, depth + 1) : null;
        // Both 0 and 0xFFFF mean there is no child on that side.
        if (found == null && right != 0 && right != 0xFFFF) {
            found = walk(dir, right * 4, name, depth + 1);
        }
        return found;
    }

    /** Copies one file out of the disc image. */
    void extract(Entry entry, File output) throws IOException {
        // Copies in chunks of up to 1 MiB and limits each read so nothing past entry.size is read.
        // A read returning 0 or -1 before the size is reached throws, and the output file has
        // already been created or truncated by then.
        try (var out = new FileOutputStream(output)) {
            var buffer = ByteBuffer.allocate(1 << 20);
            long copied = 0;
            while (copied < entry.size) {
                buffer.clear();
                buffer.limit((int) Math.min(buffer.capacity(), entry.size - copied));
                int read = mDisc.read(buffer, entry.offset + copied);
                if (read <= 0) {
                    throw new IOException("the disc image ends early");
                }
                out.write(buffer.array(), 0, read);
                copied += read;
            }
        }
    }
}
