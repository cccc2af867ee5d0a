package game.util;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceUtil {

    /**
     * Breaks text into lines no wider than width in the given font. A '|' always starts a new
     * line and is not shown.
     */
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '|') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Gives null after printing the failure, so a missing picture leaves its slot empty.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
