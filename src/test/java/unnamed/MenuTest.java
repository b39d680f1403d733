/*
 * Drives the start screens, options, help, about, quit and the in-race pause with key presses,
 * then checks the statics of Strings and Game that those screens leave behind. Each test body runs
 * only when inGame() is true, and the number given to await is a screen state, such as 100, which
 * the first test shows to be the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start screens and the menu screens, driven by keys as the player presses them.
 */
public class MenuTest extends GameTestBase {
  @Test
  public void startScreensInSpanishThenMainMenu() throws Throwable {
    if (inGame()) {
      mainMenu();
      // Sets state 1 so the start screens begin again, whatever screen mainMenu left.
      Strings.setState(1);
      await(1);
      assertEquals("7,English", Game.menu.labels[0]);
      assertEquals(null, Strings.menuSelection);
      // Moving down once before FIRE picks the second entry, and the Spanish strings checked next
      // show that this choice took effect.
      press(DOWN);
      press(FIRE);
      await(30);
      assertEquals("¿Quieres sonido?", Strings.get(66));
      assertEquals("Sí", Strings.menuItems);
      assertEquals("No", Strings.titleSelection);
      // The right soft key answers the sound question, which leaves pauseMusic false.
      press(RIGHT_SOFT);
      await(3);
      assertFalse(Strings.pauseMusic);
      // The splash ends by itself after its first paint
      Thread.sleep(2500);
      assertEquals(100, Strings.getState());
      assertEquals("Menú principal", Game.menu.title);
      assertEquals("Salir", Strings.softkeyQuit);
    }
  }

  @Test
  public void optionsToggleSoundAndChooseLanguageByFlag() throws Throwable {
    if (inGame()) {
      open(3);
      await(2);
      // Each FIRE on the first option flips pauseMusic, and the first label swaps between strings
      // 20 and 21 to match.
      press(FIRE);
      assertTrue(Strings.pauseMusic);
      assertEquals(Strings.get(20), Game.menu.labels[0]);
      press(FIRE);
      assertFalse(Strings.pauseMusic);
      assertEquals(Strings.get(21), Game.menu.labels[0]);
      press(DOWN);
      press(FIRE);
      await(103);
      press(DOWN);
      press(FIRE);
      await(2);
      assertEquals(1, Strings.language);
      assertEquals("Opciones", Game.menu.title);
      // Two FIRE presses flip sound twice, restoring it, before DOWN and FIRE reopen state 103.
      press(FIRE);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      await(103);
      press(UP);
      press(FIRE);
      await(2);
      assertEquals(0, Strings.language);
      assertEquals("Options", Game.menu.title);
      press(RIGHT_SOFT);
      await(100);
    }
  }

  @Test
  public void helpScrollsAndAboutShows() throws Throwable {
    if (inGame()) {
      open(4);
      await(20);
      assertEquals(Strings.get(16), Strings.getTitle());
      Thread.sleep(200);
      assertTrue(Game.canScrollDown);
      assertFalse(Game.canScrollUp);
      press(DOWN);
      press(DOWN);
      // Each DOWN scrolls the help text by 10, so two give 20, and one UP brings it back to 10.
      assertEquals(20, Game.scrollOffset);
      assertTrue(Game.canScrollUp);
      press(UP);
      assertEquals(10, Game.scrollOffset);
      press(FIRE);
      await(100);
      // The about entry is reached by setting the index directly rather than by key moves.
      Game.menu.index = 5;
      press(FIRE);
      await(20);
      assertEquals(Strings.get(17), Strings.getTitle());
      assertEquals(Strings.get(24), Strings.getScrollText());
      Thread.sleep(200);
      press(DOWN);
      assertEquals(0, Game.scrollOffset);
      press(FIRE);
      await(100);
    }
  }

  @Test
  public void quitAsksAndDeclineReturns() throws Throwable {
    if (inGame()) {
      mainMenu();
      press(RIGHT_SOFT);
      // State 110 asks for confirmation, and a second right soft key declines, back to state 100
      // with exit still false.
      await(110);
      press(RIGHT_SOFT);
      await(100);
      assertFalse(Strings.exit);
    }
  }

  @Test
  public void hidingTheRaceOpensTheInGameMenu() throws Throwable {
    if (inGame()) {
      quickRace();
      // Clearing paused first means the next assertion can only pass if pause() itself set it.
      Game.paused = false;
      Game.pause();
      assertTrue(Game.paused);
      assertEquals(Game.inGameMenu(), Game.currentMenu());
      press(FIRE);
      assertFalse(Game.paused);
      press(RIGHT_SOFT);
      press(DOWN);
      press(FIRE);
      await(100);
    }
  }
}
