package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Un barco: timon, velocidad segun el viento, recorrido, penalizaciones y piloto automatico
*/
public final class Boat {
  // Eslora en unidades del mundo: por debajo de esta distancia los cascos se tocan
  public static final int LENGTH = 300;
  private static final int DEG = Game.DEG;
  /**
   * Helm angles sit around 180 degrees, so centred is NEUTRAL and the helm always stays within
   * NEUTRAL ± MAX_HELM.
   */
  private static final int NEUTRAL = 180 * DEG;
  private static final int MAX_HELM = 45 * DEG;
  // Distancia para rodear una baliza
  static final int ROUND = 450;
  // Velocidad por mil del viento segun el angulo con el viento, de 0 a 180 grados
  private static final int[] POLAR = { 0, 0, 15, 0, 25, 480, 90, 640, 135, 800, 150, 600, 180, 480 };
  /**
   * Close-hauled angle in degrees that the autopilot holds, indexed by difficulty 0 to 2.
   */
  private static final int[] CLOSE = { 40, 32, 27 };
  /**
   * Per mille of the polar speed the program's boat aims for, indexed by difficulty.
   */
  private static final int[] PACE = { 880, 950, 1000 };
  private static final int SEA = 94975;

  public Buoy targetBuoy;
  public boolean colliding;
  public boolean penalty;
  public int heading;
  public int helmAngle = NEUTRAL;
  public int leg;
  public int rank;
  public Stopwatch[] lapTimes;
  public Stopwatch timeGap;
  public boolean ai;
  public boolean finished;
  public int speed;
  public int sx;
  public int sy;
  /**
   * Race time at each course mark; 0 means the mark is not passed yet.
   */
  int[] passTimes;
  /**
   * Signed turn since the penalty began; a full circle either way ends it.
   */
  int turned;
  // Posicion en unidades << 8
  private int x;
  private int y;
  private Buoy[] course;
  /**
   * Course index of targetBuoy; it stays 0 until the start, which keeps rules off the marks.
   */
  private int next;
  private int finish;
  /**
   * Side (1 or -1) the autopilot keeps while it cannot head straight at the mark.
   */
  private int tack = 1;
  private Trail trail = new Trail(24, 3000);
  private int wakeTime;
  /**
   * Stern at the last wake sample; the next wake segment starts here.
   */
  private int[] stern = new int[2];
  private Sprite hull;
  private Sprite boom;
  private Sprite jib;
  private Sprite spi;
  private Image warning;

  public Boat(int x, int y, int heading, Buoy[] course, boolean ai) {
    this.x = x << 8;
    this.y = y << 8;
    this.heading = heading;
    this.course = course;
    this.ai = ai;
    targetBuoy = course[0];
    // One stopwatch per leg between consecutive course marks.
    lapTimes = new Stopwatch[course.length - 1];
    for (int i = 0; i < lapTimes.length; i++) {
      lapTimes[i] = new Stopwatch(0);
    }
    passTimes = new int[course.length];
    // Seeds stern so the first wake segment starts at the starting position.
    sternPoint(stern);
  }

  public int[] center() {
    return new int[] { x >> 8, y >> 8 };
  }

  public int speed() {
    return speed;
  }

  public int viewRange() {
    return 1600;
  }

  public int finishTime() {
    return finish;
  }

  void move(int dx, int dy) {
    x += dx << 8;
    y += dy << 8;
  }

  public boolean starboardTack() {
    // Head to wind (difference 0) gives false; exactly 180 degrees gives true, as normalize keeps
    // +180.
    return Game.normalize(Game.windDirection() - heading) > 0;
  }

  // Angulo con el viento en grados, de 0 a 180
  private int windAngle() {
    // >> 14 floors to whole degrees, so the result is 0 to 180 and fits POLAR.
    int a = Game.normalize(heading - Game.windDirection()) >> 14;
    return a < 0 ? -a : a;
  }

