import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing of the stage drawn from one picture of an image group (GameCanvas.loadImageGroup). In
 * tiles and scenery it is only drawn; in the active list it blocks the hero and the hero's shots.
 * A bag (group 8) gives the hero a weapon when he touches it, and an oil barrel (group 5) bursts
 * once its health is gone and stays as a broken barrel in the scenery.
 */
public final class Obstacle extends Actor {
    private GameCanvas canvas;
    private int group;
    private int index;
    private Image image;

    public Obstacle(GameCanvas canvas, int group, int index, int x, int y) {
        this.canvas = canvas;
        this.group = group;
        this.index = index;
        this.x = x;
        this.y = y;
        health = 3;
        release();
    }

    /**
     * Loads the group again if it was dropped and takes its picture; the box is the picture.
     */
    public final void release() {
        canvas.loadImageGroup(group);
        image = images()[index];
        width = image.getWidth();
        height = image.getHeight();
    }

    private Image[] images() {
        switch (group) {
            case 1:
                return canvas.roomImages;
            case 2:
                return canvas.houseImages;
            case 3:
                return canvas.truckImages;
            case 4:
                return canvas.treeImages;
            case 5:
                return canvas.oilImages;
            case 6:
                return canvas.brokenOilImages;
            case 7:
                return canvas.sandImages;
            case 8:
                return canvas.bagImages;
            case 9:
                return canvas.bombImages;
            case 10:
                return canvas.deadTreeImages;
            case 11:
                return canvas.stoneImages;
            case 12:
                return canvas.railingImages;
            case 13:
                return canvas.flyImages;
            case 14:
                return canvas.planeImages;
            case 15:
                return canvas.greenTreeImages;
            case 16:
                return canvas.carImages;
            case 17:
                return canvas.fenceImages;
            case 50:
                return canvas.airportImages;
            case 51:
                return canvas.landImages;
            case 52:
                return canvas.shipImages;
            case 53:
                return canvas.cloud0Images;
            default:
                return canvas.cloud1Images;
        }
    }

    public final void render(Graphics g) {
        g.drawImage(image, x - canvas.stageMap.x, y - canvas.stageMap.y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Runs only in the active list. The hero stops one step short of a bag, so a bag counts as
     * touched when his box, one step larger all round, overlaps it.
     */
    public final void update() {
        Player2 hero = canvas.hero;
        if (group == 8 && overlaps(hero.x - hero.width / 2 - 4, hero.y + 4, hero.width + 8, hero.height + 8)) {
            hero.setWeapon();
            canvas.activeObjects.removeElement(this);
        } else if (group == 5 && health <= 0) {
            canvas.explosions.addElement(new Blast(canvas, 4, x, y - height / 2, 0));
            group = 6;
            index = 0;
            release();
            canvas.activeObjects.removeElement(this);
            canvas.scenery.addElement(this);
        }
    }
}
