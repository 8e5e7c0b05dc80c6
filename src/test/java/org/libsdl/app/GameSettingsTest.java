/*
 * Checks GameSettings against the real ini file and the "lm" preferences. write turns preferences
 * into the ini, and the safe-mode pair backs up and later restores settings. resetAll returns to
 * defaults, and cleanCachesIfNeeded returns why it cleared the shader cache, or null. Preferences
 * are saved with commit so they are stored before each call reads them.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {
    private final Context app = Fixtures.app();
    private final SharedPreferences prefs = Fixtures.prefs();

    /**
     * Replaces the game's ini file with the given text.
     */
    private void ini(String text) throws IOException {
        Fixtures.write(GameSettings.iniFile(app), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void writeKeepsUnknownSectionsForcesPerfModeAndDropsALegacyPad() throws IOException {
        ini("[custom]\nfoo=bar\n[controls]\nport1_device=pad:ff00abcd\n[video]\ntarget_fps=999\n");
        prefs.edit().putInt("g_fps", 120).putBoolean("g_perf", true).putInt("g_res", 3).putInt("g_msaa", 4)
                .putBoolean("g_vsync", false).putBoolean("a_reverb", true).commit();
        // With g_perf on, the ini gets 60 fps, resolution scale 1, msaa 1 and vsync on, whatever
        // the other preferences ask, and reverb goes off even though a_reverb is true. The unknown
        // [custom] section keeps its place and text, and the old "pad:" device becomes auto.
        GameSettings.write(app, prefs);
        String ini = Fixtures.ini();
        assertTrue(ini.startsWith("[custom]\nfoo=bar\n[controls]\nport1_device=auto\n[video]\ntarget_fps=60\n"));
        assertTrue(ini.contains("resolution_scale=1\nmsaa=1\nvsync=true\n"));
        assertTrue(ini.contains("reverb=false"));
    }

    @Test
    public void safeModeGivesBackExactlyWhatTheUserHad() {
        prefs.edit().putInt("g_fps", 120).putInt("g_res", 2).putBoolean("tp_on", true).commit();
        GameSettings.enterSafeMode(app, prefs);
        // A second call must not back up the safe values over the user's own.
        GameSettings.enterSafeMode(app, prefs);
        assertEquals(30, prefs.getInt("g_fps", 0));
        assertFalse(prefs.getBoolean("tp_on", true));
        GameSettings.leaveSafeMode(app, prefs);
        assertEquals(120, prefs.getInt("g_fps", 0));
        assertEquals(2, prefs.getInt("g_res", 0));
        assertTrue(prefs.getBoolean("tp_on", false));
        // A key that was absent before safe mode is absent again, and the backup keys are removed.
        assertFalse(prefs.contains("g_msaa"));
        assertFalse(prefs.contains("safe_bak_g_fps"));
    }

    @Test
    public void resetAllKeepsCheatsAndStartsTheIniAfresh() throws IOException {
        ini("[custom]\nfoo=bar\n");
        prefs.edit().putInt("g_fps", 120).putFloat("touch_alpha", 0.5f).putBoolean("cheat_skip", true)
                .putBoolean("tier_set", true).commit();
        GameSettings.resetAll(app, prefs);
        assertTrue(prefs.getBoolean("cheat_skip", false));
        assertFalse(prefs.contains("touch_alpha"));
        // g_fps returns to the tier default: 30 on a LOW tier device and 60 otherwise.
        assertEquals(DeviceTier.tier(app) == DeviceTier.LOW ? 30 : 60, prefs.getInt("g_fps", 0));
        // The ini is written afresh, so the custom section is gone.
        assertFalse(Fixtures.ini().contains("foo=bar"));
    }

    @Test
    public void theShaderCacheIsClearedAfterAnUpdateOrWhenTooBig() throws IOException {
        File cache = new File(GameSettings.cacheRoot(app), "pipeline");
        // Fresh preferences give null, both without and with a cache file.
        assertNull(GameSettings.cleanCachesIfNeeded(app, prefs));
        Fixtures.write(cache, new byte[] { 1 });
        assertNull(GameSettings.cleanCachesIfNeeded(app, prefs));
        // A stored app version that differs from the running one clears the cache.
        prefs.edit().putString("cache_app_version", "0.9").commit();
        assertEquals("app updated", GameSettings.cleanCachesIfNeeded(app, prefs));
        assertFalse(cache.exists());
        // A changed stored fingerprint gives the system reason instead.
        prefs.edit().putString("cache_fingerprint", "old").commit();
        assertEquals("system / driver updated", GameSettings.cleanCachesIfNeeded(app, prefs));
        cache.getParentFile().mkdirs();
        // setLength makes a file one byte over CACHE_LIMIT without writing its bytes, which is
        // enough to cross the size limit.
        try (RandomAccessFile big = new RandomAccessFile(cache, "rw")) { big.setLength(GameSettings.CACHE_LIMIT + 1); }
        assertEquals("cache over 600 MB", GameSettings.cleanCachesIfNeeded(app, prefs));
        assertFalse(cache.exists());
    }
}
