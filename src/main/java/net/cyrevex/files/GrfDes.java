/*
 * Decodes GRF entry data in place, eight bytes at a time. decodeHeader applies the block transform
 * to at most the first 20 whole blocks. decodeFull does the same, then transforms every cycle-th
 * later block and shuffles some of the remaining ones, with the cycle chosen from the decimal
 * length of the packed size. A trailing part shorter than eight bytes is never touched.
 */
package net.cyrevex.files;

/**
 * The DES variant GRF archives use for their entries: a block is the standard initial
 * permutation, one round with a zero subkey whose halves are not swapped, then the final
 * permutation. The round is its own inverse.
 */
final class GrfDes {
    /**
     * Positions count from 1 at the most significant bit, which is how permute reads them; FP
     * undoes IP.
     */
    private static final int[] IP = {
            58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
            62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
            57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
            61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7};
    private static final int[] FP = {
            40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
            38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
            36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
            34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25};
    /**
     * E widens 32 bits to 48 by repeating the edge bits of each 4-bit group; P reorders the 32
     * S-box output bits.
     */
    private static final int[] E = {
            32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
            16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1};
    private static final int[] P = {
            16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
            2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25};
    /**
     * Each box is 4 rows of 16 four-bit values stored row by row, so row r, column c sits at index
     * r*16+c.
     */
    private static final int[][] S = {
            {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
             0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
             4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
             15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
            {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
             3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
             0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
             13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
            {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
             13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
             13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
             1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
            {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
             13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
             10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
             3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
            {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
             14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
             4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
             11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
            {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
             10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
             9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
             4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
            {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
             13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
             1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
             6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
            {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
             1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
             7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
             2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}};

    private GrfDes() {}

    /** Decodes the first 20 whole blocks within {@code length} bytes. */
    static void decodeHeader(byte[] data, int length) {
        // Integer division drops a partial last block; e.g. length 100 gives 12 blocks, and all of
        // them are decoded because 12 is under 20.
        int blocks = length / 8;
        for (int i = 0; i < 20 && i < blocks; i++) block(data, i * 8);
    }

    /**
     * Decodes the first 20 blocks, then every cycle-th block, and de-shuffles each seventh of the
     * blocks in between; the cycle grows with the digits of the packed size.
     */
    static void decodeFull(byte[] data, int length, int packed) {
        // E.g. packed 12345 has 5 digits, so cycle is 14, and blocks 28, 42, 56 and onward in
        // steps of 14 get the block transform.
        int blocks = length / 8, cycle = cycle(packed);
        decodeHeader(data, length);
        // count numbers only the blocks that skip the block transform, from 0. A block is shuffled
        // when its count is a non-zero multiple of 7, so the 8th, 15th and 22nd such blocks are
        // shuffled and the others stay unchanged.
        for (int i = 20, count = 0; i < blocks; i++) {
            // With cycle 1 (a packed size of one or two characters) every block past the 20th gets
            // the block transform and none is shuffled.
            if (i % cycle == 0) {
                block(data, i * 8);
                continue;
            }
            if (count != 0 && count % 7 == 0) shuffle(data, i * 8);
            count++;
        }
    }

    /** Every cycle-th block past the 20th is decoded; the cycle grows with the packed size's digits. */
    static int cycle(int packed) {
        int digits = String.valueOf(packed).length();
        // 1-2 characters give 1; 3-4 give digits+1; 5-6 give digits+9; 7 or more give digits+15.
        // E.g. packed 1000000 has 7 digits and gives 22. A minus sign counts as a character.
        return digits < 3 ? 1 : digits < 5 ? digits + 1 : digits < 7 ? digits + 9 : digits + 15;
    }

    /**
     * The new positions 0..7 take old bytes 3, 4, 6, 0, 1, 2, 5 and a substituted byte 7. Copying
     * to a temporary array first keeps the reads from seeing bytes already written.
     */
    private static void shuffle(byte[] data, int at) {
        byte[] in = new byte[8];
        System.arraycopy(data, at, in, 0, 8);
        byte[] order = {in[3], in[4], in[6], in[0], in[1], in[2], in[5], substitute(in[7])};
        System.arraycopy(order, 0, data, at, 8);
    }

    /** Swaps the bytes of each of the seven pairs, both ways; keeps every other byte. */
    static byte substitute(byte value) {
        // No value appears in two pairs, so the first match is the only one, and applying
        // substitute twice gives back the original byte.
        int[][] pairs = {{0x00, 0x2B}, {0x01, 0x68}, {0x48, 0x77}, {0x60, 0xFF},
                {0x6C, 0x80}, {0xB9, 0xC0}, {0xEB, 0xFE}};
        // Masking to 0..255 lets the int pair values above 0x7F match bytes that Java holds as
        // negative.
        int b = value & 0xff;
        for (int[] pair : pairs) {
            if (b == pair[0]) return (byte) pair[1];
            if (b == pair[1]) return (byte) pair[0];
        }
        return value;
    }

    /**
     * Packs the eight bytes big-endian into a long and applies IP, then one round. The right half
     * is expanded to 48 bits, passed through the S-boxes as eight 6-bit groups, permuted with P
     * and XORed into the left half. The right half is kept, and the halves are joined without a
     * swap before FP. With no key XOR, the value XORed in depends only on the unchanged right
     * half, so running block twice restores the data.
     */
    private static void block(byte[] data, int at) {
        long bits = 0;
        for (int i = 0; i < 8; i++) bits = bits << 8 | (data[at + i] & 0xff);
        bits = permute(bits, 64, IP);
        long left = bits >>> 32, right = bits & 0xffffffffL;
        long expanded = permute(right, 32, E);
        long sboxed = 0;
        for (int box = 0; box < 8; box++) {
            // Box 0 takes the top six of the 48 bits (shift 42) and box 7 the lowest six (shift
            // 0).
            int six = (int) (expanded >>> (42 - box * 6)) & 0x3f;
            // The row is the outer two bits (bits 5 and 0) and the column the middle four; e.g.
            // six = 0b100011 gives row 3, column 1.
            int row = (six >> 4 & 2) | (six & 1);
            sboxed = sboxed << 4 | S[box][row * 16 + (six >> 1 & 0xf)];
        }
        left ^= permute(sboxed, 32, P);
        bits = permute(left << 32 | right, 64, FP);
        // Writes from the last byte back to the first, taking the low byte each time, which
        // restores big-endian order.
        for (int i = 7; i >= 0; i--, bits >>>= 8) data[at + i] = (byte) bits;
    }

    /** Output bit n (from the most significant, counting from 1) is input bit table[n]. */
    private static long permute(long in, int width, int[] table) {
        long out = 0;
        // For width 32, from = 1 reads the bit 31 places above the least significant; each table
        // entry appends one bit, so the output is as wide as the table is long.
        for (int from : table) out = out << 1 | (in >>> (width - from) & 1);
        return out;
    }
}
