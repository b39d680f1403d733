/*
 * Keeps a list of items, each with an id, a label and a state byte, plus a cursor index. next and
 * previous move the cursor to the nearest item whose state shares a bit with mask, wrapping at the
 * ends unless wrap is off. setState changes one item's state and moves the cursor off an item that
 * becomes disabled. Methods that touch the arrays or the index take lock, which is reentrant, so
 * setState can call next and previous while holding it. resume raises a changed flag that
 * consumeChanged returns once and then clears.
 */
package unnamed;

/**
 * Define un selector cíclico de opciones. Maneja estados y gestiona el cursor.
 */

public final class CircularSelector {
  /**
   * countActive treats only this exact state as inactive, whatever mask is.
   */
  private static final byte OFF = 0x4;

  private int[] ids;
  public String[] labels;
  public String title;
  public int index;
  private boolean changed;
  public boolean paused;
  private boolean configured;
  private Object lock;
  private boolean wrap = true; // if false the selector doesn't wrap around
  public byte[] states;
  private byte mask;

  public CircularSelector() {
    title = null;
    ids = new int[0];
    labels = new String[0];
    states = new byte[0];
    lock = new Object();
    index = 0;
    changed = false;
    configured = false;
    paused = false;
    wrap = true;
    mask = 0x01;
  }

  /**
   * Applies the same state to every item.
   */
  public CircularSelector(String title, int[] ids, String[] labels, byte state, int i, boolean wrap, byte mask) {
    lock = new Object();
    byte[] states = new byte[ids.length];
    for (int j = 0; j < states.length; j++) {
      states[j] = state;
    }
    configure(title, ids, labels, states, i, wrap, mask);
  }

  /**
   * Uses one state per item.
   */
  public CircularSelector(String title, int[] ids, String[] labels, byte[] states, int i, boolean wrap, byte mask) {
    lock = new Object();
    configure(title, ids, labels, states, i, wrap, mask);
  }

  private void configure(String title, int[] ids, String[] labels, byte[] states, int i, boolean wrap, byte mask) {
    synchronized (lock) {
      this.title = title;
      this.ids = ids;
      this.labels = labels;
      this.states = states;
      // Stepping forward from i and then back lands on i when i itself is enabled: with three
      // enabled items and i = 0, findNext gives 1 and findPrevious gives 0. Both searches run
      // before wrap and mask are stored, so they see the wrap field's current value and the mask
      // argument.
      this.index = findNext(i, mask);
      this.index = findPrevious(this.index, mask);
      changed = false;
      configured = true;
      paused = false;
      this.wrap = wrap;
      this.mask = mask;
    }
  }

  public final void setState(int id, byte state, byte lastMovement) {
    synchronized (lock) {
      // When no item is active, the first item that is switched on also becomes the cursor.
      boolean rebuild = (state & mask) != 0 && countActive() == 0;

      for (int i = 0; i < ids.length; i++) {
        if (ids[i] == id) {
          states[i] = state;
          if (rebuild) {
            index = i;
          }
          break;
        }
      }

      // If the selected item was just disabled, the cursor moves in the last direction (1 means
      // backwards); if it cannot move that way, it tries the other way.
      if ((state & mask) == 0 && ids[index] == id) { // current selection has been set off
        int prevIdx = index;
        if (lastMovement == 1) { // previous
          previous();
          if (index == prevIdx) { // no previous item
            next(); // clamp to extremes
          }
        } else { // next
          next();
          if (index == prevIdx) { // no next item
            previous(); // clamp to extremes
          }
        }
      }
    }
  }

  public final int countActive() {
    int n = 0;
    synchronized (lock) {
      for (int i = 0; i < ids.length; i++) {
        if (states[i] != OFF) {
          n++;
        }
      }
    }
    return n;
  }

  public final void pause() {
    paused = true;
  }

  public final void resume() {
    paused = false;
    changed = true;
  }

  public final boolean consumeChanged() {
    boolean c = changed;
    changed = false;
    return c;
  }

  public final int currentId() {
    return ids[index];
  }

  public final void next() {
    if (!configured) return;
    synchronized (lock) {
      index = findNext(index, mask);
    }
  }

  public final void previous() {
    if (!configured) return;
    synchronized (lock) {
      index = findPrevious(index, mask);
    }
  }

  /**
   * The loop stops on returning to i, on running past the end when wrap is off, or on an item
   * whose state matches mask; running past the end keeps i. Example without wrap: four items with
   * bits [1,1,0,0] and i = 1 try j = 2, 3, 4, so 1 is kept.
   */
  private int findNext(int i, byte mask) {
    if (!wrap && i == ids.length - 1) return i;
    int j = i;
    // With wrap and no enabled item, the loop stops back at i.
    do {
      j++;
      if (wrap && j > ids.length - 1) {
        j = 0;
      }
    } while (j != i && j < ids.length && (states[j] & mask) == 0);
    return j < ids.length ? j : i;
  }

  private int findPrevious(int i, byte mask) {
    if (!wrap && i == 0) return i;
    int j = i;
    do {
      j--;
      if (wrap && j < 0) {
        j = ids.length - 1;
      }
    } while (j != i && j >= 0 && (states[j] & mask) == 0);
    return j >= 0 ? j : i;
  }

}
