package org.libsdl.app;

import android.content.Context;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Refresh-rate discovery and display mode selection. */
final class DisplayRates {
    private DisplayRates() {}

    /** Distinct refresh rates (Hz) supported at the display's current
     *  resolution, ascending. Empty when there is no display. */
    static List<Integer> refreshRates(Display d) {
        List<Integer> out = new ArrayList<>();
        if (d == null) return out;
        Display.Mode cur = d.getMode();
        for (Display.Mode m : d.getSupportedModes()) {
            // Only modes at the current resolution count, so a rate change never changes
            // resolution.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            // Rounding merges near rates, for example 59.94 into 60 and 119.88 into 120.
            int hz = Math.round(m.getRefreshRate());
            if (!out.contains(hz)) out.add(hz);
        }
        Collections.sort(out);
        return out;
    }

    /** FPS menu choices: 30 and 60 always, then every other distinct rate
     *  above 61 Hz and up to 240 Hz advertised at the current resolution.
     *  Falls back to adding 120 when the display reports nothing higher. */
    static int[] fpsChoices(Context c) {
        List<Integer> l = new ArrayList<>();
        l.add(30);
        l.add(60);
        Display d = null;
        try { d = c.getDisplay(); } catch (Throwable ignored) {}
        for (int hz : refreshRates(d)) {
            // The cut at 61 keeps 60.x modes from repeating the fixed 60 choice.
            if (hz > 61 && hz <= 240 && !l.contains(hz)) l.add(hz);
        }
        // A size of 2 means the display offered no rate above 61 Hz.
        if (l.size() == 2) l.add(120);
        int[] rates = new int[l.size()];
        for (int i = 0; i < rates.length; i++) rates[i] = l.get(i);
        return rates;
    }

    /** The refresh rate an FPS limit needs: never below a 60 Hz floor,
     *  otherwise the limit itself. */
    static float wantedHz(int fps) {
        // For example, 30 fps asks for 60 Hz, and 90 fps asks for 90 Hz.
        return Math.max(60f, fps);
    }

    /** Chooses the panel mode for a refresh target in the current resolution:
     *  the slowest supported mode at or above the target (with 0.5 Hz
     *  tolerance), otherwise the fastest mode. 0 when there is no display. */
    static int pickMode(Display d, float want) {
        if (d == null) return 0;
        Display.Mode cur = d.getMode();
        float bestOk = Float.MAX_VALUE;
        float maxHz = 0;
        int idOk = 0;
        int idMax = 0;
        for (Display.Mode m : d.getSupportedModes()) {
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            float hz = m.getRefreshRate();
            // The 0.5 Hz tolerance lets a 59.94 Hz mode satisfy a 60 Hz target.
            if (hz >= want - 0.5f && hz < bestOk) {
                bestOk = hz;
                idOk = m.getModeId();
            }
            if (hz > maxHz) {
                maxHz = hz;
                idMax = m.getModeId();
            }
        }
        // Mode id 0 is treated as "no match".
        return idOk != 0 ? idOk : idMax;
    }
}
