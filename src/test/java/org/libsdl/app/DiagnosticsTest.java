package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void theFallbackUriOpensTheReport() throws Exception {
        Diagnostics.writeText(new File(Diagnostics.dir(Fixtures.app()), "report.txt"), "the report");
        Uri uri = Uri.parse("content://" + Fixtures.app().getPackageName() + ".reports/report.txt");
        try (InputStream in = Fixtures.app().getContentResolver().openInputStream(uri)) {
            assertEquals("the report", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", Fixtures.app().getContentResolver().getType(uri));
    }
}
