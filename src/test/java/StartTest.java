import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void coverThenMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertEquals(5, canvas.screenState);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        Phone.press(53);
        Phone.waitFor(60, 10);
        assertEquals(1, canvas.menuIndex);
    }
}
