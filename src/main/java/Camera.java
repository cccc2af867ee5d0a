import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The stage and the 240x320 view on it: x and y are the view's top-left corner in the world.
 * setStage builds stage 1-9 (level + 1) from the tables below and puts the view at its bottom,
 * where the hero enters. The ground is one colour, with rectangles of a second colour (walls,
 * water, verges) that stop the hero.
 */
public final class Camera {
    // By stage: world width and height, ground colour, colour of the ground that blocks.
    private static final int[][] STAGES = {
        {320, 960, 0x5a5a48, 0x303030}, {320, 1280, 0x6b5a3a, 0x4a3a22}, {320, 1280, 0x707070, 0x505050},
        {320, 1280, 0x5a6a4a, 0x3a4a2a}, {320, 1600, 0x2a4a7a, 0x2a4a7a}, {320, 1600, 0x606060, 0x3a5a2a},
        {320, 1440, 0x3a5a2a, 0x2a4a6a}, {320, 1600, 0x2a4a7a, 0x2a4a7a}, {320, 1600, 0x5a4a3a, 0x2a2a2a}};

    // By stage: x, y, width and height of each rectangle of blocking ground.
    private static final int[][] BLOCKS = {
        {0, 700, 170, 40, 150, 380, 170, 40}, {}, {}, {}, {}, {0, 0, 40, 1600, 280, 0, 40, 1600},
        {0, 900, 200, 40, 120, 500, 200, 40}, {}, {}};

    // By stage: list (0 tiles, 1 scenery, 2 obstacle, 3 enemy), image group or enemy kind, image
    // index, x and y of each object.
    private static final int[][] OBJECTS = {
        {2, 1, 0, 40, 860, 2, 7, 0, 240, 820, 2, 8, 0, 220, 560, 2, 1, 1, 270, 620, 2, 5, 0, 40, 520,
            3, 1, 0, 250, 480, 2, 1, 2, 260, 260, 3, 1, 0, 80, 300, 3, 1, 0, 200, 120},
        {2, 7, 0, 60, 1100, 2, 7, 0, 260, 1000, 2, 17, 0, 70, 880, 2, 12, 0, 250, 760, 2, 5, 0, 40, 700,
            2, 5, 1, 280, 650, 2, 3, 0, 270, 520, 2, 8, 0, 160, 800, 2, 8, 0, 60, 400, 3, 1, 0, 100, 1000,
            3, 1, 0, 240, 900, 3, 2, 0, 160, 700, 3, 3, 0, 60, 560, 3, 4, 0, 250, 420, 3, 1, 0, 160, 300,
            3, 2, 0, 80, 200},
        {2, 2, 0, 40, 1050, 2, 2, 1, 280, 900, 2, 2, 2, 40, 650, 2, 2, 0, 280, 400, 2, 16, 0, 190, 760,
            2, 16, 1, 100, 500, 2, 16, 2, 260, 200, 2, 3, 2, 60, 300, 2, 5, 0, 250, 600, 2, 8, 0, 170, 950,
            3, 1, 0, 210, 1000, 3, 2, 0, 100, 850, 3, 8, 0, 160, 650, 3, 1, 0, 60, 550, 3, 9, 0, 200, 350,
            3, 2, 0, 150, 150},
        {0, 50, 0, 160, 700, 1, 13, 0, 60, 140, 2, 14, 0, 80, 620, 2, 14, 0, 240, 580, 2, 1, 0, 50, 1000,
            2, 1, 1, 270, 950, 2, 7, 1, 210, 850, 2, 5, 1, 40, 800, 2, 8, 0, 170, 1050, 3, 1, 0, 220, 1100,
            3, 3, 0, 80, 900, 3, 6, 0, 250, 780, 3, 7, 0, 160, 450, 3, 11, 0, 60, 300, 3, 1, 0, 240, 250},
        {0, 51, 0, 80, 1600, 0, 51, 0, 260, 200, 1, 52, 0, 220, 1200, 1, 52, 0, 70, 700, 1, 53, 0, 60, 1000,
            1, 54, 0, 240, 600, 1, 53, 0, 120, 300, 2, 8, 0, 200, 1300, 3, 13, 0, 80, 1200, 3, 13, 0, 240, 1000,
            3, 5, 0, 160, 850, 3, 14, 0, 100, 600, 3, 15, 0, 220, 400, 3, 13, 0, 60, 250},
        {1, 4, 0, 20, 1400, 1, 4, 1, 300, 1100, 1, 4, 0, 20, 700, 1, 4, 1, 300, 300, 2, 16, 0, 200, 1300,
            2, 16, 1, 100, 1000, 2, 3, 1, 220, 800, 2, 11, 0, 120, 600, 2, 16, 2, 200, 350, 2, 8, 0, 240, 1150,
            3, 8, 0, 160, 1200, 3, 9, 0, 80, 1050, 3, 7, 0, 200, 750, 3, 3, 0, 100, 500, 3, 8, 0, 220, 300,
            3, 9, 0, 140, 150},
        {2, 15, 0, 40, 1300, 2, 15, 0, 280, 1200, 2, 15, 0, 60, 1050, 2, 15, 0, 260, 700, 2, 15, 0, 40, 620,
            2, 4, 0, 200, 1360, 2, 10, 0, 280, 300, 2, 11, 0, 100, 400, 2, 8, 0, 250, 1000, 3, 1, 0, 200, 1250,
            3, 2, 0, 80, 1150, 3, 3, 0, 260, 850, 3, 4, 0, 60, 750, 3, 5, 0, 160, 450, 3, 1, 0, 250, 250,
            3, 2, 0, 80, 200},
        {0, 51, 0, 240, 900, 0, 51, 0, 60, 400, 1, 53, 0, 200, 1400, 1, 54, 0, 80, 800, 1, 53, 0, 220, 200,
            2, 8, 0, 60, 1000, 3, 14, 0, 200, 1300, 3, 15, 0, 80, 1100, 3, 13, 0, 240, 900, 3, 5, 0, 120, 700,
            3, 15, 0, 200, 450, 3, 14, 0, 80, 250},
        {2, 12, 0, 250, 1400, 2, 17, 0, 50, 1300, 2, 7, 0, 260, 1150, 2, 5, 0, 200, 1000, 1, 9, 0, 40, 900,
            2, 10, 0, 280, 850, 2, 1, 2, 60, 700, 2, 1, 0, 250, 550, 2, 8, 0, 160, 800, 2, 5, 1, 40, 450,
            2, 7, 1, 220, 300, 3, 11, 0, 40, 1100, 3, 6, 0, 260, 950, 3, 1, 0, 100, 750, 3, 2, 0, 220, 650,
            3, 3, 0, 80, 400, 3, 10, 0, 200, 250}};

