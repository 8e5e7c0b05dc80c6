/*
 * Draws a title menu and reports the chosen item to a listener, from touch, key or joystick input.
 * When the menu artwork loads, onSizeChanged fits it to the screen, widening it along seam columns
 * from a binary asset when the screen is wider, and places the four button rects in artwork pixel
 * space. onDraw then paints the art, edge fillers, focus ring, animated effects and the Play
 * choice sheet, and reschedules itself through a coalesced frame timer. Without artwork, a
 * backdrop image or a drawn night scene is shown with styled buttons. Drawing and input share the
 * rects, sel and choice-sheet state, and rects stay empty until onSizeChanged runs, so hit tests
 * find nothing before the first layout.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/** Title menu. Draws the menu artwork (or a drawn fallback scene) with its buttons,
 *  then accepts touch or keyboard/controller input.
 *  Item indices: 0 Play, 1 Options, 2 Game Files, 3 Quit. */
public class MenuView extends View {
    /**
     * Receives item indices 0 to 3 from the main buttons, or PLAY_ORIGINAL (10) and PLAY_DLC (11)
     * from the choice sheet.
     */
    public interface Listener { void onItem(int which); }

    /** Item values reported by the Play choice sheet. */
    public static final int PLAY_ORIGINAL = 10, PLAY_DLC = 11;

    /**
     * Indexed like rects. The labels are only drawn in fallback mode, where each is passed through
     * Lang.t before drawing.
     */
    private static final String[] LABELS = { "Play", "Options", "Game Files", "Quit" };

    private Listener listener;
    /**
     * Filled by loadCustomBackground. Any of these can stay null when its asset is absent or fails
     * to decode, and the drawing code checks each one for null before using it.
     */
    private Bitmap bg, logo, artwork, ghostBackground;
    private Bitmap wideArt, fillLeft, fillRight; // seam-widened artwork; edge fillers beside it
    /**
     * Width in screen pixels by which each side filler overlaps the artwork edge. It is set in
     * buildSideFill and read by drawSideFill.
     */
    private int fillFeather;
    private TorchFire torchFire;
    /**
     * Touch targets of the choice sheet. drawPlayChoice rewrites them on every frame, so touches
     * are tested against the positions from the last drawn frame.
     */
    private final RectF choiceHit0 = new RectF(), choiceHit1 = new RectF();
    /**
     * Number of seam columns actually inserted into wideArt. It is 0 when the artwork is not
     * widened, which makes shiftAt return 0.
     */
    private int useN;
    /**
     * Flat table of seam x positions. Seam k at artwork row y is stored at index k * 941 + y, and
     * seamCount is the number of complete 941-entry seams.
     */
    private int[] seams;
    private int seamCount;
    /**
     * Horizontal offsets, in artwork pixels, for the animated effect anchors. onSizeChanged
     * computes them with shiftAt so the effects move right together with the columns inserted to
     * their left.
     */
    private float dBoo, dBeam, dT1, dT2, dFly, dLamp;

    /**
     * Button rects in screen coordinates. They are used both for drawing and for hit testing, and
     * are rewritten on every size change.
     */
    private final RectF[] rects = new RectF[4];
    private final Shader[] btnShader = new Shader[4];
    /**
     * Selected button index, from 0 to 3. Keys and the stick wrap it around the ends, and touch
     * sets it directly.
     */
    private int sel = 0;
    private final RectF ghostArea = new RectF();
    private final Paint ghostPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint ghostMask = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit-radius mask that stays fully opaque out to 78% of the radius and then fades to
     * transparent. drawAtmosphere scales it to each ghost patch.
     */
    private final Shader ghostFeather = new RadialGradient(0, 0, 1,
            new int[] { 0xffffffff, 0xffffffff, 0x00ffffff }, new float[] { 0f, .78f, 1f },
            Shader.TileMode.CLAMP);

    // Pre-built shaders reused on every frame.
    private final Shader vacuumGlow = new RadialGradient(0, 0, 1,
            new int[] { 0xa0a5ff91, 0x7048ff30, 0x003aff20 }, new float[] { 0f, 0.40f, 1f },
            Shader.TileMode.CLAMP);
    private final Shader flashlightGlow = new RadialGradient(1200, 735, 235,
            0xa0fff0c8, 0x00fff0c8, Shader.TileMode.CLAMP);
    /**
     * Unit circle scaled to a 238 by 76 artwork-pixel ellipse in drawAtmosphere. This gives a
     * bright core that falls off along the stretched beam.
     */
    private final Shader flashlightBeam = new RadialGradient(0, 0, 1,
            new int[] { 0xa0fff3d2, 0x55fff0c8, 0x00fff0c8 }, new float[] { 0f, .35f, 1f },
            Shader.TileMode.CLAMP);
    /**
     * Unit circle scaled to 32 by 45 artwork pixels around each torch. Its alpha is driven by the
     * flicker value.
     */
    private final Shader flameHalo = new RadialGradient(0, 0, 1,
            new int[] { 0x78baf6ff, 0x3038cbff, 0x0038cbff }, new float[] { 0f, .45f, 1f },
            Shader.TileMode.CLAMP);
    /**
     * Time origin for the effects. drawAtmosphere converts uptime since this moment into seconds,
     * t.
     */
    private final long animationStart = SystemClock.uptimeMillis();
    private final RectF artworkBounds = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // scratch rect for drawing
    private final RectF tmpRect = new RectF();
    /**
     * Lit or dark state per fallback-scene window. It is filled with a fixed seed in
     * onSizeChanged, so the pattern is the same after every resize.
     */
    private boolean[] lit = new boolean[40];

    // edge detection for stick / hat navigation
    private boolean axisHeld = false;
    // animated focus ring following the selected button
    private final RectF focusRing = new RectF();
    /**
     * Uptime of the previous artwork frame. When window focus returns it is reset to 0, so the
     * next dt clamps to 100 ms and the ring moves about 79% of the way to its target in one step.
     */
    private long lastFrame;

    // Coalesces the animation redraws.
    private boolean framePending;
    /**
     * Clears the pending flag before invalidating, so the onDraw that follows can post the next
     * tick.
     */
    private final Runnable frameTick = () -> { framePending = false; invalidate(); };

    // Play choice sheet: original game or DLC.
    private Bitmap choicePlay, choiceDlc;
    /**
     * True while the Play choice sheet covers the menu. Input then goes only to the sheet.
     */
    private boolean choiceOpen;
    /**
     * Sheet selection: 0 for the original game, 1 for the DLC.
     */
    private int choiceSel;
    /**
     * Uptime at which the sheet was opened. It drives the 220 ms open animation.
     */
    private long choiceOpenedAt;

    /**
     * Creates the per-button rects, makes the view focusable so key events reach it, and loads all
     * assets synchronously before the first layout.
     */
    public MenuView(Context context) {
        super(context);
        for (int i = 0; i < rects.length; i++) rects[i] = new RectF();
        setFocusable(true); setFocusableInTouchMode(true);
        // The built-in highlight is turned off because onDraw draws its own animated ring around
        // rects[sel].
        setDefaultFocusHighlightEnabled(false); // the custom focus ring is rendered below
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
        loadCustomBackground(context);
    }

    public boolean isChoiceOpen() { return choiceOpen; }

    /**
     * Opens the sheet with Play selected and restarts its ease-in. The bitmaps load only while
     * choicePlay is null, so a failed load is tried again on the next open.
     */
    public void openPlayChoice() {
        // Lazy-load the two button bitmaps on first use.
        if (choicePlay == null) {
            // A missing or unreadable asset leaves the bitmap null, and drawPlayChoice then skips
            // that image while the button stays usable.
            try (InputStream in = getContext().getAssets().open("btn_play.png")) {
                choicePlay = BitmapFactory.decodeStream(in);
            } catch (Throwable ignored) {}
            try (InputStream in = getContext().getAssets().open("btn_play_dlc.png")) {
                choiceDlc = BitmapFactory.decodeStream(in);
            } catch (Throwable ignored) {}
        }
        choiceOpen = true;
        choiceSel = 0;
        choiceOpenedAt = SystemClock.uptimeMillis();
        // Invalidating restarts drawing at once, rather than waiting for the next scheduled frame.
        invalidate();
    }

    /**
     * Hides the sheet without notifying the listener. B and taps outside the sheet's buttons use
     * this.
     */
    public void closePlayChoice() { choiceOpen = false; invalidate(); }

