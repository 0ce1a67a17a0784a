package net.cyrevex.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * GRF members looked up through a sealed index: each .idx must hash to the
 * digest the list gives, is then mapped read-only, and is searched by key
 * hash in O(log n). An entry is read in one positioned read, checked against
 * the sha256 its index record holds, decrypted by {@link GrfDes} and
 * inflated, with sizes bounded at every step.
 */
final class GrfIndex {

    /**
     * Header layout, little-endian: magic at 0, version at 4, GRF size at 8, record count at 16,
     * then fixed layout fields at 20 to 35. Records start at RECORDS_AT.
     */
    static final int MAGIC = 0x31584757; // "WGX1"
    /**
     * Each record is 64 bytes: key hash at 0, offset at 8, aligned size at 16, packed at 20, real
     * at 24, type at 28, flags at 29, and the entry's sha256 in bytes 32 to 63.
     */
    static final int RECORD = 64;
    static final int RECORDS_AT = 64;
    static final int FLAG_HEADER_ONLY = 1;

    /** The largest inflated member this reads. */
    static final int MAX_REAL = 128 << 20;
    /** The largest stored (aligned) size an entry may claim. */
    static final int MAX_ALIGNED = 256 << 20;
    /** An index file above this size is rejected before it is mapped. */
    static final long MAX_INDEX = 512L << 20;

    /**
     * Tables are searched in list order, so when two tables hold the same key hash the earlier GRF
     * wins.
     */
    private final List<Table> tables = new ArrayList<>();

    /**
     * Open each GRF with its index. Any mismatch throws {@link Tampered};
     * whatever was already opened is closed again first.
     */
    static GrfIndex open(List<File> grfs, List<File> idx, List<String> digests) throws IOException {
        GrfIndex out = new GrfIndex();
        try {
            // The three lists are read by position. A shorter idx or digests list throws
            // IndexOutOfBoundsException, and the catch below still closes what was opened.
            for (int i = 0; i < grfs.size(); i++) {
                Table table = load(grfs.get(i), idx.get(i), digests.get(i));
                // The GRF is opened only after its index passed every check; load() has already
                // closed the index file.
                table.raf = new RandomAccessFile(table.grf, "r");
                table.channel = table.raf.getChannel();
                out.tables.add(table);
            }
            return out;
        } catch (IOException | RuntimeException e) {
            out.close();
            throw e;
        }
    }

    /**
     * Close errors are swallowed so every table gets closed. Dropping idx releases this object's
     * reference to the map. Calling it twice is harmless because the list is cleared.
     */
    void close() {
        for (Table t : tables) {
            try {
                if (t.raf != null) t.raf.close();
            } catch (IOException ignore) {
            }
            t.idx = null;
        }
        tables.clear();
    }

    int size() {
        int n = 0;
        for (Table t : tables) n += t.count;
        return n;
    }

    /** A located record, read out of its table's mapped index. */
    static final class Entry {
        final Table t;
        final String grf;
        /** The record's base offset in the table's mapped index. */
        final int record;
        final long offset;
        final int aligned;
        final int packed;
        final int real;
        final int type;
        final boolean headerOnly;

        /**
         * Reads use absolute offsets, so the shared buffer's position is never touched.
         */
        Entry(Table t, int record) {
            this.t = t;
            this.grf = t.name;
            ByteBuffer idx = t.idx;
            this.record = record;
            this.offset = idx.getLong(record + 8);
            this.aligned = idx.getInt(record + 16);
            this.packed = idx.getInt(record + 20);
            this.real = idx.getInt(record + 24);
            this.type = idx.get(record + 28) & 255;
            this.headerOnly = (idx.get(record + 29) & FLAG_HEADER_ONLY) != 0;
        }
    }

    /**
     * A match is by 64-bit hash only; the key string itself is never compared. Returns null when
     * no table holds the hash.
     */
    Entry find(String key) {
        long want = hash(key);
        for (Table t : tables) {
            int record = find(t, want);
            if (record >= 0) return new Entry(t, record);
        }
        return null;
    }

    /** The shortcut for the loader: find + {@link #read}. */
    byte[] get(String key) throws IOException {
        Entry e = find(key);
        return e == null ? null : read(e);
    }

