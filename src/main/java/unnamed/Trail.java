package unnamed;

/**
* Estela: tramos del mundo con su edad en milisegundos, en un anillo
*/
public final class Trail {
  // Tres enteros por tramo: x, y y uno libre
  public int[] startPoints;
  public int[] endPoints;
  public int[] ages;
  public int maxAge;
  public boolean hidden = true;
  private int head;

  public Trail(int segments, int maxAge) {
    startPoints = new int[3 * segments];
    endPoints = new int[3 * segments];
    ages = new int[segments];
    this.maxAge = maxAge;
  }

  public void add(int x1, int y1, int x2, int y2) {
    int p = 3 * head;
    startPoints[p] = x1;
    startPoints[p + 1] = y1;
    endPoints[p] = x2;
    endPoints[p + 1] = y2;
    // An age of 1 rather than 0 marks the slot as in use, since step only ages slots above 0.
    ages[head] = 1;
    // When the ring is full, the oldest segment is overwritten.
    head = (head + 1) % ages.length;
    hidden = false;
  }

  /**
   * Ages only grow. Nothing here compares them with maxAge or clears them.
   */
  public void step(int dt) {
    for (int i = 0; i < ages.length; i++) {
      if (ages[i] > 0) {
        ages[i] += dt;
      }
    }
  }
}
