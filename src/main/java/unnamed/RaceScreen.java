/*
 * Draws the screens of a 208-pixel-square sailing race game and manages the image and data packs
 * those screens need. paintState picks a drawing routine from the game state number. In the race
 * state it layers the map, wakes, buoys, boats, compass, HUD, names and minimap back to front.
 * loadPhase, unloadPhase and the loading steps in onGameEvent fill and clear the static fonts,
 * images and layout values that the draw routines read, so each state's resources must be loaded
 * before that state is painted. Resources come from /P<n>.bin packs, which loadResource reads into
 * the shared images and dataChunks arrays using the per-pack index ranges set by initTables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameScreen {
    /**
     * Grid line spacings in world units for levels 0 to 3, paired by index with gridColors.
     * drawGrid clamps its level range to these four entries.
     */
    private static final int[] gridSpacings;
    private static final int[] gridColors;
    /**
     * Layout band for menu content, set in loadCore. panelTop sits one title line below y 60, and
     * panelBottom leaves room for the small-font soft keys. panelHeight is the span between them
     * less 12.
     */
    private static int panelTop;
    private static int panelBottom;
    private static int panelHeight;
    /**
     * Six-slot hand-off array passed to setGraphics. loadHulls and loadBoats fill it for each
     * boat, then loadBuoys overwrites all six slots for the buoys, so the boat step must finish
     * before the buoy step.
     */
    private static final Object[] resourceCache;
    private static Image splashTop;
    private static Image splashBlock;
    private static Image rowBackground;
    private static Stopwatch totalTimeA;
    private static Stopwatch totalTimeB;
    private static int scrollX;
    private static int scrollY;
    private static Image mapImage;
    /**
     * Last wind direction the compass was rotated for. It starts at 0, so loadHud rotates the
     * compass once up front in case the first wind direction is also 0 and drawCompass sees no
     * change.
     */
    private static int lastWindDirection;
    private static int lastWindKnots;
    private static char[] windSpeedChars;
    /**
     * Seven x,y pairs outlining the unrotated wind arrow. updateCompass rotates them into
     * compassPoints and divides by 32, so ±384 becomes ±12 pixels around (104, 31).
     */
    private static final int[] compassVectors;
    private static int[] compassPoints;
    /**
     * Shared two-element scratch point for camera conversions. Every call that uses it overwrites
     * it, so a value read from it must be copied before the next conversion.
     */
    private static int[] tempPoint;
    /**
     * Holds both ends of one trail segment, so a single worldToScreen call converts them together.
     */
    private static final int[] segmentPoints;
    private static int lastSpeedKnots;
    private static char[] speedChars;
    private static Image helmImage;
    private static Image helmDotImage;
    private static Image nextBuoyImage;
    private static Image buoyArrowsImage;
    private static Image rankingCornersImage;
    private static Image[] teamLabelImages;
    private static Image faultImage;
    private static Image[] menuItemImages;
    /**
     * Stopwatch format codes, chosen by Game.timerFormat in drawCountdown.
     */
    private static final int[] countdownFormats;
    private static Image timeBannerImage;
    private static Image chronoImage;
    /**
     * Countdown box fill colours indexed by Game.timerState. The same index picks one of the three
     * frames of chronoImage.
     */
    private static final int[] timerColors;
    /**
     * Rank labels indexed by Boat.rank, so rank 0 shows a dash.
     */
    private static final String[] rankTexts;
    /**
     * Row of each team's flag in the ten-row flag sheet, indexed by team number 0 to 11. Teams 3,
     * 5 and 9 all use row 8.
     */
    private static final int[] flagRows;
    /**
     * Hull image number per team, used to build the /hull<n>.png path. Teams 2, 3, 4, 6 and 10
     * share hull 2, while the spinnaker file is still chosen per team.
     */
    private static byte[] hullIndexes;
    private static Image flagsImage;
    private static Image menuFlagsImage;
    /**
     * Height of one row of the menu flag sheet, set when phase 1 or 103 loads.
     */
    private static int flagHeight;
    private static BitmapFont titleFont;
    private static BitmapFont bodyFont;
    private static BitmapFont highlightFont;
    private static BitmapFont inGameFont;
    private static BitmapFont blackFont;
    private static BitmapFont redFont;
    private static BitmapFont smallFont;
    private static int smallFontHeight;
    private static Image backgroundImage;
    private static Image headerImage;
    private static Image difficultyImage;
    private static Image arrowsImage;
    /**
     * True only between loadCore and unloadCore or reset; it decides whether a phase must call
     * loadCore again.
     */
    private static boolean resourcesLoaded;
    private static int stepProgress;
    /**
     * One-character buffer used to draw the lap number in drawResults.
     */
    private static final char[] charBuffer;
    /**
     * Start offsets of wrapped lines, filled by wrapText. Line i spans lineBreaks[i] to
     * lineBreaks[i + 1], so lineCount is one less than the count wrapText returns. The array holds
     * at most 200 entries.
     */
    private static short[] lineBreaks;
    /**
     * lastText, isWrapped and lineCount describe the text last wrapped by drawWrapped or
     * drawScrollingText. unloadPhase(20) clears lastText to force a fresh wrap.
     */
    private static String lastText;
    private static boolean isWrapped;
    private static int lineCount;
    /**
     * Per-pack index ranges. Pack n owns images from imageStartIndex[n] up to imageStartIndex[n +
     * 1], and data chunks likewise; for example, pack 1 owns images 2 to 9 and chunks 4 to 6.
     */
    public static byte[] imageStartIndex;
    public static byte[] dataStartIndex;
    /**
     * Slots filled by loadResource and cleared by releasePack. A null slot means its pack part is
     * not loaded or the entry was empty.
     */
    public static Image[] images;
    public static byte[][] dataChunks;

    static {
        // initTables runs first so that images, dataChunks and the pack ranges exist before
        // anything can load.
        initTables();
        gridSpacings = new int[] { 1600, 1600, 8000, 40000 };
        gridColors = new int[] { 3381742, 172541, 11579632, 14737663 };
        resourceCache = new Object[6];
        // Starting at -1 makes the first non-negative reading differ from the cache, so the wind
        // and speed texts are formatted on the first frame.
        lastWindKnots = -1;
        windSpeedChars = new char[5];
        compassVectors = new int[] { -384, -128, -384, 128, 0, 128, 0, 256, 384, 0, 0, -256, 0, -128 };
        compassPoints = new int[compassVectors.length];
        tempPoint = new int[2];
        segmentPoints = new int[4];
        lastSpeedKnots = -1;
        speedChars = new char[5];
        teamLabelImages = new Image[2];
        countdownFormats = new int[] { 12, 6 };
        timerColors = new int[] { 9568008, 16750088, 16724744 };
        rankTexts = new String[] { "-", "1", "2" };
        flagRows = new int[] { 4, 6, 1, 8, 3, 8, 5, 2, 7, 8, 9, 0 };
        hullIndexes = new byte[] { 0, 1, 2, 2, 2, 3, 2, 4, 5, 6, 2, 7 };
        charBuffer = new char[1];
        lineBreaks = new short[200];
    }

    /**
     * Marks the core menu resources as stale, so the next phase 1, 103 or 3 load calls loadCore
     * again. loadResource still returns early if pack 1's first image and chunk are present.
     */
    public static void reset() {
        RaceScreen.resourcesLoaded = false;
    }

    /**
     * Each case paints the whole frame for one state, and most begin with clearScreen, so
     * backgroundImage and headerImage must be loaded. State 105 draws the race and overlays the
     * in-game menu only while paused. States 100, 102, 103, 108 and 117 share the list-menu
     * layout; state 100 labels the right soft key as quit instead of back.
     */
    public static void paintState(final Graphics g, final int state) {
        switch (state) {
            case 105: {
                drawRaceScene(g);
                if (Game.paused) {
                    drawInGameMenu(g, Game.currentMenu());
                    break;
                }
                break;
            }
            case 108:
            case 100:
            case 102:
            case 103:
            case 117: {
                final CircularSelector menu = Game.currentMenu();
                clearScreen(g);
                drawTitle(g, menu.title);
                drawMenu(g, menu);
                drawSoftKeys(g, Strings.softkeyConfirm, (state == 100) ? Strings.softkeyQuit : Strings.softkeyBack);
                break;
            }
            case 110: {
                clearScreen(g);
                drawTitle(g, Strings.get(64));
                drawWrapped(g, Strings.get(65));
                drawSoftKeys(g, Strings.softkeyAccept, Strings.softkeyDecline);
                break;
            }
            case 111: {
                clearScreen(g);
                drawTitle(g, Strings.get(63));
                drawScrollingText(g, Strings.get(76) + Game.competitionNames[Game.competition]);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 106: {
                drawResults(g);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 109: {
                clearScreen(g);
                drawTitle(g, Strings.get(56));
                // Wins and losses are stacked from the panel's midpoint, one line plus a pixel
                // apart. In competition 0 a third line shows 8 minus wins minus losses; for
                // example, 3 wins and 2 losses leave 3.
                final int lineHeight = RaceScreen.bodyFont.lineHeight;
                final int winsY = RaceScreen.panelTop + (RaceScreen.panelHeight >> 1);
                RaceScreen.bodyFont.drawString(g, Strings.get(47) + Game.wins, 104, winsY, Graphics.TOP | Graphics.HCENTER);
                final int lossesY = winsY + (1 + lineHeight);
                RaceScreen.bodyFont.drawString(g, Strings.get(40) + Game.losses, 104, lossesY, Graphics.TOP | Graphics.HCENTER);
                if (Game.competition == 0) {
                    final int racesLeftY = lossesY + (1 + lineHeight);
                    final int racesLeft = 8 - Game.wins - Game.losses;
                    RaceScreen.bodyFont.drawString(g, Strings.get(46) + racesLeft, 104, racesLeftY, Graphics.TOP | Graphics.HCENTER);
                }
                // The stage banner sits a quarter of the panel down, raised by one line, so the
                // opponent line that follows starts exactly at the quarter mark.
                final int stageY = RaceScreen.panelTop + (RaceScreen.panelHeight >> 2) - lineHeight;
                g.setClip(0, 0, 208, 208);
                g.setColor(13847842);
                g.fillRect(0, stageY, 208, lineHeight);
                RaceScreen.highlightFont.drawString(g, Game.competitionNames[Game.competition], 104, stageY + 1, Graphics.TOP | Graphics.HCENTER);
                final int opponentY = stageY + lineHeight;
                final int opponentTeam = Game.selectedTeams[1];
                final String opponentLine = "vs " + Game.teamNames[opponentTeam];
                RaceScreen.bodyFont.drawString(g, opponentLine, 104, opponentY, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Strings.get(45), Strings.softkeyBack);
                break;
            }
            case 113: {
                clearScreen(g);
                drawTitle(g, Strings.get(58));
                final int lineHeight = RaceScreen.bodyFont.lineHeight;
                // Rows are one small-font line plus two pixels. The block height counts the
                // heading, a 20-pixel gap, four rows and a 12-pixel gap, and it is centred in the
                // space between panelTop and panelBottom.
                final int rowHeight = RaceScreen.smallFontHeight + 1 + 1;
                final int totalHeight = 20 + lineHeight + 4 * rowHeight + 12;
                final int panelSpace = panelBottom - panelTop;
                final int titleY = panelTop + (panelSpace - totalHeight >> 1);
                RaceScreen.bodyFont.drawString(g, Strings.get(83), 104, titleY, Graphics.TOP | Graphics.HCENTER);
                int rowY = titleY + (lineHeight + 20);
                // The loop draws ranking.length + 1 rows. Row 0 is always team 11 and later rows
                // read Game.ranking shifted by one, except that row 1 in competition 3 and row 2
                // in competition 2 show the player's team instead.
                for (int i = 0; i <= Game.ranking.length; ++i) {
                    int team = (i == 0) ? 11 : Game.ranking[i - 1];
                    if ((i == 1 && Game.competition == 3) || (i == 2 && Game.competition == 2)) {
                        team = Game.playerTeam;
                    }
                    drawSmallText(g, (i + 1) + ". ", 30, rowY + 1, Graphics.TOP | Graphics.RIGHT);
                    drawSmallText(g, Game.teamNames[team], 30, rowY + 1, Graphics.TOP | Graphics.LEFT);
                    rowY += rowHeight;
                }
                // The player's own rank is repeated in a filled row 12 pixels below the list.
                rowY += 12;
                g.setClip(0, rowY, 208, rowHeight);
                g.setColor(15765789);
                g.fillRect(0, rowY, 208, rowHeight);
                final int team = Game.playerTeam;
                drawSmallText(g, Game.playerRank + ". ", 30, rowY + 1, Graphics.TOP | Graphics.RIGHT);
                drawSmallText(g, Game.teamNames[team], 30, rowY + 1, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 114: {
                clearScreen(g);
                drawTitle(g, Strings.get(60));
                drawScrollingText(g, Strings.get(75));
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 115: {
                final CircularSelector menu = Game.currentMenu();
                clearScreen(g);
                drawTitle(g, menu.title);
                drawMenu(g, menu);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 116: {
                clearScreen(g);
                drawTitle(g, Strings.get(57));
                g.setClip(0, 0, 208, 208);
                final int lineHeight = RaceScreen.bodyFont.lineHeight;
                final int vsY = panelTop + (panelHeight - lineHeight >> 1);
                final int teamOffset = panelHeight >> 2;
                RaceScreen.bodyFont.drawString(g, "VS", 104, vsY, Graphics.TOP | Graphics.HCENTER);
                final int[] teams = Game.selectedTeams;
                RaceScreen.bodyFont.drawString(g, Game.teamNames[teams[0]], 104, vsY - teamOffset, Graphics.TOP | Graphics.HCENTER);
                RaceScreen.bodyFont.drawString(g, Game.teamNames[teams[1]], 104, vsY + teamOffset, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 112: {
                clearScreen(g);
                drawTitle(g, Strings.get(58));
                final int textTop = drawWrapped(g, Strings.get(78));
                // The highlight bar is centred between panelTop and the top returned by
                // drawWrapped. For example, panelTop 70, text top 110 and a 14-pixel bar give barY
                // = 70 + 20 - 7 = 83.
                final int barHeight = RaceScreen.highlightFont.lineHeight + 2;
                final int barY = RaceScreen.panelTop + (textTop - RaceScreen.panelTop >> 1) - (barHeight >> 1);
                g.setClip(0, 0, 208, 208);
                g.setColor(15765789);
                g.fillRect(0, barY, 208, barHeight);
                RaceScreen.highlightFont.drawString(g, Strings.get(77), 104, barY + 1, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Strings.softkeyConfirm, null);
                break;
            }
            case 107: {
                final CircularSelector menu = Game.currentMenu();
                clearScreen(g);
                drawTitle(g, menu.title);
                final int quarterHeight = panelHeight >> 2;
                final int selectorY = panelTop + quarterHeight;
                drawMenuSelector(g, menu, selectorY);
                final int selected = menu.index;
                // The flag sheet holds ten equal rows. Clipping to one row and shifting the image
                // up by flagRows[selected] rows shows only that team's flag, centred horizontally
                // 18 pixels below the selector.
                final int w = flagsImage.getWidth();
                final int h = flagsImage.getHeight() / 10;
                final int fy = flagRows[selected] * h;
                final int dx = 208 - w >> 1;
                final int dy = selectorY + 18;
                g.setClip(0, dy, 208, h);
                g.drawImage(flagsImage, dx, dy - fy, Graphics.TOP | Graphics.LEFT);
                // Entry 11 is shown with locked text 39 until Game.bonusUnlocked is set.
                if (selected == 11 && !Game.bonusUnlocked) {
                    RaceScreen.bodyFont.drawString(g, Strings.get(39), 104, selectorY + 65, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, Strings.softkeyConfirm, Strings.softkeyBack);
                break;
            }
            case 101: {
                final CircularSelector menu = Game.currentMenu();
                clearScreen(g);
                drawTitle(g, menu.title);
                drawMenuSelector(g, menu, panelTop + panelHeight / 5);
                final int i = menu.index;
                // Entries beyond Game.unlockedLevel get the locked text at the panel's midpoint.
                if (i > Game.unlockedLevel) {
                    final int lockedY = panelTop + panelHeight / 2;
                    RaceScreen.bodyFont.drawString(g, Strings.get(39), 104, lockedY, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, Strings.softkeyConfirm, Strings.softkeyBack);
                break;
            }
            case 118: {
                final CircularSelector menu = Game.currentMenu();
                clearScreen(g);
                drawTitle(g, menu.title);
                drawMenuSelector(g, menu, panelTop + panelHeight / 5);
                final int level = menu.index;
                final int countActive = menu.countActive();
                drawDifficulty(g, level, countActive);
                drawSoftKeys(g, Strings.softkeyConfirm, Strings.softkeyBack);
                // In game mode 1, a level above the target for the current Game.level is marked
                // locked at four fifths of the panel height.
                if (Game.gameMode == 1 && level > Game.levelTargets[Game.level]) {
                    final int lockedY = panelTop + 4 * panelHeight / 5;
                    RaceScreen.bodyFont.drawString(g, Strings.get(39), 104, lockedY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
            case 104: {
                // During race loading, unloadCore nulls headerImage together with backgroundImage.
                // Once they are gone the background is skipped and only the text box and progress
                // bar are drawn.
                if (RaceScreen.headerImage != null) {
                    clearScreen(g);
                }
                drawScrollingText(g, Strings.get(69));
                // The game's loading progress and the step's progress are averaged into a 0 to 100
                // value for the bar.
                final int y = stepProgress + Game.loadingProgress() >> 1;
                drawProgressBar(g, 21, 176, 166, 16, 100, y);
                break;
            }
        }
    }

    /**
     * difficultyImage holds two frames side by side, and each of count icons is clipped to one
     * frame. Icons up to and including selected show the right-hand frame and later ones the left.
     * The row is centred: count 3 with 20-pixel frames starts at x 74, and selected 1 shows right,
     * right, left.
     */
    private static void drawDifficulty(final Graphics g, final int selected, final int count) {
        final int y = panelTop + (panelHeight >> 1);
        final int hx = difficultyImage.getWidth() >> 1;
        final int frameH = difficultyImage.getHeight();
        int dx = 208 - count * hx >> 1;
        for (int i = 0; i < count; ++i) {
            final int j = (selected < i) ? dx : (dx - hx);
            g.setClip(dx, y, hx, frameH);
            g.drawImage(difficultyImage, j, y, Graphics.TOP | Graphics.LEFT);
            dx += hx;
        }
        RaceScreen.bodyFont.drawString(g, Strings.get(26), 104, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Lists lap times for both boats in columns centred on x 65 and 142, one row per lap up to the
     * shorter lap list, then a totals row from totalTimeA and totalTimeB, which loadPhase(106)
     * must have created. The block height counts the names line, each row with its 2-pixel gap and
     * the totals row, and is centred in the panel space.
     */
    private static void drawResults(final Graphics g) {
        clearScreen(g);
        drawTitle(g, Strings.get(58));
        final int lineHeight = RaceScreen.bodyFont.lineHeight;
        final int rowHeight = RaceScreen.inGameFont.lineHeight + 4;
        final Boat[] boats = Game.boats();
        final Boat player = boats[0];
        final Boat opponent = boats[1];
        final Stopwatch[] lapTimes = player.lapTimes;
        final Stopwatch[] opponentLapTimes = opponent.lapTimes;
        final int lines = (lapTimes.length > opponentLapTimes.length) ? opponentLapTimes.length : lapTimes.length;
        final int totalHeight = lineHeight + 5 + (lines - 1) * 2 + (lines + 1) * rowHeight + 2;
        g.setClip(0, 0, 208, 208);
        final int panelSpace = panelBottom - panelTop;
        final int namesY = panelTop + (panelSpace - totalHeight >> 1);
        RaceScreen.bodyFont.drawString(g, Game.teamNames[Game.selectedTeams[0]], 65, namesY, Graphics.TOP | Graphics.HCENTER);
        RaceScreen.bodyFont.drawString(g, Game.teamNames[Game.selectedTeams[1]], 142, namesY, Graphics.TOP | Graphics.HCENTER);
        int rowY = namesY + (lineHeight + 5);
        final int x1 = 65;
        final Stopwatch firstLap = lapTimes[0];
        firstLap.format(14);
        // Each column's left edge is set from half the width of its first lap text, formatted with
        // the same code 14 used for every row. Later rows and the total share that edge whatever
        // their own width.
        final int dx = x1 - (firstLap.measureWidth(RaceScreen.blackFont) >> 1);
        final int x2 = 142;
        final Stopwatch opponentFirstLap = opponentLapTimes[0];
        opponentFirstLap.format(14);
        final int dx2 = x2 - (opponentFirstLap.measureWidth(RaceScreen.blackFont) >> 1);
        for (int i = 0; i < lines; ++i) {
            g.setClip(0, 0, 208, 208);
            final int y = rowY + 2;
            g.setColor(((i & 0x1) == 0x0) ? 16431634 : 11646364);
            g.fillRect(0, rowY, 208, rowHeight);
            g.drawImage(RaceScreen.rowBackground, dx >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
            // The lap number is the character '0' plus the lap count, drawn over rowBackground at
            // half the first column's left edge.
            RaceScreen.charBuffer[0] = (char)('0' + (i + 1));
            RaceScreen.inGameFont.drawChars(g, RaceScreen.charBuffer, (dx >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            RaceScreen.blackFont.drawChars(g, lapTimes[i].format(14), dx, y, Graphics.TOP | Graphics.LEFT);
            RaceScreen.blackFont.drawChars(g, opponentLapTimes[i].format(14), dx2, y, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight + 2;
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(15294005);
        g.fillRect(0, rowY, 208, rowHeight);
        final int totalY = rowY + 2;
        RaceScreen.inGameFont.drawChars(g, RaceScreen.totalTimeA.format(14), dx, totalY, Graphics.TOP | Graphics.LEFT);
        RaceScreen.inGameFont.drawChars(g, RaceScreen.totalTimeB.format(14), dx2, totalY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the race frame back to front, so later layers cover earlier ones. Boats and buoys are
     * updated with the main camera before their draw calls that take no camera, so those draws
     * rely on the state update stores.
     */
    private static void drawRaceScene(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        final Camera cam = Game.camera();
        final Boat[] b = Game.boats();
        final Buoy[] bs = Game.buoys();
        final Boat playerBoat = b[0];
        final Buoy focused = playerBoat.targetBuoy;
        drawMap(g, cam);
        final int n = b.length;
        for (int i = 0; b != null && i < n; ++i) {
            b[i].update(cam);
            b[i].drawWake(g, cam);
        }
        for (int j = 0; bs != null && j < bs.length; ++j) {
            bs[j].update(cam);
            if (bs[j].visible) {
                bs[j].draw(g);
            }
        }
        Boat watchOpponent = null;
        if (n > 1) {
            watchOpponent = Game.opponentToWatch();
        }
        if (watchOpponent != null) {
            watchOpponent.drawMarker(g, cam, 208, 208);
        }
        // With a target buoy set, only that buoy and any buoy paired with it get a guide, drawn
        // with the last flag true. Without a target, every visible buoy of type 0 to 3 gets one,
        // and types 7 and 8 never do. highDetail is false only in game mode 1 below level 3.
        for (int i2 = 0; bs != null && i2 < bs.length; ++i2) {
            final Buoy bb = bs[i2];
            if (bb.visible && bb.type != 7 && bb.type != 8) {
                final boolean highDetail = Game.gameMode != 1 || Game.level >= 3;
                if (focused != null) {
                    if (bb == focused || bb.pairedBuoy == focused) {
                        bb.drawGuide(g, cam, false, highDetail, true);
                    }
                }
                else if (bb.type == 0 || bb.type == 1 || bb.type == 2 || bb.type == 3) {
                    bb.drawGuide(g, cam, false, highDetail, false);
                }
            }
        }
        for (int i3 = 0; bs != null && i3 < bs.length; ++i3) {
            if (bs[i3].visible) {
                bs[i3].drawLabel(g);
            }
        }
        if (focused != null && Game.gameMode == 1) {
            focused.drawFocus(g);
            g.setClip(0, 0, 208, 208);
        }
        for (int i2 = 0; b != null && i2 < n; ++i2) {
            b[i2].draw(g, cam);
        }
        for (int i2 = 0; b != null && i2 < n; ++i2) {
            b[i2].drawEffects(g);
        }
        // At most one collision mark is drawn per frame, and the player's boat takes priority when
        // both are colliding.
        if (n > 1) {
            if (b[0].colliding) {
                b[0].drawCollision(g, b[1], true);
            }
            else if (b[1].colliding) {
                b[1].drawCollision(g, b[0], false);
            }
            g.setClip(0, 0, 208, 208);
        }
        drawCompass(g, Game.gameMode != 1);
        drawHud(g, b);
        if (Game.gameMode != 1 && Game.showBoatNames() && n > 1) {
            drawNames(g, b);
        }
        // The minimap stays last because it re-runs each buoy's update with the minimap camera.
        drawMinimap(g, b, bs, Game.minimapCamera());
    }

    private static void drawMap(final Graphics g, final Camera c) {
        drawTiledImage(g, RaceScreen.mapImage, RaceScreen.scrollX, RaceScreen.scrollY, c);
    }

    /**
     * Tiles the image across the screen so it scrolls with the camera. The anchor is converted to
     * screen space, reduced modulo the tile size and moved by -104, then pulled back one tile if
     * still positive, so the first tile starts at or before 0. For a 64-pixel tile at screen x
     * 300: 300 % 64 = 44 and 44 - 104 = -60, so tiles start at -60, 4, 68, 132 and 196.
     */
    private static void drawTiledImage(final Graphics g, final Image image, final int x, final int y, final Camera c) {
        final int iw = image.getWidth();
        final int ih = image.getHeight();
        RaceScreen.tempPoint[0] = x;
        RaceScreen.tempPoint[1] = y;
        c.worldToScreen(RaceScreen.tempPoint, RaceScreen.tempPoint);
        int ox = RaceScreen.tempPoint[0] % image.getWidth() - 104;
        int oy = RaceScreen.tempPoint[1] % image.getHeight() - 104;
        if (ox > 0) {
            ox -= image.getWidth();
        }
        if (oy > 0) {
            oy -= image.getHeight();
        }
        for (int i = ox; i < 208; i += iw) {
            for (int j = oy; j < 208; j += ih) {
                g.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws grid lines inside a viewport at (vx, vy) of the camera's size, one pass per level.
     * Each pass scales the level spacing to pixels and snaps the first line to a multiple of the
     * spacing at the camera's top-left world point. It then steps x and y together until both pass
     * the viewport's far edge.
     */
    private static void drawGrid(final Graphics g, final Camera c, final int vx, final int vy, final int minLevel, int maxLevel) {
        // Both level bounds are clamped into the gridSpacings range, and minLevel is capped at
        // maxLevel.
        if (maxLevel > RaceScreen.gridSpacings.length - 1) {
            maxLevel = RaceScreen.gridSpacings.length - 1;
        }
        else if (maxLevel < 0) {
            maxLevel = 0;
        }
        final int minLevel2;
        if (minLevel > maxLevel) {
            minLevel2 = maxLevel;
        }
        else if (minLevel < 0) {
            minLevel2 = 0;
        }
        else {
            minLevel2 = minLevel;
        }
        final int width = c.width;
        final int height = c.height;
        RaceScreen.tempPoint[0] = 0;
        RaceScreen.tempPoint[1] = 0;
        c.screenToWorld(RaceScreen.tempPoint, RaceScreen.tempPoint);
        final int wx = RaceScreen.tempPoint[0];
        final int wy = RaceScreen.tempPoint[1];
        final int x2 = vx + width - 1;
        final int y2 = vy + height - 1;
        for (int level = minLevel2; level <= maxLevel; ++level) {
            final boolean isLower = level < maxLevel;
            final int color = RaceScreen.gridColors[level];
            final int step = RaceScreen.gridSpacings[level];
            final int nextStep = isLower ? RaceScreen.gridSpacings[level + 1] : step;
            RaceScreen.tempPoint[0] = step;
            RaceScreen.tempPoint[1] = step;
            c.scaleVector(RaceScreen.tempPoint, RaceScreen.tempPoint);
            final int dX = RaceScreen.tempPoint[0];
            final int dY = RaceScreen.tempPoint[1];
            int x3 = wx - wx % step;
            int y3 = wy - wy % step;
            RaceScreen.tempPoint[0] = x3;
            RaceScreen.tempPoint[1] = y3;
            c.worldToScreen(RaceScreen.tempPoint, RaceScreen.tempPoint);
            int dx = vx + RaceScreen.tempPoint[0];
            int dy = vy + RaceScreen.tempPoint[1];
            // A level is skipped when its spacing is under 2 pixels on both axes, which keeps
            // dense grids from flooding the viewport.
            if (dX >= 2 || dY >= 2) {
                while (dx <= x2 || dy <= y2) {
                    // A line that also lies on the next coarser spacing is left for that level's
                    // pass. For example, with spacings 1600 and 8000, world x 8000 is drawn only
                    // in the 8000 colour.
                    final boolean onLower = isLower && x3 % nextStep == 0;
                    if (!onLower && dx >= vx && dx <= x2) {
                        g.setColor(color);
                        g.fillRect(dx, vy, 1, height);
                    }
                    final boolean onLower2 = isLower && y3 % nextStep == 0;
                    if (!onLower2 && dy >= vy && dy <= y2) {
                        g.setColor(color);
                        g.fillRect(vx, dy, width, 1);
                    }
                    x3 += step;
                    y3 += step;
                    dx += dX;
                    dy += dY;
                }
            }
        }
    }

    /**
     * Draws the wind arrow, coloured by how well the player's heading suits the leg, and also the
     * wind speed when numericHeading is set.
     */
    private static void drawCompass(final Graphics g, final boolean numericHeading) {
        final int wind = Game.windDirection();
        if (wind != RaceScreen.lastWindDirection) {
            // The compass is rebuilt only when the wind turns, since compassPoints holds the
            // rotated shape between frames.
            updateCompass(RaceScreen.lastWindDirection = wind);
        }
        final Boat[] players = Game.boats();
        final Boat playerBoat = players[0];
        // Shifting by 14 turns wind and heading into whole degrees, and their difference is folded
        // into 0 to 180. For example, 350 and 10 give 340, which folds to 20.
        int w = (wind >> 14) - (playerBoat.heading >> 14);
        w %= 360;
        if (w < 0) {
            w = -w;
        }
        if (w > 180) {
            w = 360 - w;
        }
        // Even legs count as upwind, unless a target buoy exists. Then the leg is upwind when the
        // vector from the buoy to the boat points against the wind, that is, when its dot product
        // with the wind vector is negative.
        boolean upWind = (playerBoat.leg & 0x1) == 0x0;
        final Buoy focused = playerBoat.targetBuoy;
        if (focused != null) {
            final int[] windVector = Game.windVector();
            final int[] boatCenter = playerBoat.center();
            final int[] focusCenter = focused.center();
            final int cX = boatCenter[0] - focusCenter[0];
            final int cY = boatCenter[1] - focusCenter[1];
            upWind = ((cX * windVector[0] + cY * windVector[1]) < 0);
        }
        int red = 0;
        // Upwind, red is 0 at 25 degrees and reaches 255 at 90 or more; w = 0 gives 98. Downwind,
        // red is 0 at 135 and reaches 255 at 90 or 180; w = 157 gives 22 × 255 / 45 = 124.
        if (upWind) {
            if (w > 90) {
                w = 90;
            }
            red = 25 - w;
            if (red < 0) {
                red = -red;
            }
            red = red * 255 / 65;
        }
        else {
            if (w < 90) {
                w = 90;
            }
            red = 135 - w;
            if (red < 0) {
                red = -red;
            }
            red = red * 255 / 45;
        }
        // red grows and green fades as the sailing angle gets worse
        g.setColor(red << 16 | 255 - red << 8);
        // Three triangles fill the arrow: two cover the shaft between points 0, 1, 2 and 6, and
        // the third covers the head between points 3, 4 and 5. The loop below outlines all seven
        // points as a closed polygon.
        g.fillTriangle(RaceScreen.compassPoints[0], RaceScreen.compassPoints[1], RaceScreen.compassPoints[2], RaceScreen.compassPoints[3], RaceScreen.compassPoints[12], RaceScreen.compassPoints[13]);
        g.fillTriangle(RaceScreen.compassPoints[2], RaceScreen.compassPoints[3], RaceScreen.compassPoints[4], RaceScreen.compassPoints[5], RaceScreen.compassPoints[12], RaceScreen.compassPoints[13]);
        g.fillTriangle(RaceScreen.compassPoints[10], RaceScreen.compassPoints[11], RaceScreen.compassPoints[6], RaceScreen.compassPoints[7], RaceScreen.compassPoints[8], RaceScreen.compassPoints[9]);
        g.setColor(10526975);
        final int total = RaceScreen.compassPoints.length >> 1;
        int i = 0;
        int ptr1 = 0;
        int ptr2 = 1;
        while (i < total) {
            final boolean last = i == total - 1;
            g.drawLine(RaceScreen.compassPoints[ptr1], RaceScreen.compassPoints[ptr2], RaceScreen.compassPoints[last ? 0 : (ptr1 + 2)], RaceScreen.compassPoints[last ? 1 : (ptr2 + 2)]);
            ++i;
            ptr1 += 2;
            ptr2 += 2;
        }
        if (numericHeading) {
            // Adding 512 before shifting by 10 rounds to the nearest whole knot; for example, 5632
            // becomes 6.
            final int h = Game.toKnots(Game.windSpeed()) + 512 >> 10;
            if (h != RaceScreen.lastWindKnots) {
                RaceScreen.lastWindKnots = h;
                formatKnots(h, RaceScreen.windSpeedChars);
            }
            RaceScreen.inGameFont.drawChars(g, RaceScreen.windSpeedChars, 104, 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Rotates the arrow by direction with Game.rotatePoints, then maps each point to the screen. x
     * is divided by 32 and centred on 104; y is divided by 32 and flipped about 31, because screen
     * y grows downward. Before rotation, (384, 0) becomes (116, 31).
     */
    private static void updateCompass(final int direction) {
        Game.rotatePoints(direction, RaceScreen.compassVectors, RaceScreen.compassPoints);
        int ptr1 = 0;
        int ptr2 = 1;
        while (ptr2 < RaceScreen.compassPoints.length) {
            RaceScreen.compassPoints[ptr1] = 104 + (RaceScreen.compassPoints[ptr1] >> 5);
            RaceScreen.compassPoints[ptr2] = 31 - (RaceScreen.compassPoints[ptr2] >> 5);
            ptr1 += 2;
            ptr2 += 2;
        }
    }

    /**
     * Draws the player-side HUD over the race view. The speed text is reformatted only when the
     * rounded knots change.
     */
    private static void drawHud(final Graphics g, final Boat[] boats) {
        g.setClip(0, 0, 208, 208);
        final Boat playerBoat = boats[0];
        drawTurnIndicator(g, playerBoat);
        drawHelm(g, playerBoat);
        drawCountdown(g);
        drawRaceStatus(g, playerBoat);
        final int knots = Game.toKnots(playerBoat.speed()) + 512 >> 10;
        if (knots != RaceScreen.lastSpeedKnots) {
            RaceScreen.lastSpeedKnots = knots;
            formatKnots(knots, RaceScreen.speedChars);
        }
        g.setColor(16769184);
        RaceScreen.inGameFont.drawChars(g, RaceScreen.speedChars, 13, 196, Graphics.TOP | Graphics.LEFT);
        if (boats.length > 1) {
            // Penalty banners sit 6 pixels below the team labels: the player's at x 6, and the
            // opponent's right-aligned 6 pixels from the right edge.
            final int wy = RaceScreen.teamLabelImages[0].getHeight() + 6;
            g.setClip(0, 0, 208, 208);
            if (boats[0].penalty) {
                drawBanner(g, 6, wy);
            }
            if (boats[1].penalty) {
                drawBanner(g, 208 - 6 - RaceScreen.faultImage.getWidth(), wy);
            }
        }
    }

    /**
     * Draws the time banner along the bottom edge, then the race time at x 150: red font while the
     * time is negative, black otherwise. The player's time gap is drawn at x 78 when one exists.
     */
    private static void drawRaceStatus(final Graphics g, final Boat b) {
        g.setClip(0, 0, 208, 208);
        g.drawImage(RaceScreen.timeBannerImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        final int wy = 196;
        final Stopwatch time = Game.raceTime();
        if (time.value < 0) {
            RaceScreen.redFont.drawChars(g, time.format(14), 150, wy, Graphics.TOP | Graphics.LEFT);
        }
        else {
            RaceScreen.blackFont.drawChars(g, time.format(14), 150, wy, Graphics.TOP | Graphics.LEFT);
        }
        final Stopwatch gap = b.timeGap;
        if (gap != null) {
            RaceScreen.blackFont.drawChars(g, gap.format(14), 78, wy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The box shows only in game mode 1 with a countdown. Game.timerState picks the box colour and
     * one of three equal frames of chronoImage, shifted left by that many frames under a one-frame
     * clip.
     */
    private static void drawCountdown(final Graphics g) {
        if (Game.gameMode != 1) {
            return;
        }
        final Stopwatch countdown = Game.countdown();
        if (countdown == null) {
            return;
        }
        final int wx = 168;
        final int wy = 5;
        final int availW = 37;
        final int availH = 11;
        g.setColor(0);
        g.drawRect(wx, wy, availW, availH);
        g.setColor(RaceScreen.timerColors[Game.timerState]);
        g.fillRect(wx + 1, wy + 1, availW - 1, availH - 1);
        final boolean warning = Game.timerState == 2 && Game.timeLeft <= 300;
        final int barUnit = RaceScreen.chronoImage.getWidth() / 3;
        final int offset = barUnit * Game.timerState;
        g.setClip(157, wy, barUnit, RaceScreen.chronoImage.getHeight());
        g.drawImage(RaceScreen.chronoImage, 157 - offset, wy, Graphics.TOP | Graphics.LEFT);
        // In timer state 2 with 300 or less left, a small block in the box colour is painted over
        // the clipped icon.
        if (warning) {
            g.fillRect(161, 7, 9, 8);
        }
        final int format = RaceScreen.countdownFormats[Game.timerFormat];
        RaceScreen.blackFont.drawChars(g, countdown.format(format), wx + 3, wy + 2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBanner(final Graphics g, final int wx, final int wy) {
        g.drawImage(RaceScreen.faultImage, wx, wy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a helm wheel at the bottom right, just above the time banner: five spokes of radius 32
     * and a rim dot that turns with the helm angle. Game.cos and Game.sin are scaled back by 14
     * bits after multiplying by the radius. At neutral the offset is 0, so spokes point at 36,
     * 108, 180, 252 and 324 degrees and the dot sits 32 pixels right of centre; a helm 10 degrees
     * past neutral gives an offset of 16.
     */
    private static void drawHelm(final Graphics g, final Boat boat) {
        g.setClip(0, 0, 208, 208);
        g.setColor(11579568);
        final int helmWidth = RaceScreen.helmImage.getWidth();
        final int h = RaceScreen.timeBannerImage.getHeight();
        final int cX = 208 - 4 - (helmWidth >> 1);
        final int cY = 208 - h;
        final int neutral = 180 * Game.DEG;
        final int helm = boat.helmAngle;
        // The helm angle is measured from a neutral of 180° and stretched by 1.6 for display.
        final int helmOffset = (helm - neutral) * 160 / 100;
        // The five tick marks start 36° past the helm offset and are 72° apart.
        int tickAngle = helmOffset + 36 * Game.DEG;
        final int tickStep = 72 * Game.DEG;
        int i = 0;
        for (; i < 5; ++i, tickAngle += tickStep) {
            final int x2 = cX + (32 * Game.cos(tickAngle) >> 14);
            final int y2 = cY - (32 * Game.sin(tickAngle) >> 14);
            drawSegment(g, cX, cY, x2, y2);
        }
        g.drawImage(RaceScreen.helmImage, cX, cY, Graphics.BOTTOM | Graphics.HCENTER);
        final int x3 = cX + (32 * Game.cos(helmOffset) >> 14);
        final int y3 = cY - (32 * Game.sin(helmOffset) >> 14);
        g.drawImage(RaceScreen.helmDotImage, x3, y3, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Points from the player's boat toward the target buoy, or toward the midpoint of it and its
     * paired buoy. The marker is placed 13 pixels from (104, 171) at the sector's angle, with
     * sector 0 straight above the centre. The matching frame of the eight-frame buoyArrowsImage is
     * drawn under a one-frame clip.
     */
    private static void drawTurnIndicator(final Graphics g, final Boat b) {
        final Buoy focused = b.targetBuoy;
        if (focused == null) {
            return;
        }
        final int[] boatCenter = b.center();
        int[] focusCenter = focused.center();
        final Buoy next = focused.pairedBuoy;
        if (next != null) {
            final int[] nextCenter = next.center();
            focusCenter[0] = focusCenter[0] + nextCenter[0] >> 1;
            focusCenter[1] = focusCenter[1] + nextCenter[1] >> 1;
        }
        final int offsetX = focusCenter[0] - boatCenter[0];
        final int offsetY = focusCenter[1] - boatCenter[1];
        final int ns = sector(offsetX, offsetY, 8);
        // 360 × ns shifted by 14 and divided by 8 gives ns × 45 degrees in the same shifted form;
        // for example, sector 2 gives 90 degrees and places the marker right of centre.
        final int fullAngle = 360 * ns << 14;
        final int angle = fullAngle / 8;
        final int r = 13;
        final int cy = 171;
        final int cx = 104;
        final int dx = cx + (Game.sin(angle) * r >> 14);
        final int dy = cy - (Game.cos(angle) * r >> 14);
        g.drawImage(RaceScreen.nextBuoyImage, dx - (RaceScreen.nextBuoyImage.getWidth() + 1 >> 1), dy - (RaceScreen.nextBuoyImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        final int imgW = RaceScreen.buoyArrowsImage.getWidth() / 8;
        final int imgH = RaceScreen.buoyArrowsImage.getHeight();
        final int sx = cx - (imgW >> 1);
        final int sy = cy - (imgH >> 1);
        final int fx = ns * imgW;
        g.setClip(sx, sy, imgW, imgH);
        g.drawImage(RaceScreen.buoyArrowsImage, sx - fx, sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws both team labels at the top corners, with rank text in small boxes at the outer edges:
     * the opponent's at x 201 in the black font and the player's at x 2 in the in-game font.
     */
    private static void drawNames(final Graphics g, final Boat[] b) {
        g.setClip(0, 0, 208, 208);
        g.drawImage(RaceScreen.rankingCornersImage, 66, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(RaceScreen.rankingCornersImage, 142, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(RaceScreen.teamLabelImages[0], 10, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(RaceScreen.teamLabelImages[1], 198, 0, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16711680);
        g.fillRect(0, 0, 9, 14);
        g.setColor(16776960);
        g.fillRect(208 - 9, 0, 9, 14);
        final int wy = 3;
        RaceScreen.blackFont.drawString(g, RaceScreen.rankTexts[b[1].rank], 201, wy, Graphics.TOP | Graphics.LEFT);
        RaceScreen.inGameFont.drawString(g, RaceScreen.rankTexts[b[0].rank], 3 - 1, wy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the 52-pixel minimap at (4, 135): corner squares, a border, an inner area inset by 3
     * pixels, the level-1 grid, 3-pixel dots for the boats (the player's in its own colour) and
     * buoy icons. Only the target buoy and its paired buoy get a route guide.
     */
    private static void drawMinimap(final Graphics g, final Boat[] b, final Buoy[] bs, final Camera c) {
        final int wx = 4;
        final int wy = 135;
        final int availW = 52;
        final int availH = 52;
        g.setColor(16777215);
        g.setClip(wx + 2, wy + 2, availW - 4, availH - 4);
        g.setClip(wx, wy, availW, availH);
        g.fillRect(wx, wy, 8, 8);
        g.fillRect(wx, wy + availH - 8, 8, 8);
        g.fillRect(wx + availW - 8, wy + availH - 8, 8, 8);
        g.fillRect(wx + availW - 8, wy, 8, 8);
        g.setColor(16777215);
        g.fillRect(wx + 2, wy + 2, availW - 4, availH - 4);
        g.setColor(94975);
        g.setClip(wx + 3, wy + 3, availW - 6, availH - 6);
        g.fillRect(wx + 3, wy + 3, availW - 6, availH - 6);
        drawGrid(g, c, wx + 3, wy + 3, 1, 1);
        final Boat playerBoat = b[0];
        for (int i = 0; i < b.length; ++i) {
            c.worldToScreen(b[i].center(), RaceScreen.tempPoint);
            g.setColor((b[i] == playerBoat) ? 16773168 : 16724016);
            g.fillRect(wx + 3 + RaceScreen.tempPoint[0] - 1, wy + 3 + RaceScreen.tempPoint[1] - 1, 3, 3);
        }
        for (int j = 0; j < bs.length; ++j) {
            final Buoy bb = bs[j];
            final Buoy focused = playerBoat.targetBuoy;
            final boolean isPath = focused != null && (bb == focused || bb.pairedBuoy == focused);
            bb.update(c);
            if (isPath) {
                bb.drawGuide(g, c, true, Game.gameMode != 1, false);
            }
            bb.drawMinimapIcon(g, isPath);
        }
    }

    /**
     * The extra line is offset across the main direction: a shallow line gets a copy one pixel
     * lower, and a steep one a copy one pixel to the right.
     */
    private static void drawSegment(final Graphics g, final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
        int dxAbs = x2 - x1;
        if (dxAbs < 0) {
            dxAbs = -dxAbs;
        }
        int dyAbs = y2 - y1;
        if (dyAbs < 0) {
            dyAbs = -dyAbs;
        }
        // second line makes the segment two pixels thick
        if (dxAbs > dyAbs) {
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
        else {
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
        }
    }

    /**
     * Draws a trail as separate segments whose colour fades with age. Points are stored three ints
     * per segment, and the first two are x and y. Only segments with a positive age and both ends
     * inside the 208-pixel screen are drawn.
     */
    public static void drawTrail(final Graphics g, final Trail trail, final Camera cam, final int nonTrailC, final int trailC) {
        if (trail.hidden) {
            return;
        }
        final int[] ends = trail.endPoints;
        final int[] starts = trail.startPoints;
        final int[] ages = trail.ages;
        final int max = trail.maxAge;
        final int count = ends.length / 3;
        int j = 0;
        int ptr1 = 0;
        int ptr2 = 1;
        while (j < count) {
            final int w = ages[j];
            if (w > 0) {
                RaceScreen.segmentPoints[0] = starts[ptr1];
                RaceScreen.segmentPoints[1] = starts[ptr2];
                RaceScreen.segmentPoints[2] = ends[ptr1];
                RaceScreen.segmentPoints[3] = ends[ptr2];
                cam.worldToScreen(RaceScreen.segmentPoints, RaceScreen.segmentPoints);
                final int x1 = RaceScreen.segmentPoints[0];
                final int y1 = RaceScreen.segmentPoints[1];
                final int x2 = RaceScreen.segmentPoints[2];
                final int y2 = RaceScreen.segmentPoints[3];
                if (x1 >= 0 && x1 < 208 && y1 >= 0 && y1 < 208 && x2 >= 0 && x2 < 208 && y2 >= 0 && y2 < 208) {
                    // weight runs from 0 to 256 as age over maxAge. Weight 0 gives trailC and 256
                    // gives nonTrailC; for example, age 30 of 60 gives 128, halfway between them.
                    // Ages at or above maxAge use 256.
                    int weight = 256;
                    if (w < max) {
                        weight = (w << 8) / max;
                    }
                    // blend red/blue and green channels separately
                    final int rb1 = trailC & 0xFF00FF;
                    final int g1 = trailC & 0xFF00;
                    final int rb2 = nonTrailC & 0xFF00FF;
                    final int g2 = nonTrailC & 0xFF00;
                    final int rb3 = rb1 + (weight * (rb2 - rb1) >>> 8) & 0xFF00FF;
                    final int g3 = g1 + (weight * (g2 - g1) >>> 8) & 0xFF00;
                    final int c = rb3 | g3;
                    g.setColor(c);
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            ++j;
            ptr1 += 3;
            ptr2 += 3;
        }
    }

    /**
     * Draws the pause menu as a panel 134 wide at x 35, centred vertically, with one spare row of
     * height as padding. The selected row uses its pre-rendered image from menuItemImages, because
     * highlightFont is discarded while the race loads; the other rows use bodyFont.
     */
    private static void drawInGameMenu(final Graphics g, final CircularSelector menu) {
        final String[] items = menu.labels;
        final int selected = menu.index;
        final int rowHeight = RaceScreen.bodyFont.lineHeight + 2;
        final int itemsHeight = (items.length + 1) * rowHeight;
        final int boxHeight = itemsHeight + 8;
        final int dy = 208 - boxHeight >> 1;
        int rowY = dy + 2 + 2 + (rowHeight >> 1);
        g.setClip(0, 0, 208, 208);
        drawPanel(g, 35, dy, 134, boxHeight);
        for (int i = 0; i < items.length; ++i, rowY += rowHeight) {
            final int y2 = rowY + 1;
            g.setClip(0, 0, 208, 208);
            if (i == selected) {
                g.setColor(15765789);
                g.fillRect(44, rowY, 122, rowHeight);
                g.drawImage(RaceScreen.menuItemImages[i], 50, y2, Graphics.TOP | Graphics.LEFT);
            }
            else {
                RaceScreen.bodyFont.drawStringClipped(g, items[i], 50, y2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Lays out list-menu rows from y 81 by each entry's state. States 1 and 2 draw a row,
     * highlighted in highlightFont when selected; state 8 adds half a row of space; any other
     * state takes no space.
     */
    public static void drawMenu(final Graphics g, final CircularSelector menu) {
        final String[] items = menu.labels;
        final byte[] states = menu.states;
        final int selected = menu.index;
        final int rowHeight = GameScreen.font.lineHeight + 2;
        int rowY = 81;
        final int size = (RaceScreen.menuFlagsImage != null) ? RaceScreen.menuFlagsImage.getWidth() : 0;
        for (int i = 0; i < items.length; ++i) {
            final int n = states[i];
            BitmapFont font = GameScreen.font;
            switch (n) {
                case 1:
                case 2: {
                    g.setClip(0, 0, 208, 208);
                    final int y = rowY + 1;
                    if (i == selected) {
                        font = RaceScreen.highlightFont;
                        g.setColor(15765789);
                        g.fillRect(54, rowY, 154, rowHeight);
                    }
                    int x2 = 60;
                    String s = items[i];
                    // an entry may start with "<flag index>," followed by the label
                    final int comma = s.indexOf(',');
                    // For a label such as "3,Name", the flag sheet is shifted up by 3 flag rows
                    // under a one-row clip at x 60, and the text starts right after the flag
                    // width.
                    if (comma >= 0) {
                        final int level = Integer.parseInt(s.substring(0, comma));
                        s = s.substring(comma + 1);
                        final int dy = rowY + (rowHeight - RaceScreen.flagHeight >> 1);
                        final int fy = RaceScreen.flagHeight * level;
                        g.setClip(60, dy, size, RaceScreen.flagHeight);
                        g.drawImage(RaceScreen.menuFlagsImage, 60, dy - fy, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 208, 208);
                        x2 = 60 + size;
                    }
                    font.drawString(g, s, x2, y, Graphics.TOP | Graphics.LEFT);
                    rowY += rowHeight;
                    break;
                }
                case 8: {
                    rowY += rowHeight >> 1;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws the selected label centred at wy between two arrows from the eight-frame arrowsImage.
     * The left arrow at x 27 shows frame 0, or frame 4 on the first entry; the right arrow ending
     * at x 181 shows frame 1, or frame 5 on the last entry.
     */
    private static void drawMenuSelector(final Graphics g, final CircularSelector menu, final int wy) {
        final String[] items = menu.labels;
        final int selected = menu.index;
        final int w = RaceScreen.arrowsImage.getWidth() >> 3;
        final int h = RaceScreen.arrowsImage.getHeight();
        final int dy = wy - (h >> 1);
        final int dx = 27;
        int previewX = dx;
        if (selected == 0) {
            previewX = 27 - 4 * w;
        }
        g.setClip(dx, dy, w, h);
        g.drawImage(RaceScreen.arrowsImage, previewX, dy, Graphics.TOP | Graphics.LEFT);
        final int dx2 = 181 - w;
        int previewX2 = dx2 - w;
        if (selected == items.length - 1) {
            previewX2 -= 4 * w;
        }
        g.setClip(dx2, dy, w, h);
        g.drawImage(RaceScreen.arrowsImage, previewX2, dy, Graphics.TOP | Graphics.LEFT);
        final int wy2 = wy - (RaceScreen.bodyFont.lineHeight >> 1);
        RaceScreen.bodyFont.drawString(g, items[selected], 104, wy2, Graphics.TOP | Graphics.HCENTER);
    }

    // Maps a direction vector to one of eight sectors; returns the fallback for a zero vector.
    private static int sector(final int dx, final int dy, final int fallback) {
        if (dx == 0 && dy == 0) {
            return fallback;
        }
        // Scaling dy by 1024 compares slopes without division. Below slope 424/1024 gives an axis
        // sector, above 2472/1024 the perpendicular axis, and between them a diagonal. Sectors 0,
        // 2, 4 and 6 are +x, +y, -x and -y; for dx 10 and dy 10, 4240 is not above 10240 but 24720
        // is, giving 1.
        final int scaledY = dy << 10;
        if (dx >= 0) {
            if (scaledY >= 0) {
                if (dx * 424 > scaledY) {
                    return 0;
                }
                if (dx * 2472 > scaledY) {
                    return 1;
                }
                return 2;
            }
            if (dx * 424 > -scaledY) {
                return 0;
            }
            if (dx * 2472 > -scaledY) {
                return 7;
            }
            return 6;
        }
        if (scaledY > 0) {
            if (dx * -424 > scaledY) {
                return 4;
            }
            if (dx * -2472 > scaledY) {
                return 3;
            }
            return 2;
        }
        if (dx * -424 > -scaledY) {
            return 4;
        }
        if (dx * -2472 > -scaledY) {
            return 5;
        }
        return 6;
    }

    /**
     * Draws the up arrow just above top and the down arrow at bottom, both centred on cx. Up uses
     * frame 7 when scrolling up is possible, otherwise frame 3; down uses frame 6, otherwise frame
     * 2.
     */
    private static void drawArrows(final Graphics g, final int cx, final int top, final int bottom, final boolean canScrollUp, final boolean canScrollDown) {
        final int w = RaceScreen.arrowsImage.getWidth() >> 3;
        final int h = RaceScreen.arrowsImage.getHeight();
        final int dx = cx - (w >> 1);
        final int wy = top - h;
        final int baseX = canScrollUp ? (dx - 7 * w) : (dx - 3 * w);
        final int dy = wy;
        g.setClip(dx, dy, w, h);
        g.drawImage(RaceScreen.arrowsImage, baseX, dy, Graphics.TOP | Graphics.LEFT);
        final int x2 = canScrollDown ? (dx - 6 * w) : (dx - 2 * w);
        g.setClip(dx, bottom, w, h);
        g.drawImage(RaceScreen.arrowsImage, x2, bottom, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills an outer rectangle, an inner one inset by the 2-pixel stroke, and a shadow strip 4
     * pixels wide along the right and bottom edges, offset by 4. The drawn area is w + 4 by h + 4.
     */
    private static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
        final int stroke = 2;
        final int shadow = 4;
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
        g.setColor(8700910);
        g.fillRect(x + stroke, y + stroke, w - (stroke << 1), h - (stroke << 1));
        g.setColor(1196646);
        g.fillRect(x + w, y + shadow, shadow, h);
        g.fillRect(x + shadow, y + h, w, shadow);
    }

    /**
     * Centres backgroundImage in the space below panelTop when it fits, otherwise aligns it to the
     * bottom, and fills the bands above and below. For example, panelTop 70 and a 100-pixel image
     * give 208 - 70 - 100 = 38, so the image starts at 89 and the lower band runs from 189.
     */
    public static void clearScreen(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        final int bgH = RaceScreen.backgroundImage.getHeight();
        int dy = 208 - panelTop - bgH;
        if (dy > 0) {
            dy = panelTop + (208 - panelTop - bgH) / 2;
        }
        else {
            dy = 208 - bgH;
        }
        g.drawImage(RaceScreen.backgroundImage, 0, dy, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.fillRect(0, 0, 208, dy);
        dy += bgH;
        g.setColor(3771857);
        g.fillRect(0, dy, 208, 208 - dy);
        g.drawImage(RaceScreen.headerImage, 104, 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Titles sit at y 60, which is why loadCore places panelTop one title line below 60.
     */
    public static void drawTitle(final Graphics g, final String s) {
        RaceScreen.titleFont.drawString(g, s, 10, 60, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Both keys are bottom-anchored at y 204, within the margin that loadCore keeps below
     * panelBottom.
     */
    public static void drawSoftKeys(final Graphics g, final String s1, final String s2) {
        drawSoftKey(g, s1,  4, 204, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftKey(g, s2, 204, 204, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Centres the wrapped text in the panel and returns its top y for callers that place content
     * above it. The cache test compares references, so an equal string in another object is
     * wrapped again; drawScrollingText compares with equals, and both write the same lastText and
     * lineCount.
     */
    private static int drawWrapped(final Graphics g, final String text) {
        final int lineHeight = RaceScreen.bodyFont.lineHeight + 1;
        if (RaceScreen.lastText != text) {
            RaceScreen.lastText = text;
            RaceScreen.lineCount = wrapText(text, RaceScreen.bodyFont, RaceScreen.lineBreaks, 154) - 1;
        }
        final int textHeight = RaceScreen.lineCount * lineHeight;
        final int top = RaceScreen.panelTop + (RaceScreen.panelHeight - textHeight >> 1);
        int y = top;
        for (int i = 0; i < RaceScreen.lineCount; ++i, y += lineHeight) {
            int start;
            // A line that starts at a newline skips that character. One trailing space is dropped,
            // or failing that one leading space, before the line is centred at x 104.
            if (text.charAt(RaceScreen.lineBreaks[i]) != '\n') {
                start = RaceScreen.lineBreaks[i];
            }
            else {
                start = RaceScreen.lineBreaks[i] + 1;
            }
            final int end = RaceScreen.lineBreaks[i + 1];
            final int length = end - start;
            if (length > 0) {
                final String line = text.substring(start, RaceScreen.lineBreaks[i + 1]);
                String s;
                if (line.charAt(line.length() - 1) == ' ') {
                    s = line.substring(0, line.length() - 1);
                }
                else if (line.charAt(0) == ' ') {
                    s = line.substring(1, line.length());
                }
                else {
                    s = line;
                }
                RaceScreen.bodyFont.drawString(g, s, 104, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return top;
    }

    /**
     * Draws text in a bordered box sized to the full screen or the panel, as Game.isFullScreenText
     * says. New text is re-wrapped at 154 pixels and the scroll range reset: text taller than the
     * space scrolls, otherwise the range is 0 and isWrapped moves it down half a line.
     */
    public static void drawScrollingText(final Graphics g, final String text) {
        int availH;
        if (Game.isFullScreenText()) {
            availH = 208;
        }
        else {
            availH = panelHeight;
        }
        // max is the usable height after reserving the arrow height plus 2 pixels of margin on
        // each side, above and below.
        final int correction = 2 + arrowsImage.getHeight() + 2;
        final int max = availH - (correction << 1);
        final int lineHeight = bodyFont.lineHeight + 1;
        if (!text.equals(RaceScreen.lastText)) {
            RaceScreen.lastText = text;
            RaceScreen.isWrapped = true;
            RaceScreen.lineCount = wrapText(text, RaceScreen.bodyFont, RaceScreen.lineBreaks, 154) - 1;
            final int height = (RaceScreen.lineCount + 1) * lineHeight - 1;
            if (height > max) {
                RaceScreen.isWrapped = false;
                Game.initScroll(RaceScreen.lineCount * lineHeight - 1, max, false);
            }
            else {
                Game.initScroll(0, max, false);
            }
        }
        // The box is as wide as the whole unwrapped text, capped at the 154-pixel wrap width, plus
        // 8.
        int lineW = RaceScreen.bodyFont.stringWidth(text);
        if (lineW > 154) {
            lineW = 154;
        }
        int lineH = (RaceScreen.lineCount + 1) * lineHeight;
        if (lineH > max) {
            lineH = max;
        }
        final int insideW = lineW + 8;
        final int insideH = lineH + 8;
        final int boxX = 102 - (insideW >> 1);
        int dy;
        if (Game.isFullScreenText()) {
            dy = 104 - (insideH >> 1);
        }
        else {
            dy = panelBottom + panelTop - insideH >> 1;
        }
        int textY = dy + 2 + 2;
        if (RaceScreen.isWrapped) {
            textY += lineHeight >> 1;
        }
        final int clipX = boxX + 2;
        final int clipY = dy + 2;
        final int clipW = insideW - (2 << 1);
        final int clipH = insideH - (2 << 1);
        g.setClip(0, 0, 208, 208);
        drawPanel(g, boxX, dy, insideW, insideH);
        int firstLine = Game.scrollOffset / lineHeight;
        final int drawLimy = clipY + clipH;
        int y = textY - Game.scrollOffset % lineHeight;
        int line = firstLine;
        while (y <= drawLimy && line < RaceScreen.lineCount) {
            int start;
            if (text.charAt(RaceScreen.lineBreaks[line]) != '\n') {
                start = RaceScreen.lineBreaks[line];
            }
            else {
                start = RaceScreen.lineBreaks[line] + 1;
            }
            final int end = RaceScreen.lineBreaks[line + 1];
            final int length = end - start;
            if (length > 0) {
                final String line2 = text.substring(start, RaceScreen.lineBreaks[line + 1]);
                String s;
                if (line2.charAt(line2.length() - 1) == ' ') {
                    s = line2.substring(0, line2.length() - 1);
                }
                else if (line2.charAt(0) == ' ') {
                    s = line2.substring(1, line2.length());
                }
                else {
                    s = line2;
                }
                g.setClip(clipX, clipY, clipW, clipH);
                RaceScreen.bodyFont.drawStringClipped(g, s, 102, y, Graphics.TOP | Graphics.HCENTER);
            }
            ++line;
            y += lineHeight;
        }
        // Arrows appear only when the text is taller than the usable height, and Game's scroll
        // flags pick their frames.
        if (RaceScreen.lineCount * lineHeight > max) {
            drawArrows(g, 104, dy - 4, dy + insideH + 4, Game.canScrollUp, Game.canScrollDown);
        }
    }

    /**
     * Clamps value to 0..max and fills the inner width proportionally. For example, a 166-pixel
     * bar at 50 of 100 fills 162 × 50 / 100 = 81 pixels.
     */
    private static void drawProgressBar(final Graphics g, final int wx, final int wy, final int availW, final int availH, final int max, int value) {
        if (value < 0) {
            value = 0;
        }
        else if (value > max) {
            value = max;
        }
        g.setClip(wx, wy, availW, availH);
        g.setColor(8700910);
        g.fillRect(wx, wy, availW, availH);
        g.setColor(16777215);
        g.drawRect(wx, wy, availW - 1, availH - 1);
        final int filled = (availW - 4) * value / max;
        g.setColor(15765789);
        g.fillRect(wx + 2, wy + 2, filled, availH - 4);
    }

    private static void loadCore() {
        loadResource((byte)1);
        // The fonts and images are taken from pack 1 before releasePack clears its data chunks,
        // as the BitmapFonts have already read their bytes.
        RaceScreen.titleFont = new BitmapFont(getImage(9), getBytes(6));
        RaceScreen.smallFont = new BitmapFont(getImage(8), getBytes(5));
        RaceScreen.smallFontHeight = RaceScreen.smallFont.lineHeight;
        RaceScreen.highlightFont = new BitmapFont(getImage(7), getBytes(4));
        RaceScreen.backgroundImage = getImage(2);
        RaceScreen.headerImage = getImage(3);
        // releasePack part 2 clears only pack 1's data chunks, so flagsImage can still be taken
        // from images afterwards.
        releasePack((byte)1, (byte)2);
        RaceScreen.flagsImage = getImage(5);
        // The layout depends on font heights. For example, a 14-pixel title line and a 10-pixel
        // small line give panelTop 74, panelBottom 193 and panelHeight 107.
        RaceScreen.panelBottom = 208 - RaceScreen.smallFontHeight - 1 - 4;
        RaceScreen.panelTop = 60 + RaceScreen.titleFont.lineHeight;
        RaceScreen.panelHeight = RaceScreen.panelBottom - RaceScreen.panelTop - 12;
        RaceScreen.resourcesLoaded = true;
    }

    /**
     * Drops the menu fonts and images, then both parts of pack 1. With resourcesLoaded false, the
     * next core phase or leaving the race calls loadCore.
     */
    private static void unloadCore() {
        RaceScreen.titleFont = null;
        RaceScreen.smallFont = null;
        RaceScreen.highlightFont = null;
        RaceScreen.backgroundImage = null;
        RaceScreen.headerImage = null;
        RaceScreen.flagsImage = null;
        RaceScreen.resourcesLoaded = false;
        System.gc();
        releasePack((byte)1, (byte)3);
    }

    /**
     * Renders text onto an opaque image pre-filled with color. The in-game menu passes the same
     * value it uses for the selected-row fill, so the image sits flush in that row.
     */
    private static final Image renderText(final String text, final BitmapFont f, final int color) {
        final int availW = f.stringWidth(text);
        final int clipH = f.lineHeight;
        final Image img = Image.createImage(availW, clipH);
        final Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, availW, clipH);
        f.drawString(g, text, 0, 0, Graphics.TOP | Graphics.LEFT);
        return img;
    }

    /**
     * Loads what a state's screen needs before it is painted: core resources and the flag sheet
     * for states 1 and 103, row art and totals for 106, the difficulty image for 118 and 101, and
     * splash images for 3.
     */
    public static void loadPhase(final int phase) {
        switch (phase) {
            case 1:
            case 103: {
                if (!RaceScreen.resourcesLoaded) {
                    loadCore();
                }
                RaceScreen.menuFlagsImage = RaceScreen.flagsImage;
                // The flag sheet has ten rows, matching flagRows and the numeric prefixes in menu
                // labels.
                RaceScreen.flagHeight = RaceScreen.flagsImage.getHeight() / 10;
                break;
            }
            case 106: {
                RaceScreen.rowBackground = getImage(6);
                final Boat[] players = Game.boats();
                // Totals are built once here from each boat's finish time, so drawResults needs
                // this phase and two boats.
                RaceScreen.totalTimeA = new Stopwatch(players[0].finishTime());
                RaceScreen.totalTimeB = new Stopwatch(players[1].finishTime());
                break;
            }
            case 118:
            case 101: {
                RaceScreen.difficultyImage = getImage(4);
                break;
            }
            case 3: {
                if (!RaceScreen.resourcesLoaded) {
                    loadCore();
                }
                RaceScreen.splashTop = Game.loadImage("/splash1.png");
                RaceScreen.splashBlock = Game.loadImage("/splash2.png");
                break;
            }
        }
    }

    /**
     * Releases what loadPhase or the race loading steps set for a state. Every call ends with
     * System.gc, even for a phase with nothing to free.
     */
    public static void unloadPhase(final int phase) {
        switch (phase) {
            case 105: {
                RaceScreen.nextBuoyImage = null;
                RaceScreen.buoyArrowsImage = null;
                RaceScreen.mapImage = null;
                RaceScreen.helmImage = null;
                RaceScreen.helmDotImage = null;
                RaceScreen.timeBannerImage = null;
                RaceScreen.chronoImage = null;
                RaceScreen.redFont = null;
                RaceScreen.teamLabelImages[0] = null;
                RaceScreen.teamLabelImages[1] = null;
                RaceScreen.rankingCornersImage = null;
                RaceScreen.faultImage = null;
                for (int i = 0; i < RaceScreen.menuItemImages.length; ++i) {
                    RaceScreen.menuItemImages[i] = null;
                }
                // Part 3 clears both the images and the data of packs 2 and 3.
                releasePack((byte)2, (byte)3);
                releasePack((byte)3, (byte)3);
                // Leaving the race reloads the menu pack, which unloadCore discarded during race
                // loading.
                if (!RaceScreen.resourcesLoaded) {
                    loadCore();
                    break;
                }
                break;
            }
            case 1:
            case 103: {
                RaceScreen.menuFlagsImage = null;
                break;
            }
            case 106: {
                RaceScreen.totalTimeA = null;
                RaceScreen.totalTimeB = null;
                RaceScreen.rowBackground = null;
                RaceScreen.inGameFont = null;
                RaceScreen.blackFont = null;
                break;
            }
            case 118:
            case 101: {
                RaceScreen.difficultyImage = null;
                break;
            }
            case 3: {
                RaceScreen.splashTop = null;
                RaceScreen.splashBlock = null;
                break;
            }
            case 20: {
                RaceScreen.lastText = null;
                break;
            }
        }
        System.gc();
    }

    /**
     * State 104 advances race loading one step per call. State 0 and every loading step make sure
     * bodyFont and arrowsImage from pack 0 are present, and state 105 applies the map scroll step.
     */
    public static void onGameEvent(final int state, final int dt) {
        switch (state) {
            case 104: {
                // Each call runs one loading step and sets the progress value for that step; the
                // order matters because loadInGameMenu renders with highlightFont before unloadCore
                // discards it.
                switch (Game.loadingStep() - 1) {
                    // Team labels need flagsImage from pack 1, so they run before loadInGameMenu
                    // unloads that pack. Boats fill resourceCache before loadBuoys reuses it.
                    case 0: {
                        loadTeamLabels();
                        RaceScreen.stepProgress = 10;
                        break;
                    }
                    case 1: {
                        loadInGameMenu();
                        RaceScreen.stepProgress = 15;
                        break;
                    }
                    case 2: {
                        loadHulls();
                        RaceScreen.stepProgress = 50;
                        break;
                    }
                    case 3: {
                        loadHud();
                        RaceScreen.stepProgress = 65;
                        break;
                    }
                    case 4: {
                        loadBuoys();
                        RaceScreen.stepProgress = 85;
                        break;
                    }
                    case 5: {
                        loadMapImage();
                        RaceScreen.stepProgress = 100;
                        break;
                    }
                }
                System.gc();
            }
            // falls through: the base font is ensured after every loading step
            case 0: {
                // GameScreen.font is pointed at bodyFont, so drawMenu and any other users of the
                // base font share it.
                if (RaceScreen.bodyFont == null) {
                    loadResource((byte)0);
                    RaceScreen.bodyFont = new BitmapFont(getImage(1), getBytes(3));
                    GameScreen.font = RaceScreen.bodyFont;
                    RaceScreen.arrowsImage = getImage(0);
                    break;
                }
                break;
            }
            case 105: {
                RaceScreen.scrollX += 0 * dt / 1000;
                RaceScreen.scrollY += 0 * dt / 1000;
                break;
            }
        }
    }

    /**
     * Builds two 56 by 14 label images, each with a flag and a team name drawn in /boatFont. The
     * player's label is left-anchored at x 1 and the opponent's right-anchored at x 55. With a
     * 20-pixel flag, the player's name starts at x 22 and the opponent's ends at x 34.
     */
    private static void loadTeamLabels() {
        RaceScreen.teamLabelImages[0] = Image.createImage(56, 14);
        RaceScreen.teamLabelImages[1] = Image.createImage(56, 14);
        final BitmapFont f = new BitmapFont("/boatFont.png", "/boatFont.b2f");
        final int wy = 14;
        final int dy = wy - f.lineHeight >> 1;
        final int flagWidth = RaceScreen.flagsImage.getWidth();
        final int rowHeight = RaceScreen.flagsImage.getHeight() / 10;
        final Boat[] b = Game.boats();
        for (int i = 0; i < b.length; ++i) {
            final boolean isPlayer = i == 0;
            final int wx = isPlayer ? 0 : 56;
            final int dx = isPlayer ? 1 : -1;
            // The opponent's label is laid out from the right edge so it mirrors the player's.
            final int anchor = isPlayer ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
            final Image img = RaceScreen.teamLabelImages[i];
            final Graphics g = img.getGraphics();
            g.setColor(16777215);
            g.fillRect(0, 0, 56, 14);
            final int team = Game.selectedTeams[i];
            final int dx2 = wx + dx;
            final int dy2 = wy - rowHeight >> 1;
            // flagRows picks each team's row in the flag sheet, which is 10 rows high.
            final int fy = flagRows[team] * rowHeight;
            g.setClip(0, dy2, 56, rowHeight);
            g.drawImage(RaceScreen.flagsImage, dx2, dy2 - fy, anchor);
            f.drawString(g, Game.teamNames[team], wx + dx * (flagWidth + 2), dy, anchor);
        }
        System.gc();
    }

    /**
     * Each label is rendered in highlightFont before unloadCore frees pack 1, because
     * drawInGameMenu draws the selected row from these images during the race.
     */
    private static void loadInGameMenu() {
        final CircularSelector menu = Game.inGameMenu();
        final String[] items = menu.labels;
        RaceScreen.menuItemImages = new Image[items.length];
        for (int i = 0; i < items.length; ++i) {
            final String item = items[i];
            RaceScreen.menuItemImages[i] = renderText(item, RaceScreen.highlightFont, 15765789);
        }
        unloadCore();
    }

    /**
     * Loads pack 2 between Game.beginLoading and Game.endLoading, then builds the in-game fonts,
     * sails and boat sprites. Afterwards it clears pack 2's data chunks but keeps its images for
     * loadHud and loadBuoys. An IOException stops the sprite setup, but loading still ends
     * normally.
     */
    private static void loadHulls() {
        loadResource((byte)2);
        Game.beginLoading();
        loadInGameFonts();
        try {
            final Sprite[] sails = new Sprite[3];
            // Slot 0 holds the shared sails array, whose slot 2 loadBoats refills with each boat's
            // spinnaker.
            RaceScreen.resourceCache[0] = sails;
            RaceScreen.resourceCache[2] = getImage(25);
            loadSails(sails);
            loadBoats(sails);
        }
        catch (IOException ex) {}
        Game.endLoading();
        releasePack((byte)2, (byte)2);
    }

    /**
     * Builds a hull and spinnaker sprite per boat from team files; for example, team 3 loads
     * /hull2.png and /spi3.png. Each sprite's viewport is the 208-pixel screen.
     */
    private static void loadBoats(final Sprite[] sails) throws IOException {
        Image hullImg = null;
        Image spiImg = null;
        final Boat[] b = Game.boats();
        for (int i = 0; i < b.length; ++i) {
            final Boat boat = b[i];
            // Both boats write into the same shared resourceCache and sails slots, so
            // setGraphics must take what it needs before the next boat overwrites them.
            final int team = Game.selectedTeams[i];
            final String hullPath = "/hull" + RaceScreen.hullIndexes[team] + ".png";
            final String spiPath = "/spi" + team + ".png";
            hullImg = Game.loadImage(hullPath);
            spiImg = Game.loadImage(spiPath);
            final Sprite hullSprite = new Sprite(hullImg);
            hullSprite.setOrigin(5, 22);
            hullSprite.setViewport(0, 0, 208, 208);
            RaceScreen.resourceCache[1] = hullSprite;
            final Sprite spiSprite = new Sprite(spiImg);
            spiSprite.setOrigin(13, 27);
            spiSprite.setViewport(0, 0, 208, 208);
            sails[2] = spiSprite;
            boat.setGraphics(RaceScreen.resourceCache);
        }
    }

    /**
     * Mainsail and jib come from pack 2 images and are the same for every team; only their origins
     * differ.
     */
    private static void loadSails(final Sprite[] sails) throws IOException {
        final Sprite mainSail = new Sprite(getImage(17));
        mainSail.setOrigin(1, 0);
        mainSail.setViewport(0, 0, 208, 208);
        sails[0] = mainSail;
        final Sprite jib = new Sprite(getImage(16));
        jib.setOrigin(2, 19);
        jib.setViewport(0, 0, 208, 208);
        sails[1] = jib;
    }

    /**
     * Creates three fonts that share the glyph data in chunk 8 and the image bytes in chunk 9:
     * plain, tinted with one colour, then tinted with 0. applyPalette writes into data itself, so
     * the plain image must be created first. Both tints start from the palette extracted before
     * any change.
     */
    private static void loadInGameFonts() {
        byte[] data = getBytes(9);
        final Image fontImage = Image.createImage(data, 0, data.length);
        RaceScreen.inGameFont = new BitmapFont(fontImage, getBytes(8));
        byte[] unpack = Game.extractPalette(data);
        byte[] backup = new byte[unpack.length];
        Game.tintPalette(unpack, backup, 14483456);
        Game.applyPalette(data, backup, Game.paletteOffset());
        final Image redImage = Image.createImage(data, 0, data.length);
        RaceScreen.redFont = new BitmapFont(redImage, getBytes(8));
        Game.tintPalette(unpack, backup, 0);
        Game.applyPalette(data, backup, Game.paletteOffset());
        final Image blackImage = Image.createImage(data, 0, data.length);
        RaceScreen.blackFont = new BitmapFont(blackImage, getBytes(8));
        System.gc();
    }

    /**
     * Takes the HUD images from pack 2, rotates the compass for the current wind, and sets the
     * race camera scale on both axes to 332800 divided by the player's view range; for example, a
     * range of 3200 gives 104.
     */
    private static void loadHud() {
        RaceScreen.helmImage = getImage(14);
        RaceScreen.chronoImage = getImage(12);
        RaceScreen.helmDotImage = getImage(15);
        RaceScreen.timeBannerImage = getImage(24);
        RaceScreen.faultImage = getImage(13);
        RaceScreen.rankingCornersImage = getImage(21);
        updateCompass(Game.windDirection());
        final Boat playerBoat = Game.boats()[0];
        final Camera c = Game.camera();
        final int d = playerBoat.viewRange();
        final int v = 332800 / d;
        RaceScreen.tempPoint[0] = v;
        RaceScreen.tempPoint[1] = v;
        c.setScale(RaceScreen.tempPoint);
        Sprite.resetCache();
    }

    /**
     * Loads pack 3, refills every resourceCache slot with buoy art from packs 2 and 3, and hands
     * the cache to each buoy. It then keeps the next-buoy and arrow images for drawTurnIndicator.
     */
    private static void loadBuoys() {
        loadResource((byte)3);
        RaceScreen.resourceCache[0] = getImage(10);
        RaceScreen.resourceCache[3] = getImage(22);
        RaceScreen.resourceCache[4] = getImage(23);
        RaceScreen.resourceCache[1] = getImage(18);
        RaceScreen.resourceCache[2] = getImage(19);
        RaceScreen.resourceCache[5] = getImage(26);
        final Buoy[] bs = Game.buoys();
        for (int i = 0; i < bs.length; ++i) {
            bs[i].setGraphics(RaceScreen.resourceCache);
        }
        RaceScreen.nextBuoyImage = getImage(20);
        RaceScreen.buoyArrowsImage = getImage(11);
    }

    /**
     * Image 34 is the last slot of pack 3; drawMap tiles it as the background.
     */
    private static void loadMapImage() {
        RaceScreen.mapImage = getImage(34);
    }

    /**
     * Game.writeNumber fills the leading characters. A leading '0' becomes a space, and characters
     * 2 to 4 become " kt", so only characters 0 and 1 keep digits.
     */
    private static void formatKnots(final int value, final char[] chars) {
        Game.writeNumber(0, value, chars);
        if (chars[0] == '0') {
            chars[0] = ' ';
        }
        chars[2] = ' ';
        chars[3] = 'k';
        chars[4] = 't';
    }

    /**
     * Draws the splash on a filled screen: the top image centred, then three square frames of
     * splashBlock with 2-pixel gaps. One sits below the top image's right side showing frame 2,
     * and a row of two below it shows frames 1 and 0 from right to left. It always returns true.
     */
    public static boolean drawSplash(final Graphics g) {
        g.setColor(2235935);
        g.setClip(0, 0, 208, 208);
        g.fillRect(0, 0, 208, 208);
        final int topH = RaceScreen.splashTop.getHeight();
        final int blockH = RaceScreen.splashBlock.getHeight();
        final int totalH = topH + (blockH << 1) + 4;
        final int dy = 208 - totalH >> 1;
        // The right anchor aligns the right edge, so this centres the top image on a 208-pixel
        // screen.
        final int dx = 208 + RaceScreen.splashTop.getWidth() >> 1;
        g.drawImage(RaceScreen.splashTop, dx, dy, Graphics.TOP | Graphics.RIGHT);
        final int dy2 = dy + (2 + topH);
        final int dx2 = dx - (2 + blockH);
        g.setClip(dx2, dy2, blockH, blockH);
        g.drawImage(RaceScreen.splashBlock, dx2 - (blockH << 1), dy2, Graphics.TOP | Graphics.LEFT);
        final int dy3 = dy2 + (2 + blockH);
        g.setClip(dx2, dy3, blockH, blockH);
        g.drawImage(RaceScreen.splashBlock, dx2 - blockH, dy3, Graphics.TOP | Graphics.LEFT);
        g.setClip(dx2 - (2 + blockH), dy3, blockH, blockH);
        g.drawImage(RaceScreen.splashBlock, dx2 - (2 + blockH), dy3, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    /**
     * A null label is skipped, which is how screens leave a soft key blank.
     */
    private static void drawSoftKey(final Graphics g, final String line, final int x, final int y, final int anchor) {
        if (line != null) {
            drawSmallText(g, line, x, y, anchor);
        }
    }

    private static void drawSmallText(final Graphics g, final String text, final int cx, final int cy, final int anchor) {
        RaceScreen.smallFont.drawString(g, text, cx, cy, anchor);
    }

    /**
     * Returns the slot as stored; it is null if the pack part was never loaded, has been released,
     * or held an empty entry.
     */
    private static Image getImage(final int i) {
        return RaceScreen.images[i];
    }

    public static byte[] getBytes(final int i) {
        return RaceScreen.dataChunks[i];
    }

    /**
     * part is a bit mask: bit 1 clears the pack's image slots and bit 2 its data chunks, so 3
     * clears both. For pack 2 that means images 10 to 25 and chunks 7 to 12.
     */
    public static void releasePack(final byte pack, final byte part) {
        if ((part & 0x1) != 0x0) {
            for (int i = RaceScreen.imageStartIndex[pack]; i < RaceScreen.imageStartIndex[pack + 1]; ++i) {
                RaceScreen.images[i] = null;
            }
        }
        if ((part & 0x2) != 0x0) {
            for (int j = RaceScreen.dataStartIndex[pack]; j < RaceScreen.dataStartIndex[pack + 1]; ++j) {
                RaceScreen.dataChunks[j] = null;
            }
        }
        System.gc();
        System.gc();
    }

    // Reads pack file /P<n>.bin: entries of type 0 are raw data, type 2 images share a 16-byte header.
    public static void loadResource(final byte pack) {
        // A pack counts as loaded when both its first image slot and its first data slot are
        // filled.
        if (RaceScreen.images[RaceScreen.imageStartIndex[pack]] != null && RaceScreen.dataChunks[RaceScreen.dataStartIndex[pack]] != null) {
            return;
        }
        final String fileName = "/" + 'P' + pack + ".bin";
        final DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
        try {
            // The header holds 4 skipped bytes, the shared buffer size, the image and chunk
            // counts, and 16 bytes that type-2 images are rebuilt with.
            dis.skipBytes(4);
            final int sharedBufferSize = dis.readShort();
            final byte[] sharedBuffer = new byte[sharedBufferSize];
            final int imgCount = dis.readByte();
            final int chunkCount = dis.readByte();
            final byte[] header = new byte[16];
            dis.readFully(header);
            int currentImage = RaceScreen.imageStartIndex[pack];
            int currentChunk = RaceScreen.dataStartIndex[pack];
            // Entries fill the pack's image and chunk slots in file order. A zero-size entry
            // leaves its slot null but still advances the index. Any exception ends the load
            // quietly, leaving the earlier slots filled.
            for (int i = 0; i < imgCount + chunkCount; ++i) {
                final int type = dis.readByte();
                final int entrySize = dis.readShort();
                switch (type) {
                    case 0: {
                        if (entrySize > 0) {
                            RaceScreen.dataChunks[currentChunk] = new byte[entrySize];
                            dis.readFully(RaceScreen.dataChunks[currentChunk], 0, entrySize);
                        }
                        ++currentChunk;
                        break;
                    }
                    case 2: {
                        if (entrySize > 0) {
                            System.arraycopy(header, 0, sharedBuffer, 0, 16);
                            dis.readFully(sharedBuffer, 16, entrySize);
                            RaceScreen.images[currentImage] = Image.createImage(sharedBuffer, 0, entrySize + 16);
                        }
                        ++currentImage;
                        break;
                    }
                    // Other types are complete images, read straight into the shared buffer.
                    default: {
                        if (entrySize > 0) {
                            dis.readFully(sharedBuffer, 0, entrySize);
                            RaceScreen.images[currentImage] = Image.createImage(sharedBuffer, 0, entrySize);
                        }
                        ++currentImage;
                        break;
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex) {}
        System.gc();
    }

    /**
     * Sets the pack boundaries used by loadResource and releasePack: four packs, 35 image slots
     * and 13 data slots, with no data chunks in pack 3.
     */
    public static void initTables() {
        RaceScreen.imageStartIndex = new byte[] { 0, 2, 10, 26, 35 };
        RaceScreen.dataStartIndex = new byte[] { 0, 4, 7, 13, 13 };
        final String[][] imageNames = { { "/arrows.png", "/whiteFont.png" }, { "/background.png", "/backgroundTitle.png", "/difficulty.png", "/flags.png", "/menuBuoys.png", "/orangeFont.png", "/smallFont.png", "/titleFont.png" }, { "/buoy.png", "/buoyArrows.png", "/chrono.png", "/fault.png", "/helm.png", "/helmDot.png", "/jib.png", "/mainSail.png", "/miniBuoy.png", "/miniBuoyFocus.png", "/nextBuoy.png", "/rankingCorners.png", "/sideArrow.png", "/sideArrow2.png", "/timeBanner.png", "/warning.png" }, { "/buoyShadow.png", "/cloud0.png", "/cloud1.png", "/cloud2.png", "/cloudShadow0.png", "/cloudShadow1.png", "/cloudShadow2.png", "/foam.png", "/sea.png" } };
        final String[][] dataNames = { { "/cos.tbl", "/missions.bin", "/sqrt.tbl", "/whiteFont.b2f" }, { "/orangeFont.b2f", "/smallFont.b2f", "/titleFont.b2f" }, { "/hull.png_raw", "/inGameFont.b2f", "/inGameFont.png_raw", "/jib.b2s", "/mainSail.b2s", "/spi.png_raw" }, new String[0] };
        RaceScreen.images = new Image[35];
        RaceScreen.dataChunks = new byte[13][];
    }
}
