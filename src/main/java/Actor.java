import javax.microedition.lcdui.Graphics;

/**
 * Anything in the world lists: x is the horizontal centre and y the feet, so the body spans
 * x - width / 2..x + width / 2 and y - height..y.
 */
public abstract class Actor {
    public int x;
    public int y;
    public int width;
    public int height;
    public int health;
    public int state;
    public int frame;

    public abstract void render(Graphics g);

    public abstract void update();

    /**
     * Takes back the art dropped while the menu was open. Actors that keep their own art do
     * nothing.
     */
    public void release() {
    }

    /**
     * The point is treated as a 32x32 square against the body box, as Player2 does.
     */
    public boolean containsPoint(int px, int py) {
        return px + 16 > x - width / 2 && px - 16 < x + width / 2 && py + 16 > y - height && py - 16 < y;
    }

    /**
     * The box is given by its left edge, its bottom line, its width and its height. Boxes that
     * only touch do not overlap.
     */
    public final boolean overlaps(int left, int bottom, int w, int h) {
        return left < x + width / 2 && left + w > x - width / 2 && bottom - h < y && bottom > y - height;
    }
}
