// Host stand-in for the phone's thermal service: Robolectric's power manager takes thermal
// listeners only in their main-thread form; this one also takes the executor form the game uses,
// so a status change set with setCurrentThermalStatus reaches it.
package org.libsdl.app;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Executor;

@Implements(PowerManager.class)
public class PhoneThermal extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        // The executor is ignored here, unlike Android, which delivers thermal changes through it.
        addThermalStatusListener(listener);
    }
}
