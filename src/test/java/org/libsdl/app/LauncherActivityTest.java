package org.libsdl.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startsOnTheMenuAndPlayWithoutAGameOffersGameFiles() throws Exception {
        Phone phone = new Phone();
        assertTrue(Fixtures.screen(phone.launch()) instanceof MenuView);
        assertTrue(phone.run("key BUTTON_A").contains("dialog: No game file yet"));
        phone.run("dialog positive");
        assertTrue(Fixtures.screen(phone.top()) instanceof FilesView);
    }
}
