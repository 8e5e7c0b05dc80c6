// Stand-in for SDL's drawing surface: a plain SurfaceView that takes the refresh rate it is told.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) { super(context); }

    /** True when the rate is taken; the stand-in takes every positive rate. */
    public boolean sendRefreshRate(float hz) {
        System.out.println("SDL: refresh rate " + hz + " Hz");
        return hz > 0;
    }
}
