/*
 * Walks the screens before play on the shared MIDlet: cover, loading, main menu, help, options and
 * quit. Quit sorts last by name, so the MIDlet is ended only after the other tests here have run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens before play; the methods run in name order, quitting last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void coverLoadingThenMenuWithWrappingCursor() throws Exception {
        GameCanvas canvas = Phone.start();
        // The cover is state 5 on the device's 240 by 320 screen; RIGHT starts loading (state 10),
        // and the menu (60) then opens on entry 1.
        assertEquals(5, canvas.screenState);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        Phone.press(Phone.RIGHT);
        assertEquals(10, canvas.screenState);
        Phone.waitFor(60);
        assertEquals(1, canvas.menuIndex);
        // The cursor wraps both ways between entries 1 and 4.
        Phone.press(Phone.UP);
        assertEquals(4, canvas.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(2, canvas.menuIndex);
    }

    @Test
    public void helpTextWrapsToPagesPagedBothWays() throws Exception {
        Phone.toMenu();
        Phone.choose(3);
        assertEquals(2, Phone.get("menuMode"));
        String[] lines = (String[]) Phone.get("textLines");
        Font font = Phone.canvas.font;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 180);
        }
        int last = ((Integer) Phone.get("lastPageIndex")).intValue();
        // Pages hold 6 lines; for example, 14 lines give last page 2, since 12 < 14 <= 18. UP on
        // page 0 wraps to the last page, and the right soft key returns to the menu with the page
        // reset.
        assertTrue(lines.length > 6 && last * 6 < lines.length && (last + 1) * 6 >= lines.length);
        Phone.press(Phone.UP);
        assertEquals(last, Phone.get("menuPage"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("menuPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(0, Phone.get("menuPage"));
    }

    @Test
    public void optionsSwitchTheSoundAndConfirmReturns() throws Exception {
        Phone.toMenu();
        Phone.choose(2);
        assertEquals(1, Phone.get("menuMode"));
        // LEFT turns the music off and RIGHT turns it on; SELECT confirms and returns to the menu.
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        Phone.press(Phone.LEFT);
        assertEquals(Boolean.FALSE, Phone.get("musicOn"));
        Phone.press(Phone.RIGHT);
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.get("menuMode"));
    }

    @Test
    public void quitEndsTheRunLoopAndTheMidlet() throws Exception {
        Phone.toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof GunMidlet);
        Phone.choose(4);
        // Quitting stops the run loop, which clears gameThread, and the emulator no longer reports
        // the same MIDlet.
        Phone.waitUntil(() -> Phone.get("gameThread") == null, 5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
