/*
 * Drives the game through Phone and checks fighting by watching the canvas lists: bullets,
 * activeObjects, scenery and explosions. Only the first test starts the phone and a new game. Each
 * later test works on the hero and canvas the earlier ones left, so none can run alone. Enemies
 * and obstacles are added straight to activeObjects, where Bullet.update looks for targets.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting; the methods run in name order, the purchase coming late. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** Counts the shots of a kind and team in the air. */
    private static int shots(int kind, int team) {
        // A spent shot that shows a hit mark is switched to team 0, so an enemy rifle shot stops
        // counting under team 1 once it hits.
        int count = 0;
        for (int i = 0; i < Phone.canvas.bullets.size(); i++) {
            Bullet bullet = (Bullet) Phone.canvas.bullets.elementAt(i);
            if (bullet.kind == kind && bullet.team == team) {
                count++;
            }
        }
        return count;
    }

    private static Enemy enemyAt(int kind, int x, int y) {
        // The constructor loads the kind's art through release, so the enemy can be drawn as soon
        // as it is listed.
        Enemy enemy = new Enemy(Phone.canvas, kind, x, y);
        Phone.canvas.activeObjects.addElement(enemy);
        return enemy;
    }

    @Test
    public void aTheHerosShotsKillAnEnemy() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.closeDialog();
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        Phone.clearEnemies();
        Phone.hold(Phone.UP, 1);
        // Kind 4 stands still (MOVE 0) with 6 health, so it stays 100 above the hero in his line
        // of fire until six rifle hits of damage 1 each have landed.
        Enemy enemy = enemyAt(4, hero.x, hero.y - 100);
        Phone.press(Phone.FIVE);
        assertTrue(hero.shooting);
        Phone.waitUntil(() -> shots(13, 0) > 0, 2);
        // Enemy.update removes the enemy through die once its health is 0 or less.
        Phone.waitUntil(() -> !canvas.activeObjects.contains(enemy), 10);
        assertTrue(enemy.health <= 0);
        Phone.press(Phone.SELECT);
        assertFalse(hero.shooting);
        // Shots already fired keep flying up and are dropped once they pass 16 beyond the view's
        // edge.
        Phone.waitUntil(() -> shots(13, 0) == 0, 3);
    }

    @Test
    public void bOilBarrelsBurstAndLeaveABrokenBarrel() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // Group 5 starts with 3 health; when it bursts it becomes group 6 and moves to scenery.
        Obstacle oil = new Obstacle(canvas, 5, 0, hero.x, hero.y - 80);
        canvas.activeObjects.addElement(oil);
        Phone.press(Phone.FIVE);
        Phone.waitUntil(() -> canvas.scenery.contains(oil), 5);
        Phone.press(Phone.FIVE);
        assertFalse(canvas.activeObjects.contains(oil));
        // release reads the size again from the new picture, so the box now matches the broken
        // barrel.
        assertEquals(canvas.brokenOilImages[0].getHeight(), oil.height);
        assertTrue(canvas.explosions.size() > 0);
    }

    @Test
    public void cEnemiesFireBackAndAHitCostsALife() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        Phone.waitUntil(() -> hero.blinkTimer == 0, 5);
        // A soldier fires rifle shots (kind 0) after a 50-step reload while the hero is within 160
        // both ways.
        Enemy enemy = enemyAt(1, hero.x + 60, hero.y - 60);
        Phone.waitUntil(() -> shots(0, 1) > 0, 8);
        Phone.waitUntil(() -> hero.lives == 2, 10);
        canvas.activeObjects.removeElement(enemy);
        assertTrue(hero.blinkTimer > 0);
        assertEquals(1, hero.health);
        Phone.waitUntil(() -> hero.state == 0 && hero.inputEnabled, 2);
    }

    @Test
    public void dAGrenadeLandsAndItsBlastKillsWhatIsNear() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        Phone.hold(Phone.UP, 1);
        // The grenade leaves 20 above the feet and flies 64 up.
        Enemy near = enemyAt(1, hero.x, hero.y - 74);
        // The grenade has damage 0, so Bullet.update never hits with it directly; only its Blast
        // can, and this kind 4 keeps all 6 health because it stands 100 to the side.
        Enemy far = enemyAt(4, hero.x + 100, hero.y - 84);
        Phone.press(Phone.STAR);
        Phone.waitUntil(() -> shots(4, 0) > 0, 2);
        assertEquals(4, hero.bombs);
        Phone.waitUntil(() -> shots(4, 0) == 0, 3);
        // A landing artillery shell or grenade sets shakeStep to 8.
        assertTrue(canvas.shakeStep > 0);
        Phone.waitUntil(() -> !canvas.activeObjects.contains(near), 3);
        assertEquals(6, far.health);
        canvas.activeObjects.removeElement(far);
    }

    @Test
    public void eAPickupGivesAWeaponOrBombsAndChangesTheShots() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // A bag may give 5 bombs instead of a weapon, so new bags are placed 30 above the hero, up
        // to 20 times, until weaponType is set.
        for (int i = 0; i < 20 && hero.weaponType == 0; i++) {
            int bombs = hero.bombs;
            hero.x = 160;
            hero.y = 880;
            Obstacle bag = new Obstacle(canvas, 8, 0, 160, 850);
            canvas.activeObjects.addElement(bag);
            Phone.hold(Phone.UP, 3);
            assertFalse(canvas.activeObjects.contains(bag));
            assertTrue(hero.weaponType > 0 || hero.bombs == bombs + 5);
        }
        int weapon = hero.weaponType;
        assertEquals(weapon == 3 ? 5 : 50, hero.weaponTimer);
        canvas.bullets.removeAllElements();
        Phone.press(Phone.FIVE);
        // Bullet kinds 13 to 16 are the hero's gun by weaponType, so weapon 0 shoots kind 13.
        Phone.waitUntil(() -> shots(13 + weapon, 0) > 0, 2);
        Phone.press(Phone.FIVE);
        assertTrue(hero.weaponTimer < (weapon == 3 ? 5 : 50));
    }

    @Test
    public void fWithNoLivesLeftTheTrialPromptThenGivingUp() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        hero.lives = 1;
        Phone.waitUntil(() -> hero.blinkTimer == 0, 5);
        // A team 1 rifle shot starts 10 above the feet and moves down 6 a step into the hero's
        // body.
        canvas.bullets.addElement(new Bullet(canvas, 0, 1, hero.x, hero.y - 10, 1));
        Phone.waitUntil(() -> hero.state == 4, 5);
        Phone.waitUntil(() -> canvas.showingPurchase, 5);
        assertEquals(0, canvas.purchaseOption);
        Phone.giveUp();
    }

    @Test
    public void gShootingInAllThreeModesAndTheCarsGun() throws Exception {
        GameCanvas canvas = Phone.canvas;
        // The prompt left pending by the death comes back with the next level.
        Phone.playLevel(1);
        assertTrue(canvas.showingPurchase);
        Phone.buy();
        // Each pair is a level and the kind its shots should have; kind 8 is the car gun.
        int[][] levels = {{2, 13}, {4, 13}, {5, 8}};
        for (int i = 0; i < levels.length; i++) {
            Phone.playLevel(levels[i][0]);
            int kind = levels[i][1];
            Phone.press(Phone.SELECT);
            Phone.waitUntil(() -> shots(kind, 0) > 0, 2);
            Phone.press(Phone.FIVE);
            assertFalse(canvas.hero.shooting);
        }
    }

    @Test
    public void hAfterThePurchaseTheRevivePromptThenGameOver() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        hero.lives = 1;
        hero.health = 0;
        Phone.waitUntil(() -> canvas.showingPurchase, 10);
        assertEquals(2, canvas.purchaseOption);
        Phone.press(Phone.DOWN);
        assertEquals(3, canvas.purchaseOption);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(40);
        Phone.waitFor(60);
    }
}
