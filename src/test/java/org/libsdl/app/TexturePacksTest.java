package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TexturePacksTest {
    static void png(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void playMakesTheActivePackSmallerFirstThenStartsTheGame() throws Exception {
        File pack = new File(TexturePacks.root(Fixtures.app()), "Pack");
        png(new File(pack, "tex1_64x64_a_6.png"), 64);
        Fixtures.prefs().edit().putBoolean("tp_on", true).putString("tp_pack", "Pack").commit();
        Fixtures.installedDisc();
        Phone phone = new Phone();
        phone.launch();
        phone.run("dialog negative");
        phone.run("key BUTTON_A");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Making your texture pack cooler", shadowOf(wait).getTitle().toString());
        assertFalse(shadowOf(wait).isCancelable());
        phone.waitFor(1000);
        assertTrue(phone.top() instanceof MyGame);
        assertTrue(new File(pack, "tex1_64x64_a_6_mip6.png").isFile());
        assertEquals(TexturePacks.maxSize(Fixtures.app(), Fixtures.prefs()), TexturePacks.optimizedSize(pack));
        assertFalse(TexturePacks.needsOptimize(Fixtures.app(), Fixtures.prefs()));
    }
}
