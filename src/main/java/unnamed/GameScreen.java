/*
 * Full-screen MIDP canvas that paints whatever state Strings reports. It draws the loading, menu,
 * splash and text screens itself and passes any other state to RaceScreen.paintState. updateState,
 * called from outside with a time step, swaps RaceScreen phase data when Strings asks for a reload
 * and then forwards the step. Key presses and releases become a list of action codes ending in -1,
 * which is passed to Strings. Hiding the canvas pauses the game once until it is shown again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
* Pantalla principal MIDP
*/
public class GameScreen extends GameCanvas {
  private static CircularSelector selector;
  private static int loadedState;
  public static BitmapFont font;
  /**
   * Output buffer of mapKey, overwritten on every key event; three slots hold at most two codes
   * plus the -1 end mark.
   */
  private static int[] keyActions = new int[3];
  private static boolean hidden = false;

  public GameScreen() {
    super(false);
    setFullScreenMode(true);
    loadedState = -1;
    selector = null;
    RaceScreen.reset();
  }

  public static void drawTextScreen(Graphics g) {
    // Pintar fondo de la pantalla
    RaceScreen.clearScreen(g);
    // Titulo
    RaceScreen.drawTitle(g, Strings.getTitle());
    // Texto de Scroll
    RaceScreen.drawScrollingText(g, Strings.getScrollText());
    // Pantalla de menu/modo
    RaceScreen.drawSoftKeys(g, Strings.menuItems, null);
  }

