/**
 * Runs one enemy or pickup sprite. update moves it with the inherited physics, steps its phase
 * machine and then tests contact with game.player. setState applies the side effects of entering a
 * phase. Each hit enters phase 10 and adds to hits; once hits reach limit the sprite is launched
 * through phases 4 and 6, and on landing it becomes type 14, which finishPhase turns into 100
 * points and phase 99. Phase 12 holds while the player's stunTimer runs, and phase 99 ends all
 * processing. leftOfPlayer is written during the contact test and later picks the direction for
 * hits, launches and pushes on the player.
 */
public final class BonkSprite extends Sprite {
    /**
     * Hit count at which a hit becomes a launch. With 2, a second single hit or one double hit
     * launches the sprite.
     */
    public byte limit = 2;
    public byte hits = 0;
    /**
     * Frames during which phases 6, 10 and 12 skip the player test. setState(10) sets it to 6 and
     * update lowers it by one per frame.
     */
    private byte cooldown = 0;
    /**
     * Set once the randomInt(3) roll during a launch returns 1, even if no item slot was free, so
     * a sprite drops at most one fruit.
     */
    public boolean droppedFruit = false;
    /**
     * True when dx was negative at the last contact test, after any adjustment of dx for the
     * player's phase 8.
     */
    private boolean leftOfPlayer = false;

    public BonkSprite(BonksCanvas game) {
        super(game);
    }

    public final byte reset() {
        return 2;
    }

    /**
     * Folds phase and type into an animation index, then halves it. Phases up to 2 give
     * type*4+phase, and higher phases give 8; phases 10 and 12 and types 12 and 13 use type*4
     * instead. Example: type 3 in phase 1 gives 13, so 6; phase 4 gives 8, so 4; type 12 gives 48,
     * so 24.
     */
    public final int getState() {
        int s = (phase > 2 ? 2 : type) * 4 + (phase > 2 ? 0 : phase);
        if (phase == 10 || phase == 12 || type == 12 || type == 13) {
            s = type * 4 + 0;
        }
        return s >> 1;
    }

    /**
     * Phase 2 returns to phase 0. A type 14 sprite, which update creates when a launched sprite
     * lands, scores 100, plays sound 9 and ends in phase 99.
     */
    public final void finishPhase() {
        switch (phase) {
            case 2:
                setState((byte) 0);
                break;
        }
        if (type == 14) {
            BonksCanvas.addScore(100);
            game.playSound((byte) 9);
            phase = 99;
        }
    }

    /**
     * Most cases set phase and return. Case 4, and a hit that reaches limit, break out to the
     * shared launch code after the switch. looping is set true first, and only phase 2 clears it
     * here.
     */
    public final void setState(byte state) {
        looping = true;
        switch (state) {
            case 0:
                dirMark = facing;
                // Speed is cleared only on a real change of phase, so re-entering phase 0 keeps
                // the current speed.
                if (phase != state) {
                    speed = 0;
                }
                phase = state;
                return;
            case 2:
                looping = false;
                // Type 5 keeps its direction and motion through phase 2; every other type stops.
                if (type != 5) {
                    dirMark = -1;
                    stopMotion();
                }
                phase = state;
                return;
            case 4:
                break;
            case 10:
                // A hit gives six frames without a player test and an upward velocity of twice
                // jumpSpeed, since unary minus applies before the shift.
                cooldown = 6;
                dirMark = leftOfPlayer ? (byte) 0 : (byte) 1;
                velY = -jumpSpeed << 1;
                gravity = 0;
                airborne = true;
                if (type == 13) {
                    maxSpeed = jumpSpeed;
                    accel = 65536;
                }
                // Types 12 and 13 count a coin and keep their current phase, because state is
                // replaced by the old phase. The count stops at 10, where both soft keys change.
                if (type == 12 || type == 13) {
                    state = phase;
                    BonksCanvas.coins++;
                    if (BonksCanvas.coins >= 10) {
                        BonksCanvas.coins = 10;
                        game.setLeftSoftKey((byte) 29);
                        game.setRightSoftKey((byte) 33);
                    }
                }
                // A type 13 burst item appears at this sprite's position when an item slot is
                // free; with no slot the hit still counts.
                int slot = game.findFreeItemSlot();
                if (slot != -1) {
                    Sprite burst = game.items[slot];
                    burst.reset();
                    burst.posX = posX;
                    burst.posY = posY;
                    burst.frameW = 10;
                    burst.frameH = 10;
                    burst.type = 13;
                    burst.speed = 0;
                    burst.attach(game);
                }
                // Once the hits reach the limit, the hit turns into a launch (state 4)
                if (hits >= limit) {
                    state = 4;
                    break;
                }
                phase = state;
                return;
            case 12:
                stopMotion();
                phase = state;
                return;
            default:
                phase = state;
                return;
        }
        // This is the launch. A zero jumpSpeed is given 262144 (4.0 with 16 fractional bits), so
        // the upward velocity is never zero.
        if (jumpSpeed == 0) {
            jumpSpeed = 262144;
        }
        velY = -jumpSpeed << 1;
        gravity = 0;
        speed = maxSpeed;
        dirMark = leftOfPlayer ? (byte) 0 : (byte) 1;
        if (!droppedFruit && BonksCanvas.randomInt(3) == 1) {
            int fruitSlot = game.findFreeItemSlot();
            if (fruitSlot != -1) {
                // The fruit gets double this sprite's jump and speed, and it starts rising at its
                // own jumpSpeed in the sprite's launch direction.
                Sprite fruit = game.items[fruitSlot];
                fruit.loadFrames();
                fruit.posX = posX;
                fruit.posY = posY;
                fruit.type = 8;
                fruit.facing = dirMark;
                fruit.jumpSpeed = jumpSpeed << 1;
                fruit.maxSpeed = maxSpeed << 1;
                fruit.gravity = 0;
                fruit.accel = 65536;
                fruit.velY = -fruit.jumpSpeed;
                fruit.dir = dirMark;
            }
            droppedFruit = true;
        }
        BonksCanvas.addScore(10);
        // For type 7 both phase and state become 99, so the final assignment keeps 99 and update
        // ignores the sprite afterwards.
        if (type == 7) {
            phase = 99;
            state = phase;
        }
        phase = state;
    }

