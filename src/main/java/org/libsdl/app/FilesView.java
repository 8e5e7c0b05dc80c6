/*
 * Draws a fixed 1672×941 design, scaled to fit the view, with a current-disc line and three
 * stacked buttons (install game, install DLC, back), and reports the chosen index through
 * Listener.onAction. Touch, keys and joystick axes all move or fire the same selected index.
 * onSizeChanged derives scale, centring offsets and extra, the added design-unit width on screens
 * wider than the design, and the plate's middle strip, the buttons and the progress bar all
 * stretch by it. Once setInstallProgress is called, the installing flag turns drawing into a
 * progress overlay and swallows all input; nothing in this class clears it.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * "Game Files" page: game install + DLC install + back. Driven
 * by keyboard/d-pad/controller so a gamepad user never has to touch the screen.
 * All strings are routed through {@link Lang#t} so they can be translated.
 */
public class FilesView extends View {

    /**
     * Design-unit x bounds of the thin plate strip that absorbs extra; the parts left and right of
     * it are drawn at their normal width.
     */
    private static final float BAND0 = 1134f, BAND1 = 1146f;

    /**
     * Indices follow labels: 0 install game, 1 install DLC, 2 back; the B button and the
     * bottom-right touch zone also send 2.
     */
    public interface Listener { void onAction(int index); }

    private final String current;
    private final Listener listener;
    private Bitmap plate;

    // Buttons
    private final String[] labels = { "Install game (ISO / RVZ)",
                                      "Install DLC (Premium Deluxe)",
                                      "Back" };
    /**
     * details[1] is replaced by the five-arg constructor; the array belongs to this instance, so
     * other views keep the defaults.
     */
    private final String[] details = { "Choose your USA disc (ISO / RVZ)",
                                        "Add Premium Deluxe from its .xdelta or GameBanana .zip",
                                        "Return to the main menu" };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF[] buttons = new RectF[3];
    /**
     * scale maps design units to pixels; ox/oy centre the design; extra is the surplus width in
     * design units.
     */
    private float scale = 1f, ox = 0f, oy = 0f, extra = 0f;
    private final RectF[] baseButtons = new RectF[3];
    /**
     * Index under ACTION_DOWN, or -1; an action fires only when ACTION_UP lands on that same
     * button.
     */
    private int pressed = -1;
    private int selected = 0;
    /**
     * Starts at -1 so the first onDraw records a start time and plays the slide once.
     */
    private int previousSelection = -1;
    private long selectionStarted;
    /** Null when no DLC status is shown; set by the five-arg constructor. */
    private String dlcStatus;

    public FilesView(Context context, String currentDisc, Listener listener) {
        super(context);
        this.current = currentDisc;
        this.listener = listener;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);

        // A missing asset or a failed decode leaves plate null, and onDraw then skips the plate.
        try (InputStream in = context.getAssets().open("files_plate.png")) {
            plate = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {}

        // Buttons are 115 units tall on a 145-unit pitch (tops at y 330, 475, 620); baseButtons
        // keeps the originals so each resize widens from them, not from the last result.
        for (int i = 0; i < 3; i++) {
            baseButtons[i] = new RectF(490, 330 + i * 145, 1295, 445 + i * 145);
            buttons[i] = new RectF(baseButtons[i]);
        }
    }

    /**
     * No invalidate here, so new text appears on the next frame, for example after the next
     * setInstallProgress.
     */
    void setProgressText(String title, String subtitle) {
        progressTitle = title; progressSub = subtitle;
    }
    /** True while the install overlay blocks the buttons. */
    private boolean installing;
    private long installedBytes, totalBytes;
    private String progressTitle = "Installing…";
    private String progressSub = "Copying your disc into the port's storage";

    /** Updates the install overlay's progress bar. */
    void setInstallProgress(long done, long total) {
        // A total of zero or less makes onDraw show a looping sweep instead of a filled fraction.
        installing = true; installedBytes = done; totalBytes = total; invalidate();
    }