  public void paint(Graphics g) {
    // Recordar el selector activo
    if (Strings.getSelector() != selector) {
      selector = Strings.getSelector();
    }
    // Errors thrown while painting are caught and ignored. The message overlay is drawn after the
    // screen so it sits on top.
    try {
      drawScreen(g, Strings.getState());
      //
      // Mostrar mensaje superpuesto si lo hay
      //
      String message = Strings.getMessage();
      if (message != null) {
        RaceScreen.drawScrollingText(g, message);
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Pinta la pantalla según el estado
   */
  public final void drawScreen(Graphics g, int state) {
    // Pintar en base al estado
    switch (state) {
      case 0:
        // Pantalla de carga
        drawLoading(g);
        return;
      case 1:
      case 2:
        // Selector de opciones en base a los datos
        CircularSelector sel = Strings.getSelector();
        RaceScreen.clearScreen(g);
        RaceScreen.drawTitle(g, sel.title);
        RaceScreen.drawMenu(g, sel);
        RaceScreen.drawSoftKeys(g, Strings.menuItems, Strings.menuSelection);
        return;
      case 3:
        // The splash is drawn each frame until drawSplash reports it is done, and then Strings is
        // told to move on.
        boolean finished = RaceScreen.drawSplash(g);
        if (finished) {
          Strings.finishSplash();
        }
        return;
      case 20:
        drawTextScreen(g);
        return;
      case 30:
        RaceScreen.clearScreen(g);
        RaceScreen.drawTitle(g, Strings.get(36));
        RaceScreen.drawScrollingText(g, Strings.get(66));
        RaceScreen.drawSoftKeys(g, Strings.menuItems, Strings.titleSelection);
        return;
    }
    RaceScreen.paintState(g, state);
  }

  public static void drawLoading(Graphics g) {
    // Clean the screen
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
    g.setColor(0xFFFFFF);

    String strName;
    if ((strName = Strings.get(69)) != null) {
      g.drawString(strName, 104, 104, Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  public static void updateState(int dt) {
    if (Strings.needsReload()) {
      // The old phase is unloaded before the new one loads; loadedState starts at -1, so the first
      // unload receives -1.
      RaceScreen.unloadPhase(loadedState);
      RaceScreen.loadPhase(Strings.getState());
      System.gc();
      loadedState = Strings.getState();
    }
    RaceScreen.onGameEvent(Strings.getState(), dt);
  }

  /**
   * Fills lineBreaks with the start offset of each line, beginning with 0, and returns how many
   * entries it wrote. When the last line holds text, a closing entry at pos - 1 ends it. If every
   * slot fills, it returns lineBreaks.length + 1. Example with every character and the space 5
   * pixels wide, width 20 and text "ab cd": "ab" costs 10 + 5 = 15 and fits; "cd" would reach 30
   * >= 20, so a break goes at 3; the end mark is 5, giving [0, 3, 5] and 3.
   */
  public static int wrapText(String text, BitmapFont font, short[] lineBreaks, int width) {
    int pos = 0;
    int sw = font.charWidth(' ');
    int qty = 1;
    lineBreaks[0] = 0;
    int currentWidth = 0;
    int textLength = text.length();
    // El último salto de linea se asume implicitamente
    while (pos < textLength && qty < lineBreaks.length) {
      int next_nl = text.indexOf('\n', pos);
      int next_space = text.indexOf(' ', pos);
      if (next_space == -1) {
        next_space = textLength;
      }
      // Salto de linea explícito antes del siguiente espacio
      if (next_nl != -1 && next_nl < next_space) {
        int width_token = font.stringWidthRange(text, pos, next_nl - pos);
        // Si el token no cabe, empieza en una nueva linea
        if (currentWidth + width_token > width) {
          // Start a new line
          lineBreaks[qty++] = (short) pos;
        }
        pos = next_nl + 1;
        currentWidth = 0;
        // Start a new line, if a slot is left
        if (qty < lineBreaks.length) {
          lineBreaks[qty++] = (short) pos;
        }
        continue;
      }
      int width_token = font.stringWidthRange(text, pos, next_space - pos);
      // Each word is counted with one trailing space, and the line breaks when that total reaches
      // the width, not only when it exceeds it.
      if (currentWidth + width_token + sw >= width) {
        // Start a new line
        lineBreaks[qty++] = (short) pos;
        currentWidth = 0;
      }
      pos = next_space + 1;
      currentWidth += width_token + sw;
    }
    if (qty >= lineBreaks.length) {
      ++qty;
    } else if (currentWidth > 0) {
      lineBreaks[qty++] = (short) (pos - 1);
    }
    return qty;
  }

  public void keyPressed(int keyCode) {
    Strings.keyDown(mapKey(keyCode, keyActions));
  }

  public void keyReleased(int keyCode) {
    Strings.keyUp(mapKey(keyCode, keyActions));
  }

  /**
   * The hidden flag keeps repeated hide notifications from pausing twice; sound stops only when
   * Strings.pauseMusic is set.
   */
  public synchronized void hideNotify() {
    if (hidden) {
      return;
    }
    hidden = true;
    if (Strings.pauseMusic) {
      SoundPlayer.stopAll();
    }
    Game.pause();
    super.hideNotify();
  }

  public synchronized void showNotify() {
    hidden = false;
    Strings.restore();
    super.showNotify();
  }

  // Convierte un código de tecla en acciones del juego; la lista termina en -1

  private int[] mapKey(int keyCode, int[] keys) {
    int actionIndex = 0;
    boolean checkAction = false;
    // Digit keys give their digit and, like unlisted keys, also try the game action, so a digit
    // that the device maps to a direction yields two codes.
    if (keyCode >= 48 && keyCode <= 57) {
      // Teclas numéricas 0-9
      actionIndex++;
      keys[0] = keyCode - 48;
      checkAction = true;
    } else {
      switch (keyCode) {
        case -8:
          actionIndex++;
          keys[0] = 17;
          break;
        case -7:
          actionIndex++;
          keys[0] = 12;
          break;
        case -6:
          actionIndex++;
          keys[0] = 11;
          break;
        case 35: // #
          actionIndex++;
          keys[0] = 19;
          break;
        case 42: // *
          actionIndex++;
          keys[0] = 18;
          break;
        default:
          checkAction = true;
          break;
      }
    }
    if (checkAction) {
      switch (getGameAction(keyCode)) {
        case UP:
          keys[actionIndex++] = 13;
          break;
        case LEFT:
          keys[actionIndex++] = 15;
          break;
        case RIGHT:
          keys[actionIndex++] = 16;
          break;
        case DOWN:
          keys[actionIndex++] = 14;
          break;
        case FIRE:
          keys[actionIndex++] = 10;
          break;
      }
    }
    if (actionIndex < keys.length) {
      keys[actionIndex] = -1;
    }
    return keys;
  }

}
