// Bonk, the player: keys arrive through setAction, enemies and items through setState, triggerEvent and collect
public final class Player2 extends Sprite {
    /**
     * Decremented by update when the dying player settles; reaching 0 outside world 9 sends the
     * game to screen 8.
     */
    public byte lives = 3;
    /**
     * Index of the last heart container. The health cap is lastHeart*2+2 halves, so the starting
     * value 2 allows 6 halves.
     */
    public byte lastHeart = 2;
    /**
     * Health is counted in halves as health*2+heartFraction. heal and hurt keep heartFraction at 1
     * or 2 while any health is left, so the starting 2 and 2 make 6 halves, a full bar.
     */
    public byte health = 2;
    public byte heartFraction = 2;
    /**
     * Upper bound for lastHeart when a heart container (collect 4) is picked up.
     */
    public byte maxHealth = 3;
    // the power of the meat eaten (0-2) and the frames it lasts; the canvas carries both into the next level
    public byte power = 0;
    /**
     * setPower and triggerEvent 22 set this to 400. update counts it down by one per frame and
     * clears power on the frame it reaches 0.
     */
    public short energy = 0;
    /**
     * keyDelay and the four timers below all lose one per update while above 0.
     */
    public int keyDelay = 0;
    /**
     * hurt sets this and actionLock to 40 frames. graceFrames also feeds both.
     */
    public int invincibleTimer = 0;
    public int stunTimer = 0;
    public int hitTimer = 0;
    public int actionLock = 0;
    public int powerUp = 0;
    /**
     * While set, update caps speed at a quarter of maxSpeed, and the jump from phase 48 uses half
     * of jumpSpeed.
     */
    public boolean stuck = false;
    public int horizontalInput = 0;
    /**
     * In phase 40 this chooses the side of the climb: 1 looks one column to the right of the body,
     * any other value looks one pixel to the left.
     */
    public byte pendingDir = -1;
    /**
     * Phase 48 sets this to 10 and lastAction to 0. While rising in phase 10, velY is halved once
     * when lastAction equals it, which cuts the jump short.
     */
    public byte pendingAction = 0;
    public byte lastAction = 0;
    public boolean holding = false;
    public boolean attached = false;
    public boolean canMove = true;
    // frames of grace asked for by the canvas after a respawn or an escape
    public int graceFrames = 0;
    // 2 while the full power lasts: every touch knocks an enemy out
    public int fullPower = 0;
    /**
     * The carried sprite, repositioned above the head at the end of every update until it is
     * thrown or disappears.
     */
    private Sprite held = null;
    /**
     * The sprite being ridden or the captor. carrierX is its posX on the previous update, so the
     * player moves by the carrier's displacement each frame.
     */
    private Sprite carrier = null;
    private int carrierX = 0;
    /**
     * Number of updates since the last setPhase; the timed phases compare it against their frame
     * counts.
     */
    private int phaseTime = 0;
    /**
     * worldId at the last refresh; finishLevel compares it with the current world to tell whether
     * an exit changed worlds.
     */
    private byte startWorld = 0;

    public Player2(BonksCanvas game) {
        super(game);
    }

    public final byte reset() {
        type = 99;
        return 1;
    }

    /**
     * Every phase that setPhase receives here is even, so halving gives a dense index; for
     * example, phase 28 gives 14.
     */
    public final int getState() {
        return phase >> 1;
    }

    /**
     * Level 0 clears energy; any other level starts a 400-frame countdown. knock is zeroed because
     * triggerEvent 22 adds it to the power level.
     */
    public final void setPower(byte level) {
        power = level;
        powerUp = level;
        energy = (short) (level == 0 ? 0 : 400);
        knock = 0;
    }

