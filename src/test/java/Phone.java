import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GunMidlet once in this JVM under MicroEmulator, with the project's device, and drives
 * its GameCanvas with the handset's key codes as a player would.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int STAR = 42, FIVE = 53;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas canvas;

    /** Starts the MIDlet; the cover is then on the screen. */
    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "gun/device.xml", "GunMidlet"});
            waitUntil(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 10);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Holds the key for about the given number of game ticks. */
    static void hold(int key, int ticks) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ticks * 100L);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void waitUntil(Condition condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited " + seconds + " s", condition.holds());
    }

    static void waitFor(int state) throws Exception {
        waitUntil(() -> canvas.screenState == state, 15);
    }

    /** Reads a private field of the canvas. */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** Calls a private method of the canvas. */
    static void invoke(String name) throws Exception {
        java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(canvas);
    }

    static int level() throws Exception {
        return ((Integer) get("level")).intValue();
    }

    /** From the cover or a level, the main menu. */
    static void toMenu() throws Exception {
        start();
        if (canvas.screenState == 5) {
            press(FIVE);
        } else if (canvas.screenState != 60) {
            if (canvas.screenState != 30) {
                enterLevel();
            }
            closeDialog();
            press(SOFT_LEFT);
        }
        waitFor(60);
        waitUntil(() -> get("menuMode").equals(Integer.valueOf(0)), 5);
    }

    /** Picks a main menu entry and confirms it. */
    static void choose(int index) throws Exception {
        while (canvas.menuIndex != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Skips the level title and waits for play. */
    static void enterLevel() throws Exception {
        waitFor(20);
        press(FIVE);
        waitFor(30);
    }

    static void newGame() throws Exception {
        toMenu();
        choose(1);
        if (get("menuMode").equals(Integer.valueOf(3))) {
            press(SELECT);
        }
        enterLevel();
    }

    /** Saves the level as the game does, then opens it through the saved game. */
    static void playLevel(int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Gun", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(level);
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, 4);
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, 4);
        }
        store.closeRecordStore();
        toMenu();
        choose(1);
        press(DOWN);
        press(SELECT);
        enterLevel();
        closeDialog();
    }

    /** Pages through the dialog on the screen, unless the purchase prompt covers it. */
    static void closeDialog() throws Exception {
        waitUntil(() -> {
            if (canvas.showingDialog && !canvas.showingPurchase) {
                press(SELECT);
            }
            return !canvas.showingDialog || canvas.showingPurchase;
        }, 10);
    }

    /** Pages through the story text on the screen; its last page holds text. */
    static void readStory() throws Exception {
        waitFor(45);
        assertTrue(((Integer) get("lastPageIndex")).intValue() * 6 < ((String[]) get("textLines")).length);
        waitUntil(() -> {
            press(SELECT);
            return canvas.screenState != 45;
        }, 10);
    }

    /** Takes the enemies out of the level, so that reaching its top ends it. */
    static void clearEnemies() {
        for (int i = canvas.offscreenObjects.size() - 1; i >= 0; i--) {
            if (canvas.offscreenObjects.elementAt(i) instanceof Enemy) {
                canvas.offscreenObjects.removeElementAt(i);
            }
        }
        for (int i = canvas.activeObjects.size() - 1; i >= 0; i--) {
            if (canvas.activeObjects.elementAt(i) instanceof Enemy) {
                canvas.activeObjects.removeElementAt(i);
            }
        }
    }

    /** Puts the hero, and the view with him, at the top of the stage, where the level ends. */
    static void toTop() {
        clearEnemies();
        canvas.stageMap.y = 0;
        canvas.hero.y = 120;
    }

    /** Ends the level at its top and waits for the boss fight. */
    static void toBoss() throws Exception {
        toTop();
        waitUntil(() -> canvas.boss != null && canvas.screenState == 30, 10);
    }

    /** Plays level 1 to its boss and kills it: level 2 then opens under the purchase prompt. */
    static void beatLevelOne() throws Exception {
        playLevel(1);
        toBoss();
        canvas.boss.health = 0;
        enterLevel();
        waitUntil(() -> canvas.showingPurchase, 5);
    }

    /** Buys the game with a paid stand-in at the prompt on the screen, or at the one after level 1. */
    static void buy() throws Exception {
        if (!canvas.showingPurchase) {
            beatLevelOne();
        }
        ResourceLoader.setPaid(true);
        press(SELECT);
        waitUntil(() -> !canvas.showingPurchase && canvas.screenState == 30, 10);
        closeDialog();
    }

    /** Gives up the game at the first page of the purchase prompt and waits for the menu. */
    static void giveUp() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(1, canvas.purchaseOption);
        press(SOFT_LEFT);
        waitFor(60);
    }
}
