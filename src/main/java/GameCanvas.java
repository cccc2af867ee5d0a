/*
 * Runs the whole game on one Canvas. A background thread in run ticks about every 100 ms, and
 * screenState decides what each tick updates, what paint draws and how keyPressed reacts. Screen
 * changes that need resources go through state 10: run first frees what loadAction names, then
 * builds what loadTarget names, bumping loadFrame and repainting between steps so the loading text
 * keeps changing. In play, updateActiveList moves objects between offscreenObjects and
 * activeObjects by their distance from the camera, and activeObjects is re-sorted each tick for
 * drawing. checkStageProgress opens dialogs or ends the level based on the hero's position. The
 * reached level is stored in the "Gun" record store and two purchase bytes in "Gunsms".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import game.action.Animation;
import game.util.ResourceUtil;

/**
 * Implements Runnable so startThread can run the game loop on its own thread while the system
 * calls paint and the key handlers.
 */
public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Passed to each ResourceLoader; cleared in quit only after destroyApp returns normally.
	 */
	private GunMidlet midlet;
	/**
	 * Set by startThread and cleared in quit; the loop itself stops on stopRequested, not on this
	 * field.
	 */
	private Thread gameThread;
	/**
	 * Set only by the exit entry of the main menu; run checks it once per tick and then calls
	 * quit.
	 */
	private boolean stopRequested;

	// 5 cover, 10 loading, 20 level title, 30 in game, 40 game over,
	// 45 story text, 50 win, 60 menu, 70 paused, 90 purchase notice
	public int screenState;
	/**
	 * What run frees on entering state 10: 5 the cover, 30 the level, 45 the ending text and 60
	 * the menu; 40 only repaints, and 20 or 50 free nothing.
	 */
	private int loadAction;
	/**
	 * What run builds after the unload step. 35 is the boss stage inside the current level, and it
	 * also changes what unloadLevel frees and which track loadMusic picks.
	 */
	private int loadTarget;
	/**
	 * Zero-based level, 0 to 8 in play. Camera gets level + 1, and the value passes 8 only just
	 * before the win screen.
	 */
	private int level;
	/**
	 * Sub-screen of state 60: 0 the main list, 1 the sound option, 2 the help pages, 3 the choice
	 * between a new game and the saved level.
	 */
	private int menuMode;

	public final Font font;

	// bit mask of held keys, tested by isKeyHeld
	public int keyFlags;

	public Camera stageMap;
	public Player2 hero;

	public Boss boss;
	public Vector offscreenObjects;
	public Vector activeObjects;
	public Vector bullets;
	public Vector explosions;
	public Vector tiles;
	public Vector scenery;
	/**
	 * Scratch array used only inside sortActive and quickSort; it is null between sorts.
	 */
	private Actor[] sortBuffer;

	/**
	 * Wrapped lines shared by the help pages, the in-game dialog and the ending text, so only one
	 * of them can be open at a time; each user replaces or clears it.
	 */
	private String[] textLines;
	/**
	 * Last zero-based page of textLines at six lines per page, used by the help and ending
	 * screens.
	 */
	private int lastPageIndex;
	/**
	 * Font height plus two pixels of spacing between wrapped lines.
	 */
	private final int lineHeight;

	/**
	 * Read from the end backward as shakeStep counts down; the same value shifts both x and y.
	 */
	private final int[] shakeOffsets;
	/**
	 * Frames of shake left. Each in-game paint uses shakeOffsets[shakeStep - 1] and then
	 * decrements it, so a value of 8 gives eight shaken frames, ending with offsets[0].
	 */
	public int shakeStep;

	/**
	 * These four are set only while dialogIndex is 8; together they open dialog 9 on level 3.
	 */
	private boolean key1Pressed;
	private boolean key6Pressed;
	private boolean key2Pressed;
	private boolean key5Pressed;

	/**
	 * Last zero-based two-line page of the open dialog, set by openDialog.
	 */
	private int lastTextIndex;
	/**
	 * Index of the last dialog opened. It is reset to 0 for each new level and set by each
	 * openDialog, and checkStageProgress and keyPressed read it to tell which story step has been
	 * reached.
	 */
	private int dialogIndex;

	private Image coverImage;
	private Image dialogImage;
	/**
	 * Entry 0 is drawn at the origin behind the list, 1 behind each label, 2 at the cursor row and
	 * 3 behind the help text.
	 */
	private Image[] menuImages;
	/**
	 * Six images drawn by drawHud; entry 1 is a strip of 16-pixel bands picked by weapon type.
	 */
	private Image[] hudImages;
	/**
	 * These arrays stay null until loadImageGroup loads their group, and unloadImages sets them
	 * all back to null.
	 */
	public Image[] treeImages;      
	public Image[] truckImages;    
	public Image[] bagImages;      
	public Image[] planeImages;    
	public Image[] houseImages;     
	public Image[] oilImages;       
	public Image[] roomImages;      
	public Image[] brokenOilImages; 
	public Image[] sandImages;      
	public Image[] bombImages;      
	public Image[] deadTreeImages;  
	public Image[] stoneImages;     
	public Image[] railingImages;   
	public Image[] flyImages;       
	public Image[] greenTreeImages; 
	public Image[] carImages;       
	public Image[] fenceImages;     
	public Image[] airportImages;   
	public Image[] landImages;      
	public Image[] shipImages;      
	public Image[] cloud0Images;    
	public Image[] cloud1Images;    

	/**
	 * Built together by loadBullets on every loadLevel and dropped by unloadBullets; a boss-stage
	 * load keeps them.
	 */
	public Animation normalBullet;
	public Animation migBullet;
	public Animation bombBullet;
	public Animation missileBullet;
	public Animation artilleryBullet;
	public Animation artilleryBullet1;
	public Animation fireBullet;
	public Animation bigBullet;
	public Animation bigMissileBullet;
	public Animation missile1Bullet;
	public Animation rayBullet;
	public Animation normalBulletRecoil;
	public Animation migBulletRecoil;
	public Animation missileBulletRecoil;

	/**
	 * Loaded on demand by loadEnemy and kept until unloadEnemies, which runs on every level unload
	 * including the one before a boss stage.
	 */
	public Animation normalEnemy;
	public Animation migEnemy;
	public Animation tank1Enemy;
	public Animation missileEnemy;
	public Animation motoEnemy;
	public Animation artilleryEnemy;
	public Animation tank2Enemy;
	public Animation fireEnemy;
	public Animation jeepEnemy;
	public Animation flyEnemy;
	public Animation missilesEnemy;
	public Animation plane1Enemy;
	public Animation plane2Enemy;
	public Animation artillery1Enemy;

	/**
	 * Explosion animations, also created by loadBullets.
	 */
	public Animation normalBoom;
	public Animation oilBoom;
	public Animation artilleryBoom;

	/**
	 * Page counter shared by the help pages, the ending text and the dialog; each path that
	 * finishes a text sets it back to 0.
	 */
	private int menuPage;
	/**
	 * Cursor row: 0 to 4 in the main menu, where row 0 is reachable only while resuming, and 5 or
	 * 6 in menuMode 3.
	 */
	public int menuIndex;
	private Random random;
	/**
	 * Tick counter shared by several states: the cover, the title delay, the game-over and win
	 * delays, and in play the level 2 and 5 exit countdown and the level 8 scripted event.
	 */
	private int timer;
	/**
	 * Counts load steps. paint uses it modulo 4 for the loading text, and run resets it to 0 after
	 * each load.
	 */
	private int loadFrame;
	/**
	 * True when the player left a level for the menu with its objects kept. It adds the continue
	 * entry, and it makes loadLevel and unloadLevel keep the object lists and the camera.
	 */
	private boolean resuming;
	/**
	 * Sound option; toggled only in menuMode 1 and checked by playMusic, hideNotify and
	 * showNotify.
	 */
	private boolean musicOn;
	private Image rectImage;
	private Image selectImage;
	/**
	 * Single player for the level or boss track; created by loadMusic and closed by unloadLevel.
	 */
	private Player music;
	private RecordStore recordStore;
	/**
	 * Created fresh for each purchase request and read by the request thread through
	 * canvas.loader.
	 */
	ResourceLoader loader;
	/**
	 * Stored as byte 0 of the Gunsms record; a value of 1 makes loadLevel open the purchase panel
	 * at option 0.
	 */
	byte savedFlag;
	/**
	 * Stored as byte 1 of the Gunsms record. advanceStage raises the purchase flag while it is
	 * below 2, and each successful request raises it by one.
	 */
	byte savedProgress;
	/**
	 * When true, a running request thread stops before its next request and returns to play with
	 * the panel still shown.
	 */
	boolean loadCancelled;
	public Animation dialogAnim;

	/**
	 * Main menu labels by menuIndex; entry 0 is drawn only while resuming.
	 */
	private final String[] menuLabels;

	/**
	 * While showingDialog, showingMessage or showingPurchase is true, run skips all object updates
	 * and checkStageProgress, so the level is frozen.
	 */
	public boolean showingDialog;

	public boolean showingMessage;

	public boolean showingPurchase;

	/**
	 * Options 0 and 1 are the panel shown when savedFlag is set and its confirm page; 2 and 3 are
	 * the two selectable rows of the panel opened by showBuyDialog.
	 */
	public int purchaseOption;

	/**
	 * Leaves the canvas in state 5. loadCover and loadSettings run here, so the cover image and
	 * the stored purchase bytes are ready before startThread.
	 */
	public GameCanvas(GunMidlet midlet) {
		stopRequested = false;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		keyFlags = 0;
		offscreenObjects = new Vector();
		activeObjects = new Vector();
		bullets = new Vector();
		explosions = new Vector();
		tiles = new Vector();
		scenery = new Vector();
		menuLabels = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f",
				"\u9009\u9879\u8bbe\u5b9a", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};
		lineHeight = font.getHeight() + 2;
		showingDialog = false;
		showingMessage = false;
		showingPurchase = false;
		purchaseOption = 0;
		shakeOffsets = new int[] { -1, -2, 1, 2, -1, -2, 1, 2 };
		shakeStep = 0;
		dialogIndex = 0;
		menuPage = 0;
		random = new Random();
		resuming = false;
		musicOn = true;
		savedFlag = 0;
		loadCancelled = false;
		this.midlet = midlet;
		setFullScreenMode(true);
		// The hero is made once here and reused across levels; loadLevel calls enter on it and the
		// boss stage calls restart.
		hero = new Player2(this);
		screenState = 5;
		loadAction = 0;
		loadTarget = 0;
		timer = 0;
		loadFrame = 0;
		loadCover();
		loadSettings();
	}

	/**
	 * Draws the text four times, offset by one pixel in each direction, in outlineColor, then once
	 * in fillColor on top, giving a one-pixel outline; the pause screen uses it.
	 */
	private static void drawOutlinedString(Graphics g, String text, int x,
			int y, int anchor, int outlineColor, int fillColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Meant to be called once after construction; run then loops on this thread until
	 * stopRequested is set.
	 */
	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Called by the system when the canvas leaves the screen: active play switches to the pause
	 * state, and music is stopped.
	 */
	protected final void hideNotify() {
		if (screenState == 30) {
			screenState = 70;
		}
		if (musicOn) {
			stopMusic();
		}
	}

	/**
	 * On return, pause and the request notice stay silent; from pause, music restarts only when
	 * the right soft key resumes play.
	 */
	protected final void showNotify() {
		if (screenState != 70 && screenState != 90 && musicOn) {
			playMusic();
		}
	}

	/**
	 * Runs on the game thread after the loop ends. If destroyApp throws, the exception is only
	 * printed and midlet is kept.
	 */
	private void quit() {
		gameThread = null;
		try {
			midlet.destroyApp(true);
			midlet = null;
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An IOException is printed and leaves coverImage null; loadFrame and repaint are bumped as in
	 * every load step.
	 */
	private void loadCover() {
		try {
			coverImage = Image.createImage("/cover.png");
			++loadFrame;
			repaint();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void unloadCover() {
		coverImage = null;
		++loadFrame;
		repaint();
	}

	/**
	 * Resets timer, loads menu0 to menu3 and wraps the help text at 180 pixels into textLines. A
	 * failed image load stops the loop and leaves the later entries null.
	 */
	private void loadMenu() {
		timer = 0;
		menuImages = new Image[4];
		int i = 0;
		try {
			while (i < menuImages.length) {
				menuImages[i] = Image.createImage("/menu" + i + ".png");
				++loadFrame;
				repaint();
				++i;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		textLines = ResourceUtil
				.wrapText(
						font,
						"\u80cc\u666f\u6545\u4e8b\uff1a|\u4f69\u6069\u662f\u4e00\u540d\u65b0\u8fd1\u52a0\u5165\u53cd\u6050\u90e8\u961f\u7684\u7279\u79cd\u5175\uff0c\u867d\u7136\u5df2\u7ecf\u5ea6\u8fc7\u591a\u5e74\u7684\u519b\u65c5\u751f\u6daf\uff0c\u4f46\u662f\u4ed6\u5c06\u8981\u9762\u5bf9\u7684\u654c\u4eba\u662f\u62e5\u6709\u9ad8\u5ea6\u53d1\u8fbe\u7684\u79d1\u6280\u548c\u672c\u6027\u6b8b\u66b4\u7684\u6050\u6016\u5206\u5b50\u3002\u501f\u52a9\u826f\u597d\u7684\u65e0\u7ebf\u7535\u901a\u8baf\u4f69\u6069\u53ef\u4ee5\u53ca\u65f6\u5f97\u5230\u652f\u63f4\uff0c\u6df1\u5165\u654c\u540e\u7684\u4ed6\u7684\u5fc3\u91cc\u4ecd\u7136\u5b58\u5728\u7740\u5de8\u5927\u7684\u6050\u60e7\u2026\u2026|\u6e38\u620f\u89c4\u5219\uff1a|\u901a\u8fc7\u6240\u6709\u5173\u5361\uff0c\u6253\u8d25\u8def\u4e0a\u7684\u654c\u4eba\uff0c\u80dc\u5229\u5c31\u5728\u4f60\u773c\u524d|\u64cd\u4f5c\u8bf4\u660e\uff1a|2\u4e0a8\u4e0b4\u5de66\u53f3\uff0c\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u65b9\u5411\uff0c5\u952e\u6216\u8005\u5bfc\u822a\u4e2d\u952e\u5c04\u51fb\uff0c*\u952e\u6295\u63b7\u624b\u96f7\u3002|\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\u6682\u505c\u6e38\u620f|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u53d6\u6d88",
						180);
		// Six lines per page: 13 lines give (13 - 1) / 6 = 2, so pages 0 to 2, and the counter
		// reads 1/3 to 3/3. An empty array also gives page 0, because Java division truncates -1 /
		// 6 to 0.
		lastPageIndex = (textLines.length - 1) / 6;
	}

	private void unloadMenu() {
		menuImages = null;
		++loadFrame;
		repaint();
		textLines = null;
		++loadFrame;
		repaint();
	}

	/**
	 * Builds the in-game resources: music, dialog and HUD images, and bullet animations. A new
	 * level then clears all lists and builds a fresh Camera. A resumed level keeps its lists and
	 * camera and instead calls release on every kept object.
	 */
	private void loadLevel() {
		// loadMusic picks the normal track here, because loadTarget is 30 during a level load.
		loadMusic();
		dialogImage = ResourceUtil.loadImage("/dialog.png");
		rectImage = ResourceUtil.loadImage("/rect.png");
		selectImage = ResourceUtil.loadImage("/selectButton.png");
		dialogAnim = new Animation("/dialog.bin");
		++loadFrame;
		repaint();
		hudImages = new Image[6];
		hudImages[0] = ResourceUtil.loadImage("/screen0.png");
		hudImages[1] = ResourceUtil.loadImage("/screen1.png");
		hudImages[2] = ResourceUtil.loadImage("/screen2.png");
		hudImages[3] = ResourceUtil.loadImage("/screen3.png");
		hudImages[4] = ResourceUtil.loadImage("/screen4.png");
		hudImages[5] = ResourceUtil.loadImage("/screen5.png");
		++loadFrame;
		repaint();
		loadBullets();
		// A new level resets the dialog step, the key-combination flags, the boss and every object
		// list.
		if (!resuming) {
			dialogIndex = 0;
			key1Pressed = false;
			key6Pressed = false;
			key2Pressed = false;
			key5Pressed = false;
			boss = null;
			offscreenObjects.removeAllElements();
			activeObjects.removeAllElements();
			bullets.removeAllElements();
			explosions.removeAllElements();
			scenery.removeAllElements();
			tiles.removeAllElements();
			++loadFrame;
			repaint();
			// The previous Camera is cleared before it is replaced.
			if (stageMap != null) {
				stageMap.clear();
				stageMap = null;
				++loadFrame;
				repaint();
			}
			// Camera stages count from 1, so level 0 loads stage 1.
			stageMap = new Camera(this);
			stageMap.setStage(level + 1);
			++loadFrame;
			repaint();
			// Needs the new camera in place; it pulls objects within the camera window into
			// activeObjects before the hero enters and the list is sorted.
			updateActiveList();
			hero.enter(level);
			sortActive();
			// A stored savedFlag of 1 reopens the purchase panel at option 0 on every new level
			// until a successful step 1 request clears it.
			if (savedFlag == 1) {
				showingPurchase = true;
				purchaseOption = 0;
			} else {
				showingPurchase = false;
				purchaseOption = 0;
			}
			// Opening dialog per level. Levels 4, 7 and 8 open none, so their dialogIndex stays 0.
			switch (level) {
			case 0: {
				openDialog(0);
				break;
			}

			case 1: {
				openDialog(5);
				break;
			}

			case 2: {
				openDialog(6);
				break;
			}

			case 3: {
				openDialog(7);
				break;
			}

			case 5: {
				openDialog(10);
				break;
			}

			case 6: {
				openDialog(11);
				break;
			}
			}
		} else {
			// Resumed level: release is called on each kept obstacle and actor after the
			// animations above were rebuilt, with a repaint after each one.
			for (int i = 0; i < tiles.size(); ++i) {
				final Obstacle obstacle = (Obstacle) tiles.elementAt(i);
				obstacle.release();
				++loadFrame;
				repaint();
			}
			for (int i = 0; i < scenery.size(); ++i) {
				final Obstacle obstacle = (Obstacle) scenery.elementAt(i);
				obstacle.release();
				++loadFrame;
				repaint();
			}
			for (int i = 0; i < activeObjects.size(); ++i) {
				final Actor actor = (Actor) activeObjects.elementAt(i);
				actor.release();
				++loadFrame;
				repaint();
			}
			for (int i = 0; i < offscreenObjects.size(); ++i) {
				final Actor actor = (Actor) offscreenObjects.elementAt(i);
				actor.release();
				++loadFrame;
				repaint();
			}
		}
		// Keys held while leaving are dropped, because keyReleased only acts in state 30.
		clearKeys();
	}

	/**
	 * Loads one image group by id, only if its array is still null, so repeated calls during a
	 * level reuse the loaded images. Ids outside 1 to 17 and 50 to 54 do nothing.
	 */
	public final void loadImageGroup(final int group) {
		switch (group) {
		case 1: {
			if (roomImages == null) {
				roomImages = new Image[3];
				roomImages[0] = ResourceUtil.loadImage("/room0.png");
				roomImages[1] = ResourceUtil.loadImage("/room1.png");
				roomImages[2] = ResourceUtil.loadImage("/room2.png");
				break;
			}
			break;
		}
		case 2: {
			if (houseImages == null) {
				houseImages = new Image[3];
				houseImages[0] = ResourceUtil.loadImage("/house0.png");
				houseImages[1] = ResourceUtil.loadImage("/house1.png");
				houseImages[2] = ResourceUtil.loadImage("/house2.png");
				break;
			}
			break;
		}
		case 3: {
			if (truckImages == null) {
				truckImages = new Image[3];
				truckImages[0] = ResourceUtil.loadImage("/truck0.png");
				truckImages[1] = ResourceUtil.loadImage("/truck1.png");
				truckImages[2] = ResourceUtil.loadImage("/truck2.png");
				break;
			}
			break;
		}
		case 4: {
			if (treeImages == null) {
				treeImages = new Image[2];
				treeImages[0] = ResourceUtil.loadImage("/tree0.png");
				treeImages[1] = ResourceUtil.loadImage("/tree1.png");
				break;
			}
			break;
		}
		case 5: {
			if (oilImages == null) {
				oilImages = new Image[2];
				oilImages[0] = ResourceUtil.loadImage("/oil0.png");
				oilImages[1] = ResourceUtil.loadImage("/oil1.png");
				break;
			}
			break;
		}
		case 6: {
			if (brokenOilImages == null) {
				brokenOilImages = new Image[1];
				brokenOilImages[0] = ResourceUtil.loadImage("/brokenoil.png");
				break;
			}
			break;
		}
		case 7: {
			if (sandImages == null) {
				sandImages = new Image[2];
				sandImages[0] = ResourceUtil.loadImage("/sand0.png");
				sandImages[1] = ResourceUtil.loadImage("/sand1.png");
				break;
			}
			break;
		}
		case 8: {
			if (bagImages == null) {
				bagImages = new Image[1];
				bagImages[0] = ResourceUtil.loadImage("/bag.png");
				break;
			}
			break;
		}
		case 9: {
			if (bombImages == null) {
				bombImages = new Image[1];
				bombImages[0] = ResourceUtil.loadImage("/bomb.png");
				break;
			}
			break;
		}
		case 10: {
			if (deadTreeImages == null) {
				deadTreeImages = new Image[1];
				deadTreeImages[0] = ResourceUtil.loadImage("/deadtree.png");
				break;
			}
			break;
		}
		case 11: {
			if (stoneImages == null) {
				stoneImages = new Image[1];
				stoneImages[0] = ResourceUtil.loadImage("/stone.png");
				break;
			}
			break;
		}
		case 12: {
			if (railingImages == null) {
				railingImages = new Image[1];
				railingImages[0] = ResourceUtil.loadImage("/zhalan.png");
				break;
			}
			break;
		}
		case 13: {
			if (flyImages == null) {
				flyImages = new Image[1];
				flyImages[0] = ResourceUtil.loadImage("/fly.png");
				break;
			}
			break;
		}
		case 14: {
			if (planeImages == null) {
				planeImages = new Image[1];
				planeImages[0] = ResourceUtil.loadImage("/plane.png");
				break;
			}
			break;
		}
		case 15: {
			if (greenTreeImages == null) {
				greenTreeImages = new Image[1];
				greenTreeImages[0] = ResourceUtil.loadImage("/greentree.png");
				break;
			}
			break;
		}
		case 16: {
			if (carImages == null) {
				carImages = new Image[3];
				carImages[0] = ResourceUtil.loadImage("/car0.png");
				carImages[1] = ResourceUtil.loadImage("/car1.png");
				carImages[2] = ResourceUtil.loadImage("/car2.png");
				break;
			}
			break;
		}
		case 17: {
			if (fenceImages == null) {
				fenceImages = new Image[1];
				fenceImages[0] = ResourceUtil.loadImage("/fenet.png");
				break;
			}
			break;
		}
		case 50: {
			if (airportImages == null) {
				airportImages = new Image[1];
				airportImages[0] = ResourceUtil.loadImage("/airport.png");
				break;
			}
			break;
		}
		case 51: {
			if (landImages == null) {
				landImages = new Image[1];
				landImages[0] = ResourceUtil.loadImage("/land.png");
				break;
			}
			break;
		}
		case 52: {
			if (shipImages == null) {
				shipImages = new Image[1];
				shipImages[0] = ResourceUtil.loadImage("/ship.png");
				break;
			}
			break;
		}
		case 53: {
			if (cloud0Images == null) {
				cloud0Images = new Image[1];
				cloud0Images[0] = ResourceUtil.loadImage("/cloud0.png");
				break;
			}
			break;
		}
		case 54: {
			if (cloud1Images == null) {
				cloud1Images = new Image[1];
				cloud1Images[0] = ResourceUtil.loadImage("/cloud1.png");
				break;
			}
			break;
		}
		}
	}

	/**
	 * Sets every group array to null so loadImageGroup reloads them next time; the repaint between
	 * batches keeps the loading text moving.
	 */
	private void unloadImages() {
		treeImages = null;
		truckImages = null;
		bagImages = null;
		planeImages = null;
		++loadFrame;
		repaint();
		houseImages = null;
		oilImages = null;
		roomImages = null;
		brokenOilImages = null;
		++loadFrame;
		repaint();
		sandImages = null;
		bombImages = null;
		deadTreeImages = null;
		stoneImages = null;
		++loadFrame;
		repaint();
		railingImages = null;
		flyImages = null;
		greenTreeImages = null;
		carImages = null;
		++loadFrame;
		repaint();
		fenceImages = null;
		airportImages = null;
		landImages = null;
		++loadFrame;
		repaint();
		shipImages = null;
		cloud0Images = null;
		cloud1Images = null;
		++loadFrame;
		repaint();
	}

	/**
	 * Same lazy pattern as loadImageGroup, for enemy animations: ids 1 to 11 and 13 to 15 load,
	 * and 12 or any other id does nothing.
	 */
	public final void loadEnemy(final int enemyId) {
		switch (enemyId) {
		case 1: {
			if (normalEnemy == null) {
				normalEnemy = new Animation("/enemy/nomalE.bin");
				break;
			}
			break;
		}
		case 2: {
			if (fireEnemy == null) {
				fireEnemy = new Animation("/enemy/fireE.bin");
				break;
			}
			break;
		}
		case 3: {
			if (missileEnemy == null) {
				missileEnemy = new Animation("/enemy/missleE.bin");
				break;
			}
			break;
		}
		case 4: {
			if (artillery1Enemy == null) {
				artillery1Enemy = new Animation("/enemy/pao1E.bin");
				break;
			}
			break;
		}
		case 5: {
			if (flyEnemy == null) {
				flyEnemy = new Animation("/enemy/flyE.bin");
				break;
			}
			break;
		}
		case 6: {
			if (artilleryEnemy == null) {
				artilleryEnemy = new Animation("/enemy/paoE.bin");
				break;
			}
			break;
		}
		case 7: {
			if (tank1Enemy == null) {
				tank1Enemy = new Animation("/enemy/tank1.bin");
				break;
			}
			break;
		}
		case 8: {
			if (jeepEnemy == null) {
				jeepEnemy = new Animation("/enemy/jeep.bin");
				break;
			}
			break;
		}
		case 9: {
			if (motoEnemy == null) {
				motoEnemy = new Animation("/enemy/moto.bin");
				break;
			}
			break;
		}
		case 10: {
			if (tank2Enemy == null) {
				tank2Enemy = new Animation("/enemy/tank2.bin");
				break;
			}
			break;
		}
		case 11: {
			if (missilesEnemy == null) {
				missilesEnemy = new Animation("/enemy/missles.bin");
				break;
			}
			break;
		}
		case 13: {
			if (plane1Enemy == null) {
				plane1Enemy = new Animation("/enemy/plane1.bin");
				break;
			}
			break;
		}
		case 14: {
			if (plane2Enemy == null) {
				plane2Enemy = new Animation("/enemy/plane2.bin");
				break;
			}
			break;
		}
		case 15: {
			if (migEnemy == null) {
				migEnemy = new Animation("/enemy/migE.bin");
				break;
			}
			break;
		}
		}
	}

	/**
	 * Drops all fourteen enemy animations, so the next loadEnemy call for any id reads its file
	 * again.
	 */
	private void unloadEnemies() {
		normalEnemy = null;
		fireEnemy = null;
		missileEnemy = null;
		flyEnemy = null;
		++loadFrame;
		repaint();
		artillery1Enemy = null;
		artilleryEnemy = null;
		migEnemy = null;
		tank1Enemy = null;
		++loadFrame;
		repaint();
		jeepEnemy = null;
		motoEnemy = null;
		tank2Enemy = null;
		missilesEnemy = null;
		++loadFrame;
		repaint();
		plane1Enemy = null;
		plane2Enemy = null;
		++loadFrame;
		repaint();
	}

	/**
	 * Creates every bullet, recoil and explosion animation anew on each loadLevel, whether or not
	 * it was already set.
	 */
	private void loadBullets() {
		normalBoom = new Animation("/bullet/normalBoom.bin");
		oilBoom = new Animation("/bullet/oilBoom.bin");
		artilleryBoom = new Animation("/bullet/paoBoom.bin");
		++loadFrame;
		repaint();
		normalBullet = new Animation("/bullet/nomalB.bin");
		migBullet = new Animation("/bullet/migB.bin");
		normalBulletRecoil = new Animation("/bullet/nomalBR.bin");
		migBulletRecoil = new Animation("/bullet/migBR.bin");
		bombBullet = new Animation("/bullet/bombB.bin");
		++loadFrame;
		repaint();
		missileBullet = new Animation("/bullet/missleB.bin");
		missileBulletRecoil = new Animation("/bullet/missleBR.bin");
		missile1Bullet = new Animation("/bullet/missle1B.bin");
		artilleryBullet = new Animation("/bullet/paoB.bin");
		artilleryBullet1 = new Animation("/bullet/paoB1.bin");
		++loadFrame;
		repaint();
		fireBullet = new Animation("/bullet/fireB.bin");
		bigBullet = new Animation("/bullet/bigB.bin");
		bigMissileBullet = new Animation("/bullet/bigMB.bin");
		rayBullet = new Animation("/bullet/rayB.bin");
		++loadFrame;
		repaint();
	}

	/**
	 * Drops every animation that loadBullets creates.
	 */
	private void unloadBullets() {
		normalBoom = null;
		oilBoom = null;
		artilleryBoom = null;
		normalBullet = null;
		normalBulletRecoil = null;
		++loadFrame;
		repaint();
		migBullet = null;
		bombBullet = null;
		missileBullet = null;
		migBulletRecoil = null;
		missileBulletRecoil = null;
		missile1Bullet = null;
		artilleryBullet = null;
		++loadFrame;
		repaint();
		artilleryBullet1 = null;
		fireBullet = null;
		bigBullet = null;
		bigMissileBullet = null;
		rayBullet = null;
		++loadFrame;
		repaint();
	}

	/**
	 * Stops and closes the music first. For a boss stage (loadTarget 35), only the image groups,
	 * enemies and object lists go, while the HUD, dialog, bullet animations, boss field and camera
	 * stay. Otherwise all level resources go, and the lists and camera go too unless resuming.
	 */
	private void unloadLevel() {
		stopMusic();
		closeMusic();
		++loadFrame;
		repaint();
		if (loadTarget == 35) {
			unloadImages();
			unloadEnemies();
			offscreenObjects.removeAllElements();
			activeObjects.removeAllElements();
			bullets.removeAllElements();
			explosions.removeAllElements();
			scenery.removeAllElements();
			tiles.removeAllElements();
		} else {
			dialogImage = null;
			rectImage = null;
			selectImage = null;
			dialogAnim = null;
			hudImages = null;
			++loadFrame;
			repaint();
			unloadBullets();
			unloadImages();
			unloadEnemies();
			// A resumed level keeps its objects and camera for the resume branch of loadLevel.
			if (!resuming) {
				boss = null;
				offscreenObjects.removeAllElements();
				activeObjects.removeAllElements();
				bullets.removeAllElements();
				explosions.removeAllElements();
				scenery.removeAllElements();
				tiles.removeAllElements();
				stageMap.clear();
				stageMap = null;
			}
			clearKeys();
		}
	}

	/**
	 * For a positive limit the result is 0 to limit - 1. For example, nextInt() giving -7 with
	 * limit 5: -7 % 5 is -2, and Math.abs gives 2.
	 */
	public final int randomInt(final int limit) {
		return Math.abs(random.nextInt() % limit);
	}

	/**
	 * Draws whatever screenState shows within a 240x320 layout, then paints any screen area beyond
	 * that layout grey.
	 */
	protected final void paint(final Graphics g) {
		g.setFont(font);
		switch (screenState) {
		case 5: {
			g.drawImage(coverImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
		case 10: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			// loadFrame % 4 picks one of four strings that differ in dot count, so each load step
			// changes the text.
			switch (loadFrame % 4) {
			case 0: {
				g.drawString("\u8bfb\u53d6\u4e2d...", 75, 50, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 1: {
				g.drawString("\u8bfb\u53d6\u4e2d....", 75, 50, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 2: {
				g.drawString("\u8bfb\u53d6\u4e2d.....", 75, 50, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 3: {
				g.drawString("\u8bfb\u53d6\u4e2d......", 75, 50, Graphics.TOP | Graphics.LEFT);
				break;
			}
			}
			break;
		}
		case 20: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFF00);
			// One title string per level, 0 to 8.
			switch (level) {
			case 0: {
				g.drawString("\u5e8f\u7ae0", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 1: {
				g.drawString("\u524d\u54e8", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 2: {
				g.drawString("\u7f6a\u6076\u4e4b\u9547", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 3: {
				g.drawString("\u8425\u5730", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 4: {
				g.drawString("\u7a7f\u8d8a\u6d77\u5ce1", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 5: {
				g.drawString("\u8ffd\u8e2a", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 6: {
				g.drawString("\u4e1b\u6797\u4e4b\u6218", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 7: {
				g.drawString("\u76ee\u6807\u63a5\u8fd1", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 8: {
				g.drawString("\u76f4\u6363\u8d3c\u7a74", 120, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			}
			break;
		}
		case 30: {
			// The message fills the screen and returns early, skipping the world, the HUD and the
			// grey border.
			if (showingMessage) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFFFF00);
				g.drawString("\u4f69\u6069\u5728\u673a\u573a\u91cc\u627e\u5230", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("\u4e86\u4e00\u4e2a\u7b80\u6613\u98de\u884c\u5668", 120, 160, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			// The shake moves only the world; the translate is undone before drawHud so the HUD
			// stays still.
			if (shakeStep >= 1) {
				g.translate(shakeOffsets[shakeStep - 1], shakeOffsets[shakeStep - 1]);
			}
			// Draw order is camera, tiles, scenery, sorted actors, bullets, then explosions, so
			// each later group appears on top.
			stageMap.render(g);
			for (int i = 0; i < tiles.size(); ++i) {
				final Obstacle obstacle = (Obstacle) tiles.elementAt(i);
				obstacle.render(g);
			}
			for (int i = 0; i < scenery.size(); ++i) {
				final Obstacle obstacle = (Obstacle) scenery.elementAt(i);
				obstacle.render(g);
			}
			for (int i = 0; i < activeObjects.size(); ++i) {
				final Actor actor = (Actor) activeObjects.elementAt(i);
				actor.render(g);
			}
			for (int i = 0; i < bullets.size(); ++i) {
				final Bullet bullet = (Bullet) bullets.elementAt(i);
				bullet.render(g);
			}
			for (int i = 0; i < explosions.size(); ++i) {
				final Blast blast = (Blast) explosions.elementAt(i);
				blast.render(g);
			}
			if (shakeStep >= 1) {
				g.translate(-shakeOffsets[shakeStep - 1], -shakeOffsets[shakeStep - 1]);
				--shakeStep;
			}
			drawHud(g);
			break;
		}
		case 40: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFF0000);
			g.drawString("GAME OVER", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}
		case 45: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFF00);
			final int pageStart = menuPage * 6;
			for (int i = 0; i < 6 && pageStart + i < textLines.length; ++i) {
				g.drawString(textLines[i + pageStart], 120,
						50 + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		case 50: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFF00);
			g.drawString("YOU WIN", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}
		case 60: {
			switch (menuMode) {
			case 0: {
				drawMenu(g);
				break;
			}
			// Sound sub-screen: the line shown depends on musicOn, with the confirm label at the
			// bottom left.
			case 1: {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFFFF00);
				if (musicOn) {
					g.drawString("\u58f0\u97f3\u3000\u3000\u5f00", 120, 80,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("\u58f0\u97f3\u3000\u3000\u5173", 120, 80,
							Graphics.TOP | Graphics.HCENTER);
				}
				g.drawString("\u786e\u5b9a", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				break;
			}
			case 2: {
				g.drawImage(menuImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFF00);
				final int pageStart = menuPage * 6;
				for (int i = 0; i < 6 && pageStart + i < textLines.length; ++i) {
					g.drawString(textLines[i + pageStart], 30, 60 + lineHeight
							* i, 0);
				}
				// Shows the current and total pages, counted from 1.
				g.drawString(
						"" + (menuPage + 1) + "/" + (lastPageIndex + 1),
						210, 260, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			// Both choices are drawn in white, then the one at menuIndex 5 or 6 is drawn again in
			// yellow over it.
			case 3: {
				g.drawImage(menuImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString("\u5f00\u59cb\u65b0\u6e38\u620f", 150, 80, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u8bfb\u53d6\u81ea\u52a8\u5b58\u6863", 150,
						120, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFF00);
				switch (menuIndex) {
				case 5: {
					g.drawString("\u5f00\u59cb\u65b0\u6e38\u620f", 150, 80, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				case 6: {
					g.drawString("\u8bfb\u53d6\u81ea\u52a8\u5b58\u6863", 150,
							120, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 70: {
			drawOutlinedString(g, "\u6e38\u620f\u6682\u505c\u4e2d", 120, 160, Graphics.BOTTOM | Graphics.HCENTER,
					0xFFFF00, 0xFF0000);
			break;
		}
		case 90: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString("\u7cfb\u7edf\u5c06\u8fde\u7eed\u53d1\u9001\u4e24", 120,
					70, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u6b21\u6587\u5b57\u77ed\u4fe1\uff0c\u8bf7\u8fde", 120,
					100, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u7eed\u786e\u5b9a\u5373\u53ef\u7ee7\u7eed\u7cbe", 120,
					130, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5f69\u6e38\u620f", 120, 160, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		}
		// drawHud narrows the clip, so the clip is reset to the whole canvas before the grey fill
		// of the areas right of x 240 and below y 320.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xAAAAAA);
		g.fillRect(0, 320, getWidth(), getHeight() - 320);
		g.fillRect(240, 0, getWidth() - 240, 320);
	}

	/**
	 * Rows sit at y = 50 + 40 * index and the cursor at 40 * menuIndex + 54; with menuIndex 2 the
	 * cursor is at 134, four pixels below the row at 130. Row 0 is drawn only while resuming.
	 */
	private void drawMenu(final Graphics g) {
		g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		if (resuming) {
			g.drawImage(menuImages[1], 115, 50, Graphics.TOP | Graphics.LEFT);
			g.drawString(menuLabels[0], 115, 50, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 1; i < 5; ++i) {
			g.drawImage(menuImages[1], 115, 50 + i * 40, Graphics.TOP | Graphics.LEFT);
			g.drawString(menuLabels[i], 115, 50 + i * 40, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(menuImages[2], 50, menuIndex * 40 + 54, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the lives, bombs and weapon readouts from hero, then the dialog box and the purchase
	 * panel when they are open.
	 */
	private void drawHud(final Graphics g) {
		g.setColor(0);
		// Black strip 16 pixels tall at the bottom of the real screen, behind the lower HUD items.
		g.fillRect(0, getHeight() - 16, 240, 16);
		g.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(hudImages[5], 24, 9, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFF00);
		g.drawString(String.valueOf(hero.lives), 32, 4, Graphics.TOP | Graphics.LEFT);
		g.drawImage(hudImages[3], 180, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(hudImages[5], 196, getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(String.valueOf(hero.bombs), 204, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(hudImages[2], 120, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(hudImages[5], 136, getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
		// Weapon type 0 shows a fixed image; any other type shows weaponTimer as a number.
		if (hero.weaponType == 0) {
			g.drawImage(hudImages[4], 144, getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawString(String.valueOf(hero.weaponTimer), 144, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
		// The 26x16 clip shows one 16-pixel band of hudImages[1]. The image's bottom edge sits 16
		// * weaponType below the screen bottom, so type 0 shows the lowest band and type 1 the
		// band above it.
		g.setClip(16, getHeight() - 16, 26, 16);
		g.drawImage(hudImages[1], 16, getHeight() + 16 * hero.weaponType, Graphics.BOTTOM | Graphics.LEFT);
		// The clip returns to the 240x320 layout for the dialog and the purchase panel.
		g.setClip(0, 0, 240, 320);
		if (showingDialog) {
			g.drawImage(dialogImage, 45, 30, Graphics.TOP | Graphics.LEFT);
			dialogAnim.render(0, g, 145, 30);
			g.setColor(0xFFFFFF);
			// The dialog box shows two lines per page, starting at menuPage * 2.
			final int pageStart = menuPage * 2;
			for (int i = 0; i < 2 && pageStart + i < textLines.length; ++i) {
				g.drawString(textLines[i + pageStart], 45, 35 + lineHeight * i,
						0);
			}
		}
		// The panel covers the lower half of the layout; its text and soft-key labels depend on
		// purchaseOption.
		if (showingPurchase) {
			g.setColor(0);
			g.fillRect(0, 160, 240, 160);
			g.setColor(0xFFFFFF);
			switch (purchaseOption) {
			case 0: {
				g.drawString("\u8bd5\u73a9\u5df2\u7ed3\u675f\uff0c\u53ea\u9700", 120, 190, Graphics.TOP | Graphics.HCENTER);
				g.drawString("2\u5143\u5373\u53ef\u83b7\u5f97\u5168\u90e8", 120, 220, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u6e38\u620f\u3002", 120, 250, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 1: {
				g.drawString("\u662f\u5426\u653e\u5f03", 120, 190, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u6e38\u620f\u4f7f\u7528\u6743", 120, 220, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 2: {
				g.drawImage(rectImage, 120, 160, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(selectImage, 56, 165, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 3: {
				g.drawImage(rectImage, 120, 160, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(selectImage, 56, 200, Graphics.TOP | Graphics.LEFT);
				break;
			}
			}
			g.setColor(0xFFFF00);
			switch (purchaseOption) {
			case 0: {
				g.drawString("\u8d2d\u4e70", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				break;
			}
			case 1: {
				g.drawString("\u662f", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("\u5426", 240, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			case 2:
			case 3: {
				g.drawString("\u786e\u5b9a", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				break;
			}
			}
		}
	}

	/**
	 * Wraps the text for this index at 100 pixels and records it as the last dialog. lastTextIndex
	 * becomes the last two-line page: 5 lines give 5 / 2 = 2 (pages 0 to 2), and 4 lines give 4 /
	 * 2 - 1 = 1.
	 */
	private void openDialog(final int index) {
		dialogIndex = index;
		showingDialog = true;
		textLines = ResourceUtil.wrapText(font, TextTable.pages[dialogIndex],
				100);
		if (textLines.length % 2 == 0) {
			lastTextIndex = textLines.length / 2 - 1;
		} else {
			lastTextIndex = textLines.length / 2;
		}
	}

	/**
	 * The handset sends -1 up, -6 down, -2 left, -5 right, -20 select and -21 and -22 for the soft
	 * keys, or the same codes without the sign.
	 */
	protected final void keyPressed(final int keyCode) {
		switch (screenState) {
		// Any key on the cover frees it and opens the menu through the loading state.
		case 5: {
			loadAction = 5;
			screenState = 10;
			loadTarget = 60;
			timer = 0;
			break;
		}
		// Keys are ignored while loading.
		case 10: {
			break;
		}
		case 20: {
			switch (keyCode) {
			case -22:
			case -21:
			case -20:
			case 20:
			case 21:
			case 22:
			case KEY_NUM5: {
				// Setting timer to 30 makes the next tick end the title delay at once.
				timer = 30;
				break;
			}
			}
			break;
		}
		case 30: {
			// The purchase panel consumes the keys it handles and returns. Other keys fall through
			// to the dialog and play handling, but play stays frozen while the panel is open.
			if (showingPurchase) {
				switch (keyCode) {
				case -22:
				case 22: {
					// Right soft key: options 0 and 1 swap, while 2 and 3 leave the level for game
					// over.
					switch (purchaseOption) {
					case 0: {
						purchaseOption = 1;
						break;
					}
					case 1: {
						purchaseOption = 0;
						break;
					}
					case 2:
					case 3: {
						resuming = false;
						loadAction = 30;
						screenState = 10;
						loadTarget = 40;
						break;
					}
					}
					return;
				}
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5: {
					// Select: option 0 starts a step 1 request and shows notice screen 90. Option
					// 1 goes back to the menu without resume. Options 2 and 3 start step 2 or 3
					// requests and stay in play, with the panel shown, until the thread finishes.
					switch (purchaseOption) {
					case 0: {
						loader = new ResourceLoader(midlet, "/game.png");
						// The three request threads differ only in step. The initializer runs on
						// the key thread when the object is made: step 1 reloads the stored bytes
						// and aims for savedProgress 2, step 2 sets it to 2 and aims for 3, and
						// step 3 sets it to 3 and aims for 4.
						final Thread loadThread = new Thread() {
							int step;
							int target;
							private final GameCanvas canvas = GameCanvas.this;

							{
								step = 1;
								switch (step) {
								case 1: {
									target = 2;
									canvas.loadSettings();
									break;
								}
								case 2: {
									target = 3;
									canvas.savedProgress = 2;
									break;
								}
								case 3: {
									target = 4;
									canvas.savedProgress = 3;
									break;
								}
								}
							}

							@Override
							public final synchronized void run() {
								try {
									// Requests the next number until savedProgress reaches target.
									// From a stored 0, step 1 requests 1 and then 2; from 1, only
									// 2. A false result throws to leave the loop, and any
									// exception is swallowed.
									for (int i = 0; canvas.savedProgress < target && !canvas.loadCancelled; ++i) {
										if (canvas.loader.request(
												canvas.savedProgress + 1, true)) {
											final GameCanvas me = canvas;
											++me.savedProgress;
											// Only step 1 stores each success, so a stop partway
											// keeps the count for the next try.
											if (step == 1) {
												canvas.saveSettings();
											}
										} else {
											throw new Exception();
										}
									}
								} catch (Exception ex) {}
								// A cancel returns to play with the panel still shown.
								if (canvas.loadCancelled) {
									canvas.screenState = 30;
									return;
								}
								// On success, step 1 clears savedFlag so new levels stop showing
								// the panel, while steps 2 and 3 revive the hero at the current
								// level, step 3 also setting blinkTimer to 130. The panel then
								// closes, and play and music resume.
								if (canvas.savedProgress >= target) {
									switch (step) {
									case 1: {
										canvas.savedFlag = 0;
										canvas.saveSettings();
										break;
									}
									case 2: {
										canvas.hero.revive(canvas.level);
										break;
									}
									case 3: {
										canvas.hero.revive(canvas.level);
										canvas.hero.blinkTimer = 130;
										break;
									}
									}
									canvas.showingPurchase = false;
									canvas.screenState = 30;
									if (canvas.musicOn) {
										canvas.playMusic();
									}
								} else {
									// A failed or short request returns to play with the panel
									// still open.
									canvas.screenState = 30;
								}
							}
						};
						loadThread.start();
						screenState = 90;
						break;
					}
					case 1: {
						purchaseOption = 0;
						resuming = false;
						loadAction = 30;
						screenState = 10;
						loadTarget = 60;
						break;
					}
					case 2: {
						loader = new ResourceLoader(midlet, "/game.png");
						// Same as the thread for option 0, with step 2: one request for number 3,
						// then the hero is revived.
						final Thread loadThread = new Thread() {
							int step;
							int target;
							private final GameCanvas canvas = GameCanvas.this;

							{
								step = 2;
								switch (step) {
								case 1: {
									target = 2;
									canvas.loadSettings();
									break;
								}
								case 2: {
									target = 3;
									canvas.savedProgress = 2;
									break;
								}
								case 3: {
									target = 4;
									canvas.savedProgress = 3;
									break;
								}
								}
							}

							@Override
							public final synchronized void run() {
								try {
									for (int i = 0; canvas.savedProgress < target && !canvas.loadCancelled; ++i) {
										if (canvas.loader.request(
												canvas.savedProgress + 1, true)) {
											final GameCanvas me = canvas;
											++me.savedProgress;
											if (step == 1) {
												canvas.saveSettings();
											}
										} else {
											throw new Exception();
										}
									}
								} catch (Exception ex) {}
								if (canvas.loadCancelled) {
									canvas.screenState = 30;
									return;
								}
								if (canvas.savedProgress >= target) {
									switch (step) {
									case 1: {
										canvas.savedFlag = 0;
										canvas.saveSettings();
										break;
									}
									case 2: {
										canvas.hero.revive(canvas.level);
										break;
									}
									case 3: {
										canvas.hero.revive(canvas.level);
										canvas.hero.blinkTimer = 130;
										break;
									}
									}
									canvas.showingPurchase = false;
									canvas.screenState = 30;
									if (canvas.musicOn) {
										canvas.playMusic();
									}
								} else {
									canvas.screenState = 30;
								}
							}
						};
						loadThread.start();
						break;
					}
					case 3: {
						loader = new ResourceLoader(midlet, "/game.png");
						// Same again with step 3: one request for number 4, then revival with a
						// 130-tick blink.
						final Thread loadThread = new Thread() {
							int step;
							int target;
							private final GameCanvas canvas = GameCanvas.this;

							{
								step = 3;
								switch (step) {
								case 1: {
									target = 2;
									canvas.loadSettings();
									break;
								}
								case 2: {
									target = 3;
									canvas.savedProgress = 2;
									break;
								}
								case 3: {
									target = 4;
									canvas.savedProgress = 3;
									break;
								}
								}
							}

							@Override
							public final synchronized void run() {
								try {
									for (int i = 0; canvas.savedProgress < target && !canvas.loadCancelled; ++i) {
										if (canvas.loader.request(
												canvas.savedProgress + 1, true)) {
											final GameCanvas me = canvas;
											++me.savedProgress;
											if (step == 1) {
												canvas.saveSettings();
											}
										} else {
											throw new Exception();
										}
									}
								} catch (Exception ex) {}
								if (canvas.loadCancelled) {
									canvas.screenState = 30;
									return;
								}
								if (canvas.savedProgress >= target) {
									switch (step) {
									case 1: {
										canvas.savedFlag = 0;
										canvas.saveSettings();
										break;
									}
									case 2: {
										canvas.hero.revive(canvas.level);
										break;
									}
									case 3: {
										canvas.hero.revive(canvas.level);
										canvas.hero.blinkTimer = 130;
										break;
									}
									}
									canvas.showingPurchase = false;
									canvas.screenState = 30;
									if (canvas.musicOn) {
										canvas.playMusic();
									}
								} else {
									canvas.screenState = 30;
								}
							}
						};
						loadThread.start();
						break;
					}
					}
					return;
				}
				case -6:
				case -1:
				case 1:
				case 6:
				case KEY_NUM2:
				case KEY_NUM8: {
					// Up and down move the cursor only between options 2 and 3.
					switch (purchaseOption) {
					case 2: {
						purchaseOption = 3;
						break;
					}
					case 3: {
						purchaseOption = 2;
						break;
					}
					}
					return;
				}
				}
			}
			// While a dialog is open, only select is handled: it turns the page, and paging past
			// lastTextIndex closes the dialog and may end the level.
			if (showingDialog) {
				switch (keyCode) {
				case -20:
				case 20:
				case KEY_NUM5: {
					++menuPage;
					if (menuPage > lastTextIndex) {
						menuPage = 0;
						showingDialog = false;
						textLines = null;
						// Dialogs 4 and 14 lead to the level's ending text; dialogs 9, 12 and 13
						// save the next level and go to its title.
						if (dialogIndex == 4 || dialogIndex == 14) {
							resuming = false;
							loadAction = 30;
							screenState = 10;
							loadTarget = 45;
							break;
						}
						if (dialogIndex == 9 || dialogIndex == 12
								|| dialogIndex == 13) {
							++level;
							saveProgress();
							resuming = false;
							loadAction = 30;
							screenState = 10;
							loadTarget = 20;
							break;
						}
						break;
					}
					break;
				}
				}
				break;
			}
			// Dismissing the message switches the hero to mode 2 and opens dialog 8, which arms
			// the four direction flags checked on level 3.
			if (showingMessage) {
				switch (keyCode) {
				case -20:
				case 20:
				case KEY_NUM5: {
					showingMessage = false;
					hero.setMode(2);
					openDialog(8);
					break;
				}
				}
				break;
			}
			switch (keyCode) {
			case -22:
			// Right soft key pauses play and stops the music.
			case 22: {
				stopMusic();
				screenState = 70;
				break;
			}
			case -21:
			case 21: {
				// Left soft key leaves for the menu with resuming set, so the lists and camera
				// survive and the continue entry appears.
				resuming = true;
				loadAction = 30;
				screenState = 10;
				loadTarget = 60;
				break;
			}
			case -20:
			case 20:
			case KEY_NUM5: {
				// Fire toggles shooting rather than holding it. If the level 2 or 5 exit countdown
				// is running, timer is cut to 1, so the level ends on the next tick.
				hero.shooting = !hero.shooting;
				if (timer > 1) {
					timer = 1;
				}
				break;
			}
			case -6:
			case 6:
			case KEY_NUM8: {
				// Bit 13 marks down as held, so isKeyHeld(13) stays true until release; the
				// matching combination flag is set only while dialog 8 is the last dialog.
				keyFlags |= 0x2000;
				if (dialogIndex == 8) {
					key6Pressed = true;
				}
				break;
			}
			case -5:
			case 5:
			case KEY_NUM6: {
				// Bit 12 marks right as held.
				keyFlags |= 0x1000;
				if (dialogIndex == 8) {
					key5Pressed = true;
				}
				break;
			}
			case -2:
			case 2:
			case KEY_NUM4: {
				// Bit 10 marks left as held.
				keyFlags |= 0x400;
				if (dialogIndex == 8) {
					key2Pressed = true;
				}
				break;
			}
			case -1:
			case 1:
			case KEY_NUM2: {
				// Bit 11 marks up as held.
				keyFlags |= 0x800;
				if (dialogIndex == 8) {
					key1Pressed = true;
				}
				break;
			}
			case KEY_STAR: {
				// A bomb throw starts only if the hero has bombs left.
				if (hero.bombs > 0) {
					hero.startThrow();
				}
				break;
			}
			case KEY_NUM1: {
				// The corner number keys set bits 1, 3, 7 and 9, matching their digits.
				keyFlags |= 0x2;
				break;
			}
			case KEY_NUM3: {
				keyFlags |= 0x8;
				break;
			}
			case KEY_NUM7: {
				keyFlags |= 0x80;
				break;
			}
			case KEY_NUM9: {
				keyFlags |= 0x200;
				break;
			}
			}
			break;
		}
		case 40: {
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5: {
				// Setting timer to 40 makes the next tick leave game over at once.
				timer = 40;
				break;
			}
			}
			break;
		}
		case 45: {
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5: {
				// Paging past the last page begins the next level: above 8 it goes to the win
				// screen without saving, otherwise the level is saved and its title shown.
				++menuPage;
				if (menuPage > lastPageIndex) {
					menuPage = 0;
					++level;
					if (level > 8) {
						loadAction = 45;
						screenState = 10;
						loadTarget = 50;
						break;
					}
					saveProgress();
					loadAction = 45;
					screenState = 10;
					loadTarget = 20;
					break;
				}
				break;
			}
			}
			break;
		}
		case 50: {
			switch (keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case KEY_NUM5: {
				// Setting timer to 50 makes the next tick leave the win screen at once.
				timer = 50;
				break;
			}
			}
			break;
		}
		case 60: {
			switch (menuMode) {
			case 0: {
				switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5: {
					// Row 0 continues the kept level, 1 starts a game, 2 and 3 open the sound and
					// help sub-screens, and 4 ends the loop.
					switch (menuIndex) {
					case 0: {
						loadAction = 60;
						screenState = 10;
						loadTarget = 30;
						break;
					}
					case 1: {
						// An existing Gun store means a level was saved, so the player chooses
						// between a new game and the saved level in menuMode 3.
						if (recordStoreExists("Gun")) {
							menuMode = 3;
							menuIndex = 5;
							break;
						}
						hero.resetStats();
						resuming = false;
						level = 0;
						loadAction = 60;
						screenState = 10;
						loadTarget = 20;
						break;
					}
					case 2: {
						menuMode = 1;
						break;
					}
					case 3: {
						menuMode = 2;
						break;
					}
					case 4: {
						stopRequested = true;
						break;
					}
					}
					break;
				}
				case -6:
				case -5:
				case 5:
				case 6:
				case KEY_NUM6:
				case KEY_NUM8: {
					// Down wraps from 4 to 0 while resuming and to 1 otherwise, so the hidden
					// continue row can't be selected.
					++menuIndex;
					if (resuming) {
						if (menuIndex > 4) {
							menuIndex = 0;
						}
						break;
					}
					if (menuIndex > 4) {
						menuIndex = 1;
					}
					break;
				}
				case -2:
				case -1:
				case 1:
				case 2:
				case KEY_NUM2:
				case KEY_NUM4: {
					// Up wraps the same way: to 4 below 0 while resuming, or below 1 otherwise.
					--menuIndex;
					if (resuming) {
						if (menuIndex < 0) {
							menuIndex = 4;
						}
						break;
					}
					if (menuIndex < 1) {
						menuIndex = 4;
					}
					break;
				}
				}
				break;
			}
			case 1: {
				switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5: {
					menuMode = 0;
					break;
				}
				case -6:
				case -5:
				case -2:
				case -1:
				case 1:
				case 2:
				case 5:
				case 6:
				case KEY_NUM2:
				case KEY_NUM4:
				case KEY_NUM6:
				case KEY_NUM8: {
					// Any direction flips the flag; nothing plays in the menu, so the choice
					// applies when music next starts.
					musicOn = !musicOn;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (keyCode) {
				case -22:
				case -21:
				case 21:
				case 22: {
					menuMode = 0;
					menuPage = 0;
					break;
				}
				case -6:
				case -5:
				case 5:
				case 6:
				case KEY_NUM6:
				case KEY_NUM8: {
					// Help pages wrap in both directions between 0 and lastPageIndex.
					++menuPage;
					if (menuPage > lastPageIndex) {
						menuPage = 0;
					}
					break;
				}
				case -2:
				case -1:
				case 1:
				case 2:
				case KEY_NUM2:
				case KEY_NUM4: {
					--menuPage;
					if (menuPage < 0) {
						menuPage = lastPageIndex;
					}
					break;
				}
				}
				break;
			}
			case 3: {
				switch (keyCode) {
				case -22:
				case 22: {
					menuMode = 0;
					menuIndex = 1;
					break;
				}
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5: {
					switch (menuIndex) {
					// Both choices reset the hero and go to a level title; 5 starts from level 0,
					// 6 from the level read by loadProgress.
					case 5: {
						resuming = false;
						level = 0;
						hero.resetStats();
						loadAction = 60;
						screenState = 10;
						loadTarget = 20;
						break;
					}
					case 6: {
						resuming = false;
						loadProgress();
						hero.resetStats();
						loadAction = 60;
						screenState = 10;
						loadTarget = 20;
						break;
					}
					}
					break;
				}
				case -6:
				case 6:
				case KEY_NUM8: {
					menuIndex++;
					if (menuIndex > 6) {
						menuIndex = 5;
					}
					break;
				}
				case -1:
				case 1:
				case KEY_NUM2: {
					menuIndex--;
					if (menuIndex < 5) {
						menuIndex = 6;
					}
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 70: {
			switch (keyCode) {
			case -22:
			case 22: {
				// Right soft key resumes play; playMusic does nothing when sound is off.
				playMusic();
				screenState = 30;
				break;
			}
			}
			break;
		}
		case 90: {
			switch (keyCode) {
			case -22:
			case 22: {
				// Right soft key on the notice goes back to the cover state; the request thread is
				// not stopped and still sets screenState when it ends.
				screenState = 5;
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * Clears held bits only in play; any other state relies on clearKeys during loads.
	 */
	protected final void keyReleased(final int keyCode) {
		switch (screenState) {
		case 30: {
			switch (keyCode) {
			case -6:
			case 6:
			case KEY_NUM8: {
				keyFlags &= ~0x2000;
				break;
			}
			case -5:
			case 5:
			case KEY_NUM6: {
				keyFlags &= ~0x1000;
				break;
			}
			case -2:
			case 2:
			case KEY_NUM4: {
				keyFlags &= ~0x400;
				break;
			}
			case -1:
			case 1:
			case KEY_NUM2: {
				keyFlags &= ~0x800;
				break;
			}
			case KEY_NUM1: {
				keyFlags &= ~0x2;
				break;
			}
			case KEY_NUM3: {
				keyFlags &= ~0x8;
				break;
			}
			case KEY_NUM7: {
				keyFlags &= ~0x80;
				break;
			}
			case KEY_NUM9: {
				keyFlags &= ~0x200;
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * keyIndex is a bit number: 13 down, 12 right, 11 up, 10 left, and 1, 3, 7 and 9 for those
	 * number keys; with down held, (0x2000 >>> 13) & 1 is 1.
	 */
	public final boolean isKeyHeld(final int keyIndex) {
		return (keyFlags >>> keyIndex & 0x1) == 0x1;
	}

	private void clearKeys() {
		keyFlags = 0;
	}

	/**
	 * Runs after unloadLevel emptied the lists for loadTarget 35. loadMusic picks the boss track
	 * because loadTarget is still 35, and the new Boss and the restarted hero are added to the
	 * emptied active list.
	 */
	private void startBossStage() {
		clearKeys();
		loadMusic();
		boss = new Boss(this, level);
		activeObjects.addElement(boss);
		hero.restart();
		activeObjects.addElement(hero);
	}

	/**
	 * Opens the panel at option 2, the first row; play freezes while showingPurchase is set.
	 */
	public final void showBuyDialog() {
		showingPurchase = true;
		purchaseOption = 2;
	}

	/**
	 * Each tick updates the current state, repaints and sleeps out the rest of 100 ms, so timers
	 * count about ten ticks a second: a 30 ms tick sleeps 70 ms, and a slower one doesn't sleep.
	 */
	@Override
	public final void run() {
		while (!stopRequested) {
			final long startMs = System.currentTimeMillis();
			switch (screenState) {
			case 5: {
				// The cover timer cycles from 0 to 60 and does nothing else; only a key leaves the
				// cover.
				if (timer < 60) {
					++timer;
					break;
				}
				timer = 0;
				break;
			}
			case 10: {
				// Loading state: free what loadAction names, build what loadTarget names, then
				// reset loadFrame. All of it happens within one tick, so the state leaves 10 only
				// once loading is done.
				switch (loadAction) {
				case 5: {
					unloadCover();
					break;
				}
				case 30: {
					unloadLevel();
					break;
				}
				case 40: {
					++loadFrame;
					repaint();
					break;
				}
				case 45: {
					textLines = null;
					++loadFrame;
					repaint();
					break;
				}
				case 60: {
					unloadMenu();
					break;
				}
				}
				switch (loadTarget) {
				case 20: {
					screenState = 20;
					break;
				}
				case 30: {
					// playMusic follows loadLevel because loadMusic only prefetches the player.
					loadLevel();
					playMusic();
					screenState = 30;
					break;
				}
				case 35: {
					startBossStage();
					playMusic();
					screenState = 30;
					break;
				}
				case 40: {
					screenState = 40;
					break;
				}
				case 45: {
					// Only levels 0, 4 and 8 have ending text, matching the dialogs and the level
					// 4 exit that target 45.
					switch (level) {
					case 0: {
						textLines = ResourceUtil.wrapText(font,
								TextTable.endings[0], 128);
						lastPageIndex = (textLines.length - 1) / 6;
						break;
					}
					case 4: {
						textLines = ResourceUtil.wrapText(font,
								TextTable.endings[1], 128);
						lastPageIndex = (textLines.length - 1) / 6;
						break;
					}
					case 8: {
						textLines = ResourceUtil.wrapText(font,
								TextTable.endings[2], 128);
						lastPageIndex = (textLines.length - 1) / 6;
						break;
					}
					}
					screenState = 45;
					break;
				}
				case 50: {
					screenState = 50;
					break;
				}
				case 60: {
					// loadMenu also resets timer. The cursor starts on continue when resuming,
					// otherwise on the first visible entry.
					loadMenu();
					screenState = 60;
					menuMode = 0;
					if (resuming) {
						menuIndex = 0;
						break;
					}
					menuIndex = 1;
					break;
				}
				}
				loadFrame = 0;
				break;
			}
			case 20: {
				// The title shows for 30 ticks, about three seconds, unless a key sets timer
				// first.
				if (++timer >= 30) {
					loadAction = 20;
					screenState = 10;
					loadTarget = 30;
					timer = 0;
					break;
				}
				break;
			}
			case 30: {
				// Sorting runs even while play is frozen, so the draw order stays current.
				sortActive();
				if (showingDialog) {
					// The dialog animation keeps running while the dialog is open.
					dialogAnim.advance(0, -1);
				}
				if (!showingDialog && !showingMessage && !showingPurchase) {
					// The hero is updated first and skipped in the loop below, since it can also
					// be in activeObjects.
					hero.update();
					for (int i = 0; i < activeObjects.size(); ++i) {
						final Actor actor = (Actor) activeObjects.elementAt(i);
						if (!(actor instanceof Player2)) {
							actor.update();
						}
					}
					for (int i = 0; i < bullets.size(); ++i) {
						final Bullet bullet = (Bullet) bullets.elementAt(i);
						bullet.update();
					}
					for (int i = 0; i < explosions.size(); ++i) {
						final Blast blast = (Blast) explosions.elementAt(i);
						blast.update();
					}
					checkStageProgress();
				}
				break;
			}
			case 40: {
				// Game over lasts 40 ticks, then the menu opens without resume.
				if (++timer >= 40) {
					resuming = false;
					loadAction = 40;
					screenState = 10;
					loadTarget = 60;
					break;
				}
				break;
			}
			case 50: {
				if (++timer >= 50) {
					timer = 0;
					resuming = false;
					loadAction = 50;
					screenState = 10;
					loadTarget = 60;
					break;
				}
				break;
			}
			}
			repaint();
			final long elapsed = System.currentTimeMillis() - startMs;
			if (elapsed < 100L) {
				try {
					Thread.sleep(100L - elapsed);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		quit();
	}

	/**
	 * Runs on each play tick when nothing freezes the game. From level, hero position, enemies
	 * left and dialogIndex, it decides whether to open a dialog, start a boss stage, end the level
	 * or run a scripted event; on most levels y < 128 is the exit area.
	 */
	private void checkStageProgress() {
		switch (level) {
		case 0: {
			// The dialogIndex guards make dialogs 1 to 4 open once each and in order.
			if (dialogIndex < 1 && hero.y < 720 && hero.x > 160) {
				openDialog(1);
				break;
			}
			if (dialogIndex < 2 && hero.y < 624) {
				openDialog(2);
				break;
			}
			if (dialogIndex < 3 && hero.y < 400 && hero.x < 160) {
				openDialog(3);
				break;
			}
			if (dialogIndex < 4 && hero.y < 160) {
				openDialog(4);
				break;
			}
			break;
		}
		case 1: {
			// Reaching the top with no Enemy in the active list starts the boss stage; boss is
			// null only before the boss stage, so this fires once.
			if (hero.y < 128 && boss == null) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					loadAction = 30;
					screenState = 10;
					loadTarget = 35;
					break;
				}
				break;
			}
			break;
		}
		case 2:
		case 5: {
			// Levels 2 and 5 have no boss. With no enemies left, timer 31 starts a countdown and
			// puts the hero in state 6 with input and shooting off; after about 30 ticks the next
			// level is saved and its title shown.
			if (hero.y < 128) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy && timer == 0) {
					timer = 31;
					hero.state = 6;
					hero.inputEnabled = false;
					hero.shooting = false;
				}
				if (timer > 1) {
					--timer;
					break;
				}
				if (timer == 1) {
					++level;
					saveProgress();
					resuming = false;
					loadAction = 30;
					screenState = 10;
					loadTarget = 20;
					timer = 0;
					break;
				}
				break;
			}
			break;
		}
		case 3: {
			// On level 3, the boss stage waits until the hero has left mode 2.
			if (hero.y < 128 && boss == null && hero.mode != 2) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					loadAction = 30;
					screenState = 10;
					loadTarget = 35;
				}
			}
			// All four direction flags, set after dialog 8 opened, open dialog 9, whose close
			// moves on to the next level.
			if (key1Pressed && key6Pressed && key2Pressed && key5Pressed
					&& dialogIndex < 9) {
				openDialog(9);
				break;
			}
			break;
		}
		case 4: {
			// Level 4 has no boss; clearing it leads straight to the ending text.
			if (hero.y < 128) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					resuming = false;
					loadAction = 30;
					screenState = 10;
					loadTarget = 45;
					break;
				}
				break;
			}
			break;
		}
		case 6: {
			// Once dialog 12 has opened, this boss check is skipped.
			if (hero.y < 128 && boss == null && dialogIndex < 12) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					loadAction = 30;
					screenState = 10;
					loadTarget = 35;
					break;
				}
				break;
			}
			break;
		}
		case 7: {
			if (hero.y < 128 && boss == null && dialogIndex < 13) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					loadAction = 30;
					screenState = 10;
					loadTarget = 35;
					break;
				}
				break;
			}
			break;
		}
		case 8: {
			// On level 8, while the hero is in mode 1 between x 80 and 160 with y below 1200, a
			// type 9 bullet is made at the hero's x and stageMap.y. About ten ticks later, a blast
			// appears at the hero, who drops to mode 0 and blinks for 30 ticks.
			if (hero.y < 1200 && hero.x > 80 && hero.x < 160
					&& hero.mode == 1 && timer == 0) {
				bullets.addElement(new Bullet(this, 9, 1, hero.x,
						stageMap.y, 1));
				++timer;
			}
			if (timer > 0 && timer < 11) {
				++timer;
			} else if (timer == 11) {
				explosions.addElement(new Blast(this, 0, hero.x,
						hero.y, 0));
				hero.setMode(0);
				hero.blinkTimer = 30;
				timer = 0;
			}
			// Once dialog 14 has opened, this boss check is skipped.
			if (hero.y < 128 && boss == null && dialogIndex < 14) {
				boolean noEnemy = true;
				for (int i = 0; i < activeObjects.size(); ++i) {
					if (activeObjects.elementAt(i) instanceof Enemy) {
						noEnemy = false;
						break;
					}
				}
				if (noEnemy) {
					loadAction = 30;
					screenState = 10;
					loadTarget = 35;
					break;
				}
				break;
			}
			break;
		}
		}
	}

	/**
	 * Moves the story on for levels 1, 3, 6, 7 and 8; any other level does nothing here.
	 */
	public final void advanceStage() {
		switch (level) {
		case 1: {
			++level;
			saveProgress();
			resuming = false;
			loadAction = 30;
			screenState = 10;
			loadTarget = 20;
			// With fewer than two stored request steps, savedFlag is set and saved, so the next
			// loadLevel opens the purchase panel.
			if (savedProgress < 2) {
				savedFlag = 1;
				showingPurchase = true;
				purchaseOption = 0;
				saveSettings();
				break;
			}
			break;
		}
		case 3: {
			// Level 3 shows the full-screen message and re-enables hero input; the next select
			// opens dialog 8.
			showingMessage = true;
			hero.inputEnabled = true;
			break;
		}
		case 6: {
			openDialog(12);
			break;
		}
		case 7: {
			openDialog(13);
			break;
		}
		case 8: {
			openDialog(14);
			break;
		}
		}
	}

	// orders active objects by y, ties by x, for drawing
	private void sortActive() {
		final int size = activeObjects.size();
		if (size == 0) {
			return;
		}
		// A new buffer is made on each call and dropped at the end.
		sortBuffer = new Actor[size];
		activeObjects.copyInto(sortBuffer);
		// quickSort leaves y descending, and the pass below puts larger x first among equal y.
		// Adding back in reverse gives ascending y, then x, so later entries draw on top. Actors
		// at y10 x5, y10 x9 and y3 end as y3, y10 x5, y10 x9.
		quickSort(0, size - 1);
		for (int i = 0; i < sortBuffer.length - 1; ++i) {
			for (int j = i + 1; j < sortBuffer.length; ++j) {
				if (sortBuffer[i].y == sortBuffer[j].y
						&& sortBuffer[i].x < sortBuffer[j].x) {
					final Actor temp = sortBuffer[i];
					sortBuffer[i] = sortBuffer[j];
					sortBuffer[j] = temp;
				}
			}
		}
		activeObjects.removeAllElements();
		for (int i = sortBuffer.length - 1; i >= 0; --i) {
			activeObjects.addElement(sortBuffer[i]);
		}
		sortBuffer = null;
	}

	/**
	 * The active window relative to the camera is x from -32 to 272 and y from -32 to 400. A boss
	 * is never moved out.
	 */
	public final void updateActiveList() {
		// The index steps back after each removal, so the element that shifted into slot i is not
		// skipped.
		for (int i = 0; i < offscreenObjects.size(); ++i) {
			final Actor actor = (Actor) offscreenObjects.elementAt(i);
			if (actor.y - stageMap.y >= -32 && actor.y - stageMap.y <= 400
					&& actor.x - stageMap.x >= -32
					&& actor.x - stageMap.x <= 272) {
				activeObjects.addElement(actor);
				offscreenObjects.removeElementAt(i);
				--i;
			}
		}
		for (int i = 0; i < activeObjects.size(); ++i) {
			final Actor actor = (Actor) activeObjects.elementAt(i);
			if (!(actor instanceof Boss)
					&& (actor.y - stageMap.y < -32
							|| actor.y - stageMap.y > 400
							|| actor.x - stageMap.x < -32 ||
							actor.x - stageMap.x > 272)) {
				offscreenObjects.addElement(actor);
				activeObjects.removeElementAt(i);
				--i;
			}
		}
	}

	/**
	 * Sorts sortBuffer from start to end inclusive by y, largest first.
	 */
	private void quickSort(final int start, final int end) {
		int i = start;
		int j = end;
		// The pivot is the first element's y. The scans move i past larger y and j past smaller y,
		// then swap and step both. For ys 3, 10, 5: the first pass swaps 3 and 5, the sub-range 5,
		// 10 is swapped, and the result is 10, 5, 3.
		final int pivot = sortBuffer[i].y;
		while (i < j) {
			while (sortBuffer[i].y > pivot) {
				++i;
			}
			while (sortBuffer[j].y < pivot) {
				--j;
			}
			if (i <= j) {
				final Actor temp = sortBuffer[i];
				sortBuffer[i] = sortBuffer[j];
				sortBuffer[j] = temp;
				++i;
				--j;
			}
		}
		if (j > start) {
			quickSort(start, j);
		}
		if (i < end) {
			quickSort(i, end);
		}
	}

	/**
	 * True if any Obstacle in activeObjects overlaps the rectangle at x, y with width w and height
	 * h; only the active list is searched.
	 */
	public final boolean hitsObstacle(final int x, final int y,
			final int w, final int h) {
		for (int i = 0; i < activeObjects.size(); ++i) {
			final Actor actor = (Actor) activeObjects.elementAt(i);
			if (actor instanceof Obstacle && actor.overlaps(x, y, w, h)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the level as one int in record 1 of the Gun store, capped at 8 so a finished game
	 * saves level 8; errors are printed and ignored.
	 */
	private void saveProgress() {
		try {
			recordStore = RecordStore.openRecordStore("Gun", true);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			if (level > 8) {
				dos.writeInt(8);
			} else {
				dos.writeInt(level);
			}
			final byte[] buffer = bos.toByteArray();
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			dos.close();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recordStore = null;
	}

	/**
	 * Opens the store without creating it, so a missing store throws and leaves level unchanged;
	 * the menu only reaches this after recordStoreExists found the store.
	 */
	private void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("Gun", false);
			if (recordStore.getNumRecords() == 0) {
				level = 0;
			} else {
				final byte[] buffer = recordStore.getRecord(1);
				final DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(buffer));
				level = dis.readInt();
				dis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recordStore = null;
	}

	private static boolean recordStoreExists(final String name) {
		// listRecordStores returns null when the suite has no record stores, which counts as not
		// found.
		final String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			return false;
		}
		for (int i = stores.length; --i >= 0;) {
			if (stores[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts only from PREFETCHED, so it does nothing when there is no player, it is already
	 * playing, or sound is off.
	 */
	private void playMusic() {
		if (musicOn && music != null && music.getState() == Player.PREFETCHED) {
			try {
				music.start();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only a started player is stopped; stop returns it to PREFETCHED, the state playMusic needs.
	 */
	private void stopMusic() {
		// Rewinding makes the next start play from the beginning.
		if (music != null && music.getState() == Player.STARTED) {
			try {
				music.stop();
				music.setMediaTime(0L);
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Picks the track by loadTarget at call time: boss.mid during a boss-stage load, bg.mid
	 * otherwise. The player is prefetched and set to loop indefinitely with -1, but not started.
	 */
	private void loadMusic() {
		String path;
		if (loadTarget == 35) {
			path = "/boss.mid";
		} else {
			path = "/bg.mid";
		}
		final InputStream stream = getClass().getResourceAsStream(path);
		try {
			music = Manager.createPlayer(stream, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the player; playMusic and stopMusic do nothing until loadMusic makes a new one.
	 */
	private void closeMusic() {
		if (music == null) {
			return;
		}
		music.close();
		music = null;
	}

	/**
	 * Reads both bytes from Gunsms; with no record, the fields keep their current values.
	 * Synchronized with saveSettings, since request threads call both.
	 */
	public final synchronized void loadSettings() {
		final byte[] data = accessRecord(true, null, "Gunsms");
		if (data != null) {
			savedFlag = data[0];
			savedProgress = data[1];
		}
	}

	/**
	 * Stores savedFlag then savedProgress, the order loadSettings reads them back in.
	 */
	public final synchronized void saveSettings() {
		accessRecord(false, new byte[] { savedFlag, savedProgress }, "Gunsms");
	}

	/**
	 * A write deletes the whole store first, so reopening finds no records and the data is added
	 * as record 1. A read opens or creates the store and returns record 1, or null if the store is
	 * empty. Every error is swallowed, and a failed read gives null.
	 */
	private static byte[] accessRecord(final boolean read,
			final byte[] data, final String storeName) {
		byte[] retData = null;
		// A write with no data does nothing and returns null.
		if (data == null && !read) {
			return null;
		}
		if (!read) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception ex) {}
		}
		try {
			final RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				if (!read) {
					rs.addRecord(data, 0, data.length);
				}
			} else if (read) {
				retData = rs.getRecord(1);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex2) {}
		return retData;
	}
}