    /**
     * Closes the sheet before calling the listener, so the listener already sees it closed. A
     * choice of 0 maps to PLAY_ORIGINAL and any other value to PLAY_DLC.
     */
    private void chooseFromChoice(int which) {
        choiceOpen = false;
        invalidate();
        if (listener != null) listener.onItem(which == 0 ? PLAY_ORIGINAL : PLAY_DLC);
    }

    /**
     * Draws localized overlays in artwork pixel units when Lang.es is set. Bitmaps that Lang.art
     * returns as null are skipped.
     */
    private void drawSpanishArt(Canvas canvas) {
        if (!Lang.es) return;
        // Scale from artwork pixels to screen pixels. For example, a 1882-pixel-tall artwork area
        // gives s = 2.
        float s = artworkBounds.height() / 941f;
        float[] ys = { 430, 553, 674, 790 };
        int[][] at = { {170,440},{170,563},{170,684},{170,800} };
        paint.setShader(null); paint.setAlpha(255); paint.setFilterBitmap(true);
        for (int i = 0; i < 4; i++) {
            Bitmap b = Lang.art(getContext(), "es_btn" + i + ".png");
            if (b == null) continue;
            // Places each overlay 94 artwork pixels right of its button's left edge (170 minus 76)
            // and 10 pixels below its top. At s = 1, with rects[0].left at 76, the image starts at
            // x = 170.
            float x = rects[i].left + (at[i][0] - 76) * s;
            float y = rects[i].top + (at[i][1] - ys[i]) * s;
            tmpRect.set(x, y, x + b.getWidth() * s, y + b.getHeight() * s);
            canvas.drawBitmap(b, null, tmpRect, paint);
        }
        // Localized hint images drawn over the artwork's hint area.
        String[] hn = { "es_hint_a.png", "es_hint_b.png" };
        int[][] hp = { {1368,46}, {1552,46} };
        for (int i = 0; i < 2; i++) {
            Bitmap b = Lang.art(getContext(), hn[i]);
            if (b == null) continue;
            // Each hint moves right by the seam columns inserted left of a point inside it, at
            // offset 50, 20, so it stays over the widened artwork.
            float x = artworkBounds.left + (hp[i][0] + shiftAt(hp[i][0] + 50f, hp[i][1] + 20f)) * s;
            float y = artworkBounds.top + hp[i][1] * s;
            tmpRect.set(x, y, x + b.getWidth() * s, y + b.getHeight() * s);
            canvas.drawBitmap(b, null, tmpRect, paint);
        }
    }