  /**
   * Target speed for an angle to the wind, in world units per second.
   */
  public static int polarSpeed(int angle, int wind) {
    // POLAR holds angle and per mille pairs; walk to the first angle at or above the given one.
    // Angles above 180 would run past the table.
    int i = 2;
    while (POLAR[i] < angle) {
      i += 2;
    }
    int a0 = POLAR[i - 2];
    // Linear between neighbours: angle 60 gives 480 + 160 * 35 / 65 = 566 per mille, so wind 200
    // gives 113.
    int f = POLAR[i - 1] + (POLAR[i + 1] - POLAR[i - 1]) * (angle - a0) / (POLAR[i] - a0);
    return wind * f / 1000;
  }

  /**
   * Moves the boat by dt milliseconds with the helm pushed to one side (-1, 0, 1).
   */
  public void step(int dt, int helm) {
    if (helm == 0) {
      // El timon vuelve solo al centro
      int back = 135 * DEG / 1000 * dt;
      helmAngle += helmAngle > NEUTRAL ? -Math.min(back, helmAngle - NEUTRAL) : Math.min(back, NEUTRAL - helmAngle);
    } else {
      // 90 degrees a second while a side is held, then clamped to ±45.
      helmAngle += helm * (90 * DEG / 1000) * dt;
      helmAngle = Math.max(NEUTRAL - MAX_HELM, Math.min(NEUTRAL + MAX_HELM, helmAngle));
    }
    int off = helmAngle - NEUTRAL;
    // Gira mas deprisa cuanto mas rapido va
    int turn = (int) ((long) off * 2 * (speed + 30) / 160 * dt / 1000);
    heading = Game.normalize(heading + turn);
    if (penalty) {
      // Turns both ways add up with sign, so turning back undoes progress.
      turned += turn;
      if (turned >= 360 * DEG || turned <= -360 * DEG) {
        penalty = false;
        if (!ai) {
          Strings.showMessage(52);
        }
      }
    }
    // The program's boat sails at PACE per mille of the polar speed; the player gets all of it.
    int target = polarSpeed(windAngle(), Game.windSpeed()) * (ai ? PACE[Game.difficulty] : 1000) / 1000;
    int offDeg = (off < 0 ? -off : off) >> 14;
    // Each degree of helm costs 1/150 of the target: full helm loses 30 percent.
    target -= target * offDeg / 150;
    // Al menos una unidad, para que llegue a pararse
    int dv = (target - speed) * dt / 1200;
    speed += dv != 0 ? dv : target > speed ? 1 : target < speed ? -1 : 0;
    int ox = x >> 8;
    int oy = y >> 8;
    // cos is scaled by 1 << 14; >> 6 leaves it scaled by 1 << 8 like x, so speed is world units
    // per second. x follows cos (north), y follows sin (east).
    x += (Game.cos(heading) * speed >> 6) * dt / 1000;
    y += (Game.sin(heading) * speed >> 6) * dt / 1000;
    for (int i = 0; i < lapTimes.length; i++) {
      lapTimes[i].advance(dt);
    }
    wakeTime += dt;
    // A wake segment every 150 ms, from the previous stern to the current one.
    if (wakeTime >= 150) {
      wakeTime = 0;
      int[] s = new int[2];
      sternPoint(s);
      trail.add(stern[0], stern[1], s[0], s[1]);
      stern = s;
    }
    trail.step(dt);
    // After the finish targetBuoy is null, which rules would dereference.
    if (!finished) {
      rules(ox, oy);
    }
  }

  private void sternPoint(int[] p) {
    // 150 units behind the centre, half of LENGTH.
    p[0] = (x >> 8) - (Game.cos(heading) * 150 >> 14);
    p[1] = (y >> 8) - (Game.sin(heading) * 150 >> 14);
  }

