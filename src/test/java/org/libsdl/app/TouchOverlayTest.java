/*
 * Moves and resizes the A button in the layout editor, after checking the preview, then undoes it
 * with Reset Layout, all through a Phone. touch() sends raw events straight to the top activity,
 * and the tl_a_ preferences carry the result from the editor to the reset.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchOverlayTest {
    private final Phone phone = new Phone();
    private final SharedPreferences prefs = Fixtures.prefs();

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        phone.top().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void keys(String... names) throws Exception {
        for (String k : names) phone.run("key " + k);
    }

    @Test
    public void thePreviewAndTheEditorMoveAndSizeAButtonThenResetLayoutUndoesIt() throws Exception {
        Activity launcher = phone.launch();
        phone.run("dialog negative");
        keys("DPAD_DOWN", "BUTTON_A", "BUTTON_R1", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");   // Preview Controls
        ViewGroup preview = (ViewGroup) Fixtures.screen(launcher);
        assertTrue(preview.getChildAt(0) instanceof TouchOverlay);
        // Even with touch_enabled false and the preferences reloaded, the preview keeps its pad
        // visible.
        prefs.edit().putBoolean("touch_enabled", false).commit();             // the preview pad is never hidden
        ((TouchOverlay) preview.getChildAt(0)).reloadPrefs();
        phone.settle();
        assertEquals(View.VISIBLE, preview.getChildAt(0).getVisibility());
        prefs.edit().remove("touch_enabled").commit();
        phone.run("back");
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");                             // Edit Layout
        TouchOverlay editor = (TouchOverlay) ((ViewGroup) Fixtures.screen(launcher)).getChildAt(0);
        assertTrue(editor.isEditing());
        // The screenshot goes to target/editor.png.
        phone.run("shot editor");
        float u = editor.getHeight(), w = editor.getWidth();
        // u is the editor's height; step is one toolbar button plus its gap, 0.18 of u.
        float ax = w - 0.231f * u, ay = 0.463f * u, step = 0.16f * u + 0.02f * u;
        // For a 2000 by 1000 editor, toolbarY is 932.5 and saveX is (2000 - 900 + 20) / 2 + 80 =
        // 640, so + at saveX plus 3 steps is at 1180.
        float toolbarY = u - 0.03f * u - 0.0375f * u, saveX = (w - 5 * step + 0.02f * u) / 2f + 0.08f * u;
        // Dragging A left by 0.1 of the height is saved as tl_a_x -0.1, and the + tap grows its
        // scale to 1.1.
        touch(MotionEvent.ACTION_DOWN, ax, ay);                                 // the A button, dragged left
        touch(MotionEvent.ACTION_MOVE, ax - 0.1f * u, ay);
        touch(MotionEvent.ACTION_UP, ax - 0.1f * u, ay);
        phone.run("tap " + (saveX + 3 * step) + " " + toolbarY);               // +
        phone.run("tap " + saveX + " " + toolbarY);                             // Save
        // Save ends editing and returns to the Options page.
        assertFalse(editor.isEditing());
        assertEquals(-0.1f, prefs.getFloat("tl_a_x", 0), 1e-3);
        assertEquals(1.1f, prefs.getFloat("tl_a_s", 0), 1e-3);
        assertTrue(Fixtures.screen(launcher) instanceof OptionsView);
        // Reset Layout sits one row down, and its second A removes the saved keys.
        keys("DPAD_DOWN", "BUTTON_A", "BUTTON_A");                               // Reset Layout, twice
        assertFalse(prefs.contains("tl_a_x"));
    }
}
