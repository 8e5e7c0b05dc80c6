/*
 * Rebuilds a target file from a source file and a VCDIFF delta, one window at a time. apply checks
 * the header and then handles each window in turn. For each window it reads the addressed source
 * segment into memory, then the data, instruction and address sections, and decodes the
 * instructions through the fixed 256-entry TABLE into a target buffer. COPY addresses are resolved
 * with near and same caches that are cleared for every window. Each finished window is checked
 * against its optional Adler-32 sum, written to out, and reported to prog as a running byte total.
 */
package org.libsdl.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Adler32;

/**
 * Streaming VCDIFF decoder for xdelta patches that use the default code table and
 * no secondary compression: copy from the source, add inline data, run bytes, and
 * verify each window's Adler-32 checksum when present.
 *
 * <p>The patch is read as it streams, the source is random-access (copies seek into
 * it), and each decoded window is written straight to the output.
 */
final class Vcdiff
{
    private Vcdiff() {}

    /**
     * NOOP is 0, so the all-zero second half of a single-instruction table entry is skipped.
     */
    private static final int NOOP = 0, ADD = 1, RUN = 2, COPY = 3;

    /** The default code table. */
    private static final int[][] TABLE = table();

    /**
     * Each entry holds two instructions as {type, size, mode}. This order yields exactly 256
     * entries: 1 RUN, 18 ADD (1-18), 144 COPY (9 modes times 16 sizes, 19-162), 84 ADD-then-COPY
     * pairs (163-246) and 9 COPY-then-ADD pairs (247-255).
     */
    private static int[][] table()
    {
        int[][] t = new int[256][];
        int i = 0;
        t[i++] = new int[]{RUN, 0, 0, 0, 0, 0};
        for (int s = 0; s < 18; s++) t[i++] = new int[]{ADD, s, 0, 0, 0, 0};
        for (int m = 0; m < 9; m++)
        {
            t[i++] = new int[]{COPY, 0, m, 0, 0, 0};
            for (int s = 4; s < 19; s++) t[i++] = new int[]{COPY, s, m, 0, 0, 0};
        }
        for (int m = 0; m < 6; m++)
            for (int s = 1; s < 5; s++)
                for (int a = 4; a < 7; a++) t[i++] = new int[]{ADD, s, 0, COPY, a, m};
        for (int m = 6; m < 9; m++)
            for (int s = 1; s < 5; s++)
                t[i++] = new int[]{ADD, s, 0, COPY, 4, m};
        for (int m = 0; m < 9; m++) t[i++] = new int[]{COPY, 4, m, ADD, 1, 0};
        return t;
    }

    /**
     * Reads a big-endian base-128 number in which every byte but the last has its high bit set;
     * for example 0x81 0x05 gives (1 << 7) | 5 = 133.
     */
    private static long varint(DataInputStream in) throws IOException
    {
        long n = 0;
        for (int k = 0; k < 10; k++)
        {
            int c = in.readUnsignedByte();
            n = (n << 7) | (c & 0x7F);
            if (c < 0x80) return n;
        }
        throw new IOException("Damaged patch (bad number)");
    }

    /**
     * Narrows a decoded count to an array length, rejecting negatives and anything above
     * Integer.MAX_VALUE.
     */
    private static int size(long n) throws IOException
    {
        if (n < 0 || n > Integer.MAX_VALUE) throw new IOException("Damaged patch (bad size)");
        return (int) n;
    }

    /**
     * Reads the same encoding from an in-memory section. pos is a one-element array so the
     * caller's cursor advances, and end stops the read at the section boundary instead of running
     * into the next section.
     */
    private static int varint(byte[] buf, int[] pos, int end) throws IOException
    {
        long n = 0;
        while (pos[0] < end)
        {
            int c = buf[pos[0]++] & 0xFF;
            n = (n << 7) | (c & 0x7F);
            if (n > Integer.MAX_VALUE) throw new IOException("Damaged patch (bad number)");
            if (c < 0x80) return (int) n;
        }
        throw new IOException("Damaged patch (section ends early)");
    }

