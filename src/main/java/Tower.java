import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower implements Actor
{
    public static Tower[][] levels = null;

    public byte maxLevel = 3;

    public boolean active = false;

    public byte slot = 0;

    public static Image sprites = null;

    public int sortKey = 0;

    public byte type = 0;

    public byte[] extraData = null;

    public byte direction = 0;

    private int frameX = 0;

    private int frameY = 0;

    public byte level = 0;

    public byte damage = 11;

    public byte range = 0;

    public byte age = 0;

    public boolean flying = false;

    public int posX = 0;

    public int posY = 0;

    public byte category = 0;

    public byte cooldown = 10;

    public byte cooldownTimer = 0;

    public byte targetLimit = 1;

    public byte slowPercent = 0;

    public byte splashPercent = 0;

    // High nibble: range for most categories, low nibble: range for category 2
    public byte attackPower = 0;

    public byte sellGold = 0;

    public byte targetFlags = 0;

    public byte[] slotUsed = null;

    public short[] buffs = null;

    public short[] effects = null;

    public short[] bonuses = null;

    public short[] statBoosts = null;

    private byte shotsFired = 0;

    private byte focusIndex = -1;

    /**
     * Scratch state shared by every tower, so fire, drawStatus and drawEffects must not run on two
     * towers at once or call back into each other.
     */
    private static int loopIndex = 0;

    private static byte bestAge = -1;

    private static Enemy currentTarget = null;

    private static int rangeSpan = 0;

    private static int offsetX = 0;

    private static int offsetY = 0;

    private static String numberText = "";

    public static short[][] attackTable = null;

    public static byte[][] slotTable = null;

    public static byte[][] slotTable2 = null;

    /**
     * Builds a template entry for levels[type][level]; placed towers copy their stats from these.
     */
    public Tower(int typeIndex)
    {
        type = (byte) typeIndex;
    }

    /**
     * The stored posY is 16 below y, so drawing and depth sorting use the bottom edge of the 32x48
     * sprite.
     */
    public Tower(int typeIndex, int x, int y, int slotIndex, int levelIndex)
    {
        posX = x;
        posY = y + 16;
        slot = (byte) slotIndex;
        type = (byte) typeIndex;
        level = (byte) levelIndex;
        // Type-wide data comes from level 0 of the template, whatever levelIndex is given.
        extraData = levels[type][0].extraData;
        setFrame((int) levels[type][0].direction);
        flying = levels[type][0].flying;
        category = levels[type][0].category;
        targetFlags = levels[type][0].targetFlags;
        loadLevelStats();
        if(levels[typeIndex][levelIndex].slotUsed != null)
        {
            slotUsed = new byte[levels[typeIndex][levelIndex].slotUsed.length];
        }

        // The first shot waits a full cooldown, overriding the template timer that loadLevelStats
        // copied.
        cooldownTimer = cooldown;
        // Category 3 starts inactive, and setActive(false) zeroes attackPower so no range is drawn
        // for it.
        setActive(category != 3);
    }

    /**
     * Resets every stat to the template for the current level; recalcStats relies on this so
     * upgrades never stack across calls.
     */
    private final void loadLevelStats()
    {
        damage = levels[type][level].damage;
        range = levels[type][level].range;
        age = levels[type][level].age;
        cooldown = levels[type][level].cooldown;
        cooldownTimer = levels[type][level].cooldownTimer;
        targetLimit = levels[type][level].targetLimit;
        slowPercent = levels[type][level].slowPercent;
        splashPercent = levels[type][level].splashPercent;
        attackPower = levels[type][level].attackPower;
        sellGold = levels[type][level].sellGold;
        bonuses = null;
        if(levels[type][level].bonuses != null)
        {
            bonuses = new short[levels[type][level].bonuses.length];
            System.arraycopy(levels[type][level].bonuses, 0, bonuses, 0, bonuses.length);
        }

        buffs = null;
        if(levels[type][level].buffs != null)
        {
            // Bonuses, buffs and statBoosts are copied because recalcStats changes them in place.
            buffs = new short[levels[type][level].buffs.length];
            System.arraycopy(levels[type][level].buffs, 0, buffs, 0, buffs.length);
        }

        statBoosts = null;
        if(levels[type][level].statBoosts != null)
        {
            statBoosts = new short[levels[type][level].statBoosts.length];
            System.arraycopy(levels[type][level].statBoosts, 0, statBoosts, 0, statBoosts.length);
        }

    }

    public final boolean canUpgrade()
    {
        // Bounded both by the template rows present and by the maxLevel of level 0.
        return level < levels[type].length - 1 && level < levels[type][0].maxLevel;
    }

    public final void upgrade()
    {
        if(canUpgrade())
        {
            ++level;
            refreshLevel();
        }

    }

    public final boolean downgrade()
    {
        if(level > 0)
        {
            --level;
            refreshLevel();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Slot picks carry over to the new level up to the new slot count; extra picks are dropped,
     * and a level with no slots clears them all.
     */
    private void refreshLevel()
    {
        loadLevelStats();
        byte[] previousSlots = slotUsed;
        if(levels[type][level].slotUsed != null)
        {
            slotUsed = new byte[levels[type][level].slotUsed.length];
            if(previousSlots != null)
            {
                System.arraycopy(previousSlots, 0, slotUsed, 0, previousSlots.length < slotUsed.length ? previousSlots.length : slotUsed.length);
            }
        }
        else
        {
            slotUsed = null;
        }

        recalcStats();
    }

    /**
     * Slot values are upgradeIndex + 1, so 0 marks an empty slot. Only the upper bounds are
     * checked.
     */
    public final void assignSlot(int upgradeIndex, int slotIndex)
    {
        if(slotIndex >= slotUsed.length || upgradeIndex >= slotTable.length)
        {
            return;
        }
        else
        {
            GameScreen.upgradeMask |= 1 << upgradeIndex;
            slotUsed[slotIndex] = (byte) (upgradeIndex + 1);
            recalcStats();
            return;
        }
    }

    // Each entry holds the tile type in the low byte and a reference count above it
    public final void addEffect(int tileIndex)
    {
        // Only solid tiles are tracked; other tiles are ignored.
        if(!TileType.types[tileIndex].solid)
        {
            return;
        }
        else
        {
            int index = 0;
            if(effects == null)
            {
                effects = new short[1];
            }
            else
            {
                for(index = effects.length - 1; index != -1; --index)
                {
                    if((effects[index] & 255) == tileIndex)
                    {
                        // Keeps the tile byte and adds 1 to the count above it, e.g. 0x0105 (tile
                        // 5, once) becomes 0x0205.
                        effects[index] = (short) ((effects[index] & 255 | effects[index] + 256));
                        return;
                    }
                }

                short[] grown = new short[effects.length + 1];
                System.arraycopy(effects, 0, grown, 0, effects.length);
                effects = null;
                effects = grown;
                index = effects.length - 1;
            }

            // A new entry starts with a count of 1.
            effects[index] = (short) (tileIndex & 255);
            effects[index] = (short) (effects[index] | 256);
        }
    }

    /**
     * Returns true only when the last reference goes and the entry is removed; a decrement that
     * leaves a count, or an unknown tile, returns false.
     */
    public final boolean removeEffect(int tileIndex)
    {
        if(effects == null)
        {
            return false;
        }
        else
        {
            for(int index = effects.length - 1; index != -1; --index)
            {
                if((effects[index] & 255) == tileIndex)
                {
                    effects[index] = (short) (effects[index] - 256);
                    // Below 256 the count is zero.
                    if(effects[index] < 256)
                    {
                        short[] shrunk = new short[effects.length - 1];
                        if(shrunk.length > 0)
                        {
                            if(index > 0)
                            {
                                System.arraycopy(effects, 0, shrunk, 0, index);
                            }

                            if(index < shrunk.length)
                            {
                                System.arraycopy(effects, index + 1, shrunk, index, shrunk.length - index);
                            }
                        }
                        else
                        {
                            // An empty list is stored as null, which every reader treats as no
                            // effects.
                            shrunk = null;
                        }

                        effects = shrunk;
                        return true;
                    }

                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Rebuilds the stats from the level template, then applies every slot upgrade, then the tile
     * effects. Effects come last so their percentages scale the upgraded values.
     */
    public final void recalcStats()
    {
        loadLevelStats();

        if(slotUsed != null)
        {
        for(int slotIndex = slotUsed.length - 1; slotIndex != -1; --slotIndex)
        {
            if(slotUsed[slotIndex] != 0)
            {
                // Each upgrade owns 5 consecutive rows of attackTable: row 0 packed stats, sell
                // value, slow and target increase; row 1 accepted tile types; row 2 stat boosts;
                // row 3 buffs; row 4 bonuses.
                int row = (slotUsed[slotIndex] - 1) * 5;
                // Bits 10-12 of row 0 add range to the nibble this category uses, capped at 15.
                // Example: high nibble 3 plus 2 gives 0x5? with the low nibble kept.
                if(category != 2)
                {
                    if((attackPower >> 4 & 15) + (attackTable[row][0] >> 10 & 7) < 15)
                    {
                        attackPower = (byte) ((attackPower >> 4 & 15) + (attackTable[row][0] >> 10 & 7) << 4 | attackPower & 15);
                    }
                    else
                    {
                        attackPower = (byte) (240 | attackPower & 15);
                    }
                }
                else if((attackPower & 15) + (attackTable[row][0] >> 10 & 7) < 15)
                {
                    attackPower = (byte) (attackPower & 240 | (attackPower & 15) + (attackTable[row][0] >> 10 & 7));
                }
                else
                {
                    attackPower = (byte) (attackPower & 240 | 15);
                }

                // Bits 6-9 lower the cooldown, never below 0.
                if((int) cooldown - (int) (attackTable[row][0] >> 6 & 15) > 0)
                {
                    cooldown = (byte) (cooldown - (byte) (attackTable[row][0] >> 6 & 15));
                }
                else
                {
                    cooldown = 0;
                }

                // Bits 0-5 add splash, capped at 100.
                if(splashPercent + (attackTable[row][0] & 63) < 100)
                {
                    splashPercent = (byte) (splashPercent + (byte) (attackTable[row][0] & 63));
                }
                else
                {
                    splashPercent = 100;
                }

                if(slowPercent + attackTable[row][2] < 100)
                {
                    slowPercent = (byte) (slowPercent + attackTable[row][2]);
                }
                else
                {
                    slowPercent = 100;
                }

                // The low 7 bits hold the target count, capped at 20; bit 7 is kept as is.
                if((targetLimit & 127) + attackTable[row][3] < 20)
                {
                    targetLimit = (byte) (targetLimit & 128 | (targetLimit & 127) + attackTable[row][3]);
                }
                else
                {
                    targetLimit = (byte) (targetLimit & 128 | 20);
                }

                int entry;
                if(attackTable[row + 2] != null)
                {
                    // Each entry holds a stat index in the top 4 bits and an amount in the low 12,
                    // added with saturation at 32767. statBoosts must be non-null whenever an
                    // upgrade has this row.
                    for(entry = attackTable[row + 2].length - 1; entry != -1; --entry)
                    {
                        if(statBoosts[attackTable[row + 2][entry] >> 12 & 15] + (attackTable[row + 2][entry] & 4095) < 32767)
                        {
                            statBoosts[attackTable[row + 2][entry] >> 12 & 15] = (short) (statBoosts[attackTable[row + 2][entry] >> 12 & 15] + (attackTable[row + 2][entry] & 4095));
                        }
                        else
                        {
                            statBoosts[attackTable[row + 2][entry] >> 12 & 15] = 32767;
                        }
                    }
                }

                if(attackTable[row + 3] != null && buffs != null)
                {
                    // Buffs sharing a high byte are merged by adding their low-byte percentages,
                    // capped at 100; an unmatched buff is appended.
                    for(entry = attackTable[row + 3].length - 1; entry != -1; --entry)
                    {
                        int buffIndex = buffs.length - 1;
                        while(buffIndex != -1)
                        {
                            if((buffs[buffIndex] & '\uff00') != (attackTable[row + 3][entry] & '\uff00'))
                            {
                                --buffIndex;
                                continue;
                            }

                            if((buffs[buffIndex] & 255) + (attackTable[row + 3][entry] & 255) < 100)
                            {
                                buffs[buffIndex] = (short) (buffs[buffIndex] & '\uff00' | (buffs[buffIndex] & 255) + (attackTable[row + 3][entry] & 255));
                            }
                            else
                            {
                                buffs[buffIndex] = (short) (buffs[buffIndex] & '\uff00' | 100);
                            }
                            break;
                        }

                        if(buffIndex == -1)
                        {
                            short[] grown = new short[buffs.length + 1];
                            System.arraycopy(buffs, 0, grown, 0, buffs.length);
                            buffs = grown;
                            buffs[buffs.length - 1] = attackTable[row + 3][entry];
                        }
                    }
                }

                if(attackTable[row + 4] != null)
                {
                    // With no bonuses yet, the upgrade's list is copied whole instead of merged.
                    if(bonuses == null)
                    {
                        bonuses = new short[attackTable[row + 4].length];
                        System.arraycopy(attackTable[row + 4], 0, bonuses, 0, attackTable[row + 4].length);
                    }
                    else
                    {
                        for(entry = attackTable[row + 4].length - 1; entry != -1; --entry)
                        {
                            int bonusIndex = bonuses.length - 1;
                            while(bonusIndex != -1)
                            {
                                if((bonuses[bonusIndex] & '\uff00') != (attackTable[row + 4][entry] & '\uff00'))
                                {
                                    --bonusIndex;
                                    continue;
                                }

                                if((bonuses[bonusIndex] & 255) + (attackTable[row + 4][entry] & 255) < 100)
                                {
                                    bonuses[bonusIndex] = (short) (bonuses[bonusIndex] & '\uff00' | (bonuses[bonusIndex] & 255) + (attackTable[row + 4][entry] & 255));
                                }
                                else
                                {
                                    bonuses[bonusIndex] = (short) (bonuses[bonusIndex] & '\uff00' | 100);
                                }
                                break;
                            }

                            if(bonusIndex == -1)
                            {
                                short[] grown = new short[bonuses.length + 1];
                                System.arraycopy(bonuses, 0, grown, 0, bonuses.length);
                                bonuses = grown;
                                bonuses[bonuses.length - 1] = attackTable[row + 4][entry];
                            }
                        }
                    }
                }
            }
        }
        }

        if(effects != null)
        {
            for(int effectIndex = effects.length - 1; effectIndex != -1; --effectIndex)
            {
                int tile = effects[effectIndex] & 255;
                // A visible tile forces slowPercent to 100, whatever the upgrades gave.
                if(TileType.types[tile].visible)
                {
                    slowPercent = 100;
                }

                // The tile cost scales the cooldown by that percentage, e.g. cooldown 20 with cost
                // 50 becomes 30.
                cooldown = (byte) (cooldown + cooldown * TileType.types[tile].cost / 100);
                if(TileType.types[tile].shape != null)
                {
                    for(int shapeIndex = TileType.types[tile].shape.length - 1; shapeIndex != -1; --shapeIndex)
                    {
                        // High byte selects the stat, low byte is a signed percentage (bit 7 = negative)
                        int stat = TileType.types[tile].shape[shapeIndex] >> 8 & 255;
                        int modifier = TileType.types[tile].shape[shapeIndex] & 255;
                        // Example: 0x0285 changes stat 2 by -5%, so 200 becomes 190.
                        statBoosts[stat] = (short) (statBoosts[stat] + statBoosts[stat] * (modifier & 127) * ((modifier & 128) != 0 ? -1 : 1) / 100);
                    }
                }
            }
        }

    }

    public final void updateDepth()
    {
        // Row-major key in pixels: a tower lower on the map always sorts after one higher up, and
        // ties on a row go by x.
        sortKey = posX + posY * (GameScreen.mapCols << 4);
    }

    public static void setSprites(Image image)
    {
        sprites = null;
        sprites = image;
    }

    public static final boolean isInRange(int x, int y, int otherX, int otherY, int radius)
    {
        otherX += 16;
        x += 16;
        // Manhattan distance in pixels. The << binds after the additions, so the limit is (radius
        // + 2 + 1 if diagonal) * 16; radius 2 on the same row or column gives 64.
        if((otherX < x ? x - otherX : otherX - x) + (otherY < y ? y - otherY : otherY - y) < radius + 2 + (otherX != x && otherY != y ? 1 : 0) << 4)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isInRangeOf(Enemy enemy, int radius)
    {
        // Measured from tower x + 8 and enemy y + 8; the limit is radius * 16 + 24, so radius 3
        // reaches below 72 pixels.
        if((enemy.posX < posX + 8 ? posX + 8 - enemy.posX : enemy.posX - (posX + 8)) + (enemy.posY + 8 < posY ? posY - (enemy.posY + 8) : enemy.posY + 8 - posY) < (radius << 4) + 24)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same test as isInRangeOf, taking raw coordinates instead of a tower and an enemy.
     */
    public static final boolean isNearby(int x, int y, int otherX, int otherY, int radius)
    {
        x += 16;
        otherX += 8;
        otherY += 8;
        if((otherX < x ? x - otherX : otherX - x) + (otherY < y ? y - otherY : otherY - y) < (radius << 4) + 24)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void fire()
    {
        if(!active)
        {
            return;
        }
        else
        {
            // Counts down once per call. An idle tower retries every 5 calls; any shot resets the
            // wait to the full cooldown.
            --cooldownTimer;
            if(cooldownTimer > 0)
            {
                return;
            }
            else
            {
                cooldownTimer = 5;
                shotsFired = 0;
                switch(category)
                {
                case 0:
                    for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                    {
                        currentTarget = GameScreen.enemies[loopIndex];
                        if(currentTarget == null)
                        {
                            currentTarget = null;
                            continue;
                        }

                        // Shielded enemies are hit only with targetFlags bit 0, unshielded ones
                        // only with bit 1.
                        if(!currentTarget.shielded || (targetFlags & 1) != 0)
                        {
                            if(!currentTarget.shielded && (targetFlags & 2) == 0)
                            {
                                continue;
                            }

                            if(isInRangeOf(currentTarget, attackPower >> 4 & 15))
                            {
                                // Category 0 hits every matching enemy in range (high nibble) at
                                // once, starting the shot at the enemy's own position.
                                GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, damage, statBoosts, buffs, (byte) 0, (byte) 0, slowPercent, splashPercent));
                                cooldownTimer = cooldown;
                                GameScreen.repaintNeeded = true;
                            }

                            currentTarget = null;
                        }
                    }

                    break;
                case 1:
                case 3:
                default:
                    break;
                case 2:
                    // Category 2 keeps firing at its focused enemy while it is alive, in range
                    // (low nibble) and still passes the shield filter; otherwise focus is dropped.
                    if(focusIndex != -1 && GameScreen.enemies[focusIndex] != null)
                    {
                        currentTarget = GameScreen.enemies[focusIndex];
                        if(isInRangeOf(currentTarget, attackPower & 15))
                        {
                            if(!currentTarget.shielded || (targetFlags & 1) == 0)
                            {
                                if(!currentTarget.shielded && (targetFlags & 2) != 0)
                                {
                                    GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, range, damage, statBoosts, buffs, (byte) (attackPower >> 4 & 15), (byte) ((targetLimit & 127) - 1), slowPercent, splashPercent));
                                    GameScreen.repaintNeeded = true;
                                    cooldownTimer = cooldown;
                                }
                                else
                                {
                                    focusIndex = -1;
                                }
                            }
                            else
                            {
                                GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, range, damage, statBoosts, buffs, (byte) (attackPower >> 4 & 15), (byte) ((targetLimit & 127) - 1), slowPercent, splashPercent));
                                GameScreen.repaintNeeded = true;
                                cooldownTimer = cooldown;
                            }
                        }
                        else
                        {
                            focusIndex = -1;
                        }

                        currentTarget = null;
                    }
                    else
                    {
                        focusIndex = -1;
                    }

                    if(focusIndex == -1)
                    {
                        // With bit 7 clear and a count above 1, up to that many enemies are shot
                        // this call and no focus is kept.
                        if((targetLimit & 128) == 0 && (targetLimit & 127) > 1)
                        {
                            for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1 && shotsFired < (targetLimit & 127); --loopIndex)
                            {
                                currentTarget = GameScreen.enemies[loopIndex];
                                if(currentTarget == null)
                                {
                                    currentTarget = null;
                                    continue;
                                }

                                if(!currentTarget.shielded || (targetFlags & 1) != 0)
                                {
                                    if(!currentTarget.shielded && (targetFlags & 2) == 0)
                                    {
                                        continue;
                                    }

                                    if(isInRangeOf(currentTarget, attackPower & 15))
                                    {
                                        cooldownTimer = cooldown;
                                        GameScreen.addOverlay(new Walker((byte) loopIndex, posX + 16, posY - 24, range, damage, statBoosts, buffs, (byte) (attackPower >> 4 & 15), (byte) 0, slowPercent, splashPercent));
                                        GameScreen.repaintNeeded = true;
                                        ++shotsFired;
                                    }

                                    currentTarget = null;
                                }
                            }
                        }
                        else
                        {
                            // Otherwise the enemy furthest along its path (highest pathIndex) in
                            // range becomes the focus; starting at -1 lets any pathIndex of 0 or
                            // more win.
                            bestAge = -1;

                            for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                            {
                                currentTarget = GameScreen.enemies[loopIndex];
                                if(currentTarget == null || currentTarget.pathIndex <= bestAge)
                                {
                                    currentTarget = null;
                                    continue;
                                }

                                if(!currentTarget.shielded || (targetFlags & 1) != 0)
                                {
                                    if(!currentTarget.shielded && (targetFlags & 2) == 0)
                                    {
                                        continue;
                                    }

                                    if(isInRangeOf(currentTarget, attackPower & 15))
                                    {
                                        bestAge = currentTarget.pathIndex;
                                        focusIndex = (byte) loopIndex;
                                    }

                                    currentTarget = null;
                                }
                            }

                            if(focusIndex != -1)
                            {
                                // The shot carries targetLimit - 1 as the number of further
                                // targets.
                                GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, range, damage, statBoosts, buffs, (byte) (attackPower >> 4 & 15), (byte) ((targetLimit & 127) - 1), slowPercent, splashPercent));
                                GameScreen.repaintNeeded = true;
                                cooldownTimer = cooldown;
                            }
                        }
                    }
                    break;
                case 4:
                    // Category 4 earns sellGold each cooldown instead of attacking.
                    GameScreen.setGold(GameScreen.gold + sellGold);
                    GameScreen.addOverlay(new Walker(posX + 8, posY - 16, damage));
                    cooldownTimer = cooldown;
                    GameScreen.repaintNeeded = true;
                }

                if(category == 3)
                {
                    // Category 3 applies its buffs with full slow and no damage boosts to every
                    // enemy in range; buffs must be non-null here. An inactive tower never reaches
                    // this.
                    if(buffs.length > 0)
                    {
                        for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                        {
                            currentTarget = GameScreen.enemies[loopIndex];
                            if(currentTarget != null && isInRangeOf(currentTarget, attackPower >> 4 & 15))
                            {
                                GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, damage, (short[]) null, buffs, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                                cooldownTimer = cooldown;
                                GameScreen.repaintNeeded = true;
                            }

                            currentTarget = null;
                        }
                    }
                }

                if(bonuses != null)
                {
                    for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                    {
                        currentTarget = GameScreen.enemies[loopIndex];
                        // Categories 2 and 3 (bit 1 set) use the low range nibble for bonuses, the
                        // rest use the high one.
                        if(currentTarget != null && isInRangeOf(currentTarget, (category & 2) != 0 ? attackPower & 15 : attackPower >> 4 & 15))
                        {
                            GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, (byte) -1, (short[]) null, bonuses, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                            cooldownTimer = cooldown;
                            GameScreen.repaintNeeded = true;
                        }

                        currentTarget = null;
                    }
                }

            }
        }
    }

    public final void drawRange(Graphics graphics, int x, int y)
    {
        // Zero attackPower, which an inactive tower always has, draws nothing.
        if(attackPower == 0)
        {
            return;
        }
        else
        {
            // x == -1 means draw around this tower's own position.
            if(x == -1)
            {
                x = posX;
                y = posY - 16;
            }

            // Range in pixels: nibble * 16. The high nibble masked with 240 already equals that
            // value.
            rangeSpan = category == 2 ? (attackPower & 15) << 4 : attackPower & 240;

            // Draws a diamond outline of tiles around the tower
            offsetX = 0;
            for(offsetY = y - rangeSpan; offsetY <= y + rangeSpan; offsetY += 16)
            {
                if(offsetY < y)
                {
                    graphics.setClip(x - offsetX, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY - 80 - 16, 20);
                }
                else if(offsetY == y)
                {
                    graphics.setClip(x - offsetX, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x - offsetX, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY + 16 - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY + 16 - 80 - 16, 20);
                }
                else if(offsetY > y)
                {
                    graphics.setClip(x - offsetX, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY + 16 - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY + 16 - 80 - 16, 20);
                }

                if(offsetY < y)
                {
                    offsetX += 16;
                }
                else
                {
                    offsetX -= 16;
                }
            }
        }
    }

    public static final void drawLabel(Graphics graphics, int srcX, int srcY, int value, int limit, int x, int y)
    {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(GameScreen.spriteSheet, x - srcX, y - srcY, 20);
        // The text clip is as wide as limit - 1 written out, the widest value formatCount returns.
        graphics.setClip(x + 17, y, GameScreen.measureText(limit - 1 + ""), 16);
        GameScreen.drawText(graphics, formatCount(value, limit), x + 17, y + 1);
    }

    public final void drawStatus(Graphics graphics, int x, int y, int width)
    {
        if(category == 2)
        {
            // Only the first positive stat boost is shown; the method returns after drawing it.
            for(loopIndex = 0; loopIndex < statBoosts.length; ++loopIndex)
            {
                if(statBoosts[loopIndex] > 0)
                {
                    drawLabel(graphics, 96, 80, (int) statBoosts[loopIndex], 100, x, y);
                    switch(loopIndex)
                    {
                    case 0:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 176, y - 32 - 16, 20);
                        break;
                    case 1:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y - 16, 20);
                        break;
                    case 2:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 176, y - 48 - 16, 20);
                        break;
                    case 4:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y - 48 - 16, 20);
                        break;
                    case 5:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y, 20);
                    }

                    // Target-flag icons are placed right to left from the right edge.
                    int iconX = x + (width - 16);
                    if((targetFlags & 2) != 0)
                    {
                        graphics.setClip(iconX, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, iconX - 176, y - 32, 20);
                        iconX -= 16;
                    }

                    if((targetFlags & 1) != 0)
                    {
                        graphics.setClip(iconX, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, iconX - 176, y - 16, 20);
                    }

                    return;
                }
            }
        }
        else
        {
            if(category == 1)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[0], x, y + 1);
                return;
            }

            if(category == 0)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[1], x, y + 1);
                return;
            }

            if(category == 4)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[2], x, y + 1);
                // Integer division: a cooldown of 25 shows as "2 s".
                GameScreen.drawText(graphics, sellGold + " Gold / " + cooldown / 10 + " s", x + GameScreen.measureEncoded(GameScreen.categoryLabels[2]), y + 1);
            }
        }

    }

    /**
     * Draws the type name (extraData) on one line, centred in [x, x + width]; the build carousel
     * label bar calls it with levelIndex -1, and levelIndex is not used.
     */
    public final void drawScaled(Graphics graphics, int x, int y, int width, int levelIndex)
    {
        if(extraData != null)
        {
            GameScreen.drawEncoded(graphics, extraData, x + ((width - GameScreen.measureEncoded(extraData)) >> 1), y + 1);
        }
    }

    // Zero-padded digits of value, or limit - 1 once value reaches limit
    private static String formatCount(int value, int limit)
    {
        numberText = "";
        // Example with limit 100: value 7 gives "07", and any value of 100 or more gives "99".
        if(value < limit)
        {
            for(int divisor = limit / 10; divisor > 0; divisor /= 10)
            {
                numberText = numberText + value / divisor % 10;
            }
        }
        else
        {
            numberText = limit - 1 + "";
        }

        return numberText;
    }

    public final void drawEffects(Graphics graphics)
    {
        if(effects != null)
        {
            for(loopIndex = effects.length - 1; loopIndex != -1; --loopIndex)
            {
                // Effect tiles are stacked 16 pixels apart starting at y 48.
                TileType.drawTile(graphics, effects[loopIndex] & 255, 0, 0, 48 + (loopIndex << 4));
            }
        }

    }

    public final void setActive(boolean enabled)
    {
        if(!enabled)
        {
            attackPower = 0;
        }
        else
        {
            // Enabling restores the current level's attackPower.
            attackPower = levels[type][level].attackPower;
        }

        active = enabled;
    }

    public final void setFrame(int frame)
    {
        direction = (byte) frame;
        // Six 32x48 frames per sprite row: frame 8 gives frameX 64, frameY 48.
        frameX = direction % 6 << 5;
        frameY = direction / 6 * 48;
    }

    public final void draw(Graphics graphics)
    {
        if(active)
        {
            graphics.setClip(posX, posY - 32, 32, 48);
            graphics.drawImage(sprites, posX - frameX, posY - frameY - 32, 20);
        }
        else
        {
            // An inactive tower shows only the bottom 16-pixel strip of its frame.
            graphics.setClip(posX, posY, 32, 16);
            graphics.drawImage(sprites, posX - frameX, posY - frameY - 32, 20);
        }

    }

    public final void drawAt(Graphics graphics, int x, int y)
    {
        graphics.setClip(x, y - 32, 32, 48);
        graphics.drawImage(sprites, x - frameX, y - frameY - 32, 20);
    }

    public final int getDepth()
    {
        return sortKey;
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    public final int getSellPrice()
    {
        int total = 0;
        if(slotUsed != null)
        {
            for(int slotIndex = slotUsed.length - 1; slotIndex != -1; --slotIndex)
            {
                if(slotUsed[slotIndex] != 0)
                {
                    int row = (slotUsed[slotIndex] - 1) * 5;
                    total += attackTable[row][1];
                }
            }
        }

        // Upgrade sell values plus the low byte of age (read unsigned), scaled by costPercent -
        // 20 percent. Example: total 50 with costPercent 100 returns 40.
        return (total += levels[type][level].age & 255) * (int) (GameScreen.costPercent - 20) / 100;
    }

    /**
     * Releases the per-tower arrays; the tower must not be upgraded or fired afterwards.
     */
    public final void clear()
    {
        slotUsed = null;
        extraData = null;
        buffs = null;
        statBoosts = null;
        effects = null;
        bonuses = null;
    }

    public static boolean acceptsType(int tileType, int upgradeIndex)
    {
        int row = upgradeIndex * 5;
        // A null or empty accept list lets the upgrade take any tile type.
        if(attackTable[row + 1] != null && attackTable[row + 1].length > 0)
        {
            for(int index = attackTable[row + 1].length - 1; index != -1; --index)
            {
                if(attackTable[row + 1][index] == tileType)
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return true;
        }
    }
}
