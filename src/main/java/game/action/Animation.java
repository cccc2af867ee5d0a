package game.action;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one sprite sheet, read from a .bin file: an int length and that many bytes of PNG
 * sheet, a byte count of actions, and for each action a byte count of frames, each six shorts:
 * the region x, y, width and height in the sheet, and where it is drawn from the given point.
 * Each action keeps its own current frame.
 */
public final class Animation {
    private Image sheet;
    private short[][] frames;
    private int[] current;
    private boolean[] finished;

    public Animation(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            sheet = Image.createImage(png, 0, png.length);
            frames = new short[in.readByte()][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[in.readByte() * 6];
                for (int i = 0; i < frames[a].length; i++) {
                    frames[a][i] = in.readShort();
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        current = new int[frames.length];
        finished = new boolean[frames.length];
    }

    public final void render(int action, Graphics g, int x, int y) {
        short[] f = frames[action];
        int i = current[action] * 6;
        g.drawRegion(sheet, f[i], f[i + 1], f[i + 2], f[i + 3], 0, x + f[i + 4], y + f[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With 1 the action steps once through its frames and then stays finished on the last; the
     * next step starts it over. With -1 it loops.
     */
    public final void advance(int action, int step) {
        int count = frames[action].length / 6;
        if (step < 0) {
            current[action] = (current[action] + 1) % count;
            finished[action] = false;
        } else if (finished[action]) {
            current[action] = 0;
            finished[action] = false;
        } else if (current[action] + 1 < count) {
            current[action]++;
        } else {
            finished[action] = true;
        }
    }

    public final boolean isFinished(int action) {
        return finished[action];
    }
}
