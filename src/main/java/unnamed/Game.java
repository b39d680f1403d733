/*
 * Holds the whole game as static state: the tables read by readTables feed the fixed-point
 * trigonometry, distance and bearing helpers used by boats, buoys and cameras, and keyDown moves a
 * menu state machine whose state lives in Strings. A race runs in order: newRace sizes the boats
 * and enters state 104, beginLoading builds the course and the boats, endLoading sets the cameras,
 * and update then calls race each tick while the state is 105. The competition code chains races
 * into a round robin, semifinal, final and a last series against team 11, keeping its progress in
 * the static counters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
* Logica del juego: menus de modo, regata, entrenamiento y competicion
*/
public final class Game {
  // Angulos en grados << 14
  public static final int DEG = 1 << 14;
  public static CircularSelector menu;
  public static boolean paused;
  public static String[] competitionNames;
  public static String[] teamNames = new String[12];
  public static int gameMode;
  public static int competition;
  public static int wins;
  public static int losses;
  public static int playerTeam;
  public static int playerRank;
  public static int[] selectedTeams = new int[2];
  public static int[] ranking = new int[3];
  public static boolean bonusUnlocked;
  public static int unlockedLevel;
  public static int[] levelTargets;
  public static int level;
  public static int difficulty;
  public static int timerState;
  public static int timeLeft;
  public static int timerFormat;
  public static int scrollOffset;
  public static boolean canScrollUp;
  public static boolean canScrollDown;
  public static int startSound = -1;
  public static int penaltySound = -1;
  public static Random random = new Random();
  private static int scrollMax;
  private static int loadStep;
  private static int paletteOffset;
  private static int[] cosTable;
  private static int[] sqrtTable;
  private static byte[][] missions;
  private static Boat[] boats;
  private static Buoy[] buoys;
  private static Camera camera;
  private static Camera minimap;
  private static Stopwatch raceTime;
  private static Stopwatch countdown;
  private static CircularSelector inGameMenu;
  private static boolean started;
  private static int endDelay;
  private static int windBase;
  private static int windDir;
  private static int windSpeed;
  private static int[] windVec = new int[2];
  private static int helmInput;
  private static int picking;
  private static int limit;
  // Competicion: victorias de la liguilla por equipo y equipos de la otra semifinal
  private static int[] score;
  private static boolean[] raced;
  private static int otherFinalist;
  private static int semiLoser;

  /**
   * Must run before any trigonometry or distance call, since cos, bearing and distance read the
   * tables filled here.
   */
  public static void readTables() {
    cosTable = readShorts(RaceScreen.getBytes(0));
    sqrtTable = readShorts(RaceScreen.getBytes(2));
    // missions.bin: numero de misiones y cada mision con su longitud delante
    byte[] data = RaceScreen.getBytes(1);
    int n = data[0];
    missions = new byte[n][];
    levelTargets = new int[n];
    for (int i = 0, pos = 1; i < n; i++) {
      // Big-endian unsigned length; the mission body follows the two length bytes, so pos advances
      // by 2 + len.
      int len = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
      missions[i] = new byte[len];
      System.arraycopy(data, pos + 2, missions[i], 0, len);
      pos += 2 + len;
    }
  }

  private static int[] readShorts(byte[] data) {
    int[] t = new int[data.length >> 1];
    for (int i = 0; i < t.length; i++) {
      // Big-endian pairs; the cast to short keeps negative entries signed.
      t[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 0xff);
    }
    return t;
  }

  public static int cos(int angle) {
    // Whole degrees from the << 14 angle, wrapped into 0 to 359; for -90 degrees d is -90 and the
    // table index becomes 270.
    int d = (angle >> 14) % 360;
    return cosTable[d < 0 ? d + 360 : d];
  }

  public static int sin(int angle) {
    // sin(a) is cos(a - 90 degrees), so only the cosine table is needed.
    return cos(angle - 90 * DEG);
  }

