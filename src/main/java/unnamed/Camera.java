package unnamed;

/**
* Camara: pasa de coordenadas del mundo a la pantalla. El norte del mundo (x) queda arriba y el
* este (y) a la derecha.
*/
public final class Camera {
  public int width;
  public int height;
  // Esquina de la vista en la pantalla
  public int left;
  public int top;
  // Punto del mundo en el centro de la vista
  public int x;
  public int y;
  // Pixeles por cada 1600 unidades del mundo
  private int scaleX = 208;
  private int scaleY = 208;

  public Camera(int width, int height, int left, int top) {
    this.width = width;
    this.height = height;
    this.left = left;
    this.top = top;
  }

  public void setScale(int[] scale) {
    scaleX = scale[0];
    scaleY = scale[1];
  }

  /**
   * Converts pairs of world coordinates to view coordinates; src and dst may be the same array.
   */
  public void worldToScreen(int[] src, int[] dst) {
    // wx is saved before dst[i] is written, which lets src and dst be the same array; an odd last
    // element is ignored.
    for (int i = 0; i + 1 < src.length; i += 2) {
      int wx = src[i];
      // Relative to the view; callers add left and top. At scale 208, a point 800 units east lands
      // at 104 + 104 = 208.
      dst[i] = (width >> 1) + (src[i + 1] - y) * scaleX / 1600;
      dst[i + 1] = (height >> 1) - (wx - x) * scaleY / 1600;
    }
  }

  public void screenToWorld(int[] src, int[] dst) {
    for (int i = 0; i + 1 < src.length; i += 2) {
      int sx = src[i];
      // Inverse of worldToScreen up to integer rounding; a zero scale divides by zero.
      dst[i] = x + ((height >> 1) - src[i + 1]) * 1600 / scaleY;
      dst[i + 1] = y + (sx - (width >> 1)) * 1600 / scaleX;
    }
  }

  // Solo la escala, sin girar ni mover
  public void scaleVector(int[] src, int[] dst) {
    for (int i = 0; i + 1 < src.length; i += 2) {
      dst[i] = src[i] * scaleX / 1600;
      dst[i + 1] = src[i + 1] * scaleY / 1600;
    }
  }
}
