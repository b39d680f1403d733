package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Boya del recorrido. Tipos: 0 baliza, 1 boya de puerta, 7 barco del comite y 8 boya de la
* linea de salida. Las puertas y la linea unen dos boyas con pairedBuoy.
*/
public final class Buoy {
  /**
   * 0, 1, 7 or 8 as in the class comment; 7 is drawn as a rectangle instead of an image.
   */
  public int type;
  public Buoy pairedBuoy;
  public boolean visible;
  public int x;
  public int y;
  private int sx;
  private int sy;
  private Image image;
  private Image miniImage;
  private Image miniFocusImage;
  private Image sideArrow;
  private Image pairArrow;
  private Image shadow;
  /**
   * Scratch buffer reused by update and drawGuide; only the first four entries are used.
   */
  private int[] point = new int[8];

  public Buoy(int type, int x, int y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }

  public int[] center() {
    return new int[] { x, y };
  }

  public void setGraphics(Object[] cache) {
    image = (Image) cache[0];
    miniImage = (Image) cache[1];
    miniFocusImage = (Image) cache[2];
    sideArrow = (Image) cache[3];
    pairArrow = (Image) cache[4];
    shadow = (Image) cache[5];
  }

  public void update(Camera cam) {
    point[0] = x;
    point[1] = y;
    cam.worldToScreen(point, point);
    sx = point[0] + cam.left;
    sy = point[1] + cam.top;
    // point is relative to the view here; the 40 px margin keeps buoys drawn while they are partly
    // in view.
    visible = point[0] > -40 && point[0] < cam.width + 40 && point[1] > -40 && point[1] < cam.height + 40;
  }

  public void draw(Graphics g) {
    g.setClip(0, 0, 208, 208);
    // Shadow 2 px down and right of the buoy.
    g.drawImage(shadow, sx + 2, sy + 2, Graphics.HCENTER | Graphics.VCENTER);
    if (type == 7) {
      // El barco del comite
      g.setColor(0xFFFFFF);
      g.fillRect(sx - 6, sy - 10, 12, 20);
      g.setColor(0x303030);
      g.drawRect(sx - 6, sy - 10, 12, 20);
    } else {
      g.drawImage(image, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  // Flecha que dice por que lado se deja la baliza, o que hay que pasar entre la pareja
  public void drawLabel(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.drawImage(pairedBuoy == null ? sideArrow : pairArrow, sx + 10, sy - 10, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * The guide of a mark: a gate or line drawn between its buoys, a circle for the rounding zone
   * of a single mark and, in high detail, the laylines at 25 degrees off the wind.
   */
  public void drawGuide(Graphics g, Camera cam, boolean minimap, boolean highDetail, boolean focus) {
    // On the minimap the caller's clip stays.
    if (!minimap) {
      g.setClip(0, 0, 208, 208);
    }
    g.setColor(focus ? 0xFFF040 : 0xFFFFFF);
    if (pairedBuoy != null) {
      point[0] = x;
      point[1] = y;
      point[2] = pairedBuoy.x;
      point[3] = pairedBuoy.y;
      cam.worldToScreen(point, point);
      g.drawLine(point[0] + cam.left, point[1] + cam.top, point[2] + cam.left, point[3] + cam.top);
      return;
    }
    // Only the x component is read as the radius, so the rounding circle uses scaleX.
    point[0] = Boat.ROUND;
    point[1] = Boat.ROUND;
    cam.scaleVector(point, point);
    int r = point[0];
    g.drawArc(sx - r, sy - r, 2 * r, 2 * r, 0, 360);
    if (highDetail) {
      // Opposite the wind direction: the laylines point downwind of the mark, 25 degrees to each
      // side.
      int wind = Game.windDirection() + 180 * Game.DEG;
      for (int side = -1; side <= 1; side += 2) {
        int a = wind + side * 25 * Game.DEG;
        point[0] = x;
        point[1] = y;
        point[2] = x + (Game.cos(a) * 3 >> 3);
        point[3] = y + (Game.sin(a) * 3 >> 3);
        cam.worldToScreen(point, point);
        g.drawLine(point[0] + cam.left, point[1] + cam.top, point[2] + cam.left, point[3] + cam.top);
      }
    }
  }

  // Marco intermitente sobre la baliza en el entrenamiento
  public void drawFocus(Graphics g) {
    // 300 ms on, 300 ms off.
    if ((System.currentTimeMillis() / 300 & 1) == 0) {
      g.setClip(0, 0, 208, 208);
      g.setColor(0xFFF040);
      g.drawRect(sx - 12, sy - 12, 24, 24);
    }
  }

  public void drawMinimapIcon(Graphics g, boolean focus) {
    g.drawImage(focus ? miniFocusImage : miniImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
  }
}
