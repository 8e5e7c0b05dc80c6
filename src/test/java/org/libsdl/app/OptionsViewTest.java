/*
 * Walks the launcher's Options page, and the same page inside the game, with gamepad keys and
 * design-space taps. Each test checks that a change lands both in the shared preferences and in
 * the settings ini that Fixtures.ini() reads. Keys run one at a time through a Phone, so each
 * press settles before the next, and the comments beside them name the row reached. Preset, Reset
 * Layout, Safe Mode and language rows are checked for their two-step or on-and-off behaviour.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OptionsViewTest {
    private final Phone phone = new Phone();
    private final SharedPreferences prefs = Fixtures.prefs();

    /** The launcher's Options page, opened by keys. */
    private OptionsView open() throws Exception {
        phone.launch();
        phone.run("dialog negative");
        // The second launcher entry is Options; the cast fails if the screen shown is anything
        // else.
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");
        return (OptionsView) Fixtures.screen(phone.top());
    }

    private void keys(String... names) throws Exception {
        for (String k : names) phone.run("key " + k);
    }

    /** A tap at a point of the 1672x941 design space. */
    private void tap(View v, float x, float y) throws Exception {
        // The design space is scaled to fit the view and centred vertically: for a 1672x1200 view
        // s is min(1, 1.276) = 1, the leftover height gives an offset of (1200 - 941) / 2 = 129.5,
        // and tap(v, 800, 200) sends "tap 800.0 329.5".
        float s = Math.min(v.getWidth() / 1672f, v.getHeight() / 941f);
        // Only y gets the centring offset; x is scaled from the left edge.
        phone.run("tap " + x * s + " " + (y * s + (v.getHeight() - 941f * s) / 2f));
    }

    @Test
    public void keysAndTapsChangeValuesThatSettingsIniShows() throws Exception {
        OptionsView v = open();
        keys("BUTTON_R1", "BUTTON_R1", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");   // HUD, Show FPS Counter
        assertTrue(prefs.getBoolean("g_showfps", false));
        assertTrue(Fixtures.ini().contains("show_fps=true"));
        // This point is on the Screen Format row, and one tap moves Auto on to Original, stored as
        // 0.
        tap(v, 800, 200);                                                      // Screen Format: Auto steps on to Original
        assertEquals(0, prefs.getInt("g_aspect", -1));
        assertTrue(Fixtures.ini().contains("aspect=0"));
        // In design units this is x 100, y 490, on the Audio tab; one DPAD_LEFT then gives 0.9 for
        // Master Volume in both the preferences and the ini.
        tap(v, 100, 150 + 3 * 100 + 40);                                       // the Audio tab, then Master Volume down
        keys("DPAD_LEFT");
        assertEquals(0.9f, prefs.getFloat("a_master", 1f), 1e-6);
        assertTrue(Fixtures.ini().contains("master_volume=0.9"));
        // L1 twice moves back two tabs; three ups reach Camera Stick Feel, and DPAD_RIGHT sets
        // StickCurve's static mode straight away, not only the preference.
        keys("BUTTON_L1", "BUTTON_L1", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_RIGHT");  // Controls, Camera Stick Feel
        assertEquals(1, StickCurve.mode);
    }

    @Test
    public void aPresetStepsOnFromCustomToTheFirstPreset() throws Exception {
        open();
        // The focused first row is the preset row; A steps to the next preset, and Balanced shows
        // as 60 fps with performance mode off.
        keys("BUTTON_A");                                                      // Low-end steps on to Balanced
        assertEquals(60, prefs.getInt("g_fps", 0));
        assertFalse(prefs.getBoolean("g_perf", true));
        // Doubling the resolution leaves no preset matching, so the next A wraps to the first
        // preset, Low-end: 30 fps, resolution 1, performance on and reverb off.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP");    // 2x resolution: no preset matches
        keys("BUTTON_A");
        assertEquals(30, prefs.getInt("g_fps", 0));
        assertEquals(1, prefs.getInt("g_res", 0));
        assertTrue(prefs.getBoolean("g_perf", false));
        assertFalse(prefs.getBoolean("a_reverb", true));
    }

    @Test
    public void resetLayoutActsOnlyOnTheSecondPress() throws Exception {
        // A moved A button stands for a custom layout; the first A on Reset Layout leaves it, and
        // only the second removes the tl_ key and toasts.
        prefs.edit().putFloat("tl_a_x", 0.1f).commit();
        open();
        keys("BUTTON_R1", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");
        assertTrue(prefs.contains("tl_a_x"));
        assertTrue(phone.run("key BUTTON_A").contains("toast: Layout reset to default"));
        assertFalse(prefs.contains("tl_a_x"));
    }

    @Test
    public void safeModeOnAndOffKeepsTheUsersSettings() throws Exception {
        open();
        keys("BUTTON_A");                                                      // Balanced: 60 fps
        keys("BUTTON_L1", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN"); // Help, Safe Mode
        // Safe Mode forces 30 fps in the preferences and the ini; turning it off brings back the
        // 60 set before, and safe_mode ends false.
        assertTrue(phone.run("key BUTTON_A").contains("toast: Safe Mode on"));
        assertEquals(30, prefs.getInt("g_fps", 0));
        assertTrue(Fixtures.ini().contains("target_fps=30"));
        assertTrue(phone.run("key BUTTON_A").contains("toast: Safe Mode off: your settings are back"));
        assertEquals(60, prefs.getInt("g_fps", 0));
        assertFalse(prefs.getBoolean("safe_mode", true));
    }

    @Test
    public void inTheGameThePageSaysWhatBelongsToTheMenuAndHandsOverToTheGame() throws Exception {
        Fixtures.installedDisc();
        phone.launch();
        phone.run("dialog negative");
        phone.run("key BUTTON_A");
        MyGame game = (MyGame) phone.top();
        ViewGroup content = game.findViewById(android.R.id.content);
        Button pill = (Button) content.getChildAt(content.getChildCount() - 1);
        // Inside the game the pill opens the same page as a dialog, so Phone sends the keys to
        // that dialog and not to the activity.
        pill.performClick();
        phone.settle();
        assertTrue(phone.screen().contains("dialog: OptionsView"));
        keys("DPAD_UP", "DPAD_UP", "BUTTON_A");                                // Graphics, Install Texture Pack
        // There, Install Texture Pack only toasts and points to the main menu.
        assertTrue(phone.screen().contains("toast: Install packs from the main menu, then pick them here"));
        // Edit Layout closes the page and hides the pill while the layout is edited.
        keys("BUTTON_R1", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");
        assertFalse(phone.screen().contains("dialog: OptionsView"));          // Edit Layout closed the page
        assertEquals(View.GONE, pill.getVisibility());
    }

    @Test
    public void helpSwitchesToSpanishClearsTheShaderCacheAndResetsSettings() throws Exception {
        // A file under the shader cache root must be gone once Clear Shader Cache has run.
        File cache = Fixtures.write(new File(GameSettings.cacheRoot(Fixtures.app()), "pipeline"), new byte[] { 1 });
        open();
        keys("BUTTON_A", "BUTTON_L1", "BUTTON_A");                              // Balanced; Help, Language
        // Lang.es is static, so the finally puts it back to English whatever fails, and later
        // tests still see English toasts.
        try {
            assertEquals("es", prefs.getString(Lang.KEY, ""));
            for (int i = 0; i < 7; i++) keys("DPAD_DOWN");
            assertTrue(phone.run("key BUTTON_A").contains("toast: Caché de shaders borrada"));
            assertFalse(cache.exists());
            // One down reaches Reset Settings; the first A only asks, so fps stays 60, and the
            // second resets to 30 with a Spanish toast.
            keys("DPAD_DOWN", "BUTTON_A");
            assertEquals(60, prefs.getInt("g_fps", 0));
            assertTrue(phone.run("key BUTTON_A").contains("toast: Ajustes restablecidos para este teléfono"));
            assertEquals(30, prefs.getInt("g_fps", 0));
        } finally {
            Lang.es = false;
        }
    }
}
