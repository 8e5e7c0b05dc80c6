/*
 * Drives the launcher through the Phone helper. Its launch starts the launcher, and its commands
 * return the text of what appeared, such as dialogs, toasts, activities and music. The tests cover
 * the first screen with no game, the startup work on launch, touch and stick navigation of the
 * menu, the choice between the main game and the DLC, and the menu music setting. Taps are given
 * in the menu art's coordinates and mapped to the screen by tap.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Phone phone = new Phone();
    private final SharedPreferences prefs = Fixtures.prefs();

    @Test
    public void startsOnTheMenuAndPlayWithoutAGameOffersGameFiles() throws Exception {
        assertTrue(Fixtures.screen(phone.launch()) instanceof MenuView);
        // With no disc, the Play button offers the way to Game Files.
        assertTrue(phone.run("key BUTTON_A").contains("dialog: No game file yet"));
        phone.run("dialog positive");
        assertTrue(Fixtures.screen(phone.top()) instanceof FilesView);
    }

    /** The left stick pushed down and let go. */
    private static void stickDown(Activity a) {
        // A Y of 1 pushes the stick fully down and a Y of 0 lets it go.
        for (float y : new float[] { 1f, 0f }) {
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.setAxisValue(MotionEvent.AXIS_Y, y);
            // A one-pointer move event from a joystick source, dispatched as a generic motion
            // event.
            a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[] { p }, new MotionEvent.PointerCoords[] { c },
                    0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0));
        }
    }

    @Test
    public void launchSetsTierDefaultsCleansAnOldCacheAndTheMenuAnswersTouchAndStickUpToQuit() throws Exception {
        // A stored app version of 0.1 makes the launch clear the shader cache.
        prefs.edit().putString("cache_app_version", "0.1").commit();
        Activity launcher = phone.launch();
        assertTrue(phone.screen().contains("toast: Old shader cache cleared (app updated)."));
        assertTrue(prefs.getBoolean("tier_set", false));
        assertTrue(prefs.contains("g_fps"));
        phone.run(tap(launcher, 393, 605));                                  // the Options button
        assertTrue(Fixtures.screen(launcher) instanceof OptionsView);
        phone.run("key BUTTON_B");
        stickDown(launcher);                                                 // from Options down to Quit
        stickDown(launcher);
        phone.run("key BUTTON_A");
        assertTrue(launcher.isFinishing());
        // Quitting finishes the launcher and leaves no activity on top.
        assertNull(phone.top());
    }

    @Test
    public void startupOffersSafeModeAfterACrashThenWarnsOncePerVersion() throws Exception {
        Diagnostics.markRunning(Fixtures.app(), false);
        phone.launch();
        assertTrue(phone.screen().contains("dialog: The game closed unexpectedly"));
        assertTrue(phone.run("dialog positive").contains("toast: Safe Mode on. Turn it off in Options > Help."));
        assertTrue(prefs.getBoolean("safe_mode", false));
        // A save file under the engine's USA folder makes the next launch warn before play, and
        // once that warning is answered it is not shown on the following launch.
        Fixtures.write(new File(GameSettings.engineDir(Fixtures.app()), "USA/slot.sav"), new byte[] { 1 });
        phone.launch();
        assertTrue(phone.screen().contains("dialog: Before you play"));
        phone.run("dialog positive");
        phone.launch();
        assertFalse(phone.screen().contains("dialog:"));
    }

    /** A tap at a point of the menu art's 1672x941 space, fitted to the screen. */
    private static String tap(Activity a, float x, float y) {
        View v = a.getWindow().getDecorView();
        // The art is scaled to fit whole and is centred. On a 3344x941 view s is 1, so the art's x
        // of 393 lands at 836 + 393 = 1229, and y stays 486.
        float s = Math.min(v.getWidth() / 1672f, v.getHeight() / 941f);
        return "tap " + ((v.getWidth() - 1672f * s) / 2f + x * s) + " " + ((v.getHeight() - 941f * s) / 2f + y * s);
    }

    @Test
    public void playOffersTheRouteByTouchOnceTheDlcIsInAndAnEngineSwitchRestarts() throws Exception {
        Fixtures.installedDisc();
        Fixtures.write(Dlc.iso(Fixtures.app()), new byte[] { 1 });
        prefs.edit().putBoolean("dlc_pd", true).commit();
        Activity launcher = phone.launch();
        MenuView menu = (MenuView) Fixtures.screen(launcher);
        phone.run(tap(launcher, 393, 486));                                  // Play: the route choice
        assertTrue(menu.isChoiceOpen());
        // A tap outside the sheet closes it and stays on the menu.
        phone.run(tap(launcher, 1200, 200));                                 // outside the sheet
        assertFalse(menu.isChoiceOpen());
        assertTrue(Fixtures.screen(launcher) instanceof MenuView);
        phone.run(tap(launcher, 393, 486));
        phone.run("wait 300");                                               // the sheet slides open
        phone.run(tap(launcher, 393, 486));                                  // the main game
        assertTrue(phone.top() instanceof MyGame);
        // The main route loads the "main" engine and writes the ini before the game starts.
        assertEquals("main", MyGame.loadedEngine);
        assertTrue(Fixtures.ini().contains("[video]"));
        launcher = phone.launch();
        phone.run(tap(launcher, 393, 486));
        phone.run("wait 300");
        // The DLC row is 127 art units below the main one. Switching engine goes through
        // RestartActivity, then the game starts with EXTRA_DLC set and the "main_pd" engine.
        assertTrue(phone.run(tap(launcher, 393, 486 + 127)).contains("activity: RestartActivity")); // the DLC
        phone.waitFor(1000);
        assertTrue(phone.top() instanceof MyGame);
        assertTrue(phone.top().getIntent().getBooleanExtra(MyGame.EXTRA_DLC, false));
        assertEquals("main_pd", MyGame.loadedEngine);
    }

    /** Options > Audio > Menu Music switched, then Back to the menu. */
    private String switchMenuMusic() throws Exception {
        // From the menu, A opens Options, three R1 presses reach the Audio tab, four downs reach
        // Menu Music and A switches it; back then returns to the menu.
        for (String k : new String[] { "BUTTON_A", "BUTTON_R1", "BUTTON_R1", "BUTTON_R1",
                "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A" }) phone.run("key " + k);
        return phone.run("back");
    }

    @Test
    public void menuMusicPlaysUntilTurnedOffInOptionsAndStaysOffOnceAGameStarts() throws Exception {
        Fixtures.installedDisc();
        phone.launch();
        ActivityController<? extends Activity> launcher = phone.controller();
        // With a disc installed, the menu music starts once the first dialog is answered.
        assertTrue(phone.run("dialog negative").contains("music: playing"));
        // Moves from Play to Options.
        phone.run("key DPAD_DOWN");
        assertFalse(switchMenuMusic().contains("music:"));
        assertFalse(prefs.getBoolean("menu_music", true));
        assertTrue(switchMenuMusic().contains("music: playing"));
        phone.run("key DPAD_UP");
        assertFalse(phone.run("key BUTTON_A").contains("music:"));           // Play
        assertTrue(phone.top() instanceof MyGame);
        launcher.pause().resume();                                           // the menu back after the game
        // Once a game has started, the menu music stays off even though the setting is on.
        assertFalse(phone.screen().contains("music:"));
    }
}
