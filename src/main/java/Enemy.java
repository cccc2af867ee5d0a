import game.action.Animation;
import javax.microedition.lcdui.Graphics;

/**
 * An enemy of one of the kinds that GameCanvas.loadEnemy loads: 1 soldier, 2 flamethrower, 3
 * missile trooper, 4 gun, 5 helicopter, 6 artillery, 7 tank, 8 jeep, 9 motorbike, 10 heavy tank,
 * 11 missile launcher, 13 and 14 planes, 15 fighter. Soldiers, jeep and motorbike come up or
 * down the stage towards the hero, tanks and the helicopter cross the view to and fro, guns
 * stand, and planes fly down the stage firing ahead. Each fires at the hero when it has reloaded
 * and he is within 160 across and up or down, and dies in a Blast.
 */
public class Enemy extends Actor {
    // By kind, 0 and 12 unused. MOVE: 0 stands, 1 comes within 96 of the hero's line, 2 crosses
    // the view, 3 flies down.
    private static final int[] HEALTH = {0, 1, 2, 2, 6, 8, 8, 10, 6, 3, 14, 8, 0, 4, 6, 5};
    private static final int[] SPEED = {0, 1, 1, 1, 0, 2, 0, 1, 3, 4, 1, 0, 0, 3, 2, 5};
    private static final int[] MOVE = {0, 1, 1, 1, 0, 2, 0, 2, 1, 1, 2, 0, 0, 3, 3, 3};
    private static final int[] SHOT = {0, 0, 1, 2, 5, 10, 3, 5, 0, 0, 3, 10, 0, 6, 6, 6};
    private static final int[] RELOAD = {0, 50, 40, 60, 50, 40, 60, 50, 40, 40, 60, 60, 0, 30, 30, 25};
    private static final int[] WIDTH = {0, 20, 20, 20, 32, 48, 36, 40, 32, 16, 44, 40, 0, 48, 56, 48};
    private static final int[] HEIGHT = {0, 25, 25, 25, 32, 40, 36, 44, 44, 32, 48, 44, 0, 40, 48, 44};

    protected GameCanvas canvas;
    protected int kind;
    protected int team;
    protected int move;
    private Animation sprite;
    private int reload;
    private int direction;

    public Enemy(GameCanvas canvas, int kind, int x, int y) {
        this.canvas = canvas;
        this.kind = kind;
        this.x = x;
        this.y = y;
        team = 1;
        move = MOVE[kind];
        health = HEALTH[kind];
        width = WIDTH[kind];
        height = HEIGHT[kind];
        reload = RELOAD[kind];
        direction = 1;
        release();
    }

    /**
     * Loads the kind's animation again if it was dropped and takes it.
     */
    public final void release() {
        canvas.loadEnemy(kind);
        switch (kind) {
            case 1:
                sprite = canvas.normalEnemy;
                break;
            case 2:
                sprite = canvas.fireEnemy;
                break;
            case 3:
                sprite = canvas.missileEnemy;
                break;
            case 4:
                sprite = canvas.artillery1Enemy;
                break;
            case 5:
                sprite = canvas.flyEnemy;
                break;
            case 6:
                sprite = canvas.artilleryEnemy;
                break;
            case 7:
                sprite = canvas.tank1Enemy;
                break;
            case 8:
                sprite = canvas.jeepEnemy;
                break;
            case 9:
                sprite = canvas.motoEnemy;
                break;
            case 10:
                sprite = canvas.tank2Enemy;
                break;
            case 11:
                sprite = canvas.missilesEnemy;
                break;
            case 13:
                sprite = canvas.plane1Enemy;
                break;
            case 14:
                sprite = canvas.plane2Enemy;
                break;
            case 15:
                sprite = canvas.migEnemy;
                break;
        }
    }

    public final void render(Graphics g) {
        sprite.render(0, g, x - canvas.stageMap.x, y - canvas.stageMap.y);
    }

    public final void update() {
        if (health <= 0) {
            die();
            return;
        }
        sprite.advance(0, -1);
        Player2 hero = canvas.hero;
        int viewX = x - canvas.stageMap.x;
        switch (move) {
            case 1:
                if (Math.abs(hero.y - y) > 96) {
                    y += hero.y < y ? -SPEED[kind] : SPEED[kind];
                }
                break;
            case 2:
                if (viewX < 24) {
                    direction = 1;
                } else if (viewX > 216) {
                    direction = -1;
                }
                x += direction * SPEED[kind];
                break;
            case 3:
                y += SPEED[kind];
                break;
        }
        if (--reload <= 0 && Math.abs(hero.x - x) < 160 && Math.abs(hero.y - y) < 160) {
            reload = RELOAD[kind];
            fire(move == 3 ? 1 : aim());
        }
    }

    /**
     * The one of the eight bullet directions nearest the line to the hero's middle.
     */
    private int aim() {
        Player2 hero = canvas.hero;
        int dx = hero.x - x;
        int dy = hero.y - hero.height / 2 - (y - height / 2);
        if (Math.abs(dx) > 2 * Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        int down = dy < 0 ? 0 : 1;
        if (Math.abs(dy) > 2 * Math.abs(dx)) {
            return down;
        }
        return (dx < 0 ? 4 : 6) + down;
    }

    protected void fire(int action) {
        canvas.bullets.addElement(new Bullet(canvas, SHOT[kind], team, x, y - height / 2, action));
    }

    protected void die() {
        canvas.explosions.addElement(new Blast(canvas, 0, x, y - height / 2, team));
        canvas.activeObjects.removeElement(this);
    }
}
