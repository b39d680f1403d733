/*
 * Holds the texts for both languages, the current screen state and a timed message, and turns key
 * codes into game actions. setLanguage fills the soft key labels and the names shared with Game.
 * setState raises a reload flag, which needsReload hands out once, and builds Game.menu for menu
 * states. update moves from loading (0) to the language menu once data chunk 0 is present, and
 * from the splash (3) to the main menu. keyDown handles the menu states itself and passes the
 * actions of every other state to Game.
 */
package unnamed;

/**
* Textos en dos idiomas, estado de pantalla, mensajes y reparto de teclas
*/
public final class Strings {
  // Etiquetas de las teclas de menu
  public static String softkeyConfirm;
  public static String softkeyBack;
  public static String softkeyQuit;
  public static String softkeyAccept;
  public static String softkeyDecline;
  // Tecla izquierda en 1, 2, 20 y 30; derecha en 1 y 2; derecha en 30
  public static String menuItems;
  public static String menuSelection;
  public static String titleSelection;
  // Sonido activado: al ocultar la pantalla hay que pararlo
  public static boolean pauseMusic;
  public static boolean exit;
  public static int language;
  private static int state;
  private static boolean reload;
  private static String title;
  private static String scrollText;
  private static String message;
  private static int messageTime;
  private static boolean splashShown;
  private static int splashTime;
  private static int music = -1;
  // Cifras que hacen de flechas y de disparo: 2 arriba, 4 izquierda, 5 disparo, 6 derecha, 8 abajo
  private static final int[] DIGITS = { -1, -1, 13, -1, 15, 10, 16, -1, 14, -1 };

  /**
   * Indexed as [language][id], with row 0 in English and row 1 in Spanish and the same ids in both
   * rows; get returns null for the null slots.
   */
  private static final String[][] TEXTS = {
    {
      // 0-11 equipos
      "Switzerland", "Italy", "France", "Spain A", "Sweden", "Spain B", "South Africa", "Germany",
      "Great Britain", "Spain C", "Japan", "Portugal",
      // 12-18 menu principal
      "Quick race", "Training", "Competition", "Options", "Help", "About", "Main menu",
      // 19-24
      "Mission ", "Sound: on", "Sound: off", "Language",
      "Steer with LEFT and RIGHT (4 and 6): the helm turns the boat while you hold the key and comes back when you let go.\n"
      + "No boat sails head to wind. The arrow at the top shows where the wind blows and turns green at the best angle: 25 degrees upwind, 135 downwind.\n"
      + "Before the start the clock counts down. Crossing the line early, or a collision when you must keep clear, gives a penalty: sail one full turn to clear it.\n"
      + "Round the marks in order: the pointer at the bottom shows the next one. Leave a gate between its two buoys.\n"
      + "The right soft key pauses the race.",
      "Match race\nA two-boat sailing race for phones.\nArt and sounds are placeholders.",
      // 25-30
      "Your team", "Difficulty", "Opponent", "Easy", "Normal", "Hard",
      // 31-39
      "Select", "Back", "Quit", "Accept", "Decline", "Sound", "Yes", "No", "Locked",
      // 40-49
      "Losses: ", "Race again", "Retry", "Next mission", "Continue", "Race", "Races left: ", "Wins: ",
      "Quit race", "Missions",
      // 50-59
      "Start!", "Penalty!", "Penalty cleared", "Mission complete!", "Time is up!", "Finished!",
      "Competition", "Match", "Results", null,
      // 60-69
      "Eliminated", "Round robin", "Semi-final", "Next stage", "Exit", "Do you want to leave the game?",
      "Do you want sound?", "Challenger final", "Cup match", "Loading...",
      // 70-79
      null, "After the race", null, null, null, "You are out of the competition.",
      "Next stage: ", "Champions!", "You have won the cup match.", null,
      // 80-83
      null, null, null, "Classification"
    },
    {
      "Suiza", "Italia", "Francia", "España A", "Suecia", "España B", "Sudáfrica", "Alemania",
      "Gran Bretaña", "España C", "Japón", "Portugal",
      "Regata rápida", "Entrenamiento", "Competición", "Opciones", "Ayuda", "Acerca de", "Menú principal",
      "Misión ", "Sonido: sí", "Sonido: no", "Idioma",
      "Gobierna con IZQUIERDA y DERECHA (4 y 6): el timón gira el barco mientras mantienes la tecla y vuelve al soltarla.\n"
      + "Ningún barco navega proa al viento. La flecha de arriba muestra hacia dónde sopla el viento y se pone verde en el mejor ángulo: 25 grados en ceñida, 135 en popa.\n"
      + "Antes de la salida el reloj cuenta hacia atrás. Cruzar la línea antes de tiempo, o un choque en el que debías apartarte, da una penalización: da una vuelta completa para cumplirla.\n"
      + "Rodea las balizas en orden: el indicador de abajo señala la siguiente. Pasa las puertas entre sus dos boyas.\n"
      + "La tecla derecha pausa la regata.",
      "Regata de match race\nUna regata de dos barcos para móviles.\nGráficos y sonidos provisionales.",
      "Tu equipo", "Dificultad", "Rival", "Fácil", "Normal", "Difícil",
      "Elegir", "Atrás", "Salir", "Aceptar", "Rechazar", "Sonido", "Sí", "No", "Bloqueado",
      "Derrotas: ", "Otra regata", "Repetir", "Siguiente misión", "Continuar", "Regatear", "Quedan: ", "Victorias: ",
      "Dejar regata", "Misiones",
      "¡Salida!", "¡Penalización!", "Penalización cumplida", "¡Misión cumplida!", "¡Se acabó el tiempo!", "¡Llegada!",
      "Competición", "Enfrentamiento", "Resultados", null,
      "Eliminado", "Liguilla", "Semifinal", "Siguiente fase", "Salir", "¿Quieres salir del juego?",
      "¿Quieres sonido?", "Final de aspirantes", "Final de la copa", "Cargando...",
      null, "Tras la regata", null, null, null, "Estás fuera de la competición.",
      "Siguiente fase: ", "¡Campeones!", "Has ganado la final de la copa.", null,
      null, null, null, "Clasificación"
    }
  };

