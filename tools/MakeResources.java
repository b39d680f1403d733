/*
 * Builds every resource file of the game with Java2D and ImageIO and writes it under
 * src/main/resources. main fills one ordered map with the files of a pack, then pack() joins them
 * into one P<n>.bin and clears the map for the next pack, so the order of calls in main decides
 * which files land in which pack. Images in a pack lose the 16 bytes that every PNG begins with,
 * while data entries keep all their bytes. Fonts yield two files each: an atlas image and a .b2f
 * table of metrics and glyph widths. Files outside the packs are written one by one.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into src/main/resources: the packs P0..P3 in the format
 * RaceScreen.loadResource reads, flat-colour art, bitmap fonts drawn from a system font, the
 * tables, the training missions and short sounds. Run by hand from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {
  /**
   * Relative to the working directory, so the tool must be run from the project root for files to
   * land in the resources folder.
   */
  static final File OUT = new File("src/main/resources");
  /**
   * Fifteen characters placed after '~' in each font atlas; each has a one-byte ISO-8859-1 code,
   * which the .b2f stores.
   */
  static final String EXTRA = "áéíóúñÑüÁÉÍÓÚ¿¡";

  public static void main(String[] args) throws Exception {
    OUT.mkdirs();
    // A LinkedHashMap keeps insertion order; pack() itself takes the order of its name arrays.
    Map<String, byte[]> f = new LinkedHashMap<>();
    // Pack 0
    f.put("/arrows.png", arrows());
    font(f, "whiteFont", 11, Font.PLAIN, Color.WHITE, new Color(0x102040), -1, false);
    f.put("/cos.tbl", table(360, i -> Math.cos(Math.toRadians(i))));
    f.put("/missions.bin", missions());
    f.put("/sqrt.tbl", table(257, i -> Math.sqrt(1 + i / 256.0)));
    pack(0, f, new String[] { "/arrows.png", "/whiteFont.png" }, new String[] { "/cos.tbl", "/missions.bin", "/sqrt.tbl", "/whiteFont.b2f" });
    // Pack 1
    f.put("/background.png", background());
    f.put("/backgroundTitle.png", title());
    f.put("/difficulty.png", difficulty());
    f.put("/flags.png", flags());
    f.put("/menuBuoys.png", png(circle(12, new Color(0xFF8000))));
    font(f, "orangeFont", 11, Font.BOLD, new Color(0x102040), null, 0, false);
    font(f, "smallFont", 8, Font.PLAIN, Color.WHITE, new Color(0x102040), 0, false);
    font(f, "titleFont", 15, Font.BOLD, new Color(0x103070), null, 0, false);
    pack(1, f, new String[] { "/background.png", "/backgroundTitle.png", "/difficulty.png", "/flags.png", "/menuBuoys.png", "/orangeFont.png", "/smallFont.png", "/titleFont.png" },
        new String[] { "/orangeFont.b2f", "/smallFont.b2f", "/titleFont.b2f" });
    // Pack 2
    f.put("/buoy.png", png(circle(10, new Color(0xFF6000))));
    f.put("/buoyArrows.png", buoyArrows());
    f.put("/chrono.png", chrono());
    f.put("/fault.png", banner());
    f.put("/helm.png", helm());
    f.put("/helmDot.png", png(circle(6, new Color(0xFF2020))));
    f.put("/jib.png", sail(5, 20, 2, true));
    f.put("/mainSail.png", sail(3, 24, 1, false));
    f.put("/miniBuoy.png", png(circle(3, new Color(0xFF6000))));
    f.put("/miniBuoyFocus.png", png(circle(5, new Color(0xFFF040))));
    f.put("/nextBuoy.png", png(circle(8, new Color(0xFF6000))));
    f.put("/rankingCorners.png", corners());
    f.put("/sideArrow.png", sideArrow(false));
    f.put("/sideArrow2.png", sideArrow(true));
    f.put("/timeBanner.png", timeBanner());
    f.put("/warning.png", warning());
    font(f, "inGameFont", 9, Font.PLAIN, Color.WHITE, Color.BLACK, -1, true);
    // Renaming the atlas moves it from the image list to the data list, where it is stored whole,
    // without the shared 16 bytes stripped.
    f.put("/inGameFont.png_raw", f.remove("/inGameFont.png"));
    pack(2, f, new String[] { "/buoy.png", "/buoyArrows.png", "/chrono.png", "/fault.png", "/helm.png", "/helmDot.png", "/jib.png", "/mainSail.png", "/miniBuoy.png", "/miniBuoyFocus.png", "/nextBuoy.png", "/rankingCorners.png", "/sideArrow.png", "/sideArrow2.png", "/timeBanner.png", "/warning.png" },
        new String[] { "/hull.png_raw", "/inGameFont.b2f", "/inGameFont.png_raw", "/jib.b2s", "/mainSail.b2s", "/spi.png_raw" });
    // Pack 3
    f.put("/buoyShadow.png", png(shadow()));
    f.put("/sea.png", sea());
    pack(3, f, new String[] { "/buoyShadow.png", "/cloud0.png", "/cloud1.png", "/cloud2.png", "/cloudShadow0.png", "/cloudShadow1.png", "/cloudShadow2.png", "/foam.png", "/sea.png" }, new String[0]);
    // Fuera de los paquetes
    write("/splash1.png", splash1());
    write("/splash2.png", splash2());
    // A separate map, so the boat font is written as loose files and pack() never clears it.
    Map<String, byte[]> boat = new LinkedHashMap<>();
    font(boat, "boatFont", 9, Font.PLAIN, new Color(0x102040), null, 0, false);
    write("/boatFont.png", boat.get("/boatFont.png"));
    write("/boatFont.b2f", boat.get("/boatFont.b2f"));
    int[] hullColors = { 0xFFFFFF, 0xE02020, 0x2040C0, 0x20A040, 0xF0D020, 0x303030, 0xF08020, 0x8040C0 };
    for (int i = 0; i < 8; i++) {
      write("/hull" + i + ".png", hull(new Color(hullColors[i])));
    }
    int[] spiColors = { 0xE02020, 0x2060E0, 0x2040C0, 0xF0C000, 0xF0D020, 0xC00040, 0x20A040, 0x202020, 0x2020A0, 0xF08020, 0xFFFFFF, 0x00A0A0 };
    for (int i = 0; i < 12; i++) {
      write("/spi" + i + ".png", spinnaker(new Color(spiColors[i])));
    }
    write("/music.mid", midi());
    write("/start.amr", amr());
    write("/penalty.amr", amr());
  }

  interface Fn {
    double at(int i);
  }

  /**
   * Writes n values of fn, each scaled by 16384 and rounded, as big-endian 16-bit pairs; cos(180
   * degrees) gives -16384, stored as 0xC0 0x00. The 360-entry cosine table is therefore 720 bytes,
   * and the last square root, sqrt(2) * 16384, rounds to 23170.
   */
  static byte[] table(int n, Fn fn) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 0; i < n; i++) {
      int v = (int) Math.round(fn.at(i) * 16384);
      b.write(v >> 8);
      b.write(v);
    }
    return b.toByteArray();
  }

  // Cada mision: viento, salida, boyas, parejas, recorrido y limite de tiempo por dificultad
  static byte[] missions() throws IOException {
    // Per mission: four shorts, then buoys as triples of type, x and y, one pair byte per buoy,
    // course entries, and one limit in seconds for each of three difficulties.
    int[][][] m = {
      // viento, x, y, rumbo | boyas (tipo, x, y) | parejas | recorrido | segundos
      { { 0, -300, 0, 90 }, { 7, 0, 400, 8, 0, -400, 0, 600, 2000 }, { 1, 0, -1 }, { 1, 2, 1 }, { 90, 65, 50 } },
      { { 0, -300, 0, 45 }, { 7, 0, 400, 8, 0, -400, 0, 2400, 0 }, { 1, 0, -1 }, { 1, 2, 1 }, { 150, 110, 85 } },
      { { 0, -300, 0, 45 }, { 7, 0, 400, 8, 0, -400, 0, 2400, 0, 1, 700, -250, 1, 700, 250 }, { 1, 0, -1, 4, 3 }, { 1, 2, 3, 2, 1 }, { 240, 180, 140 } },
      { { 45, -300, -300, 90 }, { 7, 200, 200, 8, -200, -200, 0, 1800, 1800, 0, 1800, -600 }, { 1, 0, -1, -1 }, { 1, 2, 3, 1 }, { 200, 150, 115 } },
      { { 330, -300, 0, 0 }, { 7, 0, 400, 8, 0, -400, 0, 1500, -1200, 0, 2700, 600, 0, 1200, 1500 }, { 1, 0, -1, -1, -1 }, { 1, 2, 3, 4, 1 }, { 260, 190, 150 } },
    };
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    // A count byte leads, then each mission record comes after its own 16-bit big-endian length,
    // so a reader can skip whole records.
    all.write(m.length);
    for (int[][] mission : m) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      for (int v : mission[0]) {
        d.writeShort(v);
      }
      // The buoy count is the triple count, and the pair bytes after the buoys carry no count of
      // their own; each mission in the table has exactly one per buoy, so the buoy count sizes
      // both.
      d.writeByte(mission[1].length / 3);
      for (int i = 0; i < mission[1].length; i += 3) {
        d.writeByte(mission[1][i]);
        d.writeShort(mission[1][i + 1]);
        d.writeShort(mission[1][i + 2]);
      }
      for (int p : mission[2]) {
        d.writeByte(p);
      }
      d.writeByte(mission[3].length);
      for (int c : mission[3]) {
        d.writeByte(c);
      }
      for (int s : mission[4]) {
        d.writeShort(s);
      }
      // For the first mission: 8 + 1 + 3 * 5 + 3 + 1 + 3 + 6 = 37 bytes.
      byte[] rec = b.toByteArray();
      all.write(rec.length >> 8);
      all.write(rec.length);
      all.write(rec);
    }
    return all.toByteArray();
  }

  // Fuente: atlas de una fila y datos .b2f (cabecera, extras y un byte por glifo). La sombra es un
  // pixel a la derecha, asi un tinte de un solo color sigue siendo letra; se recortan las filas sin
  // tinta de los glifos ASCII (los acentos de las mayusculas quedan cortados)
  static void font(Map<String, byte[]> f, String name, int size, int style, Color fg, Color shadow, int spacing, boolean palette) throws IOException {
    Font font = new Font("DejaVu Sans", style, size);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D pg = probe.createGraphics();
    pg.setFont(font);
    FontMetrics fm = pg.getFontMetrics();
    // A shadow is drawn one pixel right and one below, so each cell grows by one pixel in both
    // directions.
    int pad = shadow != null ? 1 : 0;
    StringBuilder chars = new StringBuilder();
    for (char c = 33; c <= 126; c++) {
      chars.append(c);
    }
    chars.append(EXTRA);
    int[] widths = new int[chars.length()];
    int total = 0;
    for (int i = 0; i < widths.length; i++) {
      // Widths are capped at 31, and the shadow pixel is counted in each width.
      widths[i] = Math.min(31, fm.charWidth(chars.charAt(i)) + pad);
      total += widths[i];
    }
    // One row holding all 94 ASCII glyphs (33 to 126) and the extras side by side, 109 cells in
    // all.
    BufferedImage img = new BufferedImage(total, fm.getAscent() + fm.getDescent() + pad, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(font);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    int x = 0;
    for (int i = 0; i < widths.length; i++) {
      String s = String.valueOf(chars.charAt(i));
      // The clip keeps overhanging glyph pixels and shadows out of the next cell.
      g.setClip(x, 0, widths[i], img.getHeight());
      if (shadow != null) {
        g.setColor(shadow);
        g.drawString(s, x + 1, fm.getAscent());
      }
      g.setColor(fg);
      g.drawString(s, x, fm.getAscent());
      x += widths[i];
    }
    // Sum of the first 94 widths: the crop below scans only the ASCII columns.
    int ascii = 0;
    for (int i = 0; i < 94; i++) {
      ascii += widths[i];
    }
    int top = img.getHeight();
    int bottom = 0;
    for (int y = 0; y < img.getHeight(); y++) {
      for (x = 0; x < ascii; x++) {
        // A pixel counts as ink when its alpha is at least 128, the same cut-off indexed() uses
        // for transparency.
        if (img.getRGB(x, y) >>> 24 >= 128) {
          top = Math.min(top, y);
          bottom = y;
        }
      }
    }
    // The crop applies to the whole atlas, extras included, which keeps all glyphs on a common
    // baseline.
    img = img.getSubimage(0, top, total, bottom - top + 1);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Header bytes: height after the crop, space width without the shadow pixel, spacing, first
    // and last ASCII codes, extra count, extra codes, then one width per glyph; a spacing of -1 is
    // stored as its low byte, 0xFF.
    b.write(img.getHeight());
    b.write(fm.charWidth(' '));
    b.write(spacing);
    b.write(33);
    b.write(126);
    b.write(EXTRA.length());
    b.write(EXTRA.getBytes("ISO-8859-1"));
    for (int w : widths) {
      b.write(w);
    }
    f.put("/" + name + ".b2f", b.toByteArray());
    f.put("/" + name + ".png", palette ? indexed(img, fg, shadow) : png(img));
  }

  // PNG de paleta: transparente, sombra y letra
  static byte[] indexed(BufferedImage img, Color fg, Color shadow) throws IOException {
    // Entry 0 is transparent, entry 1 the shadow and entry 2 the letter; the method needs a shadow
    // colour, and its one caller passes black.
    byte[] r = { 0, (byte) shadow.getRed(), (byte) fg.getRed() };
    byte[] gr = { 0, (byte) shadow.getGreen(), (byte) fg.getGreen() };
    byte[] bl = { 0, (byte) shadow.getBlue(), (byte) fg.getBlue() };
    // Two bits per pixel with three entries, and index 0 marked transparent.
    IndexColorModel cm = new IndexColorModel(2, 3, r, gr, bl, 0);
    BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
    for (int y = 0; y < img.getHeight(); y++) {
      for (int x = 0; x < img.getWidth(); x++) {
        int p = img.getRGB(x, y);
        // Any opaque pixel that is not exactly the letter colour, including blended edges, takes
        // the shadow index.
        int idx = (p >>> 24) < 128 ? 0 : (p & 0xFFFFFF) == (fg.getRGB() & 0xFFFFFF) ? 2 : 1;
        out.getRaster().setSample(x, y, 0, idx);
      }
    }
    return png(out);
  }

  /**
   * Pack layout: the bytes 'B2P\n', a short size, an image count byte, a data count byte, 16
   * shared PNG bytes, then each entry as a tag byte, a 16-bit length and its bytes.
   */
  static void pack(int n, Map<String, byte[]> f, String[] images, String[] data) throws IOException {
    List<byte[]> entries = new ArrayList<>();
    int max = 0;
    for (String s : images) {
      byte[] p = f.get(s);
      // Every PNG starts with the same 8-byte signature, IHDR length 13 and the type IHDR, so
      // those 16 bytes are kept once in the header; an image not in the map becomes an empty
      // entry.
      byte[] e = p == null ? new byte[0] : java.util.Arrays.copyOfRange(p, 16, p.length);
      max = Math.max(max, e.length);
      entries.add(e);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write(new byte[] { 'B', '2', 'P', '\n' });
    // The length of the largest image once its 16 shared bytes are put back.
    d.writeShort(max + 16);
    d.writeByte(images.length);
    d.writeByte(data.length);
    d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R' });
    for (byte[] e : entries) {
      // Tag 2 marks a stripped image, and tag 0 below a data entry kept whole.
      d.writeByte(2);
      d.writeShort(e.length);
      d.write(e);
    }
    for (String s : data) {
      byte[] e = f.containsKey(s) ? f.get(s) : new byte[0];
      d.writeByte(0);
      d.writeShort(e.length);
      d.write(e);
    }
    write("/P" + n + ".bin", b.toByteArray());
    // Clearing lets main fill the next pack from an empty map; any file put but not named in the
    // arrays is dropped here.
    f.clear();
  }

  static void write(String name, byte[] data) throws IOException {
    // The leading slash is dropped, so "/P0.bin" becomes P0.bin under OUT.
    try (FileOutputStream o = new FileOutputStream(new File(OUT, name.substring(1)))) {
      o.write(data);
    }
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  /**
   * ARGB images start fully transparent, so anything not drawn stays clear.
   */
  static BufferedImage image(int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Antialiased shapes; the flags, sails, time banner and sea use plain createGraphics and get
   * hard edges.
   */
  static Graphics2D gfx(BufferedImage img) {
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    return g;
  }

  /**
   * A d by d disc in colour c on a clear background.
   */
  static BufferedImage circle(int d, Color c) {
    BufferedImage img = image(d, d);
    Graphics2D g = gfx(img);
    g.setColor(c);
    g.fillOval(0, 0, d, d);
    return img;
  }

  /**
   * A 10-pixel disc with alpha 110, partly see-through.
   */
  static BufferedImage shadow() {
    BufferedImage img = image(10, 10);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0, 0, 40, 110));
    g.fillOval(0, 0, 10, 10);
    return img;
  }

  // Ocho flechas: izquierda, derecha, abajo gris, arriba gris, izquierda gris, derecha gris, abajo, arriba
  static byte[] arrows() throws IOException {
    // Eight 9-pixel cells in one row; dir gives each arrow's direction (0 left, 1 right, 2 down, 3
    // up) and lit its colour, which yields the order the comment above gives.
    int s = 9;
    BufferedImage img = image(8 * s, s);
    Graphics2D g = gfx(img);
    int[] dir = { 0, 1, 2, 3, 0, 1, 2, 3 };
    boolean[] lit = { true, true, false, false, false, false, true, true };
    for (int i = 0; i < 8; i++) {
      g.setColor(lit[i] ? new Color(0xF08F1D) : new Color(0x9090A0));
      int x = i * s;
      int[] xs;
      int[] ys;
      switch (dir[i]) {
        case 0: xs = new int[] { x + 7, x + 1, x + 7 }; ys = new int[] { 1, 4, 7 }; break;
        case 1: xs = new int[] { x + 1, x + 7, x + 1 }; ys = new int[] { 1, 4, 7 }; break;
        case 2: xs = new int[] { x + 1, x + 4, x + 7 }; ys = new int[] { 2, 7, 2 }; break;
        default: xs = new int[] { x + 1, x + 4, x + 7 }; ys = new int[] { 7, 2, 7 }; break;
      }
      g.fillPolygon(xs, ys, 3);
    }
    return png(img);
  }

  static byte[] background() throws IOException {
    BufferedImage img = image(208, 130);
    Graphics2D g = gfx(img);
    // Vertical gradient: row 0 is (40, 120, 200) and row 129 is (72, 163, 175).
    for (int y = 0; y < 130; y++) {
      g.setColor(new Color(40 + y / 4, 120 + y / 3, 200 - y / 5));
      g.drawLine(0, y, 207, y);
    }
    g.setColor(new Color(255, 255, 255, 60));
    for (int y = 10; y < 130; y += 18) {
      // The start x shifts with y by (y * 7) % 30, so wave arcs are staggered from row to row.
      for (int x = (y * 7) % 30; x < 208; x += 40) {
        g.drawArc(x, y, 14, 6, 0, 180);
      }
    }
    return png(img);
  }

  static byte[] title() throws IOException {
    BufferedImage img = image(190, 40);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0x103070));
    g.fillRoundRect(0, 0, 190, 40, 12, 12);
    g.setColor(Color.WHITE);
    g.fillPolygon(new int[] { 14, 30, 14 }, new int[] { 6, 32, 32 }, 3);
    g.setFont(new Font("DejaVu Sans", Font.BOLD, 20));
    g.drawString("MATCH RACE", 40, 28);
    return png(img);
  }

  static byte[] difficulty() throws IOException {
    BufferedImage img = image(32, 16);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0x9090A0));
    g.drawOval(2, 2, 11, 11);
    g.setColor(new Color(0xF08F1D));
    g.fillOval(18, 2, 12, 12);
    return png(img);
  }

  // Diez banderas de 20 x 14 en columna, de colores planos
  static byte[] flags() throws IOException {
    // Three colours for each of ten flags, in top-to-bottom order.
    int[][] rows = {
      { 0x009A44, 0xFFFFFF, 0xEF3340 }, { 0x0055A4, 0xFFFFFF, 0xEF4135 }, { 0x000000, 0xDD0000, 0xFFCE00 },
      { 0x006AA7, 0xFECC00, 0x006AA7 }, { 0xDA291C, 0xFFFFFF, 0xDA291C }, { 0x007749, 0xFFB81C, 0xDE3831 },
      { 0x009246, 0xFFFFFF, 0xCE2B37 }, { 0x012169, 0xFFFFFF, 0xC8102E }, { 0xAA151B, 0xF1BF00, 0xAA151B },
      { 0xFFFFFF, 0xBC002D, 0xFFFFFF } };
    BufferedImage img = image(20, 140);
    Graphics2D g = img.createGraphics();
    for (int i = 0; i < 10; i++) {
      int[] c = rows[i];
      // Flags 0, 1 and 6 get three 6-pixel vertical stripes; the rest get three 4-pixel horizontal
      // bands.
      boolean vertical = i == 1 || i == 6 || i == 0;
      for (int k = 0; k < 3; k++) {
        g.setColor(new Color(c[k]));
        if (vertical) {
          g.fillRect(1 + k * 6, i * 14 + 1, 6, 12);
        } else {
          g.fillRect(1, i * 14 + 1 + k * 4, 18, 4);
        }
      }
      g.setColor(Color.DARK_GRAY);
      // A one-pixel border around each 20 by 14 cell.
      g.drawRect(0, i * 14, 19, 13);
    }
    return png(img);
  }

  // Ocho marcos de la flecha de la siguiente baliza: un arco en cada sector de 45 grados
  static byte[] buoyArrows() throws IOException {
    // Eight 34-pixel frames, each a faint ring with a highlighted 40-degree arc.
    int s = 34;
    BufferedImage img = image(8 * s, s);
    Graphics2D g = gfx(img);
    g.setStroke(new BasicStroke(3));
    for (int i = 0; i < 8; i++) {
      g.setColor(new Color(255, 255, 255, 120));
      g.drawOval(i * s + 4, 4, s - 8, s - 8);
      g.setColor(new Color(0xFFF040));
      // The arc is centred on 90 - i * 45 degrees in Java2D's anticlockwise angles, so frame 0
      // points up, frame 2 right and frame 4 down: each frame turns 45 degrees clockwise.
      g.drawArc(i * s + 4, 4, s - 8, s - 8, 90 - i * 45 - 20, 40);
    }
    return png(img);
  }

  /**
   * Three 11-pixel clock faces in green, amber and red.
   */
  static byte[] chrono() throws IOException {
    BufferedImage img = image(33, 12);
    Graphics2D g = gfx(img);
    Color[] c = { new Color(0x20A040), new Color(0xF0A000), new Color(0xE02020) };
    for (int i = 0; i < 3; i++) {
      g.setColor(Color.WHITE);
      g.fillOval(i * 11, 1, 10, 10);
      g.setColor(c[i]);
      g.drawOval(i * 11, 1, 10, 10);
      g.drawLine(i * 11 + 5, 6, i * 11 + 5, 3);
      g.drawLine(i * 11 + 5, 6, i * 11 + 7, 6);
    }
    return png(img);
  }

  static byte[] banner() throws IOException {
    BufferedImage img = image(22, 16);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0xF0D020));
    g.fillRect(0, 0, 22, 16);
    g.setColor(new Color(0xE02020));
    g.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
    g.drawString("P", 6, 13);
    g.drawRect(0, 0, 21, 15);
    return png(img);
  }

  // Media rueda del timon, con el centro en el borde de abajo
  static byte[] helm() throws IOException {
    BufferedImage img = image(44, 22);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0x8B5A2B));
    g.setStroke(new BasicStroke(3));
    // The arc's circle is centred at (22, 22), on the bottom edge, so only its upper half is
    // drawn, and the hub disc is cut in half too.
    g.drawArc(4, 4, 36, 36, 0, 180);
    g.fillOval(17, 17, 10, 10);
    return png(img);
  }

  /**
   * A w by h strip with a dark line at column x; the jib's light band is 3 pixels wide from x - 1,
   * the main sail's 2 pixels from x.
   */
  static byte[] sail(int w, int h, int x, boolean cloth) throws IOException {
    BufferedImage img = image(w, h);
    Graphics2D g = img.createGraphics();
    g.setColor(cloth ? new Color(0xF0F0F0) : new Color(0xE8E8E8));
    g.fillRect(x - (cloth ? 1 : 0), 0, cloth ? 3 : 2, h);
    g.setColor(new Color(0x404040));
    g.drawLine(x, 0, x, h - 1);
    return png(img);
  }

  static byte[] corners() throws IOException {
    BufferedImage img = image(10, 14);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0x103070));
    g.fillPolygon(new int[] { 0, 10, 5, 0 }, new int[] { 0, 0, 14, 14 }, 3);
    g.fillPolygon(new int[] { 10, 0, 5 }, new int[] { 0, 0, 14 }, 3);
    return png(img);
  }

  static byte[] sideArrow(boolean pair) throws IOException {
    BufferedImage img = image(9, 9);
    Graphics2D g = gfx(img);
    g.setColor(pair ? new Color(0x20E020) : new Color(0xFF2020));
    // With pair set, a green triangle pointing down; otherwise a red one pointing left.
    if (pair) {
      g.fillPolygon(new int[] { 0, 4, 8 }, new int[] { 1, 8, 1 }, 3);
    } else {
      g.fillPolygon(new int[] { 8, 0, 8 }, new int[] { 0, 4, 8 }, 3);
    }
    return png(img);
  }

  static byte[] timeBanner() throws IOException {
    // A full-width light strip with a dark top edge.
    BufferedImage img = image(208, 18);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0xE0E8F0));
    g.fillRect(0, 0, 208, 18);
    g.setColor(new Color(0x103070));
    g.drawLine(0, 0, 207, 0);
    return png(img);
  }

  static byte[] warning() throws IOException {
    BufferedImage img = image(14, 13);
    Graphics2D g = gfx(img);
    g.setColor(new Color(0xF0D020));
    // A yellow triangle with a black bar and dot forming an exclamation mark.
    g.fillPolygon(new int[] { 7, 0, 13 }, new int[] { 0, 12, 12 }, 3);
    g.setColor(Color.BLACK);
    g.fillRect(6, 4, 2, 5);
    g.fillRect(6, 10, 2, 1);
    return png(img);
  }

  static byte[] sea() throws IOException {
    BufferedImage img = image(64, 64);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(94975));
    g.fillRect(0, 0, 64, 64);
    g.setColor(new Color(0x3A8CFF));
    g.drawLine(8, 12, 16, 12);
    g.drawLine(40, 30, 50, 30);
    g.drawLine(20, 50, 28, 50);
    return png(img);
  }

  static byte[] splash1() throws IOException {
    BufferedImage img = image(180, 50);
    Graphics2D g = gfx(img);
    g.setColor(Color.WHITE);
    g.setFont(new Font("DejaVu Sans", Font.BOLD, 22));
    g.drawString("MATCH RACE", 4, 36);
    return png(img);
  }

  static byte[] splash2() throws IOException {
    BufferedImage img = image(120, 40);
    Graphics2D g = gfx(img);
    Color[] c = { new Color(0xE02020), new Color(0xF0D020), new Color(0x20A040) };
    for (int i = 0; i < 3; i++) {
      g.setColor(c[i]);
      g.fillPolygon(new int[] { i * 40 + 20, i * 40 + 6, i * 40 + 20 }, new int[] { 4, 32, 32 }, 3);
      g.setColor(Color.WHITE);
      g.fillRect(i * 40 + 6, 33, 28, 4);
    }
    return png(img);
  }

  // Casco de 11 x 44 con la proa arriba y el palo en el centro (5, 22)
  static byte[] hull(Color c) throws IOException {
    // The outline is filled and then traced, and the 3-pixel dot at (4, 21) marks the mast centre.
    BufferedImage img = image(11, 44);
    Graphics2D g = gfx(img);
    g.setColor(c);
    g.fillPolygon(new int[] { 5, 10, 10, 9, 1, 0, 0 }, new int[] { 0, 14, 40, 43, 43, 40, 14 }, 7);
    g.setColor(new Color(0x303030));
    g.drawPolygon(new int[] { 5, 10, 10, 9, 1, 0, 0 }, new int[] { 0, 14, 40, 43, 43, 40, 14 }, 7);
    g.fillOval(4, 21, 3, 3);
    return png(img);
  }

  // Espinaquer de 26 x 28 con el puño en (13, 27)
  static byte[] spinnaker(Color c) throws IOException {
    BufferedImage img = image(26, 28);
    Graphics2D g = gfx(img);
    g.setColor(c);
    // The top half of a 24 by 40 ellipse gives a rounded head 20 pixels deep; the triangle below
    // narrows it to the point at (13, 27).
    g.fillArc(1, 0, 24, 40, 0, 180);
    g.fillPolygon(new int[] { 1, 25, 13 }, new int[] { 20, 20, 27 }, 3);
    g.setColor(new Color(0x404040));
    g.drawArc(1, 0, 24, 40, 0, 180);
    return png(img);
  }

  // MIDI de formato 0 con una melodia corta
  static byte[] midi() throws IOException {
    int[] notes = { 60, 64, 67, 72, 67, 64, 65, 69, 72, 77, 72, 69, 67, 71, 74, 79, 74, 71, 72 };
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    // Delta 0, then a program change on channel 0 to program 73.
    t.write(new byte[] { 0, (byte) 0xC0, 73 });
    for (int n : notes) {
      // Each note starts at velocity 90 and ends 0x60 = 96 ticks later, one quarter note at 96
      // ticks per quarter.
      t.write(new byte[] { 0, (byte) 0x90, (byte) n, 90, 0x60, (byte) 0x80, (byte) n, 0 });
    }
    // End-of-track meta event; the track is 3 + 19 * 8 + 4 = 159 bytes.
    t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeBytes("MThd");
    // Header length 6, format 0, one track, 96 ticks per quarter note.
    d.writeInt(6);
    d.writeShort(0);
    d.writeShort(1);
    d.writeShort(96);
    d.writeBytes("MTrk");
    d.writeInt(t.size());
    d.write(t.toByteArray());
    return b.toByteArray();
  }

  // AMR con un segundo de tramas sin datos
  static byte[] amr() {
    // The 6-byte "#!AMR\n" magic and then 50 frames of one byte each.
    byte[] b = new byte[6 + 50];
    System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
    for (int i = 6; i < b.length; i++) {
      // Each 0x7C is a complete frame with no speech data, and at 20 ms per AMR frame, 50 of them
      // last one second.
      b[i] = 0x7C;
    }
    return b;
  }
}
