import game.action.Animation;
import javax.microedition.lcdui.Graphics;

/**
 * A shot in world.bullets. action is its direction: 0 up, 1 down, 2 left, 3 right, 4 up-left,
 * 5 down-left, 6 up-right, 7 down-right. Team 0 is the hero's and hits enemies, bosses and
 * obstacles; the hero takes the hits of teams 1 and 2 himself (Player2.update). A kind with a
 * range lands when it runs out: the artillery shell (3) and the grenade (4) in a heavy Blast, the
 * flame (1) and the air strike (9) without one. A shot that leaves the view is gone.
 */
public final class Bullet {
    // By kind: 0 rifle, 1 flame, 2 missile, 3 artillery shell, 4 grenade, 5 gun shell, 6 plane
    // gun, 7 ray, 8 car gun, 9 air strike, 10 rocket, 11 boss ball, 12 boss missile, 13-16 the
    // hero's gun by weaponType.
    private static final int[] SPEED = {6, 6, 8, 8, 8, 8, 12, 12, 12, 16, 8, 8, 8, 12, 12, 12, 12};
    private static final int[] DAMAGE = {1, 1, 1, 1, 0, 1, 1, 1, 2, 0, 1, 1, 1, 1, 1, 1, 4};
    private static final int[] RANGE = {0, 18, 0, 12, 8, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] SIZE = {4, 12, 6, 8, 8, 6, 4, 6, 8, 12, 8, 8, 12, 4, 4, 4, 8};
    private static final int[] DX = {0, 0, -1, 1, -1, -1, 1, 1};
    private static final int[] DY = {-1, 1, 0, 0, -1, 1, -1, 1};

    private GameCanvas world;
    public int kind;
    public int team;
    public int damage;
    public int x;
    public int y;
    public int width;
    public int height;
    private int action;
    private int range;
    private boolean hit;
    private Animation sprite;
    private Animation recoil;

    public Bullet(GameCanvas world, int kind, int team, int x, int y, int action) {
        this.world = world;
        this.kind = kind;
        this.team = team;
        this.x = x;
        this.y = y;
        this.action = action;
        damage = DAMAGE[kind];
        range = RANGE[kind];
        width = SIZE[kind];
        height = SIZE[kind];
        switch (kind) {
            case 0:
            case 13:
            case 14:
            case 15:
                sprite = world.normalBullet;
                recoil = world.normalBulletRecoil;
                break;
            case 1:
                sprite = world.fireBullet;
                break;
            case 2:
                sprite = world.missileBullet;
                recoil = world.missileBulletRecoil;
                break;
            case 12:
                sprite = world.bigMissileBullet;
                recoil = world.missileBulletRecoil;
                break;
            case 3:
                sprite = world.artilleryBullet;
                break;
            case 4:
                sprite = world.bombBullet;
                break;
            case 5:
                sprite = world.artilleryBullet1;
                break;
            case 6:
                sprite = world.migBullet;
                recoil = world.migBulletRecoil;
                break;
            case 7:
                sprite = world.rayBullet;
                break;
            case 8:
            case 11:
                sprite = world.bigBullet;
                break;
            case 9:
                sprite = world.bigMissileBullet;
                break;
            default:
                sprite = world.missile1Bullet;
                recoil = world.missileBulletRecoil;
                break;
        }
    }

    public final void render(Graphics g) {
        sprite.render(0, g, x - world.stageMap.x, y - world.stageMap.y);
    }

    public final void update() {
        if (hit) {
            sprite.advance(0, 1);
            if (sprite.isFinished(0)) {
                world.bullets.removeElement(this);
            }
            return;
        }
        sprite.advance(0, -1);
        x += DX[action] * SPEED[kind];
        y += DY[action] * SPEED[kind];
        if (range > 0 && --range == 0) {
            if (kind == 3 || kind == 4) {
                world.explosions.addElement(new Blast(world, 3, x, y, team));
                world.shakeStep = 8;
            }
            world.bullets.removeElement(this);
            return;
        }
        int viewX = x - world.stageMap.x;
        int viewY = y - world.stageMap.y;
        if (viewX < -16 || viewX > 256 || viewY < -16 || viewY > 336) {
            world.bullets.removeElement(this);
            return;
        }
        if (team != 0 || damage == 0) {
            return;
        }
        for (int i = 0; i < world.activeObjects.size(); i++) {
            Actor actor = (Actor) world.activeObjects.elementAt(i);
            if (!(actor instanceof Player2) && actor.overlaps(x - width / 2, y + height / 2, width, height)) {
                actor.health -= damage;
                remove();
                return;
            }
        }
    }

    /**
     * Ends the shot. A kind with a hit mark stays to show it first, as a harmless shot of the
     * hero's team, so that the hero no longer takes it.
     */
    public final void remove() {
        if (recoil == null || hit) {
            world.bullets.removeElement(this);
            return;
        }
        hit = true;
        team = 0;
        damage = 0;
        sprite = recoil;
    }
}
