// The host runner: the phone's part around the app under Robolectric, and no more. It starts
// LauncherActivity and every activity the app starts of its own, answers the document pickers with
// local files (PhoneFiles), keeps the Downloads folder (PhoneDownloads) and reads commands, one a
// line, from -Dscript=FILE. After each command it prints what is on screen.
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents for other apps (share, view), in order. */
    public final List<Intent> sent = new ArrayList<>();
    /** The activity waiting for a picked file, and its request code. */
    private Activity picker;
    private int pickerRequest;
    /** The app's media players, as they were made. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    public Phone() {
        Robolectric.setupContentProvider(PhoneFiles.class, PhoneFiles.AUTHORITY);
        Robolectric.setupContentProvider(PhoneDownloads.class, MediaStore.AUTHORITY);
        // A phone's player takes any playable file it is given. The track is too long for any run
        // to reach its end: the shadow player queues a looping track's next end twice at each end,
        // so with a short track the looped menu music's events double every second and a run hangs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** With -Dscript=FILE runs its commands; without, saves target/launcher.png. */
    @Test
    public void start() throws Exception {
        // Straight to the process's standard output, where the native stand-ins print, so the
        // lines come in the order they happen.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        launch();
        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) {
            System.out.println(run("shot launcher"));
            return;
        }
        for (String line : Files.readAllLines(new File(script).toPath())) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            System.out.println(run(line.trim()));
        }
    }

    /** Starts the app from its launcher icon. */
    public Activity launch() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName()));
        settle();
        return top();
    }

    /** The top activity's lifecycle, as the phone drives it. */
    public ActivityController<? extends Activity> controller() { return stack.get(stack.size() - 1); }

    public Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

    /** Runs one command, then returns what is on screen. */
    public String run(String command) throws Exception {
        String[] w = command.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": {
                String[] xy = arg.split("\\s+");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg)); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "pick": answerPicker(Activity.RESULT_OK, new Intent().setData(PhoneFiles.uri(new File(arg)))); break;
            case "cancel": answerPicker(Activity.RESULT_CANCELED, null); break;
            case "dialog": {
                int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) topDialog()).getButton(which).performClick();
                break;
            }
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown command: " + command);
        }
        settle();
        if (top() != null) draw();
        return screen();
    }

    /** Runs the main looper while the app's own threads work, in simulated and real time. */
    public void waitFor(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
            Thread.sleep(20);
        }
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A tap is a down and an up at one spot and one time, with no move between them, unlike a
        // finger on a phone.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            Dialog d = pageDialog();
            if (d != null) d.dispatchTouchEvent(e); else top().dispatchTouchEvent(e);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A key press as from a gamepad. Back goes to the window on top; other keys go to the app's
     *  screen, the activity or a page shown as a dialog (alert dialogs are answered with dialog). */
    private void key(int code) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent e = new KeyEvent(t, t, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
            Dialog d = code == KeyEvent.KEYCODE_BACK ? topDialog() : pageDialog();
            if (d != null) d.dispatchKeyEvent(e); else top().dispatchKeyEvent(e);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void answerPicker(int result, Intent data) {
        if (picker == null) throw new IllegalStateException("no picker is open");
        Activity a = picker;
        picker = null;
        shadowOf(a).callOnActivityResult(pickerRequest, result, data);
    }

    /** Draws the screen as a phone's frame does, through the hardware renderer: the activity,
     *  and a showing dialog over it. */
    public Bitmap draw() {
        Bitmap b = copy(top().getWindow());
        Dialog d = topDialog();
        if (d != null) {
            Canvas canvas = new Canvas(b);
            canvas.drawColor(0x99000000);
            Bitmap db = copy(d.getWindow());
            canvas.drawBitmap(db, (b.getWidth() - db.getWidth()) / 2f, (b.getHeight() - db.getHeight()) / 2f, null);
        }
        return b;
    }

    private static Bitmap copy(Window w) {
        View v = w.getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        // The PixelCopy result is ignored; the bitmap is returned after one idle of the main
        // looper, whatever the copy reported.
        PixelCopy.request(w, b, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    /** Saves the screen to target/NAME.png. */
    public File shot(String name) throws Exception {
        File f = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The showing dialog on top, or null. */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** A showing dialog that is not an alert, such as the game's Options page, or null. */
    private Dialog pageDialog() {
        Dialog d = topDialog();
        return d instanceof AlertDialog ? null : d;
    }

    /** Runs the main looper, then starts what the app asked for and ends what it finished. */
    public void settle() {
        // At most 50 rounds, after which it returns even if the app is still starting or finishing
        // activities; a phone has no such limit.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                // Only this app's own activities are started; a document picker waits for a pick
                // command instead of showing a chooser, and intents for other apps are only
                // recorded in sent and printed, never delivered.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    startActivity(next);
                } else if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction())) {
                    ShadowActivity.IntentForResult r = shadowOf(top()).getNextStartedActivityForResult();
                    picker = top();
                    pickerRequest = r != null ? r.requestCode : 0;
                    System.out.println("picker open: choose a file with 'pick PATH'");
                } else {
                    sent.add(next);
                    System.out.println("intent: " + next + " " + next.getExtras());
                }
            }
            // The activity below is resumed only after the finished one is destroyed, whereas
            // Android resumes it before stopping and destroying the one on top.
            while (!stack.isEmpty() && top().isFinishing()) {
                changed = true;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).start().resume();
            }
            if (!changed) return;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // A process that killed itself starts again as a new one: no engine loaded yet.
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            MyGame.loadedEngine = null;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The old activity is paused and stopped before the new one is created, whereas Android
        // creates and resumes the new activity before stopping the old one.
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** The activity, the view on screen, a showing dialog, playing music and the latest toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("activity: ").append(a == null ? "none" : a.getClass().getSimpleName());
        if (a != null) sb.append("\nview: ").append(content(a.findViewById(android.R.id.content)));
        Dialog d = topDialog();
        if (d instanceof AlertDialog) {
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            sb.append("\ndialog: ").append(s.getTitle()).append("\n  ").append(s.getMessage());
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) sb.append("\n  [").append(b.getText()).append(']');
            }
        } else if (d != null) {
            sb.append("\ndialog: ").append(content(d.findViewById(android.R.id.content)));
        }
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) { sb.append("\nmusic: playing"); break; }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("\ntoast: ").append(toast);
        return sb.toString();
    }

    private static String content(View root) {
        if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0) return "none";
        View v = ((ViewGroup) root).getChildAt(0);
        String name = v.getClass().getSimpleName();
        if (v instanceof TextView) name += " \"" + ((TextView) v).getText() + "\"";
        return name;
    }
}
