package org.libsdl.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import dev.encounter.aurora.AuroraSurface;

public class MyGame extends SDLActivity {
    private TouchOverlay overlay;
    private Button menuButton;               // "MENU" pill at the top center
    private Dialog optionsDialog;            // port options, shown as a dialog
    // Intent extra that starts the DLC build (main_pd).
    static final String EXTRA_DLC = "dlc";

    /**
     * Read on every call, so it must give the same answer all session: getLibraries, getArguments
     * and onCreate each ask it. It is false when there is no intent or the extra is absent.
     */
    private boolean dlc() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_DLC, false);
    }

    // Which engine library this session loaded. volatile so other threads see the write.
    static volatile String loadedEngine;

    @Override
    protected String[] getLibraries() {
        // This also records the choice as a side effect, so loadedEngine is set only once SDL asks
        // for the library list.
        loadedEngine = dlc() ? Dlc.ENGINE : "main";
        return new String[] { loadedEngine };
    }

    // Kept open for the session so the engine can read the linked disc through its path.
    private ParcelFileDescriptor discFd;

    @Override
    protected String[] getArguments() {
        // The DLC build reads its extracted ISO; otherwise pass the linked disc, if any.
        if (dlc()) return new String[] { "--disc", Dlc.iso(this).getAbsolutePath() };

        SharedPreferences p = getSharedPreferences("lm", MODE_PRIVATE);
        // Opened at most once. onCreate usually opens it first, and this reuses that descriptor
        // rather than opening a second.
        if (discFd == null && DiscLink.has(p)) discFd = DiscLink.open(this, p);
        // With no linked disc, the engine gets no arguments at all.
        return discFd != null ? new String[] { "--disc", DiscLink.path(discFd) } : new String[0];
    }

    // Draw through AuroraSurface instead of SDL's default surface.
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new AuroraSurface(context);
    }

    private InputManager inputManager;
    // Re-check the menu pill whenever an input device is attached, removed or changed.
    private final InputManager.InputDeviceListener deviceListener =
            new InputManager.InputDeviceListener() {
                public void onInputDeviceAdded(int id) { updateMenuButton(); }
                public void onInputDeviceRemoved(int id) { updateMenuButton(); }
                public void onInputDeviceChanged(int id) { updateMenuButton(); }
            };
    // The pill hides while an external gamepad or joystick is connected.
    private void updateMenuButton() {
        boolean pad = false;
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            // Virtual and built-in devices never count, so only an attached controller hides the
            // pill.
            if (d == null || d.isVirtual() || !d.isExternal()) continue;
            int s = d.getSources();
            // Each source mask carries its class bit, so comparing against the whole constant
            // needs every bit. A keyboard, which shares only the button class bit, does not match.
            if ((s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                    || (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK) {
                pad = true;
            }
        }
        // Does nothing until onCreate has made the pill, nor while the engine menu is open, which
        // keeps CLOSE shown.
        if (menuButton != null && !engineMenuOpen) menuButton.setVisibility(pad ? android.view.View.GONE
                                                             : android.view.View.VISIBLE);
    }

    // Whether the engine's own menu was toggled open from the pill.
    private boolean engineMenuOpen;

    // Toggles the engine menu: hides the touch overlay while it is open, turns the
    // pill into CLOSE, and taps F1 for the engine.
    void toggleEngineMenu() {
        engineMenuOpen = !engineMenuOpen;
        if (overlay != null) {
            overlay.releaseAll();
            overlay.setVisibility(engineMenuOpen ? android.view.View.GONE
                                                 : android.view.View.VISIBLE);
        }
        if (menuButton != null) {
            menuButton.setText(Lang.t(engineMenuOpen ? "CLOSE" : "MENU"));
            // Shown even with a pad attached, so CLOSE stays reachable. The pad rule is applied
            // again only after closing.
            menuButton.setVisibility(android.view.View.VISIBLE);
            // While open, the pill closes the engine menu; once closed, it goes back to opening
            // port options.
            menuButton.setOnClickListener(engineMenuOpen ?
                v -> toggleEngineMenu() : v -> showPortOptions());
        }
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        onNativeKeyDown(KeyEvent.KEYCODE_F1);
        // Key-up follows 80 ms later on the main looper, so the press lasts about five frames at
        // 60 fps instead of none.
        h.postDelayed(() -> onNativeKeyUp(KeyEvent.KEYCODE_F1), 80);
        if (!engineMenuOpen) updateMenuButton();
    }

    // Port options in a full-screen dialog over the game.
    void showPortOptions() {
        // One dialog at a time: a further Select, Menu or pill press while it is up does nothing
        // until the dismiss listener clears the field.
        if (optionsDialog != null) return;
        overlay.releaseAll();
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Set before show(), so a re-entrant call is already blocked.
        optionsDialog = dialog;
        OptionsView view = new OptionsView(this,
                getSharedPreferences("lm", MODE_PRIVATE), () -> dialog.dismiss());
        dialog.setContentView(view);
        // Runs on every dismissal, so the clean-up below does not depend on how the page closed.
        dialog.setOnDismissListener(x -> {
            view.release();
            optionsDialog = null;
            // Every exit notifies the bridge (-3), then reloads what the page may have changed.
            nativeBridgeInput(-3, 0, 0, 0, 0, 0, 0);
            if (overlay != null) overlay.reloadPrefs();
            setupPerformanceMode();
            applyDisplayRate();
            StickCurve.load(getSharedPreferences("lm", MODE_PRIVATE));
            TexturePacks.apply(this, getSharedPreferences("lm", MODE_PRIVATE));
        });
        dialog.show();
        dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                                   android.view.WindowManager.LayoutParams.MATCH_PARENT);
        // The dialog window has its own decor: apply the immersive flags to it directly.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
              | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Focus goes to the page so key and gamepad navigation starts there.
        view.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with markStopped in onPause, so each resume marks the session running again.
        Diagnostics.markRunning(this, dlc());
        // Guarded inside, so repeated resumes never start a second monitor thread.
        startMonitor();
        // The display can take a moment to settle on a new mode, so apply again shortly after.
        if (mLayout != null) mLayout.postDelayed(this::applyDisplayRate, 400);
    }

    // Ask the screen for a refresh rate that suits the game's frame rate, through the
    // window's display mode and preferred rate and through the surface's frame rate.
    private float sentHz; // last refresh rate handed to the game, so it updates only on change

    /**
     * Every failure, including a method the platform lacks, is caught and only logged, so a
     * display problem never stops the game.
     */
    void applyDisplayRate() {
        try {
            int fps = GameSettings.effectiveFps(getSharedPreferences("lm", MODE_PRIVATE));
            float want = DisplayRates.wantedHz(fps);
            android.view.Display d = getDisplay();

            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Pick an advertised display mode with the wanted rate, if there is one.
            int id = DisplayRates.pickMode(d, want);
            boolean changed = false;
            // An id of 0 is taken as no matching mode and leaves the current preference alone.
            if (id != 0 && lp.preferredDisplayModeId != id) { lp.preferredDisplayModeId = id; changed = true; }
            // The 0.1 Hz slack keeps float noise from counting as a change. Attributes are written
            // only when something moved, so repeated calls with the same rate leave the window
            // untouched.
            if (Math.abs(lp.preferredRefreshRate - want) > 0.1f) { lp.preferredRefreshRate = want; changed = true; }
            if (changed) getWindow().setAttributes(lp);

            if (mSurface != null) {
                android.view.Surface s = mSurface.getHolder().getSurface();
                // Skipped until the surface is valid. The delayed call from onResume and the
                // thermal listener give it another chance.
                if (s != null && s.isValid()) s.setFrameRate(want, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, android.view.Surface.CHANGE_FRAME_RATE_ALWAYS);
            }
            android.util.Log.i("LMDisplay", "frame rate " + fps + " fps: asking the screen for " + want
                    + " Hz (mode " + id + "); screen now "
                    + (d != null ? d.getRefreshRate() : -1.0f) + " Hz, offers " + DisplayRates.refreshRates(d));
            // Sends only if the screen's rate moved since the last send.
            sendRefreshToGame();

            // Above 60 fps, check once the panel has had time to move and say so
            // if the screen stayed below the wanted rate.
            if (fps > 60 && mLayout != null) {
                mLayout.postDelayed(() -> {
                    android.view.Display dd = getDisplay();
                    // Nothing happens once the activity is finishing or has no display.
                    if (dd == null || isFinishing()) return;
                    float now = dd.getRefreshRate();
                    sendRefreshToGame();
                    // There is one hertz of slack: wanting 120 and getting 119.9 passes, while
                    // getting 90 warns. The warning is shown once per activity instance.
                    if (now < want - 1.0f && !slowScreenShown) {
                        slowScreenShown = true;
                        android.util.Log.w("LMDisplay", "screen stayed at " + now + " Hz (wanted " + want + ")");
                        Lang.toast(this, "The screen stayed at " + Math.round(now)
                                + " Hz, so the game runs at " + Math.round(now)
                                + " fps. Battery saver or the phone's screen motion smoothness setting may limit it.",
                                Toast.LENGTH_LONG).show();
                    }
                }, 1500);
            }
        } catch (Throwable t) {
            android.util.Log.w("LMDisplay", "applyDisplayRate: " + t);
        }
    }

    // Tell the game the screen's current refresh rate.
    private void sendRefreshToGame() {
        try {
            android.view.Display d = getDisplay();
            if (d == null || mSurface == null) return;
            float hz = d.getRefreshRate();
            // sentHz starts at 0, so the first real reading is always sent. A rejected send leaves
            // sentHz alone, so the next call tries again.
            if (Math.abs(hz - sentHz) < 0.5f) return; // only when the rate really moved
            if (mSurface.sendRefreshRate(hz)) {
                sentHz = hz;
                android.util.Log.i("LMDisplay", "game told: screen " + hz + " Hz");
            }
        } catch (Throwable ignored) {}
    }

    private android.hardware.display.DisplayManager.DisplayListener displayListener;

    // Re-send the refresh rate when the current display changes.
    private void watchDisplay() {
        try {
            android.hardware.display.DisplayManager dm =
                    (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
            displayListener = new android.hardware.display.DisplayManager.DisplayListener() {
                public void onDisplayAdded(int id) {}
                public void onDisplayRemoved(int id) {}
                public void onDisplayChanged(int id) {
                    android.view.Display d = getDisplay();
                    // Only changes to the display this activity is on count.
                    if (d != null && d.getDisplayId() == id) sendRefreshToGame();
                }
            };
            dm.registerDisplayListener(displayListener, new android.os.Handler(getMainLooper()));
        } catch (Throwable ignored) {}
    }

    private boolean boostHotShown;
    private boolean slowScreenShown;    // the screen stayed below the wanted rate; told once
    // Stop the monitor and back up the saves on a background thread.
    @Override
    protected void onPause() {
        Diagnostics.markStopped(this);
        stopMonitor();
        final android.content.SharedPreferences sp =
                getSharedPreferences("lm", MODE_PRIVATE);
        // Prefs are fetched on the UI thread. Each pause starts its own backup thread, which may
        // still be running after the activity is gone.
        new Thread(() -> SaveBackup.backupIfChanged(this, sp), "SaveBackup").start();
        super.onPause();
    }

    // The session monitor. Samples our own threads every 4 s to drive Boost CPU,
    // and saves the thread summary every eighth tick. Runs on its own thread at
    // background priority.
    private android.os.Handler monitor;
    private android.os.HandlerThread monitorThread;
    private int monitorTicks;

    /**
     * Does nothing if a monitor already runs. The first tick runs at once, then every 4000 ms; 8
     * ticks give about 32 s between summaries.
     */
    private void startMonitor() {
        if (monitorThread != null) return;
        monitorThread = new android.os.HandlerThread("LMMonitor", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        monitorThread.start();
        final android.os.Handler handler = new android.os.Handler(monitorThread.getLooper());
        monitor = handler;
        final android.content.SharedPreferences prefs =
                getSharedPreferences("lm", MODE_PRIVATE);
        monitor.post(new Runnable() {
            @Override public void run() {
                java.util.List<Diagnostics.ThreadUse> use = Diagnostics.sampleThreads();
                Boost.update(MyGame.this, prefs, use);
                // Boost.pausedHot is shared, but the toast is shown once per activity instance.
                if (Boost.pausedHot && !boostHotShown) {
                    boostHotShown = true;
                    runOnUiThread(() -> Lang.toast(MyGame.this,
                        "Phone is warm: Boost CPU paused for this session", Toast.LENGTH_SHORT).show());
                }
                if (++monitorTicks % 8 == 0) {           // every ~32 s
                    Diagnostics.saveThreadSummary(MyGame.this);
                }
                // stopMonitor clears monitor and a later start sets a new one, so a tick already
                // past the removal queues no other, on its own handler or the new one.
                if (monitor == handler) handler.postDelayed(this, 4000);
            }
        });
    }

    /**
     * Runs on the calling thread, the UI thread here. It is called from both onPause and
     * onDestroy, and the guard makes the second call a no-op.
     */
    private void stopMonitor() {
        if (monitorThread == null) return;
        // Write the final summary before the thread stops.
        Diagnostics.saveThreadSummary(MyGame.this);
        Boost.undo();
        monitor.removeCallbacksAndMessages(null);
        // Pending ticks were removed above, so quitting only lets a running tick finish.
        monitorThread.quitSafely();
        monitorThread = null;
        monitor = null;
    }

    private PowerManager.OnThermalStatusChangedListener thermalListener;

    // g_perf asks for sustained performance mode. With g_perf or g_cool (on by
    // default) the thermal status is watched and caps the frame rate: 30 fps from
    // severe, 60 from moderate, none below.
    private void setupPerformanceMode() {
        SharedPreferences prefs = getSharedPreferences("lm", MODE_PRIVATE);
        boolean want = prefs.getBoolean("g_perf", false);
        // g_perf implies the thermal watch; g_cool defaults to on.
        boolean cool = want || prefs.getBoolean("g_cool", true);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // This also switches sustained mode off again when g_perf is cleared or unsupported.
            getWindow().setSustainedPerformanceMode(want && pm != null
                    && pm.isSustainedPerformanceModeSupported());
            // Added once. setupPerformanceMode runs after every options exit, so the null check
            // keeps listeners from piling up.
            if (cool && thermalListener == null && pm != null) {
                thermalListener = status -> {
                    // Severe or worse gives 30, moderate gives 60, and anything lower gives 0,
                    // meaning no cap.
                    int cap = status >= PowerManager.THERMAL_STATUS_SEVERE ? 30
                            : status >= PowerManager.THERMAL_STATUS_MODERATE ? 60
                            : 0;
                    // With the cap unchanged there is no write, no bridge call and no toast for
                    // repeated status reports.
                    if (cap == GameSettings.thermalCap) return;
                    GameSettings.thermalCap = cap;
                    GameSettings.write(this, prefs);
                    // Same -3 notice as closing the options, sent after the cap is written.
                    nativeBridgeInput(-3, 0, 0, 0, 0, 0, 0);
                    runOnUiThread(this::applyDisplayRate);
                    runOnUiThread(() -> Lang.toast(this, cap == 0
                            ? "Phone cooled down: frame rate restored"
                            : "Phone is warm: frame rate lowered to " + cap + " fps",
                            Toast.LENGTH_SHORT).show());
                };
                pm.addThermalStatusListener(getMainExecutor(), thermalListener);
            } else if (!cool && thermalListener != null && pm != null) {
                pm.removeThermalStatusListener(thermalListener);
                thermalListener = null;
                // A cap carried in from the previous setting must not outlive it.
                if (GameSettings.thermalCap != 0) {
                    GameSettings.thermalCap = 0;
                    GameSettings.write(this, prefs);
                    nativeBridgeInput(-3, 0, 0, 0, 0, 0, 0);
                }
            }
        } catch (Throwable ignored) {}
    }

    // Enter layout edit mode; the pill stays hidden until editing ends.
    void startLayoutEdit() {
        if (overlay == null) return;
        if (menuButton != null) menuButton.setVisibility(View.GONE);
        // When editing ends, the callback applies the pad rule to the pill again.
        overlay.startEdit(() -> updateMenuButton());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything up to super.onCreate sets environment variables and settings, so it has to
        // stay ahead of that call.
        GameSettings.applyEnv(this);
        Lang.load(this);
        // A gpu_profile.txt in the external files dir turns on GPU profiling and the
        // performance log.
        try {
            java.io.File dir = getExternalFilesDir(null);
            if (dir != null && new java.io.File(dir, "gpu_profile.txt").isFile()) {
                android.system.Os.setenv("AURORA_GPU_PROFILE", "5", true);
                android.system.Os.setenv("LM_PERF_LOG", "10", true);
            }
        } catch (Throwable ignored) {}
        if (dlc()) {   // the DLC build allows a modded DOL and keeps its data in its own root
            try {
                android.system.Os.setenv("LM_ALLOW_MOD_DOL", "1", true);
                java.io.File d = GameSettings.dlcDataRoot(this);
                d.mkdirs();
                // The DLC build gets its own XDG_DATA_HOME, so its data stays apart from the main
                // build's.
                android.system.Os.setenv("XDG_DATA_HOME", d.getAbsolutePath(), true);
            } catch (Throwable ignored) {}
        }
        Diagnostics.installJavaCrashHandler(this);
        Diagnostics.markRunning(this, dlc());
        StickCurve.load(getSharedPreferences("lm", MODE_PRIVATE));
        // Opened here so getArguments finds the descriptor already open.
        if (!dlc() && DiscLink.has(getSharedPreferences("lm", MODE_PRIVATE)))
            discFd = DiscLink.open(this, getSharedPreferences("lm", MODE_PRIVATE));

        // Written before SDL brings the engine up.
        GameSettings.write(this, getSharedPreferences("lm", MODE_PRIVATE));
        super.onCreate(savedInstanceState);
        // The bridge's native methods work only after this load, so nothing above may call them.
        System.loadLibrary("lmbridge");  // the input bridge into the engine
        TexturePacks.loadNative();
        // Apply texture packs a few seconds after start; settings changes apply them again.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            () -> TexturePacks.apply(this, getSharedPreferences("lm", MODE_PRIVATE)), 6000);
        // Tell the bridge where the engine's settings.ini lives.
        nativeBridgeInit(new java.io.File(getFilesDir(),
                "xdg/Luigi's Mansion Recompiled/settings.ini").getAbsolutePath());
        // Keep the device awake during play.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Render into the display cutout area too, so the game fills edge to edge.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(lp);
        // The surface part waits for a valid surface; the window preferences take effect now.
        applyDisplayRate();
        watchDisplay();
        setupPerformanceMode();

        // Added after SDL's own views, so the overlay sits above the game, and the pill, added
        // next, sits above the overlay.
        overlay = new TouchOverlay(this);
        addContentView(overlay, new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The MENU pill opens the port options.
        menuButton = new Button(this);
        menuButton.setText(Lang.t("MENU"));
        menuButton.setTextColor(0xFFFFFFFF);
        menuButton.setContentDescription(Lang.t("Open port options"));
        android.graphics.drawable.GradientDrawable pillBg =
                new android.graphics.drawable.GradientDrawable();
        pillBg.setColor(0xA0203030);                      // translucent dark
        pillBg.setCornerRadius(22);
        pillBg.setStroke(2, 0xCCDCF6DC);
        menuButton.setBackground(pillBg);
        // Sizes are raw pixels, not dp: 150 by 64 px with a 22 px top margin and corner radius, so
        // the pill looks smaller on denser screens.
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(150, 64,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);   // top center
        mp.topMargin = 22;
        addContentView(menuButton, mp);
        menuButton.setOnClickListener(v -> showPortOptions());

        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // A null handler delivers callbacks on the calling thread's looper, the main thread here.
        inputManager.registerInputDeviceListener(deviceListener, null);
        // Sets the initial visibility for devices already attached.
        updateMenuButton();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // While the layout editor is up, Back cancels it. Consumed on key-down too
        // so nothing else acts on it in between.
        if (overlay != null && overlay.isEditing() && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) overlay.cancelEdit();
            return true;
        }
        // Select and Menu open the port options.
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_MENU:
                // Both actions are consumed, so the game never sees these keys. The page opens on
                // release, so no key-up is left to land in it.
                if (e.getAction() == KeyEvent.ACTION_UP) showPortOptions();
                return true;
        }
        // A key press from a real device tells the bridge (-2).
        android.view.InputDevice dev = e.getDevice();
        // Counted on key-down only, once per press; the virtual device is ignored.
        if (dev != null && !dev.isVirtual() && e.getAction() == KeyEvent.ACTION_DOWN)
            nativeBridgeInput(-2, 0, 0, 0, 0, 0, 0);
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // A joystick moved past 0.2 on X or Y tells the bridge (-2) too.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && (Math.abs(e.getAxisValue(MotionEvent.AXIS_X)) > 0.2f
                 || Math.abs(e.getAxisValue(MotionEvent.AXIS_Y)) > 0.2f)) {
            nativeBridgeInput(-2, 0, 0, 0, 0, 0, 0);
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    protected void onDestroy() {
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        try {
            if (thermalListener != null) ((PowerManager) getSystemService(POWER_SERVICE))
                    .removeThermalStatusListener(thermalListener);
        } catch (Throwable ignored) {}
        // thermalCap is static and would otherwise carry a cap into the next activity in this
        // process.
        GameSettings.thermalCap = 0;
        // A no-op when onPause already stopped the monitor.
        stopMonitor();
        try {
            if (displayListener != null) ((android.hardware.display.DisplayManager)
                    getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        } catch (Throwable ignored) {}
        Diagnostics.markStopped(this);
        super.onDestroy();
        // The linked disc's descriptor was kept open for the session; it ends here.
        if (discFd != null) try { discFd.close(); } catch (java.io.IOException ignored) {}
    }

    // Re-hide the system bars whenever the window regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window w = getWindow();
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars only briefly, and they hide again on their own.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    // Bridge into the lmbridge library: hands it the path of settings.ini.
    static native void nativeBridgeInit(String settingsPath);
    // Input and control codes into the bridge.
    static native void nativeBridgeInput(int code, float lx, float ly, float rx, float ry, float llx, float lly);
    // Touch pad input into the bridge.
    static native void nativeTouchPad(int code, float lx, float ly, float rx, float ry, float llx, float lly);
}
