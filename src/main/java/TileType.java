import javax.microedition.lcdui.Graphics;

public final class TileType 
{
  public static TileType types[]=null; 

  public byte[] pixels =null;
  public byte overlayPriority=0,duration=0,iconRow=0;
  
  public static final void drawTile(Graphics g, int type, int frame, int x, int y)
  {
    g.setClip(x,y, 16,16);
    // Cells start 128 px in; frame picks the column and iconRow the row, 16 px each, so frame 2
    // and iconRow 3 read (160,48).
    g.drawImage(GameScreen.spriteSheet, x-  128-(frame<<4), y-(types[type].iconRow<<4), g.LEFT|g.TOP);
  }

  public boolean towerEffect = false;
  public byte speedModifier = 0;
  
  public short[] statModifiers=null;
  public short damageOverTime=0;
  public byte dodgeChange=0;

  public boolean sureHit=false;
  
}
