/*
 * Checks the save backup zip: which files go in and under what names, that a backup is written
 * only when saves changed, and that restore writes only into the region folders. It also covers
 * the backup made at launch and the Back Up and Restore rows of the Help page. Each path builds a
 * Phone first, because its constructor registers the PhoneFiles and PhoneDownloads providers that
 * the backup and restore uris go through.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveBackupTest {
    private final Context app = Fixtures.app();

    @Test
    public void theBackupNamesEachRegionAndTheDlcApart() throws IOException {
        new Phone();
        Fixtures.write(new File(GameSettings.engineDir(app), "USA/slot.sav"), new byte[] { 1 });
        Fixtures.write(new File(GameSettings.dlcEngineDir(app), "USA/slot.sav"), new byte[] { 2 });
        // The first call writes the zip and returns true; the second finds nothing changed and
        // returns false.
        assertTrue(SaveBackup.backupIfChanged(app, Fixtures.prefs()));
        assertFalse(SaveBackup.backupIfChanged(app, Fixtures.prefs()));
        File zip = PhoneDownloads.file(Uri.parse(Fixtures.prefs().getString("save_backup_uri", null)));
        List<String> names = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Entry order is the marker file, then the main saves by region, then the DLC saves under
        // a DLC/ prefix.
        assertEquals(List.of("LM-SAVE-BACKUP.txt", "USA/slot.sav", "DLC/USA/slot.sav"), names);
    }

    private int restore(byte[] zip) throws IOException {
        new Phone();
        // The zip is written to the cache dir and offered through a PhoneFiles uri, as a picked
        // file would be; the result is the count of saves restored.
        return SaveBackup.restore(app, PhoneFiles.uri(Fixtures.write(new File(app.getCacheDir(), "saves.zip"), zip)));
    }

    @Test
    public void restoreWritesOnlyInsideTheRegionFolders() throws IOException {
        // Of the five entries only USA/ok.sav and DLC/USA/dlc.sav count: the marker is not a save,
        // the ../ path would leave the region folder, and other/ is not a region folder.
        assertEquals(2, restore(Fixtures.zip("LM-SAVE-BACKUP.txt", new byte[0], "USA/../../escaped.sav", new byte[] { 1 },
                "USA/ok.sav", new byte[] { 2 }, "DLC/USA/dlc.sav", new byte[] { 3 }, "other/x.sav", new byte[] { 4 })));
        assertTrue(new File(GameSettings.engineDir(app), "USA/ok.sav").isFile());
        assertTrue(new File(GameSettings.dlcEngineDir(app), "USA/dlc.sav").isFile());
        assertFalse(new File(GameSettings.engineDir(app).getParentFile(), "escaped.sav").exists());
        try {
            // Without the marker file the zip is refused outright with this message.
            restore(Fixtures.zip("photo.jpg", new byte[] { 1 }));
            fail();
        } catch (IOException e) {
            assertEquals("This zip is not a Luigi's Mansion save backup.", e.getMessage());
        }
    }

    @Test
    public void savesAreBackedUpAtLaunchAndOnRequestAndRestoredFromTheZip() throws Exception {
        // The save exists before launch, so the launch itself writes LM-saves.zip into the
        // Downloads folder.
        File save = Fixtures.write(new File(GameSettings.engineDir(app), "USA/slot.sav"), new byte[] { 1 });
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(200);
        File zip = new File(PhoneDownloads.ROOT, SaveBackup.folder(app) + "LM-saves.zip");
        assertTrue(zip.length() > 0);
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");
        phone.run("key BUTTON_L1");                                          // Help
        // Options, then Help, then five rows down to Back Up Saves.
        for (int i = 0; i < 5; i++) phone.run("key DPAD_DOWN");
        assertTrue(phone.run("key BUTTON_A").contains("toast: Saves backed up to Download/Luigi's Mansion Android"));
        save.delete();
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");                                            // Restore Saves
        // Restore Saves opens the document picker; picking the zip asks for confirmation, and the
        // positive answer reports one restored file and brings back the deleted save.
        assertTrue(phone.run("pick " + zip).contains("dialog: Restore this save backup?"));
        assertTrue(phone.run("dialog positive").contains("1 save file(s) restored."));
        assertTrue(save.isFile());
    }
}
