// Stand-in for SDL's host activity (SDL itself is not part of this project): only what MyGame
// uses. It prints which engine library it would start and with which arguments, and shows the
// surface in mLayout. No real SDL, no engine.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;

    protected String[] getLibraries() { return new String[] { "main" }; }

    protected String[] getArguments() { return new String[0]; }

    protected SDLSurface createSDLSurface(Context context) { return new SDLSurface(context); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] libraries = getLibraries();
        // SDL's own activity loads these libraries and starts the engine, and lists its SDL
        // library ahead of main, but this one only prints.
        System.out.println("SDL: would start lib" + libraries[libraries.length - 1] + ".so with "
                + Arrays.toString(getArguments()));
        mSurface = createSDLSurface(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /**
     * In SDL these are native calls into the engine, but here they only print.
     */
    public static void onNativeKeyDown(int keycode) { System.out.println("SDL: key down " + keycode); }

    public static void onNativeKeyUp(int keycode) { System.out.println("SDL: key up " + keycode); }
}