  private void rules(int ox, int oy) {
    Stopwatch t = Game.raceTime();
    Buoy b = targetBuoy;
    // Before the start, crossing the line between course[0] and its pair gives a penalty;
    // course[0] needs a pairedBuoy here.
    if (t.value < 0) {
      // Salida antes de tiempo
      if (crosses(course[0], ox, oy)) {
        Game.penalize(this);
      }
      return;
    }
    if (next == 0) {
      return;
    }
    int[] c = b.center();
    // A gate or line counts when crossed in either direction; a single mark when the centre comes
    // within ROUND.
    boolean done = b.pairedBuoy != null ? crosses(b, ox, oy)
        : Game.distance((x >> 8) - c[0], (y >> 8) - c[1]) < ROUND;
    if (done) {
      int mark = next;
      // 0 stands for an unpassed mark in passTimes, so a pass at exactly time 0 is stored as 1.
      passTimes[mark] = t.value == 0 ? 1 : t.value;
      lapTimes[leg].stop();
      leg++;
      // The last course mark is the finish.
      if (mark == course.length - 1) {
        finished = true;
        finish = t.value;
        targetBuoy = null;
      } else {
        nextMark(mark);
      }
      // Called after leg and passTimes are updated, because passed reads them for ranks and gaps.
      Game.passed(this, mark);
    }
  }

  /**
   * Starts the leg to the mark after course[index].
   */
  void nextMark(int index) {
    // index must be below course.length - 1, and leg must already point at the leg that begins.
    next = index + 1;
    targetBuoy = course[next];
    lapTimes[leg].start();
  }

  // El tramo recorrido corta la linea entre una boya y su pareja
  private boolean crosses(Buoy b, int ox, int oy) {
    int[] p = b.center();
    int[] q = b.pairedBuoy.center();
    int nx = x >> 8;
    int ny = y >> 8;
    // Strict sign change between the old and new positions: ending exactly on the line counts on
    // the next step. <= 0 lets the path touch a buoy.
    return side(p[0], p[1], q[0], q[1], ox, oy) * side(p[0], p[1], q[0], q[1], nx, ny) < 0
        && side(ox, oy, nx, ny, p[0], p[1]) * side(ox, oy, nx, ny, q[0], q[1]) <= 0;
  }

  // Lado de la recta a-b en el que queda p: 1, -1 o 0
  private static int side(int ax, int ay, int bx, int by, int px, int py) {
    // Sign of the cross product; long avoids overflow.
    long s = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    return s > 0 ? 1 : s < 0 ? -1 : 0;
  }

  /**
   * The helm (-1, 0, 1) the program chooses: straight at the mark when it can, close-hauled or
   * at the best downwind angle on the favoured side otherwise, tacking and gybing on the
   * laylines. Before the start it keeps behind the line; with a penalty it turns.
   */
  public int autopilot() {
    if (penalty) {
      // Full helm one way until the 360 degree turn clears the penalty.
      return 1;
    }
    // After the finish it aims at its own position.
    int[] c = targetBuoy == null ? center() : targetBuoy.center();
    if (targetBuoy != null && targetBuoy.pairedBuoy != null) {
      int[] p = targetBuoy.pairedBuoy.center();
      // + binds before >>, so this is the midpoint of the gate or line.
      c[0] = c[0] + p[0] >> 1;
      c[1] = c[1] + p[1] >> 1;
    }
    int[] w = Game.windVector();
    int t = Game.raceTime().value;
    if (t < 0) {
      // Espera a sotavento de la linea, mas cerca cuanto menos falta
      int d = 150 - t / 12;
      // windVec points where the wind comes from, so subtracting moves the aim downwind: at -15000
      // ms d is 1400 units, at 0 it is 150.
      c[0] -= w[0] * d >> 14;
      c[1] -= w[1] * d >> 14;
    }
    int[] me = center();
    int wind = Game.windDirection();
    // r is the bearing of the aim point relative to the wind, in DEG.
    int r = Game.normalize(Game.bearing(c[0] - me[0], c[1] - me[1]) * DEG - wind);
    int close = CLOSE[Game.difficulty] * DEG;
    int run = 135 * DEG;
    int abs = r < 0 ? -r : r;
    int want;
    // Too close to the wind or too deep downwind: hold CLOSE or 135 degrees on the current tack.
    // tack only changes when the mark can be reached directly.
    if (abs < close) {
      want = wind + tack * close;
    } else if (abs > run) {
      want = wind + tack * run;
    } else {
      tack = r > 0 ? 1 : -1;
      want = wind + r;
    }
    int diff = Game.normalize(want - heading);
    // Helm proportional to the heading error, clamped to the helm range; the 1 degree dead band
    // stops it flickering.
    int target = NEUTRAL + Math.max(-MAX_HELM, Math.min(MAX_HELM, diff));
    return target > helmAngle + DEG ? 1 : target < helmAngle - DEG ? -1 : 0;
  }

