/*
 * Exercises DiscInstaller's disc check and its install from a stream, using small disc images
 * built by Fixtures.discBytes and files in a JUnit temporary folder. check takes a file and its
 * length and returns null for an accepted disc, or else the refusal message. install copies a
 * stream into a folder and throws an IOException carrying that same kind of message. The tests pin
 * each refusal text, show that a wrong disc is refused from its first bytes, and show that only a
 * complete copy replaces the disc images already in the folder.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DiscInstallerTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so files never carry over
     * from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the bytes to a new temporary file and checks that file with its real length, so a
     * null result means the disc was accepted.
     */
    private String check(byte[] disc) throws IOException {
        File f = Fixtures.write(tmp.newFile(), disc);
        return DiscInstaller.check(f, f.length());
    }

    @Test
    public void checkRefusesEveryWrongFileWithItsOwnMessage() throws IOException {
        assertNull(check(Fixtures.discBytes("GLME01", 0)));
        // An image of 0x400 bytes is too short for the header to be read at all.
        assertEquals("The file is too small to be a GameCube disc.", check(new byte[0x400]));
        assertEquals("This file is not a Luigi's Mansion GameCube disc.", check(Fixtures.discBytes("GALE01", 0)));
        byte[] header = Fixtures.discBytes("GLME01", 0);
        // Zeroing the word at 0x1c keeps the id and revision right but makes the header invalid.
        Fixtures.putInt(header, 0x1c, 0);
        assertEquals("Invalid GameCube disc header.", check(header));
        byte[] truncated = Fixtures.discBytes("GLME01", 0);
        // The fixture's file table starts at 0x1000, so a size of 0x2000 makes it end at 0x3000,
        // past the end of the 0x2000-byte image.
        Fixtures.putInt(truncated, 0x428, 0x2000);
        assertTrue(check(truncated).startsWith("The ISO is truncated"));
        assertEquals("This is the Japan version (GLMJ01). Only the USA version (GLME01) is supported.",
                check(Fixtures.discBytes("GLMJ01", 0)));
        assertTrue(check(Fixtures.discBytes("GLMP01", 0)).startsWith("This is the European version (GLMP01)."));
        assertEquals("This disc is revision 2. Only revision 0 of the USA version is supported.",
                check(Fixtures.discBytes("GLME01", 2)));
    }

    @Test
    public void installRefusesAWrongDiscBeforeCopyingItAll() throws IOException {
        byte[] europe = Fixtures.discBytes("GLMP01", 0);
        // The stream serves the first 4096 bytes once and fails on any further read, so install
        // must refuse the European disc from that first block alone.
        InputStream once = new InputStream() {
            boolean read;
            @Override public int read() { throw new AssertionError(); }
            @Override public int read(byte[] b, int off, int len) {
                if (read) throw new AssertionError("read past the early check");
                read = true;
                System.arraycopy(europe, 0, b, off, 4096);
                return 4096;
            }
        };
        File dir = tmp.newFolder();
        try {
            // A claimed size of 1 GiB would keep a full copy going, and the listener ignores both
            // of its arguments.
            DiscInstaller.install(once, dir, "europe.iso", 1L << 30, (d, t) -> {});
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("This is the European version"));
        }
        // Nothing is left in the folder, not even a partial file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aFailedInstallKeepsTheOldImageAndASuccessfulOneRemovesTheOthers() throws IOException {
        File dir = tmp.newFolder();
        File old = Fixtures.write(new File(dir, "old.iso"), new byte[] { 1 });
        Fixtures.write(new File(dir, "other.RVZ"), new byte[] { 2 });
        Fixtures.write(new File(dir, "notes.txt"), new byte[] { 3 });
        byte[] disc = Fixtures.discBytes("GLME01", 0);
        try {
            // The expected size is one byte more than the stream gives, so the copy ends short.
            DiscInstaller.install(new ByteArrayInputStream(disc), dir, "game.iso", disc.length + 1, (d, t) -> {});
            fail();
        } catch (IOException e) {
            assertEquals("Incomplete disc image. The previous installation was kept.", e.getMessage());
        }
        assertTrue(old.isFile());
        // old.iso, other.RVZ and notes.txt are all still there.
        assertEquals(3, dir.list().length);
        // Only the last part of the given name is used, so "sub/game.iso" lands directly in the
        // folder.
        File game = DiscInstaller.install(new ByteArrayInputStream(disc), dir, "sub/game.iso", disc.length, (d, t) -> {});
        assertEquals(new File(dir, "game.iso"), game);
        String[] left = dir.list();
        Arrays.sort(left);
        // Both earlier images are removed, the upper-case .RVZ one included, while the text file
        // stays.
        assertArrayEquals(new String[] { "game.iso", "notes.txt" }, left);
        // A size reported as zero is unknown, so the copy is taken as it comes.
        assertEquals(game, DiscInstaller.install(new ByteArrayInputStream(disc), dir, "game.iso", 0, (d, t) -> {}));
    }
}
