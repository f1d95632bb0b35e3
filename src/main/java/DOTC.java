/*
 * Runs the MIDlet lifecycle around one shared GameScreen: startApp builds it once and shows it,
 * pause and destroy stop its thread, and quitApp tears it down before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DOTC extends MIDlet {

	static DOTC instance;
	private static GameScreen canvas;

	public DOTC() {
		instance = this;
	}

	public void startApp() {
		if (canvas == null) {
			System.gc();
			canvas = new GameScreen();
		}

		Display.getDisplay(instance).setCurrent(canvas);
		canvas.startThread();
	}

	public void pauseApp() {
		if (canvas != null)
			canvas.stopThread();
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stopThread();
			canvas = null;
			GameScreen.releaseResources();
		}
		System.gc();
	}

	public static void quitApp() {
		// Stops the thread and releases resources before exiting.
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
}