  public static String get(int id) {
    // A language other than 0 or 1, or an id past 83, throws ArrayIndexOutOfBoundsException.
    return TEXTS[language][id];
  }

  public static void setLanguage(int lang) {
    language = lang;
    softkeyConfirm = get(31);
    softkeyBack = get(32);
    softkeyQuit = get(33);
    softkeyAccept = get(34);
    softkeyDecline = get(35);
    // Ids 0-11 are the team names, so Game.teamNames needs at least 12 slots.
    for (int i = 0; i < 12; i++) {
      Game.teamNames[i] = get(i);
    }
    // Stage names in order: round robin, semi-final, challenger final, cup match.
    Game.competitionNames = new String[] { get(61), get(62), get(67), get(68) };
  }

  public static int getState() {
    return state;
  }

  public static void setState(int s) {
    state = s;
    // Until the screen side calls needsReload, keyDown drops every key.
    reload = true;
    // setState copies softkeyConfirm here, so setLanguage must have run first; state 30 overwrites
    // it with the Yes label.
    menuItems = softkeyConfirm;
    menuSelection = s == 2 ? softkeyBack : null;
    switch (s) {
      case 1:
        Game.menu = languageMenu(0);
        break;
      case 2:
        // The sound label follows pauseMusic; select rewrites it in place when sound is toggled.
        Game.menu = new CircularSelector(get(15), new int[] { 0, 1 },
            new String[] { get(pauseMusic ? 20 : 21), get(22) }, (byte) 1, 0, true, (byte) 1);
        break;
      case 30:
        menuItems = get(37);
        titleSelection = get(38);
        break;
      case 100:
        // Entry ids 0-5 match texts 12-17, and select turns ids 4 and 5 into the help and about
        // screens.
        Game.menu = new CircularSelector(get(18), new int[] { 0, 1, 2, 3, 4, 5 },
            new String[] { get(12), get(13), get(14), get(15), get(16), get(17) }, (byte) 1, 0, true, (byte) 1);
        playMusic();
        break;
      case 103:
        // The language menu opened from options starts on the current language.
        Game.menu = languageMenu(language);
        break;
      case 104:
        SoundPlayer.stopAll();
        break;
    }
  }

  private static CircularSelector languageMenu(int index) {
    // Cada entrada lleva delante la fila de su bandera
    return new CircularSelector(get(22), new int[] { 0, 1 }, new String[] { "7,English", "8,Español" },
        (byte) 1, index, true, (byte) 1);
  }

  /**
   * True once after each change of state.
   */
  public static boolean needsReload() {
    boolean r = reload;
    reload = false;
    return r;
  }

  public static CircularSelector getSelector() {
    return Game.menu;
  }

  public static String getTitle() {
    return title;
  }

  public static String getScrollText() {
    return scrollText;
  }

  public static String getMessage() {
    return message;
  }

  public static void showMessage(int id) {
    message = get(id);
    // Lasts 2000 ms of update time, which is 50 frames at 40 ms.
    messageTime = 2000;
  }

  public static void finishSplash() {
    splashShown = true;
  }

