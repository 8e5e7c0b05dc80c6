/*
 * Walks the Game Files screen through the Phone helper's text commands. open launches, answers the
 * first dialog and moves to the entry that opens FilesView. pick writes bytes into the cache and
 * passes that file to the pick command, and shown reads a private field of the view by reflection.
 * One test links, refuses or copies a disc after its check, and the other runs a failing DLC
 * install and then reads the DLC status line.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private final Phone phone = new Phone();
    private final SharedPreferences prefs = Fixtures.prefs();

    private FilesView open() throws Exception {
        phone.launch();
        phone.run("dialog negative");
        phone.run("key DPAD_UP");
        phone.run("key DPAD_UP");
        phone.run("key BUTTON_A");
        return (FilesView) Fixtures.screen(phone.top());
    }

    /** A text the Game Files screen shows. */
    private static Object shown(Object filesView, String field) throws Exception {
        java.lang.reflect.Field f = FilesView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(filesView);
    }

    private String pick(byte[] data, String name) throws Exception {
        return phone.run("pick " + Fixtures.write(new File(Fixtures.app().getCacheDir(), "phone/" + name), data));
    }

    @Test
    public void aDiscIsRefusedLinkedOrCopiedAfterItsCheck() throws Exception {
        open();
        phone.run("key BUTTON_A");
        // The file is first offered to be linked or copied, and the positive answer runs the
        // check. The European disc is refused there, and no link is stored.
        assertTrue(pick(Fixtures.discBytes("GLMP01", 0), "europe.iso").contains("dialog: How should the app use this file?"));
        assertTrue(phone.run("dialog positive").contains("This is the European version (GLMP01)."));
        assertFalse(DiscLink.has(prefs));
        phone.run("dialog positive");
        phone.run("key BUTTON_A");
        pick(Fixtures.discBytes("GLME01", 0), "mine.iso");
        assertTrue(phone.run("dialog positive").contains("dialog: Game ready"));
        assertEquals("mine.iso", DiscLink.name(prefs));
        phone.run("dialog negative");
        phone.run("key BUTTON_A");                                  // the same file chosen again
        phone.run("pick " + new File(Fixtures.app().getCacheDir(), "phone/mine.iso"));
        phone.run("dialog positive");
        phone.run("dialog negative");
        // Linking the same file a second time keeps a single persisted Uri permission, not two.
        assertEquals(1, Fixtures.app().getContentResolver().getPersistedUriPermissions().size());
        phone.run("key BUTTON_A");
        pick(Fixtures.discBytes("GLME01", 0), "copy.iso");
        // The neutral answer copies the file into the app, and the test waits 300 ms before
        // reading the result.
        phone.run("dialog neutral");
        phone.waitFor(300);
        assertTrue(phone.screen().contains("dialog: Installation complete"));
        assertTrue(new File(Fixtures.app().getExternalFilesDir(null), "copy.iso").isFile());
        assertFalse(DiscLink.has(prefs));
        // Copying clears the link, and the 0x2000-byte image shows as 0 MB.
        assertEquals("copy.iso (0 MB, copy inside the app)", shown(Fixtures.screen(phone.top()), "current"));
    }

    @Test
    public void theDlcIsBuiltFromTheUsersDiscAndGameFilesShowsItsStatus() throws Exception {
        Fixtures.installedDisc();
        open();
        phone.run("key DPAD_DOWN");
        assertTrue(phone.run("key BUTTON_A").contains("dialog: Install DLC: Premium Deluxe"));
        phone.run("dialog positive");
        pick(Fixtures.otherDlcPatch(), "pd.xdelta");
        phone.waitFor(300);
        assertTrue(phone.screen().contains("dialog: DLC install failed\n  This patch is a different Premium Deluxe version."));
        assertFalse(Dlc.installed(Fixtures.app(), prefs));
        // A one-byte file at the DLC image path together with the dlc_pd flag is enough for the
        // status line to report the DLC as installed.
        Fixtures.write(Dlc.iso(Fixtures.app()), new byte[] { 1 });
        prefs.edit().putBoolean("dlc_pd", true).commit();
        assertEquals("DLC installed: Premium Deluxe 2.2.1", shown(open(), "dlcStatus"));
    }
}
