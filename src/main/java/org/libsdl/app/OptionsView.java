/*
 * Shows and edits the app's settings as tabs of rows, where each row is either a value stepped
 * left or right or an action run on press. The build methods fill one row list per tab in the same
 * order as TABS, so one index selects both the tab name and its rows. Rows read their values from
 * the prefs on every draw, so nothing is cached and every change shows after one redraw. Keys,
 * gamepad axes and taps all end in selectTab, selectRow, step or activate, which change only tab,
 * row, scroll and armed and then ask for a redraw. onSizeChanged must run before touches and
 * drawing can map between screen pixels and the design space. release() stops the in-game
 * once-a-second redraw that the constructor starts and writes settings.ini one last time.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * "Options" page: a column of tabs beside the chosen tab's rows, drawn in the 1672x941 design
 * space like {@link FilesView}. Driven by touch, keys, d-pad and gamepad stick or hat. Every
 * change is stored in the prefs at once and settings.ini is rewritten.
 * All strings are routed through {@link Lang#t} so they can be translated.
 */
public class OptionsView extends View {

    /**
     * The order here must match the order of the build calls in the constructor, because tab
     * indexes both this array and the tabs list.
     */
    private static final String[] TABS = { "Graphics", "Controls", "HUD", "Audio", "Cheats", "Help" };
    /**
     * The rows window is 770 design units tall, so about seven 106-unit rows show at once and the
     * rest scroll.
     */
    private static final float ROWS_TOP = 150f, ROWS_BOTTOM = 920f, ROW_H = 106f;

    /** One line of the page: a value that steps, or an action with its word. */
    private static final class Row {
        final String label;
        /**
         * Suppliers rather than strings, so descriptions and values follow the prefs and the game
         * state on every draw.
         */
        final Supplier<String> desc, value;
        /** Steps the value by -1 or +1; null for actions. */
        final IntConsumer step;
        /** The action; null for values, which step on instead. */
        final Runnable press;
        /** Actions that need a second press read "Tap again" in between. */
        final boolean twice;

        Row(String label, Supplier<String> desc, Supplier<String> value, IntConsumer step,
            Runnable press, boolean twice) {
            this.label = label; this.desc = desc; this.value = value;
            this.step = step; this.press = press; this.twice = twice;
        }
    }

    private final SharedPreferences prefs;
    private final Runnable onClose;
    /**
     * One row list per tab, filled once in the constructor and indexed by tab.
     */
    private final List<List<Row>> tabs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF backButton = new RectF();
    /**
     * Set by onSizeChanged. scale maps design units to pixels, ox and oy offset the design space,
     * and extra is the design width beyond 1672 on wider screens, which is given to the right
     * side.
     */
    private float scale = 1f, ox = 0f, oy = 0f, extra = 0f;
    /**
     * tab indexes TABS and tabs, and row indexes rows(). Changing tab resets row to 0.
     */
    private int tab, row;
    /**
     * Vertical scroll of the rows column in design units, kept between 0 and rows*ROW_H - 770.
     */
    private float scroll;
    /** The row waiting for its second press, or null. */
    private Row armed;
    /**
     * Touch state in design units: where the finger went down, its last y, and whether this
     * gesture has turned into a scroll.
     */
    private float downX, downY, lastY;
    private boolean dragged;
    /**
     * One latch per gamepad axis, so a held push steps only once until the axis falls back under
     * the threshold.
     */
    private boolean axisHeldX, axisHeldY;
    /** In the game the Boost CPU status is redrawn every second until release(). */
    private final Runnable tick = () -> { invalidate(); scheduleTick(); };

    public OptionsView(Context context, SharedPreferences prefs, Runnable onClose) {
        super(context);
        this.prefs = prefs;
        this.onClose = onClose;
        // Focusable so key and gamepad events reach this view. The default focus highlight is off
        // because panel() draws the selection itself.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);
        // The build order fixes the tab indexes.
        buildGraphics();
        buildControls();
        buildHud();
        buildAudio();
        buildCheats();
        buildHelp();
        scheduleTick();
    }

    /**
     * The host decides how several actions behave: in the game the context is MyGame, otherwise
     * those actions cast it to LauncherActivity.
     */
    private boolean inGame() { return getContext() instanceof MyGame; }

