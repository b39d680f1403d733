/*
 * Drives a competition through the running game's states by pressing keys and forcing race results
 * instead of sailing the races. enter reaches the first standing screen with a seeded draw. race
 * passes one race through its screens and sets which boat finished. The tests check the win and
 * loss counts, stage progress, the final classification and the unlocking of team 11 after the
 * cup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Competition: stages, standings, the classification and the cup that unlocks team 11.
 */
public class CompetitionTest extends GameTestBase {
  // From the main menu to the first standing screen, with a fixed draw for the other results
  private static void enter() throws InterruptedException {
    // A fixed seed makes the other teams' results the same on every run.
    Game.random = new Random(7);
    open(2);
    await(107);
    assertEquals(11, Game.menu.labels.length);
    press(FIRE);
    await(118);
    press(FIRE);
    await(111);
    assertEquals(0, Game.competition);
    paint(111);
    press(FIRE);
    await(109);
  }

  // One race of the competition through its screens, decided as won or lost
  private static void race(boolean won) throws InterruptedException {
    press(LEFT_SOFT);
    await(116);
    press(FIRE);
    await(105);
    // Stops the frame loop's race steps, so the outcome comes only from the finished flags set
    // next.
    Game.paused = true;
    Boat[] b = Game.boats();
    b[0].finished = won;
    b[1].finished = !won;
    // Jumps straight to the after-race state.
    Strings.setState(106);
    await(106);
    press(FIRE);
  }

  @Test
  public void stageRaceCountsInTheStanding() throws Throwable {
    if (inGame()) {
      enter();
      int opponent = Game.selectedTeams[1];
      assertTrue(opponent != Game.playerTeam && opponent != 11);
      race(true);
      await(109);
      assertEquals(1, Game.wins);
      assertEquals(0, Game.losses);
      assertTrue(Game.selectedTeams[1] != opponent);
      race(false);
      await(109);
      assertEquals(1, Game.losses);
      paint(109);
    }
  }

  @Test
  public void roundRobinWinnerGoesOnAndWinsTheCupWithTwoWinsEachStage() throws Throwable {
    if (inGame()) {
      // The game runs once for all tests, so an unlock left by an earlier test is cleared first.
      Game.bonusUnlocked = false;
      enter();
      // Eight wins end the round robin with the player first and move the competition to stage 1.
      for (int i = 0; i < 8; i++) {
        race(true);
      }
      await(111);
      assertEquals(1, Game.competition);
      int[] order = Game.roundRobinOrder();
      assertEquals(Game.playerTeam, order[0]);
      boolean semiOpponentQualified = false;
      // The semi-final opponent must be one of the teams ranked second to fourth.
      for (int i = 1; i < 4; i++) {
        semiOpponentQualified |= order[i] == Game.selectedTeams[1];
      }
      assertTrue(semiOpponentQualified);
      press(FIRE);
      await(109);
      race(true);
      await(109);
      assertEquals(1, Game.competition);
      // A loss between two wins still passes the semi-final, so a stage needs two wins.
      race(false);
      await(109);
      race(true);
      await(111);
      assertEquals(2, Game.competition);
      press(FIRE);
      race(true);
      race(true);
      await(111);
      assertEquals(3, Game.competition);
      // The cup match opponent is always team 11.
      assertEquals(11, Game.selectedTeams[1]);
      press(FIRE);
      race(true);
      race(true);
      await(112);
      assertTrue(Game.bonusUnlocked);
      paint(112);
      press(FIRE);
      await(100);
      // Team 11 can now be taken in a quick race
      Game.menu.index = 0;
      press(FIRE);
      await(107);
      Game.menu.index = 11;
      press(FIRE);
      await(107);
      assertEquals(11, Game.selectedTeams[0]);
    }
  }

  @Test
  public void losingTheRoundRobinEndsWithTheClassification() throws Throwable {
    if (inGame()) {
      enter();
      for (int i = 0; i < 8; i++) {
        race(false);
      }
      await(114);
      press(FIRE);
      await(113);
      assertTrue(Game.playerRank >= 6);
      int[] order = Game.roundRobinOrder();
      assertEquals(order[2], Game.ranking[2]);
      assertTrue(Game.ranking[0] == order[0] || Game.ranking[0] == order[1]);
      paint(113);
      press(FIRE);
      await(100);
    }
  }

  @Test
  public void losingTheCupMatchLeavesThePlayerSecond() throws Throwable {
    if (inGame()) {
      enter();
      // Skips straight to the cup match against team 11.
      Game.competition = 3;
      Game.selectedTeams[1] = 11;
      race(false);
      await(109);
      assertEquals(3, Game.competition);
      race(false);
      await(114);
      assertEquals(2, Game.playerRank);
      assertEquals(Game.playerTeam, Game.ranking[0]);
    }
  }
}