    /**
     * Dims the menu and draws the two sheet buttons. t ramps from 0 to 1 over 220 ms, and ease = 1
     * - (1 - t)^2 slows as it nears the end. At 110 ms, t is 0.5 and ease is 0.75, which gives a
     * dim alpha of 112 and a DLC offset of 95.25 * s.
     */
    private void drawPlayChoice(Canvas canvas, long now) {
        float s = artworkBounds.height() / 941f;
        float t = Math.min(1f, (now - choiceOpenedAt) / 220f);
        float ease = 1f - (1f - t) * (1f - t);

        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        // The black overlay reaches alpha 150 once the animation finishes, and covers the whole
        // view, bars included.
        paint.setColor(Color.argb((int)(150 * ease), 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // The DLC button slides down below the Play button as the sheet opens.
        RectF play = rects[0];
        // The sheet images start 16 by 15 artwork pixels up and left of the Play rect, and measure
        // 680 by 145 artwork pixels.
        float cx = play.left - 16 * s, cy = play.top - 15 * s;
        float cw = 680 * s, ch = 145 * s;
        // Final vertical distance between the two buttons, 127 artwork pixels, scaled by ease as
        // the sheet opens.
        float step = 127 * s * ease;
        choiceRects[0].set(cx, cy, cx + cw, cy + ch);
        choiceRects[1].set(cx, cy + step, cx + cw, cy + step + ch);
        // Hit areas use the Play rect's size, not the image size. The second one moves with step,
        // so a touch during the animation tests where the DLC button is at that moment.
        choiceHit0.set(play.left, play.top, play.right, play.bottom);
        choiceHit1.set(play.left, play.top + step, play.right, play.bottom + step);

        paint.setFilterBitmap(true);
        // When Lang.es is set, localized bitmaps replace the loaded ones. Either may be null and
        // is then not drawn.
        Bitmap bPlay = Lang.es ? Lang.art(getContext(), "btn_play_es.png") : choicePlay;
        Bitmap bDlc = Lang.es ? Lang.art(getContext(), "btn_play_dlc_es.png") : choiceDlc;
        if (bDlc != null) {
            // The DLC image fades in with ease and is drawn first, so Play stays on top while the
            // two overlap early in the animation.
            paint.setAlpha((int)(255 * ease));
            canvas.drawBitmap(bDlc, null, choiceRects[1], paint);
        }
        paint.setAlpha(255);
        if (bPlay != null) canvas.drawBitmap(bPlay, null, choiceRects[0], paint);

        // Selection ring follows the selected button's hit rect and pulses slowly.
        RectF r = choiceSel == 0 ? choiceHit0 : choiceHit1;
        // Pulse from 0 to 1 with a period of about 2.14 s (2π × 340 ms). The ring in onDraw uses
        // the same formula.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 340.0);
        paint.setStyle(Paint.Style.STROKE);
        // Two strokes: a wide translucent green halo, then a thin bright core whose alpha moves
        // between 210 and 255.
        paint.setStrokeWidth(getHeight() * 0.014f);
        paint.setColor(0x7052ff63);
        canvas.drawRoundRect(r, 18, 18, paint);
        paint.setStrokeWidth(getHeight() * 0.0045f);
        paint.setColor(Color.argb(210 + (int)(45 * pulse), 220, 255, 190));
        canvas.drawRoundRect(r, 18, 18, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    // Draw rects for the two choice-sheet buttons (set in drawPlayChoice).
    private final RectF[] choiceRects = { new RectF(), new RectF() };

    /**
     * Loads the ghost source, artwork, backdrop, seam table and logo, then any backdrop override
     * from external storage. Each step swallows its own failure, so any asset can be absent.
     */
    private void loadCustomBackground(Context context) {
        // Optional alpha source used only by the Boo ghost.
        try (InputStream in = context.getAssets().open("menu_ghost_background.png")) {
            ghostBackground = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {}
        // DST_IN keeps the layer only where the mask is opaque. drawAtmosphere uses this to
        // feather the ghost patches.
        ghostMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Menu artwork at its native 1672x941 size.
        try (InputStream in = context.getAssets().open("menu_art.png")) {
            artwork = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {}
        try (InputStream in = context.getAssets().open("menu_bg.jpg")) {
            bg = BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) { } // optional backdrop used when there is no artwork
        // TorchFire is only built when the artwork loaded. drawAtmosphere only runs in artwork
        // mode and checks it for null.
        if (artwork != null) torchFire = new TorchFire(artwork); // animated torch flames
        // Seams: 941 little-endian 16-bit x positions per seam; absent means no widening.
        try (InputStream in = context.getAssets().open("menu_seams.bin")) {
            // Reads little-endian 16-bit values: the bytes 0x10 and 0x02 give 0x0210, which is
            // 528. A trailing odd byte is dropped. For example, 3766 bytes give n = 1883 and
            // seamCount = 2, and the one extra value goes unused.
            byte[] b = in.readAllBytes();
            int n = b.length / 2;
            // A file shorter than one full seam leaves seams null, which turns widening off.
            if (n >= 941) {
                seams = new int[n];
                for (int i = 0; i < n; i++)
                    seams[i] = (b[2 * i] & 0xff) | ((b[2 * i + 1] & 0xff) << 8);
                seamCount = n / 941;
            }
        } catch (Throwable ignored) { seams = null; seamCount = 0; }
        // Optional bundled logo image.
        try (InputStream in = context.getAssets().open("menu_logo.png")) {
            logo = BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) { }
        // menu_logo.png in the app's external files dir overrides the bundled logo.
        try {
            // The logo override is checked after the bundled logo, so a decodable external file
            // replaces it and an undecodable one keeps it.
            File ld = context.getExternalFilesDir(null);
            File lf = ld == null ? null : new File(ld, "menu_logo.png");
            if (lf != null && lf.isFile()) {
                Bitmap lb = BitmapFactory.decodeFile(lf.getPath());
                if (lb != null) logo = lb;
            }
        } catch (Throwable ignored) { }
        // Optional backdrop from the app's external files dir; replaces the bundled one.
        // Its size is read from the header first so large images can be downsampled.
        try {
            File dir = context.getExternalFilesDir(null);
            // This return ends the whole method. Without external storage, the bundled backdrop
            // stays in place.
            if (dir == null) return;
            // The first of these files that decodes wins, in the order listed. Files that fail to
            // decode fall through to the next name.
            for (String n : new String[] { "menu_bg.png", "menu_bg.jpg", "menu_bg.jpeg", "menu_bg.webp" }) {
                File f = new File(dir, n);
                if (!f.isFile()) continue;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), o);
                // Integer division picks the sample size: a 5000-pixel-wide image gets 2 and
                // decodes at about 2500 wide, while anything under 4800 gets 1.
                o.inSampleSize = Math.max(1, o.outWidth / 2400); // cap width at about 2400px
                o.inJustDecodeBounds = false;
                bg = BitmapFactory.decodeFile(f.getPath(), o);
                // A successful decode stops the search. A failed one sets bg to null before the
                // next name is tried, which also drops the bundled backdrop.
                if (bg != null) return;
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Rebuilds the fallback scene state, the button rects and, in artwork mode, the widened art,
     * placement, effect offsets and side fillers. Everything depends on the new size. The seed 7
     * keeps the stars and windows the same from one resize to the next.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        float u = h; // building height = screen height
        Random rnd = new Random(7);
        // stars confined to the sky band above the rooftops
        starX = new float[90]; starY = new float[90]; starR = new float[90];
        for (int i = 0; i < starX.length; i++) {
            starX[i] = rnd.nextFloat() * w;
            // Stars stay in the top 60% of the height, above the rooftops. Their radii run from
            // 0.15% to 0.5% of the height.
            starY[i] = rnd.nextFloat() * 0.60f * u;
            starR[i] = u * (0.0015f + rnd.nextFloat() * 0.0035f);
        }
        // About 78% of the windows end up lit.
        for (int i = 0; i < lit.length; i++) lit[i] = rnd.nextFloat() < 0.78f;

        skyShader = new LinearGradient(0, 0, 0, h, 0xFF060C24, 0xFF18386A, Shader.TileMode.CLAMP);
        // darken only behind where the buttons live (left)
        leftShade = new LinearGradient(0, 0, w * 0.6f, 0, 0xB8000000, 0x00000000, Shader.TileMode.CLAMP);
        vignette = new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.75f,
                0x00000000, 0xAA000000, Shader.TileMode.CLAMP);
        moonGlow = new RadialGradient(w * 0.86f, u * 0.21f, u * 0.38f,
                0x66BFD8FF, 0x00BFD8FF, Shader.TileMode.CLAMP);

        // ---- buttons (fractions of screen height) ----
        float y = u * 0.455f;
        // Stacks the fallback buttons from 45.5% of the height, with Play taller. For h = 1000:
        // Play covers 455 to 573, then 586 to 694, 707 to 815 and 828 to 936.
        for (int i = 0; i < 4; i++) {
            float hh = u * (i == 0 ? 0.118f : 0.108f);
            // The horizontal extent is 0.08h to 0.78h, tied to the height rather than the width,
            // so the column keeps its shape on any screen aspect.
            rects[i].set(u * 0.08f, y, u * 0.78f, y + hh);
            y += hh + u * 0.013f;
            int topC = i == 0 ? 0xFF6CDB55 : 0xFF4A8BE6;
            int botC = i == 0 ? 0xFF2A9227 : 0xFF1B4AA0;
            // Each gradient uses its rect's absolute top and bottom, so it has to be rebuilt
            // whenever the rects move.
            btnShader[i] = new LinearGradient(0, rects[i].top, 0, rects[i].bottom, topC, botC, Shader.TileMode.CLAMP);
        }

        // In artwork mode the rects set above are overwritten with panel positions taken from the
        // artwork.
        if (artwork != null) {
            // Fit the artwork to the screen; when the screen is wider than the artwork,
            // widen it along the seams instead of leaving side bars.
            float s = Math.min(w / 1672f, h / 941f);
            useN = 0; wideArt = null;
            // Widening is only considered when height limits the fit, meaning the screen is wider
            // than 1672:941, and a seam table is loaded.
            if (seams != null && h / 941f < w / 1672f) {
                float sh = h / 941f; // spend spare surface instead of black borders
                // Number of extra columns needed to fill the width at the height-based scale,
                // capped at the seams available. For 2400 by 1080: sh = 1.1477, w / sh = 2091.1,
                // so up to 419 columns.
                int n = Math.min(seamCount, (int) Math.floor(w / sh - 1672f));
                if (n > 0) {
                    useN = n;
                    wideArt = buildWide(n);
                    // If buildWide fails, the fit scale s from above stays and useN goes back to
                    // 0, so the plain artwork is drawn with bars.
                    if (wideArt != null) s = sh; else useN = 0;
                }
            }
            // Centers the artwork, whose width becomes 1672 + useN artwork pixels, on both axes.
            float aw = (1672f + useN) * s, x = (w - aw) / 2f, top = (h - 941f * s) / 2f;
            artworkBounds.set(x, top, x + aw, top + 941f * s);
            dBoo = shiftAt(100f, 250f); // effect anchors shift with the seam columns inserted left of them
            dBeam = shiftAt(1245f, 711f);
            dT1 = shiftAt(1067f, 620f); dT2 = shiftAt(1436f, 639f);
            dFly = shiftAt(1150f, 500f); dLamp = shiftAt(766f, 794f);
            buildSideFill(w, h); // edge fillers for any bars left beside the artwork
            // button rects in artwork pixels, shifted by the seam columns left of them
            float[] ys = { 430f, 553f, 674f, 790f }, bottoms = { 542f, 657f, 776f, 892f };
            // Button panels span artwork x 76 to 710. Each one shifts by the seam count at x =
            // 390, the midpoint, on its middle row.
            for (int i = 0; i < 4; i++) {
                float dx = shiftAt(390f, (ys[i] + bottoms[i]) / 2f);
                rects[i].set(x + (dx + 76f) * s, top + ys[i] * s, x + (dx + 710f) * s, top + bottoms[i] * s);
            }
        }
    }

    // ===================================================================
    //  Timed redraw; framePending coalesces requests.
    // ===================================================================
    private void scheduleFrame(long delayMs) { if (!framePending) { framePending = true; postDelayed(frameTick, delayMs); } }
    /**
     * Removing the pending tick stops the animation loop while detached. Clearing the flag lets
     * the next attach schedule again.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(frameTick); framePending = false; super.onDetachedFromWindow(); }
    /**
     * Frames are only rescheduled while the view is attached, shown and in a visible window, so
     * the loop stops by itself when hidden.
     */
    private boolean alive() { return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE; }

    @Override protected void onAttachedToWindow() {
        // Each path that makes the view visible invalidates it, and the resulting onDraw restarts
        // the timed loop.
        super.onAttachedToWindow(); invalidate();
    }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }

    // ===================================================================
    //  ARTWORK MODE: 1672x941 bitmap fitted to the screen, buttons
    //  hit-tested against the panel rects.
    // ===================================================================
    @Override protected void onDraw(Canvas c) {
        // Artwork mode. The fallback path below is skipped, and this path keeps itself animated.
        if (artwork != null) {
            c.drawColor(0xFF02080E); // letterbox margin color
            paint.setShader(null); paint.setFilterBitmap(true);
            // wideArt is used when present. Stretching it into artworkBounds keeps the aspect,
            // because the bounds width already includes useN.
            c.drawBitmap(wideArt != null ? wideArt : artwork, null, artworkBounds, paint);
            drawSideFill(c);
            drawSpanishArt(c); // Spanish buttons covering the English artwork (no-op otherwise)

            long now = SystemClock.uptimeMillis();
            // Frame time is clamped to 100 ms, so after a pause, or when lastFrame is 0, the ring
            // moves a large step but not all the way.
            float dt = Math.min(100L, now - lastFrame);
            lastFrame = now;
            // Exponential smoothing with a 65 ms time constant, independent of frame rate. At 33
            // ms per frame the ring closes 1 - e^(-0.508), about 40%, of the remaining gap each
            // frame.
            float follow = 1f - (float) Math.exp(-dt / 65f);
            RectF targetRing = rects[sel];
            // An empty ring, as on the first frame, snaps straight to the target instead of
            // growing from a zero-size rect.
            if (focusRing.isEmpty()) focusRing.set(targetRing);
            focusRing.set(focusRing.left + (targetRing.left - focusRing.left) * follow,
                    focusRing.top + (targetRing.top - focusRing.top) * follow,
                    focusRing.right + (targetRing.right - focusRing.right) * follow,
                    focusRing.bottom + (targetRing.bottom - focusRing.bottom) * follow);
            // slow pulsing selection ring
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 340.0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getHeight() * 0.014f);
            paint.setColor(0x7052ff63);
            c.drawRoundRect(focusRing, 18, 18, paint);
            paint.setStrokeWidth(getHeight() * 0.0045f);
            paint.setColor(Color.argb(210 + (int)(45 * pulse), 220, 255, 190));
            c.drawRoundRect(focusRing, 18, 18, paint);
            paint.setStyle(Paint.Style.FILL);
            // Effects draw over the ring and the credit after them. The sheet is drawn last, so
            // its dimming covers everything else.
            drawAtmosphere(c, now);
            drawPortCredit(c);
            if (choiceOpen) drawPlayChoice(c, now);
            // Resets the shared paint color. The timed redraw that follows uses 66 ms or 33 ms
            // depending on the stored g_fps preference.
            paint.setColor(0xFFFFFFFF);
            // Keep animating while visible: about 30 FPS, or about 15 when the g_fps setting is 30 or lower.
            if (alive()) scheduleFrame(getContext().getSharedPreferences("lm", Context.MODE_PRIVATE).getInt("g_fps", 60) <= 30 ? 66L : 33L);
            return;
        }

        // Fallback mode draws once per invalidation and schedules no frames, because nothing here
        // animates.
        int w = getWidth(), h = getHeight();
        float u = h;

        if (bg != null) {
            // cover-fill the backdrop, center-cropped to the screen's aspect
            float s = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
            int sw = (int)(w / s), sh = (int)(h / s);
            int sx = (bg.getWidth() - sw) / 2, sy = (bg.getHeight() - sh) / 2;
            c.drawBitmap(bg, new Rect(sx, sy, sx + sw, sy + sh), new Rect(0, 0, w, h), null);
        } else {
            drawScene(c, w, h);
        }

        // darken the left side behind the buttons
        int shade = bg != null ? 0x5F : 0xFF;
        paint.setShader(leftShade); paint.setAlpha(shade); c.drawRect(0, 0, w, h, paint);

        // corner vignette
        paint.setShader(vignette); paint.setAlpha(bg != null ? 0x78 : 0xFF); c.drawRect(0, 0, w, h, paint);
        // Clears the shader and alpha so the later text and button drawing start from a plain
        // paint.
        paint.setShader(null); paint.setAlpha(0xFF);

        // ---- logo or fallback title ----
        drawTitle(c, u);

        // ---- buttons ----
        for (int i = 0; i < 4; i++) drawButton(c, i, u);

        // ---- hints ----
        drawHints(c, w, u);
        drawCredit(c, w, u);
    }

    // Number of seam columns inserted left of an artwork point, i.e. how far it shifts right.
    private float shiftAt(float x, float y) {
        // Counts the seams whose x on the point's row lies left of the point, which is the number
        // of inserted columns pushing it right. With seams at x 50 and 300 on row 250,
        // shiftAt(100, 250) is 1.
        if (seams == null || useN == 0) return 0;
        // The row is rounded and clamped to 0 to 940, so anchors above or below the artwork still
        // index a valid row.
        int yy = Math.max(0, Math.min(940, Math.round(y)));
        int c = 0;
        for (int k = 0; k < useN; k++) if (seams[k * 941 + yy] < x) c++;
        return c;
    }

    // Widen the 1672px artwork by n columns: on each row, a pixel blended with its right
    // neighbour is inserted after every seam position.
    private Bitmap buildWide(int n) {
        // Builds the widened artwork row by row, marking the columns that seams pass through in
        // that row and emitting an extra blended pixel after each marked column. Any failure
        // returns null.
        try {
            int aw = artwork.getWidth(), ah = artwork.getHeight();
            // Seam positions are in native pixel space, so a bitmap decoded at any other size is
            // not widened.
            if (aw != 1672 || ah != 941) return null;
            int[] src = new int[aw * ah];
            artwork.getPixels(src, 0, aw, 0, 0, aw, ah);
            int nw = aw + n;
            int[] out = new int[nw * ah];
            // Per-row column marks, cleared for each row before that row's seams are counted.
            byte[] cnt = new byte[aw];
            for (int y = 0; y < ah; y++) {
                Arrays.fill(cnt, (byte) 0);
                for (int k = 0; k < n; k++) cnt[seams[k * 941 + y]]++;
                int xo = y * nw, row = y * aw;
                for (int x = 0; x < aw; x++) {
                    int p = src[row + x];
                    out[xo++] = p;
                    if (cnt[x] != 0) {
                        // The right neighbour is clamped, so a seam in the last column blends that
                        // pixel with itself.
                        int q = src[row + Math.min(aw - 1, x + 1)];
                        // Averages each channel separately. For example, 0xFF204060 and 0xFF6080A0
                        // give 0xFF406080.
                        out[xo++] = ((p >>> 24) + (q >>> 24)) >> 1 << 24
                                | ((((p >> 16) & 255) + ((q >> 16) & 255)) >> 1) << 16
                                | ((((p >> 8) & 255) + ((q >> 8) & 255)) >> 1) << 8
                                | (((p & 255) + (q & 255)) >> 1);
                    }
                }
            }
            return Bitmap.createBitmap(out, nw, ah, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            return null; // OOM or bad source: the unwidened artwork is drawn
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Restarts drawing when focus returns. Resetting lastFrame clamps the first dt so the ring
        // does not jump on a huge time gap.
        if (hasFocus) { lastFrame = 0; invalidate(); }
    }

    private static final String CREDIT_TEXT = "Unofficial port by Alex Sample & Robin Sample";

    // Credit line in the artwork's bottom-right corner, with a dark shadow for contrast.
    private void drawPortCredit(Canvas c) {
        // The scale comes from the view height, not from artworkBounds. It matches the artwork
        // scale when height limits the fit.
        float u = getHeight() / 941f; // one artwork pixel at screen height
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(17f * u);
        textPaint.setColor(0xffe7f4f6);
        textPaint.setShadowLayer(4f * u, 0, 1f * u, 0xff000000);
        c.drawText(Lang.t(CREDIT_TEXT), artworkBounds.right - 20f * u, artworkBounds.bottom - 16f * u, textPaint);
        // textPaint is shared, so the shadow and alignment go back to what the other drawing code
        // expects.
        textPaint.clearShadowLayer();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // Credit line in the bottom-right corner of the fallback menu.
    private void drawCredit(Canvas c, int w, float u) {
        // Sets every textPaint property it depends on, because drawTitle and the hints leave it in
        // varying states. It restores alignment and spacing afterwards.
        textPaint.setTypeface(Typeface.DEFAULT); textPaint.setLetterSpacing(0.02f);
        textPaint.setStyle(Paint.Style.FILL); textPaint.setShader(null);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(u * 0.033f);
        textPaint.setColor(0xE6FFFFFF);
        textPaint.setShadowLayer(u * 0.008f, 0, u * 0.003f, 0xCC000000);
        c.drawText(Lang.t(CREDIT_TEXT), w - u * 0.045f, u * 0.965f, textPaint);
        textPaint.setShadowLayer(0, 0, 0, 0);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0);
    }

    // ===================================================================
    //  Fallback scene state (built in onSizeChanged).
    // ===================================================================
    private float[] starX, starY, starR; // sky stars
    /**
     * Built in onSizeChanged from the view size. drawScene and onDraw read them without null
     * checks, so layout has to run before the first fallback draw.
     */
    private Shader skyShader, leftShade, vignette, moonGlow;

    // Animated effects drawn over the artwork in its 1672x941 pixel space.
    private void drawAtmosphere(Canvas c, long now) {
        // Seconds since the view was created. Every effect phase derives from this single clock.
        float t = (now - animationStart) / 1000f;
        c.save();
        c.translate(artworkBounds.left, artworkBounds.top);
        float artUnit = artworkBounds.height() / 941f;
        // From here on, every coordinate is in 1672 by 941 artwork pixels, mapped onto the
        // on-screen artwork.
        c.scale(artUnit, artUnit);

        // The Boo ghost shifts with the seam columns inserted left of it.
        c.save(); c.translate(dBoo, 0);

        // Two ghost patches take turns in a 12 s cycle: each fades in, holds, then fades out.
        if (ghostBackground != null) {
            for (int ghost = 0; ghost < 2; ghost++) {
                // Within each 12 s cycle, ghost 0 shows while t mod 12 lies between 1 and 4, and
                // ghost 1 between 6 and 9. At t = 13.5, ghost 0 has phase 0.5, a linear fade of
                // 0.5, and a smoothstep of 0.5.
                float phase = (t % 12f) - (ghost == 0 ? 1f : 6f);
                if (phase < 0f || phase > 3f) continue;
                float fade = phase < 1f ? phase : phase > 2f ? 3f - phase : 1f;
                fade = fade * fade * (3f - 2f * fade); // smoothstep, with endpoints at zero
                // Patch boxes in artwork pixels: x 0 to 214 by y 70 to 270 for ghost 0, and y 270
                // to 430 for ghost 1.
                ghostArea.set(0, ghost == 0 ? 70 : 270, 214, ghost == 0 ? 270 : 430);
                // An offscreen layer keeps the DST_IN mask from erasing anything outside this
                // patch's own drawing.
                int saved = c.saveLayer(ghostArea, null);
                c.clipRect(ghostArea);
                ghostPaint.setAlpha(Math.round(255 * fade));
                // The ghost source is drawn at full artwork size and clipped, so the patch shows
                // the matching region of it, lined up with the art.
                c.drawBitmap(ghostBackground, null, new RectF(0, 0, 1672, 941), ghostPaint);

                // feather the patch edges with a radial mask
                c.save();
                c.translate(ghostArea.centerX(), ghostArea.centerY());
                c.scale(ghostArea.width() * 0.5f, ghostArea.height() * 0.5f);
                ghostMask.setShader(ghostFeather);
                // The unit square maps to the patch rect, and the radial mask clears its corners
                // and fades its edge, leaving a soft oval.
                c.drawRect(-1, -1, 1, 1, ghostMask);
                c.restore();
                c.restoreToCount(saved);
            }
        }
        c.restore();

        // Flashlight beam: a breathing, slowly swaying cone, screen-blended over the artwork.
        c.save();
        c.translate(dBeam, 0);
        // Beam level between 0 and 1, which sets the alpha between 100 and 180. SCREEN blending
        // only lightens the art beneath it.
        float flashlightLevel = 0.5f + 0.5f * (float)Math.sin(t * 1.35f);
        glow.setBlendMode(BlendMode.SCREEN);
        glow.setShader(flashlightBeam);
        glow.setAlpha(100 + (int)(80 * flashlightLevel));
        c.save();
        float carrySway = (float)Math.sin(t * 0.8f);
        // The beam's center sways on a diagonal by up to 18 by 12 artwork pixels, and its angle
        // swings 3 degrees around -34.
        c.translate(1245f + carrySway * 18f, 711f - carrySway * 12f);
        c.rotate(-34f + (float)Math.sin(t * 0.65f) * 3f);
        c.scale(238f, 76f);
        c.drawCircle(0, 0, 1f, glow);
        c.restore();

        // Sixteen dust motes drifting along the beam.
        glow.setShader(null);
        glow.setBlendMode(BlendMode.SRC_OVER);
        glow.setAlpha(255);
        c.save();
        // The mote frame is still inside the dBeam translation, so the motes shift with the beam.
        c.translate(1093f, 805f);
        c.rotate(-34f);
        for (int mote = 0; mote < 16; mote++) {
            // Each mote loops along the beam every 10 to 13 s, with speeds from 0.075 to 0.099
            // cycles per second. Golden-ratio offsets spread their starting points.
            float progress = ((0.075f + (mote % 4) * 0.008f) * t + mote * 0.618034f) % 1f;
            float along = 35f + progress * 265f;
            float sway = (float)Math.sin(mote * 2.37 + t * 0.35f) * (9f + progress * 24f);
            // Fade at both ends of their beam instead of entering or leaving abruptly.
            float fade = (float)Math.sin(progress * Math.PI);
            float sparkle = 0.55f + 0.45f * (float)Math.sin(t * 2.1f + mote * 1.7f);
            // Alpha peaks mid-beam at up to 175. The faint halo uses a fifth of it, drawn under
            // the small core.
            int a = (int)(175 * fade * sparkle);
            glow.setColor(Color.argb(a / 5, 255, 241, 197));
            c.drawCircle(along, sway, 4.3f, glow);
            glow.setColor(Color.argb(a, 255, 248, 221));
            c.drawCircle(along, sway, 1f + (mote % 3) * 0.3f, glow);
        }
        c.restore();
        c.restore();

        // Torch flames, then a flickering halo and rising embers at each torch.
        if (torchFire != null) torchFire.draw(c, t, dT1, dT2);
        // torch positions: left, right
        float[] torchLights = { 1067f, 601f, 1436f, 616f };
        for (int torch = 0; torch < torchLights.length; torch += 2) {
            float x = torchLights[torch], y = torchLights[torch + 1];
            // Two sine waves give a flicker between 0.5 and 1.0, which scales the halo alpha up to
            // 220.
            float flicker = 0.75f + 0.13f * (float)Math.sin(t * 7.3 + torch)
                    + 0.12f * (float)Math.sin(t * 11.7 + torch * 2);
            c.save(); c.translate(torch == 0 ? dT1 : dT2, 0); // tracks the seam shift
            c.save(); c.translate(x, y); c.scale(32f, 45f);
            glow.setShader(flameHalo); glow.setAlpha((int)(220 * flicker));
            c.drawCircle(0, 0, 1, glow);
            c.restore(); glow.setShader(null); glow.setAlpha(255);
            for (int ember = 0; ember < 3; ember++) {
                // Each ember's age loops from 0 to 1. As it ages, the ember rises 32 artwork
                // pixels while its alpha and radius shrink to zero.
                float age = (t * 0.7f + ember / 3f + torch * 0.19f) % 1f;
                glow.setColor(Color.argb((int)(100 * (1f - age)), 135, 235, 255));
                c.drawCircle(x + (float)Math.sin(age * 5f + ember) * 5f,
                        y - 12f - age * 32f, 1.5f * (1f - age), glow);
            }
            c.restore();
        }

        // Horizontal stretch of the effect area by the inserted seam columns.
        float dustScale = (useN + 840f) / 840f;
        // Slowly rising cool specks.
        for (int ember = 0; ember < 12; ember++) {
            // Specks spread across the stretched field from x = 750, with the lamp offset added so
            // they follow the seam shift.
            float fx = 750f + dLamp + (60f + (ember * 79) % 760f
                    + (float)Math.sin(t + ember) * 8f) * dustScale;
            // Specks rise 14 artwork pixels per second from y = 850 and wrap back after 530
            // pixels.
            float fy = 850f - ((t * 14f + ember * 61f) % 530f);
            // Alpha pulses between 30 and 80.
            int fa = (int)((Math.sin(t * 2f + ember) + 1.0) * 25.0) + 30;
            glow.setColor(Color.argb(fa, 145, 225, 255));
            c.drawCircle(fx, fy, 1.7f, glow);
        }
        // Fireflies: 48 softly pulsing lights in two groups.
        for (int mote = 0; mote < 48; mote++) {
            float speed = 0.65f + 0.13f * (mote % 3);
            float phase = t * speed + mote * 2.17f;
            // Only the positive half of the sine counts, and cubing it makes each firefly dark for
            // over half its cycle. Values under 0.015 are skipped.
            float awake = Math.max(0f, (float)Math.sin(phase));
            awake = awake * awake * awake; // long dark dwell, gentle emergence
            if (awake < 0.015f) continue;
            float ox, oy;
            // The first 30 fireflies scatter over a broad field and the other 18 over a smaller
            // one, using modular spreading with fixed multipliers.
            if (mote < 30) {
                ox = 800 + (mote * 113) % 790;
                oy = 150 + (mote * 97) % 650;
            } else {
                ox = 750 + ((mote - 30) * 47) % 475;
                oy = 300 + ((mote - 30) * 71) % 330;
            }
            // The base x is stretched out from x = 750 by dustScale before the sway is added, so
            // the drift size stays the same when the art is widened.
            ox = 750f + dLamp + (ox - 750f) * dustScale;
            ox += (float)Math.sin(t * 0.42f + mote * 1.8f) * 23f;
            oy += (float)Math.sin(t * 0.53f + mote * 2.6f) * 18f;
            // three-layer glow: wide bloom, halo, core
            glow.setColor(Color.argb((int)(14 * awake), 205, 255, 125));
            c.drawCircle(ox, oy, 9f, glow);
            glow.setColor(Color.argb((int)(45 * awake), 221, 255, 155));
            c.drawCircle(ox, oy, 4.5f, glow);
            glow.setColor(Color.argb((int)(235 * awake), 246, 255, 189));
            c.drawCircle(ox, oy, 1.65f, glow);
        }
        // Pulsing glow at the vacuum.
        float ventPulse = 0.5f + 0.5f * (float)Math.sin(t * 2.1f);
        // The vacuum glow is a tilted ellipse at artwork point 766, 794. Its radii and alpha pulse
        // together.
        c.save(); c.translate(dLamp + 766f, 794f); c.rotate(-28f);
        c.scale(53f + ventPulse * 7f, 59f + ventPulse * 7f);
        glow.setShader(vacuumGlow); glow.setAlpha(105 + (int)(115f * ventPulse));
        c.drawCircle(0, 0, 1f, glow);
        c.restore(); glow.setShader(null); glow.setAlpha(255);
        // Matches the save at the start, bringing back screen coordinates for the credit and
        // sheet.
        c.restore();
    }

    // Fillers for the bars left beside the artwork, built only when the artwork spans the
    // full height. Each filler is the artwork's edge color per row (averaged over a few
    // columns and blurred vertically), darkened toward the screen edge and faded out over
    // a short feather onto the artwork.
    private void buildSideFill(int w, int h) {
        // Fillers are only built when the artwork fills the full height (top at most 1 pixel),
        // since top and bottom bars are left as the margin color.
        fillLeft = null; fillRight = null;
        if (artwork == null || artworkBounds.top > 1f) return;
        // The feather is 48 artwork pixels converted to screen pixels, with a minimum of 2.
        fillFeather = Math.max(2, Math.round(artworkBounds.height() * 48f / 941f));
        try {
            // A side is only filled when its bar is at least one pixel wide. A failure on either
            // side drops both fillers.
            if (artworkBounds.left >= 1f) fillLeft = makeFill(false, (int) Math.ceil(artworkBounds.left), h);
            if (w - artworkBounds.right >= 1f) fillRight = makeFill(true, (int) Math.ceil(w - artworkBounds.right), h);
        } catch (Throwable t) { fillLeft = fillRight = null; }
    }

    /**
     * Builds one side's filler. It averages the edge columns of the drawn art per row, box-blurs
     * that column vertically, stretches it to bar plus feather width, darkens it outward, then
     * masks it so it fades over the feather onto the art.
     */
    private Bitmap makeFill(boolean right, int bar, int h) {
        Bitmap srcBmp = wideArt != null ? wideArt : artwork;
        int aw = srcBmp.getWidth(), ah = srcBmp.getHeight();
        // For the 1672-pixel art this averages 13 columns, and for a 2091-pixel widened art, 17.
        int sample = Math.max(4, aw / 120); // edge columns averaged per row
        int[] px = new int[sample * ah];
        srcBmp.getPixels(px, 0, sample, right ? aw - sample : 0, 0, sample, ah);
        float[] r = new float[ah], g = new float[ah], b = new float[ah];
        for (int y = 0; y < ah; y++) {
            float sr = 0, sg = 0, sb = 0;
            for (int x = 0; x < sample; x++) {
                int p = px[y * sample + x];
                sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255;
            }
            r[y] = sr / sample; g[y] = sg / sample; b[y] = sb / sample;
        }
        // Blur radius of 23 rows for 941 rows, a 47-row window. Rows past either end repeat the
        // edge row.
        int rad = Math.max(2, ah / 40);
        int[] col = new int[ah];
        for (int y = 0; y < ah; y++) {
            float sr = 0, sg = 0, sb = 0; int n = 0;
            for (int k = -rad; k <= rad; k++) {
                int yy = Math.min(ah - 1, Math.max(0, y + k));
                sr += r[yy]; sg += g[yy]; sb += b[yy]; n++;
            }
            int rr = Math.round(sr / n), gg = Math.round(sg / n), bb = Math.round(sb / n);
            col[y] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
        }
        Bitmap column = Bitmap.createBitmap(col, 1, ah, Bitmap.Config.ARGB_8888);
        int tw = fillFeather + bar;
        // The bitmap is artwork height in screen pixels, so the 941-row color column is stretched
        // vertically with filtering.
        Bitmap out = Bitmap.createBitmap(tw, (int) Math.ceil(artworkBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas oc = new Canvas(out);
        Paint fp = new Paint(Paint.FILTER_BITMAP_FLAG); // bilinear stretch of the 1px column
        oc.drawBitmap(column, null, new Rect(0, 0, tw, out.getHeight()), fp);
        // Darken toward the screen edge, then fade the filler out over the feather onto the artwork.
        Paint dp = new Paint();
        float edge = right ? tw : 0, inner = right ? fillFeather : bar;
        // Darkens from 60% black at the outer screen edge to clear where the bar meets the
        // artwork.
        dp.setShader(new LinearGradient(edge, 0, inner, 0, 0x99000000, 0x00000000, Shader.TileMode.CLAMP));
        oc.drawRect(0, 0, tw, out.getHeight(), dp);
        Paint mp = new Paint();
        mp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The DST_IN mask is fully opaque at the bar and artwork boundary and fully clear at the
        // far end of the feather inside the art.
        float ox = right ? fillFeather : bar, ox2 = right ? 0 : tw;
        mp.setShader(new LinearGradient(ox, 0, ox2, 0, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        oc.drawRect(0, 0, tw, out.getHeight(), mp);
        return out;
    }

    private void drawSideFill(Canvas c) {
        // The left filler starts at x = 0, and the right one starts fillFeather pixels inside the
        // artwork's right edge, so each overlaps the art by the feather.
        if (fillLeft != null) c.drawBitmap(fillLeft, 0, artworkBounds.top, null);
        if (fillRight != null) c.drawBitmap(fillRight, artworkBounds.right - fillFeather, artworkBounds.top, null);
    }

    /**
     * Kept apart from paint because drawAtmosphere changes its blend mode and shader. That keeps
     * those changes away from the ring and button drawing.
     */
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ===================================================================
    //  DRAWING
    // ===================================================================
    private void rect(Canvas c, float l, float t, float r, float b, int color) {
        paint.setColor(color); c.drawRect(l, t, r, b, paint);
    }
    /**
     * Takes x, y pairs, closes the polygon and fills it with paint, which must be in FILL style.
     */
    private void poly(Canvas c, int color, float... pts) {
        path.reset(); path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
        path.close(); paint.setColor(color); c.drawPath(path, paint);
    }

    /**
     * Fallback night scene. Every size is a fraction of the view height, u, while the mansion is
     * centered at 68% of the width.
     */
    private void drawScene(Canvas c, int w, int h) {
        float u = h;

        // sky
        paint.setShader(skyShader); c.drawRect(0, 0, w, h, paint); paint.setShader(null);

        // stars
        paint.setColor(0xCCFFFFFF);
        for (int i = 0; i < starX.length; i++) c.drawCircle(starX[i], starY[i], starR[i], paint);

        // big moon (right) with glow + craters
        paint.setShader(moonGlow); c.drawRect(0, 0, w, h, paint); paint.setShader(null);
        paint.setColor(0xFFE9F1FF); c.drawCircle(w * 0.86f, 0.21f * u, 0.115f * u, paint);
        paint.setColor(0x22708098);
        c.drawCircle(w * 0.86f - 0.04f * u, 0.18f * u, 0.022f * u, paint);
        c.drawCircle(w * 0.86f + 0.03f * u, 0.24f * u, 0.030f * u, paint);
        c.drawCircle(w * 0.86f + 0.045f * u, 0.16f * u, 0.015f * u, paint);

        // ---- ground ----
        rect(c, 0, 0.90f * u, w, u, 0xFF050B10);

        // ---- mansion silhouette, right of center ----
        float mx = w * 0.68f;
        int body = 0xFF0D1A24, wing = 0xFF11202B, roof = 0xFF09121A;
        rect(c, mx - 0.56f * u, 0.58f * u, mx - 0.28f * u, 0.92f * u, wing);     // left wing
        poly(c, roof, mx - 0.60f * u, 0.58f * u, mx - 0.42f * u, 0.46f * u, mx - 0.24f * u, 0.58f * u);
        rect(c, mx + 0.28f * u, 0.58f * u, mx + 0.56f * u, 0.92f * u, wing);     // right wing
        poly(c, roof, mx + 0.24f * u, 0.58f * u, mx + 0.42f * u, 0.46f * u, mx + 0.60f * u, 0.58f * u);
        rect(c, mx - 0.30f * u, 0.40f * u, mx + 0.30f * u, 0.92f * u, body);     // body
        poly(c, roof, mx - 0.34f * u, 0.40f * u, mx - 0.22f * u, 0.27f * u,
                mx + 0.22f * u, 0.27f * u, mx + 0.34f * u, 0.40f * u);               // main roof
        rect(c, mx - 0.10f * u, 0.12f * u, mx + 0.10f * u, 0.28f * u, body);     // tower
        poly(c, roof, mx - 0.13f * u, 0.12f * u, mx, 0.03f * u, mx + 0.13f * u, 0.12f * u); // spire
        rect(c, mx - 0.22f * u, 0.30f * u, mx - 0.19f * u, 0.38f * u, roof);    // chimneys
        rect(c, mx + 0.19f * u, 0.30f * u, mx + 0.22f * u, 0.38f * u, roof);

        // windows: grid of randomly lit or dark windows
        int wi = 0;
        float[] rows = { 0.46f, 0.60f, 0.73f };
        // Three rows of five windows, with the center bottom slot left for the door: 14 windows.
        for (int row = 0; row < rows.length; row++) for (int col = -2; col <= 2; col++) {
            if (row == 2 && col == 0) continue; // door column
            float wx = mx + col * 0.12f * u, wy = rows[row] * u;
            // Windows take lit flags in order. Together with the four wing windows this uses the
            // first 18 of the 40 flags.
            window(c, wx, wy, 0.05f * u, 0.075f * u, lit[wi++ % lit.length]);
        }
        // The tower window is lit on every draw, whatever the random flags say.
        window(c, mx, 0.19f * u, 0.045f * u, 0.07f * u, true); // tower lamp (always-on)
        // windows in the side wings
        for (int s = -1; s <= 1; s += 2) {
            window(c, mx + s * 0.35f * u, 0.69f * u, 0.045f * u, 0.07f * u, lit[wi++ % lit.length]);
            window(c, mx + s * 0.48f * u, 0.78f * u, 0.045f * u, 0.07f * u, lit[wi++ % lit.length]);
        }
        // porch: arch door + warm glow
        paint.setColor(0x33FFB347); c.drawCircle(mx, 0.86f * u, 0.12f * u, paint);
        tmpRect.set(mx - 0.05f * u, 0.78f * u, mx + 0.05f * u, 0.86f * u);
        paint.setColor(0xFFFFC857); c.drawArc(tmpRect, 180, 180, true, paint);
        rect(c, mx - 0.05f * u, 0.82f * u, mx + 0.05f * u, 0.92f * u, 0xFFFFC857);
        poly(c, 0xFF16262F, mx - 0.14f * u, 0.92f * u, mx + 0.14f * u, 0.92f * u, mx + 0.22f * u, u, mx - 0.22f * u, u); // path

        // fence silhouette
        paint.setColor(0xFF04080C);
        // Pickets every 2.6% of the height, from 0.75h left of the mansion to the right edge, each
        // with a small pointed cap.
        for (float fx = mx - 0.75f * u; fx < w; fx += 0.026f * u) {
            c.drawRect(fx, 0.85f * u, fx + 0.006f * u, 0.97f * u, paint);
            poly(c, 0xFF04080C, fx - 0.003f * u, 0.85f * u, fx + 0.003f * u, 0.82f * u, fx + 0.009f * u, 0.85f * u);
        }
        rect(c, mx - 0.75f * u, 0.89f * u, w, 0.897f * u, 0xFF04080C);

        // dead tree (left)
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF03070B);
        // Tree strokes get thinner toward the twigs: trunk, limbs, then twigs, at 4.5%, 2% and
        // 0.8% of the height.
        paint.setStrokeWidth(u * 0.045f); c.drawLine(u * 0.10f, u, u * 0.14f, u * 0.40f, paint);
        paint.setStrokeWidth(u * 0.02f);
        c.drawLine(u * 0.14f, u * 0.40f, u * 0.36f, u * 0.22f, paint);
        c.drawLine(u * 0.14f, u * 0.40f, u * 0.02f, u * 0.18f, paint);
        c.drawLine(u * 0.13f, u * 0.55f, u * 0.30f, u * 0.50f, paint);
        paint.setStrokeWidth(u * 0.008f);
        c.drawLine(u * 0.36f, u * 0.22f, u * 0.46f, u * 0.18f, paint);
        c.drawLine(u * 0.36f, u * 0.22f, u * 0.40f, u * 0.10f, paint);
        c.drawLine(u * 0.02f, u * 0.18f, u * 0.10f, u * 0.06f, paint);
        // paint is shared, so it goes back to FILL with butt caps, which the next rect, poly and
        // button drawing expect.
        paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);

        // ground fog
        paint.setColor(0x16CFE6FF);
        tmpRect.set(w * 0.25f, 0.88f * u, w * 1.05f, 1.02f * u); c.drawOval(tmpRect, paint);
        tmpRect.set(w * 0.40f, 0.82f * u, w * 1.10f, 0.96f * u); c.drawOval(tmpRect, paint);
    }

    /**
     * A lit window gets a soft orange glow circle behind it, and a dark one is drawn flat.
     */
    private void window(Canvas c, float cx, float cy, float ww, float wh, boolean on) {
        if (on) { paint.setColor(0x22FFB347); c.drawCircle(cx, cy, wh * 1.3f, paint); }
        paint.setColor(on ? 0xFFFFC654 : 0xFF14252F);
        tmpRect.set(cx - ww / 2, cy - wh / 2, cx + ww / 2, cy + wh / 2);
        c.drawRoundRect(tmpRect, ww * 0.35f, ww * 0.35f, paint);
    }

    // ===================================================================
    //  UI: title + buttons
    // ===================================================================
    private void drawTitle(Canvas c, float u) {
        // Fits the logo into a 0.74h by 0.35h box centered at x = 0.43h. A 1000 by 500 logo on h =
        // 1000 scales by min(0.74, 0.7) = 0.7 to 700 by 350.
        if (logo != null) {
            // Logo scaled to fit the area above the buttons, centered over them.
            float maxW = 0.74f * u, maxH = 0.35f * u;
            float sc = Math.min(maxW / logo.getWidth(), maxH / logo.getHeight());
            float lw = logo.getWidth() * sc, lh = logo.getHeight() * sc;
            float cx = 0.43f * u, top = 0.09f * u;
            tmpRect.set(cx - lw / 2, top, cx + lw / 2, top + lh);
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(logo, null, tmpRect, lp);
            return;
        }
        // fallback: small header line plus the outlined gradient title

        textPaint.setTypeface(Typeface.DEFAULT); textPaint.setLetterSpacing(0.16f);
        // Resets every textPaint property set by other drawing code before the header line is
        // drawn.
        textPaint.setStyle(Paint.Style.FILL); textPaint.setShader(null); textPaint.setShadowLayer(0, 0, 0, 0);
        textPaint.setColor(0xFFE8EEF8); textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(0.032f * u);
        c.drawText("LUIGI'S MANSION RECOMPILED  /  ANDROID", 0.08f * u, 0.07f * u, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setLetterSpacing(0);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
        // The title is centered at 0.43h, over the middle of the button column, which runs from
        // 0.08h to 0.78h.
        float tcx = 0.43f * u;
        bigText(c, "Luigi's", tcx, 0.225f * u, 0.17f * u);
        bigText(c, "Mansion", tcx, 0.355f * u, 0.17f * u);
        bigText(c, "RECOMPILED", tcx, 0.435f * u, 0.078f * u);
    }

    /**
     * Draws an outlined title word: a dark stroke with a blue glow first, then a gradient fill
     * drawn over it.
     */
    private void bigText(Canvas c, String s, float x, float y, float size) {
        textPaint.setTextSize(size); textPaint.setShader(null);
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(size * 0.13f); textPaint.setColor(0xFF0B2F78);
        textPaint.setShadowLayer(size * 0.22f, 0, 0, 0xFF3DA0FF);
        c.drawText(s, x, y, textPaint); textPaint.setShadowLayer(0, 0, 0, 0);
        textPaint.setStyle(Paint.Style.FILL);
        // The gradient runs from 0.8 times the size above the baseline down to the baseline, which
        // covers the cap height.
        textPaint.setShader(new LinearGradient(0, y - size * 0.8f, 0, y, 0xFFB4DCFF, 0xFF3F88F2, Shader.TileMode.CLAMP));
        c.drawText(s, x, y, textPaint);
        textPaint.setShader(null);
    }

    /**
     * Draws a fallback button: shadow, gradient fill, top highlight, border, then the outlined
     * label. Selection adds a glow and a brighter, thicker border.
     */
    private void drawButton(Canvas c, int i, float u) {
        RectF r = rects[i]; boolean on = sel == i; float rad = r.height() * 0.20f;
        boolean principal = i == 0; // Play gets its own green style and a larger label

        // drop shadow
        paint.setShader(null); paint.setColor(0x66000000);
        tmpRect.set(r.left, r.top + u * 0.008f, r.right, r.bottom + u * 0.008f);
        c.drawRoundRect(tmpRect, rad, rad, paint);
        // fill (soft glow when selected)
        paint.setShader(btnShader[i]);
        // The glow is only added to the selected button, green for Play and blue for the rest.
        if (on) { paint.setShadowLayer(u * 0.03f, 0, 0, principal ? 0xFF7CFF6A : 0xFF7DB8FF); }
        c.drawRoundRect(r, rad, rad, paint);
        paint.clearShadowLayer(); paint.setShader(null);
        // inner top highlight
        paint.setColor(0x22FFFFFF);
        tmpRect.set(r.left + u * 0.01f, r.top + u * 0.008f, r.right - u * 0.01f, r.centerY());
        c.drawRoundRect(tmpRect, rad * 0.8f, rad * 0.8f, paint);
        // border
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(u * (on ? 0.009f : 0.006f));
        paint.setColor(on ? (principal ? 0xFFB8FFA8 : 0xFFBFDDFF) : (principal ? 0xFF1E6E1C : 0xFF123674));
        c.drawRoundRect(r, rad, rad, paint); paint.setStyle(Paint.Style.FILL);

        // label: dark outline, then white fill
        float ts = u * (principal ? 0.078f : 0.070f);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(ts);
        textPaint.setShader(null);
        // Moving the baseline down by 0.34 of the text size roughly centers the caps vertically in
        // the rect.
        float ty = r.centerY() + ts * 0.34f;
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(ts * 0.16f);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(principal ? 0xFF14500F : 0xFF0A2C70);
        c.drawText(Lang.t(LABELS[i]), r.centerX(), ty, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        c.drawText(Lang.t(LABELS[i]), r.centerX(), ty, textPaint);
    }

    /**
     * Both hints are placed relative to the right edge, so they stay in the top-right corner on
     * any width.
     */
    private void drawHints(Canvas c, int w, float u) {
        float y = u * 0.071f, r = u * 0.032f;
        hint(c, w - 0.363f * u, y, r, 0xFF2F9A3E, "A", w - 0.318f * u, "Select", u);
        hint(c, w - 0.170f * u, y, r, 0xFFC4262C, "B", w - 0.126f * u, "Back", u);
    }

    /**
     * Draws a circular button badge with a shadow, fill and light ring, its letter centered, and
     * the translated label to the right of it.
     */
    private void hint(Canvas c, float cx, float cy, float r, int color, String letter, float tx, String label, float u) {
        paint.setColor(0x66000000); c.drawCircle(cx, cy + u * 0.004f, r, paint);
        paint.setColor(color); c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(u * 0.004f);
        paint.setColor(0xFFE8F5E8); c.drawCircle(cx, cy, r, paint); paint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShader(null); textPaint.setLetterSpacing(0);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(r * 1.2f); c.drawText(letter, cx, cy + r * 0.42f, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTextSize(u * 0.036f);
        c.drawText(Lang.t(label), tx, cy + u * 0.013f, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Reports a main-menu index 0 to 3. Play's index is passed on as is, and the listener may open
     * the choice sheet in response.
     */
    private void activate(int which) { if (listener != null) listener.onItem(which); }

    /**
     * Every event is consumed. When the sheet is open, touches go only to it and the main buttons
     * ignore them.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked();
        if (choiceOpen) {
            // down previews a selection, up activates only if it lands on that
            // same button; a tap outside both buttons dismisses.
            int hs = choiceHit0.contains(e.getX(), e.getY()) ? 0
                   : choiceHit1.contains(e.getX(), e.getY()) ? 1 : -1;
            // The down position is stored. A down outside both sheet buttons leaves the selection
            // unchanged.
            if (act == MotionEvent.ACTION_DOWN) {
                downIdx = hs;
                if (hs >= 0) { choiceSel = hs; invalidate(); }
            } else if (act == MotionEvent.ACTION_UP) {
                // Release on the same button chooses it. A tap that starts and ends outside both
                // buttons closes the sheet. Any other combination does nothing.
                if (hs >= 0 && hs == downIdx) chooseFromChoice(hs);
                else if (hs < 0 && downIdx < 0) closePlayChoice();
                // Cleared after every release so the next gesture starts fresh.
                downIdx = -1;
            }
            return true;
        }
        // Actions other than down, move and up are consumed without changing the selection or the
        // recorded down index.
        if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_MOVE) {
            if (act == MotionEvent.ACTION_UP) { // activate only when released on the pressed button
                int idx = hit(e.getX(), e.getY());
                if (idx >= 0 && idx == downIdx) activate(idx);
                downIdx = -1;
            }
            return true;
        }
        int idx = hit(e.getX(), e.getY());
        // The press target is only recorded on down. Moves still update sel, so dragging across
        // the buttons moves the highlight, but releasing on a different button activates nothing.
        if (act == MotionEvent.ACTION_DOWN) downIdx = idx;
        if (idx >= 0) { sel = idx; invalidate(); }
        return true;
    }
    /**
     * Shared by the sheet and main-menu touch paths. -1 means the press began outside every
     * target.
     */
    private int downIdx = -1;

    // Index of the button under (x, y), or -1.
    private int hit(float x, float y) {
        // Returns the first rect containing the point. The rects do not overlap, so at most one
        // matches.
        for (int i = 0; i < rects.length; i++) if (rects[i].contains(x, y)) return i;
        return -1;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (choiceOpen) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With only two sheet items, up and down both toggle the selection.
                    choiceSel = 1 - choiceSel; invalidate(); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_START:
                    chooseFromChoice(choiceSel); return true;
                case KeyEvent.KEYCODE_BUTTON_B: // B = cancel
                    closePlayChoice(); return true;
                default: return super.onKeyDown(keyCode, event);
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Adding rects.length before subtracting keeps the value positive, so Up from 0
                // wraps to 3.
                sel = (sel + rects.length - 1) % rects.length; invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sel = (sel + 1) % rects.length; invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_START:
                activate(sel); return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    // analog stick / hat as d-pad (edge-triggered)
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Handles joystick moves that carry hat or stick values. Other generic events go to the
        // superclass.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 &&
                e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float v = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The hat wins when pressed. Otherwise the left stick's Y axis is read.
            if (Math.abs(v) < 0.5f) v = e.getAxisValue(MotionEvent.AXIS_Y);
            // Beyond 0.6 in either direction one step fires, and nothing more until the axis
            // returns within 0.6 and clears axisHeld.
            if (Math.abs(v) > 0.6f) {
                if (!axisHeld) {
                    axisHeld = true;
                    if (choiceOpen) choiceSel = 1 - choiceSel;
                    else sel = (v < 0 ? (sel + rects.length - 1) : (sel + 1)) % rects.length;
                    invalidate();
                }
            } else axisHeld = false;
            return true;
        }
        // Non-joystick motion, such as a mouse hover, falls through to default handling.
        return super.onGenericMotionEvent(e);
    }
}
