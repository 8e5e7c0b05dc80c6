/*
 * Tests the diagnostics path under Robolectric. It checks that the report reaches other apps
 * through the content Uri, that diagnose() turns a crash log into plain headlines, that the Save
 * Log row writes and shares a report, and that an uncaught Java error is written to
 * java_crash.txt. The Save Log test drives the app through Phone with key and dialog commands and
 * reads back what it shows.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void theFallbackUriOpensTheReport() throws Exception {
        // Written straight to the file report() serves, then read back through the resolver at the
        // .reports authority.
        Diagnostics.writeText(new File(Diagnostics.dir(Fixtures.app()), "report.txt"), "the report");
        Uri uri = Uri.parse("content://" + Fixtures.app().getPackageName() + ".reports/report.txt");
        try (InputStream in = Fixtures.app().getContentResolver().openInputStream(uri)) {
            assertEquals("the report", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The type is checked too, because the provider always answers text/plain.
        assertEquals("text/plain", Fixtures.app().getContentResolver().getType(uri));
    }

    /**
     * Writes a crash-info file and a crash log made of the given lines, then asks diagnose() to
     * read both.
     */
    private static String diagnose(String... log) {
        File dir = Diagnostics.dir(Fixtures.app());
        Diagnostics.writeText(new File(dir, "last_crash_info.txt"), "running 1700000000000 dlc\nfound 1700000100000");
        Diagnostics.writeText(new File(dir, "last_crash_log.txt"), String.join("\n", log) + "\n");
        return Diagnostics.diagnose(Fixtures.app());
    }

    @Test
    public void diagnoseNamesWhatTheCrashLogShows() {
        // An engine error together with a segfault: the engine line becomes the headline, and the
        // SIGSEGV line is left out.
        String d = diagnose("11-14 10:00:00.000  123  456 I LMRecomp: loading room 4",
                "11-14 10:00:01.000  123  456 E LMRecomp: recomp FATAL: unknown opcode at 8000ABCD",
                "11-14 10:00:01.100  123  456 F libc: Fatal signal 11 (SIGSEGV), code 1",
                "11-14 10:00:01.200  789  789 F DEBUG   :       #00 pc 0000000000123abc  /data/app/libmain.so");
        assertTrue(d.contains("Last game run: Premium Deluxe, started "));
        assertTrue(d.contains("• The game engine stopped on an error.\n    recomp FATAL: unknown opcode at 8000ABCD"));
        assertFalse(d.contains("SIGSEGV"));
        assertTrue(d.contains("Where it crashed (for the developer):\n    #00 pc 0000000000123abc"));
        assertTrue(d.contains("Last thing the game engine logged:\n    11-14 10:00:01.000"));
        assertEquals("The game engine stopped on an error.", Diagnostics.lastHeadline);

        // In the second log both the unknown-function line and the SIGABRT get a bullet, each
        // followed by the line it came from; here the SIGABRT line comes first in the log.
        d = diagnose("11-14 10:00:01.100  123  456 F libc: Fatal signal 6 (SIGABRT)",
                "11-14 10:00:01.000  123  456 E recomp: no function starts there: 80001234");
        assertTrue(d.contains("• The game jumped to a part of its code the port doesn't know about yet. A fix is needed in the port.\n"
                + "    11-14 10:00:01.000  123  456 E recomp: no function starts there: 80001234"));
        assertTrue(d.contains("• The game stopped itself after an error (SIGABRT).\n    Fatal signal 6 (SIGABRT)"));
    }

    @Test
    public void saveLogWritesTheReportToDownloadsToShareOpenThenClear() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.run("dialog negative");
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");
        phone.run("key BUTTON_L1");                                          // Help, Save Log
        // One step down from Language reaches Save Log, and A runs it.
        phone.run("key DPAD_DOWN");
        phone.run("key BUTTON_A");
        // Waits for the save before reading the screen.
        phone.waitFor(1500);
        String shown = phone.screen();
        assertTrue(shown, shown.contains("dialog: Log saved\n  Saved to Download/Luigi's Mansion Android/Logs/LM-report-"));
        // Reads the saved file back through the Uri that Diagnostics recorded.
        String report = new String(Files.readAllBytes(PhoneDownloads.file(Diagnostics.lastSavedUri).toPath()),
                StandardCharsets.UTF_8);
        // Each section heading must appear; with no game file, the Game file section says none
        // installed.
        for (String part : new String[] { "== What happened ==", "== Device ==", "== Game file ==\n  none installed",
                "== App settings ==", "== settings.ini ==", "== Busiest threads" }) {
            assertTrue(part, report.contains(part));
        }
        // The neutral button shares the report, so the first sent intent is a chooser.
        phone.run("dialog neutral");
        assertEquals(Intent.ACTION_CHOOSER, phone.sent.get(0).getAction());
        // A runs Save Log again, and this time the negative button opens the saved file with
        // ACTION_VIEW on the same Uri.
        phone.run("key BUTTON_A");
        phone.waitFor(1500);
        phone.run("dialog negative");
        assertEquals(Intent.ACTION_VIEW, phone.sent.get(1).getAction());
        assertEquals(Diagnostics.lastSavedUri, phone.sent.get(1).getData());
        // Two steps down move from Save Log past Version to Device, whose dialog is titled This
        // device.
        phone.run("key DPAD_DOWN");
        phone.run("key DPAD_DOWN");
        assertTrue(phone.run("key BUTTON_A").contains("dialog: This device\n  Phone: "));
        phone.run("dialog positive");
        // Six steps down from Device reach Clear Log, the last Help row.
        for (int i = 0; i < 6; i++) phone.run("key DPAD_DOWN");
        Diagnostics.markStopped(Fixtures.app());                              // the run marker stays
        assertTrue(phone.run("key BUTTON_A").contains("toast: Logs cleared"));
        assertEquals(List.of("run_state.txt"), Arrays.asList(Diagnostics.dir(Fixtures.app()).list()));
    }

    @Test
    public void anUncaughtJavaErrorIsRecorded() throws Exception {
        // Saves the previous default handler, so the finally block can put it back for later
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Cleared first, so installJavaCrashHandler starts with no default handler in place.
            Thread.setDefaultUncaughtExceptionHandler(null);
            Diagnostics.installJavaCrashHandler(Fixtures.app());
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "Worker");
            t.start();
            // join returns after the thread has died, by which time the uncaught handler has run.
            t.join();
            String crash = Diagnostics.readText(new File(Diagnostics.dir(Fixtures.app()), "java_crash.txt"), 2000);
            // The record names the thread first, then the exception class and its message.
            assertTrue(crash.contains(" thread Worker\njava.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