    /**
     * Variant that also shows the DLC status and adapts the DLC button's detail
     * line to whether the game is set up and the DLC is installed.
     */
    public FilesView(Context context, String currentDisc, boolean dlcAvailable,
                     String dlcStatus, Listener listener) {
        this(context, currentDisc, listener);
        this.dlcStatus = dlcStatus;
        // A missing game wins over an installed status, so that message is the one shown.
        if (!dlcAvailable) {
            details[1] = "Set up your USA game first, then add the DLC";
        } else if (dlcStatus != null) {
            details[1] = "Installed ✓  ·  choose a patch again to reinstall";
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For a 2400×1080 view: scale = min(1.435, 1.148) = 1.148, w/scale ≈ 2091, extra ≈ 419, ox
        // = 0, oy ≈ 0. For 1600×1200: scale ≈ 0.957, extra = 0, oy ≈ 150.
        scale = Math.min(w / 1672f, h / 941f);
        extra = Math.max(0, w / scale - 1672f);
        ox = extra == 0 ? (w - 1672f * scale) / 2f : 0f;
        oy = (h - 941f * scale) / 2f;
        for (int i = 0; i < 3; i++) {
            // Only the right edge moves, so labels keep their fixed x of 525.
            buttons[i].set(baseButtons[i].left, baseButtons[i].top, baseButtons[i].right + extra, baseButtons[i].bottom);
        }
    }

    /**
     * Sizes up to 28 use the regular face and larger ones bold; a translucent black copy offset by
     * (1.5, 2) is drawn first as a shadow.
     */
    private void text(Canvas canvas, String content, float x, float baseline, float size, int color) {
        String value = Lang.t(content);
        paint.setShader(null);
        paint.setColor(color);
        paint.setTypeface(size <= 28 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        paint.setStyle(Paint.Style.FILL);
        // Drop shadow under the label
        paint.setColor(0x99000000);
        canvas.drawText(value, x + 1.5f, baseline + 2f, paint);
        paint.setColor(color);
        canvas.drawText(value, x, baseline, paint);
    }

    /**
     * Gates the self-scheduled redraws, so a hidden or detached view stops looping.
     */
    private boolean alive() {
        return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
    }

    /**
     * Becoming visible again redraws, which restarts any loop that alive() had stopped.
     */
    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); invalidate(); }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The change is noticed while drawing, so the 260 ms timer starts on the first frame after
        // a new selection.
        if (previousSelection != selected) { previousSelection = selected; selectionStarted = now; }
        float selectionProgress = Math.min(1f, (now - selectionStarted) / 260f);
        // sin(progress·π) rises and falls: at 130 ms it is 1, shifting the selected button 6 units
        // right, and at 260 ms it is back to 0.
        float selectAmount = (float) Math.sin(selectionProgress * Math.PI);
        canvas.drawColor(0xFF04080C);  // fill behind the 1672 plate
        canvas.save();
        canvas.translate(ox, oy);
        canvas.scale(scale, scale);

        paint.setColor(0xFFFFFFFF);
        if (plate != null) {
            // Ratio of bitmap pixels to design units, so a plate of any resolution maps onto the
            // same stops.
            float src = plate.getWidth() / 1672f;
            float[] sourceStops = { 0, BAND0, BAND1, 1672 };
            // The middle slice [1134,1146] is stretched to [1134,1146+extra] and the right slice
            // is shifted by extra.
            float[] destinationStops = { 0, BAND0, BAND1 + extra, 1672 + extra };
            for (int i = 0; i < 3; i++) {
                Rect source = new Rect(Math.round(sourceStops[i] * src), 0,
                        Math.round(sourceStops[i + 1] * src), plate.getHeight());
                RectF destination = new RectF(destinationStops[i], 0, destinationStops[i + 1], 941);
                canvas.drawBitmap(plate, source, destination, paint);
            }
        }

        // Small current-game box
        paint.setColor(0xFF175D26);
        canvas.drawRoundRect(new RectF(148, 207, 432, 299), 12, 12, paint);
        // Spanish title and hint art; other locales keep only the boxes.
        if (Lang.es) {
            Bitmap title = Lang.art(getContext(), "es_files_title.png");
            Bitmap hints = Lang.art(getContext(), "es_files_hints.png");
            if (title != null) canvas.drawBitmap(title, null, new RectF(620, 48, 620 + title.getWidth(), 48 + title.getHeight()), paint);
            if (hints != null) canvas.drawBitmap(hints, null, new RectF(1432 + extra, 874, 1432 + extra + hints.getWidth(), 874 + hints.getHeight()), paint);

        }

        // Current disc box
        text(canvas, "Game Files", 185, 264, 31, 0xFFE6E8F6);
        text(canvas, "Current disc", 510, 236, 34, 0xFFFBEEDC);
        // The disc name passes through Lang.t here and again inside text().
        String full = Lang.t(current);
        String shown = full;
        // Measuring at the size and typeface text() will use makes the truncation match what is
        // drawn.
        paint.setTextSize(28f);
        paint.setTypeface(Typeface.DEFAULT);
        // Drops one character at a time until the width fits 730+extra units, keeping at least one
        // character.
        while (shown.length() > 1 && paint.measureText(shown) > 730 + extra) {
            shown = shown.substring(0, shown.length() - 1);
        }
        // The ellipsis is appended after fitting, so the shown line can run slightly past the
        // limit.
        if (!shown.equals(full)) shown += "…";
        text(canvas, shown, 510, 281, 28, 0xFF9AB3C4);

