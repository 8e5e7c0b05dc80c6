/*
 * Applies hand-built VCDIFF patches with Vcdiff.apply to an 11-byte source, HELLO WORLD, and
 * checks the decoded bytes or the message of each refused patch. window() builds one window and
 * Fixtures.patch wraps windows in a header, so single header bytes can be altered at fixed
 * offsets.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class VcdiffTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] WANTED = "HELLO !!!!!!!".getBytes(StandardCharsets.US_ASCII);

    private String apply(byte[] patch) throws IOException {
        File source = Fixtures.write(tmp.newFile(), "HELLO WORLD".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            Vcdiff.apply(in, new ByteArrayInputStream(patch), out, null);
        }
        return out.toString("US-ASCII");
    }

    /** COPY 5 from the source, ADD " ", RUN 3 x '!', then COPY 4 from one byte back. */
    private static byte[] window(byte[] checked) {
        // Traced: COPY 5 gives HELLO, ADD gives "HELLO ", RUN gives three !, and the overlapping
        // COPY 4 re-reads each ! it has just written, giving 13 bytes, HELLO !!!!!!!.
        return new Fixtures.Window().copy(0, 0, 5).add(new byte[] { ' ' }).run('!', 3).copy(1, 1, 4)
                .bytes(11, WANTED.length, checked);
    }

    private void refused(byte[] patch, String message) {
        try {
            apply(patch);
            fail(message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void addRunAndCopiesFromTheSourceAndOverlappingTheTargetBuildTheWindow() throws IOException {
        assertEquals("HELLO !!!!!!!", apply(Fixtures.patch(window(WANTED))));
        // Windows decode in order, and their targets are joined.
        assertEquals("HELLO !!!!!!!HELLO !!!!!!!", apply(Fixtures.patch(window(null), window(WANTED))));
    }

    @Test
    public void aChecksumMismatchIsRefused() {
        // The checksum is made from a target ending in ?, so it cannot match the decoded bytes.
        refused(Fixtures.patch(window("HELLO !!!!!!?".getBytes(StandardCharsets.US_ASCII))),
                "The patch doesn't match this disc.");
    }

    @Test
    public void unsupportedHeadersAreRefused() {
        byte[] good = Fixtures.patch(window(null));
        byte[] p = good.clone();
        // Index 0 is the first magic byte; index 4 is the header indicator, where 1 marks
        // secondary compression and 2 a custom code table.
        p[0] = 'P';
        refused(p, "This is not an xdelta / VCDIFF patch file.");
        p = good.clone();
        p[4] = 1;
        refused(p, "This patch uses secondary compression");
        p[4] = 2;
        refused(p, "This patch uses a custom code table");
        p = good.clone();
        // Index 5 is the window indicator, and 2 asks for copies from the target instead of the
        // source.
        p[5] = 2;
        refused(p, "This patch type (target windows) isn't supported.");
        p = good.clone();
        // This offset holds only while the source size, source position and the two lengths each
        // fit in one byte, which they do here because all are below 128.
        p[10] = 1;   // the delta indicator, after the source and the two lengths
        refused(p, "This patch uses compressed sections");
    }
}
