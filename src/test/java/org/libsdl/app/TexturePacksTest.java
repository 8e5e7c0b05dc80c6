/*
 * Exercises texture packs from install to play. Packs are installed from a zip, either through the
 * Options page or through TexturePacks.install directly, then given a size cap, removed, and
 * optimized before the game starts. needsOptimize compares the cap in tp_max with the size written
 * in a pack's .lm_optimized marker. The play test shows the launcher waiting for that step behind
 * a dialog that cannot be cancelled. png() and pngBytes() make real PNG files, so the installs see
 * valid images.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TexturePacksTest {
    /**
     * Writes a size by size PNG of one opaque colour, creating any missing parent folders.
     */
    static void png(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void playMakesTheActivePackSmallerFirstThenStartsTheGame() throws Exception {
        File pack = new File(TexturePacks.root(Fixtures.app()), "Pack");
        // One 64x64 texture in the active pack, switched on through tp_on and tp_pack.
        png(new File(pack, "tex1_64x64_a_6.png"), 64);
        Fixtures.prefs().edit().putBoolean("tp_on", true).putString("tp_pack", "Pack").commit();
        Fixtures.installedDisc();
        Phone phone = new Phone();
        phone.launch();
        phone.run("dialog negative");
        phone.run("key BUTTON_A");
        // Pressing A shows the wait dialog first instead of starting the game.
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Making your texture pack cooler", shadowOf(wait).getTitle().toString());
        assertFalse(shadowOf(wait).isCancelable());
        // After a second of simulated and real time the optimize has run: the game is on top and a
        // _mip6 file sits beside the texture.
        phone.waitFor(1000);
        assertTrue(phone.top() instanceof MyGame);
        assertTrue(new File(pack, "tex1_64x64_a_6_mip6.png").isFile());
        // The pack is now marked with the current cap, so needsOptimize is false.
        assertEquals(TexturePacks.maxSize(Fixtures.app(), Fixtures.prefs()), TexturePacks.optimizedSize(pack));
        assertFalse(TexturePacks.needsOptimize(Fixtures.app(), Fixtures.prefs()));
        // Six simulated seconds let the game hand the pack over; the private static applied flag
        // is then read by reflection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));         // the game hands the pack over
        java.lang.reflect.Field applied = TexturePacks.class.getDeclaredField("applied");
        applied.setAccessible(true);
        assertTrue((Boolean) applied.get(null));
    }

    static byte[] pngBytes() throws Exception {
        // Written to the cache dir and read back, so each call gives the bytes of a 16x16 PNG.
        File f = new File(Fixtures.app().getCacheDir(), "t.png");
        png(f, 16);
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    @Test
    public void packsInstallFromAZipChooseTheirSizeAndGoAway() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.run("dialog negative");
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");                                            // Options
        phone.run("key DPAD_UP");
        phone.run("key DPAD_UP");
        phone.run("key BUTTON_A");                                            // Install Texture Pack
        // The zip's file name without .zip becomes the pack name, and the installed pack is
        // switched on.
        File zip = Fixtures.write(new File(Fixtures.app().getCacheDir(), "Cool Pack.zip"),
                Fixtures.zip("tex1_8x8_a_6.png", pngBytes()));
        phone.run("pick " + zip);
        phone.waitFor(300);
        assertTrue(phone.screen().contains("dialog: Texture pack installed"));
        assertEquals("Cool Pack", Fixtures.prefs().getString("tp_pack", ""));
        assertTrue(Fixtures.prefs().getBoolean("tp_on", false));
        phone.run("dialog positive");
        // After the dialog, one up reaches Texture Pack Size, and one DPAD_RIGHT sets the cap to
        // 2048.
        phone.run("key DPAD_UP");                                             // Texture Pack Size
        phone.run("key DPAD_RIGHT");
        assertEquals(2048, TexturePacks.maxSize(Fixtures.app(), Fixtures.prefs()));
        phone.run("key DPAD_DOWN");
        // Remove Texture Pack acts only on the second A; after it the list is empty and tp_on is
        // off.
        phone.run("key DPAD_DOWN");                                           // Remove Texture Pack, twice
        phone.run("key BUTTON_A");
        assertTrue(phone.run("key BUTTON_A").contains("toast: Texture pack removed"));
        assertEquals(List.of(), TexturePacks.list(Fixtures.app()));
        assertFalse(Fixtures.prefs().getBoolean("tp_on", true));
    }

    @Test
    public void installKeepsOnlyTexturesInsideThePack() throws Exception {
        File root = new File(Fixtures.app().getFilesDir(), "packs");
        root.mkdirs();
        byte[] png = pngBytes();
        // Of the seven entries, the count of 2 covers the two names starting with tex1_ in either
        // case, with the backslash path made into a folder; notes.png is still written without
        // being counted, and ../tex1_e.png never lands beside the pack.
        assertEquals(2, TexturePacks.install(root, new ByteArrayInputStream(Fixtures.zip(
                "tex1_a.png", png, "sub\\TEX1_B.DDS", png, "notes.png", png, "readme.txt", png,
                "__MACOSX/tex1_c.png", png, "._tex1_d.png", png, "../tex1_e.png", png)), "../My*Pack.zip", null));
        // The pack name comes from the zip name: / and * become _ and .zip is dropped, so
        // ../My*Pack.zip gives _.._My_Pack.
        File pack = new File(root, "_.._My_Pack");
        assertTrue(new File(pack, "tex1_a.png").isFile());
        assertTrue(new File(pack, "sub/TEX1_B.DDS").isFile());
        assertTrue(new File(pack, "notes.png").isFile());
        assertFalse(new File(root, "tex1_e.png").exists());
        assertEquals(List.of("_.._My_Pack"), java.util.Arrays.asList(root.list()));
        try {
            // A zip with no tex1_ file is refused, and root is left as it was, with no half-made
            // pack folder.
            TexturePacks.install(root, new ByteArrayInputStream(Fixtures.zip("readme.txt", png)), "x.zip", null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("No texture files named like tex1_"));
        }
        assertEquals(List.of("_.._My_Pack"), java.util.Arrays.asList(root.list()));
    }

    @Test
    public void aPackNeedsOptimizingUntilDoneAtTheChosenCapOrSmaller() {
        File pack = new File(TexturePacks.root(Fixtures.app()), "P");
        pack.mkdirs();
        android.content.SharedPreferences p = Fixtures.prefs();
        p.edit().putString("tp_pack", "P").putInt("tp_max", 512).commit();
        assertFalse(TexturePacks.needsOptimize(Fixtures.app(), p));             // not switched on
        p.edit().putBoolean("tp_on", true).commit();
        // With the pack switched on and no marker written yet, it needs optimizing.
        assertTrue(TexturePacks.needsOptimize(Fixtures.app(), p));              // never optimized
        // Each row is marker size, chosen cap and expected need: 1024 over a 512 cap needs it, 512
        // at 512 or under 1024 doesn't, a 0 marker under 512 needs it, and a 0 cap never does.
        int[][] doneWantNeeds = { { 1024, 512, 1 }, { 512, 512, 0 }, { 512, 1024, 0 }, { 0, 512, 1 }, { 1024, 0, 0 } };
        for (int[] c : doneWantNeeds) {
            Diagnostics.writeText(new File(pack, ".lm_optimized"), String.valueOf(c[0]));
            p.edit().putInt("tp_max", c[1]).commit();
            assertEquals(c[0] + " to " + c[1], c[2] == 1, TexturePacks.needsOptimize(Fixtures.app(), p));
        }
    }
}
