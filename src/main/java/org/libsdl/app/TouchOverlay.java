/*
 * Draws an on-screen gamepad and turns touches into a button bitmask, two stick vectors and two
 * trigger values, which send() passes to MyGame.nativeBridgeInput after each handled touch event.
 * buildLayout computes every part's centre and size from the view height plus per-part offset and
 * scale entries loaded from SharedPreferences, and onDraw and the hit tests read those positions.
 * onTouchEvent lets each new pointer claim one free part in press, tracks it in move and frees it
 * in release. The input-device listener and reloadPrefs decide visibility, and releaseAll clears
 * every slot when the pad hides. A layout editor, entered by startEdit and left through saveEdit
 * or cancelEdit, takes over touch routing to move and rescale parts, and keeps a snapshot so
 * cancelling can restore the layout.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Touchscreen gamepad: two sticks (one a yellow octagon C-stick), a d-pad,
 * face buttons, shoulders and start. Each button is a per-pointer hit slot, so
 * multi-finger combos work. State is sent through MyGame.nativeBridgeInput.
 */
public class TouchOverlay extends View implements InputManager.InputDeviceListener {

    /** Any physical gamepad or joystick is connected. */
    private boolean padPresent = false;
    /**
     * Used to watch device add, remove and change events; it can be null, so every use is guarded.
     */
    private final InputManager im;
    /** Layout editor state. */
    private boolean editing = false;
    /** Selected: LAYOUT_KEYS name, or null (pick mode). */
    private String sel = null;
    /**
     * True from an editor pick on the first finger until that finger lifts or a second finger
     * starts a pinch; editLx/editLy hold the last pointer position so each move applies only the
     * new delta.
     */
    private boolean dragging = false;
    private float editLx, editLy;
    /**
     * Callback handed to startEdit; endEdit clears it before running it, so it runs at most once
     * per edit session.
     */
    private Runnable editDone;
    /**
     * Deep copies of every layout entry taken by startEdit, restored by cancelEdit.
     */
    private HashMap<String, float[]> editBackup;
    /**
     * Finger distance and part scale captured when the second finger lands; pinch scaling only
     * runs while pinchD0 is above 1, and lifting a finger resets it to 0.
     */
    private float pinchD0, pinchS0;
    /**
     * Labels share their index with the tb rectangles and the toolbar() switch: 0 saves, 1 resets,
     * 2 shrinks, 3 grows, and any other index cancels.
     */
    private static final String[] TB = { "Save", "Reset", "-", "+", "Cancel" };
    /**
     * Shape kinds: they choose the outline in drawShape, the hit test in press, and STARTB also
     * takes its own drawing path in drawCtl.
     */
    private static final int BEAN = 1, TRIG = 2, ROUND = 0, STARTB = 4;
    /**
     * Recomputed by drawEdit on every editor frame and read by tbHit, so toolbar hits use the most
     * recently drawn positions.
     */
    private final RectF[] tb = new RectF[5];

    private SharedPreferences prefsRef;
    /**
     * Bit positions inside the button mask that send() passes on; the d-pad directions occupy bits
     * 11 to 14, so they can be OR'd with the face-button bits without overlap.
     */
    private static final int RSHOULDER = 10, DPUP = 11, DPDOWN = 12, DPLEFT = 13, DPRIGHT = 14, START = 6, BACK = 4;
    private static final int SOUTH = 0, EAST = 1, WEST = 2, NORTH = 3;
    private static final int GRAY_TOP = 0xFFD6D9DD, GRAY_BOT = 0xFF979BA2;

    /**
     * One pressable part. pid is the pointer that holds it, or -1 when free; bit is the mask bit
     * it sets, and trigger 0 or 1 makes it drive the left or right trigger instead. hx/hy are half
     * extents, rot is in degrees, ts is the label size, and top/bottom are the gradient colours.
     */
    private static final class Ctl {
        int kind, bit = -1, trigger = -1, pid = -1;
        String label; int textColor = 0xFFFFFFFF;
        float cx, cy, hx, hy, rot, ts;
        int top, bottom;
        boolean mirror;
        Shader shader;
        Path path;
        boolean down() { return pid != -1; }
    }
    /**
     * An analog stick: R is the well radius, and dx/dy is the deflection, which stickMove keeps
     * inside the unit circle.
     */
    private static final class Stick {
        int pid = -1; float cx, cy, R, dx, dy; boolean yellow;
        Path octGate, octKnob;
        Shader knob;
    }

    private final Ctl a = new Ctl(), b = new Ctl(), x = new Ctl(), y = new Ctl(),
        plus = new Ctl(), l = new Ctl(), r = new Ctl(), z = new Ctl();
    /**
     * Both drawing order and hit-test order; press keeps the last part in this order when two
     * distances tie.
     */
    private final Ctl[] ctls = { a, b, x, y, plus, l, r, z };
    private final Stick ls = new Stick(), cs = new Stick();
    /**
     * D-pad centre (dpx, dpy), half length of each arm (dpHx) and half thickness of an arm (dpT),
     * all set by buildLayout.
     */
    private float dpx, dpy, dpHx, dpT;
    private Shader dpShader;
    /**
     * Pointer holding the d-pad, and the DPUP/DPDOWN/DPLEFT/DPRIGHT bits currently held; both are
     * cleared together on release.
     */
    private int dpPid = -1, dpMask = 0;

