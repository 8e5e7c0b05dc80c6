/*
 * Drives Dlc.install with a chosen file that must be refused, and checks that a refusal leaves no
 * DLC installed and nothing in the DLC folder. The install helper puts the supported disc in
 * place, writes the chosen bytes to the cache folder and passes them as a Uri. It then returns the
 * message of the IOException it expects.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DlcTest {
    private String install(byte[] patch) throws IOException {
        new Phone();
        File disc = Fixtures.installedDisc();
        File chosen = Fixtures.write(new File(Fixtures.app().getCacheDir(), "chosen"), patch);
        try {
            Dlc.install(Fixtures.app(), Fixtures.prefs(), disc.getPath(), PhoneFiles.uri(chosen), null);
            fail();
        } catch (IOException e) {
            assertFalse(Dlc.installed(Fixtures.app(), Fixtures.prefs()));
            assertEquals(0, Dlc.dir(Fixtures.app()).list().length);
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void aZipsPatchIsAppliedAndAnotherVersionIsRefused() throws IOException {
        // The patch sits in a sub folder of the zip with an upper-case extension and is still
        // found and applied to the installed disc, but the image it builds is another version and
        // so is refused.
        assertEquals("This patch is a different Premium Deluxe version. This app's DLC engine is made for Premium Deluxe 2.2.1.",
                install(Fixtures.zip("readme.txt", new byte[] { 1 }, "dir/PD.XDELTA", Fixtures.otherDlcPatch())));
    }

    @Test
    public void aZipWithoutAPatchIsRefused() throws IOException {
        assertEquals("No .xdelta patch was found in this zip.", install(Fixtures.zip("readme.txt", new byte[] { 1 })));
    }
}