    /**
     * Clears motion, timers, carry and ride links, and power, and records the current world in
     * startWorld. lives and the health fields are left as they are.
     */
    public final void refresh() {
        clearFrames();
        stopMotion();
        velY = 0;
        gravity = 0;
        airborne = true;
        dirMark = -1;
        keyDelay = 0;
        invincibleTimer = 0;
        stunTimer = 0;
        hitTimer = 0;
        actionLock = 0;
        graceFrames = 0;
        setPower((byte) 0);
        fullPower = 0;
        stuck = false;
        horizontalInput = 0;
        pendingAction = 0;
        lastAction = 0;
        holding = false;
        held = null;
        attached = false;
        carrier = null;
        canMove = true;
        looping = true;
        phaseTime = 0;
        startWorld = BonksCanvas.worldId;
    }

    /**
     * Each phase change restarts phaseTime. Phases 8, 22 and 24 play once; finishPhase chains 22
     * to 24, and 8 or 24 back to 2.
     */
    private void setPhase(int newPhase) {
        phase = (byte) newPhase;
        phaseTime = 0;
        looping = newPhase != 8 && newPhase != 22 && newPhase != 24;
    }

    /**
     * Drops any ride or captor link, so that the next update does not pin the player back onto the
     * enemy after the jump starts.
     */
    private void jump(int impulse) {
        setPhase(10);
        velY = -impulse;
        gravity = 0;
        airborne = true;
        pendingAction = 0;
        attached = false;
        carrier = null;
        canMove = true;
    }

    /**
     * Codes 2 and 14 always apply. 4 and 48 apply only from phase 2 or 4. 10 applies only from
     * wall phases 34 and 46 or capture phase 36. 16 applies unless the player is already in 16 or
     * 18. Other codes are ignored.
     */
    public final void setAction(byte action) {
        switch (action) {
            case 2:
            case 14:
                stopMotion();
                setPhase(action);
                return;
            case 4:
            case 48:
                if (phase == 2 || phase == 4) {
                    setPhase(action);
                }
                return;
            case 8:
                // A held sprite is thrown the way the player faces at twice maxSpeed and up at
                // half jumpSpeed. With maxSpeed 2<<16 the throw moves at 4<<16.
                if (holding) {
                    held.dir = facing;
                    held.speed = maxSpeed << 1;
                    held.maxSpeed = held.speed;
                    held.accel = 0;
                    held.jumpSpeed = jumpSpeed;
                    held.velY = -(jumpSpeed >> 1);
                    held.gravity = 0;
                    holding = false;
                    held = null;
                }
                setPhase(8);
                game.playSound((byte) 5);
                return;
            case 10:
                // Jumping is the way out of a wall cling (34, 46) or a capture (36).
                if (phase == 34 || phase == 46 || phase == 36) {
                    jump(jumpSpeed);
                    game.playSound((byte) 7);
                }
                return;
            case 16:
                if (phase != 16 && phase != 18) {
                    setPhase(16);
                    stopMotion();
                    velY = 0;
                }
                return;
        }
    }

    /**
     * Code 36 is a capture: input is disabled, and update then follows the carrier from attach.
     */
    public final void setState(byte state) {
        switch (state) {
            case 10:
                jump(jumpSpeed);
                return;
            case 28:
                hurt();
                return;
            case 36:
                setPhase(36);
                stopMotion();
                velY = 0;
                canMove = false;
                game.playSound((byte) 8);
                return;
        }
    }

    public final void triggerEvent(byte event) {
        switch (event) {
            case 10:
                // A jump of 1.5 times jumpSpeed: jumpSpeed 8<<16 gives an impulse of 12<<16.
                jump(jumpSpeed + (jumpSpeed >> 1));
                return;
            case 22:
                // The sum power+knock picks the level: 0+0 gives 1, while an already powered 1 or
                // any knock of 2 gives full power 2.
                power = (byte) (power + knock > 1 ? 2 : 1);
                energy = 400;
                knock = 0;
                setPhase(22);
                return;
            case 28:
                hurt();
                return;
            case 40:
                // Phase 40 freezes the player for 5 updates, then update lifts him onto the ledge
                // beside him.
                setPhase(40);
                speed = 0;
                velY = 0;
                return;
        }
    }

    /**
     * Code 1 heals one half, code 3 adds a life, and code 4 adds a heart container up to maxHealth
     * and refills the bar. Unknown codes do nothing.
     */
    public final void collect(byte pickup) {
        switch (pickup) {
            case 1:
                heal(1);
                return;
            case 3:
                lives++;
                return;
            case 4:
                if (lastHeart < maxHealth) {
                    lastHeart++;
                }
                heal(99);
                return;
        }
    }