    /**
     * The records must be sorted by key hash as unsigned 64-bit values. Returns the record's byte
     * offset, or -1. With count 0, hi is -1 and the loop never runs.
     */
    private static int find(Table t, long want) {
        ByteBuffer idx = t.idx;
        int lo = 0, hi = t.count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // mid is below count, and load() caps the file at MAX_INDEX, so this offset fits in an
            // int.
            int at = RECORDS_AT + mid * RECORD;
            int cmp = Long.compareUnsigned(idx.getLong(at), want);
            if (cmp < 0) lo = mid + 1;
            else if (cmp > 0) hi = mid - 1;
            else return at;
        }
        return -1;
    }

    /** Decode one entry, start to finish: stored bytes → sha256 → decrypt → inflate. */
    byte[] read(Entry e) throws IOException {
        Table t = e.t;
        // Every size check comes before allocation. A record can therefore cost at most
        // MAX_ALIGNED (256 MiB) for the stored copy and MAX_REAL (128 MiB) for the output.
        if (e.aligned < 0 || e.aligned > MAX_ALIGNED
                || e.packed < 0 || e.packed > e.aligned
                || e.offset < 0 || e.offset + e.aligned > t.grfSize) {
            throw new Tampered(t.name, e.offset, e.aligned, "the index record is out of range");
        }
        if (e.real < 0 || e.real > MAX_REAL) {
            throw new DecodeFailed(t.name + ": an entry of " + e.real + " bytes is more than this reads");
        }
        byte[] stored = new byte[e.aligned];
        ByteBuffer got = ByteBuffer.wrap(stored);
        // Positioned reads leave the channel's own position alone. A short read continues from
        // where it stopped.
        while (got.hasRemaining()) {
            int read = t.channel.read(got, e.offset + got.position());
            if (read < 0) throw new Tampered(t.name, e.offset, e.aligned, "the file ends before the entry does");
        }
        byte[] want = new byte[32];
        // The duplicate has its own position. Only raw bytes are read from it, so its byte order
        // does not matter.
        ByteBuffer inIdx = t.idx.duplicate();
        ((Buffer) inIdx).position(e.record + 32);
        inIdx.get(want);
        // The comparison is constant-time. Decryption and inflation only ever see bytes that match
        // the index.
        if (!MessageDigest.isEqual(sha256(stored), want)) {
            throw new Tampered(t.name, e.offset, e.aligned, "not the bytes the index describes");
        }
        try {
            // type bits: 2 = mixed encryption, 4 = header-only DES, 1 alone = plain file
            if ((e.type & 2) != 0) {
                if (e.headerOnly) GrfDes.decodeHeader(stored, e.aligned);
                else GrfDes.decodeFull(stored, e.aligned, e.packed);
            } else if ((e.type & 4) != 0) {
                GrfDes.decodeHeader(stored, e.aligned);
            } else if (e.type != 1) {
                throw new DecodeFailed(t.name + ": entry type " + e.type + " is not read here");
            }
        } catch (RuntimeException ex) {
            // Decoder runtime errors are wrapped so callers only see IOException subclasses.
            throw new DecodeFailed(t.name + ": " + ex);
        }
        byte[] out = new byte[e.real];
        // An empty entry never creates an inflater.
        if (e.real == 0) return out;
        Inflater inflater = new Inflater();
        try {
            // Only the first packed bytes are fed to the inflater; the rest of the aligned block
            // is not.
            inflater.setInput(stored, 0, e.packed);
            int at = 0;
            while (at < e.real) {
                int n = inflater.inflate(out, at, e.real - at);
                if (n == 0) {
                    // A truncated or lying stream stops making progress; stop
                    // here and let the size check below report it.
                    if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()) break;
                }
                at += n;
            }
            if (at != e.real) {
                throw new DecodeFailed(t.name + ": the entry inflates to " + at + " bytes, not " + e.real);
            }
            return out;
        } catch (DataFormatException ex) {
            throw new DecodeFailed(t.name + ": the entry does not inflate (" + ex.getMessage() + ")");
        } finally {
            inflater.end();
        }
    }

    private static final class Table {
        String name;
        File grf;
        long grfSize;
        int count;
        ByteBuffer idx;
        RandomAccessFile raf;
        FileChannel channel;
    }

    /** The index and the bytes it is for do not agree. */
    static final class Tampered extends IOException {
        private static final long serialVersionUID = 1L;
        final String grf;
        final long offset;
        final int length;

        Tampered(String grf, long offset, int length, String detail) {
            super(grf + " @" + offset + "+" + length + ": " + detail);
            this.grf = grf;
            this.offset = offset;
            this.length = length;
        }
    }

    /** An entry that passed its hash check would not decode. */
    static final class DecodeFailed extends IOException {
        private static final long serialVersionUID = 1L;

        DecodeFailed(String detail) {
            super(detail);
        }
    }

    private static Table load(File grf, File indexFile, String digest) throws IOException {
        long length = indexFile.length();
        // The MAX_INDEX limit of 512 MiB keeps record offsets within an int and lets the heap
        // fallback cast length to int.
        if (!indexFile.isFile() || length < RECORDS_AT || length > MAX_INDEX) {
            throw new Tampered(indexFile.getName(), 0, (int) Math.min(length, Integer.MAX_VALUE),
                    "no usable index file");
        }
        // The index must hash to the digest the list gives before any of it is used.
        RandomAccessFile raf = new RandomAccessFile(indexFile, "r");
        ByteBuffer map;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] scratch = new byte[256 << 10];
            long seen = 0;
            // seen must equal the length taken before hashing, so a file that grew or shrank in
            // between is rejected.
            for (int read; (read = raf.read(scratch)) > 0; seen += read) {
                sha.update(scratch, 0, read);
            }
            if (seen != length) {
                throw new Tampered(indexFile.getName(), 0, (int) seen, "the index file changed while it was read");
            }
            // The digest from the list may be hex in either case.
            if (!GameFiles.hex(sha.digest()).equalsIgnoreCase(digest)) {
                throw new Tampered(indexFile.getName(), 0, (int) length, "the index is not the one the list describes");
            }
            try {
                map = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
            } catch (IOException | RuntimeException mapFailed) {
                // If mapping fails, the whole index is copied to the heap instead.
                byte[] copy = new byte[(int) length];
                raf.seek(0);
                raf.readFully(copy);
                map = ByteBuffer.wrap(copy);
            }
            // Every getInt and getLong below depends on this byte order.
            map.order(ByteOrder.LITTLE_ENDIAN);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            raf.close();
        }
        if (map.getInt(0) != MAGIC
                || map.getInt(4) != 1
                || map.getInt(20) != 32
                || map.getInt(24) != RECORDS_AT
                || map.getInt(28) != RECORD
                || map.getInt(32) != 1) {
            throw new Tampered(indexFile.getName(), 0, (int) length, "an index layout this app does not read");
        }
        long grfSize = map.getLong(8);
        int count = map.getInt(16);
        // The long product avoids int overflow. Example: count 3 needs a file of exactly 64 + 3 ×
        // 64 = 256 bytes.
        if (count < 0 || RECORDS_AT + count * (long) RECORD != length) {
            throw new Tampered(indexFile.getName(), 0, (int) length, "the index's count does not match its size");
        }
        // read() bounds entries by grfSize, so the GRF must have exactly that length now.
        if (!grf.isFile() || grf.length() != grfSize) {
            throw new Tampered(grf.getName(), 0, 0, "the GRF is not the size the index was made for");
        }
        Table t = new Table();
        t.name = grf.getName();
        t.grf = grf;
        t.grfSize = grfSize;
        t.count = count;
        t.idx = map;
        return t;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is required on every platform
        }
    }

    /** The lookup key: ASCII lowercase, forward slashes. */
    static String fkey(String path) {
        // Only ASCII A to Z is lowered, independent of locale; other characters pass through.
        // Example: "Data\Sprite\A.spr" becomes "data/sprite/a.spr".
        StringBuilder out = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch == '\\') ch = '/';
            else if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            out.append(ch);
        }
        return out.toString();
    }

    /** The index sort key: FNV-1a 64 over each char's low byte, then its high byte. */
    static long hash(String key) {
        // Each char feeds two bytes, low then high, which is FNV-1a over its UTF-16LE bytes. For
        // ASCII the high byte is 0. Products wrap modulo 2^64. An empty key returns the offset
        // basis. The index must be built with this same function.
        long h = -3750763034362895579L; // the FNV-1a 64 offset basis
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            h = ((h ^ (ch & 255)) * 1099511628211L) ^ (ch >>> 8);
            h = h * 1099511628211L;
        }
        return h;
    }
}
