public final class BonkSprite extends Sprite {
    public byte limit = 2;
    public byte count = 0;
    private byte cooldown = 0;
    public boolean launched = false;
    private boolean facingLeft = false;

    public BonkSprite(BonksCanvas game) {
        super(game);
    }

    public final byte reset() {
        return 2;
    }

    public final int getState() {
        int s = (phase > 2 ? 2 : type) * 4 + (phase > 2 ? 0 : phase);
        if (phase == 10 || phase == 12 || type == 12 || type == 13) {
            s = type * 4 + 0;
        }
        return s >> 1;
    }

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

    public final void setState(byte state) {
        looping = true;
        switch (state) {
            case 0:
                dirMark = facing;
                if (phase != state) {
                    speed = 0;
                }
                phase = state;
                return;
            case 2:
                looping = false;
                if (type != 5) {
                    dirMark = -1;
                    stopMotion();
                }
                phase = state;
                return;
            case 4:
                break;
            case 10:
                cooldown = 6;
                dirMark = facingLeft ? (byte) 0 : (byte) 1;
                velY = -jumpSpeed << 1;
                gravity = 0;
                grounded = true;
                if (type == 13) {
                    maxSpeed = jumpSpeed;
                    accel = 65536;
                }
                if (type == 12 || type == 13) {
                    state = phase;
                    BonksCanvas.coins++;
                    if (BonksCanvas.coins >= 10) {
                        BonksCanvas.coins = 10;
                        game.setLeftSoftKey((byte) 29);
                        game.setRightSoftKey((byte) 33);
                    }
                }
                int slot = game.findFreeItemSlot();
                if (slot != -1) {
                    Sprite coin = game.items[slot];
                    coin.reset();
                    coin.posX = posX;
                    coin.posY = posY;
                    coin.frameW = 10;
                    coin.frameH = 10;
                    coin.type = 13;
                    coin.speed = 0;
                    coin.attach(game);
                }
                // Once the hit count reaches the limit, the hit turns into a launch (state 4)
                if (count >= limit) {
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
        if (jumpSpeed == 0) {
            jumpSpeed = 262144;
        }
        velY = -jumpSpeed << 1;
        gravity = 0;
        speed = maxSpeed;
        dirMark = facingLeft ? (byte) 0 : (byte) 1;
        if (!launched && BonksCanvas.randomInt(3) == 1) {
            int slot2 = game.findFreeItemSlot();
            if (slot2 != -1) {
                Sprite proj = game.items[slot2];
                proj.loadFrames();
                proj.posX = posX;
                proj.posY = posY;
                proj.type = 8;
                proj.facing = dirMark;
                proj.jumpSpeed = jumpSpeed << 1;
                proj.maxSpeed = maxSpeed << 1;
                proj.gravity = 0;
                proj.accel = 65536;
                proj.velY = -proj.jumpSpeed;
                proj.dir = dirMark;
            }
            launched = true;
        }
        BonksCanvas.addScore(10);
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

    public final void update() {
        if (phase == 99) {
            return;
        }
        if (type == 14) {
            return;
        }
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
                if (posY > (map.rowCount - 1) * 16 << 16) {
                    phase = 99;
                    return;
                } else {
                    grounded = true;
                    break;
                }
            default:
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
                if (!grounded && velY == 0) {
                    switch (type) {
                        case 5:
                            if (((Sprite) game.player).phase == 36) {
                                stopMotion();
                            }
                            if (((Sprite) game.player).phase != 36 && BonksCanvas.randomInt(40) == 0) {
                                setState((byte) 2);
                                velY = -jumpSpeed;
                                grounded = true;
                                gravity = 0;
                            }
                            break;
                        case 7:
                            velY = -jumpSpeed << 1;
                            frameIndex = 0;
                            grounded = true;
                            looping = false;
                            gravity = 0;
                            break;
                        case 10:
                            if (BonksCanvas.randomInt(40) == 0) {
                                stopMotion();
                                setState((byte) 2);
                                velY = -jumpSpeed;
                                grounded = true;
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
        switch (phase) {
            case 4:
                if (grounded) {
                    setState((byte) 6);
                    break;
                }
                break;
            case 6:
                if (!grounded) {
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
                if (!grounded) {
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
        int dy = ((posY - game.player.posY) + ((game.player.frameH - (type == 9 ? 16 : frameH)) << 16));
        if (((Sprite) game.player).phase == 8 && game.player.frameIndex > 1) {
            switch (game.player.facing) {
                case 0:
                    dx += game.player.frameW << 15;
                    break;
                case 1:
                    dx -= game.player.frameW << 15;
                    break;
            }
        }
        boolean goingLeft = dx < 0;
        boolean goingUp = dy < 0;
        facingLeft = goingLeft;
        int absX = (goingLeft ? frameW : game.player.frameW) << 16;
        int absY = (goingUp ? frameH : game.player.frameH) << 16;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        if (type == 8 && adx > 4 * absX) {
            if (goingLeft) {
                dirMark = 1;
                facing = dirMark;
            } else {
                dirMark = 0;
                facing = dirMark;
            }
        }
        byte playerPhase;
        if (kind == 2 && game.player.posY < posY
                && ((playerPhase = ((Sprite) game.player).phase) == 4 || playerPhase == 2)) {
            return;
        }
        if (ady > absY) {
            return;
        }
        int require = goingLeft ? 1 : 0;
        if (adx < absX) {
            if (game.player.jumpSpeed == 2) {
                if ((phase != 6 || ((Sprite) game.player).phase == 10 || ((Sprite) game.player).phase == 12) && type != 4) {
                    if (count < 100) {
                        count += 2;
                    }
                    setState((byte) 10);
                }
            } else if (type != 4 && type != 9) {
                if (type == 11) {
                    if (!game.player.attached) {
                        knock = -(frameW - game.player.frameW << 15);
                        game.player.attach(this);
                    }
                } else {
                    switch (((Sprite) game.player).phase) {
                        case 8:
                            if (goingLeft && game.player.facing == 1 || !goingLeft && game.player.facing == 0) {
                                attackTarget();
                                break;
                            }
                            if (count < 100) {
                                count++;
                            }
                            if (phase != 6) {
                                setState((byte) 10);
                            }
                            break;
                        case 10:
                        case 12:
                            if (ady > absY >> 1) {
                                if (goingUp) {
                                    if (count < 100) {
                                        count++;
                                    }
                                    setState((byte) 10);
                                    break;
                                }
                                attackTarget();
                            }
                            break;
                        case 18:
                            if (phase != 6) {
                                if (count < 100) {
                                    count += 2;
                                }
                                setState((byte) 10);
                                game.player.setState((byte) 10);
                            }
                            break;
                        default:
                            if (phase != 6 && phase != 12 && game.player.actionLock == 0) {
                                switch (type) {
                                    case 0:
                                    case 6:
                                        setState((byte) 2);
                                        attackTarget();
                                        break;
                                    case 5:
                                        if (!game.player.attached) {
                                            if (game.player.actionLock == 0 && (facing == 0 && !goingLeft || facing == 1 && goingLeft)) {
                                                game.player.jumpSpeed = 0;
                                                game.player.nextType = 0;
                                                game.player.setState((byte) 36);
                                                knock = (goingLeft ? -frameW : 12) << 16;
                                                game.player.attach(this);
                                                BonksCanvas.holdFrames = 8;
                                                break;
                                            }
                                            attackTarget();
                                        }
                                        break;
                                    case 12:
                                    case 13:
                                        attackTarget();
                                        phase = 99;
                                        break;
                                    default:
                                        attackTarget();
                                        break;
                                }
                            }
                            break;
                    }
                }
            } else {
                attackTarget();
            }
            return;
        }
        if (adx < 3 * absX) {
            return;
        }
        if (adx < 4 * absX && !grounded) {
            switch (type) {
                case 0:
                case 5:
                    if (dirMark != require) {
                        toggleDirection();
                    }
                    break;
                case 6:
                    if (dirMark != require) {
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

    private void attackTarget() {
        if (((Sprite) game.player).phase != 28 && game.player.actionLock == 0 && phase != 6) {
            game.player.speed = ((Sprite) game.player).maxSpeed;
            game.player.dir = facingLeft ? (byte) 1 : (byte) 0;
            game.player.setState((byte) 28);
        }
    }
}
