// Stand-in for the engine's own surface: an SDL surface and nothing more.
package dev.encounter.aurora;

import android.content.Context;

import org.libsdl.app.SDLSurface;

public class AuroraSurface extends SDLSurface {
    public AuroraSurface(Context context) { super(context); }
}
