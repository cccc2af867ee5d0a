/*
 * Runs the player-controlled actor in three modes set by setMode: walking (0), car (1) and flying
 * (2), each with its own sprite, hit box and health. Each tick, update drops a one-tick move state
 * and reads held keys into a direction (action) and state. It then turns non-positive health into
 * dying state 5, runs the mode's step routine, refreshes the canvas's active list and applies
 * enemy bullet hits. The step routines share one state machine: 0 idle, 1 moving, 2 set by
 * startDive, 3 set by startThrow, 4 game over, 5 dying, 6 no input or shooting. They move the
 * player, scroll stageMap and spawn bullets through the shared shootCooldown.
 */
import game.action.Animation;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    private GameCanvas canvas;
    private Animation[] roles;
    private Animation sprite;

    /**
     * While positive, render draws only on even values and counts it down, and isHitBy and
     * containsPoint report no hit. It therefore also grants immunity, and only render decrements
     * it. Starting from 10, the sprite shows at 10, 8, 6, 4 and 2, then draws steadily.
     */
    public int blinkTimer;

    public boolean shooting;
    public boolean inputEnabled;
    /**
     * Holds the value of shooting while a throw or dive runs, and is copied back when that
     * animation finishes.
     */
    private boolean savedShooting;
    /**
     * Ticks left before the next shot, counted down at the end of each mode routine before any
     * firing.
     */
    private int shootCooldown;

    public int lives;
    /**
     * Direction code: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 up-right, 7
     * down-right. This follows the moves each code triggers.
     */
    public int action;
    public int weaponType;
    public int weaponTimer;
    public int bombs;
    public int mode;
    /**
     * Counts ticks spent in game-over state 4 before the end-of-game screen is requested.
     */
    private int waitTimer;

    /**
     * Indices 0 to 4 are walking poses by direction, 5 is flight, 6 is the car, and 7 holds the
     * walking death and frozen poses. sprite stays null until setMode runs through enter, revive
     * or a direct call.
     */
    public Player2(GameCanvas canvas) {
        blinkTimer = 30;
        shooting = false;
        inputEnabled = true;
        savedShooting = false;
        shootCooldown = 0;
        waitTimer = 0;

        this.canvas = canvas;
        roles = new Animation[8];
        roles[0] = new Animation("/role0.bin");
        roles[1] = new Animation("/role1.bin");
        roles[2] = new Animation("/role2.bin");
        roles[3] = new Animation("/role3.bin");
        roles[4] = new Animation("/role4.bin");
        roles[5] = new Animation("/role_fly.bin");
        roles[6] = new Animation("/role_car.bin");
        roles[7] = new Animation("/role_wl.bin");
        resetStats();
    }

    /**
     * Resets only lives, weapon and bombs; position, mode, state and health are left alone.
     */
    public final void resetStats() {
        lives = 3;
        weaponType = 0;
        weaponTimer = 0;
        bombs = 5;
    }

    public final void revive(int level) {
        lives = 3;
        weaponType = 0;
        weaponTimer = 0;
        bombs = 5;
        // Levels 4 and 7 fly, 5 and 8 drive, and every other level walks. Unlike enter, this
        // neither moves the player nor adds it to activeObjects.
        if (level == 4 || level == 7) {
            setMode(2);
        } else if (level == 5 || level == 8) {
            setMode(1);
        } else {
            setMode(0);
        }
        state = 0;
        action = 0;
        shooting = false;
        inputEnabled = true;
        savedShooting = false;
        blinkTimer = 10;
        shootCooldown = 0;
        frame = 0;
    }

    public final void enter(int level) {
        if (level == 4 || level == 7) {
            setMode(2);
        } else if (level == 5 || level == 8) {
            setMode(1);
        } else {
            setMode(0);
        }
        state = 0;
        action = 0;
        shooting = false;
        inputEnabled = true;
        savedShooting = false;
        blinkTimer = 10;
        shootCooldown = 0;
        x = 112;
        // Places the feet on the lowest allowed line when the canvas is 320 tall. For example,
        // worldHeight 960 and height 320 give y = 944, which is the clamp in moveDown.
        y = canvas.stageMap.worldHeight - 16 - 320 + canvas.getHeight();
        frame = 0;
        // Each call appends this actor again; nothing here checks for an existing entry.
        canvas.activeObjects.addElement(this);
    }

    /**
     * Keeps lives, mode and health, and puts the feet 16 above the canvas height without moving
     * stageMap.
     */
    public final void restart() {
        state = 0;
        action = 0;
        shooting = false;
        inputEnabled = true;
        savedShooting = false;
        shootCooldown = 0;
        blinkTimer = 10;
        x = 112;
        y = canvas.getHeight() - 16;
        frame = 0;
    }

    /**
     * Walking is 20x25 with 1 health, the car 30x37 with 3, and flight 30x30 with 1. Car and
     * flight also drop the weapon to 0. Any other mode value leaves the previous sprite and size.
     * action is not reset.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 0:
                health = 1;
                width = 20;
                height = 25;
                sprite = roles[0];
                break;
            case 1:
                weaponType = 0;
                health = 3;
                width = 30;
                height = 37;
                sprite = roles[6];
                break;
            case 2:
                weaponType = 0;
                health = 1;
                width = 30;
                height = 30;
                sprite = roles[5];
                break;
        }
        state = 0;
    }

    public final void render(Graphics g) {
        // State 4 is game over, so the player is not drawn at all.
        if (state == 4) {
            return;
        }
        int drawX = x - canvas.stageMap.x;
        int drawY = y - canvas.stageMap.y;
        if (blinkTimer > 0) {
            if (blinkTimer % 2 == 0) {
                sprite.render(frame, g, drawX, drawY);
            }
            blinkTimer--;
        } else {
            sprite.render(frame, g, drawX, drawY);
        }
    }

    /**
     * Later checks overwrite earlier ones, so holding left and up ends with action 4 rather than 0
     * or 2. Keys 1, 7, 3 and 9 pick the diagonals directly. state becomes 1 only when some
     * direction key is held.
     */
    private void readInput() {
        if (canvas.isKeyHeld(11)) {
            action = 0;
            state = 1;
        }
        if (canvas.isKeyHeld(13)) {
            action = 1;
            state = 1;
        }
        if (canvas.isKeyHeld(10)) {
            action = 2;
            state = 1;
        }
        if (canvas.isKeyHeld(12)) {
            action = 3;
            state = 1;
        }
        // The car only has the four straight directions, matching updateCar's four movement cases.
        if (mode != 1) {
            if ((canvas.isKeyHeld(10) && canvas.isKeyHeld(11)) || canvas.isKeyHeld(1)) {
                action = 4;
                state = 1;
            }
            if ((canvas.isKeyHeld(10) && canvas.isKeyHeld(13)) || canvas.isKeyHeld(7)) {
                action = 5;
                state = 1;
            }
            if ((canvas.isKeyHeld(12) && canvas.isKeyHeld(11)) || canvas.isKeyHeld(3)) {
                action = 6;
                state = 1;
            }
            if ((canvas.isKeyHeld(12) && canvas.isKeyHeld(13)) || canvas.isKeyHeld(9)) {
                action = 7;
                state = 1;
            }
        }
    }

    public final void update() {
        // Moving lasts one tick, and readInput sets it again only while a key stays held.
        // Releasing all keys therefore drops back to idle.
        if (state == 1) {
            state = 0;
        }
        if (inputEnabled) {
            readInput();
        }
        // Excluding states 4 and 5 keeps a dying or finished player from restarting the death
        // sequence every tick.
        if (health <= 0 && state != 5 && state != 4) {
            state = 5;
        }
        switch (mode) {
            case 0:
                updateWalk();
                break;
            case 1:
                updateCar();
                break;
            case 2:
                updateFly();
                break;
        }
        canvas.updateActiveList();

        for (int i = 0; i < canvas.bullets.size(); i++) {
            Bullet bullet = (Bullet) canvas.bullets.elementAt(i);
            // Bullets of kind 9 or team 0 never hurt the player. isHitBy repeats those checks and
            // adds blink immunity and the box test.
            if (bullet.kind != 9 && bullet.team != 0 && isHitBy(bullet)) {
                health -= bullet.damage;
                bullet.remove();
            }
        }
    }

    private void moveUp() {
        // y is the feet, and the body spans y - height..y. The step is refused if the shifted box
        // touches an obstacle or the point above the head is blocked.
        if (!canvas.hitsObstacle(x - width / 2, y - 4, width, height) && !canvas.stageMap.isBlocked(x, y - 4 - height)) {
            y -= 4;
            // The feet never go above 48. When they come within 128 of the view's top, the view
            // scrolls up 4, stopping at 0. For example, y 200 with stageMap.y 80 gives 120, so the
            // view moves to 76.
            if (y < 48) y = 48;
            if (y - canvas.stageMap.y < 128) {
                canvas.stageMap.y -= 4;
                if (canvas.stageMap.y < 0) canvas.stageMap.y = 0;
            }
        }
    }

    private void moveDown() {
        // The point probed is just below the feet after the step.
        if (!canvas.hitsObstacle(x - width / 2, y + 4, width, height) && !canvas.stageMap.isBlocked(x, y + 4)) {
            y += 4;
            if (y > canvas.stageMap.worldHeight - 16) y = canvas.stageMap.worldHeight - 16;
            // The view follows once the feet are more than 272 below its top. Its top is capped at
            // worldHeight - 320, which treats the view as 320 tall.
            if (y - canvas.stageMap.y > 272) {
                canvas.stageMap.y += 4;
                if (canvas.stageMap.y > canvas.stageMap.worldHeight - 320) {
                    canvas.stageMap.y = canvas.stageMap.worldHeight - 320;
                }
            }
        }
    }

    private void moveLeft() {
        // The point probed is the left edge of the body after the step.
        if (!canvas.hitsObstacle(x - width / 2 - 4, y, width, height) && !canvas.stageMap.isBlocked(x - 4 - width / 2, y)) {
            x -= 4;
            // x stays at least 16. The view scrolls when the player comes within 64 of its left
            // edge, and not past 0.
            if (x < 16) x = 16;
            if (x - canvas.stageMap.x < 64) {
                canvas.stageMap.x -= 4;
                if (canvas.stageMap.x < 0) canvas.stageMap.x = 0;
            }
        }
    }

    private void moveRight() {
        if (!canvas.hitsObstacle(x - width / 2 + 4, y, width, height) && !canvas.stageMap.isBlocked(x + 4 + width / 2, y)) {
            x += 4;
            if (x > canvas.stageMap.worldWidth - 16) x = canvas.stageMap.worldWidth - 16;
            // With a 240-wide view, scrolling starts beyond 176. For example, worldWidth 480 caps
            // x at 464 and stageMap.x at 240.
            if (x - canvas.stageMap.x > 176) {
                canvas.stageMap.x += 4;
                if (canvas.stageMap.x > canvas.stageMap.worldWidth - 240) {
                    canvas.stageMap.x = canvas.stageMap.worldWidth - 240;
                }
            }
        }
    }

    private void updateFly() {
        switch (state) {
            case 0:
                inputEnabled = true;
                // Frame 0 is the level pose, 1 the left bank used for every leftward direction,
                // and 2 the right bank.
                switch (action) {
                    case 0:
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        frame = 1;
                        break;
                    case 3:
                        frame = 2;
                        break;
                    case 4:
                    case 5:
                        frame = 1;
                        break;
                    case 6:
                    case 7:
                        frame = 2;
                        break;
                }
                sprite.advance(frame, 1);
                break;
            case 1:
                switch (action) {
                    case 0:
                        frame = 0;
                        moveUp();
                        break;
                    case 1:
                        frame = 0;
                        moveDown();
                        break;
                    case 2:
                        moveLeft();
                        frame = 1;
                        break;
                    case 3:
                        frame = 2;
                        moveRight();
                        break;
                    case 4:
                        moveUp();
                        moveLeft();
                        frame = 1;
                        break;
                    case 5:
                        moveDown();
                        moveLeft();
                        frame = 1;
                        break;
                    case 6:
                        frame = 2;
                        moveUp();
                        moveRight();
                        break;
                    case 7:
                        frame = 2;
                        moveDown();
                        moveRight();
                        break;
                }
                sprite.advance(frame, -1);
                break;
            // After 20 waiting ticks the buy dialog is requested and the count restarts. The
            // return skips shooting.
            case 4:
                if (waitTimer >= 20) {
                    waitTimer = 0;
                    canvas.showBuyDialog();
                } else {
                    waitTimer++;
                }
                return;
            // Flight dies at once, unlike walking, which waits for a death animation. A
            // damage-free kind 0 blast marks the spot, one life is spent, and the player either
            // respawns in place with the starting loadout or goes to state 4.
            case 5:
                shooting = false;
                inputEnabled = false;
                canvas.explosions.addElement(new Blast(canvas, 0, x, y, 0));
                lives--;
                if (lives > 0) {
                    blinkTimer = 10;
                    health = 1;
                    state = 0;
                    weaponType = 0;
                    weaponTimer = 0;
                    bombs = 5;
                    action = 0;
                    shooting = false;
                    inputEnabled = true;
                    savedShooting = false;
                    shootCooldown = 0;
                    frame = 0;
                } else {
                    state = 4;
                    waitTimer = 0;
                    return;
                }
                break;
            case 6:
                shooting = false;
                inputEnabled = false;
                break;
        }

        // Cooldown 1 means firing every other tick: a shot sets 1, the next tick counts it to 0
        // and returns, and the tick after fires again.
        if (shootCooldown > 0) {
            shootCooldown--;
            return;
        }
        if (shooting && shootCooldown == 0) {
            // Flight shots leave 36 above the feet. Sideways and diagonal directions shift 8 to
            // that side and use direction code 4 or 6 instead of straight 0.
            int bulletX = x;
            int bulletY = y - 36;
            int bulletAction = 0;
            switch (action) {
                case 0:
                case 1:
                    bulletAction = 0;
                    break;
                case 2:
                case 4:
                case 5:
                    bulletX = x - 8;
                    bulletAction = 4;
                    break;
                case 3:
                case 6:
                case 7:
                    bulletX = x + 8;
                    bulletAction = 6;
                    break;
            }

            switch (weaponType) {
                case 0:
                    shootCooldown = 1;
                    break;
                case 1:
                    shootCooldown = 1;
                    // Weapon 1 adds two extra bullets beside the main shot. Flying straight gives
                    // codes 4 and 6 around the main 0, a three-way spread.
                    int sideAction = 0;
                    int otherSideAction = 0;
                    switch (action) {
                        case 0:
                        case 1:
                            sideAction = 4;
                            otherSideAction = 6;
                            break;
                        case 2:
                        case 4:
                        case 5:
                            sideAction = 0;
                            otherSideAction = 2;
                            break;
                        case 3:
                        case 6:
                        case 7:
                            sideAction = 0;
                            otherSideAction = 3;
                            break;
                    }
                    canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, sideAction));
                    canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, otherSideAction));
                    break;
                case 2:
                    // Weapon 2 leaves no cooldown, so it fires on every tick that shooting is set.
                    shootCooldown = 0;
                    break;
            }

            // Each special-weapon shot uses one unit of weaponTimer. On the last shot of weapon 1,
            // the timer drops 1 to 0 and the type resets first, so the main bullet is kind 13
            // while its two side bullets were kind 14.
            if (weaponType != 0) {
                weaponTimer--;
                if (weaponTimer <= 0) {
                    weaponType = 0;
                }
            }
            // The bullet kind is 13 plus weaponType after any expiry, so it ranges from 13 to 15
            // in flight.
            canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, bulletAction));
        }
    }

    private void updateWalk() {
        switch (state) {
            case 0:
                inputEnabled = true;
                // Idle poses are chosen by direction, and weapon 3 swaps in its own frames for the
                // straight directions.
                switch (action) {
                    case 0:
                    case 1:
                        frame = 0;
                        if (weaponType == 3) frame = 6;
                        break;
                    case 2:
                        frame = 6;
                        if (weaponType == 3) frame = 13;
                        break;
                    case 3:
                        frame = 0;
                        if (weaponType == 3) frame = 12;
                        break;
                    case 4:
                    case 5:
                        frame = 5;
                        break;
                    case 6:
                    case 7:
                        frame = 0;
                        break;
                }
                break;
            case 1:
                frame = 1;
                // Walking picks the sprite by direction. Roles 0 and 1 are up and down, 2 is
                // shared by left and right with left using frame 7, 3 is the upward diagonals and
                // 4 the downward ones.
                if (weaponType == 3 && action < 4) frame = 4;
                switch (action) {
                    case 0:
                        moveUp();
                        sprite = roles[0];
                        break;
                    case 1:
                        moveDown();
                        sprite = roles[1];
                        break;
                    case 2:
                        moveLeft();
                        sprite = roles[2];
                        frame = 7;
                        if (weaponType == 3) frame = 10;
                        break;
                    case 3:
                        moveRight();
                        sprite = roles[2];
                        break;
                    case 4:
                        moveUp();
                        moveLeft();
                        sprite = roles[3];
                        frame = 6;
                        break;
                    case 5:
                        moveDown();
                        moveLeft();
                        sprite = roles[4];
                        frame = 6;
                        break;
                    case 6:
                        moveUp();
                        moveRight();
                        sprite = roles[3];
                        break;
                    case 7:
                        moveDown();
                        moveRight();
                        sprite = roles[4];
                        break;
                }
                sprite.advance(frame, -1);
                break;
            case 2:
                // Plays the dive frame once (9 facing left, 8 for the leftward diagonals), then
                // restores shooting. inputEnabled stays false until idle state 0 sets it, so input
                // resumes one tick later.
                frame = 3;
                if (action == 2) {
                    frame = 9;
                } else if (action == 4 || action == 5) {
                    frame = 8;
                }
                sprite.advance(frame, 1);
                if (sprite.isFinished(frame)) {
                    shooting = savedShooting;
                    state = 0;
                }
                break;
            case 3:
                // When the throw animation ends, a bomb is spent and a kind 4 bullet leaves along
                // the current direction. The return skips the normal shot that tick.
                frame = 2;
                if (action == 2) {
                    frame = 8;
                } else if (action == 4 || action == 5) {
                    frame = 7;
                }
                sprite.advance(frame, 1);
                if (sprite.isFinished(frame)) {
                    int bulletX = 0;
                    int bulletY = 0;
                    // A bomb starts 20 above the feet, or 10 when facing down.
                    switch (action) {
                        case 0:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                        case 1:
                            bulletX = x;
                            bulletY = y - 10;
                            break;
                        case 2:
                        case 3:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                        case 4:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                        case 5:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                        case 6:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                        case 7:
                            bulletX = x;
                            bulletY = y - 20;
                            break;
                    }
                    shooting = savedShooting;
                    bombs--;
                    canvas.bullets.addElement(new Bullet(canvas, 4, 0, bulletX, bulletY, action));
                    state = 0;
                    return;
                }
                break;
            case 4:
                // After 20 ticks, the end of game either stores purchase flags and saves settings
                // or requests the buy dialog, depending on savedProgress being below 2.
                if (waitTimer >= 20) {
                    waitTimer = 0;
                    if (canvas.savedProgress < 2) {
                        canvas.savedFlag = 1;
                        canvas.showingPurchase = true;
                        canvas.purchaseOption = 0;
                        canvas.saveSettings();
                    } else {
                        canvas.showBuyDialog();
                    }
                } else {
                    waitTimer++;
                }
                return;
            case 5:
                // The death animation runs to its end before a life is spent. The respawn branch
                // switches back to roles[0] because dying swapped in roles[7]. The return skips
                // shooting on every dying tick.
                shooting = false;
                inputEnabled = false;
                sprite = roles[7];
                frame = 1;
                sprite.advance(frame, 1);
                if (sprite.isFinished(frame)) {
                    lives--;
                    if (lives > 0) {
                        blinkTimer = 10;
                        health = 1;
                        state = 0;
                        sprite = roles[0];
                        weaponType = 0;
                        weaponTimer = 0;
                        bombs = 5;
                        action = 0;
                        shooting = false;
                        inputEnabled = true;
                        savedShooting = false;
                        shootCooldown = 0;
                        frame = 0;
                    } else {
                        state = 4;
                        waitTimer = 0;
                    }
                }
                return;
            case 6:
                // Holds the frozen pose. The code below still counts the cooldown down, but
                // nothing fires because shooting is false.
                shooting = false;
                inputEnabled = false;
                sprite = roles[7];
                frame = 0;
                break;
        }

        if (shootCooldown > 0) {
            shootCooldown--;
            return;
        }
        if (shooting && shootCooldown == 0) {
            int bulletX = 0;
            int bulletY = 0;
            // A shot starts 20 above the feet, or 10 when facing down, and the bullet's direction
            // is action itself.
            switch (action) {
                case 0:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
                case 1:
                    bulletX = x;
                    bulletY = y - 10;
                    break;
                case 2:
                case 3:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
                case 4:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
                case 5:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
                case 6:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
                case 7:
                    bulletX = x;
                    bulletY = y - 20;
                    break;
            }

            switch (weaponType) {
                case 0:
                    shootCooldown = 1;
                    break;
                case 1:
                    shootCooldown = 1;
                    int sideAction = 0;
                    int otherSideAction = 0;
                    // The side pair is the two neighbouring directions. Up gives 4 and 6, left
                    // gives 4 and 5, and up-left gives 0 and 2.
                    switch (action) {
                        case 0:
                            sideAction = 4;
                            otherSideAction = 6;
                            break;
                        case 1:
                            sideAction = 5;
                            otherSideAction = 7;
                            break;
                        case 2:
                            sideAction = 4;
                            otherSideAction = 5;
                            break;
                        case 3:
                            sideAction = 6;
                            otherSideAction = 7;
                            break;
                        case 4:
                            sideAction = 0;
                            otherSideAction = 2;
                            break;
                        case 5:
                            sideAction = 1;
                            otherSideAction = 2;
                            break;
                        case 6:
                            sideAction = 0;
                            otherSideAction = 3;
                            break;
                        case 7:
                            sideAction = 1;
                            otherSideAction = 3;
                            break;
                    }
                    canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, sideAction));
                    canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, otherSideAction));
                    break;
                case 2:
                    shootCooldown = 0;
                    break;
                case 3:
                    // Weapon 3 fires every sixth tick: one shot, then five ticks counted down.
                    shootCooldown = 5;
                    break;
            }

            if (weaponType != 0) {
                weaponTimer--;
                if (weaponTimer <= 0) {
                    weaponType = 0;
                }
            }
            canvas.bullets.addElement(new Bullet(canvas, 13 + weaponType, 0, bulletX, bulletY, action));
        }
    }

    private void updateCar() {
        // Facing left or right, the car's box is 48x28; otherwise it is 30x37. It is set before
        // moving so the collision probes use the new shape, and the frame is the direction itself.
        if (action == 2 || action == 3) {
            width = 48;
            height = 28;
        } else {
            width = 30;
            height = 37;
        }
        frame = action;

        switch (state) {
            case 0:
                inputEnabled = true;
                break;
            case 1:
                switch (action) {
                    case 0:
                        moveUp();
                        break;
                    case 1:
                        moveDown();
                        break;
                    case 2:
                        moveLeft();
                        break;
                    case 3:
                        moveRight();
                        break;
                }
                sprite.advance(frame, -1);
                break;
            case 4:
                if (waitTimer >= 20) {
                    waitTimer = 0;
                    canvas.showBuyDialog();
                } else {
                    waitTimer++;
                }
                return;
            // The car dies at once like flight, and a respawn restores the car's 3 health.
            case 5:
                shooting = false;
                inputEnabled = false;
                canvas.explosions.addElement(new Blast(canvas, 0, x, y, 0));
                lives--;
                if (lives > 0) {
                    blinkTimer = 10;
                    health = 3;
                    state = 0;
                    weaponType = 0;
                    weaponTimer = 0;
                    bombs = 5;
                    action = 0;
                    shooting = false;
                    inputEnabled = true;
                    savedShooting = false;
                    shootCooldown = 0;
                    frame = 0;
                } else {
                    state = 4;
                    waitTimer = 0;
                    return;
                }
                break;
            case 6:
                shooting = false;
                inputEnabled = false;
                break;
        }

        if (shootCooldown > 0) {
            shootCooldown--;
            return;
        }
        // Car shots are always kind 8 with cooldown 1, whatever weaponType is. They leave 40 above
        // the feet facing up, at the feet facing down, or 32 to the side at mid-height.
        if (shooting && shootCooldown == 0) {
            shootCooldown = 1;
            int bulletX = 0;
            int bulletY = 0;
            switch (action) {
                case 0:
                    bulletX = x;
                    bulletY = y - 40;
                    break;
                case 1:
                    bulletX = x;
                    bulletY = y;
                    break;
                case 2:
                    bulletX = x - 32;
                    bulletY = y - 20;
                    break;
                case 3:
                    bulletX = x + 32;
                    bulletY = y - 20;
                    break;
            }
            canvas.bullets.addElement(new Bullet(canvas, 8, 0, bulletX, bulletY, action));
        }
    }

    /**
     * Only walking throws. shooting is saved and restored when the throw animation ends, and input
     * stays enabled.
     */
    public final void startThrow() {
        if (mode != 0) {
            return;
        }
        state = 3;
        savedShooting = shooting;
        shooting = false;
    }

    /**
     * Unlike a throw, a dive also blocks input until its animation finishes.
     */
    public final void startDive() {
        if (mode != 0) {
            return;
        }
        state = 2;
        savedShooting = shooting;
        shooting = false;
        inputEnabled = false;
    }

    /**
     * Reports no blocking for any arguments.
     */
    public final boolean isBlocked(int x, int y, int height, int width) {
        return false;
    }

    /**
     * Compares the bullet's box, centred on its position, with the player's box spanning x ±
     * width/2 and y - height to y. The comparisons are strict, so touching edges miss. For
     * example, player x 100 and width 20 span 90 to 110, and a bullet at x 112 with width 6
     * reaches 109, so it hits.
     */
    private boolean isHitBy(Bullet bullet) {
        if (bullet.team == 0 || bullet.kind == 9 || blinkTimer > 0) {
            return false;
        }
        if (bullet.x + bullet.width / 2 > x - width / 2 &&
                bullet.x - bullet.width / 2 < x + width / 2 &&
                bullet.y + bullet.height / 2 > y - height &&
                bullet.y - bullet.height / 2 < y) {
            return true;
        }
        return false;
    }

    /**
     * The car ignores pickups, and flight turns choices 3 and 4 into weapon 1. Picking up the
     * weapon already held extends its timer, 50 shots or 5 for weapon 3, while a different weapon
     * replaces it with a fresh timer. Choice 4 adds five bombs and keeps the current weapon.
     */
    public final void setWeapon() {
        if (mode == 1) {
            return;
        }
        int weapon = canvas.randomInt(4) + 1;
        if (mode == 2 && weapon > 2) {
            weapon = 1;
        }
        switch (weapon) {
            case 1:
            case 2:
                if (weaponType == weapon) {
                    weaponTimer += 50;
                } else {
                    weaponTimer = 50;
                    weaponType = weapon;
                }
                break;
            case 3:
                if (weaponType == weapon) {
                    weaponTimer += 5;
                } else {
                    weaponTimer = 5;
                    weaponType = weapon;
                }
                break;
            case 4:
                bombs += 5;
                break;
        }
    }

    /**
     * The point is padded by 16 on each side, so a blast within a 32x32 square around the body
     * counts. Blink immunity applies here too.
     */
    public final boolean containsPoint(int px, int py) {
        if (blinkTimer > 0) {
            return false;
        }
        if (px + 16 > x - width / 2 &&
                px - 16 < x + width / 2 &&
                py + 16 > y - height &&
                py - 16 < y) {
            return true;
        }
        return false;
    }

    /**
     * Left empty; death is handled through state 5 in the mode routines.
     */
    public final void onDeath() {
    }
}