    /**
     * Posts only in the game. tick calls back here, so each redraw schedules the next one until
     * release() removes the callback.
     */
    private void scheduleTick() { if (inGame()) postDelayed(tick, 1000); }

    /** Closes the page (B, Back). */
    void back() { onClose.run(); }

    /** Writes settings.ini and stops pending redraws. */
    void release() {
        // Removing the callback first ends the self-posting redraw loop.
        removeCallbacks(tick);
        GameSettings.write(getContext(), prefs);
    }

    // ===== the rows =====

    private static Supplier<String> text(String s) { return () -> s; }

    private void toast(String message) {
        Lang.toast(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Stores a change, rewrites settings.ini and reloads the camera stick's curve. */
    private void save(SharedPreferences.Editor e) {
        // apply() updates the in-memory prefs at once, so the write below already sees the change
        // while the disk copy follows later.
        e.apply();
        GameSettings.write(getContext(), prefs);
        StickCurve.load(prefs);
        // Redraws so the new value shows right away.
        invalidate();
    }

    private Row toggle(String label, String desc, String key, boolean def) {
        // Reads the current value and stores its opposite. The step direction is ignored, so both
        // left and right flip the switch.
        Runnable flip = () -> save(prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)));
        return new Row(label, text(desc), () -> prefs.getBoolean(key, def) ? "ON" : "OFF",
                d -> flip.run(), null, false);
    }

    /** A choice among names; index -1 shows "Custom". Steps wrap around. */
    private Row choice(String label, Supplier<String> desc, Supplier<String[]> names,
                       IntSupplier index, IntConsumer set) {
        return new Row(label, desc, () -> {
            int i = index.getAsInt();
            // A negative index means the prefs match none of the names, which is shown as Custom.
            return i < 0 ? "Custom" : names.get()[i];
        }, d -> {
            int n = names.get().length, i = index.getAsInt();
            // From Custom, +1 lands on the first name and -1 on the last. With n = 5, i becomes
            // -1, so -1 + 1 = 0; or i becomes 0, so the step gives 4.
            if (i < 0) i = d > 0 ? -1 : 0;
            // The double modulo keeps the result in 0..n-1 even for negative sums, because Java's
            // % keeps the sign. For example, (-1 % 5 + 5) % 5 = 4 and (5 % 5 + 5) % 5 = 0.
            set.accept(((i + d) % n + n) % n);
        }, null, false);
    }

    /**
     * An int pref shown by name. A stored value missing from values gives index -1, so the row
     * reads Custom until it is stepped.
     */
    private Row ints(String label, String desc, String key, int def, int[] values, String[] names) {
        return choice(label, text(desc), () -> names,
                () -> indexOf(values, prefs.getInt(key, def)),
                i -> save(prefs.edit().putInt(key, values[i])));
    }