    /**
     * Example: health 2 and fraction 1 make 5 halves; heal(1) gives 6, which the cap allows when
     * lastHeart is 2. health then becomes (6-1)>>1 = 2 and the fraction 6-4 = 2. heal(99) simply
     * clamps to the cap.
     */
    private void heal(int halves) {
        halves += health * 2 + heartFraction;
        if (halves > lastHeart * 2 + 2) {
            halves = lastHeart * 2 + 2;
        }
        health = (byte) ((halves - 1) >> 1);
        heartFraction = (byte) (halves - health * 2);
    }

    /**
     * Removes one half, so 6 halves become 5 (health 2, fraction 1). Phases 30 and 32 ignore
     * further hurts. At 0 halves the player loses power and hops straight up into phase 30;
     * otherwise phase 28 pushes him back with half a jump.
     */
    private void hurt() {
        if (phase == 30 || phase == 32) {
            return;
        }
        int halves = health * 2 + heartFraction - 1;
        health = (byte) (halves > 0 ? (halves - 1) >> 1 : 0);
        heartFraction = (byte) (halves - health * 2);
        invincibleTimer = 40;
        actionLock = 40;
        holding = false;
        held = null;
        attached = false;
        carrier = null;
        canMove = true;
        game.playSound((byte) 6);
        if (halves <= 0) {
            power = 0;
            energy = 0;
            setPhase(30);
            stopMotion();
            velY = -jumpSpeed;
        } else {
            setPhase(28);
            if (speed == 0) {
                speed = maxSpeed;
            }
            // dir -1 means no movement direction, so the push goes away from the way he faces:
            // facing 1 gives dir 0.
            if (dir == -1) {
                dir = facing == 1 ? (byte) 0 : (byte) 1;
            }
            velY = -(jumpSpeed >> 1);
        }
        gravity = 0;
        airborne = true;
    }

    public final void grab(Sprite item) {
        held = item;
        holding = true;
    }

    /**
     * In capture phase 36 the player is placed on the enemy at once, offset by its knock, as
     * update then repeats every frame.
     */
    public final void attach(Sprite enemy) {
        attached = true;
        carrier = enemy;
        carrierX = enemy.posX;
        if (phase == 36) {
            posX = enemy.posX + enemy.knock;
        }
    }

    /**
     * Only the one-shot phases change here: 22 goes to 24, and 8 or 24 return to 2.
     */
    public final void finishPhase() {
        if (phase == 22) {
            setPhase(24);
        } else if (phase == 8 || phase == 24) {
            setPhase(2);
        }
    }

