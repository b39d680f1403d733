/*
 * Starts the game once: the first startApp builds the screen, allocates sounds and sets state 0,
 * then shows the screen and starts a single frame thread. run steps the game and the screen state
 * about every 40 ms and repaints. It stops once Strings.exit is set, then stops all sounds and
 * ends the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* Arranque: crea la pantalla, la muestra y lleva el bucle de fotogramas
*/
public final class GameMIDlet extends MIDlet implements Runnable {
  private GameScreen screen;
  private Thread loop;

  protected void startApp() {
    if (screen == null) {
      screen = new GameScreen();
      Strings.allocateSounds();
      Strings.setState(0);
    }
    Display.getDisplay(this).setCurrent(screen);
    if (loop == null) {
      loop = new Thread(this);
      loop.start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    SoundPlayer.stopAll();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (!Strings.exit) {
      long now = System.currentTimeMillis();
      int dt = (int) (now - last);
      last = now;
      // This is the same lock the synchronized key handlers in Strings take, so a key press never
      // lands midway through an update.
      synchronized (Strings.class) {
        Game.update(dt);
        GameScreen.updateState(dt);
      }
      screen.repaint();
      screen.serviceRepaints();
      // A 30 ms update leaves a 10 ms sleep; any update over 35 ms still sleeps 5 ms.
      long wait = 40 - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(wait > 5 ? wait : 5);
      } catch (InterruptedException e) {
      }
    }
    destroyApp(true);
    notifyDestroyed();
  }
}