  public static void update(int dt) {
    if (message != null && (messageTime -= dt) <= 0) {
      message = null;
    }
    if (state == 0 && RaceScreen.dataChunks[0] != null) {
      // El paquete 0 ya esta cargado
      Game.readTables();
      setLanguage(0);
      setState(1);
    } else if (state == 3 && splashShown && (splashTime += dt) >= 2000) {
      setState(100);
    }
  }

  public static void playMusic() {
    // pauseMusic means sound is on, and music stays -1 until allocateSounds has run.
    if (pauseMusic) {
      SoundPlayer.playWithPriority(music, 0);
    }
  }

  public static void allocateSounds() {
    SoundPlayer.allocatePlayers(4);
    music = SoundPlayer.playMidi("/music");
    Game.startSound = SoundPlayer.playSound("/start");
    Game.penaltySound = SoundPlayer.playSound("/penalty");
  }

  /**
   * Brings the menu music back when the game is shown again.
   */
  public static void restore() {
    // These are the main menu, options, language and help states, which are the states that play
    // menu music.
    if (state == 100 || state == 2 || state == 103 || state == 20) {
      playMusic();
    }
  }

  public static synchronized void keyDown(int[] keys) {
    // Las teclas pulsadas antes de recargar la pantalla se pierden
    if (reload) {
      return;
    }
    // An action below 0 means the key has no action and is ignored.
    int a = action(keys);
    if (a < 0) {
      return;
    }
    // Both fire (10) and the left soft key (11) confirm.
    boolean confirm = a == 10 || a == 11;
    CircularSelector menu = Game.menu;
    switch (state) {
      case 1:
      case 2:
      case 100:
      case 103:
        // Up (13) and down (14) move the selection. The right soft key (12) goes back: from the
        // main menu to the quit question 110, from the language menu 103 to options, and from
        // options to the main menu. The first language menu (1) has no way back.
        if (a == 13) {
          menu.previous();
        } else if (a == 14) {
          menu.next();
        } else if (confirm) {
          select(menu.currentId());
        } else if (a == 12) {
          if (state != 1) {
            setState(state == 100 ? 110 : state == 103 ? 2 : 100);
          }
        }
        return;
      // Any key skips the splash.
      case 3:
        setState(100);
        return;
      case 20:
        if (a == 13 || a == 14) {
          // Up and down scroll the help or about text by 10 each press.
          Game.scroll(a == 13 ? -10 : 10);
        } else if (confirm || a == 12) {
          setState(100);
        }
        return;
      case 30:
        if (confirm || a == 12) {
          // The right soft key answers No and turns sound off; fire or the left soft key answers
          // Yes.
          setSound(a != 12);
          setState(3);
        }
        return;
      case 110:
        if (confirm) {
          // Setting exit ends the frame loop in GameMIDlet.run.
          exit = true;
        } else if (a == 12) {
          setState(100);
        }
        return;
    }
    // States not listed above, such as the race screens, pass the action on to Game.
    Game.keyDown(a);
  }

  public static synchronized void keyUp(int[] keys) {
    Game.keyUp(action(keys));
  }

  private static int action(int[] keys) {
    // keys[0] is the key code. A digit 0-9 takes keys[1] when that is a game action (over 9), and
    // otherwise its DIGITS entry. For example, digit 4 with keys[1] = -1 gives 15, the left
    // action, and digit 1 gives -1.
    int a = keys[0];
    if (a >= 0 && a <= 9) {
      // Una cifra puede traer tambien su accion de juego
      a = keys[1] > 9 ? keys[1] : DIGITS[a];
    }
    return a;
  }

  private static void select(int id) {
    switch (state) {
      case 1:
        setLanguage(id);
        setState(30);
        return;
      case 103:
        setLanguage(id);
        setState(2);
        return;
      case 2:
        if (id == 0) {
          setSound(!pauseMusic);
          // The label is updated in place rather than the menu rebuilt, so the selection stays on
          // the sound entry.
          Game.menu.labels[0] = get(pauseMusic ? 20 : 21);
        } else {
          setState(103);
        }
        return;
    }
    // Menu principal
    if (id < 3) {
      // Ids 0-2 are quick race, training and competition, passed to Game as the mode.
      Game.startMode(id);
    } else if (id == 3) {
      setState(2);
    } else {
      // Id 4 gives title 16 and text 23 (help), and id 5 gives 17 and 24 (about).
      title = get(id + 12);
      scrollText = get(id + 19);
      setState(20);
    }
  }

  private static void setSound(boolean on) {
    pauseMusic = on;
    if (on) {
      playMusic();
    } else {
      SoundPlayer.stopAll();
    }
  }
}
