/*
 * Drives a multi-hit enemy that walks, jumps at random, shoots, and turns back at walls, with
 * separate boxes for the area where the player can hit it and the area that hurts the player. Each
 * update tests the hit box first and the hurt box only when the hit box misses. Enough hits in
 * player phase 18 remove it and advance the game stage, and drawProgress shows the hits still
 * needed.
 */
import javax.microedition.lcdui.Graphics;

public final class Target extends Sprite {

    /**
     * The number of hits needed and the hits scored so far; these drive both the defeat check and
     * the progress bar.
     */
    public byte goal = 8;
    public byte hits = 0;

    /**
     * Offsets and sizes in pixels, measured from the sprite's top-left corner and read from the
     * frame table.
     */
    private int hurtX = 0;
    private int hurtY = 0;
    private int hurtW = 0;
    private int hurtH = 0;
    private int hitX = 0;
    private int hitY = 0;
    private int hitW = 0;
    private int hitH = 0;

    public byte flashTimer = 0;
    /**
     * Set as a side effect of overlaps, so it must be read only after an overlaps call in the same
     * update.
     */
    private boolean targetOnLeft = false;

    /**
     * Each type reserves three frame-table entries, and entries 1 and 2 hold the hit box and the
     * hurt box.
     */
    public Target(int type, BonksCanvas game) {
        super(game);
        super.type = type;
        // each packed frame entry holds x, y, width and height of a box
        long frame = getFrameData((super.type - 15) * 3 + 1);
        this.hitX = (int)(frame >> 40 & 255L);
        this.hitY = (int)(frame >> 24 & 255L);
        this.hitW = (int)(frame >> 16 & 255L);
        this.hitH = (int)(frame >> 8 & 255L);
        frame = getFrameData((super.type - 15) * 3 + 2);
        this.hurtX = (int)(frame >> 40 & 255L);
        this.hurtY = (int)(frame >> 24 & 255L);
        this.hurtW = (int)(frame >> 16 & 255L);
        this.hurtH = (int)(frame >> 8 & 255L);
    }

    /**
     * Returns kind 3 without clearing any state.
     */
    public final byte reset() {
        return 3;
    }

    public final void drawProgress(Graphics g) {
        g.setColor(65280);
        // The bar shrinks as hits rise: with screenWidth 176 and 2 of 8 hits, it is 6*112/8 = 84
        // pixels wide.
        int width = (this.goal - this.hits) * (BonksCanvas.screenWidth - 64) / this.goal;
        g.setClip(32, 16, width, 2);
        g.fillRect(32, 16, width, 2);
    }

    public final int getState() {
        // Type 15 maps to row 0, type 16 to row 1 and type 17 to row 3.
        return (super.type - 15) * 3 >> 1;
    }

    private void toggleDirection() {
        this.facing = this.facing == 0 ? (byte)1 : (byte)0;
        this.dir = this.facing;
    }

    private boolean overlaps(int offX, int offY, int rangeW, int rangeH) {
        int dx = this.posX + (offX << 16) - this.game.player.posX;
        int dy = this.posY + (-this.frameH + offY + this.game.player.frameH << 16) - this.game.player.posY;
        boolean leftOfPlayer = dx < 0;
        boolean abovePlayer = dy < 0;
        this.targetOnLeft = leftOfPlayer;
        int reachX = (leftOfPlayer ? rangeW : this.game.player.frameW) << 16;
        int reachY = (abovePlayer ? rangeH : this.game.player.frameH) << 16;
        return (dx < 0 ? -dx : dx) < reachX && (dy < 0 ? -dy : dy) < reachY;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Counts down once per paint, which produces the blink in Sprite.paint.
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }

    }

    public final void update() {
        if (this.phase != 99) {
            switch(this.dir) {
                case 0:
                case 1:
                    // While it moves, acceleration grows by 4000 per tick up to half of maxSpeed.
                    if (this.accel < this.maxSpeed >> 1) {
                        this.accel += 4000;
                    }
            }

            this.applyPhysics();
            if (BonksCanvas.randomInt(10) == 1) {
                this.game.spawnBullet(this.posX, this.posY, (byte)12);
            }

            if (this.moveAndCollide(5)) {
                this.toggleDirection();
            }

            // Jumps only from rest, while the player is moving vertically.
            if (this.velY == 0 && BonksCanvas.randomInt(6) == 1 && this.game.player.velY != 0) {
                this.velY = -this.jumpSpeed;
            }

            if (this.overlaps(this.hitX, this.hitY, this.hitW, this.hitH)) {
                switch(this.game.player.phase) {
                    case 10:
                    case 16:
                        return;
                    case 18:
                        if (this.game.boss.flashTimer == 0) {
                            // Knocks the player away from the target and sends the target the
                            // opposite way; no further hit counts while game.boss.flashTimer is
                            // nonzero.
                            this.game.player.dir = this.targetOnLeft ? (byte)1 : (byte)0;
                            this.game.player.triggerEvent((byte)10);
                            ++this.hits;
                            if (this.velY == 0) {
                                this.velY = -this.jumpSpeed;
                            }

                            this.dir = this.targetOnLeft ? (byte)0 : (byte)1;
                            if (this.hits >= this.goal) {
                                BonksCanvas.addScore(1000);
                                this.phase = 99;
                                BonksCanvas.nextScreen = 27;
                                this.game.stage = 6;
                            }

                            this.velY = -this.jumpSpeed;
                            this.flashTimer = 60;
                        }
                        break;
                    default:
                        // Touching the hit box in any other player phase hurts the player.
                        this.hurtPlayer();
                }

            } else {
                if (this.overlaps(this.hurtX, this.hurtY, this.hurtW, this.hurtH)) {
                    this.hurtPlayer();
                }

            }
        }
    }

    /**
     * Pushes the player away from the target and raises event 28, unless the player is invincible.
     */
    private void hurtPlayer() {
        if (this.game.player.invincibleTimer == 0) {
            this.game.player.dir = this.targetOnLeft ? (byte)1 : (byte)0;
            this.game.player.triggerEvent((byte)28);
        }

    }
}
