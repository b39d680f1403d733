package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules of the first commit's parts that the screens rest on.
 */
public class PartsTest extends GameTestBase {
  // Line height 8, space 3, spacing 1, glyphs 'A' to 'C' and one extra, 'ñ'; 'B' starts row 1
  private static BitmapFont font() {
    // Each width byte keeps the width in its low five bits, and charWidth adds the spacing. 0x04
    // gives 'A' 4 + 1 = 5, and 0x25 gives 'B' 5 + 1 = 6. 0xF1 is 'ñ' in ISO-8859-1, the encoding
    // the font tool writes extras in.
    byte[] data = { 8, 3, 1, 'A', 'C', 1, (byte) 0xF1, 0x04, 0x25, 0x26, 0x07 };
    return new BitmapFont(Image.createImage(20, 16), data);
  }

  @Test
  public void fontWidthsCountSpacingSpacesAndExtraCharacters() throws Throwable {
    if (inGame()) {
      BitmapFont f = font();
      assertEquals(5, f.charWidth('A'));
      assertEquals(6, f.charWidth('B'));
      // A space takes its width from the header, with no spacing added.
      assertEquals(3, f.charWidth(' '));
      assertEquals(8, f.charWidth('ñ'));
      // Unknown characters take no width
      assertEquals(0, f.charWidth('?'));
      // 5 for 'A', 3 for the space, 6 for 'B', 8 for 'ñ' and 0 for '?'.
      assertEquals(5 + 3 + 6 + 8, f.stringWidth("A Bñ?"));
      // Only indices 1 and 2 count, 'A' and 'B': 5 + 6 = 11.
      assertEquals(11, f.stringWidthRange("CAB", 1, 2));
    }
  }

  @Test
  public void wrapTextBreaksAtSpacesAndNewlines() throws Throwable {
    if (inGame()) {
      BitmapFont f = font();
      short[] breaks = new short[10];
      // "AA" is 10 wide plus a space of 3; two words do not fit in 20
      int n = GameScreen.wrapText("AA AA\nA", f, breaks, 20);
      assertEquals(4, n);
      // Line starts are indices into the text. The second "AA" begins at 3 and the "A" after the
      // newline at 6.
      assertEquals(0, breaks[0]);
      assertEquals(3, breaks[1]);
      assertEquals(6, breaks[2]);
      // Too small a table reports the text as cut short
      assertTrue(GameScreen.wrapText("A A A A A A", f, new short[2], 6) > 2);
      // ... also when a newline follows a word that overflows into the last slot
      assertTrue(GameScreen.wrapText("A AAAA\nA", f, new short[2], 20) > 2);
    }
  }

  /**
   * The timeout turns a cursor search that never ends into a failure instead of a hang.
   */
  @Test(timeout = 20000)
  public void selectorMovesWrapsAndSkipsDisabledItems() throws Throwable {
    if (inGame()) {
      // Item 1 has state 2 and is passed over, so next() from 0 lands on 2. This selector wraps.
      CircularSelector s = new CircularSelector("t", new int[] { 0, 1, 2, 3 }, new String[4],
          new byte[] { 1, 2, 1, 1 }, 0, true, (byte) 1);
      s.next();
      assertEquals(2, s.index);
      s.next();
      s.next();
      assertEquals(0, s.index);
      s.previous();
      assertEquals(3, s.index);
      // A selector that does not wrap stays on its last item when next() is called there.
      CircularSelector end = new CircularSelector("t", new int[] { 0, 1, 2 }, new String[3], (byte) 1, 2, false, (byte) 1);
      end.next();
      assertEquals(2, end.index);
      // Turning the current item off moves on in the last direction, or back at an end
      end.setState(2, (byte) 4, (byte) 0);
      assertEquals(1, end.index);
      // After item 2 is turned off, two of the three items count as active.
      assertEquals(2, end.countActive());
      end.setState(1, (byte) 4, (byte) 1);
      assertEquals(0, end.index);
      // Turning off the only enabled item of a wrapping selector leaves the cursor where it is
      CircularSelector one = new CircularSelector("t", new int[] { 0, 1 }, new String[2], new byte[] { 1, 4 }, 0, true, (byte) 1);
      one.setState(0, (byte) 4, (byte) 0);
      assertEquals(0, one.index);
      one.previous();
      assertEquals(0, one.index);
    }
  }

  @Test
  public void stopwatchFormatsSignAndChosenFields() throws Throwable {
    if (inGame()) {
      Stopwatch w = new Stopwatch(3723456);
      // 3723456 ms is 1 h 2 min 3 s 456 ms. Flags 16, 8, 4 and 1 pick hours, minutes, seconds and
      // hundredths, and a sign always leads.
      assertEquals("+01:02'03''45", new String(w.format(16 | 8 | 4 | 1), 0, w.textLength));
      w.value = -5340;
      // 14 picks minutes, seconds and tenths, so -5340 ms shows 00 minutes, 05 seconds and 3
      // tenths.
      char[] text = w.format(14);
      assertEquals("-00'05''3", new String(text, 0, w.textLength));
      // Each call fills the same array; only the first textLength chars are the text.
      assertSame(text, w.format(14));
      w.value = 61000;
      // Without a minutes field, 61000 still shows 01 seconds: the minutes are taken out even when
      // they are not shown.
      w.format(6);
      assertEquals("+01''0", new String(w.format(6), 0, w.textLength));
      w.start();
      // A started watch counts up by the time passed: 61000 + 500.
      w.advance(500);
      assertEquals(61500, w.value);
      // reset goes back to the value the watch was made with, not to zero.
      w.reset();
      assertEquals(3723456, w.value);
    }
  }

  @Test
  public void packsFillTheirOwnSlotsAndSkipEmptyEntries() throws Throwable {
    if (inGame()) {
      mainMenu();
      RaceScreen.loadResource((byte) 3);
      // Pack 3 fills slots 26 to 34 in the order of its list. Entries with no bytes leave their
      // slots null, and the last entry is the 64-wide sea.
      assertNotNull(RaceScreen.images[26]);
      for (int i = 27; i < 34; i++) {
        assertNull(RaceScreen.images[i]);
      }
      assertEquals(64, RaceScreen.images[34].getWidth());
      RaceScreen.releasePack((byte) 3, (byte) 3);
      assertNull(RaceScreen.images[34]);
      // Pack 0 stays loaded: its tables are read by Game
      assertEquals(720, RaceScreen.getBytes(0).length);
      // Values are scaled by 16384. cos 0 is 16384, cos 180 degrees is -16384, and sin -270
      // degrees equals sin 90.
      assertEquals(16384, Game.cos(0));
      assertEquals(-16384, Game.cos(180 * Game.DEG));
      assertEquals(16384, Game.sin(-270 * Game.DEG));
      // The distance is approximate: 300 and 400 must give 500 within 2.
      assertEquals(500, Game.distance(-300, 400), 2);
    }
  }
}
