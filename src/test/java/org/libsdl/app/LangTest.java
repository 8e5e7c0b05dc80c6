package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangTest {
    @After public void english() { Lang.es = false; }

    @Test
    public void theCreditLineTurnsSpanish() throws Exception {
        java.lang.reflect.Field credit = MenuView.class.getDeclaredField("CREDIT_TEXT");
        credit.setAccessible(true);
        Lang.set(Fixtures.app(), 1);
        assertEquals("Port no oficial por Alex Sample y Robin Sample", Lang.t((String) credit.get(null)));
    }
}
