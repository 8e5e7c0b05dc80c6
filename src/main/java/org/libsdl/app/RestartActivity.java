package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

// Relaunches the launcher in a fresh task, then kills the old process.
public class RestartActivity extends Activity {
    @Override
    protected void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        // The autoplay extra is passed through unchanged; CLEAR_TASK drops the old task's
        // activities.
        final Intent next = new Intent(this, LauncherActivity.class)
                .putExtra("autoplay", getIntent().getStringExtra("autoplay"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // 350 ms until the launcher starts, then 500 ms more before the kill: about 850 ms in all.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(next);
            finish();
            overridePendingTransition(0, 0);
            // Kill the process a moment after finishing.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    android.os.Process.killProcess(android.os.Process.myPid()), 500);
        }, 350);
    }
}
