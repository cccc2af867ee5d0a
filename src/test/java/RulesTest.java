/*
 * Checks two helpers on the running MIDlet: how an Animation counts its steps, and how wrapText
 * splits text at bars and at a width.
 */
import static org.junit.Assert.*;

import game.action.Animation;
import game.util.ResourceUtil;
import org.junit.Test;

/** The rules under the jobs: animation steps and text wrapping. */
public class RulesTest {

    @Test
    public void anActionStepsOnceThroughThenStartsOverWhileALoopNeverEnds() throws Exception {
        Phone.start();
        Animation boom = new Animation("/bullet/normalBoom.bin");
        // With a step of 1, action 0 finishes on the sixth call and starts over on the seventh;
        // with a step of -1 it never finishes in 20 calls.
        for (int i = 0; i < 5; i++) {
            boom.advance(0, 1);
            assertFalse(boom.isFinished(0));
        }
        boom.advance(0, 1);
        assertTrue(boom.isFinished(0));
        boom.advance(0, 1);
        assertFalse(boom.isFinished(0));
        for (int i = 0; i < 20; i++) {
            boom.advance(0, -1);
            assertFalse(boom.isFinished(0));
        }
    }

    @Test
    public void wrappingBreaksAtBarsAndWidthKeepingEveryCharacter() throws Exception {
        GameCanvas canvas = Phone.start();
        String text = TextTable.endings[0];
        String[] lines = ResourceUtil.wrapText(canvas.font, text, 128);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i].length() > 0 && canvas.font.stringWidth(lines[i]) <= 128);
            joined.append(lines[i]);
        }
        assertEquals(text.replace("|", ""), joined.toString());
        // Each bar starts a new line, so two bars in a row give three lines; a missing image gives
        // null, not an exception.
        assertEquals(3, ResourceUtil.wrapText(canvas.font, "a||b", 128).length);
        assertNull(ResourceUtil.loadImage("/missing.png"));
    }
}
