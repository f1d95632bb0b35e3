/*
 * Drives short-lived animated effects that either fly toward an enemy in GameScreen.enemies or
 * play in place, and draws them from a shared frame table and sprite sheet. On landing, an actor
 * attaches itself to its target enemy. It may then spawn a follow-on actor toward a nearby enemy,
 * or attach itself to every enemy in range. After that it switches to an end animation, and when
 * that runs out advanceFrame removes it from GameScreen's overlays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteActor
{
    /**
     * Indexed by animation, frame, then element; each int packs a tile index and a signed offset,
     * decoded in paint.
     */
    protected static int frameTable[][][] = null;
    /**
     * Added to travel animation numbers here and subtracted again when spawning a follow-on actor,
     * so the new actor reuses the same travel animation.
     */
    protected static byte frameOffset = (byte) 0x0;

    private static Image frameSheet = null;

    /**
     * -1 means no target enemy.
     */
    private byte actorIndex = (byte) 0xFF;
    private int targetX = 0, targetY = 0;
    /**
     * Passed unchanged to follow-on actors; advanceFrame drops these references when the actor is
     * removed.
     */
    protected short[] trailX = {0,0,0,0,0,0};
    protected short[] trailY = null;

    private byte trailCount = (byte) 0x0;
    /**
     * Range for both the chain search and the area attach; zero disables both.
     */
    private byte trailDistance = (byte) 0x0;
    protected byte trailType = (byte) 0x0;
    protected byte trailState = (byte) 0x0;

    private byte animIndex = (byte) 0x0;
    private byte animFrame = (byte) 0x0;
    private byte animBase = (byte) 0x0;

    /**
     * False while travelling; true while the end animation plays, so running out of frames removes
     * the actor instead of looping.
     */
    private boolean animFinished = false;

    private int elemX = 0, elemY = 0;
    private int posX = 0, posY = 0;
    /**
     * Pixels moved per step, scaled so the step is about 16 pixels long.
     */
    private int dirX = 0, dirY = 0;
    /**
     * Moves left before the heading is recomputed.
     */
    private int stepTicks = 0;

    SpriteActor(byte actorIdx, int x, int y, byte canvasFrameCount, byte animationBase, short[] trlX, short trlY[], byte range, byte count, byte type, byte state)
    {
        actorIndex = actorIdx;
        posX = x;
        posY = y;
        trailX = trlX;
        trailY = trlY;
        trailDistance = range;
        trailCount = count;
        trailType = type;
        trailState = state;

        // A negative frame count means no travel: the effect lands at once and only plays
        // animationBase.
        if (canvasFrameCount < 0)
        {
            if (actorIdx > -1 && GameScreen.enemies[actorIdx] != null)
            {
                GameScreen.enemies[actorIdx].attach(this);
            }

            animBase = animationBase;
            animIndex = animationBase;
            animFinished = true;
        }
        else
        {
            animBase = (byte) (animationBase);
            animIndex = (byte) (canvasFrameCount + frameOffset);
            animFinished = false;
        }

        if (actorIdx > -1 && GameScreen.enemies[actorIdx] != null)
        {
            targetX = GameScreen.enemies[actorIdx].centerX + 8;
            targetY = GameScreen.enemies[actorIdx].centerY;
        }

        computeStep();
    }

    protected final static void setSheet(Image img)
    {
        frameSheet = null;
        frameSheet = img;
    }

    /**
     * Stationary effect with no target: plays animation ion once, then advanceFrame removes it.
     */
    SpriteActor(int x, int y, byte ion)
    {
        actorIndex = (byte) 0xFF;
        posX = x;
        posY = y;
        animBase = ion;
        animIndex = ion;
        animFinished = true;
        animFrame = (byte) 0x0;
    }

    private final void computeStep()
    {
        dirX = targetX - posX;
        dirY = targetY - posY;

        if (dirX < 0)
        {
            dirX = -dirX;
        }
        if (dirY < 0)
        {
            dirY = -dirY;
        }

        // Sorting the deltas into larger and smaller feeds the distance estimate. Subtraction
        // binds before shift, so dirX << 8 - 5 is dirX << 3, giving (246 * larger + 102 * smaller)
        // >> 8; for deltas 40 and 30 that is (9840 + 3060) >> 8 = 50.
        if (dirX < dirY)
        {
            int cycles = dirX;
            dirX = dirY;
            dirY = cycles;
        }

        // approximate distance from the larger and smaller axis deltas, using shifts only
        int steps = ((dirX << 8) + (dirX << 8 - 5) - (dirX << 8 - 4) - (dirX << 1) + ((dirY << 8 - 1) - (dirY << 8 - 3) + (dirY << 8 - 5) - (dirY << 1))) >> 8;

        // For deltas 40 and 30 over 50 steps, dirX = 640 / 50 = 12 and dirY = 480 / 50 = 9; zero
        // steps means already on target.
        if (steps > 0)
        {
            dirY = ((targetY - posY) << 8 - 4) / steps;
            dirX = ((targetX - posX) << 8 - 4) / steps;
        }
        else
        {
            dirX = 0;
            dirY = 0;
        }

        // Recomputed every 4 moves so the heading keeps following a moving target.
        stepTicks = 4;
    }

    protected final void update()
    {
        if (!animFinished)
        {
            // Re-read each tick since the enemy may move; if it is gone, the last target point is
            // kept.
            if (actorIndex > -1 && GameScreen.enemies[actorIndex] != null)
            {
                targetX = GameScreen.enemies[actorIndex].centerX + 8;
                targetY = GameScreen.enemies[actorIndex].centerY;
            }

            if (stepTicks <= 0)
            {
                computeStep();
            }

            if ((posX != targetX || posY != targetY) && (dirX != 0 || dirY != 0))
            {
                posX = posX + dirX;
                posY = posY + dirY;

                // Clamp overshoot so the arrival test below can match exactly.
                if ((dirX < 0 && posX <= targetX) || (dirX > 0 && posX >= targetX))
                {
                    posX = targetX;
                }

                if ((dirY < 0 && posY <= targetY) || (dirY > 0 && posY >= targetY))
                {
                    posY = targetY;
                }

                advanceFrame();
                stepTicks--;
            }

            // Zero direction also counts as arrival, so an actor that cannot move still lands.
            if ((posX == targetX && posY == targetY) || (dirX == 0 && dirY == 0))
            {
                if (actorIndex > -1 && GameScreen.enemies[actorIndex] != null)
                {
                    GameScreen.enemies[actorIndex].attach(this);

                    // Chain step: one jump is used up, and the first other enemy in range,
                    // searched downward from actorIndex - 1 with wraparound, gets a new actor
                    // starting here with the remaining jumps; on the last jump its range is 0.
                    if (trailCount > 0)
                    {
                        trailCount--;
                        int i = actorIndex - 1 < 0 ? GameScreen.enemies.length - 1 : actorIndex - 1;

                        // walk the other enemies downwards, wrapping around, and jump to the first one in range
                        while (i != actorIndex)
                        {
                            if (GameScreen.enemies[i] != null && i != actorIndex)
                            {
                                if (Sprite.overlaps(posX - 16, posY, GameScreen.enemies[i].centerX, GameScreen.enemies[i].centerY, trailDistance - 1))
                                {
                                    GameScreen.addOverlay(new SpriteActor((byte) i, posX, posY, (byte) (animIndex - frameOffset), animBase, trailX, trailY, trailCount == 0 ? (byte) 0x0 : trailDistance, trailCount, trailType, trailState));
                                    GameScreen.repaintNeeded = true;
                                    break;
                                }
                            }

                            if (--i < 0)
                            {
                                i = GameScreen.enemies.length - 1;
                            }
                        }

                        // Cleared after any chain attempt, found or not, so the area attach below
                        // skips this actor.
                        trailDistance = (byte) 0x0;
                    }
                }

                // With no jumps left, every other enemy in range of a point 16 left and 8 below is
                // attached too.
                if (trailDistance > 0 && trailCount <= 0)
                {
                    for (int i = GameScreen.enemies.length - 1; i != -1; i--)
                    {
                        if (GameScreen.enemies[i] != null && i != actorIndex)
                        {
                            if (Sprite.overlaps(posX - 16, posY + 8, GameScreen.enemies[i].centerX, GameScreen.enemies[i].centerY, trailDistance - 1))
                            {
                                GameScreen.enemies[i].attach(this);
                            }
                        }
                    }
                }

                // Switch to the end animation from frame 0.
                animIndex = animBase;
                animFinished = true;
                animFrame = (byte) 0x0;
            }
        }
        else
        {
            advanceFrame();
        }
    }

    protected final void paint(Graphics g)
    {
        // A negative animation means nothing to draw.
        if (animIndex < 0)
        {
            return;
        }

        // Walks elements backwards, so element 0 is drawn last, on top.
        for (int i = frameTable[animIndex][animFrame].length - 1; i != -1; i--)
        {
            // Bits 8 to 14 hold x and bit 15 its sign; bits 0 to 6 hold y and bit 7 its sign. For
            // 0x00258305, x = -3 and y = 5, then -8 each gives -11 and -3.
            elemX = (frameTable[animIndex][animFrame][i] & 32768) != 0 ? -((frameTable[animIndex][animFrame][i] >> 8) & 127) : (frameTable[animIndex][animFrame][i] >> 8) & 127;
            elemY = (frameTable[animIndex][animFrame][i] & 128) != 0 ? -(frameTable[animIndex][animFrame][i] & 127) : (frameTable[animIndex][animFrame][i] & 127);
            elemX -= 8;
            elemY -= 8;
            // The sheet is 16 tiles wide: tile 37 in bits 16 up is column 5, row 2, so the sheet
            // shifts left 80 and up 32 to show that cell through the clip.
            g.setClip(posX + elemX, posY + elemY, 16, 16);
            g.drawImage(frameSheet, posX + elemX - (((frameTable[animIndex][animFrame][i] >> 16) & 0x01FF & 15) << 4), posY + elemY - (((frameTable[animIndex][animFrame][i] >> 16) & 0x01FF) >> 4 << 4), 20);
        }
    }

    private final void advanceFrame()
    {
        animFrame++;

        // Past the last frame, a travel animation loops and an end animation removes the actor.
        if (animIndex < 0 || animFrame > frameTable[animIndex].length - 1)
        {
            if (animFinished)
            {
                GameScreen.removeOverlay(this);
                trailX = null;
                trailY = null;
            }
            else
            {
                animFrame = (byte) 0x0;
            }
        }

        GameScreen.repaintNeeded = true;
    }
}