    private GameCanvas canvas;
    public int x;
    public int y;
    public int worldWidth;
    public int worldHeight;
    private int ground;
    private int wall;
    private int[] blocks;

    public Camera(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Obstacles and enemies go into offscreenObjects, from where updateActiveList brings them in
     * as the view comes near.
     */
    public final void setStage(int stage) {
        int[] header = STAGES[stage - 1];
        worldWidth = header[0];
        worldHeight = header[1];
        ground = header[2];
        wall = header[3];
        blocks = BLOCKS[stage - 1];
        x = 0;
        y = worldHeight - 320;
        Vector[] lists = {canvas.tiles, canvas.scenery, canvas.offscreenObjects};
        int[] objects = OBJECTS[stage - 1];
        for (int i = 0; i < objects.length; i += 5) {
            if (objects[i] == 3) {
                canvas.offscreenObjects.addElement(new Enemy(canvas, objects[i + 1], objects[i + 3], objects[i + 4]));
            } else {
                lists[objects[i]].addElement(new Obstacle(canvas, objects[i + 1], objects[i + 2], objects[i + 3], objects[i + 4]));
            }
        }
    }

    public final void clear() {
        blocks = null;
    }

    public final void render(Graphics g) {
        g.setColor(ground);
        g.fillRect(0, 0, 240, 320);
        g.setColor(wall);
        for (int i = 0; i < blocks.length; i += 4) {
            g.fillRect(blocks[i] - x, blocks[i + 1] - y, blocks[i + 2], blocks[i + 3]);
        }
    }

    public final boolean isBlocked(int px, int py) {
        for (int i = 0; i < blocks.length; i += 4) {
            if (px >= blocks[i] && px < blocks[i] + blocks[i + 2] && py >= blocks[i + 1] && py < blocks[i + 1] + blocks[i + 3]) {
                return true;
            }
        }
        return false;
    }
}
