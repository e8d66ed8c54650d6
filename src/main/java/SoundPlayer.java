// A level's exit: a 16x16 tile that ends the level while the player overlaps it
public final class SoundPlayer {
    public int posX = 0;
    public int posY = 0;
    public byte kind = 0;
    public byte worldId = 0;
    public byte levelId = 0;
    private Player2 player = null;

    public SoundPlayer(Player2 player) {
        this.player = player;
    }

    public final boolean collide() {
        if (player == null) {
            return false;
        }
        int top = player.posY - (player.frameH - 16 << 16);
        return player.posX < posX + (16 << 16) && player.posX + (player.frameW << 16) > posX
                && top < posY + (16 << 16) && player.posY + (16 << 16) > posY;
    }

    public final void dispose() {
        player = null;
    }
}
