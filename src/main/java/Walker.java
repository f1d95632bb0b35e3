/*
 * Moves a projectile from a start point toward an enemy slot in GameScreen.enemies, re-aiming at
 * the enemy as it moves. On arrival it hits the target, may chain to a nearby enemy by spawning
 * another Walker with one hop fewer, or splashes other enemies. It then plays its impact animation
 * once and removes itself from the overlays. The frames table and sheet are static and shared by
 * every instance, so they must be set before any draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker 
{ 
  /**
   * A negative anim means an instant hit: the target takes the hit here and only the impact
   * animation plays. Otherwise the flight animation index is offset by projectileAnimBase.
   */
  public Walker(byte slot, int x, int y,byte anim, byte sAnim, short[] damage2, short[] specialArgs, byte level2, byte hits2, byte animArgs2,byte spriteID)
  {
    this.targetSlot=slot;
    this.x=x; this.y=y;
    damages=damage2;
    hitEffects=specialArgs;
    splashRadius=level2;
    hopsLeft=hits2;
    accuracy=animArgs2;
    critChance=spriteID;
    if(anim<0)
    {
      if(slot>-1&&GameScreen.enemies[slot]!=null) 
    	  GameScreen.enemies[slot].takeHit(this);
      impactAnim = sAnim;
      animSet = sAnim;
      arrived = true;
    }
    else
    {
      impactAnim = sAnim;
      animSet = (byte) (anim + projectileAnimBase);
      arrived = false;
    }
    if(slot>-1&&GameScreen.enemies[slot]!=null)
    {
      // Aim is 8 px right of the enemy's posX.
      targetX = GameScreen.enemies[slot].posX+8;
      targetY = GameScreen.enemies[slot].posY;      
     }
    computeStep();
  }
  
  public static int[][][] frames=null;
  public static byte projectileAnimBase=0;


  private static Image sheet=null;
  public static final void setSheet(Image img)
  {
	sheet=null;
	sheet=img;
  }
  
  /**
   * Builds a stationary effect with no target; since arrived is true, it plays its frames once and
   * is then removed.
   */
  public Walker(int x2, int y2, byte anim)
  {
    animSet = anim;
    impactAnim = anim;
    targetSlot = -1;
    x = x2;
    y = y2;
    arrived = true;
    frame = 0;
  }
  
  private byte targetSlot=-1;
  private int targetX=0,targetY=0;
  public short[] damages={0,0,0,0,0,0},hitEffects=null;
  public byte hopsLeft=0,splashRadius=0,accuracy=0,critChance=0;
  private byte frame=0,animSet=0,impactAnim=0;
  private boolean arrived=false;
  
  private int dx=0,dy=0, x=0,y=0, stepX=0,stepY=0, stepsLeft=0;
  private final void computeStep()
  {
    stepX = targetX - x;
    stepY = targetY - y;
    if(stepX<0) stepX=-stepX;
    if(stepY<0) stepY=-stepY;
    if(stepX<stepY)
    {
      int temp=stepX;
      stepX=stepY; stepY=temp;
    }
    // Example for a 100 px horizontal gap: stepX=100, stepY=0, so dist=(25600+800-1600-200)>>8=96.
    int dist = (stepX<<8)+(stepX<<3)-(stepX<<4)-(stepX<<1)+(stepY<<7)-(stepY<<5)+(stepY<<3)-(stepY<<1);//approx. 0.96*major + 0.4*minor axis
    dist = dist>>8;
    // With dist 0 there is no movement and no division by zero; update then treats the walker as
    // arrived.
    if(dist>0)
    {
      // Scales the move to about 16 px per update, so the example gives 1600/96=16.
      stepY = (targetY - y)*16;
      stepX = (targetX - x)*16;
      stepY /= dist;
      stepX /= dist;
    }
    else
    {
      stepX=0;
      stepY=0;
    }
    // The direction is recomputed after four moves so the projectile follows a moving enemy.
    stepsLeft = 4;
  }
  
  public final void update() 
  {
    if(!arrived)
    {
        if(targetSlot>-1&&GameScreen.enemies[targetSlot]!=null)
        {
          targetX = GameScreen.enemies[targetSlot].posX+8;
          targetY = GameScreen.enemies[targetSlot].posY;
        }
        if(stepsLeft<=0) computeStep();
      if(!(x==targetX&&y==targetY)&&!(stepX==0&&stepY==0))
      {
        x+=stepX; y+=stepY;
        // Clamps overshoot so the target position is reached exactly.
        if(stepX<0&&x<=targetX||stepX>0&&x>=targetX) x=targetX;
        if(stepY<0&&y<=targetY||stepY>0&&y>=targetY) y=targetY;
        advanceFrame();
        stepsLeft--;
      }
      if((x==targetX&&y==targetY)||(stepX==0&&stepY==0))
      {
        if(targetSlot>-1&&GameScreen.enemies[targetSlot]!=null)
        {
          GameScreen.enemies[targetSlot].takeHit(this);
          if(hopsLeft>0)
          {
            hopsLeft--;
            // Searches backwards from the slot before the target, wrapping around, and stops on
            // returning to targetSlot; if none is in range, no chain is made.
            int start = targetSlot-1; if(start<0) start = GameScreen.enemies.length-1;
            // search backwards, wrapping around, for the next enemy to chain to
            for(loopIndex=start; loopIndex!=targetSlot; )
            {
              if(GameScreen.enemies[loopIndex]!=null&&loopIndex!=targetSlot&&Tower.isNearby(x-16, y, GameScreen.enemies[loopIndex].posX, GameScreen.enemies[loopIndex].posY, splashRadius-1))
              {
                // The new walker has one hop fewer and keeps splashRadius only while hops remain.
                GameScreen.addOverlay(new Walker((byte) loopIndex, x, y, (byte) (animSet-projectileAnimBase), impactAnim, damages, hitEffects, hopsLeft==0 ? 0 : splashRadius, hopsLeft, accuracy, critChance));
                GameScreen.repaintNeeded=true;
                break;
              }
              loopIndex--;
              if(loopIndex<0) loopIndex=GameScreen.enemies.length-1;
            }
            // The chain search used splashRadius as its range, and zeroing it keeps this walker
            // from also splashing below.
            splashRadius=0;
          }
        }
        // Splash hits every other live enemy within splashRadius-1 of the impact point, but never
        // the direct target.
        if(splashRadius>0&&hopsLeft<=0)
        {
          for(loopIndex=GameScreen.enemies.length-1; loopIndex!=-1; loopIndex--)
          {
        	if(GameScreen.enemies[loopIndex]!=null&&loopIndex!=targetSlot&&Tower.isNearby(x-16, y+8, GameScreen.enemies[loopIndex].posX, GameScreen.enemies[loopIndex].posY, splashRadius-1))
        	{
        	  GameScreen.enemies[loopIndex].takeHit(this);
        	}
          }
        }
        animSet = impactAnim;
        arrived = true; frame=0;
      }
    }
    else
    advanceFrame();
  }

  public final void draw(Graphics g) 
  {
	// A negative animation set draws nothing.
	if(animSet<0) return;
    for(loopIndex=frames[animSet][frame].length-1; loopIndex!=-1; loopIndex--)
    {
      // Each packed part holds an x offset in bits 8-14 with its sign in bit 15, and a y offset in
      // bits 0-6 with its sign in bit 7. Bits 16-24 give a cell whose low 4 bits are the column
      // and the rest the row, so cell 0x23 reads the sheet at (48,32).
      dx = (frames[animSet][frame][loopIndex]&0x8000)!=0 ? -((frames[animSet][frame][loopIndex]>>8)&0x7f) : (frames[animSet][frame][loopIndex]>>8)&0x7f;
      dy = (frames[animSet][frame][loopIndex]&0x80  )!=0 ? -((frames[animSet][frame][loopIndex])   &0x7f) :  (frames[animSet][frame][loopIndex])   &0x7f;
      dx-=8; dy-=8;
      g.setClip(x+dx,y+dy,16,16);
      g.drawImage(sheet, x+dx-  ((((frames[animSet][frame][loopIndex]>>16)&0x1ff)&0xf)  <<4),  y+dy-((((frames[animSet][frame][loopIndex]>>16)&0x1ff)>>4)  <<4), g.LEFT|g.TOP);
    }
  }
  
  /**
   * One counter is shared by every Walker for the loops in update and draw.
   */
  private static int loopIndex=0;
  private final void advanceFrame()
  {
    frame++;
    // At the end of the animation, an arrived walker removes itself and drops its arrays, while a
    // travelling one loops.
    if(animSet<0||frame>frames[animSet].length-1)
    {
	  if(arrived)
	  {
		GameScreen.removeOverlay(this);
		damages=null; hitEffects=null;
	  }
      else frame=0;
    }
    GameScreen.repaintNeeded=true;
  }  
}
