/*
 * Runs a one-shot explosion effect. The constructor picks a damage value and one of the canvas's
 * boom animations from kind. Each update advances that animation. When it finishes, kinds above 1
 * damage every active actor that contains the blast point, and the blast then removes itself from
 * the canvas's explosions list.
 */
import game.action.Animation;
import javax.microedition.lcdui.Graphics;

public final class Blast {
    private GameCanvas world;
    private int kind;
    public int damage;
    public int x;
    public int y;
    public int team;
    private Animation sprite;

    public Blast(GameCanvas world, int kind, int x, int y, int team) {
        this.world = world;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.team = team;
        // Kinds 0 and 1 deal no damage, kinds 2 to 4 deal 5, and the kind also picks which boom
        // animation plays.
        switch (this.kind) {
            case 0:
                damage = 0;
                sprite = world.normalBoom;
                break;
            case 1:
                damage = 0;
                sprite = world.oilBoom;
                break;
            case 2:
                damage = 5;
                sprite = world.normalBoom;
                break;
            case 3:
                damage = 5;
                sprite = world.artilleryBoom;
                break;
            case 4:
                damage = 5;
                sprite = world.oilBoom;
                break;
        }
    }

    public final void render(Graphics g) {
        // Converts world coordinates to screen coordinates by subtracting the map's scroll offset.
        int drawX = x - world.stageMap.x;
        int drawY = y - world.stageMap.y;
        sprite.render(0, g, drawX, drawY);
    }

    public final void update() {
        sprite.advance(0, 1);
        if (sprite.isFinished(0)) {
            // Kinds 0 and 1 are only visual, so they never reach the damage pass.
            if (kind > 1) {
                hitTargets();
            }
            remove();
        }
    }

    private void remove() {
        world.explosions.removeElement(this);
    }

    private void hitTargets() {
        for (int i = 0; i < world.activeObjects.size(); i++) {
            Actor actor = (Actor) world.activeObjects.elementAt(i);
            // Team 0 blasts spare the player, and team 2 blasts spare a Boss.
            if (actor instanceof Player2 && team == 0) {
                continue;
            }
            if (actor instanceof Boss && team == 2) {
                continue;
            }
            if (actor.containsPoint(x, y)) {
                actor.health -= damage;
            }
        }
    }
}
