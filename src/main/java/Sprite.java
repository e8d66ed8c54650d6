/*
 * Models one game entity: its position and velocity in 16.16 fixed point, its collisions with the
 * active tile layer, its contact effects on the player, and an animation player driven by packed
 * tables held by the game. The constructor calls loadFrames, which takes the kind from reset(),
 * loads that kind's animations, and loads its images by slot. Each tick, update moves the sprite
 * with applyPhysics and moveAndCollide, then tests overlap with the player. advanceFrame decodes
 * the current animation entry into a source rectangle that paint and drawFrame then draw. Phase 99
 * makes update, paint and advanceFrame do nothing; map is taken lazily from
 * BonksCanvas.activeSegment.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    /**
     * Row selector into game.animations, game.frameTables and BonksCanvas.dataPrefixes.
     */
    public int kind = 0;
    /**
     * Maps a frame slot to an index in game.images; -1 marks a slot that clearFrames emptied.
     */
    private byte[] frameIndices;
    public int type;
    /**
     * Type that a type-0 sprite becomes after it is stomped (see finishPhase); when it equals
     * type, update lets the sprite fall in the default branch.
     */
    public int nextType = -1;
    /**
     * 0 draws the image mirrored, 1 draws it as stored; it is also the wall-probe side while dir
     * is -1.
     */
    public byte facing;
    public byte phase;
    /**
     * Phase seen at the last advanceFrame; a difference restarts the animation at frame 0 and
     * forces an immediate frame change.
     */
    public byte prevPhase;
    public boolean airborne;
    /**
     * When false, reaching the end of the animation calls finishPhase instead of wrapping to frame
     * 0.
     */
    public boolean looping = true;
    /**
     * Set by moveAndCollide: 1 when the row below the wall probe lacks floor, 2 when the row under
     * that lacks it too; a player pushing into a special wall tile also sets 1.
     */
    public byte bumps = 0;
    /**
     * Shared scratch value: advanceFrame stores the current animation length here, while type 13
     * stores its diagonal offset.
     */
    public int spread = 0;
    public int frameIndex = 0;
    public byte dirMark = -1;
    public int frameId = 0;
    /**
     * Display time of the current frame in milliseconds; it is compared with the time elapsed
     * since lastTick.
     */
    private int frameDelay = 0;
    private long lastTick = 0L;
    /**
     * Top-left corner of the current frame inside its image, decoded from the frame table.
     */
    private short srcX;
    private short srcY;
    public byte frameW;
    public byte frameH;
    public byte frameSlot;
    /**
     * World coordinates in 16.16 fixed point, so 65536 is one pixel; posY is the top of the
     * sprite's bottom 16-pixel cell.
     */
    public int posX;
    public int posY;
    public int speed = 0;
    public int velY = 0;
    public int accel = 0;
    /**
     * Subtracted from one pixel per tick squared in applyPhysics: 0 gives full fall acceleration
     * and 65536 (set by landed) gives none.
     */
    public int gravity = 0;
    /**
     * -1 means stopped, 1 moves right and 0 moves left.
     */
    public byte dir = 0;
    public int maxSpeed = 0;
    /**
     * Also caps downward speed in applyPhysics, and is the speed used for upward launches.
     */
    public int jumpSpeed = 0;
    public int knock = 0;
    public TileLayer map = null;
    private String imagePrefix = null;
    private byte frameCount = 1;
    private boolean isItem = false;
    public BonksCanvas game = null;
    private int tick = 0;
    /**
     * Set when the player lands on a type-0 sprite, so that finishPhase knows to transform it.
     */
    private boolean bouncedOn = false;

    /**
     * Turns this sprite into a single-slot item: dispose clears every reference and sets phase 99,
     * then the game is attached again, slot 0 gets the "/b16" image and phase 0 makes it active
     * again.
     */
    public final void attach(BonksCanvas game) {
        this.dispose();
        this.game = game;
        this.frameIndices = new byte[1];
        this.frameIndices[0] = this.game.loadImage("/b16");
        this.isItem = true;
        this.phase = 0;
    }

    public Sprite(BonksCanvas game) {
        this.game = game;
        this.loadFrames();
    }

    /**
     * The kind comes from reset(), so a subclass selects its kind by overriding reset; the kind
     * fixes how many frame slots are allocated and which file prefix their images use.
     */
    public final void loadFrames() {
        this.facing = 1;
        byte newKind = this.reset();
        this.game.loadAnimations(newKind);
        switch(newKind) {
            case 0:
                this.frameCount = 5;
                this.isItem = true;
                break;
            case 1:
                this.frameCount = 18;
                break;
            case 2:
                this.frameCount = 16;
                break;
            case 3:
                this.frameCount = 3;
                break;
        }

        this.kind = newKind;
        this.imagePrefix = BonksCanvas.dataPrefixes[newKind];
        // A new array holds zeros, so each slot skipped below refers to image 0 until advanceFrame
        // loads its own image on demand.
        this.frameIndices = new byte[this.frameCount];

        // some slots of kinds 1 and 2 are not loaded up front
        for(int slot = 0; slot < this.frameCount; ++slot) {
            if ((newKind != 1 || slot < 7 || slot > 9) && (newKind != 2 || slot != 0 && slot != 5)) {
                this.frameIndices[slot] = this.game.loadImage(new StringBuffer().append(this.imagePrefix).append(slot).toString());
            }
        }

    }

    /**
     * Treats the sprite as visible within a wide margin around the screen, which lets callers keep
     * it running slightly off screen.
     */
    public final boolean isVisible() {
        if (this.game == null) {
            return false;
        } else {
            if (this.map == null) {
                this.map = BonksCanvas.activeSegment;
            }

            int screenX = this.getScreenX();
            int screenY = this.getScreenY();
            // Shifts the test to the real top of the sprite, because posY marks its bottom
            // 16-pixel cell; a 32-pixel-tall frame starts 16 pixels higher.
            int top = screenY - (this.frameH - 16);
            // The margin is four frame sizes, or 64 pixels while the frame is still unset; a
            // 24-pixel-wide frame gets 96 pixels on each side.
            int marginX = (this.frameW == 0 ? 16 : this.frameW) << 2;
            int marginY = (this.frameH == 0 ? 16 : this.frameH) << 2;
            if (this.phase == 99) {
                return false;
            } else {
                boolean visible = screenX > -marginX && screenX < BonksCanvas.screenWidth + marginX && top > -marginY && top < BonksCanvas.screenHeight + marginY;
                // A type-9 item stays visible anywhere left of the right screen edge, however far
                // left or up or down it is.
                if (!visible && this.type == 9 && this.isItem && screenX < BonksCanvas.screenWidth) {
                    visible = true;
                }

                return visible;
            }
        }
    }

    /**
     * Applies the effect of a floor tile attribute under the player: 2 hurts unless invincible, 6
     * raises event 10, 7 sets stuck, and 10 reloads the level and switches screen.
     */
    private void touchTile(int tile) {
        switch(tile) {
            case 2:
                if (this.game.player.invincibleTimer == 0) {
                    this.game.player.triggerEvent((byte)28);
                    return;
                }
                break;
            case 6:
                this.game.player.triggerEvent((byte)10);
                return;
            case 7:
                this.game.player.stuck = true;
                break;
            case 10:
                this.game.reloadLevel();
                BonksCanvas.nextScreen = 7;
                BonksCanvas.screenId = 6;
                BonksCanvas.screenReady = false;
                return;
        }

    }

    // mask bits: 1 = floor, 2 = ceiling, 4 = wall; positions are 16.16 fixed point, tiles 16 pixels
    public final boolean moveAndCollide(int mask) {
        if (this.map == null) {
            this.map = BonksCanvas.activeSegment;
        }

        // The wall probe faces the direction of travel, or the facing while stopped; a player in
        // phase 6 probes toward the held input.
        byte side = this.dir != -1 ? this.dir : this.facing;
        if (this.type == 99 && this.phase == 6 && this.game.player.horizontalInput != 0) {
            side = this.game.player.horizontalInput > 0 ? (byte)1 : (byte)0;
        }

        this.bumps = 0;
        boolean blocked = false;
        if ((mask & 2) != 0) {
            // The ceiling probes sit 3 pixels in from the left edge and 6 pixels in from the
            // right, so a sprite can slide past a corner it only brushes.
            int leftX = this.posX + 196608;
            int topY = this.posY - (this.frameH - 16 << 16);
            int rightX = this.posX + (this.frameW - 6 << 16);
            // Dividing the fixed-point value by 16 before shifting gives the tile column: for posX
            // 40 pixels, leftX is 43 pixels, and 43/16 gives column 2.
            int leftCol = leftX / 16 >> 16;
            int topRow = topY / 16 >> 16;
            int rightCol = rightX / 16 >> 16;
            if (this.tileAt(topRow, leftCol) != 0 || this.tileAt(topRow, rightCol) != 0) {
                this.velY = -this.velY;
                this.airborne = true;
                // Because + binds tighter than <<, this is (topRow*16 + frameH) pixels, which puts
                // the sprite top exactly at the lower edge of the ceiling tile; returning here
                // skips the floor and wall checks.
                this.posY = topRow * 16 + this.frameH << 16;
                return true;
            }
        }

        if ((mask & 1) != 0) {
            this.airborne = false;
            int leftX = this.posX + 196608;
            // 17 pixels below posY is the first pixel under the feet, so a sprite resting on a
            // floor still finds it each tick.
            int footY = this.posY + 1114112;
            int rightX = this.posX + (this.frameW - 6 << 16);
            int leftCol = leftX / 16 >> 16;
            int footRow = footY / 16 >> 16;
            int rightCol = rightX / 16 >> 16;
            byte leftTile = this.tileAt(footRow, leftCol);
            byte rightTile = this.tileAt(footRow, rightCol);
            if (leftTile == 0 && rightTile == 0) {
                this.airborne = true;
                this.gravity = 0;
            } else {
                this.landed();
                // Snaps the bottom cell to sit on top of the floor row; for footRow 5 the new posY
                // is 64 pixels.
                this.posY = (footRow - 1) * 16 << 16;
                // In phases 30 and 32 the player lands without its stuck flag being cleared and
                // without tile effects; otherwise the effect of each foot tile is applied, once
                // per foot.
                if (this.type == 99) {
                    if (this.phase == 30 || this.phase == 32) {
                        return true;
                    }

                    this.game.player.stuck = false;
                    this.touchTile(leftTile);
                    this.touchTile(rightTile);
                }
            }
        }

        if ((mask & 4) != 0) {
            // Probes one pixel beyond the right edge or one pixel before the left edge, at the top
            // row and the bottom 16-pixel row of the frame.
            int edgeX = this.posX + ((side == 1 ? this.frameW + 1 : -1) << 16);
            int topY = this.posY - (this.frameH - 16 << 16);
            int bottomY = this.posY + 983040;
            int col = edgeX / 16 >> 16;
            int topRow = topY / 16 >> 16;
            int bottomRow = bottomY / 16 >> 16;
            byte topTile = this.tileAt(topRow, col);
            byte bottomTile = this.tileAt(bottomRow, col);
            if (topTile == 0 && bottomTile == 0) {
                if (this.type != 99) {
                    byte below = this.tileAt(bottomRow + 1, col);
                    byte belowNext = this.tileAt(bottomRow + 2, col);
                    // Attributes 1, 6 and 7 count as floor here, so non-player sprites learn how
                    // far the ground drops ahead.
                    if (below != 1 && below != 6 && below != 7) {
                        ++this.bumps;
                        if (belowNext != 1 && belowNext != 6 && belowNext != 7) {
                            ++this.bumps;
                        }
                    }
                }
            } else if (this.type == 99 && (topTile == 5 || topTile == 9 || topTile == 8)) {
                if (this.phase == 34 && (topTile == 9 && this.dir == 0 || topTile == 8 && this.dir == 1)) {
                    this.game.player.pendingDir = this.dir;
                    this.game.player.triggerEvent((byte)40);
                } else if (this.phase != 40 && this.phase != 34) {
                    blocked = true;
                    if (this.facing == side) {
                        this.bumps = 1;
                        // Keeps the player one pixel closer to the wall than the general case
                        // below.
                        this.posX = col * 16 + (side == 1 ? -this.frameW + 1 : 16) << 16;
                    }

                    this.stopMotion();
                }
            } else {
                blocked = true;
                this.stopMotion();
                // The player is pushed back out of the wall only with a power-up or in phase 28 or
                // 12; without those it is stopped but keeps its position.
                if (this.type != 99 || this.game.player.powerUp != 0 || this.game.player.phase == 28 || this.game.player.phase == 12) {
                    // Places the sprite against the wall: right of it at col*16+16 pixels, or
                    // ending at col*16 pixels when the wall is on the right.
                    this.posX = col * 16 + (side == 1 ? -this.frameW : 16) << 16;
                }
            }
        }

        return blocked;
    }

    /**
     * Returns the attribute of the tile at the given row and column, reading the tile byte as
     * unsigned; any index outside the map, including a negative one, reads as 0, which means open
     * space.
     */
    private byte tileAt(int row, int col) {
        byte tile = 0;

        try {
            tile = this.map.attributes[this.map.tiles[row][col] & 255];
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        return tile;
    }

    public void update() {
        if (this.phase != 99) {
            switch(this.type) {
                case 13:
                    // Expanding burst: frameIndex grows 8 pixels per tick and spread is about
                    // frameIndex divided by the square root of two (64 gives 45); after 17 ticks
                    // it passes 128 and the sprite is removed.
                    this.frameIndex += 8;
                    this.spread = this.frameIndex * 1000 / 1414;
                    if (this.frameIndex > 128) {
                        this.phase = 99;
                    }

                    return;
                case 8:
                case 9:
                    this.applyPhysics();
                    // Hitting a wall or passing the last map column ends the flight: phase 1 with
                    // looping off lets finishPhase remove the sprite once the animation ends.
                    if (this.moveAndCollide(5) || this.posX > (this.map.colCount - 1) * 16 << 16) {
                        this.stopMotion();
                        this.landed();
                        this.looping = false;
                        this.phase = 1;
                    }

                    // On the ground, type 8 stops at once while type 9 keeps its horizontal
                    // motion.
                    if (!this.airborne) {
                        this.landed();
                        if (this.type == 8) {
                            this.stopMotion();
                            this.looping = false;
                            this.phase = 1;
                        }
                    }
                    break;
                default:
                    if (this.type == this.nextType) {
                        this.applyPhysics();
                        if (this.moveAndCollide(5) || this.posX > (this.map.colCount - 1) * 16 << 16) {
                            this.stopMotion();
                            this.landed();
                            this.looping = false;
                            this.phase = 1;
                        }

                        if (!this.airborne) {
                            this.landed();
                            this.stopMotion();
                            this.looping = false;
                            this.phase = 1;
                        }
                    }
            }

            int dx = this.posX - this.game.player.posX;
            // Adds the difference of the frame heights so that dy compares the tops of the two
            // sprites.
            int dy = this.posY - this.game.player.posY + (this.game.player.frameH - this.frameH << 16);
            boolean leftOfPlayer = dx < 0;
            boolean abovePlayer = dy < 0;
            // The reach uses the width and height of whichever sprite lies to the left or above,
            // so both sides of the overlap are measured against the right box.
            int reachX = (leftOfPlayer ? this.frameW - 2 : this.game.player.frameW - 2) << 16;
            int reachY = (abovePlayer ? this.frameH : this.game.player.frameH) << 16;
            int distX = dx < 0 ? -dx : dx;
            int distY = dy < 0 ? -dy : dy;
            // shooters only act while the player is within 128 pixels horizontally
            if (distX < 8388608) {
                switch(this.type) {
                    case 7:
                        // Shoots whenever BonksCanvas.randomInt(10) returns 1; a type-7 sprite
                        // within range never reaches the contact checks.
                        if (BonksCanvas.randomInt(10) == 1) {
                            this.game.spawnBullet(this.posX, this.posY, (byte)12);
                        }
                        return;
                    case 10:
                        // Only fires while the player is within 96 pixels vertically; beyond that
                        // it falls through to the contact checks.
                        if (distY > 6291456) {
                            break;
                        }

                        // tick counts 0 to 60 and then wraps, so this shooter fires three shots,
                        // at ticks 12, 24 and 36, in every 61-tick cycle.
                        if (this.tick < 60) {
                            ++this.tick;
                        } else {
                            this.tick = 0;
                        }

                        switch(this.tick) {
                            case 12:
                            case 24:
                            case 36:
                                this.game.spawnBullet(this.posX, -(this.map.offsetY + this.frameH << 16), (byte)13);
                            default:
                                return;
                        }
                }
            }

            // Contact counts only while the sprite is not rising (velY at least 0).
            if (distY < reachY && distX < reachX && this.velY > -1) {
                switch(this.type) {
                    case 0:
                        // A hit within half the player's height is a side contact, which only
                        // stops the player when it faces this sprite; a hit from higher up is a
                        // stomp.
                        if (distY < this.game.player.frameH << 15) {
                            if (!leftOfPlayer && this.game.player.facing == 1 || leftOfPlayer && this.game.player.facing == 0) {
                                this.game.player.stopMotion();
                                return;
                            }

                            return;
                        }

                        // The stomp puts the player on top of the sprite and bounces it with event
                        // 10; a player already in phase 10 does not set bouncedOn.
                        if (this.game.player.phase != 10) {
                            this.game.player.posY = this.posY - (this.frameH << 16);
                            this.game.player.triggerEvent((byte)10);
                            this.game.player.hitTimer = 12;
                            this.game.player.stopMotion();
                            this.bouncedOn = true;
                        }

                        this.phase = 1;
                        this.looping = false;
                        return;
                    case 1:
                        ++this.game.player.knock;
                        this.game.player.triggerEvent((byte)22);
                        this.game.playSound((byte)4);
                        this.phase = 99;
                        BonksCanvas.addScore(50);
                        return;
                    case 2:
                        this.game.player.knock += 2;
                        this.game.player.triggerEvent((byte)22);
                        this.game.playSound((byte)4);
                        this.phase = 99;
                        BonksCanvas.addScore(100);
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        BonksCanvas.addScore(50);
                        this.phase = 99;
                        this.game.player.collect((byte)1);
                        this.game.playSound((byte)4);
                        return;
                    case 9:
                        // The player in phase 14 picks the item up from beside or above it; knock
                        // holds half the width difference, so a 20-pixel item and a 16-pixel
                        // player give -2 pixels and center it.
                        if (!abovePlayer && distY < this.game.player.frameH << 16 && this.game.player.phase == 14) {
                            if (!this.game.player.holding) {
                                this.knock = -(this.frameW - this.game.player.frameW << 15);
                                this.game.player.grab(this);
                            }

                            return;
                        }

                        // Player phases 10 and 12 make the item bounce up only when it lies above
                        // the player within its own height; phase 18 makes both bounce.
                        switch(this.game.player.phase) {
                            case 10:
                            case 12:
                                if (abovePlayer && distY < this.frameH << 16) {
                                    this.stopMotion();
                                    this.landed();
                                    this.velY = -this.jumpSpeed;
                                    this.looping = false;
                                    this.phase = 1;
                                }
                                return;
                            case 18:
                                this.game.player.landed();
                                this.game.player.triggerEvent((byte)10);
                                this.stopMotion();
                                this.landed();
                                this.velY = -this.jumpSpeed;
                                this.looping = false;
                                this.phase = 1;
                                return;
                            default:
                                return;
                        }
                    case 11:
                        BonksCanvas.addScore(250);
                        this.phase = 99;
                        this.game.player.collect((byte)3);
                        this.game.playSound((byte)3);
                        return;
                    case 12:
                        BonksCanvas.addScore(50);
                        this.phase = 99;
                        this.game.player.collect((byte)4);
                        this.game.playSound((byte)3);
                        return;
                    case 14:
                        break;
                    // The 4 taken here plus the 1 taken below cost 5 seconds in all; type 14 costs
                    // only the 1.
                    case 15:
                        BonksCanvas.timeSeconds -= 4;
                        break;
                    default:
                        return;
                }

                --BonksCanvas.timeSeconds;
                this.game.playSound((byte)4);
                this.phase = 99;
            }
        }
    }

    /**
     * Called by advanceFrame when a non-looping animation ends; only phase 1 is handled, and most
     * types simply return to phase 0.
     */
    public void finishPhase() {
        if (this.phase == 1) {
            switch(this.type) {
                case 0:
                    if (this.bouncedOn && this.nextType != -1) {
                        if (this.nextType == 7) {
                            // The replacement projectile appears 38 pixels above posY, and this
                            // sprite is removed.
                            this.game.spawnBullet(this.posX, this.posY - 2490368, (byte)7);
                            this.phase = 99;
                            return;
                        }

                        this.type = this.nextType;
                        // The new type is launched upward at twice the player's jump speed, and
                        // looping is turned back on.
                        this.jumpSpeed = this.game.player.jumpSpeed << 1;
                        this.velY = -this.jumpSpeed;
                        this.looping = true;
                    }

                    this.bouncedOn = false;
                    break;
                case 8:
                case 9:
                    this.phase = 99;
                    return;
            }

            this.phase = 0;
        }

    }

    /**
     * Each type owns two animation rows, one for phase 0 and one for phase 1: type 3 in phase 1
     * uses row 7.
     */
    public int getState() {
        return this.type * 2 + this.phase;
    }

    /**
     * Vertical speed is applied before it grows, and horizontal speed before it is clamped, so the
     * clamp takes effect one tick late: at maxSpeed 10, speed 8 and accel 4, the sprite moves 8
     * then 12, then the speed settles at 10.
     */
    public final void applyPhysics() {
        this.posY += this.velY;
        this.velY += 65536 - this.gravity;
        if (this.velY > this.jumpSpeed) {
            this.velY = this.jumpSpeed;
        }

        // Any dir other than 1, including -1, moves left; stopMotion zeroes speed, so a stopped
        // sprite stays in place.
        this.posX += this.dir == 1 ? this.speed : -this.speed;
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        } else {
            this.speed += this.accel;
        }

    }

    /**
     * dir -1 also makes moveAndCollide probe the wall on the facing side.
     */
    public final void stopMotion() {
        this.speed = 0;
        this.accel = 0;
        this.dir = -1;
    }

    /**
     * Removes both the vertical speed and the gravity pull until moveAndCollide finds no floor and
     * sets gravity back to 0.
     */
    public final void landed() {
        this.velY = 0;
        this.gravity = 65536;
    }

    /**
     * Clears all motion and animation state and returns kind 0; loadFrames uses the returned value
     * as the kind.
     */
    public byte reset() {
        this.type = 0;
        this.nextType = -1;
        this.facing = 1;
        this.phase = 0;
        this.prevPhase = 0;
        this.airborne = true;
        this.looping = true;
        this.bumps = 0;
        this.spread = 0;
        this.frameIndex = 0;
        this.dirMark = -1;
        this.frameId = 0;
        this.frameDelay = 0;
        this.lastTick = 0L;
        this.srcX = 0;
        this.srcY = 0;
        this.frameW = 0;
        this.frameH = 0;
        this.frameSlot = 0;
        this.speed = 0;
        this.velY = 0;
        this.accel = 0;
        this.gravity = 0;
        this.dir = 0;
        this.maxSpeed = 0;
        this.jumpSpeed = 0;
        this.knock = 0;
        this.frameCount = 1;
        this.isItem = true;
        return 0;
    }

    /**
     * Converts world X to whole screen pixels by subtracting the layer's horizontal scroll.
     */
    public int getScreenX() {
        return this.posX - this.map.scrollX >> 16;
    }

    /**
     * Vertical position does not scroll; it is only shifted by the layer's offsetY.
     */
    public final int getScreenY() {
        return (this.posY >> 16) + this.map.offsetY;
    }

    /**
     * A frame can be drawn only when its slot has an index and the image at that index has been
     * loaded.
     */
    private boolean hasFrame() {
        return this.frameIndices[this.frameSlot] != -1 && this.game.images[this.frameIndices[this.frameSlot]] != null;
    }

    public final void paintIfVisible(Graphics g, int x, int y) {
        if (this.hasFrame()) {
            this.drawFrame(g, x, y);
        }

    }

    public void paint(Graphics g) {
        if (this.phase != 99) {
            if (this.map == null) {
                this.map = BonksCanvas.activeSegment;
            }

            // blink while the player is invincible or the boss is flashing
            if (this.type == 99 && this.game.player.invincibleTimer > 0 && this.game.player.invincibleTimer % 2 == 0) {
                return;
            }

            if (this.type == 15 && this.game.boss != null && this.game.boss.flashTimer > 0 && this.game.boss.flashTimer % 2 == 0) {
                return;
            }

            // Items of types 7 and 10 act but are never drawn.
            if (this.isItem && (this.type == 7 || this.type == 10)) {
                return;
            }

            if (!this.hasFrame()) {
                return;
            }

            int screenX = this.getScreenX();
            int screenY = this.getScreenY();
            if (this.isItem && this.type == 13) {
                // Steps the source X through 10, 20, 30 and 0 on successive paints to animate the
                // burst.
                this.srcX += 10;
                this.srcY = 0;
                this.frameSlot = 0;
                if (this.srcX > 30) {
                    this.srcX = 0;
                }

                // Draws eight copies: four on the axes at frameIndex pixels and four on the
                // diagonals at spread, so every copy lies at about the same distance.
                this.paintIfVisible(g, screenX + this.frameIndex, screenY);
                this.paintIfVisible(g, screenX - this.frameIndex, screenY);
                this.paintIfVisible(g, screenX, screenY - this.frameIndex);
                this.paintIfVisible(g, screenX, screenY + this.frameIndex);
                this.paintIfVisible(g, screenX - this.spread, screenY - this.spread);
                this.paintIfVisible(g, screenX + this.spread, screenY + this.spread);
                this.paintIfVisible(g, screenX + this.spread, screenY - this.spread);
                this.paintIfVisible(g, screenX - this.spread, screenY + this.spread);
            } else {
                // Lifts tall frames so their bottom 16 pixels line up with posY; only a type-9
                // sprite that is not an item is drawn at posY itself.
                if (this.type != 9 || this.isItem) {
                    screenY -= this.frameH - 16;
                }

                // Draws only when part of the frame falls on the screen.
                if (screenX + this.frameW >= 0 && screenY + this.frameH >= 0 && screenX <= BonksCanvas.screenWidth && screenY <= BonksCanvas.screenHeight) {
                    this.drawFrame(g, screenX, screenY);
                }

            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y) {
        byte image = this.frameIndices[this.frameSlot];
        // Resets the clip to the full screen, because other drawing, such as Target.drawProgress,
        // narrows it.
        g.setClip(0, 0, BonksCanvas.screenWidth, BonksCanvas.screenHeight);
        // Transform 2 mirrors the region horizontally when the sprite faces left, and anchor 20
        // places it by its top-left corner.
        g.drawRegion(this.game.images[image], this.srcX, this.srcY, this.frameW, this.frameH, this.facing == 0 ? 2 : 0, x, y, 20);
    }

    /**
     * Moves the animation one entry forward once frameDelay milliseconds have passed, or at once
     * when the phase changed; item types 7, 10 and 13 are skipped because update drives them or
     * they are never drawn.
     */
    public final void advanceFrame() {
        if (this.phase != 99) {
            if (this.isItem) {
                switch(this.type) {
                    case 7:
                    case 10:
                    case 13:
                        return;
                }
            }

            if (System.currentTimeMillis() - this.lastTick >= this.frameDelay || this.phase != this.prevPhase) {
                try {
                    if (this.phase != this.prevPhase) {
                        this.frameIndex = 0;
                    }

                    int state = this.getState();
                    if (this.phase == 99) {
                        return;
                    }

                    this.spread = this.game.animations[this.kind][state].length;
                    // Past the last entry the animation wraps, or it calls finishPhase and then
                    // clamps to the last entry of the row that is now current.
                    if (this.frameIndex > this.spread - 1) {
                        if (this.looping) {
                            this.frameIndex = 0;
                        } else {
                            this.finishPhase();
                            int newState = this.getState();
                            if (this.phase == 99) {
                                return;
                            }

                            if (newState != state) {
                                state = newState;
                                this.spread = this.game.animations[this.kind][newState].length;
                            }

                            if (this.frameIndex > this.spread - 1) {
                                this.frameIndex = (byte)(this.spread - 1);
                            }
                        }
                    }

                    // high 16 bits: frame id, low 16 bits: delay in milliseconds
                    this.frameDelay = this.game.animations[this.kind][state][this.frameIndex];
                    this.frameId = (this.frameDelay & -65536) >> 16;
                    this.frameDelay &= 0xffff;
                    long frame = this.getFrameData(this.frameId);
                    // Packed frame layout: bits 40 to 47 hold source X, 24 to 31 source Y, 16 to
                    // 23 width, 8 to 15 height and 0 to 7 the image slot.
                    this.srcX = (short)(frame >> 40 & 255L);
                    this.srcY = (short)(frame >> 24 & 255L);
                    this.frameW = (byte)(frame >> 16 & 255L);
                    this.frameH = (byte)(frame >> 8 & 255L);
                    this.frameSlot = (byte)(frame & 255L);
                    ++this.frameIndex;
                    this.onFrameAdvance();
                    // A powered-up player uses the image slot 10 higher, except in phases 22 and
                    // 24.
                    if (this.type == 99 && this.game.player.powerUp != 0 && this.game.player.phase != 22 && this.game.player.phase != 24) {
                        this.frameSlot += 10;
                    }

                    if (!this.hasFrame()) {
                        // Loads a missing image on demand, from the kind's prefix followed by the
                        // slot number.
                        this.frameIndices[this.frameSlot] = this.game.loadImage(new StringBuffer().append(this.imagePrefix).append(this.frameSlot).toString());
                    }
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }

                // These run even when an index was out of range, so a bad entry is retried only
                // after the next delay.
                this.prevPhase = this.phase;
                this.lastTick = System.currentTimeMillis();
            }
        }
    }

    public final long getFrameData(int frame) {
        return this.game.frameTables[this.kind][frame];
    }

    /**
     * Empty hook, called after each decoded frame and before the power-up slot shift.
     */
    public void onFrameAdvance() {
    }

    /**
     * Marks every slot empty, so advanceFrame reloads each image when its slot is next shown.
     */
    public final void clearFrames() {
        for(int slot = 0; slot < this.frameCount; ++slot) {
            this.frameIndices[slot] = -1;
        }

    }

    /**
     * Phase 99 makes update, paint and advanceFrame ignore this sprite once its references are
     * cleared.
     */
    public final void dispose() {
        try {
            this.game = null;
            this.kind = -1;
            this.map = null;
            this.imagePrefix = null;
            this.frameIndices = null;
            this.phase = 99;
        } catch (NullPointerException ignored) {
        }

    }
}
