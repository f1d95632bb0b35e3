import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

    private static byte cursor = 0;
    private static byte option = 0;
    protected static short baseScore = 10;
    private static boolean dirty = false;
    private static Image hudImage = null;

    private static byte moveDir = 0;

    private static byte bonusLevel  = 10;
    private static byte bonusStep = 0;

    private static byte saveSlot = -1;

    private static Actor[] actors = new Actor[0];
    private static Unit[] towers = null;

    private static Random random = new Random(System.currentTimeMillis());
    private static Unit[] enemies2 = null;

    /** Ostatnia wylosowana liczba. */
    private static int lastRandom = 0;

    /**
     * Zwraca liczbe losowa w przedziale [0; x-1].
     * @param x zakres liczb losowych
     * @return liczba losowa
     */
    protected static final int randomInt( int x) {
        // Losuj liczbe wywolujac nextInt(); jesli jest ujemna, zamien jej znak
        if( (lastRandom = random.nextInt()) < 0)
            return -lastRandom % x;

        // Java's % keeps the sign of the dividend, so the negation above is what keeps the result
        // non-negative; x must be non-zero or this throws ArithmeticException.
        return lastRandom % x;
    }

    private volatile Thread gameThread = null;

    private byte difficulty = 2;

    protected static Enemy[] enemies = null;
    private static int index2 = 0;


    /** Dodaje aktora. */
    private static final void addActor(Actor e, boolean t) {
        // m stays -1 if e is neither Enemy nor Unit, or if its array has no null slot, and then
        // the actor is not added.
        int m = -1;

        if (e instanceof Enemy) {
            // Dodaj aktora do tablicy wrogow, jeśli ta pozycja w tablicy jest pusta
            for (m = enemies.length - 1; m != -1; --m) {
                if (enemies[m] == null) {
                    enemies[m] = (Enemy) e;
                    break;
                }
            }
        } else if (e instanceof Unit && !t) {
            // Dodaj aktora do tablicy wież, jeśli ta pozycja w tablicy jest pusta
            for (m = towers.length - 1; m != -1; --m) {
                if (towers[m] == null) {
                    towers[m] = (Unit) e;
                    drawBonusStep(bonusStep + 1);
                    break;
                }
            }
        } else if (e instanceof Unit && t) {
            // Dodaj aktora do drugiej tablicy, jeśli ta pozycja w tablicy jest pusta
            for (m = enemies2.length - 1; m != -1; --m) {
                if (enemies2[m] == null) {
                    enemies2[m] = (Unit) e;
                    break;
                }
            }
        }

        // Nie znaleziono wolnego miejsca w tablicach, akcja jest przerwana
        if (m == -1)
            return;

        // Podstawowa inicjalizacja obiektu
        e.init();

        // Dodaj aktora do tablicy
        Actor[] local = new Actor[actors.length + 1];
        int preIndex = 0;
        int z = e.getLayer();

        // Pierw wyszukaj indeks miejsca które interesuje nas w naszej tablicy
        for (; preIndex < actors.length; ++preIndex) {
            // The array is kept in descending layer order, so the new actor goes before the first
            // one whose layer is not higher: for layers [5,3,1] and z=3, preIndex is 1, giving
            // [5,new,3,1].
            if (actors[preIndex].getLayer() <= z)
                break;
        }

        // Przekopiuj tablice z wstepnym indeksem 0
        if (preIndex > 0)
            System.arraycopy(actors, 0, local, 0, preIndex);

        // I za naszym miejscem reinsertnij kolejna sekwencje obiektów
        System.arraycopy(actors, preIndex, local, preIndex + 1, actors.length - preIndex);
        local[preIndex] = e;
        actors = null;
        actors = local;
    }

    /** Usuwa aktora. */
    protected static final void removeActor(Actor e, boolean t) {
        int i, m = -1;

        if (e instanceof Enemy) {
            // Samo usuwanie wroga
            for (m = enemies.length - 1; m != -1; --m) {
                if (enemies[m] == e) {
                    enemies[m] = null;
                    boolean check = true;

                    // When option is above zero, clearing the last enemy does not trigger the
                    // reset below.
                    if (option > 0)
                        break;

                    for (int check2 = enemies.length - 1; check2 != -1; --check2) {
                        if (enemies[check2] != null) {
                            check = false;
                            break;
                        }
                    }
                    // This runs only when every enemy slot is now null.
                    if (check) {
                        dirty = false;
                        cursor = 10;
                    }

                    break;
                }
            }
        } else if (e instanceof Unit && !t) {
            // Samo usuwanie wieży
            for (m = towers.length - 1; m != -1; --m) {
                if (towers[m] == e) {
                    towers[m].dispose();
                    towers[m] = null;
                    drawBonusStep(bonusStep - 1);
                    break;
                }
            }
        } else if (e instanceof Unit && t) {
            // Usuwanie z drugiej tablicy, ktora jest przy tym skracana
            for (m = enemies2.length - 1; m != -1; --m) {
                if (enemies2[m] == e) {
                    enemies2[m].dispose();
                    enemies2[m] = null;
                    // This array shrinks by one on each removal, unlike the fixed-size enemy and
                    // tower arrays that only get null slots.
                    Unit[] local = new Unit[enemies2.length - 1];
                    System.arraycopy(enemies2, 0, local, 0, m);
                    // There is nothing to copy after m when m was the last index.
                    if (m < local.length) {
                        System.arraycopy(enemies2, m + 1, local, m, local.length - m);
                    }
                    enemies2 = null;
                    enemies2 = local;
                    break;
                }
            }
        }
        if (m == -1)
            return;

        for (i = actors.length - 1; i != -1; --i) {
            if (actors[i] == e)
                break;
        }
        // Removing the only remaining actor yields an empty array.
        if (actors.length - 1 <= 0) {
            actors = new Actor[0];
            return;
        }
        Actor[] local = new Actor[actors.length - 1];
        System.arraycopy(actors, 0, local, 0, i);
        if (i < local.length) {
            System.arraycopy(actors, i + 1, local, i, local.length - i);
        }

        actors = null;
        actors = local;
    }

    private static Actor currentSprite = null;

    private static int sortEnd = 0;
    private static int sortMin = 0;

    /** Sortuj aktorow malejaco wedlug warstwy. */
    private static final void sortActors() {
        // This is a selection sort: each pass moves the lowest layer to sortEnd-1, leaving the
        // array sorted by descending layer. index2, sortMin and currentSprite are static, so two
        // sorts must not overlap.
        sortEnd = actors.length;

        while (sortEnd > 0) {
            sortMin = sortEnd - 1;
            for (index2 = sortEnd - 2; index2 != -1; --index2) {
                if (actors[index2].getLayer() < actors[sortMin].getLayer())
                    sortMin = index2;
            }
            if (sortEnd - 1 != sortMin) {
                currentSprite = actors[sortMin];
                actors[sortMin] = actors[sortEnd - 1];
                actors[sortEnd - 1] = currentSprite;
                currentSprite = null;
            }

            --sortEnd;
        }
    }

    /** Uruchamiana metoda uruchamiajca watek gry. */
    final synchronized void startThread() {
        resumeMusic();
        gameThread = new Thread( this );
        gameThread.start();
    }

    /** Zatrzymuje watek gry. */
    final synchronized void stopThread() {
        // The field is volatile, so other threads see this null without taking the lock.
        gameThread = null;
        pauseMusic();
    }

    private static int currentSong = -1;

    private static int difficultyLevel = 60;

    /** Ustawia licznik i odswieza go na pasku HUD. */
    private static final void drawBonusStep(int n) {
        bonusStep = (byte) n;
        if(hudImage != null) {
			Graphics g = hudImage.getGraphics();
			// Each 9x13 digit cell is first repainted from spriteSheet to erase the old digit.
			// Anchor 20 is TOP|LEFT.
			g.setClip(21, 1, 9, 13);
			g.drawImage(spriteSheet, -59, -95, 20);
			g.setClip(30, 1, 9, 13);
			g.drawImage(spriteSheet, -50, -95, 20);
			// This shows bonusLevel minus bonusStep as two digits, for example 10-3 gives "0" and
			// "7".
			drawText(g,"" + ((bonusLevel - bonusStep) / 10 % 10), 23, 1);
			drawText(g,"" + (bonusLevel - bonusStep) % 10, 32, 1);
        }
    }

    /** Ustawia wynik (najwyzej 999) i odswieza go na pasku HUD. */
    protected static final void drawBaseScore(int n) {
		// The clamp keeps the value within three HUD digits, so 1234 shows as "999" and 57 shows
		// as "0","5","7".
		baseScore = (short) (n > 999 ? 999 : n);
		if(hudImage != null) {
			// getGraphics works only on a mutable Image, and without hudImage only the stored
			// value changes.
			Graphics g = hudImage.getGraphics();
			g.setClip(57, 1, 9, 13);
			g.drawImage(spriteSheet, -23, -95, 20);
			g.setClip(66, 1, 9, 13);
			g.drawImage(spriteSheet, -14, -95, 20);
			g.setClip(75, 1, 9, 13);
			g.drawImage(spriteSheet, -5, -95, 20);
			drawText(g,"" + (baseScore / 100 % 10), 59, 1);
			drawText(g,"" + (baseScore / 10 % 10), 68, 1);
			drawText(g,"" + baseScore % 10, 77, 1);
		}
    }

    protected static Image spriteSheet = null;
}