    /**
     * Order per frame: timers and power, input latch, death and level-end handling, per-phase
     * logic, steering, physics, vertical then horizontal collision, clamping, riding, landing
     * transitions, and finally the held sprite.
     */
    public final void update() {
        if (map == null) {
            map = BonksCanvas.activeSegment;
        }
        BonksCanvas.cameraDirty = true;
        // A grace request is copied into both timers once, then cleared.
        if (graceFrames > 0) {
            invincibleTimer = graceFrames;
            actionLock = graceFrames;
            graceFrames = 0;
        }
        if (keyDelay > 0) keyDelay--;
        if (invincibleTimer > 0) invincibleTimer--;
        if (actionLock > 0) actionLock--;
        if (stunTimer > 0) stunTimer--;
        if (hitTimer > 0) hitTimer--;
        // powerUp and fullPower are rewritten from power every frame, so changes made to them
        // elsewhere last at most until the next update.
        if (energy > 0 && --energy == 0) {
            power = 0;
        }
        powerUp = power;
        fullPower = power == 2 ? 2 : 0;
        phaseTime++;
        // dirMark is consumed each frame. It is ignored while canMove is false or hitTimer runs.
        int input = canMove && hitTimer == 0 ? dirMark : -1;
        dirMark = -1;

        // Phase 32 (dead) freezes the player until something outside update changes the phase.
        if (phase == 32) {
            return;
        }
        // The first frame enters 42 and stops; finishLevel runs once phaseTime passes 20. A dying
        // player (30) skips this.
        if (BonksCanvas.triggerHit && phase != 30) {
            if (phase != 42) {
                setPhase(42);
                stopMotion();
            } else if (phaseTime > 20) {
                finishLevel();
            }
            return;
        }
        switch (phase) {
            case 30:
                applyPhysics();
                // The fall ends on landing while descending, or once posY passes the map's bottom:
                // rowCount*16 pixels, so 448 pixels for 28 rows.
                if (velY >= 0 && moveAndCollide(1) || posY > map.rowCount * 16 << 16) {
                    setPhase(32);
                    BonksCanvas.levelFrozen = true;
                    lives--;
                    // World 9 never leads to screen 8 here.
                    if (lives == 0 && BonksCanvas.worldId != 9) {
                        BonksCanvas.nextScreen = 8;
                    }
                }
                return;
            case 36:
                // If the captor has gone, the player keeps the last position it gave him.
                if (carrier != null && carrier.game != null) {
                    posX = carrier.posX + carrier.knock;
                    posY = carrier.posY;
                }
                return;
            case 40:
                // Phase 40 example: with pendingDir 1, frameW 16 and posX at 816 pixels, the probe
                // at 833 pixels gives column 52, and the player lands at 832 pixels.
                if (phaseTime > 5) {
                    // Dividing the 16.16 value by 16 before the shift yields the tile index of a
                    // positive pixel x.
                    int col = (posX + (pendingDir == 1 ? frameW + 1 << 16 : -65536)) / 16 >> 16;
                    int row = (posY - (frameH - 16 << 16)) / 16 >> 16;
                    // The feet go one row above the tile row holding the top of the body, aligned
                    // to the column's left edge or, on the left, to its right edge minus frameW.
                    posY = (row - 1) * 16 << 16;
                    posX = (pendingDir == 1 ? col * 16 : col * 16 + 16 - frameW) << 16;
                    landed();
                    setPhase(2);
                }
                return;
            case 48:
                // The jump from phase 48 waits one frame. break rather than return lets physics
                // run in the same update.
                if (phaseTime > 1) {
                    jump(stuck ? jumpSpeed >> 1 : jumpSpeed);
                    pendingAction = 10;
                    lastAction = 0;
                    game.playSound((byte) 7);
                }
                break;
            case 16:
                // The dive hangs for 3 frames, then falls with velY = +jumpSpeed as phase 18.
                if (phaseTime > 3) {
                    setPhase(18);
                    velY = jumpSpeed;
                }
                return;
            case 6:
                // A skid loses 40000 (about 0.6 pixel) per frame; at zero the player faces the
                // requested side and walks.
                speed -= 40000;
                if (speed <= 0) {
                    speed = 0;
                    dir = horizontalInput > 0 ? (byte) 1 : (byte) 0;
                    setPhase(4);
                }
                break;
            case 34:
                // The wall cling holds for 20 frames, then phase 46 slides down one pixel (65536)
                // per frame. Physics is skipped in both phases.
                if (phaseTime > 20) {
                    setPhase(46);
                }
                break;
            case 46:
                posY += 65536;
                break;
            case 10:
                // The short-jump cut applies only while still rising.
                if (pendingAction != 0 && lastAction == pendingAction && velY < 0) {
                    velY >>= 1;
                    pendingAction = 0;
                }
                break;
        }

        // walking and steering in the air
        if (input != -1 && phase != 8 && phase != 18 && phase != 22 && phase != 24 && phase != 28 && phase != 34 && phase != 46) {
            // Reversing while faster than half maxSpeed starts a skid and stores the requested
            // side. Input is ignored during the skid.
            if (phase == 4 && dir != -1 && dir != input && speed > maxSpeed >> 1) {
                setPhase(6);
                horizontalInput = input == 1 ? 1 : -1;
            } else if (phase != 6) {
                dir = (byte) input;
                accel = 20000;
            }
        } else if (phase == 2 || phase == 4 || phase == 8 || phase == 22 || phase == 24) {
            accel = 0;
            speed -= 30000;
            if (speed <= 0) {
                stopMotion();
                if (phase == 4) {
                    setPhase(2);
                }
            }
        }

        if (phase != 34 && phase != 46) {
            applyPhysics();
        }
        // The stuck cap is applied after physics, so it holds whatever acceleration ran.
        if (stuck && speed > maxSpeed >> 2) {
            speed = maxSpeed >> 2;
        }
        // the floor before the walls: a pit reloads the level under the player
        moveAndCollide(velY < 0 ? 2 : 1);
        if (map == null) {
            return;
        }
        moveAndCollide(4);
        if (phase == 40) {
            return;
        }
        // colCount-1 << 20 equals ((colCount-1)*16)<<16: with 200 columns x stops at 3184 pixels.
        if (posX < 0) {
            posX = 0;
        } else if (posX > map.colCount - 1 << 20) {
            posX = map.colCount - 1 << 20;
        }

        // While riding, the player follows the carrier's horizontal move and stands on its top
        // edge.
        if (attached && carrier != null) {
            posX += carrier.posX - carrierX;
            carrierX = carrier.posX;
            posY = carrier.posY - (carrier.frameH << 16);
            landed();
            airborne = false;
            int gap = posX - carrier.posX;
            // The ride ends when the carrier disappears or has phase 99, or when the player has
            // slid more than the carrier's width to its right or his own width to its left.
            if (carrier.game == null || carrier.phase == 99 || gap > carrier.frameW << 16 || gap < -(frameW << 16)) {
                attached = false;
                carrier = null;
            }
        }
        // A rising player never counts as on the floor.
        boolean onFloor = !airborne && velY >= 0;
        switch (phase) {
            case 2:
            case 4:
            case 6:
            case 8:
                // Walking off a ledge starts falling (12).
                if (!onFloor) {
                    setPhase(12);
                }
                break;
            case 10:
                if (velY >= 0) {
                    setPhase(14);
                }
                break;
            case 12:
            case 14:
                if (onFloor) {
                    setPhase(2);
                } else if (bumps == 1) {
                    setPhase(34);
                    speed = 0;
                    accel = 0;
                    velY = 0;
                    dir = facing;
                }
                break;
            case 18:
                // Landing from a dive shakes the screen for 8 frames and stuns for 60.
                if (onFloor) {
                    BonksCanvas.shakeFrames = 8;
                    stunTimer = 60;
                    setPhase(2);
                }
                break;
            case 28:
            case 46:
                // The phaseTime guard keeps 28 and 46 for at least two updates before a landing
                // ends them.
                if (onFloor && phaseTime > 1) {
                    stopMotion();
                    setPhase(2);
                }
                break;
        }

        // The held sprite sits one pixel above the head, offset by its own knock, and is released
        // once it is gone or has phase 99.
        if (holding) {
            if (held.game == null || held.phase == 99) {
                holding = false;
                held = null;
            } else {
                held.posX = posX + held.knock;
                held.posY = posY - (frameH + 1 << 16);
            }
        }
    }

    /**
     * Trigger kind 5 goes straight to screen 17. Otherwise a world change into worlds 2 to 5 opens
     * the story screen for that stage, and any other exit loads the next level on screen 7.
     */
    private void finishLevel() {
        if (BonksCanvas.triggerKind == 5) {
            BonksCanvas.nextScreen = 17;
            return;
        }
        // levelsLeft never drops below 1 here.
        if (BonksCanvas.levelsLeft > 1) {
            BonksCanvas.levelsLeft--;
        }
        // Story stages come only from a different world than the one in which the level began.
        if (BonksCanvas.worldId != startWorld && BonksCanvas.worldId >= 2 && BonksCanvas.worldId <= 5) {
            game.stage = BonksCanvas.worldId;
            BonksCanvas.nextScreen = 27;
            return;
        }
        BonksCanvas.nextScreen = 7;
        BonksCanvas.screenId = 6;
        BonksCanvas.screenReady = false;
    }
}
