/*
 * Contract for drawable objects exposing a position and a recomputable depth.
 */
import javax.microedition.lcdui.Graphics;

public interface Actor {
	
	public int getDepth();

	public int getPosX();

	public int getPosY();

	public void draw( Graphics g );

	public void updateDepth();

}
