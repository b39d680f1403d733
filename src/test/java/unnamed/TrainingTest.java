/*
 * Tests training missions: a helper walks the mission and difficulty menus into a race, and
 * another advances the race clock in 40 ms steps. Each test resets the unlock statics on Game
 * first, since those statics carry over between tests, and then checks what passing or failing a
 * mission changes in Game and on the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training: a mission alone against the clock, and what passing it unlocks.
 */
public class TrainingTest extends GameTestBase {
  // From the main menu to the race of a mission at a difficulty, with the race loop paused
  private static Boat mission(int level, int difficulty) throws InterruptedException {
    // Opens menu entry 1 and waits for the mission list in state 101, then for the difficulty list
    // in state 118.
    open(1);
    await(101);
    Game.menu.index = level;
    press(FIRE);
    await(118);
    Game.menu.index = difficulty;
    press(FIRE);
    await(105);
    // Pausing stops the game's own loop, so the race moves only through the Game.race calls of
    // sailTo.
    Game.paused = true;
    return Game.boats()[0];
  }

  // Moves the race until its clock reaches ms or the race ends
  private static void sailTo(int ms) {
    // The clock is checked before each 40 ms step, so it may pass ms by up to 40.
    while (Game.raceTime().value < ms && Strings.getState() == 105) {
      Game.race(40);
    }
  }

  @Test
  public void missionSailedInTimeUnlocksNextMissionAndDifficulty() throws Throwable {
    if (inGame()) {
      mainMenu();
      Game.unlockedLevel = 0;
      Game.levelTargets[0] = 0;
      Boat b = mission(0, 0);
      assertEquals(1, Game.boats().length);
      // ai sails the boat so it can finish inside the limit.
      b.ai = true;
      sailTo(120000);
      await(115);
      assertTrue(b.finished);
      // Passing mission 0 raises unlockedLevel to 1, sets mission 0's target to 1 and leaves
      // mission 1's at 0; the menu then shows entry 1 with state 1, where a failed run leaves
      // state 2.
      assertEquals(1, Game.unlockedLevel);
      assertEquals(1, Game.levelTargets[0]);
      assertEquals(0, Game.levelTargets[1]);
      assertEquals(1, Game.menu.states[1]);
      press(DOWN);
      press(FIRE);
      await(105);
      assertEquals(1, Game.level);
    }
  }

  @Test
  public void missionOutOfTimeUnlocksNothing() throws Throwable {
    if (inGame()) {
      mainMenu();
      Game.unlockedLevel = 0;
      Game.levelTargets[0] = 0;
      Boat b = mission(0, 0);
      Stopwatch left = Game.countdown();
      assertNotNull(left);
      // The countdown and the race clock always add up to the limit of 90000 ms for this mission
      // and difficulty.
      assertEquals(90000, left.value + Game.raceTime().value);
      sailTo(95000);
      await(115);
      assertEquals(0, Game.unlockedLevel);
      assertEquals(0, Game.levelTargets[0]);
      assertEquals(2, Game.menu.states[1]);
      assertTrue(!b.finished);
    }
  }

  @Test
  public void timerTurnsColourAndFormatAsTimeRunsLow() throws Throwable {
    if (inGame()) {
      mission(0, 0);
      paint(105);
      sailTo(29000);
      assertEquals(0, Game.timerState);
      assertEquals(0, Game.timerFormat);
      sailTo(31000);
      // Time left is in tens of milliseconds: 90000 - 31000 = 59000 ms gives 5900, within the 4
      // that one 40 ms step allows.
      assertEquals(5900, Game.timeLeft, 4);
      assertEquals(1, Game.timerState);
      assertEquals(1, Game.timerFormat);
      sailTo(71000);
      assertEquals(2, Game.timerState);
      sailTo(87000);
      assertTrue(Game.timeLeft <= 300);
      paint(105);
    }
  }

  @Test
  public void lockedMissionsAndDifficultiesCannotStart() throws Throwable {
    if (inGame()) {
      mainMenu();
      Game.unlockedLevel = 0;
      // With a target of 1 for mission 0, difficulty 1 is open and difficulty 2 is not.
      Game.levelTargets[0] = 1;
      open(1);
      await(101);
      press(RIGHT);
      paint(101);
      // FIRE on a locked mission leaves the screen at state 101, and on a locked difficulty at
      // state 118.
      press(FIRE);
      assertEquals(101, Strings.getState());
      press(LEFT);
      press(FIRE);
      await(118);
      press(RIGHT);
      press(RIGHT);
      paint(118);
      press(FIRE);
      assertEquals(118, Strings.getState());
      press(LEFT);
      press(FIRE);
      await(105);
      assertEquals(1, Game.difficulty);
    }
  }
}
