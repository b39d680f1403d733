/*
 * Tests the quick race by stepping Game.race and Boat.step directly, moving boats by hand and
 * checking legs, ranks, penalties, gaps and finish times. quickRace, from GameTestBase, returns
 * the two boats, the player's boat first and the opponent second. Boat.move shifts a boat by an
 * offset, so the tests place a boat at an absolute point by subtracting its current center().
 * Reflection reaches the private sector method of RaceScreen, and the palette test reads image
 * bytes from pack 2 and edits them in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The quick race: its screens, and the rules of sailing, marks, penalties and the finish.
 */
public class RaceTest extends GameTestBase {
  /**
   * Angles are whole degrees times this factor, as in 25 * DEG.
   */
  private static final int DEG = Game.DEG;

  // Moves the race until the state changes or the time runs out
  private static void sail(int ms) {
    // The state is taken once before the loop, so the loop stops on the first screen change, such
    // as the move to state 106 when both boats finish.
    int state = Strings.getState();
    for (int t = 0; t < ms && Strings.getState() == state; t += 40) {
      // Each call advances the race by 40 ms, and t counts the same 40 ms, so ms is an upper bound
      // on simulated time, not on wall time.
      Game.race(40);
    }
  }

  @Test
  public void quickRaceFromTeamsToResultsAndAgain() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      assertEquals(2, b.length);
      // The race clock starts negative and counts up towards the start.
      assertTrue(Game.raceTime().value < 0);
      paint(105);
      // With ai set on the player's boat, both boats sail the course and the race can end.
      b[0].ai = true;
      sail(600000);
      await(106);
      assertTrue(b[0].finished && b[1].finished);
      paint(106);
      press(FIRE);
      await(115);
      // The first label on the results menu, string 41, starts the race again, and the fresh race
      // shows leg 0 for the first boat.
      assertEquals(Strings.get(41), Game.menu.labels[0]);
      press(FIRE);
      await(105);
      assertEquals(0, Game.boats()[0].leg);
    }
  }

  @Test
  public void noSpeedHeadToWindAndBestAnglesAsTheCompassShows() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      // Heading straight into the wind; the first 100 steps let the starting speed of 40 die away
      // before the position is sampled.
      b[0].heading = Game.windDirection();
      b[0].speed = 40;
      for (int i = 0; i < 100; i++) {
        b[0].step(40, 0);
      }
      int[] before = b[0].center();
      for (int i = 0; i < 100; i++) {
        b[0].step(40, 0);
      }
      assertEquals(0, b[0].speed());
      assertEquals(before[0], b[0].center()[0]);
      // Best progress to windward at 25 degrees, downwind at 135
      int up = Boat.polarSpeed(25, 200) * Game.cos(25 * DEG);
      assertTrue(up > Boat.polarSpeed(35, 200) * Game.cos(35 * DEG));
      assertTrue(up > Boat.polarSpeed(18, 200) * Game.cos(18 * DEG));
      // Beyond 90 degrees the cosine is negative, so the sign is flipped to compare progress made
      // downwind.
      int down = -Boat.polarSpeed(135, 200) * Game.cos(135 * DEG);
      assertTrue(down > -Boat.polarSpeed(160, 200) * Game.cos(160 * DEG));
      assertTrue(down > -Boat.polarSpeed(110, 200) * Game.cos(110 * DEG));
    }
  }

  @Test
  public void earlyStartGivesPenaltyThatOneFullTurnClears() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      Boat p = b[0];
      // Below the line, heading north at it, before the start
      p.move(750, 400);
      p.heading = 30 * DEG;
      p.speed = 120;
      for (int i = 0; i < 50 && !p.penalty; i++) {
        p.step(40, 0);
      }
      assertTrue(p.penalty);
      assertEquals(Strings.get(51), Strings.getMessage());
      paint(105);
      // With 1 as the second argument for 100 steps the penalty still holds; the loop after it
      // runs up to 1000 more steps and must clear it.
      for (int i = 0; i < 100; i++) {
        p.step(40, 1);
      }
      assertTrue(p.penalty);
      for (int i = 0; i < 1000 && p.penalty; i++) {
        p.step(40, 1);
      }
      assertFalse(p.penalty);
    }
  }

  @Test
  public void marksAndGateRoundedInOrderCountLegsAndGaps() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      sail(16000);
      Boat p = b[0];
      Buoy mark = Game.buoys()[2];
      assertEquals(mark, p.targetBuoy);
      // Passing the gate first does not count
      int[] c = p.center();
      // Puts the boat's center at (690, 0) with heading 180; crossing the gate now leaves leg at 0
      // because buoys[2] has not been rounded yet.
      p.move(690 - c[0], -c[1]);
      p.heading = 180 * DEG;
      p.speed = 100;
      p.step(200, 0);
      assertEquals(0, p.leg);
      c = p.center();
      // At (3200, 300) the boat rounds buoys[2], which closes lap 0, starts lap 1 and makes
      // buoys[3] the next target.
      p.move(3200 - c[0], 300 - c[1]);
      p.step(40, 0);
      assertEquals(1, p.leg);
      assertEquals(1, p.rank);
      assertEquals(Game.buoys()[3], p.targetBuoy);
      assertTrue(p.lapTimes[0].value > 0 && !p.lapTimes[0].running && p.lapTimes[1].running);
      c = p.center();
      // Back at (710, 0), the gate now counts, so the leg becomes 2 and buoys[2] is the target
      // again.
      p.move(710 - c[0], -c[1]);
      p.step(200, 0);
      assertEquals(2, p.leg);
      assertEquals(mark, p.targetBuoy);
      // The opponent at the same mark later: its gap is positive, the player's negative
      Boat o = b[1];
      c = o.center();
      // The opponent is put at (3200, -300) and sails until it rounds the same mark after the
      // player, which ranks it second.
      o.move(3200 - c[0], -300 - c[1]);
      sail(1000);
      assertEquals(2, o.rank);
      assertTrue(o.timeGap.value > 0);
      // Both gaps are measured against the same rounding, so the opponent's delay equals the
      // player's lead.
      assertEquals(-o.timeGap.value, p.timeGap.value);
      paint(105);
    }
  }

  @Test
  public void collisionPenalizesTheBoatThatMustKeepClear() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      sail(16000);
      int[] c0 = b[0].center();
      int[] c1 = b[1].center();
      // Port tack (wind from the left) against starboard tack
      b[0].move(1000 - c0[0], 1000 - c0[1]);
      b[1].move(1000 - c1[0], 1200 - c1[1]);
      b[0].heading = Game.windDirection() + 40 * DEG;
      b[1].heading = Game.windDirection() - 40 * DEG;
      Game.collide(b[0], b[1]);
      assertTrue(b[0].colliding && b[1].colliding);
      assertTrue(b[0].penalty);
      assertFalse(b[1].penalty);
      paint(105);
      // Two more calls on unchanged positions leave colliding false, so the flag does not stay set
      // across repeated calls.
      Game.collide(b[0], b[1]);
      Game.collide(b[0], b[1]);
      assertFalse(b[0].colliding);
      // Same tack: the windward boat keeps clear
      b[0].penalty = false;
      c0 = b[0].center();
      c1 = b[1].center();
      b[0].move(1000 - c0[0], 1000 - c0[1]);
      // Now the boats sit side by side on the same heading, and the second boat, which must keep
      // clear, takes the penalty.
      b[1].move(1200 - c1[0], 1000 - c1[1]);
      b[1].heading = b[0].heading;
      Game.collide(b[0], b[1]);
      assertTrue(b[1].penalty);
      assertFalse(b[0].penalty);
    }
  }

  @Test
  public void opponentSailsTheCourseAloneAndFinishesFirst() throws Throwable {
    if (inGame()) {
      Boat[] b = quickRace();
      // The player's boat has no ai here, so only the opponent sails and the race stays in state
      // 105.
      sail(600000);
      Boat o = b[1];
      assertTrue(o.finished);
      assertFalse(b[0].finished);
      assertEquals(1, o.rank);
      assertEquals(2, b[0].rank);
      assertNull(o.targetBuoy);
      int total = 0;
      for (int i = 0; i < o.lapTimes.length; i++) {
        total += o.lapTimes[i].value;
      }
      // The lap times may differ from finishTime by up to one 40 ms step.
      assertEquals(o.finishTime(), total, 40);
      assertEquals(105, Strings.getState());
    }
  }

  @Test
  public void cameraShowsMarksWhereThePointerPoints() throws Throwable {
    if (inGame()) {
      quickRace();
      Camera cam = Game.camera();
      // sector takes x, y and a sector count and returns the index of the sector a direction falls
      // in; here the count is 8, one sector per 45 degrees.
      Method sector = RaceScreen.class.getDeclaredMethod("sector", int.class, int.class, int.class);
      sector.setAccessible(true);
      int[][] offsets = { { 1000, 0 }, { 700, 700 }, { 0, 1000 }, { -700, 700 }, { -1000, 0 }, { -700, -700 }, { 0, -1000 }, { 700, -700 } };
      for (int i = 0; i < offsets.length; i++) {
        int ns = ((Integer) sector.invoke(null, offsets[i][0], offsets[i][1], 8)).intValue();
        int[] p = { cam.x + offsets[i][0], cam.y + offsets[i][1] };
        // Turns the world point, the camera position plus the offset, into screen coordinates in
        // place.
        cam.worldToScreen(p, p);
        int a = ns * 45 * DEG;
        // The pointer's direction (sin, -cos) and the mark's direction on screen agree
        long dot = (long) (p[0] - 104) * Game.sin(a) - (long) (p[1] - 104) * Game.cos(a);
        long len = Game.distance(p[0] - 104, p[1] - 104);
        assertTrue(dot > len * 16000);
      }
      // The wind arrow points downwind: with wind from the north its head is below its tail
      int[] arrow = { 384, 0, -384, 0 };
      // Rotating by 0 leaves the arrow as it is, so its head at (384, 0) must sit below its tail
      // at (-384, 0) on screen.
      Game.rotatePoints(0, arrow, arrow);
      assertTrue(arrow[1] < arrow[3]);
      assertTrue(Game.windVector()[0] > 16000);
    }
  }

  @Test
  public void paletteRecolourKeepsTheImageValid() throws Throwable {
    if (inGame()) {
      mainMenu();
      RaceScreen.loadResource((byte) 2);
      // The bytes are cloned before releasePack frees pack 2, and the copy is then edited in
      // place.
      byte[] png = (byte[]) RaceScreen.getBytes(9).clone();
      RaceScreen.releasePack((byte) 2, (byte) 3);
      byte[] palette = Game.extractPalette(png);
      // PNG palettes hold three bytes per colour, so 9 bytes are three entries, and 0xDD0000 sets
      // the third entry's red to 0xDD and its green to 0.
      assertEquals(9, palette.length);
      byte[] red = new byte[palette.length];
      Game.tintPalette(palette, red, 0xDD0000);
      assertEquals((byte) 0xDD, red[6]);
      assertEquals(0, red[7]);
      Game.applyPalette(png, red, Game.paletteOffset());
      Image img = Image.createImage(png, 0, png.length);
      int[] rgb = new int[img.getWidth() * img.getHeight()];
      img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      boolean found = false;
      for (int i = 0; i < rgb.length; i++) {
        found |= (rgb[i] & 0xFFFFFF) == 0xDD0000;
        // Each pixel that is opaque white fails this check, so white must survive only in
        // transparent pixels.
        assertTrue((rgb[i] & 0xFFFFFF) != 0xFFFFFF || rgb[i] >>> 24 == 0);
      }
      assertTrue(found);
      assertNotNull(img);
    }
  }
}