        // DLC status (set by the five-arg constructor)
        if (dlcStatus != null) {
            text(canvas, dlcStatus, 1000, 236, 26, 0xFF92EC75);
        }

        if (installing) {
            text(canvas, progressTitle, 525, 390, 40, 0xFFFBEEDC);
            text(canvas, progressSub, 525, 445, 25, 0xFF9AB3C4);

            float x = 525, y = 490, w = 735 + extra, h = 45;
            paint.setColor(0xFF10272E);
            canvas.drawRoundRect(x, y, x + w, y + h, 18, 18, paint);
            // Capped at 0.99, so an exact finish still reads 99%; for example 110 of 220 MiB gives
            // 0.5.
            float fraction = totalBytes > 0 ? Math.min(0.99f, installedBytes / (float) totalBytes) : 0f;
            paint.setColor(0xFF74DB65);
            if (totalBytes > 0) {
                canvas.drawRoundRect(x, y, x + w * fraction, y + h, 18, 18, paint);
            } else {
                // Unknown total — sweep so it never looks frozen
                float sweep = (now % 1800) / 1800f;
                canvas.drawRoundRect(x + (w - 140f) * sweep, y, x + (w - 140f) * sweep + 140, y + h, 18, 18, paint);
            }
            // >>20 floors bytes to whole MiB.
            String status = String.format(Locale.US, "%d MB", installedBytes >> 20);
            if (totalBytes > 0) status = String.format(Locale.US, "%d%%   ·   %d / %d MB", (int) (fraction * 100), installedBytes >> 20, totalBytes >> 20);
            text(canvas, status, x, 595, 29, 0xFFFBEEDC);
            text(canvas, "Keep this screen open until installation finishes.", x, 655, 23, 0xFF9AB3C4);
            text(canvas, "Your original file and saved games are kept.", x, 700, 23, 0xFF9AB3C4);
            canvas.restore();
            // Only the indeterminate sweep repaints itself every 50 ms; a known total redraws
            // through setInstallProgress.
            if (totalBytes <= 0 && alive()) postInvalidateDelayed(50);
            return;
        }

        for (int i = 0; i < 3; i++) {
            canvas.save();
            // The shift sits inside save/restore, so only the selected button moves.
            if (i == selected) canvas.translate(selectAmount * 6f, 0f);
            RectF r = buttons[i];
            if (i == selected) paint.setColor(0xFF184D2A);
            else paint.setColor(0xFF10272E);
            canvas.drawRoundRect(r, 22, 22, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(i == selected ? 0xFF92EC75 : 0xFF3A5C6E);
            canvas.drawRoundRect(r, 22, 22, paint);

            text(canvas, labels[i], 525, r.top + 46, 29, 0xFFFBEEDC);
            text(canvas, details[i], 525, r.top + 84, 21, 0xFF8AA2BC);
            canvas.restore();
        }

        canvas.restore();
        // Redraw only while the selection animation is in progress.
        if (selectionProgress < 1f && alive()) postInvalidateOnAnimation();
    }

    /**
     * Converts pixels to design units first; a release in the bottom-right corner outside the
     * buttons still counts as Back.
     */
    private int hit(float x, float y) {
        x = (x - ox) / scale;
        y = (y - oy) / scale;
        for (int i = 0; i < 3; i++) {
            if (buttons[i].contains(x, y)) return i;
        }
        if (x > 1490 + extra && y > 860) return 2;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch so nothing underneath reacts.
        if (installing) return true;   // blocking: touches do nothing
        int index = hit(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = index;
            if (index >= 0) selected = index;
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing over a different button than the one pressed does nothing.
            if (index >= 0 && pressed == index) listener.onAction(index);
            pressed = -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (installing) return true;   // blocking: input swallowed
        switch (keyCode) {
            // +2 mod 3 steps back with wrap-around, for example 0 becomes 2.
            case KeyEvent.KEYCODE_DPAD_UP:    selected = (selected + 2) % 3; invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:  selected = (selected + 1) % 3; invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                listener.onAction(selected); return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                listener.onAction(2); return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Edge trigger: one step per push past 0.6, and the axis must drop back below it before the
     * next step.
     */
    private boolean axisHeld;
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (installing) return true;   // blocking: input swallowed
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            float dy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The hat axis wins; the stick is read only when the hat is near centre.
            if (Math.abs(dy) < .5f) dy = event.getAxisValue(MotionEvent.AXIS_Y);
            if (Math.abs(dy) > .6f) {
                // Negative dy means up, stepping back by adding 2 mod 3.
                if (!axisHeld) { selected = (selected + (dy < 0 ? 2 : 1)) % 3; invalidate(); }
                axisHeld = true;
            } else axisHeld = false;
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
