/*
 * Drives the game activity end to end under Robolectric through a Phone. Each test launches the
 * launcher, answers its first alert with the negative button and presses A to reach MyGame. It
 * then checks what the game was started with and how it reacts to heat, touch, pausing, the menu
 * button and a connected pad. GameSettings.thermalCap is static and outlives a test, so cool()
 * puts it back to 0 after each one.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyGameTest {
    private final Phone phone = new Phone();
    private final SharedPreferences prefs = Fixtures.prefs();

    @After public void cool() { GameSettings.thermalCap = 0; }

    /**
     * Returns the activity on top after the A press; the cast fails if the launcher did not start
     * the game.
     */
    private MyGame play() throws Exception {
        phone.launch();
        phone.run("dialog negative");
        phone.run("key BUTTON_A");
        return (MyGame) phone.top();
    }

    /**
     * The menu button is the last child added to the content frame; the tests read its text (MENU
     * or CLOSE) and its visibility.
     */
    private static View pill(MyGame game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void theGameReadsTheLinkedDiscTakesTouchCapsItsRateWhenWarmAndBacksUpOnPause() throws Exception {
        // The disc sits in the cache dir and reaches the game only through the content uri that
        // DiscLink records, as a picked file would.
        File disc = Fixtures.write(new File(Fixtures.app().getCacheDir(), "phone/mine.iso"), Fixtures.discBytes("GLME01", 0));
        DiscLink.link(Fixtures.app(), prefs, PhoneFiles.uri(disc), "mine.iso");
        MyGame game = play();
        assertEquals("main", MyGame.loadedEngine);
        String[] args = game.getArguments();
        assertEquals("--disc", args[0]);
        // args[1] names a file holding exactly the linked disc's bytes.
        assertArrayEquals(Fixtures.discBytes("GLME01", 0), java.nio.file.Files.readAllBytes(new File(args[1]).toPath()));
        assertTrue(Diagnostics.readText(new File(Diagnostics.dir(game), "run_state.txt"), 100).startsWith("running"));
        // Before any change the ini shows 30, and the window asks the display for the refresh rate
        // that DisplayRates pairs with 30.
        assertTrue(Fixtures.ini().contains("target_fps=30"));
        assertEquals(DisplayRates.wantedHz(30), game.getWindow().getAttributes().preferredRefreshRate, 0f);

        // No assertion follows these two events, so the test fails here only if taking a down and
        // up over the left stick throws.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 500, 0));   // the left stick
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 500, 0));

        // The wanted rate goes to 60 first so the cap can be seen to hold: while the phone reports
        // severe heat the ini stays at 30, and once the status is back to none the stored 60 is
        // written.
        prefs.edit().putInt("g_fps", 60).commit();
        PowerManager power = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        phone.settle();
        assertEquals(30, GameSettings.thermalCap);
        assertTrue(Fixtures.ini().contains("target_fps=30"));
        assertTrue(phone.screen().contains("toast: Phone is warm: frame rate lowered to 30 fps"));
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        phone.settle();
        assertTrue(Fixtures.ini().contains("target_fps=60"));

        // A save must exist for the pause to have something to back up; pausing through the
        // controller runs the activity's onPause, and waitFor gives work off the main thread 200
        // ms.
        Fixtures.write(new File(GameSettings.engineDir(game), "USA/slot.sav"), new byte[] { 1 });
        phone.controller().pause();
        phone.waitFor(200);
        assertTrue(prefs.getLong("save_backup_time", 0) > 0);
        assertTrue(new File(Diagnostics.dir(game), "cpu_threads.txt").isFile());
        assertTrue(Diagnostics.readText(new File(Diagnostics.dir(game), "run_state.txt"), 100).startsWith("stopped"));
    }

    /** A touch where the overlay's A button sits; true when a view took it. */
    private static boolean touchA(MyGame game) {
        View v = game.getWindow().getDecorView();
        // u is the decor view's height, and the button's spot is measured from the right edge in
        // fractions of it, so for a 2000 by 1000 view the touch lands at (1769, 463).
        float u = v.getHeight(), x = v.getWidth() - 0.231f * u, y = 0.463f * u;
        // The single | dispatches both events even when the first returns true, and the result is
        // true if either was taken.
        return game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
                | game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void controllerSettingsFromTheGamesOptionsHidesTheOverlayUntilClose() throws Exception {
        Fixtures.installedDisc();
        MyGame game = play();
        // Clicking the pill opens the game's options page; settle lets it show before the keys,
        // which then go to that page.
        Button pill = (Button) pill(game);
        pill.performClick();
        phone.settle();
        for (String k : new String[] { "BUTTON_R1", "DPAD_UP", "BUTTON_A" }) phone.run("key " + k); // Controls, Controller Settings
        // While Controller Settings is open the overlay is hidden, so no view takes a touch at the
        // A button; closing through the pill brings back both the MENU label and the overlay.
        assertEquals("CLOSE", pill.getText().toString());
        assertFalse(touchA(game));
        pill.performClick();
        phone.settle();
        assertEquals("MENU", pill.getText().toString());
        assertTrue(touchA(game));
    }

    @Test
    public void aConnectedPadHidesTheMenuPill() throws Exception {
        Fixtures.installedDisc();
        // The shadow input manager lists an external device with gamepad and joystick sources
        // before the game starts, so the pad is already connected when the game opens.
        shadowOf((InputManager) Fixtures.app().getSystemService(Context.INPUT_SERVICE)).addInputDevice(
                new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        assertEquals(View.GONE, pill(play()).getVisibility());
    }
}