    /**
     * Receives the cumulative number of target bytes written after each window.
     */
    interface Progress { void update(long done); }

    static void apply(RandomAccessFile src, InputStream patchIn, OutputStream out, Progress prog) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(patchIn, 1 << 20));
        if (in.readUnsignedByte() != 0xD6 || in.readUnsignedByte() != 0xC3 ||
                in.readUnsignedByte() != 0xC4 || in.readUnsignedByte() != 0)
            throw new IOException("This is not an xdelta / VCDIFF patch file.");
        // Indicator bits: 1 is a secondary compressor, 2 is code table data, and 4 is an
        // application header, which is only skipped.
        int ind = in.readUnsignedByte();
        if ((ind & 1) != 0) throw new IOException("This patch uses secondary compression, which isn't supported. Use the original Premium Deluxe .xdelta.");
        if ((ind & 2) != 0) throw new IOException("This patch uses a custom code table, which isn't supported.");
        if ((ind & 4) != 0) in.skipBytes(size(varint(in))); // appheader

        // These buffers are reused across windows and only grow, so only the first srcSeg,
        // dataLen, instLen, addrLen or targetW bytes are meaningful for the current window.
        byte[] win = new byte[0], target = new byte[0], data = new byte[0], inst = new byte[0], addr = new byte[0];
        long written = 0;
        int[] near = new int[4];
        int[] same = new int[3 * 256];
        Adler32 adler = new Adler32();

        while (true)
        {
            int wi;
            try
            {
                // End of stream here, between windows, is the normal finish; running out inside a
                // window throws EOFException from the later reads instead.
                wi = in.readUnsignedByte();
            }
            catch (EOFException end)
            {
                // No more windows.
                return;
            }
            int srcSeg = 0;
            long srcPos = 0;
            // Without bit 1, srcSeg stays 0 and every COPY must address bytes already decoded into
            // the target.
            if ((wi & (1 | 2)) != 0)
            {
                if ((wi & 2) != 0) throw new IOException("This patch type (target windows) isn't supported.");
                srcSeg = size(varint(in)); srcPos = varint(in);
                // Written as a subtraction so srcPos + srcSeg cannot overflow; with a 100-byte
                // source and srcSeg 40, srcPos may be 0 to 60.
                if (srcPos < 0 || srcPos > src.length() - srcSeg)
                    throw new IOException("Damaged patch (source out of range)");
                if (win.length < srcSeg) win = new byte[srcSeg];
                src.seek(srcPos);
                src.readFully(win, 0, srcSeg);
            }
            varint(in); // delta encoding length
            int targetW = size(varint(in));
            // COPY addresses span the source segment followed by the target window, so their
            // combined length must fit in an int.
            if ((long) srcSeg + targetW > Integer.MAX_VALUE) throw new IOException("Damaged patch (bad size)");
            if (in.readUnsignedByte() != 0) throw new IOException("This patch uses compressed sections, which aren't supported.");
            int dataLen = size(varint(in)), instLen = size(varint(in)), addrLen = size(varint(in));
            long cksum = -1;
            if ((wi & 4) != 0) cksum = in.readInt() & 0xFFFFFFFFL;

            if (data.length < dataLen) data = new byte[dataLen];
            if (inst.length < instLen) inst = new byte[instLen];
            if (addr.length < addrLen) addr = new byte[addrLen];
            if (target.length < targetW) target = new byte[targetW];
            in.readFully(data, 0, dataLen);
            in.readFully(inst, 0, instLen);
            in.readFully(addr, 0, addrLen);

            // t is the write position in target, dp the read position in data, and nextNear the
            // near-cache slot the next COPY address replaces.
            int t = 0, dp = 0, nextNear = 0;
            int[] ip = new int[]{0}, addrPos = new int[]{0};
            // The caches start empty in each window because COPY addresses are relative to the
            // current window.
            java.util.Arrays.fill(near, 0); java.util.Arrays.fill(same, 0);

            while (ip[0] < instLen)
            {
                int[] e = TABLE[inst[ip[0]++] & 0xFF];
                for (int half = 0; half < 2; half++)
                {
                    int type = e[half * 3], size = e[half * 3 + 1], mode = e[half * 3 + 2];
                    if (type == NOOP) continue;
                    // A table size of 0 means an explicit size follows in the instruction section.
                    if (size == 0) size = varint(inst, ip, instLen);
                    if (size > targetW - t) throw new IOException("Damaged patch (window overflow)");
                    if (type == ADD)
                    {
                        if (size > dataLen - dp) throw new IOException("Damaged patch (section ends early)");
                        System.arraycopy(data, dp, target, t, size);
                        dp += size; t += size;
                    }
                    else if (type == RUN)
                    {
                        if (dp >= dataLen) throw new IOException("Damaged patch (section ends early)");
                        byte b = data[dp++];
                        Arrays.fill(target, t, t + size, b);
                        t += size;
                    }
                    else // COPY
                    {
                        // Addresses count the source segment first and then the target, so with
                        // srcSeg 100 and t 20, here is 120. Mode 0 is absolute, mode 1 counts back
                        // from here, modes 2-5 add to a near-cache entry, and modes 6-8 use one
                        // address byte to index a 256-slot bank of the same cache.
                        int here = srcSeg + t, copyAddr;
                        if (mode == 0) copyAddr = varint(addr, addrPos, addrLen);
                        else if (mode == 1) copyAddr = here - varint(addr, addrPos, addrLen);
                        else if (mode < 6) copyAddr = near[mode - 2] + varint(addr, addrPos, addrLen);
                        else
                        {
                            if (addrPos[0] >= addrLen) throw new IOException("Damaged patch (section ends early)");
                            copyAddr = same[(mode - 6) * 256 + (addr[addrPos[0]++] & 0xFF)];
                        }
                        // Only bytes already available may be copied, so the address must lie
                        // below here.
                        if (copyAddr < 0 || copyAddr >= here) throw new IOException("Damaged patch (bad copy address)");

                        // Every COPY updates both caches in the same way, so later near and same
                        // modes resolve to the addresses they were encoded against.
                        near[nextNear] = copyAddr; nextNear = (nextNear + 1) & 3;
                        same[copyAddr % (3 * 256)] = copyAddr;

                        if (copyAddr + size <= srcSeg)
                        {
                            System.arraycopy(win, copyAddr, target, t, size);
                            t += size;
                        }
                        else // reaches past the source segment into the target decoded so far
                        {
                            // The copy goes byte by byte so it may read bytes it has just written:
                            // with srcSeg 0, t 2 and copyAddr 0, a size of 6 repeats the first two
                            // target bytes three times.
                            for (int k = 0; k < size; k++, t++)
                            {
                                int q = copyAddr + k;
                                target[t] = (q < srcSeg) ? win[q] : target[q - srcSeg];
                            }
                        }
                    }
                }
            }
            // The decoded instructions must fill the target window exactly.
            if (t != targetW) throw new IOException("Damaged patch (short window)");
            // A cksum of -1 means the window carries no checksum; a read checksum is masked to 0
            // through 2^32 - 1, so it is never negative.
            if (cksum >= 0)
            {
                adler.reset(); adler.update(target, 0, targetW);
                if (adler.getValue() != cksum) throw new IOException(
                        "The patch doesn't match this disc. Use an unmodified USA (GLME01) copy of Luigi's Mansion.");
            }
            // Only a window that has been fully decoded and checked is written, so out never
            // receives a partially decoded window.
            out.write(target, 0, targetW);
            written += targetW;
            if (prog != null) prog.update(written);
        }
    }
}
