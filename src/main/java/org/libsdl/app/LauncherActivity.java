/*
 * Runs the launcher that comes before the game. It swaps the menu, Options, game-files and
 * touch-preview views in as the content view, and sends pad key and motion events to whichever of
 * the first three is on top. A disc image is either linked through DiscLink or copied into the
 * app's external files folder by DiscInstaller. The game pick, DLC patch, texture pack and save
 * backup each open a system document picker, and the result comes back through onActivityResult,
 * matched by request code. Long jobs run on worker threads and post progress and results back with
 * runOnUiThread, while play validates the game and then starts the game activity or restarts the
 * process.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

public class LauncherActivity extends Activity implements MenuView.Listener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the four pickers
     * apart only by these values, so each must stay distinct.
     */
    private static final int REQ_PICK = 42;
    private static final int REQ_TEXPACK = 43;
    private static final int REQ_SAVES = 44;
    private static final int REQ_DLC = 45;

    /**
     * menu is built once in onCreate and reused whenever another screen closes; options is set
     * while Options or a controls preview opened from it is shown, and closeOptions clears it.
     */
    private MenuView menu;
    private OptionsView options;
    private SharedPreferences prefs;
    /**
     * Screen-state flags that onBackPressed reads to decide what Back does; musicDone turns true
     * when play launches the game and is never reset, so startMusic never plays again in this
     * activity.
     */
    private boolean filesVisible;
    private boolean controlsPreview;
    private boolean musicDone;
    /**
     * installing is shared by the disc copy and the DLC install, so only one of them runs at a
     * time, and it also makes Back do nothing; packInstalling only blocks a second texture pack
     * import.
     */
    private boolean installing;
    private boolean packInstalling;
    private AlertDialog progress;
    /**
     * Null until startMusic prepares a player, and null again after stopMusic releases it.
     */
    private MediaPlayer music;
    /**
     * Non-null only while editLayout's editor is on screen, so Back can cancel an edit in progress
     * rather than leave the screen.
     */
    private TouchOverlay editOverlay;

    /**
     * Looping menu music from the app's assets. Keeps playing on the menu (and Options);
     * stops for good once a game starts.
     */
    private void startMusic() {
        // Nothing plays after a game has been launched or while the menu_music preference is off
        // (it defaults to on); turning it off also stops and releases a player that already
        // exists.
        if (musicDone || !prefs.getBoolean("menu_music", true)) {
            if (!prefs.getBoolean("menu_music", true)) stopMusic();
            return;
        }
        // A player that onPause paused is resumed in place rather than rebuilt, so the track
        // carries on from where it stopped.
        if (music != null) {
            try { if (!music.isPlaying()) music.start(); } catch (Exception ignored) {}
            return;
        }
        // The asset is read as an offset and length inside the app package, which is why
        // setDataSource takes all three values from the descriptor.
        try (AssetFileDescriptor afd = getAssets().openFd("menu_music.ogg")) {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setLooping(true);
            mp.setVolume(0.85f, 0.85f);
            // prepare is synchronous, so the player is ready by the time start runs on the next
            // line.
            mp.prepare();
            mp.start();
            music = mp;
        } catch (Exception e) {
            // Any exception leaves music null, so the next onResume tries to build a player from
            // scratch.
            music = null;
        }
    }

    /**
     * Pausing keeps the player, so onResume can continue the same track.
     */
    private void pauseMusic() {
        try { if (music != null && music.isPlaying()) music.pause(); } catch (Exception ignored) {}
    }

    /**
     * Releasing and nulling the field means a later startMusic builds a fresh player, unless
     * musicDone blocks it.
     */
    private void stopMusic() {
        if (music != null) {
            try { music.stop(); } catch (Exception ignored) {}
            music.release();
            music = null;
        }
    }

    /**
     * onResume also runs after onCreate, so this one call starts the music on first launch as well
     * as after returning from another app.
     */
    @Override protected void onResume() { super.onResume(); startMusic(); }
    @Override protected void onPause() {
        pauseMusic();
        // Persist the settings whenever the launcher goes to the background.
        try { if (prefs != null) GameSettings.write(this, prefs); } catch (Throwable ignored) {}
        super.onPause();
    }
    /**
     * The player is released with the activity, so it doesn't outlive the launcher.
     */
    @Override protected void onDestroy() { stopMusic(); super.onDestroy(); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Diagnostics.installJavaCrashHandler(this);
        // All launcher settings live in the private "lm" preferences, and this one object is
        // handed to GameSettings, DiscLink, Dlc, TexturePacks, SaveBackup and OptionsView.
        prefs = getSharedPreferences("lm", MODE_PRIVATE);
        // Loaded before any Lang.toast or Lang.dialog call below uses it.
        Lang.load(this);
        // Seed the settings for this device's tier.
        GameSettings.applyTierDefaults(this, prefs);
        // Shader-cache cleanup; returns what was cleared, or null.
        String cleaned = GameSettings.cleanCachesIfNeeded(this, prefs);

        // Let the content extend into the display cutout area.
        android.view.WindowManager.LayoutParams wp = getWindow().getAttributes();
        // ALWAYS lets the window draw into the cutout on every edge, matching the full-screen
        // layout that onWindowFocusChanged sets up.
        wp.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(wp);

        // This goes through the overridden setContentView, so menu becomes the first value of
        // current.
        menu = new MenuView(this);
        menu.setListener(this);
        setContentView(menu);
        menu.requestFocus();
        // cleaned is non-null only when cleanCachesIfNeeded actually cleared something, and the
        // text it returns is inserted into the message.
        if (cleaned != null) {
            Lang.toast(this, "Old shader cache cleared (" + cleaned +
                    "). The first minutes may load a little slower.",
                    android.widget.Toast.LENGTH_LONG).show();
        }

        // restartAndPlay writes this extra as "dlc" or "main"; any value other than "dlc" starts
        // the main route.
        final String autoplay = getIntent() != null ? getIntent().getStringExtra("autoplay") : null;
        if (autoplay != null) {
            // Coming back after an engine switch: start the requested route.
            menu.post(() -> play("dlc".equals(autoplay)));
        } else {
            // Posting runs the checks only once the menu is on screen; the autoplay path skips
            // startupChecks entirely.
            menu.post(this::startupChecks);
        }

        // Snapshot of the saves, in the background.
        new Thread(() -> SaveBackup.backupIfChanged(this, prefs), "SaveBackup").start();
    }

    /**
     * First-run guidance and crash recovery: a crash offer, a restore hint on first launch,
     * and once per app version a warning about what this device may not handle.
     */
    private void startupChecks() {
        // The posted call can arrive after the activity began finishing, so this returns early
        // rather than build dialogs for a window that is going away.
        if (isFinishing() || isDestroyed()) return;
        // The three checks are exclusive and run in priority order: a crash report first, then the
        // first-run restore hint, then the per-version device check. Each earlier one returns, so
        // any later one waits for a later launch.
        if (Diagnostics.consumeCrash(this)) {
            dialog()
                .setTitle("The game closed unexpectedly")
                .setMessage("Sorry about that. You can start in Safe Mode (lighter settings, no " +
                        "texture pack, fresh shader cache), and save a log: it says what went " +
                        "wrong and can be shared so it gets fixed.")
                .setPositiveButton("Safe Mode", (d, w) -> {
                    GameSettings.enterSafeMode(this, prefs);
                    Lang.toast(this, "Safe Mode on. Turn it off in Options > Help.",
                            android.widget.Toast.LENGTH_LONG).show();
                })
                .setNeutralButton("Save log", (d, w) -> Diagnostics.share(this, prefs))
                .setNegativeButton("Not now", null)
                .show();
            return;
        }
        // First launch, nothing installed here: offer to bring the saves back.
        if (!SaveBackup.hasSaves(this) && !prefs.getBoolean("restore_hint_shown", false)) {
            // The flag is written before the dialog shows, so the hint appears at most once even
            // if it is dismissed or the app is closed with it open.
            prefs.edit().putBoolean("restore_hint_shown", true).apply();
            dialog()
                .setTitle("Welcome")
                .setMessage("Your saves are backed up automatically to Download/Luigi's Mansion Android/ " +
                        "after you play, so they survive reinstalling the app.\n\nHad the game before? " +
                        "Restore your saves now.")
                .setPositiveButton("Restore saves", (d, w) -> pickSaveBackup())
                .setNegativeButton("Not now", null)
                .show();
            return;
        }
        // Once per app version: what this device cannot handle.
        String checked = "checked_" + Diagnostics.appVersion(this);
        // The key includes the app version, so each new version runs the device check once. It is
        // marked done before the warnings are built, so it won't repeat even when none of them
        // apply.
        if (prefs.getBoolean(checked, false)) return;
        prefs.edit().putBoolean(checked, true).apply();
        // Each warning ends in a blank line; trim removes the last one before the help sentence is
        // appended.
        StringBuilder warn = new StringBuilder();
        // Vulkan 1.1 = 0x401000.
        if (DeviceTier.vulkanVersion(this) < 0x401000)
            warn.append("\u2022 This phone's graphics chip does not report Vulkan 1.1, which " +
                    "the game's graphics engine uses. It may not start, or may show a black " +
                    "screen.\n\n");
        // The RAM warning needs a positive reading below the threshold, so a total of zero or less
        // is treated as unknown and gives no warning.
        long ram = DeviceTier.totalRamBytes(this);
        if (ram > 0 && ram < 3670016000L)
            warn.append("\u2022 This phone has less than 4 GB of memory. Use the Low-end preset " +
                    "and close other apps.\n\n");
        // Free space is measured on the internal files folder; 1024 * 1024 * 1024 is 1,073,741,824
        // bytes. Any StatFs failure just drops this warning.
        try {
            if (new android.os.StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes()
                    < 1024L * 1024 * 1024)
                warn.append("\u2022 Less than 1 GB of free storage. The game needs room for its " +
                        "shader cache and saves.\n\n");
        } catch (Throwable ignored) {}
        // The dialog appears only if at least one of the three warnings applied.
        if (warn.length() > 0) {
            dialog()
                .setTitle("Before you play")
                .setMessage(warn.toString().trim() +
                        "\n\nIf the game has trouble, Options > Help > Save Log saves a report.")
                .setPositiveButton("OK", null)
                .show();
        }
    }

    /**
     * Mirrors the view last passed to setContentView, so the two dispatch overrides can tell which
     * screen is on top.
     */
    private android.view.View current;

    /**
     * Every screen switch in this class goes through here, which keeps current in step with what
     * is actually shown.
     */
    @Override public void setContentView(android.view.View view) {
        super.setContentView(view);
        current = view;
    }

    /**
     * The masked value must equal the whole constant, because these source values share a class
     * bit with keyboards. A keyboard source of 0x101 masked with SOURCE_GAMEPAD (0x401) gives 0x1,
     * not 0x401, so it is not counted as a pad.
     */
    private static boolean fromPad(int source) {
        return (source & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                || (source & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK
                || (source & android.view.InputDevice.SOURCE_DPAD) == android.view.InputDevice.SOURCE_DPAD;
    }

    /**
     * Pads drive the menu, Options and Game Files screens here: key events go to the
     * current screen, and the B button acts as Back outside the main menu. Non-pad events
     * fall through to the normal dispatch untouched.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // Pad events are routed only to MenuView, OptionsView and FilesView; previews and progress
        // screens use the normal dispatch.
        android.view.View v = current;
        if (v != null && fromPad(e.getSource())
                && (v instanceof MenuView || v instanceof OptionsView || v instanceof FilesView)) {
            // Without focus the View's own key handler is never called.
            if (!v.hasFocus()) v.requestFocus();
            // B on Options or Files consumes both the press and the release, so the view never
            // sees B, and Back fires once, on release. On the main menu B goes to the view like
            // any other key.
            if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_BUTTON_B
                    && !(v instanceof MenuView)) {
                if (e.getAction() == android.view.KeyEvent.ACTION_UP) onBackPressed();
                return true;
            }
            // Any action other than down or up, or a key the view returns false for, falls through
            // to super.
            boolean handled = false;
            if (e.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                handled = v.onKeyDown(e.getKeyCode(), e);
            } else if (e.getAction() == android.view.KeyEvent.ACTION_UP) {
                handled = v.onKeyUp(e.getKeyCode(), e);
            }
            if (handled) return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** Analog sticks and the D-pad arrive as motion events, not key events. */
    @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent e) {
        // Same screen filter as dispatchKeyEvent; an event the view doesn't use goes on to the
        // normal dispatch.
        android.view.View v = current;
        if (v != null && fromPad(e.getSource())
                && (v instanceof MenuView || v instanceof OptionsView || v instanceof FilesView)) {
            if (v.onGenericMotionEvent(e)) return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    /** The disc to start on: any .iso/.rvz in the app folder. */
    static java.io.File findDiscStatic(android.content.Context c) {
        // getExternalFilesDir can return null when shared storage is unavailable, and listFiles
        // returns null when the folder can't be read; both give null here.
        java.io.File d = c.getExternalFilesDir(null);
        if (d == null) return null;
        java.io.File[] fs = d.listFiles();
        if (fs == null) return null;
        // The first match in listFiles order wins. That order is not sorted, so with several discs
        // present which one is returned is not defined.
        for (java.io.File f : fs) if (isDisc(f)) return f;
        return null;
    }

    /**
     * Runs on every focus gain, so the system bars are hidden again after a picker, a dialog or
     * another app had focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            android.view.Window w = getWindow();
            // Not fitting the system windows lets the layout extend under the bars' area once they
            // are hidden.
            w.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(android.view.WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Every dialog in the launcher is built here, so they all share the dark device theme and go
     * through Lang.
     */
    private AlertDialog.Builder dialog() { return Lang.dialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK); }

    // ===== menu actions =====

    @Override public void onItem(int index) {
        // Indices 0 to 2 are menu items, and PLAY_ORIGINAL and PLAY_DLC come from the play choice.
        // Any other index quits and removes the task.
        switch (index) {
            // With no DLC, Play goes straight to the main route; otherwise the menu shows the
            // route choice and calls back with PLAY_ORIGINAL or PLAY_DLC.
            case 0: // Play: offer the route choice once the DLC is installed.
                if (Dlc.installed(this, prefs)) menu.openPlayChoice();
                else play(false);
                break;
            case 1:  showOptions(); break;
            case 2:  showFiles(); break;
            case MenuView.PLAY_ORIGINAL: // route chosen: main game
                play(false); break;
            case MenuView.PLAY_DLC: // route chosen: DLC
                play(true); break;
            // Any unknown index ends the activity and removes its task from recents.
            default: finishAndRemoveTask(); break;
        }
    }

    /**
     * The app's external files folder, which is where copied discs are stored and searched; null
     * when that storage is unavailable.
     */
    private java.io.File gameDir() { return getExternalFilesDir(null); }

    /**
     * The extension check is case-insensitive with the ROOT locale, so "Game.RVZ" becomes
     * "game.rvz" and matches on any device language; isFile rules out a folder with a disc-like
     * name.
     */
    private static boolean isDisc(java.io.File f) {
        String n = f.getName().toLowerCase(java.util.Locale.ROOT);
        return f.isFile() && (n.endsWith(".iso") || n.endsWith(".rvz"));
    }

    /**
     * Same search as findDiscStatic, through gameDir.
     */
    private java.io.File findDisc() {
        java.io.File d = gameDir();
        if (d == null) return null;
        java.io.File[] fs = d.listFiles();
        if (fs == null) return null;
        for (java.io.File f : fs) if (isDisc(f)) return f;
        return null;
    }

    /**
     * A stored link counts as a game even though it isn't opened here; play checks that it can
     * actually be read.
     */
    private boolean hasGame() { return DiscLink.has(prefs) || findDisc() != null; }

    private void play() { play(false); }

    /** Start the game on the chosen route (false = main game, true = the DLC). */
    private void play(final boolean dlc) {
        // This check is needed even though onItem offers the DLC only when it is installed,
        // because the autoplay path and the DLC-installed dialog also call play(true).
        if (dlc && !Dlc.installed(this, prefs)) {
            Lang.toast(this, "Install the DLC in Game Files first",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // With no link and no copied disc, the player is sent to Game Files instead.
        if (!hasGame()) {
            dialog().setTitle("No game file yet")
                    .setMessage("Open Game Files and choose your Luigi's Mansion disc image (.iso or .rvz) first.")
                    .setPositiveButton("Game Files", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { showFiles(); }
                    })
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        String err;
        // A stored link is checked in preference to any copied disc; each check returns an error
        // message, or null when the file is usable.
        if (DiscLink.has(prefs)) {
            err = DiscLink.check(this, prefs);
        } else {
            // disc is non-null here, because hasGame was true and no link is stored.
            java.io.File disc = findDisc();
            err = DiscInstaller.check(disc, disc.length());
        }
        if (err != null) {
            dialog().setTitle("This game file can't be played")
                    .setMessage(err + "\n\nOpen Game Files to choose another copy of your disc.")
                    .setPositiveButton("Game Files", (d, w) -> showFiles())
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        // An active texture pack gets its smaller copies first, then the same route carries on.
        if (TexturePacks.needsOptimize(this, prefs)) {
            // The dialog can't be cancelled and the screen is kept on, so the player can't leave
            // the job by Back or by letting the screen time out.
            final AlertDialog wait = dialog().setTitle("Making your texture pack cooler")
                    .setMessage("One time only: smaller copies for far-away surfaces, so the phone " +
                            "runs cooler. Keep this screen open.").setCancelable(false).show();
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final java.io.File pack = TexturePacks.activeDir(this, prefs);
            final int maxSize = TexturePacks.maxSize(this, prefs);
            new Thread(() -> {
                // Each progress count n is posted to the UI thread, and the message changes only
                // while the dialog is still showing.
                TexturePacks.optimize(pack, maxSize, n -> runOnUiThread(() -> {
                    if (wait.isShowing()) wait.setMessage(Lang.t("Making the textures phone-friendly… " + n + " done"));
                }));
                runOnUiThread(() -> {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (wait.isShowing()) wait.dismiss();
                    // The flag is cleared and the dialog closed even if the activity is gone; only
                    // the relaunch is skipped in that case.
                    if (!isDestroyed()) play(dlc);
                });
            }, "TexturePackOptimizer").start();
            return;
        }
        if (prefs.getBoolean("safe_mode", false))
            Lang.toast(this, "Safe Mode is on (lighter settings). Turn it off in Options > Help.",
                    android.widget.Toast.LENGTH_LONG).show();
        // Settings are written immediately before launch, after the last point at which they can
        // change.
        GameSettings.write(this, prefs);
        // musicDone is set before stopping, so a later onResume can't bring the music back.
        musicDone = true;
        stopMusic();
        // Each route has its own engine; a different one already loaded needs a fresh process.
        String engine = dlc ? Dlc.ENGINE : "main";
        // loadedEngine is a static field, so it lasts only as long as the process: null means no
        // engine has loaded yet, and a match can be reused. For example, with "main" loaded and
        // the DLC chosen, the names differ and restartAndPlay runs.
        if (MyGame.loadedEngine == null || MyGame.loadedEngine.equals(engine)) {
            startActivity(new Intent(this, MyGame.class).putExtra(MyGame.EXTRA_DLC, dlc));
            // Finishing the launcher takes it off the back stack behind the game activity.
            finish();
        } else {
            restartAndPlay(dlc);
        }
    }

    /**
     * Different engine: the process is torn down and restarted; the intent carries
     * the route to start on.
     */
    private void restartAndPlay(boolean dlc) {
        // The route goes to RestartActivity as the autoplay extra. Then every activity in this
        // task is finished and the process is killed, so loadedEngine starts out null again.
        startActivity(new Intent(this, RestartActivity.class)
                .putExtra("autoplay", dlc ? "dlc" : "main")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Zero animations make the switch to the restart screen instant.
        overridePendingTransition(0, 0);
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ===== game files screen =====

    private void closeFiles() {
        // Clearing the flag first makes Back fall through to the next case in onBackPressed.
        filesVisible = false;
        setContentView(menu);
        menu.requestFocus();
    }

    /**
     * The screen is rebuilt on every call, so calling showFiles again after an install or link
     * refreshes the detail line and the ready state.
     */
    private void showFiles() {
        java.io.File g = findDisc();
        String detail;
        if (DiscLink.has(prefs)) {
            long sz = DiscLink.size(this, prefs);
            // Sizes are whole megabytes by integer division: 1,468,006,400 bytes shows as 1400 MB.
            // A link size of zero or less is reported as unopenable.
            detail = DiscLink.name(prefs) + (sz > 0
                    ? " (" + (sz / (1024 * 1024)) + " MB, played from your phone's storage)"
                    : " (can't be opened: choose it again)");
        } else {
            detail = g == null ? "No game installed"
                    : g.getName() + " (" + (g.length() / (1024 * 1024)) + " MB, copy inside the app)";
        }
        filesVisible = true;
        // ready is captured when the screen is built, so the DLC action checks the state shown at
        // that point.
        final boolean ready = hasGame();
        final FilesView v = new FilesView(this, detail, ready,
                Dlc.installed(this, prefs) ? "DLC installed: Premium Deluxe 2.2.1" : null,
                action -> {
            // Action 0 picks a game file, 1 starts the DLC flow, and any other value closes the
            // screen.
            if (action == 0) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The picker admits any file type; the name check in chooseImport rejects anything
                // that isn't a disc image.
                i.setType("*/*");
                startActivityForResult(i, REQ_PICK);
            } else if (action == 1) {
                // DLC: explain first, then pick the patch.
                if (!ready) {
                    // The DLC is built from the installed game, so it is refused until a game is
                    // present.
                    Lang.toast(this, "Set up your USA game first (Install game)",
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                dialog().setTitle("Install DLC: Premium Deluxe")
                        .setMessage("Choose the Premium Deluxe 2.2.1 patch: the .xdelta file, " +
                                "or the .zip from GameBanana.\n\nThe app makes the DLC from " +
                                "your own game file (about 220 MB, a few minutes). Your game " +
                                "file is not changed. The DLC has its own saves.")
                        .setPositiveButton("Choose patch", (d, w) -> {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            startActivityForResult(i, REQ_DLC);
                        })
                        .setNegativeButton("Cancel", null).show();
            } else {
                // Closing returns to the menu without changing any state.
                closeFiles();
            }
        });
        setContentView(v);
        v.requestFocus();
    }

    /**
     * Each request acts only on RESULT_OK with a non-null Uri, so a cancelled picker does nothing.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            chooseImport(data.getData());
        }
        if (req == REQ_DLC && res == RESULT_OK && data != null && data.getData() != null) {
            installDlc(data.getData());
        }
        if (req == REQ_SAVES && res == RESULT_OK && data != null && data.getData() != null) {
            restoreSaves(data.getData());
        }
        if (req == REQ_TEXPACK && res == RESULT_OK && data != null && data.getData() != null) {
            importTexturePack(data.getData());
        }
    }

    /**
     * The display name comes from the provider. Without one the fallback "game file" has no disc
     * extension, so an unnamed pick is rejected here.
     */
    private void chooseImport(final Uri uri) {
        String chosenName = null;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ni >= 0) chosenName = c.getString(ni);
            }
        } catch (Exception ignored) {}
        final String name = chosenName != null ? chosenName : "game file";
        final String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (!lower.endsWith(".iso") && !lower.endsWith(".rvz")) {
            Lang.toast(this, "Please pick an .iso or .rvz file",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // Link and copy both carry the same Uri; Cancel drops the pick without storing anything.
        dialog().setTitle("How should the app use this file?")
                .setMessage("Play from where it is (recommended): no copy, saves 1.4 GB, and the " +
                        "file stays on your phone even if the app is removed or reinstalled." +
                        "\n\nCopy into the app: works even if you later move or delete the " +
                        "original, but uses the space twice and is deleted with the app.")
                .setPositiveButton("Play from where it is", (d, w) -> linkFile(uri, name))
                .setNeutralButton("Copy into the app", (d, w) -> importFile(uri))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * If linking throws, the same file is copied into the app instead, so the pick is not lost.
     */
    private void linkFile(Uri uri, String name) {
        try {
            DiscLink.link(this, prefs, uri, name);
        } catch (Throwable t) {
            // The file can't be linked; fall back to a plain copy inside the app.
            Lang.toast(this, "This file can't be kept linked; copying it into the app instead",
                    android.widget.Toast.LENGTH_LONG).show();
            importFile(uri);
            return;
        }
        // The link is validated right away, and a failing one is removed, so a broken link is
        // never kept.
        String err = DiscLink.check(this, prefs);
        if (err != null) {
            DiscLink.unlink(this, prefs);
            dialog().setTitle("This game file can't be played").setMessage(err)
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Each pass deletes the first disc found. The loop stops once none remain, or as soon as a
        // delete fails, so it can't spin on a file it can't remove.
        for (java.io.File old = findDisc(); old != null && old.delete(); old = findDisc()) {
            // A valid link replaces every disc copied into the app.
        }
        // The screen is refreshed first so the dialog opens over the updated detail line.
        showFiles();
        dialog().setTitle("Game ready")
                .setMessage("The game will be read from \"" + name + "\" where it is. " +
                        "Don't move or rename that file.")
                .setPositiveButton("Play", (d, w) -> play())
                .setNegativeButton("Done", null).show();
    }

    /**
     * Unlike chooseImport, a missing display name falls back to "game.iso", which passes the
     * extension check, so such a file is stored under that name.
     */
    private void importFile(final Uri uri) {
        String chosenName = null;
        long size = -1;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) chosenName = c.getString(ni);
                // size stays -1 when the provider reports none, and that skips the space check
                // below.
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Exception ignored) {}
        final String name = chosenName != null ? chosenName : "game.iso";
        final String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (!lower.endsWith(".iso") && !lower.endsWith(".rvz")) {
            Lang.toast(this, "Please pick an .iso or .rvz file", android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        final java.io.File directory = gameDir();
        if (directory == null) {
            Lang.toast(this, "No storage available", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // The file needs its own size plus 64 MiB of headroom: a 1,468,006,400-byte image needs
        // 1,535,115,264 usable bytes.
        if (size > 0 && directory.getUsableSpace() < size + 64L * 1024 * 1024) {
            Lang.toast(this, "Not enough free storage for this file", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // The busy flag is checked only after validation and is set on the UI thread, so a second
        // pick while a copy runs is silently ignored.
        if (installing) return;
        installing = true;
        final long installSize = size;
        // The progress screen gets a no-op action, so its buttons do nothing during the copy.
        final FilesView progressView = new FilesView(this, name, action -> {});
        // With an unknown size the total starts at -1 until the installer reports progress.
        progressView.setInstallProgress(0, installSize);
        setContentView(progressView);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(() -> {
            String failure = null;
            try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                DiscInstaller.install(input, directory, name, installSize, (copied, total) ->
                        runOnUiThread(() -> {
                            if (!isDestroyed()) progressView.setInstallProgress(copied, total);
                        }));
            } catch (Exception e) {
                // A failure with no message gets a generic text, so the failure dialog never shows
                // null.
                failure = e.getMessage() != null ? e.getMessage()
                        : "Unable to install the selected disc.";
            }
            final String finalFailure = failure;
            runOnUiThread(() -> {
                // The busy flag is cleared before the destroyed check, so it never stays set.
                installing = false;
                if (isDestroyed()) return;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // After a successful copy any stored link is removed, because play and hasGame
                // prefer a link over a copied disc.
                if (finalFailure == null) DiscLink.unlink(this, prefs);
                showFiles();
                if (finalFailure == null) {
                    dialog().setTitle("Installation complete")
                            .setMessage("The game is installed in the port's storage and ready to play.")
                            .setPositiveButton("Play", (d, w) -> play())
                            .setNegativeButton("Done", null).show();
                } else {
                    dialog().setTitle("Installation failed").setMessage(finalFailure)
                            .setPositiveButton("OK", null).show();
                }
            });
        }, "DiscInstaller").start();
    }

    /**
     * Install the Premium Deluxe DLC from the patch the player picked and their own game
     * file, behind the progress screen like the game install. A linked file is read through
     * its descriptor path.
     */
    private void installDlc(Uri patch) {
        // This shares the installing flag with importFile, so a disc copy and a DLC build never
        // run together.
        if (installing) return;
        installing = true;
        final FilesView progressView = new FilesView(this, "Premium Deluxe", action -> {});
        progressView.setProgressText("Installing Premium Deluxe…",
                "Building the DLC from your own game file");
        // The bar starts against a fixed total until Dlc.install reports its own totals.
        progressView.setInstallProgress(0, 221642752L);
        setContentView(progressView);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(() -> {
            String failure = null;
            android.os.ParcelFileDescriptor pfd = null;
            try {
                String source;
                if (DiscLink.has(prefs)) {
                    // The descriptor stays open for the whole build because the source path is
                    // derived from it; the finally block closes it.
                    pfd = DiscLink.open(this, prefs);
                    if (pfd == null) throw new java.io.IOException(
                            "Your game file can't be opened. Choose it again in Game Files.");
                    source = DiscLink.path(pfd);
                } else {
                    java.io.File disc = findDisc();
                    // A copied disc must exist and be an .iso, not .rvz; either failure ends up in
                    // the failure dialog as its message.
                    if (disc == null) throw new java.io.IOException("No game file found.");
                    if (disc.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".rvz"))
                        throw new java.io.IOException(
                                "The DLC needs an .iso of your game (not .rvz). Choose your .iso in Game Files.");
                    source = disc.getAbsolutePath();
                }
                // A linked .rvz is refused as well.
                if (source.startsWith("/proc/")
                        && DiscLink.name(prefs).toLowerCase(java.util.Locale.ROOT).endsWith(".rvz"))
                    throw new java.io.IOException(
                            "The DLC needs an .iso of your game (not .rvz). Choose your .iso in Game Files.");
                // Progress from the build is posted to the UI thread and drawn only while the
                // activity still exists.
                Dlc.install(this, prefs, source, patch, (copied, total) ->
                        runOnUiThread(() -> { if (!isDestroyed()) progressView.setInstallProgress(copied, total); }));
            } catch (Exception e) {
                failure = e.getMessage() != null ? e.getMessage() : "The DLC could not be installed.";
            } finally {
                // The descriptor is closed on success and on failure alike, and an error while
                // closing is ignored.
                if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
            }
            final String err = failure;
            runOnUiThread(() -> {
                // Unlike importFile, keep-screen-on is cleared before the destroyed check, so it
                // is removed even if the activity is gone.
                installing = false;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (isDestroyed()) return;
                showFiles();
                if (err == null) {
                    dialog().setTitle("DLC installed!")
                            .setMessage("Premium Deluxe 2.2.1 is ready. On the main menu press "
                                    + "Play, then Play DLC.")
                            .setPositiveButton("Play DLC", (d, w) -> play(true))
                            .setNegativeButton("Done", null).show();
                } else {
                    dialog().setTitle("DLC install failed").setMessage(err)
                            .setPositiveButton("OK", null).show();
                }
            });
        }, "DlcInstaller").start();
    }

    /** Pick a save backup ZIP; the result is handled by restoreSaves. */
    void pickSaveBackup() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
        startActivityForResult(i, REQ_SAVES);
    }

    /**
     * Nothing is restored until the player confirms; restore then runs on the UI thread inside the
     * button handler, and the count it returns is shown.
     */
    private void restoreSaves(final Uri uri) {
        dialog().setTitle("Restore this save backup?")
            .setMessage("Your current save is kept aside inside the app first, then the " +
                    "backup replaces it.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore", (d, w) -> {
                try {
                    int n = SaveBackup.restore(this, uri);
                    dialog().setTitle("Saves restored")
                        .setMessage(n + " save file(s) restored.")
                        .setPositiveButton("OK", null).show();
                } catch (Exception e) {
                    // An exception without a message gets a fixed text instead.
                    dialog().setTitle("Restore failed").setMessage(
                            e.getMessage() == null ? "Could not read this backup."
                                    : e.getMessage())
                        .setPositiveButton("OK", null).show();
                }
            }).show();
    }

    /** Pick a texture pack ZIP file. */
    void installTexturePack() {
        // Same type filter as pickSaveBackup; the result is handled by importTexturePack.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
        startActivityForResult(i, REQ_TEXPACK);
    }

    private void importTexturePack(final Uri uri) {
        // A second pick while a pack is unpacking is ignored before anything else happens.
        if (packInstalling) return;
        String chosen = null;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ni >= 0) chosen = c.getString(ni);
            }
        } catch (Exception ignored) {}
        // Without a display name the fallback "pack.zip" passes the .zip check.
        final String name = chosen != null ? chosen : "pack.zip";
        if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            Lang.toast(this, "Please pick a .zip texture pack", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        packInstalling = true;
        // The dialog can't be cancelled, so it stays until the worker thread dismisses it.
        final AlertDialog wait = dialog().setTitle("Installing texture pack")
                .setMessage("Unpacking… keep this screen open.").setCancelable(false).show();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            int textures = 0;
            String failure = null;
            try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                // install returns the texture count shown in the success dialog, and reports the
                // files unpacked so far as n.
                textures = TexturePacks.install(this, input, name, n ->
                        runOnUiThread(() -> {
                            if (wait.isShowing()) wait.setMessage(Lang.t("Unpacking… " + n + " files"));
                        }));
            } catch (Exception e) {
                failure = e.getMessage() != null ? e.getMessage()
                        : "Unable to install this texture pack.";
            }
            final int count = textures;
            final String message = failure;
            runOnUiThread(() -> {
                packInstalling = false;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (wait.isShowing()) wait.dismiss();
                if (isDestroyed()) return;
                // On success the pack is stored under its safeName and selected, and commit writes
                // synchronously, so the values are saved before the dialog and any Options redraw.
                if (message == null) {
                    // Select the new pack and turn custom textures on.
                    prefs.edit()
                            .putString("tp_pack", TexturePacks.safeName(name))
                            .putBoolean("tp_on", true)
                            .commit();
                    dialog().setTitle("Texture pack installed")
                            .setMessage(count + " textures found. It is selected and Custom Textures is turned on.")
                            .setPositiveButton("OK", null).show();
                } else {
                    dialog().setTitle("Install failed").setMessage(message)
                            .setPositiveButton("OK", null).show();
                }
                // Runs on success and on failure, so an open Options screen redraws with the
                // current pack state.
                if (options != null) options.invalidate();
            });
        }, "TexturePackInstaller").start();
    }

    /**
     * The real touch overlay, live, over a game-less backdrop. Tapping the caption or
     * Back returns to Options.
     */
    void previewControls() {
        // Setting controlsPreview makes Back close the preview rather than act on the menu or
        // Options.
        controlsPreview = true;
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(0xff101a20);
        android.widget.TextView hint = new android.widget.TextView(this);
        hint.setText(Lang.t("TOUCH CONTROLS PREVIEW\nTap here or press Back to return"));
        hint.setTextColor(0xffd5e4df);
        hint.setTextSize(18);
        hint.setGravity(android.view.Gravity.CENTER);
        // The overlay is added first, so the caption, added after it, is drawn on top and takes
        // taps where the two overlap.
        root.addView(new TouchOverlay(this, true));
        // The caption box is half the screen width by 150 pixels, centered: on a 1080-pixel-wide
        // screen it is 540 pixels wide.
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / 2, 150,
                android.view.Gravity.CENTER);
        root.addView(hint, lp);
        hint.setOnClickListener(v -> closeControlsPreview());
        // Catch a pad's B at the key-listener level.
        root.setFocusableInTouchMode(true);
        root.setDefaultFocusHighlightEnabled(false);
        root.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    closeControlsPreview();
                }
                // B's press and release are both consumed, so only one close happens, on release;
                // every other key is left to the normal handling.
                return true;
            }
            return false;
        });
        setContentView(root);
        root.requestFocus();
    }

    /**
     * Edit the touch layout on the overlay itself; the editor returns to Options when it
     * finishes, and a pad's B cancels the edit.
     */
    void editLayout() {
        // The editor shares controlsPreview with the preview, so onBackPressed handles both;
        // editOverlay tells them apart.
        controlsPreview = true;
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(0xff101a20);
        final TouchOverlay editor = new TouchOverlay(this, true);
        editOverlay = editor;
        root.addView(editor);
        root.setFocusableInTouchMode(true);
        root.setDefaultFocusHighlightEnabled(false);
        root.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) editor.cancelEdit();
                return true;
            }
            return false;
        });
        setContentView(root);
        root.requestFocus();
        // startEdit is posted so it runs after the overlay is attached, and it gets
        // closeControlsPreview to call when the edit finishes.
        editor.post(() -> editor.startEdit(this::closeControlsPreview));
    }

    /**
     * Used by both the preview and the editor; it clears their state and shows the OptionsView
     * kept in options again.
     */
    private void closeControlsPreview() {
        editOverlay = null;
        controlsPreview = false;
        setContentView(options);
        options.requestFocus();
    }

    // ===== options =====

    private void showOptions() {
        // A new OptionsView is built each time, and closing it goes back through closeOptions.
        options = new OptionsView(this, prefs, () -> closeOptions());
        setContentView(options);
        options.requestFocus();
    }

    private void closeOptions() {
        // The view is released before the field is dropped, then the menu and its music come back.
        if (options != null) { options.release(); options = null; }
        setContentView(menu);
        menu.requestFocus();
        startMusic(); // back on the menu: the music resumes
    }

    @Override public void onBackPressed() {
        if (installing) return;
        // Back is handled in a fixed order: nothing during an install, then the preview or editor,
        // Game Files, the play choice, and Options. Only on the bare menu does it reach the
        // default handling.
        if (controlsPreview) {
            // While editing, Back cancels the edit; otherwise it returns to Options.
            if (editOverlay != null && editOverlay.isEditing()) editOverlay.cancelEdit();
            else closeControlsPreview();
        }
        else if (filesVisible) closeFiles();
        else if (menu != null && menu.isChoiceOpen()) menu.closePlayChoice();
        else if (options != null) options.back();
        else super.onBackPressed();
    }
}
