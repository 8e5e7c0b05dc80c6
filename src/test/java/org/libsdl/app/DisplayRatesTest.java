/*
 * Checks DisplayRates against display modes set through Robolectric's shadows. fpsChoices lists
 * the frame rates offered at the current resolution, and pickMode picks the display mode for a
 * requested frame rate. The modes helper replaces the supported modes of the default display and
 * returns that display, so each test sets its own list first.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayRatesTest {
    private Display modes(Display.Mode... modes) {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return ShadowDisplay.getDefaultDisplay();
    }

    @Test
    public void choicesAreThirtySixtyAndTheFasterRatesAtThisResolution() {
        int w = ShadowDisplay.getDefaultDisplay().getMode().getPhysicalWidth();
        int h = ShadowDisplay.getDefaultDisplay().getMode().getPhysicalHeight();
        // The 90.1 Hz mode gives 90 and the 120 Hz mode is at another resolution and is skipped,
        // while 300 Hz is not offered at all.
        modes(new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 90.1f), new Display.Mode(3, w, h, 144f),
                new Display.Mode(4, w * 2, h * 2, 120f), new Display.Mode(5, w, h, 300f));
        assertArrayEquals(new int[] { 30, 60, 90, 144 }, DisplayRates.fpsChoices(Fixtures.app().createDisplayContext(ShadowDisplay.getDefaultDisplay())));
        // With a single 59.94 Hz mode, the choices are still 30, 60 and 120.
        modes(new Display.Mode(1, w, h, 59.94f));
        assertArrayEquals(new int[] { 30, 60, 120 }, DisplayRates.fpsChoices(Fixtures.app().createDisplayContext(ShadowDisplay.getDefaultDisplay())));
    }

    @Test
    public void pickModeTakesTheSlowestModeThatIsFastEnough() {
        int w = ShadowDisplay.getDefaultDisplay().getMode().getPhysicalWidth();
        int h = ShadowDisplay.getDefaultDisplay().getMode().getPhysicalHeight();
        Display d = modes(new Display.Mode(1, w, h, 59.94f), new Display.Mode(2, w, h, 120f),
                new Display.Mode(3, w, h, 90f), new Display.Mode(4, w * 2, h * 2, 240f));
        // 59.94 Hz counts as fast enough for 60, and 61 needs the 90 Hz mode. Nothing at this
        // resolution reaches 200, so the fastest mode, 120 Hz, is taken, and the 240 Hz mode is
        // ignored because it is at another resolution.
        assertEquals(1, DisplayRates.pickMode(d, 60f));
        assertEquals(3, DisplayRates.pickMode(d, 61f));
        assertEquals(2, DisplayRates.pickMode(d, 200f));
    }
}
