import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy implements Actor {
	public static byte difficulty 	= 1;
	public static byte lootBonus 	= 0;
	public static byte critBonus 	= 50;
	public static byte critChanceBonus = 0;
	public static Enemy template 	= null;

	public short goldReward 			= 0;
	
	public static byte castleDamage 	= 0;
	
	public boolean shielded		= false;
	
	public short maxHealth 		= 40;
	private short health 		= maxHealth;
	public byte speed 			= 4;
	public byte dodgeChance			= 0;
	public byte[] resistances	= { 0,0,0,0,0,0 };
	public short[] effectResists 		= null;
	public short[] effects 		= null;
	private byte facing			= 2;
	
	/**
	 * Pairs of (pixels per step, ticks per step), indexed by speed<<1, so speed runs 0 to 5. Speed
	 * 4 moves 4 px every tick, and speed 0 moves 1 px every 4 ticks.
	 */
	private static final byte[] stepTable = { 1,4, 1,2, 2,2, 2,1, 4,1, 8,1 };
	/**
	 * These initializers use the default speed 4. A different speed takes effect at the next tile
	 * step.
	 */
	private byte stepTicks = stepTable[ (speed << 1) + 1 ];
	private byte stepSize = stepTable[ speed << 1 ];
	private byte tickCounter = stepTicks;
	
	/**
	 * Sprite column for each animation frame, giving a 1-0-1-2 walk cycle.
	 */
	private static final byte[] frameColumns = { 1,0,1,2 };

	public byte pathIndex = 0;
	public int posX = 0;
	public int posY = 0;
	
	/**
	 * Shared by all enemies, with one direction per tile: 0 up, 1 right, 2 down, 3 left.
	 */
	private static byte[] path = null;
	public byte tier = 0;
	public byte zone = 0;
	private byte frame = 0;
	private int depth = 0;

	private static Image sprite = null;
	private byte overlayEffect = -1;
	private byte overlayFrame = 0;

	/**
	 * Create an enemy from the template
	 * @param posX		Initial position X
	 * @param posY		Initial position Y
	 */
	public Enemy( int posX, int posY ) {
		this.posX = posX;
		this.posY = posY;

		// template must be set before any enemy is built this way.
		tier = template.tier;
		frame = template.frame;
		depth = template.depth;
		
		goldReward = template.goldReward;
		shielded = template.shielded;
		
		maxHealth = template.maxHealth;
		// The easiest difficulty starts at 70% health, so a maximum of 40 becomes 28. update caps
		// health at the same share.
		health = (short) ( template.maxHealth*( difficulty == 0 ? 70 : 100 )/100 );
		speed = template.speed;
		dodgeChance = template.dodgeChance;
		// The arrays are copied so that effects on one enemy change neither the template nor other
		// enemies.
		if ( template.resistances != null ) System.arraycopy( template.resistances, 0, resistances, 0, 6 );
		if ( template.effectResists != null ) {
			effectResists = new short[ template.effectResists.length ];
			System.arraycopy( template.effectResists, 0, effectResists, 0, effectResists.length );
		}
		if ( template.effects != null ) {
			effects = new short[ template.effects.length ];
			System.arraycopy( template.effects, 0, effects, 0, effects.length );
		}
	}

	public Enemy() {
	}


	/**
	 * Load needed resources 
	 * @param destPosX	Position to move to
	 * @param destPosY	Position to move to
	 */
	public final static void loadAssets( int startPosX, int startPosY, int destPosX, int destPosY ) {
		// Free memory
		sprite = null;
		try {
			// zone 1 with tier 4 loads "/es7.png". If loading fails, sprite stays null.
			sprite = Image.createImage( "/es"+( template.zone*6+template.tier/3 )+".png" );
		} catch ( IOException e ) { } finally {
			// Collects even after a failed load, so the dropped image is reclaimed before
			// pathfinding allocates.
			System.gc();
		}

		// Free memory
		path = null;
		// Run pathfinder
		path = findPath(  startPosX, startPosY, destPosX, destPosY  );

		// path stays null when the target cannot be reached.
		System.gc();
	}

	/**
	 * Get the cost of 1 step on the map
	 * @return 	Cost of a step
	 */
	public final static byte getTicksPerTile() {
		// Ticks needed to cross one 16 px tile, computed as 16/size*ticks. Speed 4 gives 16/4*1 =
		// 4, and speed 0 gives 16/1*4 = 64.
		return (byte) (  16/stepTable[ template.speed << 1 ] * stepTable[ (template.speed << 1) + 1 ]   );
	}

	
	/**
	 * Draws status icons left to right, 18 px apart, each clipped to one 16x16 cell of the shared
	 * sheet.
	 */
	public final void drawStatus( Graphics g, int posX, int posY ) {
		int resistIcon = -1;
		// resistIcon ends as the index of the only positive resistance. A second positive one forces
		// the combined icon (2).
		for ( int i = resistances.length-1; i != -1; i-- ) {
			if ( resistances[i] > 0 ) {
				if ( resistIcon != -1 ) {
					resistIcon = 2;
					break;
				}
				resistIcon = i;
			}
		}
		if ( resistIcon != -1 ) {
			g.setClip(  posX, posY, 16, 16 );
			switch ( resistIcon ) {
				case 0: {
					g.drawImage(  GameScreen.spriteSheet,  posX-128, posY-16, Graphics.TOP | Graphics.LEFT  );
					break;
				}
				case 1: {
					g.drawImage(  GameScreen.spriteSheet,  posX-176, posY-48, Graphics.TOP | Graphics.LEFT  );
					break;
				}
				default: {
					g.drawImage(  GameScreen.spriteSheet,  posX-176, posY-64, Graphics.TOP | Graphics.LEFT  );
					break;
				}
			}
			posX += 18;
		}

		if ( shielded ) {
			g.setClip(  posX, posY, 16, 16 );
			g.drawImage(  GameScreen.spriteSheet,  posX-176, posY-16, Graphics.TOP | Graphics.LEFT  );
			posX += 18;
		}

		if ( dodgeChance >= 50 ) {
			g.setClip(  posX, posY, 16, 16 );
			g.drawImage(  GameScreen.spriteSheet,  posX-176, posY-96, Graphics.TOP | Graphics.LEFT  );
			posX += 18;
		}

		// castleDamage is static, so this icon shows on every enemy alike.
		if ( castleDamage > 1 ) {
			g.setClip(  posX, posY, 16, 16 );
			g.drawImage(  GameScreen.spriteSheet,  posX-176, posY-80, Graphics.TOP | Graphics.LEFT  );
		}
	}

	/**
	 * Entity draw method
	 * @param g
	 */
	public final void draw(  Graphics g  ) {
		g.setClip(  posX, posY-16,  16, 32  );
		// Frames are 16 px wide columns, with one 32 px tall row per facing.
		g.drawImage(  sprite,  posX-(frameColumns[frame] << 4), posY-16-(facing << 5),  Graphics.TOP | Graphics.LEFT  );
		g.setClip(  posX, posY-16,  16, 4  );
		g.drawImage(  GameScreen.spriteSheet,  posX, posY-124, Graphics.TOP | Graphics.LEFT  );
		// Bar width scales health to 16 px, so 20 of 40 gives 8 px. maxHealth must not be zero.
		g.setClip(  posX, posY-16,  (health << 4)/maxHealth, 4  );
		g.drawImage(  GameScreen.spriteSheet,  posX-16, posY-124, Graphics.TOP | Graphics.LEFT  );
		
		if ( overlayEffect != -1 ) {
			// overlayEffect holds id-1, so this draws the tile of the effect id itself.
			TileType.drawTile(  g, overlayEffect+1, overlayFrame, posX, posY-32  );
		}
	}


	/**
	 * Entity update method
	 */
	public final void update() {
		tickCounter--;
		if ( tickCounter <= 0 && speed > 0 ) {
			tickCounter = stepTicks;
			// Direction changes only on 16 px tile boundaries. Between them the enemy keeps its
			// facing.
			if ( (posX & 0xf) == 0 && (posY & 0xf) == 0 ) { // Take a step?
				// The path is used up, so the base is reached. The player loses castleDamage lives and no
				// gold is paid.
				if ( pathIndex >= path.length ) { // Reached the base
					GameScreen.removeActor( this, false );
					GameScreen.setCastleLevel( GameScreen.castleLevel - castleDamage );
					GameScreen.castleUntouched = false;
					GameScreen.repaintNeeded = true;
					return;
				} else { // Take a step
					// Get next facing direction ( 0 - Up, 1 - Right, 2 - Down, 3 - Left )
					facing = path[pathIndex];
					pathIndex++;

					// Recalc movement cost
					stepTicks = stepTable[ (speed << 1) + 1 ];
					tickCounter = stepTicks;
					stepSize = stepTable[ speed << 1 ];

					// Take a step
					switch ( facing ) {
						case 1: {
							posX += stepSize;
							break;
						}
						case 3: {
							posX -= stepSize;
							break;
						}
						case 0: {
							posY -= stepSize;
							break;
						}
						default: {
							posY += stepSize;
						}
					}
				}
			} else {
				// Keep moving until the next tile is reached
				if ( (posX & 0xf) != 0 ) {
					// Every step size divides 16, so sliding lands exactly on the next boundary.
					posX += facing == 1 ? stepSize : -stepSize;
				} else {
					if ( (posY & 0xf) != 0 ) posY += facing == 2 ? stepSize : -stepSize;
				}
			}
			updateDepth();
			// Animate
			frame = frame < frameColumns.length-1 ? (byte) (frame+1) : 0;
		}
		// Effect timers, damage over time and the health cap run only while recalcStats has chosen
		// an overlay effect.
		if ( overlayEffect != -1 ) {
			boolean isChanged = false;
			// Each entry holds remaining ticks in the high byte and the effect id in the low byte.
			// Counting down keeps lower indices valid when removeEffect shrinks the array.
			for ( int j = effects.length-1; j != -1; j-- ) {
				if ( (effects[j] & 0xff00) > 0 ) effects[j] = (short) (  (effects[j] & 0xff) | ( ( (effects[j] >> 8) - 1 ) << 8 )  );
				if ( (effects[j] & 0xff00) == 0 ) {
					isChanged = true;
					removeEffect(  effects[j] & 0xff  );
				}
			}
			overlayFrame = (byte) (overlayFrame+1 < 3 ? overlayFrame+1 : 0);
			// Damage over time lands every 8 ticks. A negative total heals and shows marker mode
			// 7.
			if ( damageOverTime != 0 ) {
				damageTimer--;
				if ( damageTimer < 1 ) {
					damageTimer = 8;
					health -= damageOverTime;
					if ( damageOverTime > 99 ) {
						// Digits use modes 13 to 22. Values above 999 show only their last three
						// digits.
						GameScreen.addOverlay(  new Walker( posX, posY-8, (byte) (13+(damageOverTime/100)%10)  )  );
						GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) (13+(damageOverTime/10)%10)  )  );
						GameScreen.addOverlay(  new Walker( posX+16, posY-8, (byte) (13+damageOverTime%10)  )  );
					} else {
						if ( damageOverTime > 9 ) {
							GameScreen.addOverlay(  new Walker( posX+4, posY-8, (byte) (13+(damageOverTime/10)%10)  )  );
							GameScreen.addOverlay(  new Walker( posX+12, posY-8, (byte) (13+damageOverTime%10)  )  );
						} else {
							if ( damageOverTime < 0 ) {
								GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) 7  )  );
							} else {
								GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) (13+damageOverTime)  )  );
							}
						}
					}
				}
			}
			// Healing never lifts health above the difficulty-scaled maximum.
			if ( health > (  maxHealth*( difficulty == 0 ? 70 : 100 )  )/100  ) health = (short) (  (maxHealth*( difficulty == 0 ? 70 : 100 ))/100  ); 
			if ( health <= 0 ) {
				// A kill pays goldReward plus lootBonus gold.
				GameScreen.setGold( GameScreen.gold + goldReward + lootBonus );
				GameScreen.removeActor( this, false );
				GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) 12  )  );
			} else {
				if ( isChanged ) recalcStats();
			}
		}
		GameScreen.repaintNeeded = true;
	}

	/**
	 * Entity collide method	 
	 */
	public final void takeHit (  Walker walker  ) {
		// Dodge chance in percent is dodgeChance minus the attacker's accuracy. sureHit enemies never dodge.
		if ( !sureHit && dodgeChance - walker.accuracy > GameScreen.randomInt( 100 ) ) {
			GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) 23  )  );
			return;
		} else {
			// Already dead this frame, so there is no second reward.
			if ( health <= 0 ) return;
			// -1 means no positive stat yet. If none is positive, damage stays negative and
			// nothing is applied or shown.
			damage = -1;		
			if ( walker.damages != null ) for ( int j = walker.damages.length-1; j != -1; j-- ) {
				if (  damage == -1 && walker.damages[j] > 0 ) damage = 0;
				// Each stat is reduced by the matching resistance, so 20 against 25% deals 15.
				// damages must not be longer than resistances (6).
				damage += (  walker.damages[j] * (  100 - resistances[j]  )/100  );
			}
			if ( damage > 0 ) {
				// Crit chance is the low 7 bits of critChance plus critChanceBonus. A crit adds critBonus
				// percent, so 20 becomes 30 at the default 50.
				if (  (walker.critChance & 0x7f) + critChanceBonus > GameScreen.randomInt(100)  ) damage += (damage*critBonus)/100;
			}
			
			if ( walker.hitEffects != null ) for ( int j = walker.hitEffects.length-1; j != -1; j-- ) {
				// Each entry holds the chance in percent in the low byte and the effect id in the
				// high byte.
				if (  (walker.hitEffects[j] & 0xff) > GameScreen.randomInt( 100 )  ) {
					applyEffect(  ( walker.hitEffects[j] >> 8 ) & 0xff  );
				}
			}
			
			if ( damage >= 0 ) {
				health -= damage;
				if ( health <= 0 ) {
					GameScreen.setGold( GameScreen.gold + goldReward + lootBonus );
					GameScreen.removeActor( this, false );
					GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) 12  )  );
				}
				if ( damage > 99 ) {
					GameScreen.addOverlay(  new Walker( posX, posY-8, (byte) (13+(damage/100)%10)  )  );
					GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) (13+(damage/10)%10)  )  );
					GameScreen.addOverlay(  new Walker( posX+16, posY-8, (byte) (13+damage%10)  )  );
				} else if ( damage > 9 ) {
					GameScreen.addOverlay(  new Walker( posX+4, posY-8, (byte) (13+(damage/10)%10)  )  );
					GameScreen.addOverlay(  new Walker( posX+12, posY-8, (byte) (13+damage%10)  )  );
				} else {
					GameScreen.addOverlay(  new Walker( posX+8, posY-8, (byte) (13+damage)  )  );
				}
			}
		}
		GameScreen.repaintNeeded = true;
	}

	
	/**
	 * Stores the effect id in the low byte and its duration, taken from the effect type's duration, in
	 * the high byte.
	 */
	private final void applyEffect( int effect ) {
		// A matching buff may resist the effect
		for ( loopIndex = effectResists.length-1; loopIndex != -1; loopIndex-- ) {
			// effectResists hold an effect id in the high byte and a resist chance in the low byte. effectResists
			// must be non-null here.
			if (  ( (effectResists[loopIndex] >> 8) & 0xff ) == effect  ) if (  (effectResists[loopIndex] & 0xff) > GameScreen.randomInt( 100 )  ) return;
		}
		if ( effects == null ) {
			effects = new short[1];
			loopIndex = 0;
		} else {
			for ( loopIndex = effects.length-1; loopIndex != -1; loopIndex-- ) {
				if (  (effects[loopIndex] & 0xff) == effect  ) {
					// Reapplying an active effect only refreshes its duration, so no recalculation
					// is needed.
					effects[loopIndex] = (short) (  (effects[loopIndex] & 0xff) | ( TileType.types[effect].duration << 8)  );
					return;
				}
			}
			// Grows the array by one and appends the new effect.
			short[] newEffects = new short[effects.length+1];
			System.arraycopy( effects, 0, newEffects, 0, effects.length );
			effects = null;
			effects = newEffects;
			loopIndex = effects.length-1;
		}
		effects[loopIndex] = (short) (effect & 0xff);
		effects[loopIndex] |= ( TileType.types[effect].duration << 8);
		recalcStats();
	}
	
	
	/**
	 * Removes only the first match. Removing the last entry leaves effects null.
	 */
	private void removeEffect( int effect ) {
		if ( effects == null ) return;
		for ( int j = effects.length-1; j != -1; j-- ) {
			if (  (effects[j] & 0xff) == effect  ) {
				short[] newEffects = new short[ effects.length-1 ];
				if ( newEffects.length > 0 ) {
					if ( j > 0 ) System.arraycopy( effects, 0, newEffects, 0, j );
					if ( j < newEffects.length ) System.arraycopy( effects, j+1, newEffects, j, newEffects.length-j );
				} else {
					newEffects = null;
				}
				effects = newEffects;
				return;
			}
		}
	}
	

	/**
	 * loopIndex and damage are static scratch values shared by all enemies, so calls must not interleave.
	 */
	private static int loopIndex = 0;
	private static int damage = 0;
	private short damageOverTime = 0;
	private boolean sureHit = false;
	private byte damageTimer = 0;
	/**
	 * Resets speed, dodgeChance, resistances and sureHit from the template, then layers every active
	 * effect. Also picks the widest effect as the overlay and sums damage over time.
	 */
	private final void recalcStats() {
		byte maxPriority = 0;
		overlayEffect = -1;
		damageOverTime = 0;
		sureHit = false;
		speed = template.speed;
		dodgeChance = template.dodgeChance;
		if ( template.resistances != null ) System.arraycopy( template.resistances, 0, resistances, 0, 6 );
		if ( effects != null ) {
			for ( loopIndex = effects.length-1; loopIndex != -1; loopIndex-- ) {
				byte effectId = (byte) (effects[loopIndex] & 0xff);
				if ( maxPriority < TileType.types[effectId].overlayPriority ) {
					maxPriority = TileType.types[effectId].overlayPriority;
					overlayEffect = (byte) ( effectId - 1 );
				}
				if ( TileType.types[effectId].statModifiers.length > 0 ) {
					for ( int k = TileType.types[effectId].statModifiers.length-1; k != -1; k-- ) {
						// The high byte is the resistance index. The low byte is the amount, with
						// bit 7 meaning decrease, and the result is clamped to 0..100.
						int index = (TileType.types[effectId].statModifiers[k] >> 8) & 0xff;
						int val = TileType.types[effectId].statModifiers[k] & 0xff;
						if (  (val & 0x80) != 0  ) {
							if ( resistances[index] - (val & 0x7f) < 0 ) resistances[index] = 0;
							else resistances[index] -= (val & 0x7f);
						} else {
							if ( resistances[index] + (val & 0x7f) > 100 ) resistances[index] = 100;
							else resistances[index] += (val & 0x7f);
						}
					}
				}
				dodgeChance += TileType.types[effectId].dodgeChange;
				sureHit |= TileType.types[effectId].sureHit;
				speed += TileType.types[effectId].speedModifier;

				// Keeps speed<<1 inside stepTable, so speed stays within 0 to 5.
				if ( speed < 0 ) speed = 0;
				else if ( speed << 1 > stepTable.length-1 ) speed = (byte) ((stepTable.length-1) >> 1); 
				
				damageOverTime += TileType.types[effectId].damageOverTime;
			}
		}
	}
	
	/**
	 * Recalculate the entity's depth from its position
	 */
	public final void updateDepth() {
		// Row-major pixel index. mapCols 10 at (32,48) gives 32 + 48*160 = 7712.
		depth = posX + posY * (  GameScreen.mapCols << 4 );
	}

	public final int getDepth() {
		return depth;
	}

	
	/**
	 * A* search on tile coordinates. Returns directions from start to end, empty when start equals
	 * end and null when unreachable.
	 */
	private final static byte[] findPath( final int startPointX, final int startPointY, final int endPointX, final int endPointY ) {
		Vector open = new Vector();
		Vector closed = new Vector();
		PathNode node = null;
		PathNode trace = null;
		int yy = 0;

		open.addElement(  new PathNode( null, startPointX, startPointY, 0, endPointX, endPointY )  );

		while ( !open.isEmpty() ) {
			for ( yy = open.size()-1, node = null; yy != -1; yy-- ) {
				// Linear scan for the lowest cost. On ties, the node nearer the front of open
				// wins.
				node = node == null ? (PathNode) open.elementAt( yy ) : node.cost < ((PathNode)open.elementAt(yy)).cost ? node : (PathNode) open.elementAt( yy );
			}
			if ( node == null ) break;
			// Select the best node and look around
			closed.addElement(  node );
			open.removeElement(  node  );
			yy = node.posX;
			int yy2 = node.posY;
			if ( yy == endPointX && yy2 == endPointY ) { // Have we reached the target?
				trace = (PathNode) closed.lastElement();
				Vector pathNodes = new Vector();
				pathNodes.addElement( trace );
				while ( trace.parent != null ) {
					trace = trace.parent;
					pathNodes.addElement(  trace  );
				}
				// One direction per move, so one fewer than the nodes. pathNodes runs from end to
				// start, hence the reversed index.
				byte[] path = new byte[  pathNodes.size()-1 ];
				for ( yy = path.length-1; yy > -1; yy-- ) {
					PathNode step = (PathNode) pathNodes.elementAt( yy );
					PathNode previous = step.parent;
					if ( step.posX > previous.posX ) path[path.length-yy-1] = 1;
					else if ( step.posX < previous.posX ) path[path.length-yy-1] = 3;
					else if ( step.posY > previous.posY ) path[path.length-yy-1] = 2;
					else path[path.length-yy-1] = 0;
				}
				return path; 
			}

			// Search for landing spot nearby 
			tryStep( node, open, closed, 1, 0, endPointX, endPointY );
			tryStep( node, open, closed, -1, 0, endPointX, endPointY );
			tryStep( node, open, closed, 0, 1, endPointX, endPointY );
			tryStep( node, open, closed, 0, -1, endPointX, endPointY );
		}
		return null;
	}


	private final static void tryStep( final PathNode node, final Vector open, final Vector closed, final int stepX, final int stepY, final int endX, final int endY ) { 
		boolean available = true;
		
		// Check the neighbouring field against the map and the target
		if (  !GameScreen.isTileBlocked( node.posX+stepX, node.posY+stepY )  ||  node.posX+stepX - endX == 0 && node.posY+stepY - endY == 0  ) {
			for ( int j = closed.size()-1; j != -1; j-- ) {
				if (  ( (PathNode) closed.elementAt(j) ).isAt( node.posX+stepX, node.posY+stepY )  ) {
					available = false;
					break;
				}
			}
		} else {
			available = false;
		}
		
		if ( available ) {
			// A cell already queued keeps its first parent and cost.
			for ( int j = open.size()-1; j != -1; j-- ) {
				if (  ( (PathNode) open.elementAt(j) ).isAt( node.posX+stepX, node.posY+stepY )  ) {
					available = false;
					break;
				}
			}
			if ( available ) open.addElement(  new PathNode( node, node.posX+stepX, node.posY+stepY, node.steps+1, endX, endY)  );
		}
	}


	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

}
