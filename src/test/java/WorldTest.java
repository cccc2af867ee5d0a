/*
 * Plays level 0 from a new game on the shared MIDlet: the start position, eight-way walking and
 * scrolling, collisions, draw order, pause, leaving to the menu and coming back, and the level's
 * dialogs, then the vehicle modes of later levels. The tests run in name order, each continuing
 * the world the last one left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world and moving through it; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @Test
    public void aNewGameShowsTheTitleThenLevelZeroWithItsDialog() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        Phone.choose(1);
        Phone.waitFor(20);
        // Here the first menu entry leads straight to the level 0 title.
        assertEquals(0, Phone.level());
        Phone.press(Phone.FIVE);
        Phone.waitFor(30);
        assertTrue(canvas.showingDialog);
        assertEquals(0, Phone.get("dialogIndex"));
        // Dialog pages are counted in menuPage, and the last page is lastTextIndex, so that index
        // + 1 presses close the dialog.
        int pages = ((Integer) Phone.get("lastTextIndex")).intValue() + 1;
        assertTrue(pages > 1);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.get("menuPage"));
        for (int i = 1; i < pages; i++) {
            assertTrue(canvas.showingDialog);
            Phone.press(Phone.SELECT);
        }
        assertFalse(canvas.showingDialog);
        assertTrue(canvas.activeObjects.contains(canvas.hero));
        // The hero starts at x 112, 16 above the world's bottom edge, with the 320-high view
        // showing the bottom of the world.
        assertEquals(112, canvas.hero.x);
        assertEquals(canvas.stageMap.worldHeight - 16, canvas.hero.y);
        assertEquals(canvas.stageMap.worldHeight - 320, canvas.stageMap.y);
    }

    @Test
    public void bWalkingEightWaysWithTheViewFollowing() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // Each row holds a key and the expected signs of the x and y change. The arrows and 2, 8,
        // 4, 6 (codes 50, 56, 52, 54) move straight; 1, 3, 7, 9 move diagonally. Resetting to 160,
        // 880 keeps each move too short to scroll vertically.
        int[][] ways = {{Phone.RIGHT, 1, 0}, {Phone.UP, 0, -1}, {Phone.LEFT, -1, 0}, {Phone.DOWN, 0, 1},
            {56, 0, 1}, {50, 0, -1}, {54, 1, 0}, {52, -1, 0}, {49, -1, -1}, {51, 1, -1}, {55, -1, 1}, {57, 1, 1}};
        for (int i = 0; i < ways.length; i++) {
            hero.x = 160;
            hero.y = 880;
            int viewY = canvas.stageMap.y;
            Phone.hold(ways[i][0], 3);
            assertEquals("key " + ways[i][0], ways[i][1], Integer.signum(hero.x - 160));
            assertEquals("key " + ways[i][0], ways[i][2], Integer.signum(hero.y - 880));
            assertEquals(viewY, canvas.stageMap.y);
        }
        int viewX = canvas.stageMap.x;
        Phone.hold(Phone.RIGHT, 8);
        assertTrue(canvas.stageMap.x > viewX);
        // Starting 140 below the view top, walking up scrolls the view and leaves the hero 128
        // below it.
        hero.y = canvas.stageMap.y + 140;
        int viewY = canvas.stageMap.y;
        Phone.hold(Phone.UP, 6);
        assertTrue(canvas.stageMap.y < viewY);
        assertEquals(128, hero.y - canvas.stageMap.y);
    }

    @Test
    public void cGroundAndObstaclesStopTheHero() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // The wall of level 0 spans x 0-170 and y 700-740.
        hero.x = 100;
        hero.y = 790;
        Phone.hold(Phone.UP, 8);
        assertTrue(hero.y < 790 && hero.y - hero.height >= 740);
        // The room at x 40 stands on y 860 and is 80 wide.
        hero.x = 100;
        hero.y = 850;
        Phone.hold(Phone.LEFT, 8);
        assertTrue(hero.x < 100 && hero.x - hero.width / 2 >= 80);
    }

    @Test
    public void dNearerActorsDrawOverFartherOnes() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // The right soft key pauses (state 70) before two enemies are added at the front of the
        // list.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(70, canvas.screenState);
        Enemy nearer = new Enemy(canvas, 1, hero.x + 30, hero.y + 20);
        Enemy farther = new Enemy(canvas, 1, hero.x - 30, hero.y - 20);
        canvas.activeObjects.insertElementAt(farther, 0);
        canvas.activeObjects.insertElementAt(nearer, 0);
        // sortActive orders actors by ascending y, so actors lower on the screen come later in the
        // list and are drawn later.
        Phone.invoke("sortActive");
        assertTrue(canvas.activeObjects.indexOf(farther) < canvas.activeObjects.indexOf(hero));
        assertTrue(canvas.activeObjects.indexOf(hero) < canvas.activeObjects.indexOf(nearer));
        for (int i = 0; i + 1 < canvas.activeObjects.size(); i++) {
            assertTrue(((Actor) canvas.activeObjects.elementAt(i)).y <= ((Actor) canvas.activeObjects.elementAt(i + 1)).y);
        }
        canvas.activeObjects.removeElement(nearer);
        canvas.activeObjects.removeElement(farther);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, canvas.screenState);
    }

    @Test
    public void ePauseAndTheMenuContinueTheSameWorld() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        Phone.press(Phone.SOFT_RIGHT);
        int x = hero.x;
        // While paused, a held LEFT does not move the hero.
        canvas.keyPressed(Phone.LEFT);
        Phone.hold(Phone.UP, 3);
        canvas.keyReleased(Phone.LEFT);
        assertEquals(x, hero.x);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, canvas.screenState);
        Camera world = canvas.stageMap;
        int y = hero.y;
        int objects = canvas.offscreenObjects.size() + canvas.activeObjects.size();
        // Leaving to the menu drops the room and enemy images and puts the cursor on entry 0.
        // Selecting it resumes the same Camera, hero position and actor count, with the images
        // loaded again.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(60);
        assertNull(canvas.roomImages);
        assertNull(canvas.normalEnemy);
        assertEquals(0, canvas.menuIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor(30);
        assertSame(world, canvas.stageMap);
        assertEquals(y, hero.y);
        assertEquals(objects, canvas.offscreenObjects.size() + canvas.activeObjects.size());
        assertNotNull(canvas.roomImages);
        assertNotNull(canvas.normalEnemy);
    }

    @Test
    public void fLevelZeroDialogsThenItsStoryThenLevelOne() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        int[][] places = {{200, 716}, {200, 620}, {100, 396}, {100, 156}};
        // Each place trips the next of dialogs 1 to 4, so the order matters; the story then leads
        // to the level 1 title.
        for (int i = 0; i < places.length; i++) {
            hero.x = places[i][0];
            hero.y = places[i][1];
            Phone.waitUntil(() -> canvas.showingDialog, 5);
            assertEquals(i + 1, Phone.get("dialogIndex"));
            Phone.closeDialog();
        }
        Phone.readStory();
        Phone.waitFor(20);
        assertEquals(1, Phone.level());
    }

    @Test
    public void gDrivingAndFlyingMoveAndScrollAsWalking() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        // buy clears the purchase prompt first. Levels 4 and 7 put the hero in mode 2, and 5 and 8
        // in mode 1; in each, the hero moves up, the view scrolls and the hero moves right.
        Phone.buy();
        int[] levels = {4, 5, 7, 8};
        for (int i = 0; i < levels.length; i++) {
            Phone.playLevel(levels[i]);
            assertEquals(levels[i] == 4 || levels[i] == 7 ? 2 : 1, hero.mode);
            hero.y = canvas.stageMap.y + 140;
            int x = hero.x;
            int y = hero.y;
            int viewY = canvas.stageMap.y;
            Phone.hold(Phone.UP, 6);
            assertTrue(hero.y < y && canvas.stageMap.y < viewY);
            Phone.hold(Phone.RIGHT, 3);
            assertTrue(hero.x > x);
        }
    }
}
