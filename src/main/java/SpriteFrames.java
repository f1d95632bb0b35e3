import javax.microedition.lcdui.Graphics;

final class SpriteFrames
{
    protected static SpriteFrames[] types = null;
    protected byte[] pixels = null;
    protected byte overlayPriority = (byte) 0x0;
    protected byte duration = (byte) 0x0;
    protected byte iconRow = (byte) 0x0;
    protected boolean towerEffect = false;
    protected byte speedModifier = (byte) 0x0;
    protected short statModifiers[] = null;
    protected short damageOverTime = (short) 0x0;
    protected byte dodgeChange = (byte) 0x0;
    protected boolean sureHit = false;

    public final static void drawTile(Graphics g, int type, int frame, int x, int y)
    {
        // The clip limits drawing to one 16 by 16 cell. The column comes from frame past a 128 pixel
        // offset, so frame 2 gives 160. The row comes from types[type].iconRow.
        g.setClip(x, y, 16, 16);
        g.drawImage(GameScreen.spriteSheet, x - (128 + (frame << 4)), y - (types[type].iconRow << 4), 20);
    }
}