  /**
   * Lengths of vectors through sqrt.tbl, which holds sqrt(1 + i/256) << 14.
   */
  public static int distance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    // Ordering so dx is the larger side keeps the ratio dy/dx within 0 to 1, and the table index
    // r*r >> 8 within 0 to 256.
    if (dx < dy) {
      int t = dx;
      dx = dy;
      dy = t;
    }
    if (dx == 0) {
      return 0;
    }
    // Length is dx * sqrt(1 + (dy/dx)^2). For (3, 4): dx 4, dy 3, r 192, index 144, table value
    // sqrt(1.5625) = 1.25, result 5.
    int r = (int) (((long) dy << 8) / dx);
    return (int) ((long) dx * sqrtTable[r * r >> 8] >> 14);
  }

  /**
   * Bearing of a world vector in whole degrees: x is north, y is east.
   */
  public static int bearing(int dx, int dy) {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    // Tries every whole degree and keeps the one whose unit vector has the largest dot product
    // with (dx, dy); cosTable[(a + 270) % 360] is sin(a). For (0, 5) the best is 90, east.
    for (int a = 0; a < 360; a++) {
      long dot = (long) dx * cosTable[a] + (long) dy * cosTable[(a + 270) % 360];
      if (dot > bestDot) {
        bestDot = dot;
        best = a;
      }
    }
    return best;
  }

  // Angulo entre -180 y 180 grados, en << 14
  public static int normalize(int angle) {
    // After the remainder the angle lies in (-360, 360) degrees; one correction puts it in (-180,
    // 180]. 270 degrees becomes -90, and -180 becomes 180.
    angle %= 360 * DEG;
    if (angle > 180 * DEG) {
      angle -= 360 * DEG;
    } else if (angle <= -180 * DEG) {
      angle += 360 * DEG;
    }
    return angle;
  }

  /**
   * Turns a shape drawn pointing east (x right, y up) so that it points downwind of a wind
   * coming from angle, in the same x right, y up frame.
   */
  public static void rotatePoints(int angle, int[] src, int[] dst) {
    int c = cos(angle);
    int s = sin(angle);
    for (int i = 0; i < src.length; i += 2) {
      int x = src[i];
      int y = src[i + 1];
      // For angle 0 sin is 0, so (x, y) maps to (y, -x) times cos(0) >> 14: a shape pointing east
      // turns to point down.
      dst[i] = -x * s + y * c >> 14;
      dst[i + 1] = -x * c - y * s >> 14;
    }
  }

  public static int writeNumber(int pos, int value, char[] chars) {
    // Writes only the last two decimal digits, so 123 gives '2' '3'; returns the index after them.
    chars[pos] = (char) ('0' + value / 10 % 10);
    chars[pos + 1] = (char) ('0' + value % 10);
    return pos + 2;
  }

  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      // Any failure gives null, so callers must cope with a missing image.
      return null;
    }
  }

  // Paleta de un PNG indexado: el fragmento PLTE se copia y se puede reescribir
  public static byte[] extractPalette(byte[] png) {
    // Skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the data and a
    // 4-byte CRC, hence the step of 12 + len.
    int pos = 8;
    while (pos + 8 < png.length) {
      int len = (png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | png[pos + 3] & 0xff;
      if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
        // Kept in a static so applyPalette callers can find the chunk data again through
        // paletteOffset(); when no PLTE chunk is found it keeps its previous value.
        paletteOffset = pos + 8;
        byte[] palette = new byte[len];
        System.arraycopy(png, paletteOffset, palette, 0, len);
        return palette;
      }
      pos += 12 + len;
    }
    return new byte[0];
  }

  public static int paletteOffset() {
    return paletteOffset;
  }

  /**
   * Each entry takes the colour scaled by its own brightness: white becomes the colour, black
   * stays black.
   */
  public static void tintPalette(byte[] src, byte[] dst, int color) {
    for (int i = 0; i + 2 < src.length; i += 3) {
      // Weights 77 + 150 + 29 sum to 256, so white gives lum 255 and the colour comes out
      // unchanged, while black gives 0.
      int lum = ((src[i] & 0xff) * 77 + (src[i + 1] & 0xff) * 150 + (src[i + 2] & 0xff) * 29) >> 8;
      dst[i] = (byte) ((color >> 16 & 0xff) * lum / 255);
      dst[i + 1] = (byte) ((color >> 8 & 0xff) * lum / 255);
      dst[i + 2] = (byte) ((color & 0xff) * lum / 255);
    }
  }

  // Escribe la paleta y recalcula el CRC del fragmento
  public static void applyPalette(byte[] png, byte[] palette, int offset) {
    // The palette must have the chunk's length, because the CRC is written right after the bytes
    // copied here.
    System.arraycopy(palette, 0, png, offset, palette.length);
    int end = offset + palette.length;
    int crc = -1;
    // CRC-32 over the chunk type (the four bytes before offset) and its data, as PNG requires,
    // stored big-endian after the data.
    for (int i = offset - 4; i < end; i++) {
      crc ^= png[i] & 0xff;
      for (int k = 0; k < 8; k++) {
        crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
      }
    }
    crc = ~crc;
    for (int k = 0; k < 4; k++) {
      png[end + k] = (byte) (crc >> 24 - 8 * k);
    }
  }

  public static CircularSelector currentMenu() {
    return menu;
  }

  public static CircularSelector inGameMenu() {
    return inGameMenu;
  }

  public static boolean isFullScreenText() {
    return Strings.getState() == 105;
  }

  public static void initScroll(int total, int visible, boolean atEnd) {
    // With 10 lines and 4 visible, the offset runs from 0 to 6; scroll(0) only clamps and sets the
    // arrow flags.
    scrollMax = total > visible ? total - visible : 0;
    scrollOffset = atEnd ? scrollMax : 0;
    scroll(0);
  }

  public static void scroll(int d) {
    scrollOffset += d;
    if (scrollOffset > scrollMax) {
      scrollOffset = scrollMax;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    canScrollUp = scrollOffset > 0;
    canScrollDown = scrollOffset < scrollMax;
  }

  /**
   * Opens a game mode from the main menu: 0 quick race, 1 training, 2 competition.
   */
  public static void startMode(int mode) {
    gameMode = mode;
    if (mode == 1) {
      String[] labels = new String[missions.length];
      int[] ids = new int[labels.length];
      for (int i = 0; i < labels.length; i++) {
        labels[i] = Strings.get(19) + (i + 1);
        ids[i] = i;
      }
      // Opens on the last played mission; state 101 is the mission list.
      menu = new CircularSelector(Strings.get(49), ids, labels, (byte) 1, level, false, (byte) 1);
      Strings.setState(101);
    } else {
      picking = 0;
      teamMenu();
    }
  }

  // Eleccion de equipo; en competicion el equipo 11 defiende la copa y no se ofrece
  private static void teamMenu() {
    // Competition offers eleven teams because team 11 is the opponent of the last series.
    int n = gameMode == 2 ? 11 : 12;
    int[] ids = new int[n];
    String[] labels = new String[n];
    for (int i = 0; i < n; i++) {
      ids[i] = i;
      labels[i] = teamNames[i];
    }
    // picking selects the title and which selectedTeams slot is preselected: 0 for the player, 1
    // for the quick race opponent.
    menu = new CircularSelector(Strings.get(picking == 0 ? 25 : 27), ids, labels, (byte) 1,
        selectedTeams[picking], false, (byte) 1);
    Strings.setState(107);
  }

  private static void difficultyMenu() {
    menu = new CircularSelector(Strings.get(26), new int[] { 0, 1, 2 },
        new String[] { Strings.get(28), Strings.get(29), Strings.get(30) }, (byte) 1, difficulty, false, (byte) 1);
    Strings.setState(118);
  }

  private static void afterRaceMenu() {
    if (gameMode == 1) {
      boolean next = level < unlockedLevel;
      menu = new CircularSelector(Strings.get(71), new int[] { 0, 1, 2 },
          new String[] { Strings.get(42), Strings.get(43), Strings.get(18) },
          new byte[] { 1, (byte) (next ? 1 : 2), 1 }, 0, true, (byte) 1);
    } else {
      menu = new CircularSelector(Strings.get(71), new int[] { 0, 2 },
          new String[] { Strings.get(41), Strings.get(18) }, (byte) 1, 0, true, (byte) 1);
    }
    Strings.setState(115);
  }

  public static void keyDown(int a) {
    // Keys 10 and 11 confirm, 12 goes back; 15 and 16 browse list menus and 13 and 14 browse the
    // after-race menu.
    boolean confirm = a == 10 || a == 11;
    boolean back = a == 12;
    int state = Strings.getState();
    if (state == 105) {
      raceKey(a);
      return;
    }
    if (menu != null && (state == 101 || state == 107 || state == 118)) {
      if (a == 15) {
        menu.previous();
      } else if (a == 16) {
        menu.next();
      }
    } else if (menu != null && state == 115) {
      if (a == 13) {
        menu.previous();
      } else if (a == 14) {
        menu.next();
      }
    }
    switch (state) {
      case 101:
        // Missions beyond unlockedLevel ignore confirm, and each mission starts at the lowest
        // difficulty.
        if (confirm && menu.index <= unlockedLevel) {
          level = menu.index;
          difficulty = 0;
          difficultyMenu();
        } else if (back) {
          Strings.setState(100);
        }
        break;
      case 107:
        // Team 11 is picked only after the competition has been won once.
        if (confirm && (menu.index != 11 || bonusUnlocked)) {
          selectedTeams[picking] = menu.index;
          // A quick race asks for a second team, the opponent; other modes go straight to
          // difficulty.
          if (gameMode == 0 && picking == 0) {
            picking = 1;
            teamMenu();
          } else {
            difficultyMenu();
          }
        } else if (back) {
          if (picking == 1) {
            picking = 0;
            teamMenu();
          } else {
            Strings.setState(100);
          }
        }
        break;
      case 118:
        // In training a difficulty is accepted only up to the target earned for that mission.
        if (confirm && (gameMode != 1 || menu.index <= levelTargets[level])) {
          difficulty = menu.index;
          if (gameMode == 0) {
            Strings.setState(116);
          } else if (gameMode == 1) {
            newRace();
          } else {
            startCompetition();
          }
        } else if (back) {
          if (gameMode == 1) {
            startMode(1);
          } else {
            // Going back returns to the last team choice made in this mode.
            picking = gameMode == 0 ? 1 : 0;
            teamMenu();
          }
        }
        break;
      case 116:
        if (confirm) {
          newRace();
        }
        break;
      case 106:
        if (confirm) {
          if (gameMode == 2) {
            competitionResult();
          } else {
            afterRaceMenu();
          }
        }
        break;
      case 115:
        if (confirm) {
          // Id 0 replays the same race, 1 moves to the next mission at the lowest difficulty, 2
          // leaves to the main menu.
          int id = menu.currentId();
          if (id == 2) {
            Strings.setState(100);
          } else {
            if (id == 1) {
              level++;
              difficulty = 0;
            }
            newRace();
          }
        }
        break;
      case 111:
        if (confirm) {
          Strings.setState(109);
        }
        break;
      case 109:
        if (confirm) {
          Strings.setState(116);
        } else if (back) {
          Strings.setState(100);
        }
        break;
      case 114:
        if (confirm) {
          Strings.setState(113);
        }
        break;
      case 112:
      case 113:
        if (confirm) {
          Strings.setState(100);
        }
        break;
    }
  }

  private static void raceKey(int a) {
    if (paused) {
      // While paused the keys drive the in-game menu: its id 0 resumes and any other leaves the
      // race; back also resumes.
      if (a == 13) {
        inGameMenu.previous();
      } else if (a == 14) {
        inGameMenu.next();
      } else if (a == 10 || a == 11) {
        if (inGameMenu.currentId() == 0) {
          paused = false;
        } else {
          Strings.setState(100);
        }
      } else if (a == 12) {
        paused = false;
      }
    } else if (a == 12) {
      pause();
    } else if (a == 15 || a == 16) {
      // The helm stays pushed while the key is held; keyUp clears it.
      helmInput = a == 15 ? -1 : 1;
    }
  }

  public static void keyUp(int a) {
    // Clears only if the released key is the one steering now, so releasing left while right is
    // held keeps turning right.
    if (a == 15 && helmInput < 0 || a == 16 && helmInput > 0) {
      helmInput = 0;
    }
  }

  public static void pause() {
    if (Strings.getState() == 105 && !paused) {
      paused = true;
      // Dropping the helm keeps the boat from turning on after resuming.
      helmInput = 0;
      menu = inGameMenu;
      menu.index = 0;
    }
  }

  // ---- Regata ----

  public static Boat[] boats() {
    return boats;
  }

  public static Buoy[] buoys() {
    return buoys;
  }

  public static Camera camera() {
    return camera;
  }

  public static Camera minimapCamera() {
    return minimap;
  }

  public static Stopwatch raceTime() {
    return raceTime;
  }

  public static Stopwatch countdown() {
    return countdown;
  }

  public static int windDirection() {
    return windDir;
  }

  public static int windSpeed() {
    return windSpeed;
  }

  /**
   * Points where the wind comes from, << 14.
   */
  public static int[] windVector() {
    return windVec;
  }

  // Velocidad en unidades por segundo: 16 son un nudo
  public static int toKnots(int speed) {
    return speed << 6;
  }

  public static int loadingStep() {
    return ++loadStep;
  }

  public static int loadingProgress() {
    // Six loading steps make up the bar: step 3 shows 50; update starts the race once loadStep
    // reaches 6.
    return loadStep > 6 ? 100 : loadStep * 100 / 6;
  }

  /**
   * The opponent while it is off the screen, or null.
   */
  public static Boat opponentToWatch() {
    Boat b = boats[1];
    // Needs two boats; sx and sy come from Boat.update and the view is 208 by 208.
    return b.sx < 0 || b.sx >= 208 || b.sy < 0 || b.sy >= 208 ? b : null;
  }

  // Nombres y puestos: antes de la salida y desde la primera baliza
  public static boolean showBoatNames() {
    // rank stays 0 until the player's boat first passes a mark.
    return raceTime.value < 0 || boats[0].rank != 0;
  }

  /**
   * Creates the boats and the course for a race of the current mode, and goes to loading.
   */
  public static void newRace() {
    // Only the array is sized here: training has a single boat, races add the program's boat;
    // beginLoading fills it.
    boats = new Boat[gameMode == 1 ? 1 : 2];
    inGameMenu = new CircularSelector(null, new int[] { 0, 1 }, new String[] { Strings.get(44), Strings.get(48) },
        (byte) 1, 0, true, (byte) 1);
    loadStep = 0;
    Strings.setState(104);
  }

  /**
   * Lays the course out and puts the boats on it.
   */
  public static void beginLoading() {
    paused = false;
    started = false;
    endDelay = 0;
    helmInput = 0;
    countdown = null;
    Buoy[] course;
    if (gameMode == 1) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(missions[level]));
      try {
        // Mission layout: wind direction in degrees, start x, y and heading, the buoys with type
        // and position, one partner index per buoy where a negative value means none, the course
        // as buoy indices, then time limits.
        windBase = in.readShort() * DEG;
        int x = in.readShort();
        int y = in.readShort();
        int h = in.readShort();
        buoys = new Buoy[in.readByte()];
        for (int i = 0; i < buoys.length; i++) {
          buoys[i] = new Buoy(in.readByte(), in.readShort(), in.readShort());
        }
        for (int i = 0; i < buoys.length; i++) {
          int p = in.readByte();
          buoys[i].pairedBuoy = p < 0 ? null : buoys[p];
        }
        course = new Buoy[in.readByte()];
        for (int i = 0; i < course.length; i++) {
          course[i] = buoys[in.readByte()];
        }
        // One limit in seconds per difficulty; reading up to the current difficulty leaves that
        // difficulty's limit, in milliseconds.
        for (int i = 0; i <= difficulty; i++) {
          limit = in.readShort() * 1000;
        }
        boats[0] = new Boat(x, y, h * DEG, course, false);
      } catch (Exception e) {
        return;
      }
      raceTime = new Stopwatch(0);
      // Training has a countdown and no pre-start; race checks countdown for null to tell training
      // from racing.
      countdown = new Stopwatch(limit);
    } else {
      // Linea de salida y llegada, baliza de barlovento y puerta de sotavento
      windBase = 0;
      // The line between buoys 0 and 1 lies across x = 0 and serves as both start and finish; buoy
      // 2 is 3200 units north and buoys 3 and 4 form a gate 700 north.
      buoys = new Buoy[] { new Buoy(7, 0, 500), new Buoy(8, 0, -500), new Buoy(0, 3200, 0),
          new Buoy(1, 700, -250), new Buoy(1, 700, 250) };
      buoys[0].pairedBuoy = buoys[1];
      buoys[1].pairedBuoy = buoys[0];
      buoys[3].pairedBuoy = buoys[4];
      buoys[4].pairedBuoy = buoys[3];
      course = new Buoy[] { buoys[1], buoys[2], buoys[3], buoys[2], buoys[1] };
      // Both boats start south of the line, with 15 seconds before the gun.
      boats[0] = new Boat(-900, -400, 90 * DEG, course, false);
      boats[1] = new Boat(-600, 400, 270 * DEG, course, true);
      raceTime = new Stopwatch(-15000);
    }
    updateWind();
    raceTime.start();
  }

  /**
   * Points the cameras: the race view at the player's boat, the minimap at the whole course.
   */
  public static void endLoading() {
    camera = new Camera(208, 208, 0, 0);
    minimap = new Camera(46, 46, 7, 138);
    int minX = 0;
    int maxX = 0;
    int minY = 0;
    int maxY = 0;
    // Bounds start at 0, so the origin is always inside the minimap frame.
    for (int i = 0; i < buoys.length; i++) {
      minX = Math.min(minX, buoys[i].x);
      maxX = Math.max(maxX, buoys[i].x);
      minY = Math.min(minY, buoys[i].y);
      maxY = Math.max(maxY, buoys[i].y);
    }
    // 1600 units of margin. In a race x spans 0 to 3200 and y -500 to 500, so size is 4800, the
    // scale 46 * 1600 / 4800 = 15 pixels per 1600 units and the centre (1600, 0).
    int size = Math.max(maxX - minX, maxY - minY) + 1600;
    minimap.x = minX + maxX >> 1;
    minimap.y = minY + maxY >> 1;
    minimap.setScale(new int[] { 46 * 1600 / size, 46 * 1600 / size });
    follow();
  }

  private static void follow() {
    int[] c = boats[0].center();
    camera.x = c[0];
    camera.y = c[1];
  }

  private static void updateWind() {
    // El viento rola 8 grados a cada lado en un minuto
    int t = raceTime.value < 0 ? 0 : raceTime.value;
    // a grows 6 degrees per second, a full cycle each minute; before the start t is 0, so the wind
    // holds still.
    int a = (t / 1000 * 6 % 360) * DEG;
    // windDir swings up to 8 degrees around windBase and windSpeed 15 around 200; at 15 s a is 90
    // degrees, so the direction is base + 8 degrees and the speed 200.
    windDir = windBase + 8 * sin(a);
    windSpeed = 200 + (15 * cos(a) >> 14);
    windVec[0] = cos(windDir);
    windVec[1] = sin(windDir);
  }

  public static void update(int dt) {
    Strings.update(dt);
    if (Strings.getState() == 104 && loadStep >= 6) {
      Strings.setState(105);
    } else if (Strings.getState() == 105 && !paused) {
      // Long frames are capped at 100 ms so no step moves a boat too far or jumps past a mark
      // test.
      race(dt > 100 ? 100 : dt);
    }
  }

  /**
   * One step of the race: wind, boats, rules and the end.
   */
  public static void race(int dt) {
    raceTime.advance(dt);
    updateWind();
    if (!started && raceTime.value >= 0) {
      started = true;
      // On the first tick at or after time 0 each boat targets course[1] and its first lap clock
      // starts; before this Boat.rules only looks for early starts.
      for (int i = 0; i < boats.length; i++) {
        boats[i].nextMark(0);
      }
      if (gameMode != 1) {
        Strings.showMessage(50);
        playSound(startSound);
      }
    }
    for (int i = 0; i < boats.length; i++) {
      Boat b = boats[i];
      // Boats step before the collision check, so contact is judged on the new positions.
      b.step(dt, b.ai ? b.autopilot() : helmInput);
    }
    if (boats.length > 1) {
      collide(boats[0], boats[1]);
    }
    follow();
    if (countdown != null) {
      countdown.value = limit - raceTime.value;
      // timeLeft is in hundredths: above 6000 (60 s) the timer shows state 0, above 2000 (20 s)
      // state 1, then 2.
      timeLeft = countdown.value / 10;
      timerState = timeLeft > 6000 ? 0 : timeLeft > 2000 ? 1 : 2;
      timerFormat = timeLeft > 6000 ? 0 : 1;
      if (boats[0].finished && endDelay == 0) {
        // Mision cumplida: siguiente mision y siguiente dificultad de esta
        Strings.showMessage(53);
        // Unlocks the next mission only when this is the highest one unlocked and not the last.
        if (level + 1 < missions.length && unlockedLevel <= level) {
          unlockedLevel = level + 1;
        }
        // Raises the mission's allowed difficulty by one, to 2 at most, when the current target
        // was reached.
        if (levelTargets[level] <= difficulty && difficulty < 2) {
          levelTargets[level] = difficulty + 1;
        }
        endDelay = 1;
      } else if (countdown.value <= 0 && endDelay == 0) {
        countdown.value = 0;
        timeLeft = 0;
        Strings.showMessage(54);
        endDelay = 1;
      }
    } else if (boats[0].finished && boats[1].finished && endDelay == 0) {
      endDelay = 1;
    }
    // endDelay counts milliseconds from 1; after 2 s the race leaves state 105, so update stops
    // calling race.
    if (endDelay > 0 && (endDelay += dt) > 2000) {
      if (gameMode == 1) {
        afterRaceMenu();
      } else {
        Strings.setState(106);
      }
    }
  }

  public static void playSound(int sound) {
    // Plays only when Strings.pauseMusic is set, with priority 2.
    if (Strings.pauseMusic) {
      SoundPlayer.playWithPriority(sound, 2);
    }
  }

  /**
   * Called when a boat passes its target; sets ranks and the gap at that mark.
   */
  static void passed(Boat b, int mark) {
    if (boats.length < 2) {
      b.rank = 1;
      return;
    }
    Boat o = boats[0] == b ? boats[1] : boats[0];
    // Boat.rules stores 1 instead of a zero time, so 0 means the other boat has not passed yet.
    // For passes at 40000 and 43500 the later boat gets +3500 and the other -3500.
    if (o.passTimes[mark] != 0) {
      int gap = b.passTimes[mark] - o.passTimes[mark];
      b.timeGap = new Stopwatch(gap);
      o.timeGap = new Stopwatch(-gap);
    }
    // b's leg was just increased; on equal legs the other boat passed first and leads.
    boolean ahead = b.leg > o.leg;
    b.rank = ahead ? 1 : 2;
    o.rank = ahead ? 2 : 1;
    if (b == boats[0] && b.finished) {
      Strings.showMessage(55);
    }
  }

  static void penalize(Boat b) {
    if (!b.penalty) {
      b.penalty = true;
      // turned restarts so the full turn that clears the penalty in Boat.step is counted from
      // here.
      b.turned = 0;
      if (b == boats[0]) {
        Strings.showMessage(51);
        playSound(penaltySound);
      }
    }
  }

  /**
   * Two hulls touching: the boat that had to keep clear gets a penalty. A port tack boat keeps
   * clear of a starboard tack one; on the same tack the windward boat keeps clear.
   */
  public static void collide(Boat a, Boat b) {
    int[] ca = a.center();
    int[] cb = b.center();
    int dx = cb[0] - ca[0];
    int dy = cb[1] - ca[1];
    int d = distance(dx, dy);
    boolean touching = d < Boat.LENGTH;
    // Blame is given only on the first tick of contact; colliding stays true while the hulls
    // touch, so one contact costs one penalty.
    if (touching && !a.colliding) {
      boolean aStarboard = a.starboardTack();
      Boat fault;
      if (aStarboard != b.starboardTack()) {
        fault = aStarboard ? b : a;
      } else {
        // Projection on the vector pointing into the wind: the larger value is further upwind, the
        // windward boat.
        long wa = (long) ca[0] * windVec[0] + (long) ca[1] * windVec[1];
        long wb = (long) cb[0] * windVec[0] + (long) cb[1] * windVec[1];
        fault = wa > wb ? a : b;
      }
      penalize(fault);
    }
    if (touching) {
      // Se separan los cascos y ambos pierden velocidad
      if (d == 0) {
        // Coincident centres are pushed apart along x to avoid dividing by zero.
        dx = 1;
        d = 1;
      }
      // Each boat moves half the overlap plus one along the line between centres: at d = 200 each
      // moves 51, leaving 302 apart.
      int push = (Boat.LENGTH - d) / 2 + 1;
      a.move(-dx * push / d, -dy * push / d);
      b.move(dx * push / d, dy * push / d);
      // Applies on every tick of contact, not only the first.
      a.speed = a.speed * 3 / 4;
      b.speed = b.speed * 3 / 4;
    }
    a.colliding = touching;
    b.colliding = touching;
  }

  // ---- Competicion ----

  private static void startCompetition() {
    competition = 0;
    wins = 0;
    losses = 0;
    playerTeam = selectedTeams[0];
    score = new int[11];
    raced = new boolean[11];
    // Marks the player's team so the random draw never picks it.
    raced[playerTeam] = true;
    nextOpponent();
    Strings.setState(111);
  }

  private static void nextOpponent() {
    int opp;
    if (competition == 0) {
      do {
        // Round robin: a random team not yet met; eight races among ten challengers always leave
        // one free.
        opp = random.nextInt(11);
      } while (raced[opp]);
      raced[opp] = true;
    } else if (competition == 3) {
      // The final series is against team 11; otherwise the opponent already in selectedTeams[1]
      // stays.
      opp = 11;
    } else {
      opp = selectedTeams[1];
    }
    selectedTeams[1] = opp;
  }

  /**
   * After a competition race: counts it, then goes to the standing, the next stage or out.
   */
  public static void competitionResult() {
    Boat p = boats[0];
    Boat o = boats[1];
    // The player wins by finishing with the other boat unfinished or by a lower finish time.
    boolean won = p.finished && (!o.finished || p.finishTime() < o.finishTime());
    if (won) {
      wins++;
    } else {
      losses++;
    }
    if (competition == 0) {
      score[won ? playerTeam : selectedTeams[1]]++;
      for (int t = 0; t < 11; t++) {
        if (t != playerTeam && t != selectedTeams[1]) {
          // The other teams' results are drawn at random, each adding 0 or 1 per race.
          score[t] += random.nextInt(2);
        }
      }
      // wins + losses counts round robin races until eight are sailed.
      if (wins + losses < 8) {
        nextOpponent();
        Strings.setState(109);
        return;
      }
      int[] order = roundRobinOrder();
      int place = 0;
      while (order[place] != playerTeam) {
        place++;
      }
      if (place < 4) {
        // Semifinales: el jugador contra el peor clasificado, los otros dos entre si
        int[] rest = new int[3];
        for (int i = 0, j = 0; i < 4; i++) {
          if (order[i] != playerTeam) {
            rest[j++] = order[i];
          }
        }
        // rest keeps the standing order, so rest[2] is the lowest of the other three in the top
        // four.
        selectedTeams[1] = rest[2];
        boolean first = random.nextInt(2) == 0;
        otherFinalist = first ? rest[0] : rest[1];
        semiLoser = first ? rest[1] : rest[0];
        nextStage();
      } else {
        boolean first = random.nextInt(2) == 0;
        ranking[0] = first ? order[0] : order[1];
        ranking[1] = first ? order[1] : order[0];
        ranking[2] = order[2];
        playerRank = place + 2;
        Strings.setState(114);
      }
      return;
    }
    // Knockout stages are best of three: two wins move on, two losses end the competition,
    // otherwise state 109 starts the next race.
    if (wins == 2) {
      if (competition == 3) {
        bonusUnlocked = true;
        Strings.setState(112);
      } else {
        // After the semifinal the opponent becomes the winner of the other semifinal.
        if (competition == 1) {
          selectedTeams[1] = otherFinalist;
        }
        nextStage();
      }
    } else if (losses == 2) {
      if (competition == 1) {
        boolean first = random.nextInt(2) == 0;
        ranking[0] = first ? selectedTeams[1] : otherFinalist;
        ranking[1] = first ? otherFinalist : selectedTeams[1];
        playerRank = 5;
      } else {
        ranking[0] = competition == 2 ? selectedTeams[1] : playerTeam;
        ranking[1] = competition == 2 ? playerTeam : otherFinalist;
        playerRank = competition == 2 ? 3 : 2;
      }
      ranking[2] = semiLoser;
      Strings.setState(114);
    } else {
      Strings.setState(109);
    }
  }

  private static void nextStage() {
    competition++;
    wins = 0;
    losses = 0;
    nextOpponent();
    Strings.setState(111);
  }

  /**
   * The eleven challengers, most round robin wins first.
   */
  static int[] roundRobinOrder() {
    int[] order = new int[11];
    for (int i = 0; i < 11; i++) {
      order[i] = i;
    }
    // Exchange sort: each slot ends with the highest score among those after it.
    for (int i = 0; i < 11; i++) {
      for (int j = i + 1; j < 11; j++) {
        if (score[order[j]] > score[order[i]]) {
          int t = order[i];
          order[i] = order[j];
          order[j] = t;
        }
      }
    }
    return order;
  }
}