  public void setGraphics(Object[] cache) {
    // cache: [0] sails {boom, jib, spinnaker}, [1] hull, [2] warning image.
    Sprite[] sails = (Sprite[]) cache[0];
    boom = sails[0];
    jib = sails[1];
    spi = sails[2];
    hull = (Sprite) cache[1];
    warning = (Image) cache[2];
  }

  public void update(Camera cam) {
    int[] p = center();
    cam.worldToScreen(p, p);
    sx = p[0] + cam.left;
    sy = p[1] + cam.top;
  }

  public void drawWake(Graphics g, Camera cam) {
    RaceScreen.drawTrail(g, trail, cam, SEA, 0xFFFFFF);
  }

  public void draw(Graphics g, Camera cam) {
    int a = windAngle();
    // Las velas se abren a sotavento segun el angulo con el viento
    int sail = (a < 30 ? 10 : a > 160 ? 80 : a / 2) * (starboardTack() ? DEG : -DEG);
    hull.draw(g, sx, sy, heading);
    // Mast 20 px ahead of the hull centre: screen x follows sin (east), and screen y decreases
    // towards north.
    int bx = sx + (Game.sin(heading) * 20 >> 14);
    int by = sy - (Game.cos(heading) * 20 >> 14);
    // Beyond 100 degrees off the wind the spinnaker replaces the jib.
    if (a > 100) {
      spi.draw(g, bx, by, heading - sail / 2);
    } else {
      jib.draw(g, bx, by, heading + 180 * DEG + sail);
    }
    boom.draw(g, sx, sy, heading + sail);
  }

  // Circulo rojo mientras dura la penalizacion
  public void drawEffects(Graphics g) {
    if (penalty) {
      g.setClip(0, 0, 208, 208);
      g.setColor(0xFF2020);
      g.drawArc(sx - 28, sy - 28, 56, 56, 0, 360);
    }
  }

  public void drawCollision(Graphics g, Boat other, boolean player) {
    g.setClip(0, 0, 208, 208);
    int cx = sx + other.sx >> 1;
    int cy = sy + other.sy >> 1;
    g.setColor(player ? 16773168 : 16724016);
    g.drawArc(cx - 14, cy - 14, 28, 28, 0, 360);
    g.drawImage(warning, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * A marker at the screen edge in the boat's direction.
   */
  public void drawMarker(Graphics g, Camera cam, int width, int height) {
    update(cam);
    // Clamped inside the view with room for the marker; dx and dy point outwards and are both 0
    // when the boat is on screen, so only the square shows.
    int mx = Math.max(6, Math.min(width - 7, sx));
    int my = Math.max(20, Math.min(height - 24, sy));
    g.setClip(0, 0, width, height);
    int dx = sx > mx ? 1 : sx < mx ? -1 : 0;
    int dy = sy > my ? 1 : sy < my ? -1 : 0;
    g.setColor(16724016);
    g.fillTriangle(mx + 8 * dx, my + 8 * dy, mx - 5 * dy, my + 5 * dx, mx + 5 * dy, my - 5 * dx);
    g.fillRect(mx - 3, my - 3, 7, 7);
  }
}
