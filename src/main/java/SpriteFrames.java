import javax.microedition.lcdui.Graphics;

final class SpriteFrames
{
    protected static SpriteFrames[] tables = null;
    protected byte[] data = null;
    protected byte width = (byte) 0x0;
    protected byte originX = (byte) 0x0;
    protected byte originY = (byte) 0x0;
    protected boolean flipped = false;
    protected byte hotspot = (byte) 0x0;
    protected short offsets[] = null;
    protected short tileIndex = (short) 0x0;
    protected byte layer = (byte) 0x0;
    protected boolean solid = false;

    public final static void drawTile(Graphics g, int x, int y, int x2, int y2)
    {
        // The clip limits drawing to one 16 by 16 cell. The column comes from y past a 128 pixel
        // offset, so y 2 gives 160. The row comes from tables[x].originY.
        g.setClip(x2, y2, 16, 16);
        g.drawImage(GameScreen.spriteSheet, x2 - (128 + (y << 4)), y2 - (tables[x].originY << 4), 20);
    }
}