    /**
     * These paints are shared by every draw method, so each one sets the colour, shader and alpha
     * it needs and mostly resets the shader and alpha afterwards.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();

    /** Latched so hiding on detach only sends -1 once. */
    private boolean sentDetach = false;
    /** Live from prefs. */
    private boolean touchEnabled = true, hideWithController = false;
    /**
     * 0 turns haptics off; buzz clamps any value above 3 to 3.
     */
    private int hapticLevel;
    /**
     * Stays null when the vibrator service is unavailable, which turns buzz into a no-op.
     */
    private Vibrator vibrator;
    /** Preview pad: draws but never sends input. */
    private boolean preview;

    public TouchOverlay(Context ctx) {
        super(ctx);
        // A sets the SOUTH bit, B WEST, X EAST and Y NORTH; L and R set no bit and drive the
        // triggers instead.
        a.kind = ROUND; a.label = "A"; a.top = 0xFF2FB872; a.bottom = 0xFF138A4C; a.bit = SOUTH; a.textColor = 0xFFBFF3D6;
        b.kind = ROUND; b.label = "B"; b.top = 0xFFEF3F44; b.bottom = 0xFFB3141A; b.bit = WEST; b.textColor = 0xFFFFC7C7;
        x.kind = BEAN;  x.label = "X"; x.top = GRAY_TOP; x.bottom = GRAY_BOT; x.bit = EAST; x.textColor = 0xFF3C4046;
        y.kind = BEAN;  y.label = "Y"; y.top = GRAY_TOP; y.bottom = GRAY_BOT; y.bit = NORTH; y.textColor = 0xFF3C4046;
        plus.kind = STARTB; plus.label = "START/PAUSE"; plus.top = 0xFFF1F2F4; plus.bottom = 0xFF9A9EA5; plus.bit = START;
        l.kind = TRIG; l.label = "L"; l.top = GRAY_TOP; l.bottom = GRAY_BOT; l.trigger = 0; l.textColor = 0xFF3C4046;
        r.kind = TRIG; r.label = "R"; r.top = GRAY_TOP; r.bottom = GRAY_BOT; r.trigger = 1; r.mirror = true; r.textColor = 0xFF3C4046;
        cs.yellow = true;
        z.kind = BEAN; z.label = "Z"; z.top = 0xFF9292D8; z.bottom = 0xFF48487A; z.bit = RSHOULDER;

        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        ring.setStyle(Paint.Style.STROKE);

        im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        prefsRef = ctx.getSharedPreferences("lm", Context.MODE_PRIVATE);
        for (int i = 0; i < tb.length; i++) tb[i] = new RectF();
        // Only fills the layout map; positions are computed later, once onSizeChanged supplies a
        // size.
        loadLayout(prefsRef);
        hapticLevel = prefsRef.getInt("touch_haptic", 0);
        // Any failure in the lookup leaves vibrator null, so haptics turn off rather than breaking
        // construction.
        try {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm != null) vibrator = vm.getDefaultVibrator();
        } catch (Throwable ignored) {}
        touchEnabled = prefsRef.getBoolean("touch_enabled", true);
        hideWithController = prefsRef.getBoolean("touch_hide_with_controller", false);
        // These L and R colours replace the ones set above; place() builds the shaders from
        // whatever top/bottom hold when it runs.
        r.top = 0xFF888581; l.top = 0xFF888581; r.bottom = 0xFF454340; l.bottom = 0xFF454340;
        l.textColor = 0xFFFFFFFF; r.textColor = 0xFFFFFFFF;
        // The view alpha fades the whole overlay at once. Not clickable or focusable, so the pad
        // only reacts through onTouchEvent.
        setAlpha(prefsRef.getFloat("touch_alpha", 1.0f)); setClickable(false); setFocusable(false);
    }

    /** Preview pad: fully opaque, never hidden, never sends input. */
    public TouchOverlay(Context ctx, boolean preview) {
        this(ctx);
        this.preview = preview;
        // Overrides the saved settings that the delegated constructor just read.
        if (preview) { touchEnabled = true; hideWithController = false; setAlpha(1f); }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for device changes, then checks once immediately so visibility is correct from
        // the first frame.
        if (im != null) im.registerInputDeviceListener(this, null);
        refreshPads();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases first, so every held control is cleared before the listener is removed.
        releaseAll();
        if (im != null) im.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onInputDeviceAdded(int deviceId) { refreshPads(); }
    @Override public void onInputDeviceRemoved(int deviceId) { refreshPads(); }
    @Override public void onInputDeviceChanged(int deviceId) { refreshPads(); }

    /**
     * A device counts as a pad only when it is non-virtual and its sources contain every bit of
     * SOURCE_GAMEPAD or of SOURCE_JOYSTICK, not just a shared class bit.
     */
    private void refreshPads() {
        boolean any = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) { any = true; break; }
        }
        padPresent = any;
        // The visibility change is posted so it runs on the view's UI thread after the scan.
        post(new Runnable() { @Override public void run() {
            // Editing always keeps the pad visible; otherwise it hides when touch is disabled, or
            // when a pad is present and hideWithController is set. Example: a connected pad with
            // hideWithController false leaves it visible.
            boolean hide = !editing && ((padPresent && hideWithController) || !touchEnabled);
            setVisibility(hide ? GONE : VISIBLE);
            if (hide) releaseAll();
        } });
    }

    /**
     * Clears every slot and stick deflection, then sends -1 at most once until the next send()
     * resets the latch; preview pads never send.
     */
    void releaseAll() {
        for (Ctl c : ctls) c.pid = -1;
        ls.pid = cs.pid = dpPid = -1;
        ls.dx = ls.dy = cs.dx = cs.dy = 0;
        dpMask = 0;
        if (!sentDetach) { sentDetach = true; if (!preview) MyGame.nativeBridgeInput(-1, 0, 0, 0, 0, 0, 0); }
        invalidate();
    }

    /**
     * Each key names one part ("st" is the start button, "dp" the d-pad) and forms the pref names
     * tl_<key>_x, _y and _s.
     */
    private static final String[] LAYOUT_KEYS = {
        "ls", "cs", "dp", "a", "b", "x", "y", "st", "l", "r", "z"
    };
    private final HashMap<String, float[]> layout = new HashMap<>();

    /**
     * A key gets an entry only when at least one of its three prefs exists, and the missing ones
     * default to 0, 0 and 1; other keys are created neutral later by layoutEntry.
     */
    private void loadLayout(SharedPreferences prefs) {
        layout.clear();
        for (String k : LAYOUT_KEYS) {
            if (prefs.contains("tl_" + k + "_x") || prefs.contains("tl_" + k + "_y") || prefs.contains("tl_" + k + "_s"))
                layout.put(k, new float[] { prefs.getFloat("tl_" + k + "_x", 0), prefs.getFloat("tl_" + k + "_y", 0), prefs.getFloat("tl_" + k + "_s", 1f) });
        }
    }

    /** Drop a saved layout via the caller's prefs instance. */
    static void resetSavedLayout(SharedPreferences prefs) {
        // Removes all three prefs for every key and commits synchronously; a live overlay's
        // in-memory layout map stays as it is.
        SharedPreferences.Editor ed = prefs.edit();
        for (String k : LAYOUT_KEYS) ed.remove("tl_" + k + "_x").remove("tl_" + k + "_y").remove("tl_" + k + "_s");
        ed.commit();
    }

    /** Re-read the live settings. Never rebuilds the layout while editing:
     *  that would move it out from under the drag in progress. */
    void reloadPrefs() {
        SharedPreferences prefs = prefsRef;
        if (prefs == null) return;
        // The preview pad ignores the saved visibility settings here too, so it is never hidden.
        touchEnabled = preview || prefs.getBoolean("touch_enabled", true);
        hideWithController = !preview && prefs.getBoolean("touch_hide_with_controller", false);
        hapticLevel = prefs.getInt("touch_haptic", 0);
        // Skipped while editing, so opening the settings mid-edit doesn't reload saved positions
        // over unsaved changes.
        if (!editing) {
            setAlpha(preview ? 1f : prefs.getFloat("touch_alpha", 1f));
            loadLayout(prefs); buildLayout(getWidth(), getHeight());
            refreshPads(); // flips GONE<->VISIBLE and owns the releaseAll on hide
        }
        invalidate();
    }

    boolean isEditing() { return editing; }

    void startEdit(Runnable onDone) {
        // Releases held controls first, because from now on touches go to the editor and any held
        // button would otherwise stay pressed.
        releaseAll();
        editBackup = new HashMap<>();
        // layoutEntry creates missing entries, so the backup holds a copy for every key, including
        // parts never moved.
        for (String k : LAYOUT_KEYS) { float[] e = layoutEntry(k); editBackup.put(k, e.clone()); }
        editing = true; sel = null; dragging = false; editDone = onDone;
        // The editor must be visible and opaque even if the overlay was hidden.
        setVisibility(VISIBLE); setAlpha(1f);
        invalidate();
    }

    private void endEdit() {
        // editing is cleared before reloadPrefs so that call rebuilds the layout from saved prefs
        // and reapplies visibility and alpha.
        editing = false; sel = null; dragging = false;
        Runnable d = editDone; editDone = null;
        reloadPrefs();
        if (d != null) d.run();
    }

    void saveEdit() {
        SharedPreferences.Editor ed = prefsRef.edit();
        for (String k : LAYOUT_KEYS) {
            float[] e = layoutEntry(k);
            // Entries within 1e-4 of offset 0,0 and scale 1 are removed rather than stored.
            // Example: {0.00005, 0, 1} counts as neutral, so its prefs are deleted.
            boolean neutral = Math.abs(e[0]) < 1e-4f && Math.abs(e[1]) < 1e-4f && Math.abs(e[2] - 1f) < 1e-4f;
            if (neutral) ed.remove("tl_" + k + "_x").remove("tl_" + k + "_y").remove("tl_" + k + "_s");
            else ed.putFloat("tl_" + k + "_x", e[0]).putFloat("tl_" + k + "_y", e[1]).putFloat("tl_" + k + "_s", e[2]);
        }
        ed.commit(); endEdit();
    }

    void cancelEdit() {
        if (!editing) return;
        // Stores clones so later edits never mutate the backup arrays.
        if (editBackup != null) { layout.clear(); for (Map.Entry<String, float[]> e : editBackup.entrySet()) layout.put(e.getKey(), e.getValue().clone()); }
        buildLayout(getWidth(), getHeight());
        endEdit();
    }

    /** Short haptic pulse on a new press, strength from the haptic level. */
    private void buzz() {
        // Level 2 gives an 18 ms pulse at amplitude 130. Without amplitude control it passes -1,
        // the platform's default-amplitude value. Any vibrator failure is swallowed.
        if (hapticLevel <= 0 || vibrator == null) return;
        try {
            int[] ms = { 0, 12, 18, 26 };
            int[] amp = { 0, 60, 130, 230 };
            int lv = Math.min(3, hapticLevel);
            vibrator.vibrate(VibrationEffect.createOneShot(
                ms[lv], vibrator.hasAmplitudeControl() ? amp[lv] : -1));
        } catch (Throwable ignored) {}
    }

    // ======================================================================
    //  Layout editor: pick a part, drag it, pinch/-/+ scale, Save/Reset/Cancel.
    // ======================================================================

    /** Pressed-slot count. Vibration is edge-triggered on the COUNT so a second
     *  finger on another button still buzzes. */
    private int pressedCount() {
        // Each held part, stick and the d-pad counts once, so a press that takes a new slot raises
        // the count even while other fingers stay down.
        int n = 0;
        for (Ctl c : ctls) if (c.down()) n++;
        if (ls.pid != -1) n++;
        if (cs.pid != -1) n++;
        if (dpPid != -1) n++;
        return n;
    }

    /**
     * Returns centre x, centre y, half width and half height for editor picking and the selection
     * box. The start button's box is 1.4 times its radius, and the default case covers "z".
     */
    private float[] extent(String k) {
        switch (k) {
            case "ls": return new float[] { ls.cx, ls.cy, ls.R, ls.R };
            case "cs": return new float[] { cs.cx, cs.cy, cs.R, cs.R };
            case "dp": return new float[] { dpx, dpy, dpHx, dpHx };
            case "a": return new float[] { a.cx, a.cy, a.hx, a.hy };
            case "b": return new float[] { b.cx, b.cy, b.hx, b.hy };
            case "x": return new float[] { x.cx, x.cy, x.hx, x.hy };
            case "y": return new float[] { y.cx, y.cy, y.hx, y.hy };
            case "st": return new float[] { plus.cx, plus.cy, plus.hx * 1.4f, plus.hx * 1.4f };
            case "l": return new float[] { l.cx, l.cy, l.hx, l.hy };
            case "r": return new float[] { r.cx, r.cy, r.hx, r.hy };
            default: return new float[] { z.cx, z.cy, z.hx, z.hy };
        }
    }

    /**
     * Uses a normalized elliptical distance with a 20 percent margin. Only parts within distance 1
     * qualify, and the nearest one wins. Example: a point 0.6 half-widths right of a part's centre
     * gives 0.6/1.2 = 0.5.
     */
    private String pick(float px, float py) {
        String best = null; float bestD = 1f;
        for (String k : LAYOUT_KEYS) {
            float[] e = extent(k);
            float dx = (px - e[0]) / (e[2] * 1.2f), dy = (py - e[1]) / (e[3] * 1.2f);
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d <= bestD) { bestD = d; best = k; }
        }
        return best;
    }

    private void setScale(String k, float s) {
        // Scale is clamped to 0.5..2; example: 1.9 * 1.1 = 2.09 becomes 2.
        layoutEntry(k)[2] = Math.max(0.5f, Math.min(2f, s));
        buildLayout(getWidth(), getHeight());
    }

    private int tbHit(float px, float py) {
        // Before the first editor frame these rects are empty, so they contain no point and this
        // returns -1.
        for (int i = 0; i < tb.length; i++) if (tb[i].contains(px, py)) return i;
        return -1;
    }

    private void toolbar(int i) {
        switch (i) {
            case 0: saveEdit(); break;
            // Reset clears the map so every part falls back to its neutral default; nothing is
            // written to prefs until Save.
            case 1: layout.clear(); buildLayout(getWidth(), getHeight()); break;
            case 2: if (sel != null) setScale(sel, layoutEntry(sel)[2] / 1.1f); break;
            case 3: if (sel != null) setScale(sel, layoutEntry(sel)[2] * 1.1f); break;
            default: cancelEdit(); break;
        }
    }

    private boolean editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            // ACTION_DOWN is the first finger only. Toolbar buttons take priority over picking,
            // and a tap on empty space keeps the current selection.
            case MotionEvent.ACTION_DOWN: {
                float px = e.getX(), py = e.getY();
                int t = tbHit(px, py);
                if (t >= 0) { toolbar(t); invalidate(); return true; }
                String k = pick(px, py);
                if (k != null) { sel = k; dragging = true; editLx = px; editLy = py; }
                invalidate(); return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (sel == null) return true;
                if (e.getPointerCount() >= 2) {
                    // New scale = starting scale * current finger distance / starting distance.
                    // Example: pinchS0 1, started 200 px apart, now 300 px apart gives 1.5, before
                    // clamping.
                    if (pinchD0 > 1f) setScale(sel, pinchS0 * dist(e.getX(0), e.getY(0), e.getX(1), e.getY(1)) / pinchD0);
                } else if (dragging) {
                    float px = e.getX(), py = e.getY();
                    float[] ex = extent(sel);
                    int w = getWidth(), h = getHeight();
                    // The new centre is the current centre plus the pointer delta, clamped to
                    // 3..97 percent of width and height, then converted back into an offset in
                    // height units. Example: h = 1000 and a 50 px move right adds 0.05 to t[0].
                    float cx = ex[0] + (px - editLx), cy = ex[1] + (py - editLy);
                    cx = Math.max(w * 0.03f, Math.min(w * 0.97f, cx));
                    cy = Math.max(h * 0.03f, Math.min(h * 0.97f, cy));
                    float[] t = layoutEntry(sel);
                    t[0] += (cx - ex[0]) / h; t[1] += (cy - ex[1]) / h;
                    // Updated even when the clamp stopped the part, so motion past the edge
                    // doesn't build up and jump later.
                    editLx = px; editLy = py;
                    buildLayout(w, h);
                }
                invalidate(); return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Drops the pinch baseline so a stale distance never rescales the part on the next
                // move.
                dragging = false; pinchD0 = 0; return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns a drag into a pinch, baselined on the two finger positions
                // and the current scale.
                if (sel != null && e.getPointerCount() >= 2) {
                    dragging = false;
                    pinchD0 = dist(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    pinchS0 = layoutEntry(sel)[2];
                }
                return true;
            default: return true;
        }
    }

    /**
     * Dims the screen, outlines the selection with a dashed box and lays out the toolbar. This is
     * also where the tb hit rects get their positions.
     */
    private void drawEdit(Canvas cv, float u) {
        int w = getWidth(), h = getHeight();
        fill.setShader(null); fill.setColor(0x33000000);
        cv.drawRect(0, 0, w, h, fill);
        if (sel != null) {
            float[] e = extent(sel);
            float pad = u * 0.012f;
            ring.setColor(0xFFFFE066); ring.setStrokeWidth(0.006f * u);
            ring.setPathEffect(new DashPathEffect(new float[] { u * 0.02f, u * 0.012f }, 0));
            rf.set(e[0] - e[2] - pad, e[1] - e[3] - pad, e[0] + e[2] + pad, e[1] + e[3] + pad);
            cv.drawRoundRect(rf, u * 0.02f, u * 0.02f, ring);
            // Clears the dash effect and restores the normal stroke width so outlines drawn after
            // this aren't dashed.
            ring.setPathEffect(null); ring.setStrokeWidth(0.0045f * u);
        }
        float bw = u * 0.16f, bh = u * 0.075f, gap = u * 0.02f;
        // Centres the row of five buttons. Example: h = 1000 and w = 2000 give bw 160 and gap 20,
        // a total of 880, and x0 = 560.
        float x0 = (w - (bw * tb.length + gap * (tb.length - 1))) / 2f;
        float y0 = h - u * 0.03f - bh;
        for (int i = 0; i < tb.length; i++) {
            tb[i].set(x0 + i * (bw + gap), y0, x0 + i * (bw + gap) + bw, y0 + bh);
            fill.setColor(i == 0 ? 0xD0206030 : 0xB0203030);
            cv.drawRoundRect(tb[i], bh / 2, bh / 2, fill);
            ring.setColor(0xCCDCF6DC);
            cv.drawRoundRect(tb[i], bh / 2, bh / 2, ring);
            text.setColor(0xFFFFFFFF); text.setTextSize(u * 0.034f);
            cv.drawText(Lang.t(TB[i]), tb[i].centerX(), tb[i].centerY() + text.getTextSize() * 0.36f, text);
        }
        text.setColor(0xFFFFFFFF); text.setTextSize(u * 0.03f);
        cv.drawText(Lang.t(sel == null
            ? "Tap a button, then drag it. Pinch or use - / + to resize."
            : "Drag to move. Pinch or use - / + to resize."), w / 2f, y0 - u * 0.025f, text);
        fill.setAlpha(255);
    }

    // ======================================================================
    //  Drawing.
    // ======================================================================

    /** Octagon with flat sides (45 degree stick throw). */
    private static Path octagon(float r) {
        Path p = new Path();
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(22.5 + 45.0 * i);
            float px = (float) (Math.cos(ang) * r), py = (float) (Math.sin(ang) * r);
            if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
        }
        p.close();
        return p;
    }

    private static Shader vgrad(float hy, int top, int bot) {
        // Runs from -hy to hy in local coordinates, so it only lines up when drawn after
        // translating to the part's centre.
        return new LinearGradient(0, -hy, 0, hy, top, bot, Shader.TileMode.CLAMP);
    }

    /**
     * Stores the geometry and rebuilds the shader; TRIG parts also get their outline path in local
     * coordinates, centred on the origin.
     */
    private void place(Ctl c, float cx, float cy, float hx, float hy, float rot) {
        c.cx = cx; c.cy = cy; c.hx = hx; c.hy = hy; c.rot = rot;
        c.shader = vgrad(hy, c.top, c.bottom);
        if (c.kind == TRIG) {
            // Shoulder outline; the right one is mirrored horizontally.
            Path p = new Path();
            p.moveTo(-hx * 0.96f, hy * 0.92f);
            p.cubicTo(-hx * 1.08f, hy * 0.20f, -hx * 0.72f, -hy * 0.45f, -hx * 0.20f, -hy * 0.70f);
            p.cubicTo( hx * 0.15f, -hy * 0.90f,  hx * 0.48f, -hy * 1.15f, hx * 0.67f, -hy * 0.92f);
            p.cubicTo( hx * 0.86f, -hy * 0.72f,  hx * 1.02f, -hy * 0.20f, hx * 0.98f, hy * 0.06f);
            p.cubicTo( hx * 0.94f,  hy * 0.26f,  hx * 0.45f,  hy * 0.20f,  hx * 0.08f, hy * 0.40f);
            p.cubicTo(-hx * 0.30f,  hy * 0.58f, -hx * 0.75f,  hy * 0.92f, -hx * 0.96f, hy * 0.92f);
            p.close();
            if (c.mirror) { Matrix m = new Matrix(); m.setScale(-1, 1); p.transform(m); }
            c.path = p;
        }
    }

    private void placeStick(Stick s, float cx, float cy, float R) {
        s.cx = cx; s.cy = cy; s.R = R;
        // The knob radius uses the same ratio that drawStick recomputes, so the two must be kept
        // in step.
        float kr = R * (s.yellow ? 0.53f : 0.46f);
        s.octGate = octagon(R * (s.yellow ? 0.76f : 0.68f));
        s.octKnob = octagon(kr * 1.02f);
        // Knob: the yellow C-stick gets a linear gradient, the other a radial one.
        if (s.yellow) {
            s.knob = new LinearGradient(0, -kr, 0, kr, 0xFFF8D23E, 0xFFD6A100, Shader.TileMode.CLAMP);
        } else {
            s.knob = new RadialGradient(0, -kr * 0.3f, kr * 1.3f, 0xFFE6E8EB, 0xFF9FA3A9, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) { buildLayout(w, h); }

    /** Layout entry: dx, dy (fraction of screen height), s (scale). */
    private float[] layoutEntry(String k) {
        float[] e = layout.get(k);
        if (e == null) { e = new float[] { 0, 0, 1f }; layout.put(k, e); }
        return e;
    }

    /**
     * Offsets are in screen-height units and shift positions; the scale only multiplies sizes.
     * Example: h = 1000 with a neutral entry puts the left stick at (200, 720) with radius 177,
     * and offset dx 0.05 moves it to x = 250. Right-side parts are anchored to w.
     */
    private void buildLayout(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float u = h; // Layout units derive from screen height.
        float[] t;

        t = layoutEntry("ls");
        placeStick(ls, 0.200f * u + t[0] * u, 0.720f * u + t[1] * u, 0.177f * u * t[2]);
        t = layoutEntry("cs");
        placeStick(cs, w - 0.183f * u + t[0] * u, 0.763f * u + t[1] * u, 0.146f * u * t[2]);

        t = layoutEntry("dp");
        dpx = 0.168f * u + t[0] * u; dpy = 0.384f * u + t[1] * u;
        dpHx = 0.115f * u * t[2]; dpT = 0.039f * u * t[2];
        dpShader = vgrad(dpHx, 0xFF898782, 0xFF504E4A);
        // The cross is the union of a horizontal and a vertical rounded bar; the arrow is a small
        // triangle pointing up, rotated per direction when drawn.
        dpCross = new Path();
        Path p1 = new Path(), p2 = new Path();
        p1.addRoundRect(new RectF(-dpHx, -dpT, dpHx, dpT), dpT * 0.45f, dpT * 0.45f, Path.Direction.CW);
        p2.addRoundRect(new RectF(-dpT, -dpHx, dpT, dpHx), dpT * 0.45f, dpT * 0.45f, Path.Direction.CW);
        dpCross.op(p1, p2, Path.Op.UNION);
        dpArrow = new Path();
        float zs = dpT * 0.5f;
        dpArrow.moveTo(0, -zs); dpArrow.lineTo(zs, zs * 0.7f); dpArrow.lineTo(-zs, zs * 0.7f); dpArrow.close();

        float[] pr;
        pr = layoutEntry("l");
        place(l, 0.191f * u + pr[0] * u, 0.103f * u + pr[1] * u, 0.140f * u * pr[2], 0.082f * u * pr[2], 0);
        l.ts = 0.055f * u * pr[2];
        pr = layoutEntry("r");
        place(r, w - 0.192f * u + pr[0] * u, 0.103f * u + pr[1] * u, 0.140f * u * pr[2], 0.082f * u * pr[2], 0);
        r.ts = 0.055f * u * pr[2];

        pr = layoutEntry("y");
        place(y, w - 0.270f * u + pr[0] * u, 0.295f * u + pr[1] * u, 0.096f * u * pr[2], 0.053f * u * pr[2], -12);
        y.ts = 0.060f * u * pr[2];
        pr = layoutEntry("x");
        place(x, w - 0.085f * u + pr[0] * u, 0.418f * u + pr[1] * u, 0.053f * u * pr[2], 0.096f * u * pr[2], -15);
        x.ts = 0.060f * u * pr[2];

        pr = layoutEntry("a");
        place(a, w - 0.231f * u + pr[0] * u, 0.463f * u + pr[1] * u, 0.089f * u * pr[2], 0.098f * u * pr[2], 0);
        a.ts = 0.090f * u * pr[2];
        pr = layoutEntry("b");
        place(b, w - 0.396f * u + pr[0] * u, 0.524f * u + pr[1] * u, 0.058f * u * pr[2], 0.058f * u * pr[2], 0);
        b.ts = 0.060f * u * pr[2];

        pr = layoutEntry("st");
        place(plus, w * 0.5f - 0.170f * u + pr[0] * u, 0.100f * u + pr[1] * u, 0.035f * u * pr[2], 0.035f * u * pr[2], 0);
        plus.ts = 0.021f * u * pr[2];
        pr = layoutEntry("z");
        place(z, w - 0.440f * u + pr[0] * u, 0.200f * u + pr[1] * u, 0.082f * u * pr[2], 0.045f * u * pr[2], 0);
        z.ts = 0.056f * u * pr[2];
    }

    /**
     * Built by buildLayout and read only by drawDpad.
     */
    private Path dpCross, dpArrow;

    @Override
    protected void onDraw(Canvas cv) {
        // The stroke width is reset every frame because drawEdit changes it. The editor is drawn
        // last so it sits above every part.
        float u = getHeight();
        ring.setStrokeWidth(0.0045f * u);
        text.setShadowLayer(0.004f * u, 0, 0.003f * u, 0x66000000);
        drawStick(cv, ls, u);
        drawStick(cv, cs, u);
        drawDpad(cv, u);
        for (Ctl c : ctls) drawCtl(cv, c, u);
        if (editing) drawEdit(cv, u);
    }

    private void drawStick(Canvas cv, Stick s, float u) {
        float kr = s.R * (s.yellow ? 0.53f : 0.46f);
        // Well.
        fill.setShader(new RadialGradient(s.cx, s.cy, s.R,
            new int[] { 0x66252525, 0x77343434, 0xC27B7B7B, 0x8A262626 },
            new float[] { 0f, 0.76f, 0.91f, 1f }, Shader.TileMode.CLAMP));
        cv.drawCircle(s.cx, s.cy, s.R, fill);
        fill.setShader(null);
        ring.setColor(0xAAB7BBC1);
        cv.drawCircle(s.cx, s.cy, s.R, ring);
        cv.save();
        cv.translate(s.cx, s.cy);
        fill.setColor(0x55787C82); cv.drawPath(s.octGate, fill);   // gate
        ring.setColor(0x88C9CCD1); cv.drawPath(s.octGate, ring);
        cv.restore();

        // The knob travels R - 0.55 * kr at full deflection. Example: R = 177 on the left stick
        // gives kr about 81.4 and travel about 132.2 px.
        float kx = s.cx + s.dx * (s.R - kr * 0.55f);
        float ky = s.cy + s.dy * (s.R - kr * 0.55f);
        cv.save();
        cv.translate(kx, ky);
        boolean held = s.pid != -1;
        // A held stick draws its knob fully opaque; an idle one draws it slightly faded.
        fill.setShader(s.knob); fill.setAlpha(held ? 255 : 230);
        if (s.yellow) {
            cv.drawPath(s.octKnob, fill);
            fill.setShader(null);
            ring.setColor(0xCCFFF2B0); cv.drawPath(s.octKnob, ring);
            text.setColor(0xFF3B2B00); text.setTextSize(s.R * 0.41f);
            cv.drawText("C", 0, text.getTextSize() * 0.36f, text);
        } else {
            cv.drawCircle(0, 0, kr, fill);
            fill.setShader(null);
            ring.setColor(0xCCFFFFFF); cv.drawCircle(0, 0, kr, ring);
            ring.setColor(0x66FFFFFF); cv.drawCircle(0, 0, kr * 0.68f, ring);
        }
        cv.restore();
        fill.setShader(null); fill.setAlpha(255);
    }

    /** D-pad: a cross of rounded arms with arrows that light up while their
     *  direction is held. */
    private void drawDpad(Canvas cv, float u) {
        cv.save();
        cv.translate(dpx, dpy);
        fill.setShader(dpShader);
        fill.setAlpha(0xA8);
        cv.drawPath(dpCross, fill);
        fill.setShader(null);
        ring.setColor(0xAAEDEFF1); cv.drawPath(dpCross, ring);
        // Arrows at arm centres.
        float off = dpHx * 0.68f;
        // The arrow path points up, so rotations of 0, 180, 270 and 90 aim it up, down, left and
        // right.
        drawArrow(cv, 0, -off, 0, (dpMask & 1 << DPUP) != 0);
        drawArrow(cv, 0, off, 180, (dpMask & 1 << DPDOWN) != 0);
        drawArrow(cv, -off, 0, 270, (dpMask & 1 << DPLEFT) != 0);
        drawArrow(cv, off, 0, 90, (dpMask & 1 << DPRIGHT) != 0);
        cv.restore();
        fill.setAlpha(255);
    }

    private void drawArrow(Canvas cv, float ax, float ay, float rot, boolean on) {
        cv.save(); cv.translate(ax, ay); cv.rotate(rot);
        fill.setColor(on ? 0xFFFFFFFF : 0xCCE9EBEE);
        cv.drawPath(dpArrow, fill);
        cv.restore();
    }

    private void drawShape(Canvas cv, Ctl c, Paint p) {
        // BEAN, STARTB and ROUND all draw the same ellipse; only TRIG uses its own path.
        switch (c.kind) {
            case BEAN:
                rf.set(-c.hx, -c.hy, c.hx, c.hy); cv.drawOval(rf, p); break;
            case TRIG:
                cv.drawPath(c.path, p); break;
            case STARTB:
                rf.set(-c.hx, -c.hy, c.hx, c.hy); cv.drawOval(rf, p); break;
            default:
                rf.set(-c.hx, -c.hy, c.hx, c.hy); cv.drawOval(rf, p); break;
        }
    }

    private void drawCtl(Canvas cv, Ctl c, float u) {
        boolean d = c.down();
        // Pressed parts shrink slightly.
        float press = d ? 0.94f : 1f;
        // The start button is drawn unrotated as a dark disc with a gradient dot at 0.68 of its
        // radius, and its label sits above it.
        if (c.kind == STARTB) {
            cv.save();
            cv.translate(c.cx, c.cy);
            cv.scale(press, press);
            fill.setShader(null);
            fill.setColor(0xCC26282C);
            cv.drawCircle(0, 0, c.hx, fill);
            ring.setColor(0xCCB7BBC1);
            cv.drawCircle(0, 0, c.hx, ring);
            fill.setShader(new LinearGradient(0, -c.hx, 0, c.hx, c.top, c.bottom, Shader.TileMode.CLAMP));
            fill.setAlpha(d ? 255 : 240);
            cv.drawCircle(0, 0, c.hx * 0.68f, fill);
            fill.setShader(null);
            fill.setAlpha(255);
            text.setColor(0xFFFFFFFF);
            text.setTextSize(c.ts);
            cv.drawText(c.label, 0, -c.hx - c.ts * 1.05f, text);
            cv.restore();
            return;
        }
        cv.save();
        cv.translate(c.cx, c.cy);
        cv.rotate(c.rot);
        cv.scale(press, press);
        fill.setShader(c.shader);
        fill.setAlpha(d ? 255 : (c.kind == ROUND ? 200 : 168));
        drawShape(cv, c, fill);
        fill.setShader(null); fill.setAlpha(255);
        if (c.kind == ROUND) {
            // A soft top-half highlight sells the bevel.
            fill.setColor(0x26FFFFFF);
            rf.set(-c.hx * 0.78f, -c.hy * 0.92f, c.hx * 0.78f, -c.hy * 0.05f);
            cv.drawOval(rf, fill);
        }
        ring.setColor(d ? 0xFFFFFFFF : 0xB0F2F4F6);
        drawShape(cv, c, ring);
        // Keep the label upright.
        cv.rotate(-c.rot);
        text.setColor(c.textColor); text.setTextSize(c.ts);
        cv.drawText(c.label, 0, c.ts * 0.36f, text);
        cv.restore();
    }

    // ======================================================================
    //  Multi-pointer input.
    // ======================================================================

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns false when hidden so touches reach whatever lies underneath; while editing,
        // every event goes to the editor instead.
        if (getVisibility() != VISIBLE) return false;
        if (editing) return editTouch(e);
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Buzzes only when this press took a new slot, so a finger landing on empty space
                // stays silent.
                int before = pressedCount();
                press(e.getPointerId(idx), e.getX(idx), e.getY(idx));
                if (pressedCount() > before) buzz();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A MOVE event carries every pointer, so each one is offered to the sticks and the
                // d-pad.
                for (int i = 0; i < e.getPointerCount(); i++) move(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release(e.getPointerId(idx));
                break;
            case MotionEvent.ACTION_CANCEL:
                for (Ctl c : ctls) c.pid = -1;
                ls.pid = cs.pid = dpPid = -1;
                // Reset the sticks too: a cancel that drops the slot but leaves
                // dx/dy at full deflection is a stick stuck flat to the wall.
                ls.dx = ls.dy = cs.dx = cs.dy = 0;
                dpMask = 0;
                break;
            // Other actions return without sending, so only state-changing events reach the native
            // side.
            default:
                return true;
        }
        send();
        invalidate();
        return true;
    }

    private void press(int pid, float px, float py) {
        // Priority is left stick, C-stick, d-pad, then the nearest button. Sticks capture within
        // 1.35 R, and the d-pad within a square 1.25 times its half width.
        if (ls.pid == -1 && dist(px, py, ls.cx, ls.cy) <= ls.R * 1.35f) { ls.pid = pid; stickMove(ls, px, py); return; }
        if (cs.pid == -1 && dist(px, py, cs.cx, cs.cy) <= cs.R * 1.35f) { cs.pid = pid; stickMove(cs, px, py); return; }
        if (dpPid == -1 && Math.abs(px - dpx) <= dpHx * 1.25f && Math.abs(py - dpy) <= dpHx * 1.25f) { dpPid = pid; dpMove(px, py); return; }
        Ctl best = null; float bestD = 1f;
        for (Ctl c : ctls) {
            if (c.down()) continue;
            double rad = Math.toRadians(-c.rot);
            float dx = px - c.cx, dy = py - c.cy;
            // Rotates the touch offset by -rot into the part's own frame, so tilted parts are
            // hit-tested along their own axes.
            float lx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
            float ly = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
            float d;
            if (c.kind == TRIG || c.kind == BEAN) {
                // BEAN and TRIG use a box test with 1.2 and 1.35 margins; round parts use an
                // ellipse with a 1.3 margin. Example: A with hx 89 and a touch 100 px right gives
                // 100 / 115.7 = 0.86, a hit.
                d = Math.max(Math.abs(lx) / (c.hx * 1.2f), Math.abs(ly) / (c.hy * 1.35f));
            } else {
                float ex = lx / (c.hx * 1.3f), ey = ly / (c.hy * 1.3f);
                d = (float) Math.sqrt(ex * ex + ey * ey);
            }
            if (d <= bestD) { bestD = d; best = c; }
        }
        if (best != null) best.pid = pid;
    }

    private void move(int pid, float px, float py) {
        // Only sticks and the d-pad follow a finger; a button stays held until its pointer lifts,
        // even if the finger slides off it.
        if (ls.pid == pid) stickMove(ls, px, py);
        else if (cs.pid == pid) stickMove(cs, px, py);
        else if (dpPid == pid) dpMove(px, py);
    }

    private void release(int pid) {
        // Frees every slot owned by the pointer. Sticks recentre and the d-pad clears its mask, so
        // nothing stays deflected.
        for (Ctl c : ctls) if (c.pid == pid) c.pid = -1;
        if (ls.pid == pid) { ls.pid = -1; ls.dx = ls.dy = 0; }
        if (cs.pid == pid) { cs.pid = -1; cs.dx = cs.dy = 0; }
        if (dpPid == pid) { dpPid = -1; dpMask = 0; }
    }

    private void stickMove(Stick s, float px, float py) {
        // Deflection is measured in radii and clamped to the unit circle. Example: a touch 3R
        // right and 4R down has m = 5 and becomes (0.6, 0.8).
        float dx = (px - s.cx) / s.R, dy = (py - s.cy) / s.R;
        float m = (float) Math.sqrt(dx * dx + dy * dy);
        if (m > 1f) { dx /= m; dy /= m; }
        s.dx = dx; s.dy = dy;
    }

    private void dpMove(float px, float py) {
        // The dead zone is 28% of the d-pad half width. Diagonals set two bits.
        float dx = px - dpx, dy = py - dpy, t = dpHx * 0.28f;
        int m = 0;
        if (dx < -t) m |= 1 << DPLEFT; if (dx > t) m |= 1 << DPRIGHT;
        if (dy < -t) m |= 1 << DPUP;   if (dy > t) m |= 1 << DPDOWN;
        dpMask = m;
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void send() {
        // Starts from the d-pad mask and ORs in each held part's bit; a held L or R sets its
        // trigger fully to 1.
        int buttons = dpMask;
        float lt = 0, rt = 0;
        for (Ctl c : ctls) {
            if (!c.down()) continue;
            if (c.bit >= 0) buttons |= 1 << c.bit;
            if (c.trigger == 0) lt = 1f;
            if (c.trigger == 1) rt = 1f;
        }
        // Clearing the latch lets the next releaseAll send its -1 again.
        sentDetach = false;
        if (!preview) MyGame.nativeBridgeInput(buttons, ls.dx, ls.dy, cs.dx, cs.dy, lt, rt);
    }
}
