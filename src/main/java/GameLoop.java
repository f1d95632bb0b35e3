/**
 * The loader of GameScreen. GameScreen sets loadMode (read here through getMusicState()) and
 * starts it with new Thread(gameLoop).start(); every job except 0 runs behind the loading screen
 * (state 4) and ends by switching to the next screen.
 */
final class GameLoop implements Runnable {
    private final GameScreen screen;

    GameLoop(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        switch (GameScreen.getMusicState()) {
            case 0:
                // Boot, behind the splash (state 8): highscore store, game data, sheets, story
                // records and texts. The texts need the tower tables that loadGame2 builds.
                GameScreen.refreshCanvas(screen);
                GameScreen.loadGame2(screen);
                GameScreen.loadImages();
                GameScreen.saveStory();
                GameScreen.loadStoryData();
                // gameFinished is set before the splash is waited out: the splash then goes to the
                // title itself, or it has already switched to the loading screen, which is left
                // here. Testing the state first could miss a switch to state 4 made just after.
                GameScreen.enableStart(true);
                while (GameScreen.getDifficulty() == 8) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ignored) {
                        // the state is tested again
                    }
                }
                if (GameScreen.getDifficulty() == 4) {
                    GameScreen.onTick(screen);
                }
                break;
            case 1:
                // Leave the level (exit, defeat or victory screen): free it, show the level screen
                // with message 10.
                GameScreen.advance();
                GameScreen.cleanup();
                GameScreen.setPending((byte)10);
                break;
            case 2:
                // Resume the saved game from the level screen; loadGame does not start the music.
                GameScreen.redraw();
                GameScreen.loadGame(screen);
                GameScreen.changeMap(GameScreen.getCurrentMap());
                break;
            case 3:
                // Start currentLevel fresh from the level screen. No resetGame here: it would
                // clear the cheat bonuses that loadLevel(false) adds. newGame plays the track.
                GameScreen.redraw();
                GameScreen.newGame(screen);
                break;
            case 4:
                // Continue from the title: the profile of saveSlot is restored if none is loaded
                // yet, as the title does when there is no saved game.
                GameScreen.stopMusic();
                GameScreen.advance();
                if (GameScreen.getLevelData() == null) {
                    GameScreen.startTrack(GameScreen.getSaveSlot());
                }
                GameScreen.loadGame(screen);
                GameScreen.changeMap(GameScreen.getCurrentMap());
                break;
            case 5:
                // New language (already saved by the title menu): reload story and texts.
                GameScreen.saveStory();
                GameScreen.loadStoryData();
                GameScreen.onTick(screen);
                break;
            case 6:
                // Restart the current level from the in-game menu.
                GameScreen.advance();
                GameScreen.newGame(screen);
                break;
            default:
                break;
        }
        System.gc();
    }
}