    /** A 0..1 style value shown as a percentage, from min to max in steps. */
    private Row percent(String label, String desc, String key, float min, float max, float step) {
        // Counts the steps including both ends. For 0.2 to 1 by 0.1 this gives round(8) + 1 = 9
        // names, 20% to 100%; the rounding absorbs float error in the division.
        int n = Math.round((max - min) / step) + 1;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) names[i] = Math.round((min + i * step) * 100) + "%";
        // The stored float is snapped to the nearest step and clamped, so an off-grid or
        // out-of-range value still shows a name, and a missing key reads as 1f. Saves are rounded
        // to hundredths: index 3 of 0.2..1 stores 0.5.
        return choice(label, text(desc), () -> names,
                () -> Math.max(0, Math.min(n - 1, Math.round((prefs.getFloat(key, 1f) - min) / step))),
                i -> save(prefs.edit().putFloat(key, Math.round((min + i * step) * 100) / 100f)));
    }

    private Row action(String label, String desc, String word, Runnable run) {
        return new Row(label, text(desc), text(word), null, run, false);
    }

    /**
     * Same as action, but activate() arms the row on the first press and runs it only on the
     * second.
     */
    private Row twice(String label, String desc, String word, Runnable run) {
        return new Row(label, text(desc), text(word), null, run, true);
    }

    /**
     * Linear search that returns -1 when v is absent, which choice() shows as Custom.
     */
    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return -1;
    }

    // Quality presets: g_fps, g_res, g_msaa, g_perf.
    private static final String[] PRESETS = { "Low-end", "Balanced", "Smooth", "High quality", "Maximum" };

    /**
     * Each preset holds g_fps, g_res, g_msaa and g_perf (as 1 or 0), in the same order that
     * currentPreset builds its array.
     */
    private int[] preset(int i) {
        int[] fps = DisplayRates.fpsChoices(getContext());
        switch (i) {
            case 0: return new int[] { 30, 1, 1, 1 };
            case 1: return new int[] { 60, 1, 1, 0 };
            // Smooth takes the last entry of fpsChoices, so it depends on the display. If that
            // entry is 60, Smooth is identical to Balanced.
            case 2: return new int[] { fps[fps.length - 1], 1, 1, 0 };
            case 3: return new int[] { 60, 2, 2, 0 };
            default: return new int[] { 60, 4, 4, 0 };
        }
    }

    private int currentPreset() {
        int[] now = { prefs.getInt("g_fps", GameSettings.DEF_FPS), prefs.getInt("g_res", GameSettings.DEF_RES),
                prefs.getInt("g_msaa", GameSettings.DEF_MSAA), prefs.getBoolean("g_perf", false) ? 1 : 0 };
        // The first match wins, so when Smooth equals Balanced the row shows Balanced. No match
        // gives -1, shown as Custom. a_reverb is not compared, so turning reverb back on still
        // shows Low-end.
        for (int i = 0; i < PRESETS.length; i++) if (java.util.Arrays.equals(now, preset(i))) return i;
        return -1;
    }

    private void buildGraphics() {
        List<Row> g = new ArrayList<>();
        g.add(choice("Quality Preset", text("Adjust overall graphics quality"), () -> PRESETS,
                this::currentPreset, i -> {
                    int[] p = preset(i);
                    // All four keys go into one editor, so a single save rewrites settings.ini
                    // once.
                    SharedPreferences.Editor e = prefs.edit().putInt("g_fps", p[0]).putInt("g_res", p[1])
                            .putInt("g_msaa", p[2]).putBoolean("g_perf", p[3] == 1);
                    // The lowest preset is what GameSettings.applyTierDefaults gives the lowest tier.
                    if (i == 0) e.putBoolean("a_reverb", false);
                    save(e);
                }));
        // Names and index are rebuilt from fpsChoices on every draw and step. A stored rate that
        // is not in the list shows Custom.
        g.add(choice("Frame Rate", text("Target frame rate limit"), () -> {
            int[] fps = DisplayRates.fpsChoices(getContext());
            String[] names = new String[fps.length];
            for (int i = 0; i < fps.length; i++) names[i] = fps[i] + " fps";
            return names;
        }, () -> indexOf(DisplayRates.fpsChoices(getContext()), prefs.getInt("g_fps", GameSettings.DEF_FPS)),
                i -> save(prefs.edit().putInt("g_fps", DisplayRates.fpsChoices(getContext())[i]))));
        g.add(ints("Render Resolution", "Internal rendering resolution", "g_res", GameSettings.DEF_RES,
                new int[] { 1, 2, 3, 4 }, new String[] { "1x - Fast", "2x - Balanced", "3x - Sharp", "4x - Ultra" }));
        g.add(ints("Anti-aliasing", "Smooth edges (MSAA)", "g_msaa", GameSettings.DEF_MSAA,
                new int[] { 1, 2, 4 }, new String[] { "Off", "2x", "4x" }));
        g.add(toggle("VSync", "Even, smooth frames (keep on) · next launch", "g_vsync", true));
        g.add(toggle("Sharp Picture", "No console TV blur filter (sharper at 2x and up)", "g_sharp", true));
        g.add(toggle("Performance Mode", "Cooler phone: 60 fps, 1x, no AA, no reverb", "g_perf", false));
        g.add(toggle("Auto Cool-down", "Lowers the frame rate while the phone is hot", "g_cool", true));
        // A plain toggle used only for its value and step, which the Boost CPU row below forwards
        // to on high-end devices.
        Row boost = toggle("Boost CPU", "", "boost_cpu", false);
        // In the game, the description ends with Boost.status(), which the one-second tick keeps
        // current.
        g.add(new Row("Boost CPU", () -> inGame()
                ? Lang.t("Experimental: game on the fastest cores") + " · " + Boost.status()
                : "Experimental: game on the fastest cores (warmer phone)",
                () -> DeviceTier.isHighEnd(getContext()) ? boost.value.get() : "Not accessible on this device",
                d -> {
                    // On other devices the value is a fixed message and stepping only shows a
                    // toast, so boost_cpu is never changed there.
                    if (DeviceTier.isHighEnd(getContext())) boost.step.accept(d);
                    else toast("Boost CPU is only for high-end phones");
                }, null, false));
        g.add(toggle("Custom Textures", "Load HD texture packs (PNG / DDS)", "tp_on", false));
        // Index 0 is None and the installed packs follow it, so a pack's index is its list
        // position + 1.
        g.add(choice("Texture Pack", text("Which installed pack to use"), () -> {
            List<String> packs = TexturePacks.list(getContext());
            // With no packs, the only entry is None installed, and the setter below ignores steps.
            if (packs.isEmpty()) return new String[] { "None installed" };
            packs.add(0, "None");
            return packs.toArray(new String[0]);
        }, () -> {
            List<String> packs = TexturePacks.list(getContext());
            // A tp_pack that is not in the list gives -1 + 1 = 0, which shows None.
            return packs.isEmpty() ? 0 : packs.indexOf(prefs.getString("tp_pack", "")) + 1;
        }, i -> {
            List<String> packs = TexturePacks.list(getContext());
            // Index 0 stores an empty tp_pack.
            if (!packs.isEmpty()) save(prefs.edit().putString("tp_pack", i == 0 ? "" : packs.get(i - 1)));
        }));
        // A maxSize that is not among SIZES shows Custom.
        g.add(choice("Texture Pack Size", text("Smaller = cooler phone · applied when you press Play"),
                () -> TexturePacks.SIZE_NAMES,
                () -> indexOf(TexturePacks.SIZES, TexturePacks.maxSize(getContext(), prefs)),
                i -> save(prefs.edit().putInt("tp_max", TexturePacks.SIZES[i]))));
        g.add(action("Install Texture Pack", "Add a .zip pack from your phone", "Choose…", () -> {
            // Installing needs the launcher, so in the game this only shows a toast.
            if (inGame()) toast("Install packs from the main menu, then pick them here");
            else ((LauncherActivity) getContext()).installTexturePack();
        }));
        g.add(twice("Remove Texture Pack", "Delete the selected pack from this app", "Remove", () -> {
            String pack = prefs.getString("tp_pack", "");
            // This runs on the second press. With no pack selected, it only shows a toast.
            if (pack == null || pack.isEmpty()) { toast("No texture pack selected"); return; }
            TexturePacks.remove(getContext(), pack);
            // The pack is deleted first; then the selection is cleared and tp_on is set false, so
            // neither pref points at the deleted pack.
            save(prefs.edit().remove("tp_pack").putBoolean("tp_on", false));
            toast("Texture pack removed");
        }));
        tabs.add(g);
    }

    private void buildControls() {
        List<Row> c = new ArrayList<>();
        c.add(toggle("On-screen Controls", "Show the touch buttons", "touch_enabled", true));
        c.add(toggle("Hide with Controller", "Hide touch buttons when a gamepad is connected",
                "touch_hide_with_controller", false));
        c.add(action("Preview Controls", "Try the touch layout without starting the game", "Open", () -> {
            // Only the launcher can open the preview.
            if (inGame()) toast("Close options to use the touch controls");
            else ((LauncherActivity) getContext()).previewControls();
        }));
        c.add(percent("Control Opacity", "How see-through the buttons are", "touch_alpha", 0.2f, 1f, 0.1f));
        c.add(ints("Touch Haptics", "Vibrate when a touch button is pressed", "touch_haptic", 0,
                new int[] { 0, 1, 2, 3 }, new String[] { "Off", "Light", "Medium", "Strong" }));
        c.add(action("Edit Layout", "Move and resize the on-screen buttons", "Open", () -> {
            // back() closes this page before the game's layout editor opens.
            if (inGame()) { back(); ((MyGame) getContext()).startLayoutEdit(); }
            else ((LauncherActivity) getContext()).editLayout();
        }));
        c.add(twice("Reset Layout", "Back to the layout that came with the app", "Reset", () -> {
            // Runs only on the second press of this twice row.
            TouchOverlay.resetSavedLayout(prefs);
            toast("Layout reset to default");
        }));
        c.add(ints("Camera Stick Feel", "Right stick on controllers: Smooth is gentler for small moves",
                "cam_curve", 0, new int[] { 0, 1, 2 }, StickCurve.NAMES));
        // 0.5 to 1 by 0.05 gives round(10) + 1 = 11 steps, from 50% to 100%.
        c.add(percent("Camera Stick Speed", "How fast the camera turns at full tilt", "cam_speed", 0.5f, 1f, 0.05f));
        c.add(action("Controller Settings", "Remap buttons, rumble, dead zones, Xbox / PlayStation pads", "Open", () -> {
            // The page's dismissal runs on the main looper and the overlay applies its reloaded
            // visibility in a post of its own; the engine menu is toggled after both, so its
            // hiding of the overlay stands.
            if (inGame()) {
                // onClose runs first, and the menu toggle is posted two looper turns later.
                back();
                Handler main = new Handler(Looper.getMainLooper());
                main.post(() -> main.post(((MyGame) getContext())::toggleEngineMenu));
            }
            else toast("Start the game, then open Options with the MENU button");
        }));
        tabs.add(c);
    }

    private void buildHud() {
        List<Row> h = new ArrayList<>();
        // Only the values 0 and 1 are named, so any other stored g_aspect shows Custom.
        h.add(ints("Screen Format", "Original, widescreen or ultra-wide", "g_aspect", GameSettings.DEF_ASPECT,
                new int[] { 0, 1 }, new String[] { "Original", "Auto" }));
        // A boolean pref shown as a two-way choice, where index 0 means g_hud43 is true.
        h.add(choice("HUD Position", text("Position of on-screen elements"),
                () -> new String[] { "Centered (Original)", "Screen edges" },
                () -> prefs.getBoolean("g_hud43", true) ? 0 : 1,
                i -> save(prefs.edit().putBoolean("g_hud43", i == 0))));
        h.add(toggle("Show FPS Counter", "Display frames per second", "g_showfps", false));
        tabs.add(h);
    }

    private void buildAudio() {
        List<Row> a = new ArrayList<>();
        a.add(percent("Master Volume", "Overall loudness", "a_master", 0f, 1f, 0.1f));
        a.add(percent("Music Volume", "Background music", "a_music", 0f, 1f, 0.1f));
        a.add(percent("Effects Volume", "Sound effects and voices", "a_sfx", 0f, 1f, 0.1f));
        a.add(toggle("Reverb", "Echo effects (turn off for speed)", "a_reverb", true));
        a.add(toggle("Menu Music", "Title screen music", "menu_music", true));
        tabs.add(a);
    }

    private void buildCheats() {
        List<Row> c = new ArrayList<>();
        // Each cheat is a plain boolean pref saved like any other toggle; this page applies none
        // of them itself.
        c.add(toggle("No Damage", "Luigi takes no damage · applies next launch", "cheat_no_damage", false));
        c.add(toggle("Extra Health", "5x starting and maximum health", "cheat_health", false));
        c.add(toggle("Weaker Ghosts", "Ghost health reduced to 25%", "cheat_weak_ghosts", false));
        c.add(toggle("Super Poltergust", "4x vacuum strength", "cheat_vacuum", false));
        c.add(toggle("Poltergust Ride", "Glide with momentum throughout the mansion", "cheat_ride", false));
        c.add(toggle("Mirror Mansion", "Mirror the world and its controls", "cheat_mirror", false));
        c.add(toggle("Skip Cutscenes", "Press START during a cutscene to skip", "cheat_skip", false));
        tabs.add(c);
    }

    private void buildHelp() {
        List<Row> h = new ArrayList<>();
        // Captured once and used by all the Help rows below.
        Context ctx = getContext();
        // This changes only Lang's state. Every drawn string goes through Lang.t, so invalidate is
        // enough to redraw in the new language.
        h.add(choice("Language", text("Menus and messages of the app"), () -> Lang.NAMES, Lang::index,
                i -> { Lang.set(ctx, i); invalidate(); }));
        h.add(action("Save Log", "Saves a report to Downloads · says what went wrong", "Save…",
                () -> Diagnostics.share((Activity) ctx, prefs)));
        // A read-only row: press is an empty Runnable, so activate runs nothing instead of
        // stepping, and step is null, so left and right do nothing.
        h.add(new Row("Version", text("Luigi's Mansion Android"), () -> Diagnostics.appVersion(ctx),
                null, () -> {}, false));
        // Shows Diagnostics.deviceSummary in a dark dialog titled This device.
        h.add(action("Device", "Phone, Android and graphics chip", "View", () ->
                Lang.dialog(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("This device").setMessage(Diagnostics.deviceSummary(ctx))
                        .setPositiveButton("OK", null).show()));
        h.add(new Row("Safe Mode", text("Lightest settings after a crash"),
                () -> prefs.getBoolean("safe_mode", false) ? "ON" : "OFF", d -> {
            if (prefs.getBoolean("safe_mode", false)) {
                GameSettings.leaveSafeMode(ctx, prefs);
                toast("Safe Mode off: your settings are back");
            } else {
                GameSettings.enterSafeMode(ctx, prefs);
                toast("Safe Mode on");
            }
            invalidate();
        }, null, false));
        h.add(action("Back Up Saves Now", "Copy to Download/Luigi's Mansion Android (also automatic)", "Back up", () -> {
            // Without any saves it stops before touching the prefs.
            if (!SaveBackup.hasSaves(ctx)) { toast("No save yet: play first"); return; }
            // Forgetting the stamp makes backupIfChanged write even when nothing changed.
            prefs.edit().remove("save_backup_time").commit();
            // The boolean from backupIfChanged picks the toast.
            toast(SaveBackup.backupIfChanged(ctx, prefs)
                    ? "Saves backed up to Download/Luigi's Mansion Android" : "Backup failed");
        }));
        h.add(action("Restore Saves", "Pick an LM-saves.zip backup", "Choose…", () -> {
            // Restoring needs the launcher, so in the game it only shows a toast.
            if (inGame()) toast("Close the game first, then restore from the start menu");
            else ((LauncherActivity) ctx).pickSaveBackup();
        }));
        h.add(action("Clear Shader Cache", "Fixes some black screens; first load is slower", "Clear", () -> {
            // In the game it stops after the toast, so the cache is cleared only from the
            // launcher.
            if (inGame()) { toast("Close the game first, then clear it from the start menu"); return; }
            GameSettings.clearShaderCache(ctx);
            toast("Shader cache cleared");
        }));
        h.add(twice("Reset Settings", "Graphics, audio and controls back to default", "Reset", () -> {
            // Runs only on the second press of this twice row.
            GameSettings.resetAll(ctx, prefs);
            toast("Settings reset for this phone");
        }));
        h.add(action("Clear Log", "Delete saved reports and logs", "Clear", () -> {
            // Deletes through Diagnostics; DiagnosticsTest checks that the run marker survives.
            Diagnostics.clearLogs(ctx);
            toast("Logs cleared");
        }));
        tabs.add(h);
    }

    // ===== input =====

    private List<Row> rows() { return tabs.get(tab); }

    private void selectTab(int t) {
        // Wraps both ways: from tab 0, t = -1 gives (-1 + 6) % 6 = 5, which is Help. Row, scroll
        // and arming reset because they belonged to the old tab's list.
        tab = (t + TABS.length) % TABS.length;
        row = 0; scroll = 0; armed = null;
        invalidate();
    }

    private void selectRow(int r) {
        // The selection wraps, as in the other pages.
        int n = rows().size();
        // The same wrap, so pressing up on row 0 goes to the last row.
        row = (r + n) % n;
        // A pending second press survives only while its own row stays selected.
        if (armed != rows().get(row)) armed = null;
        // Keep the chosen row in view.
        float top = row * ROW_H, view = ROWS_BOTTOM - ROWS_TOP;
        // Scrolls up just enough when the row starts above the window.
        if (top < scroll) scroll = top;
        // Scrolls down just enough to show the whole row. With scroll 0, row 8 spans 848 to 954,
        // past 770, so scroll becomes 184.
        if (top + ROW_H > scroll + view) scroll = top + ROW_H - view;
        invalidate();
    }

    private void step(int d) {
        Row r = rows().get(row);
        // Actions have no step, so left and right do nothing on them.
        if (r.step != null) r.step.accept(d);
    }

    /** A switch flips, a choice steps on, an action runs (a second time for the twice rows). */
    private void activate() {
        Row r = rows().get(row);
        // Value rows step forward on press, so A or a tap cycles through them.
        if (r.press == null) { step(1); return; }
        // The first press of a twice row only arms it, and its value then reads Tap again.
        if (r.twice && armed != r) { armed = r; invalidate(); return; }
        // Disarmed before running, so the next press has to arm the row again.
        armed = null;
        r.press.run();
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Up and down wrap through selectRow, left and right step the value, A, Enter and
            // centre press, the shoulder buttons change tab, and B closes.
            case KeyEvent.KEYCODE_DPAD_UP:    selectRow(row - 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:  selectRow(row + 1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:  step(-1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: step(1); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                activate(); return true;
            case KeyEvent.KEYCODE_BUTTON_L1: selectTab(tab - 1); return true;
            case KeyEvent.KEYCODE_BUTTON_R1: selectTab(tab + 1); return true;
            case KeyEvent.KEYCODE_BUTTON_B:  back(); return true;
            // Other keys go to View, which reports whether it handled them.
            default: return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Handles only joystick-source events and passes everything else to View.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            // The hat is preferred; the stick is used when the hat is near centre. One step per
            // push, as in FilesView.
            float dx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            if (Math.abs(dx) < .5f) dx = event.getAxisValue(MotionEvent.AXIS_X);
            float dy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (Math.abs(dy) < .5f) dy = event.getAxisValue(MotionEvent.AXIS_Y);
            // A push counts beyond 0.6. Up on the hat or stick is negative y, so it moves to the
            // previous row.
            if (Math.abs(dy) > .6f) {
                // Only the first event of a push acts; axisHeldY stays true until the axis drops
                // to 0.6 or less.
                if (!axisHeldY) selectRow(row + (dy < 0 ? -1 : 1));
                axisHeldY = true;
            } else axisHeldY = false;
            if (Math.abs(dx) > .6f) {
                if (!axisHeldX) step(dx < 0 ? -1 : 1);
                axisHeldX = true;
            } else axisHeldX = false;
            // Joystick events are always consumed, even when nothing was pushed.
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Design-space coordinates.
        float x = (event.getX() - ox) / scale, y = (event.getY() - oy) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts as a possible tap, with positions in design units so the
                // thresholds do not depend on the screen size.
                downX = x; downY = y; lastY = y; dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A scroll starts only in the rows column (x over 380) after more than 20 units of
                // vertical travel, and from then on every move scrolls.
                if (Math.abs(y - downY) > 20 && downX > 380) dragged = true;
                if (dragged) {
                    // The largest scroll leaves the last row at the bottom. Graphics has 14 rows,
                    // so 1484 - 770 = 714; Audio's 530 fits, which gives 0.
                    float max = Math.max(0, rows().size() * ROW_H - (ROWS_BOTTOM - ROWS_TOP));
                    // Moving the finger down lowers scroll, and the result is clamped to 0..max.
                    scroll = Math.max(0, Math.min(max, scroll - (y - lastY)));
                    invalidate();
                }
                // lastY updates on every move, so each scroll step uses only the latest delta.
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that scrolled never also presses.
                if (dragged) return true;
                // Hit order is Back, then the tabs, then the rows, and the first hit wins.
                if (backButton.contains(x, y)) { back(); return true; }
                for (int i = 0; i < TABS.length; i++) if (tabRect(i).contains(x, y)) { selectTab(i); return true; }
                if (x > 380 && y > ROWS_TOP && y < ROWS_BOTTOM) {
                    // Scroll is added back to map the tap to a row: y = 300 with scroll 0 gives
                    // 150 / 106, which is row 1.
                    int r = (int) ((y - ROWS_TOP + scroll) / ROW_H);
                    // Taps below the last row do nothing; a hit selects the row and presses it in
                    // one go.
                    if (r < rows().size()) { selectRow(r); activate(); }
                }
                return true;
            default:
                // Other actions are consumed without effect.
                return true;
        }
    }

    // ===== drawing =====

    private static RectF tabRect(int i) { return new RectF(40, ROWS_TOP + i * 100, 350, ROWS_TOP + i * 100 + 84); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The design space fits the smaller ratio. On 2400x1080, scale = min(1.435, 1.148) =
        // 1.148.
        scale = Math.min(w / 1672f, h / 941f);
        // The width left over in design units is 2400 / 1.148 - 1672 ≈ 419, which widens the rows
        // and moves Back to the right edge.
        extra = Math.max(0, w / scale - 1672f);
        // With no extra width the space is centred horizontally; oy centres it vertically and
        // comes to about 0 in the 2400x1080 case.
        ox = extra == 0 ? (w - 1672f * scale) / 2f : 0f;
        oy = (h - 941f * scale) / 2f;
        // Back sits 40 units from the right edge, extra included, so it follows the real screen
        // edge.
        backButton.set(1672 + extra - 260, 40, 1672 + extra - 40, 116);
    }

    private void text(Canvas canvas, String content, float x, float baseline, float size, int color, Paint.Align align) {
        // Every string is translated here at draw time, so rows never keep translated text.
        String value = Lang.t(content);
        paint.setStyle(Paint.Style.FILL);
        // Sizes up to 28 use the regular face and larger ones use bold, so descriptions at 21 are
        // regular and labels at 29 are bold.
        paint.setTypeface(size <= 28 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        // A translucent black copy offset by 1.5 and 2 units is drawn first as a shadow under the
        // text.
        paint.setColor(0x99000000);
        canvas.drawText(value, x + 1.5f, baseline + 2f, paint);
        paint.setColor(color);
        canvas.drawText(value, x, baseline, paint);
        // Alignment is reset to LEFT for the other draws that share this Paint.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws a fill and then a 3-unit outline on the same rounded rect, and leaves the style as
     * FILL for the next draw.
     */
    private void panel(Canvas canvas, RectF r, boolean selected) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? 0xFF184D2A : 0xFF10272E);
        canvas.drawRoundRect(r, 22, 22, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(selected ? 0xFF92EC75 : 0xFF3A5C6E);
        canvas.drawRoundRect(r, 22, 22, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background covers the whole view, including any margins outside the design space.
        canvas.drawColor(0xFF04080C);
        // The outer save undoes the translate and scale at the end; the inner one below undoes the
        // rows clip.
        canvas.save();
        canvas.translate(ox, oy);
        canvas.scale(scale, scale);

        text(canvas, "Options", 50, 100, 48, 0xFFFBEEDC, Paint.Align.LEFT);
        panel(canvas, backButton, false);
        text(canvas, "Back", backButton.centerX(), 90, 30, 0xFFFBEEDC, Paint.Align.CENTER);
        for (int i = 0; i < TABS.length; i++) {
            RectF r = tabRect(i);
            panel(canvas, r, i == tab);
            text(canvas, TABS[i], r.left + 28, r.top + 54, 31, i == tab ? 0xFFFBEEDC : 0xFF9AB3C4, Paint.Align.LEFT);
        }

        canvas.save();
        // Clips to the rows column with a small margin above ROWS_TOP. The right edge includes
        // extra.
        canvas.clipRect(380, ROWS_TOP - 4, 1672 + extra, ROWS_BOTTOM);
        List<Row> rows = rows();
        // Rows end 40 units from the right edge, extra included.
        float right = 1632 + extra;
        for (int i = 0; i < rows.size(); i++) {
            float top = ROWS_TOP + i * ROW_H - scroll;
            // Rows wholly outside the window are skipped; partly visible ones are drawn and
            // clipped.
            if (top + ROW_H < ROWS_TOP || top > ROWS_BOTTOM) continue;
            Row r = rows.get(i);
            // Each panel is 94 units tall, leaving a 12-unit gap before the next row.
            panel(canvas, new RectF(400, top, right, top + ROW_H - 12), i == row);
            text(canvas, r.label, 430, top + 42, 29, 0xFFFBEEDC, Paint.Align.LEFT);
            text(canvas, r.desc.get(), 430, top + 78, 21, 0xFF8AA2BC, Paint.Align.LEFT);
            // An armed row shows Tap again in place of its value. Value suppliers run on every
            // draw.
            String value = armed == r ? "Tap again" : r.value.get();
            text(canvas, value, right - 30, top + 58, 29, i == row ? 0xFF92EC75 : 0xFFFBEEDC, Paint.Align.RIGHT);
        }
        canvas.restore();
        canvas.restore();
    }
}
