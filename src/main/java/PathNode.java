/**
 * A grid search node that links back to its parent and carries its step count and estimated total
 * cost, used to pick the next node to expand.
 */
public final class PathNode {

	public int posX;
	public int posY = 0;
	public PathNode parent = null;
	public int cost = 0;
	public int steps = 0;
	
	public PathNode( final PathNode parent, final int posX, final int posY, final int steps, final int endX, final int endY ) {
		this.parent = parent;
		this.posX = posX;
		this.posY = posY;
		this.steps = steps;
		// Cost is steps plus Manhattan distance to the end, so 3 steps at (2,5) toward (6,4) gives
		// 3+4+1=8.
		cost = steps + (posX > endX ? posX - endX : endX - posX) + (posY > endY ? posY - endY : endY - posY);
	}
	
	
	public final boolean isAt( final int posX, final int posY ) {
		return this.posX == posX && this.posY == posY;
	}
	
}
