package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Un cargador y utilidades de fuentes bitmap
*/
public final class BitmapFont {
  private short[] charIndex;
  private byte[] glyphWidths;
  public int lineHeight;
  private Image atlas;
  private int firstChar;
  private int lastChar;
  private int lastMapped;
  private int spaceWidth;
  private int spacing;
  private char[] extraChars;

  /**
   * Carga la fuente desde recursos
   */
  public BitmapFont(String atlasPath, String datPath) {
    try {
      Image atlasImg = Image.createImage(atlasPath);
      InputStream in = getClass().getResourceAsStream(datPath);
      DataInputStream data = new DataInputStream(in);
      load(atlasImg, data);
      data.close();
    } catch (Throwable t) {
    }
  }

  /**
   * Carga la fuente desde una imagen y datos en memoria
   */
  public BitmapFont(Image atlas, byte[] buff) {
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(buff);
      DataInputStream data = new DataInputStream(in);
      load(atlas, data);
      data.close();
    } catch (Throwable t) {
    }
  }

  /**
   * The header is six bytes, then extraCount extra characters, then one byte per glyph. Extra
   * characters take codes lastChar+1 onward.
   */
  private void load(Image atlas, DataInputStream dis) throws IOException {
    //
    // Cargar encabezado de fuente
    //
    // Byte 0x00       alto de linea (alto de cada fila del atlas)
    // Byte 0x01       numero de pixeles de un espacio
    // Byte 0x02       espaciado de pixeles entre glifos
    // Byte 0x03       primer caracter
    // Byte 0x04       último caracter (ASCII)
    // Byte 0x05       numero de caracteres adicionales fuera de la secuencia
    lineHeight = dis.readByte() & 0xff;
    spaceWidth = dis.readByte() & 0xff;
    // Spacing is read as a signed byte, so glyphs may overlap.
    spacing = dis.readByte();
    firstChar = dis.readByte() & 0xff;
    lastChar = dis.readByte() & 0xff;
    int extraCount = dis.readByte() & 0xff;
    lastMapped = lastChar + extraCount;
    int qty = lastChar - firstChar + 1 + extraCount;
    extraChars = new char[extraCount];
    for (int i = 0; i < extraCount; i++) {
      extraChars[i] = (char) (dis.readByte() & 0xff);
    }
    //
    // Carga de glifos
    //
    glyphWidths = new byte[qty + 1];
    charIndex = new short[qty + 1];
    int currentOffset = 0;
    for (int i = 0; i < lastChar - firstChar + 1 + extraCount; i++) {
      // Each byte packs the atlas row in its top 3 bits and the width in its low 5. For example,
      // 0x47 gives row 2 and width 7.
      int value = dis.readByte() & 0xff;
      // Bits 5, 6, 7   0b11100000: fila del glifo en el atlas
      int rowBits = (value & 224) << 8;
      // Si la fila cambia, reiniciar el desplazamiento horizontal
      if (rowBits != currentOffset) {
        currentOffset = rowBits;
        charIndex[i] = (short) rowBits;
      }
      // Bits 0 a 4   0b00011111: ancho del glifo
      // Acumular cuenta de pixeles horizontales
      int width = value & 31;
      glyphWidths[i] = (byte) width;
      // The entry for the next glyph is this glyph's start plus its width, with the row bits. For
      // example, start 10 and width 7 give 17 in the low 13 bits. A change of row resets the
      // offset to 0.
      charIndex[i + 1] = (short) (charIndex[i] + width | rowBits);
    }

    this.atlas = atlas;
  }

  // Pintar una cadena a partir de algunas coordenadas
  public final void drawString(Graphics g, String str, int left, int top, int anchor) {
    // Ajustar la posición según el ancla
    if ((anchor & Graphics.RIGHT) != 0) {
      left -= stringWidth(str);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      left -= stringWidth(str) / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      top -= lineHeight;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      top -= lineHeight / 2;
    }
    // Pintar por caracteres
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c == ' ') {
        left += spaceWidth;
      } else {
        if (c < firstChar || c > lastChar) {
          // Characters outside the range are mapped to extra codes. 0xffff means unknown, and
          // unknown characters are skipped with no width.
          c = mapChar(c);
        }
        if (c >= firstChar && c <= lastMapped) {
          int ch = c - firstChar;
          // Los 13 bits bajos: desplazamiento horizontal en el atlas
          int cleft = charIndex[ch] & 8191;
          int cwidth = glyphWidths[ch];
          // Recortar al glifo actual
          g.setClip(left, top, cwidth, lineHeight);
          // Los 3 bits altos: fila del glifo en el atlas
          int ctop = (charIndex[ch] >> 13 & 7) * lineHeight;
          // The whole atlas is drawn shifted so the glyph lies under the clip.
          // The clip is left changed after the call.
          g.drawImage(atlas, left - cleft, top - ctop, Graphics.TOP | Graphics.LEFT);
          left += cwidth + spacing;
        }
      }
    }
  }

  // Pintar una cadena a partir de algunas coordenadas
  public final void drawChars(Graphics g, char[] chars, int left, int top, int anchor) {
    // Ajustar la posición según el ancla
    if ((anchor & Graphics.RIGHT) != 0) {
      left -= charsWidth(chars);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      left -= charsWidth(chars) / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      top -= lineHeight;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      top -= lineHeight / 2;
    }
    // Pintar por caracteres
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      char c = chars[i];
      if (c == ' ') {
        left += spaceWidth;
      } else {
        if (c < firstChar || c > lastChar) {
          c = mapChar(c);
        }
        if (c >= firstChar && c <= lastMapped) {
          int ch = c - firstChar;
          // Los 13 bits bajos: desplazamiento horizontal en el atlas
          int cleft = charIndex[ch] & 8191;
          int cwidth = glyphWidths[ch];
          // Recortar al glifo actual
          g.setClip(left, top, cwidth, lineHeight);
          // Los 3 bits altos: fila del glifo en el atlas
          int ctop = (charIndex[ch] >> 13 & 7) * lineHeight;
          g.drawImage(atlas, left - cleft, top - ctop, Graphics.TOP | Graphics.LEFT);
          left += cwidth + spacing;
        }
      }
    }
  }

  public final void drawStringClipped(Graphics g, String str, int left, int top, int anchor) {
    // Guardar el recorte actual
    int sx = g.getClipX();
    int sy = g.getClipY();
    int sw = g.getClipWidth();
    int sh = g.getClipHeight();
    // Ajustar la posición según el ancla
    if ((anchor & Graphics.RIGHT) != 0) {
      left -= stringWidth(str);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      left -= stringWidth(str) / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      top -= lineHeight;
    }
    // Pintar por caracteres
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c == ' ') {
        left += spaceWidth;
      } else {
        if (c < firstChar || c > lastChar) {
          c = mapChar(c);
        }
        if (c >= firstChar && c <= lastMapped) {
          int ch = c - firstChar;
          // Los 13 bits bajos: desplazamiento horizontal en el atlas
          int cleft = charIndex[ch] & 8191;
          int cwidth = glyphWidths[ch];
          // Recortar al glifo actual
          g.setClip(left, top, cwidth, lineHeight);
          // Intersecar con el recorte original
          g.clipRect(sx, sy, sw, sh);
          // Los 3 bits altos: fila del glifo en el atlas
          int ctop = (charIndex[ch] >> 13 & 7) * lineHeight;
          g.drawImage(atlas, left - cleft, top - ctop, Graphics.TOP | Graphics.LEFT);
          left += cwidth + spacing;
        }
      }
    }
  }

  public final int charWidth(char ch) {
    int width = 0;
    if (ch == ' ') {
      width = spaceWidth;
    } else {
      if (ch < firstChar || ch > lastChar) {
        ch = mapChar(ch);
      }
      if (ch >= firstChar && ch <= lastMapped) {
        // The width includes the spacing after the glyph, so a string's width also counts the
        // trailing spacing.
        width = glyphWidths[ch - firstChar] + spacing;
      }
    }
    return width;
  }

  public final int stringWidth(String str) {
    return stringWidthRange(str, 0, str.length());
  }

  private int charsWidth(char[] str) {
    return charsWidthRange(str, 0, str.length);
  }

  // Obtener ancho en pixeles de una sub-cadena de caracteres
  public final int stringWidthRange(String str, int start, int count) {
    int width = 0;
    for (int i = 0, pos = start; i < count; i++, pos++) {
      width += charWidth(str.charAt(pos));
    }
    return width;
  }

  // Obtener ancho en pixeles de una sub-cadena de caracteres
  private int charsWidthRange(char[] str, int start, int count) {
    int width = 0;
    for (int i = 0, pos = start; i < count; i++, pos++) {
      width += charWidth(str[pos]);
    }
    return width;
  }

  private char mapChar(char ch) {
    for (int i = 0; i < extraChars.length; i++) {
      if (ch != extraChars[i]) continue;
      return (char) (lastChar + 1 + i);
    }
    // This sentinel fails the range check in callers, so the character is not drawn.
    return (char) 0xffff;
  }

}
