import javax.microedition.lcdui.Graphics;

public final class TileType 
{
  public static TileType types[]=null; 

  public byte[] pixels =null;
  public byte width=0,height=0,offset=0;
  
  public static final void drawTile(Graphics g, int type, int dupNum, int x, int y)
  {
    g.setClip(x,y, 16,16);
    // Cells start 128 px in; dupNum picks the column and offset the row, 16 px each, so dupNum 2
    // and offset 3 read (160,48).
    g.drawImage(GameScreen.spriteSheet, x-  128-(dupNum<<4), y-(types[type].offset<<4), g.LEFT|g.TOP);
  }

  public boolean solid = false;
  public byte cost = 0;
  
  public short[] shape=null;
  public short sprite=0;
  public byte group=0;

  public boolean visible=false;
  
}
