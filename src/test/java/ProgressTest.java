/*
 * Plays levels 1 to 8 on the one MIDlet that Phone starts, checking how each level ends, the
 * purchase prompt over level 2 and the saved records. The tests run in name order, each on the
 * screen the last one left: b starts at the menu that giveUp reached, and the later levels rely on
 * the payment made in b.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bosses, the trial and the way through the levels; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    /**
     * Opening with false makes a store the game never created throw, which fails the test.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        return data;
    }

    /** Kills the boss of the level as the hero's shots would. */
    private static void beatBoss() throws Exception {
        Phone.toBoss();
        Phone.canvas.boss.health = 0;
    }

    /**
     * State 20 is the level title; the private level field says which level it introduces.
     */
    private static void nextTitle(int level) throws Exception {
        Phone.waitFor(20);
        assertEquals(level, Phone.level());
    }

    @Test
    public void aLevelOneBossThenLevelTwoUnderTheTrialPrompt() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.playLevel(1);
        Phone.toBoss();
        Phone.toMenu();
        // The replayed level must not keep the boss left over from the first run.
        Phone.playLevel(1);
        assertNull(canvas.boss);
        Player2 hero = canvas.hero;
        Phone.toBoss();
        Boss boss = canvas.boss;
        assertTrue(canvas.activeObjects.contains(boss));
        assertTrue(boss.health > 14);
        assertTrue(hero.y - canvas.stageMap.y > 0 && hero.y - canvas.stageMap.y <= 320);
        // With 1 health left and the boss on the hero's x, pressing 5 finishes it.
        boss.health = 1;
        boss.x = hero.x;
        Phone.press(Phone.FIVE);
        Phone.waitFor(10);
        nextTitle(2);
        Phone.enterLevel();
        assertTrue(canvas.showingPurchase);
        assertEquals(0, canvas.purchaseOption);
        // Unpaid, the request (state 90) returns to play with the prompt still up.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(90, canvas.screenState);
        Phone.waitFor(30);
        assertTrue(canvas.showingPurchase);
        Phone.giveUp();
    }

    @Test
    public void bThePaidPromptClosesAndGunsmsKeepsIt() throws Exception {
        GameCanvas canvas = Phone.canvas;
        // The save turns the first entry into a submenu (mode 3) with the cursor on 5; DOWN picks
        // the saved level 2.
        Phone.choose(1);
        assertEquals(3, Phone.get("menuMode"));
        assertEquals(5, canvas.menuIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.enterLevel();
        assertEquals(2, Phone.level());
        assertTrue(canvas.showingPurchase);
        ResourceLoader.setPaid(true);
        Phone.press(Phone.SELECT);
        assertEquals(90, canvas.screenState);
        Phone.waitUntil(() -> !canvas.showingPurchase && canvas.screenState == 30, 5);
        // Only a paid answer closes the prompt and writes the Gunsms record.
        assertArrayEquals(new byte[] {0, 2}, record("Gunsms"));
        Phone.closeDialog();
        int y = canvas.hero.y;
        Phone.hold(Phone.UP, 2);
        assertTrue(canvas.hero.y < y);
    }

    @Test
    public void cLevelsTwoAndFiveEndInTheWalkOffAndTheGameIsSaved() throws Exception {
        GameCanvas canvas = Phone.canvas;
        int[] levels = {2, 5};
        for (int i = 0; i < levels.length; i++) {
            Phone.playLevel(levels[i]);
            Phone.toTop();
            // Levels 2 and 5 end in a walk-off: state 6, input off, then the next title. The Gun
            // record then holds the next level as a big-endian int, so Continue after level 5
            // opens level 6.
            Phone.waitUntil(() -> canvas.hero.state == 6, 3);
            assertFalse(canvas.hero.inputEnabled);
            nextTitle(levels[i] + 1);
            assertEquals(levels[i] + 1, new DataInputStream(new ByteArrayInputStream(record("Gun"))).readInt());
        }
        Phone.toMenu();
        Phone.choose(1);
        assertEquals(3, Phone.get("menuMode"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        nextTitle(6);
    }

    @Test
    public void dLevelThreeBossTheAircraftAndItsControlsThenLevelFour() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Phone.playLevel(3);
        beatBoss();
        Phone.waitUntil(() -> canvas.showingMessage, 5);
        Phone.press(Phone.SELECT);
        assertEquals(2, canvas.hero.mode);
        // Level 3's boss message puts the hero in mode 2 and opens dialog 8; of the four moves,
        // only RIGHT brings dialog 9.
        assertEquals(8, Phone.get("dialogIndex"));
        Phone.closeDialog();
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT};
        for (int i = 0; i < keys.length; i++) {
            Phone.hold(keys[i], 1);
        }
        assertFalse(canvas.showingDialog);
        Phone.hold(Phone.RIGHT, 1);
        Phone.waitUntil(() -> canvas.showingDialog, 2);
        assertEquals(9, Phone.get("dialogIndex"));
        Phone.closeDialog();
        nextTitle(4);
        Phone.playLevel(3);
        // A replayed level 3 stays on dialog 7 while the hero moves.
        Phone.hold(Phone.UP, 2);
        assertEquals(7, Phone.get("dialogIndex"));
    }

    @Test
    public void eLevelFourEndsInItsStory() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Phone.playLevel(4);
        Phone.toTop();
        Phone.readStory();
        nextTitle(5);
    }

    @Test
    public void fLevelsSixAndSevenEndInTheirDialogs() throws Exception {
        GameCanvas canvas = Phone.canvas;
        for (int level = 6; level <= 7; level++) {
            Phone.playLevel(level);
            beatBoss();
            Phone.waitUntil(() -> canvas.showingDialog, 5);
            // The dialog is level + 6: 12 after level 6, 13 after level 7.
            assertEquals(level + 6, Phone.get("dialogIndex"));
            Phone.closeDialog();
            nextTitle(level + 1);
        }
    }

    @Test
    public void gLevelEightAirStrikeBossStoryAndTheWin() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Player2 hero = canvas.hero;
        Phone.playLevel(8);
        assertEquals(1, hero.mode);
        // From y 1216, 140 below the view top, six ticks up leave a kind 9 bullet in flight; mode
        // then returns to 0 with an explosion at the hero's spot.
        hero.y = 1216;
        canvas.stageMap.y = 1216 - 140;
        Phone.hold(Phone.UP, 6);
        assertEquals(1, hero.mode);
        boolean strike = false;
        for (int i = 0; i < canvas.bullets.size(); i++) {
            strike |= ((Bullet) canvas.bullets.elementAt(i)).kind == 9;
        }
        assertTrue(strike);
        Phone.waitUntil(() -> hero.mode == 0, 3);
        Blast blast = (Blast) canvas.explosions.lastElement();
        assertEquals(hero.x, blast.x);
        assertEquals(hero.y, blast.y);
        beatBoss();
        Phone.waitUntil(() -> canvas.showingDialog, 5);
        assertEquals(14, Phone.get("dialogIndex"));
        Phone.closeDialog();
        Phone.readStory();
        // After dialog 14 and the story, state 50 shows before the menu.
        Phone.waitFor(50);
        Phone.waitFor(60);
    }
}