    private void toggleDirection() {
        facing = facing == 0 ? (byte) 1 : (byte) 0;
        dirMark = facing;
    }

    /**
     * Each frame runs movement and physics, type-specific motion, phase transitions and then the
     * player test.
     */
    public final void update() {
        if (phase == 99) {
            return;
        }
        // A landed type 14 sprite neither moves nor interacts; only finishPhase still acts on it.
        if (type == 14) {
            return;
        }
        // While the player is stunned, phases 4, 6, 10 and 12 keep their physics. Every other
        // phase is frozen into phase 12 with no direction.
        if (game.player.stunTimer != 0) {
            switch (phase) {
                case 4:
                case 6:
                case 10:
                case 12:
                    applyPhysics();
                    break;
                default:
                    setState((byte) 12);
                    dirMark = -1;
                    break;
            }
        } else {
            // When dirMark is 0 or 1, accel rises by 10000 per frame while it is below half of
            // maxSpeed. Any other value, such as -1, lowers it by 10000 per frame and calls
            // stopMotion once accel is no longer positive.
            switch (dirMark) {
                case 0:
                case 1:
                    dir = dirMark;
                    if (accel < (maxSpeed >> 1)) {
                        accel += 10000;
                    }
                    break;
                default:
                    if (accel > 0) {
                        accel -= 10000;
                    } else {
                        stopMotion();
                    }
                    break;
            }
            applyPhysics();
        }
        switch (type) {
            case 9:
                break;
            case 12:
            case 13:
                // Types 12 and 13 skip collision, stay airborne and end in phase 99 past the last
                // map row. Multiplication binds before <<, so with 10 rows the limit is 144 pixels
                // shifted by 16.
                if (posY > (map.rowCount - 1) * 16 << 16) {
                    phase = 99;
                    return;
                } else {
                    airborne = true;
                    break;
                }
            default:
                // The collision flags are always 4, plus 2 while moving up or 1 otherwise. A true
                // result flips the direction.
                boolean bumped = moveAndCollide(4 | (velY < 0 ? 2 : 1));
                if (bumped) {
                    toggleDirection();
                } else if (bumps > 1 && phase == 0) {
                    switch (type) {
                        case 5:
                        case 7:
                        case 8:
                        case 11:
                            break;
                        default:
                            toggleDirection();
                            break;
                    }
                }
                // These cases run on the ground with no vertical speed. Type 5 stops while the
                // player is in phase 36, the phase its grab sets; otherwise, when randomInt(40) is
                // 0, it enters phase 2 with a hop. Type 7 jumps twice jumpSpeed on every landing,
                // and type 10 stops and hops on the same 1-in-40 roll.
                if (!airborne && velY == 0) {
                    switch (type) {
                        case 5:
                            if (game.player.phase == 36) {
                                stopMotion();
                            }
                            if (game.player.phase != 36 && BonksCanvas.randomInt(40) == 0) {
                                setState((byte) 2);
                                velY = -jumpSpeed;
                                airborne = true;
                                gravity = 0;
                            }
                            break;
                        case 7:
                            velY = -jumpSpeed << 1;
                            frameIndex = 0;
                            airborne = true;
                            looping = false;
                            gravity = 0;
                            break;
                        case 10:
                            if (BonksCanvas.randomInt(40) == 0) {
                                stopMotion();
                                setState((byte) 2);
                                velY = -jumpSpeed;
                                airborne = true;
                                gravity = 0;
                                break;
                            }
                            break;
                    }
                }
                if (type == 7 && phase == 0) {
                    looping = false;
                    break;
                }
                break;
        }
        // A launch moves from phase 4 to 6 once airborne, and phase 6 ends on landing. Phase 10
        // returns to 0 on landing, and phase 12 returns to 0 when the stun ends.
        switch (phase) {
            case 4:
                if (airborne) {
                    setState((byte) 6);
                    break;
                }
                break;
            case 6:
                if (!airborne) {
                    // Landing from a launch turns the sprite into type 14 at rest, which update
                    // then skips and finishPhase scores.
                    type = 14;
                    looping = false;
                    phase = 0;
                    dirMark = -1;
                    frameIndex = 0;
                    stopMotion();
                    landed();
                    return;
                }
                break;
            case 10:
                if (!airborne) {
                    setState((byte) 0);
                    break;
                }
                break;
            case 12:
                if (game.player.stunTimer == 0) {
                    setState((byte) 0);
                    break;
                }
                break;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The player test runs in phase 0, or in phases 6, 10 and 12 once cooldown is zero and the
        // sprite is not rising; type 12 is tested even while rising.
        switch (phase) {
            case 0:
                break;
            case 6:
            case 10:
            case 12:
                if (cooldown != 0 || (velY < 0 && type != 12)) {
                    return;
                }
                break;
            default:
                return;
        }
        // Interaction with the player, based on the offset between the two sprites
        int dx = posX - game.player.posX;
        // dy adds the player's height minus this sprite's (16 for type 9), shifted to 16
        // fractional bits, to the raw vertical offset.
        int dy = ((posY - game.player.posY) + ((game.player.frameH - (type == 9 ? 16 : frameH)) << 16));
        // While the player is in phase 8 past its second frame, dx shifts by half the player's
        // width (frameW << 15), in a direction set by the player's facing.
        if (game.player.phase == 8 && game.player.frameIndex > 1) {
            switch (game.player.facing) {
                case 0:
                    dx += game.player.frameW << 15;
                    break;
                case 1:
                    dx -= game.player.frameW << 15;
                    break;
            }
        }
        boolean left = dx < 0;
        boolean above = dy < 0;
        leftOfPlayer = left;
        // The reach on each axis is the size of the sprite on the negative side: this sprite's
        // size when dx or dy is negative, otherwise the player's. Example: a 16-pixel-wide sprite
        // at dx of -10 pixels has reachX of 16 pixels, so it overlaps.
        int reachX = (left ? frameW : game.player.frameW) << 16;
        int reachY = (above ? frameH : game.player.frameH) << 16;
        int distX = dx < 0 ? -dx : dx;
        int distY = dy < 0 ? -dy : dy;
        // Beyond four reaches, type 8 sets dirMark and facing to 1 when left and 0 otherwise, the
        // same value later called towardPlayer.
        if (type == 8 && distX > 4 * reachX) {
            if (left) {
                dirMark = 1;
                facing = dirMark;
            } else {
                dirMark = 0;
                facing = dirMark;
            }
        }
        byte playerPhase;
        // Sprites of kind 2 ignore a player above them who is in phase 2 or 4.
        if (kind == 2 && game.player.posY < posY
                && ((playerPhase = game.player.phase) == 4 || playerPhase == 2)) {
            return;
        }
        if (distY > reachY) {
            return;
        }
        int towardPlayer = left ? 1 : 0;
        // On overlap with fullPower 2, every type but 4 takes a double hit. The exception is a
        // sprite in phase 6 while the player is in neither phase 10 nor 12.
        if (distX < reachX) {
            if (game.player.fullPower == 2) {
                if ((phase != 6 || game.player.phase == 10 || game.player.phase == 12) && type != 4) {
                    // hits only grows while below 100, so a double hit can reach at most 101.
                    if (hits < 100) {
                        hits += 2;
                    }
                    setState((byte) 10);
                }
            } else if (type != 4 && type != 9) {
                // Type 11 attaches the player unless the player is already attached. knock is
                // minus half the width difference, with 16 fractional bits.
                if (type == 11) {
                    if (!game.player.attached) {
                        knock = -(frameW - game.player.frameW << 15);
                        game.player.attach(this);
                    }
                } else {
                    switch (game.player.phase) {
                        case 8:
                            // Facing 1 with the sprite on the left, or facing 0 with it on the
                            // right, hurts the player. Otherwise the sprite takes one hit and
                            // enters phase 10, unless it is in phase 6.
                            if (left && game.player.facing == 1 || !left && game.player.facing == 0) {
                                hurtPlayer();
                                break;
                            }
                            if (hits < 100) {
                                hits++;
                            }
                            if (phase != 6) {
                                setState((byte) 10);
                            }
                            break;
                        case 10:
                        case 12:
                            // In player phases 10 and 12, contact counts only when the vertical
                            // gap is over half the reach. If dy is negative the sprite takes a
                            // hit; otherwise the player is hurt.
                            if (distY > reachY >> 1) {
                                if (above) {
                                    if (hits < 100) {
                                        hits++;
                                    }
                                    setState((byte) 10);
                                    break;
                                }
                                hurtPlayer();
                            }
                            break;
                        // Player phase 18 gives a double hit and also moves the player to phase
                        // 10.
                        case 18:
                            if (phase != 6) {
                                if (hits < 100) {
                                    hits += 2;
                                }
                                setState((byte) 10);
                                game.player.setState((byte) 10);
                            }
                            break;
                        default:
                            // Plain contact does nothing in sprite phases 6 and 12, or while the
                            // player has an actionLock; otherwise the type decides the outcome.
                            if (phase != 6 && phase != 12 && game.player.actionLock == 0) {
                                switch (type) {
                                    case 0:
                                    case 6:
                                        setState((byte) 2);
                                        hurtPlayer();
                                        break;
                                    case 5:
                                        if (!game.player.attached) {
                                            // Type 5 grabs the player only when facing 0 with dx
                                            // not negative, or facing 1 with dx negative. The grab
                                            // resets fullPower and nextType, puts the player in
                                            // phase 36 attached at an offset, and sets
                                            // escapePresses to 8. Otherwise it hurts the player.
                                            if (game.player.actionLock == 0 && (facing == 0 && !left || facing == 1 && left)) {
                                                game.player.fullPower = 0;
                                                game.player.nextType = 0;
                                                game.player.setState((byte) 36);
                                                knock = (left ? -frameW : 12) << 16;
                                                game.player.attach(this);
                                                BonksCanvas.escapePresses = 8;
                                                break;
                                            }
                                            hurtPlayer();
                                        }
                                        break;
                                    case 12:
                                    case 13:
                                        hurtPlayer();
                                        phase = 99;
                                        break;
                                    default:
                                        hurtPlayer();
                                        break;
                                }
                            }
                            break;
                    }
                }
            } else {
                // Without fullPower 2, types 4 and 9 can only hurt the player on contact.
                hurtPlayer();
            }
            return;
        }
        // Without overlap, nothing happens within three reaches. Between three and four reaches on
        // the ground, types 0, 5 and 6 turn to towardPlayer, and type 6 also enters phase 2 when
        // randomInt(8) is 0.
        if (distX < 3 * reachX) {
            return;
        }
        if (distX < 4 * reachX && !airborne) {
            switch (type) {
                case 0:
                case 5:
                    if (dirMark != towardPlayer) {
                        toggleDirection();
                    }
                    break;
                case 6:
                    if (dirMark != towardPlayer) {
                        toggleDirection();
                    }
                    if (BonksCanvas.randomInt(8) == 0) {
                        setState((byte) 2);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the player into phase 28 at full speed, with dir taken from leftOfPlayer. It does
     * nothing if the player is already in phase 28, has an actionLock, or this sprite is in phase
     * 6.
     */
    private void hurtPlayer() {
        if (game.player.phase != 28 && game.player.actionLock == 0 && phase != 6) {
            game.player.speed = game.player.maxSpeed;
            game.player.dir = leftOfPlayer ? (byte) 1 : (byte) 0;
            game.player.setState((byte) 28);
        }
    }
}
