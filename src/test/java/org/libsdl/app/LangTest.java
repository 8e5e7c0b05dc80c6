/*
 * Checks Lang's Spanish translation. While English is chosen, Lang.t returns the text itself.
 * Otherwise it looks the text up whole, trimmed, by known message patterns and line by line.
 * Lang.es is static state, so english() sets it back after every test.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangTest {
    @After public void english() { Lang.es = false; }

    @Test
    public void theCreditLineTurnsSpanish() throws Exception {
        // The credit text is private to MenuView, so the test reads it by reflection.
        java.lang.reflect.Field credit = MenuView.class.getDeclaredField("CREDIT_TEXT");
        credit.setAccessible(true);
        // Language choice 1 turns Spanish on.
        Lang.set(Fixtures.app(), 1);
        assertEquals("Port no oficial por Alex Sample y Robin Sample", Lang.t((String) credit.get(null)));
    }

    @Test
    public void spanishComesFromTheTableTrimmedTextPatternsAndLineByLine() {
        String english = "Play";
        // With English chosen, the very same String object comes back.
        assertSame(english, Lang.t(english));
        Lang.es = true;
        assertEquals("Jugar", Lang.t("Play"));
        assertEquals("Aceptar", Lang.t("  OK "));
        assertEquals("Esta es la versión de Japón (GLMJ01). Solo se admite la versión de EE. UU. (GLME01).",
                Lang.t("This is the Japan version (GLMJ01). Only the USA version (GLME01) is supported."));
        assertEquals("Qué pasó: el motor del juego falló", Lang.t("What happened: the game engine crashed"));
        // A multi-line text is translated line by line, and blank lines, unknown lines and the
        // final newline are kept.
        assertEquals("Bienvenido\n\nnot in the table\n", Lang.t("Welcome\n\nnot in the table\n"));
        assertEquals("not in the table", Lang.t("not in the table"));
    }
}
