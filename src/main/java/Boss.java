/**
 * The enemy at the top of levels 1, 3, 6, 7 and 8: an Enemy of the level's kind with more health
 * than any enemy, crossing the view to and fro. Its shots are team 2, and each volley adds its
 * heavy shots down and down to both sides. Its death shakes the screen and carries the game on
 * through canvas.advanceStage.
 */
public final class Boss extends Enemy {
    // By level: the enemy kind and the heavy shot.
    private static final int[] KIND = {0, 7, 0, 10, 0, 0, 5, 15, 11};
    private static final int[] HEAVY = {0, 11, 0, 12, 0, 0, 7, 7, 12};

    private int heavy;

    public Boss(GameCanvas canvas, int level) {
        super(canvas, KIND[level], canvas.stageMap.x + 120, canvas.stageMap.y + 120);
        heavy = HEAVY[level];
        health = 60 + 10 * level;
        team = 2;
        move = 2;
    }

    protected final void fire(int action) {
        super.fire(action);
        canvas.bullets.addElement(new Bullet(canvas, heavy, team, x - width / 2, y, 5));
        canvas.bullets.addElement(new Bullet(canvas, heavy, team, x, y, 1));
        canvas.bullets.addElement(new Bullet(canvas, heavy, team, x + width / 2, y, 7));
    }

    protected final void die() {
        super.die();
        canvas.shakeStep = 8;
        canvas.advanceStage();
    }
}
