package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs the game once in MicroEmulator's Headless host. A test method starts with
 * {@code if (inGame())}: the first call runs the same method again on the test class as the
 * MIDlet's class loader loads it, where the game's classes and resources are the running game's.
 */
public abstract class GameTestBase {
  /**
   * The first entry is the action. Codes of 10 and up are used as they stand, so the other entries
   * are never read.
   */
  static final int[] FIRE = { 10, -1, -1 };
  static final int[] LEFT_SOFT = { 11, -1, -1 };
  static final int[] RIGHT_SOFT = { 12, -1, -1 };
  static final int[] UP = { 13, -1, -1 };
  static final int[] DOWN = { 14, -1, -1 };
  static final int[] LEFT = { 15, -1, -1 };
  static final int[] RIGHT = { 16, -1, -1 };
  private static MIDletClassLoader loader;

  static boolean inGame() throws Throwable {
    // The MIDlet's loader loads its own copy of MIDletClassLoader too, so the name is compared
    if (GameTestBase.class.getClassLoader().getClass().getName().equals(MIDletClassLoader.class.getName())) {
      return true;
    }
    // Entry 1 is the test method that called inGame. It must be public and take no arguments,
    // because getMethod looks it up with none.
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    synchronized (GameTestBase.class) {
      // The game starts once per JVM and stays running, so each test begins wherever the last one
      // left it.
      if (loader == null) {
        Headless.main(new String[] { "unnamed.GameMIDlet" });
        loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // This lets the MIDlet's loader also load the test classes.
        loader.addURL(GameTestBase.class.getProtectionDomain().getCodeSource().getLocation());
      }
    }
    Class<?> c = loader.loadClass(caller.getClassName());
    try {
      c.getMethod(caller.getMethodName()).invoke(c.newInstance());
    } catch (InvocationTargetException e) {
      // This rethrows the test's own failure rather than the reflection wrapper.
      throw e.getCause();
    }
    // Returning false makes the outer copy skip its body: the copy inside the game has already run
    // it.
    return false;
  }

  /**
   * Presses a key and waits for the frame loop to load what it changed.
   */
  static void press(int[] keys) throws InterruptedException {
    Strings.keyDown(keys);
    Strings.keyUp(keys);
    settle();
  }

  /**
   * Waits for two whole frames: the frame loop holds this lock while it updates and loads.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 2; i++) {
      // Sleeping longer than one 40 ms frame, then taking the lock, waits until the frame loop has
      // left its update.
      Thread.sleep(50);
      synchronized (Strings.class) {
        Thread.yield();
      }
    }
  }

  static void await(int state) throws InterruptedException {
    // This waits up to 500 × 10 ms = 5 s before asserting.
    for (int i = 0; i < 500 && Strings.getState() != state; i++) {
      Thread.sleep(10);
    }
    settle();
    assertEquals(state, Strings.getState());
  }

  /**
   * Answers the start screens (English, sound off) the first time, then goes to the main menu.
   */
  static void mainMenu() throws InterruptedException {
    // This waits for loading (state 0) to finish.
    for (int i = 0; i < 500 && Strings.getState() < 1; i++) {
      Thread.sleep(10);
    }
    // State 1 is seen only on the first run in the JVM: English, then no sound, then skip the
    // splash.
    if (Strings.getState() == 1) {
      await(1);
      press(FIRE);
      await(30);
      press(RIGHT_SOFT);
      await(3);
      press(FIRE);
    }
    // Holding the frame loop's lock keeps it from updating while the state is being changed.
    synchronized (Strings.class) {
      Game.paused = false;
      Strings.setState(100);
    }
    await(100);
  }

  /**
   * Paints a screen that RaceScreen draws onto an image, letting its errors through.
   */
  static Image paint(int state) {
    Image img = Image.createImage(208, 208);
    RaceScreen.paintState(img.getGraphics(), state);
    return img;
  }

  /**
   * Quick race from the main menu to the start, then pauses the frame loop's race steps so that
   * the test moves the race itself with Game.race.
   */
  static Boat[] quickRace() throws InterruptedException {
    open(0);
    await(107);
    press(FIRE);
    await(107);
    press(RIGHT);
    press(FIRE);
    await(118);
    press(FIRE);
    await(116);
    press(FIRE);
    await(105);
    Game.paused = true;
    return Game.boats();
  }

  /**
   * From the main menu, opens an entry.
   */
  static void open(int entry) throws InterruptedException {
    mainMenu();
    Game.menu.index = entry;
    press(FIRE);
  }
}
