/**
 * The loader of GameScreen. GameScreen sets loadMode (read here through getLoadMode()) and
 * starts it with new Thread(gameLoop).start(); every job except 0 runs behind the loading screen
 * (state 4) and ends by switching to the next screen.
 */
final class GameLoop implements Runnable {
    private final GameScreen screen;

    GameLoop(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        switch (GameScreen.getLoadMode()) {
            case 0:
                // Boot, behind the splash (state 8): highscore store, game data, sheets, story
                // records and texts. The texts need the tower tables that loadGameData builds.
                GameScreen.createHighscores(screen);
                GameScreen.loadGameData(screen);
                GameScreen.loadImages();
                GameScreen.saveStory();
                GameScreen.loadTexts();
                // startupDone is set before the splash is waited out: the splash then goes to the
                // title itself, or it has already switched to the loading screen, which is left
                // here. Testing the state first could miss a switch to state 4 made just after.
                GameScreen.finishStartup(true);
                while (GameScreen.getGameState() == 8) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ignored) {
                        // the state is tested again
                    }
                }
                if (GameScreen.getGameState() == 4) {
                    GameScreen.showTitle(screen);
                }
                break;
            case 1:
                // Leave the level (exit, defeat or victory screen): free it, show the level screen
                // with message 10.
                GameScreen.freeLevel();
                GameScreen.openLevelScreen();
                GameScreen.setReturnMessage((byte)10);
                break;
            case 2:
                // Resume the saved game from the level screen; loadGame does not start the music.
                GameScreen.closeLevelScreen();
                GameScreen.loadGame(screen);
                GameScreen.playMusic(GameScreen.getLevelTrack());
                break;
            case 3:
                // Start currentLevel fresh from the level screen. No resetGame here: it would
                // clear the cheat bonuses that loadLevel(false) adds. newGame plays the track.
                GameScreen.closeLevelScreen();
                GameScreen.newGame(screen);
                break;
            case 4:
                // Continue from the title: the profile of saveSlot is restored if none is loaded
                // yet, as the title does when there is no saved game.
                GameScreen.stopMusic();
                GameScreen.freeLevel();
                if (GameScreen.getSaveData() == null) {
                    GameScreen.restoreProfile(GameScreen.getSaveSlot());
                }
                GameScreen.loadGame(screen);
                GameScreen.playMusic(GameScreen.getLevelTrack());
                break;
            case 5:
                // New language (already saved by the title menu): reload story and texts.
                GameScreen.saveStory();
                GameScreen.loadTexts();
                GameScreen.showTitle(screen);
                break;
            case 6:
                // Restart the current level from the in-game menu.
                GameScreen.freeLevel();
                GameScreen.newGame(screen);
                break;
            default:
                break;
        }
        System.gc();
    }
}
