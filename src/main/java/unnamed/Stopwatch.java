/*
 * Counts milliseconds, which advance adds only while running, and renders the value as signed text
 * into a reused 15-character buffer. format rebuilds the text only when value or flags changed
 * since its last call. measureWidth sums BitmapFont widths over the textLength characters from the
 * latest format.
 */
package unnamed;

public final class Stopwatch {
  private int initialValue;
  public int value;
  private int lastValue;
  private int lastFlags;
  private char[] text;
  public int textLength;
  public boolean running;

  public Stopwatch(int intValue) {
    initialValue = intValue;
    value = initialValue;
    // Starting one below the value makes the first format call build the text even when flags is
    // 0.
    lastValue = intValue - 1;
    text = new char[15];
    textLength = 0;
  }

  public final void advance(int dt) {
    if (running) {
      value += dt;
    }
  }

  public final void start() {
    running = true;
  }

  public final void stop() {
    running = false;
  }

  public final void reset() {
    value = initialValue;
    stop();
  }

  /**
   * format the timer's current value in a human-readable format
   */
  public final char[] format(int flags) {
    if (lastValue != value || lastFlags != flags) {
      lastValue = value;
      lastFlags = flags;

      // Decode value
      int accum = value;
      if (accum < 0) accum = -accum;

      // Example: 3723456 ms splits into 1 hour, 2 minutes, 3 seconds and 456 ms, which gives 45
      // centiseconds or 4 tenths.
      int intHours = accum / 3600000;
      int intMinutes = (accum -= intHours * 3600000) / 60000;
      int intSeconds = (accum -= intMinutes * 60000) / 1000;
      int intCentis = (accum -= intSeconds * 1000) / 10;

      int len = 0;

      // Prefijo con signo

      if (value < 0) {
        text[len++] = '-';
      } else {
        text[len++] = '+';
      }

      // Bits de formato: 16 horas, 8 minutos, 4 segundos, 2 décimas, 1 centésimas
      boolean isFullInfo = (flags & 16) == 16;
      boolean isMinutesInfo = (flags & 8) == 8;
      boolean isSecondsInfo = (flags & 4) == 4;

      boolean isCentisInfo = (flags & 1) == 1;
      // With tenths of the seconds
      boolean isTenthsInfo = !isCentisInfo && (flags & 2) == 2;

      if (isFullInfo) {
        // Hours are written right after the sign, and the result of writeNumber is taken as the
        // new length.
        len = Game.writeNumber(1, intHours, text);

        // Establecer el separador
        if (isMinutesInfo) {
          text[len++] = ':';
        }
      }

      // minutos
      if (isMinutesInfo) {
        len = Game.writeNumber(len, intMinutes, text);

        // Separador antes de los segundos
        if (isSecondsInfo) {
          text[len++] = '\'';
        }
      }

      // segundos
      if (isSecondsInfo) {
        len = Game.writeNumber(len, intSeconds, text);

        if (isTenthsInfo || isCentisInfo) {
          text[len++] = '\'';
          text[len++] = '\'';
        }
      }


      // Solo décimas (un dígito)
      if (isTenthsInfo) {
        text[len++] = (char) ('0' + intCentis / 10);
      }

      // Centésimas
      if (isCentisInfo) {
        len = Game.writeNumber(len, intCentis, text);
      }

      // Characters past textLength are padded with spaces, because the whole buffer is returned
      // and reused between calls.
      textLength = len;

      while (len < text.length) {
        text[len++] = ' ';
      }
    }

    return text;
  }

  // Obtener ancho
  public final int measureWidth(BitmapFont bmFont) {
    int w = 0;
    for (int i = 0; i < textLength; i++) {
      w += bmFont.charWidth(text[i]);
    }
    return w;
  }

}
