package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Imagen que se dibuja girada alrededor de su origen. Los giros se guardan en una cache de 32
* direcciones.
*/
public final class Sprite {
  private static final int FRAMES = 32;
  /**
   * Keyed by the Sprite object itself, so each sprite has its own 32 frames, built only when first
   * drawn.
   */
  private static Hashtable cache = new Hashtable();
  private Image image;
  private int originX;
  private int originY;
  private int clipX;
  private int clipY;
  private int clipW = 208;
  private int clipH = 208;

  public Sprite(Image image) {
    this.image = image;
  }

  public static void resetCache() {
    cache = new Hashtable();
  }

  public void setOrigin(int x, int y) {
    originX = x;
    originY = y;
  }

  public void setViewport(int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
  }

  /**
   * Draws the image turned clockwise by angle (degrees << 14) with its origin at x, y.
   */
  public void draw(Graphics g, int x, int y, int angle) {
    Image[] frames = (Image[]) cache.get(this);
    if (frames == null) {
      frames = new Image[FRAMES];
      cache.put(this, frames);
    }
    // Angles are degrees << 14. The added 360 is worth exactly FRAMES frames and is removed by %
    // FRAMES below.
    int deg = (Game.normalize(angle) >> 14) + 360;
    // Rounds to the nearest of the 11.25 degree steps: 100 degrees gives deg 460, (14720 + 180) /
    // 360 = 41, and 41 % 32 = frame 9.
    int f = (deg * FRAMES + 180) / 360 % FRAMES;
    if (frames[f] == null) {
      // The frame's angle is truncated to whole degrees: frame 9 is built at 101 degrees.
      frames[f] = rotate(f * 360 / FRAMES * Game.DEG);
    }
    // Every frame is a square of side 2r + 1 centred on the origin, so this offset puts the origin
    // at x, y.
    int r = frames[f].getWidth() >> 1;
    g.setClip(clipX, clipY, clipW, clipH);
    g.drawImage(frames[f], x - r, y - r, Graphics.TOP | Graphics.LEFT);
  }

  // Giro por el vecino mas cercano en un cuadrado centrado en el origen
  private Image rotate(int angle) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] src = new int[w * h];
    image.getRGB(src, 0, w, 0, 0, w, h);
    int rx = Math.max(originX, w - originX);
    int ry = Math.max(originY, h - originY);
    // The radius covers the corner farthest from the origin, plus one, so no turn cuts the image
    // off.
    int r = Game.distance(rx, ry) + 1;
    int size = 2 * r + 1;
    int[] dst = new int[size * size];
    int c = Game.cos(angle);
    int s = Game.sin(angle);
    for (int v = -r; v <= r; v++) {
      for (int u = -r; u <= r; u++) {
        // Maps each destination pixel back to the source, so the result has no holes. Pixels that
        // fall outside stay 0, which is transparent because alpha is on.
        int px = originX + (u * c + v * s >> 14);
        int py = originY + (v * c - u * s >> 14);
        if (px >= 0 && px < w && py >= 0 && py < h) {
          dst[(v + r) * size + u + r] = src[py * w + px];
        }
      }
    }
    return Image.createRGBImage(dst, size, size, true);
  }
}
