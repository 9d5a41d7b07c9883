/*
 * Draws and drives the game's menu screens: a framed, scrollable item menu built from instances of
 * this class, and one shared text screen used for help pages, info messages, the high-score table
 * and name entry. initGraph renders a full-screen background for one screen mode into imgMenuBG
 * and stores layout metrics in static fields. Each init method calls it and then fills
 * strTXTArray, strTitle and the two soft-key labels, which the matching draw and process methods
 * read every frame. iMenuGraph records the mode the background was built for, and the process
 * methods rebuild it when it differs. Touch input seen while drawing becomes key flags that the
 * process methods consume. Scores are kept per game type in a record store.
 */
package com.dorredex.zumzum.idreamsky;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GameMenu {
    /**
     * Window in milliseconds in which processEnterName, with the "BB_Pearl" property on, treats a
     * repeated letter as a switch to its getAltChar partner instead of a new letter.
     */
    static final long TIME_FOR_CHAR_SELECT = 2000L;
    /**
     * Screen-sized off-screen image that holds the static background of the current mode; created
     * once and released by deinitGraph.
     */
    static Image imgMenuBG;
    private static Graphics gfxMenuBG;
    /**
     * Three frames of the selection bar: drawMenu anchors [0] to the left edge of the bar, tiles
     * [1] across its width and anchors [2] to the right edge.
     */
    private static Image imgSelect[];
    private static Image imgSelBug[];
    private static Image imgMenuDn;
    private static Image imgMenuUp;
    /**
     * Label plate parts: [0] is drawn left of a plate, [1] is tiled under the text and [2] is
     * drawn right of it; used for the title and both soft keys.
     */
    private static Image imgSoft[];
    private static Image imgScrollSel;
    /**
     * GFX_* mode currently held in imgMenuBG; the draw methods draw nothing unless it matches
     * their mode, and deinitGraph resets it to GFX_NONE.
     */
    static int iMenuGraph = 0;
    private static final int GFX_NONE = 0;
    static final int GFX_MENU = 1;
    static final int GFX_HELP = 2;
    static final int GFX_INFO = 3;
    private static final int GFX_SCORE = 4;
    private static final int GFX_ENTER_NAME = 5;
    /**
     * Results of processInfo and processEnterName: nothing happened, fire, left soft key or right
     * soft key.
     */
    static final int INFO_NONE = 0;
    static final int INFO_FIRE = 1;
    static final int INFO_SOFTL = 2;
    static final int INFO_SOFTR = 3;
    static final boolean bBBSoftDefault = false;
    /**
     * Text-screen layout set by initGraph for the help, info, score and name modes: lines that
     * fit, text box size and top-left corner, and title offset.
     */
    private static int linePerScreen = 0;
    private static int txtWidthPerScreen = 0;
    private static int txtHeightPerScreen = 0;
    private static int txtXStart = 0;
    private static int txtYStart = 0;
    private static int titleY = 0;
    /**
     * Lines of the text screen; in score mode these are the player names, index-parallel to
     * iScoreArray.
     */
    static String[] strTXTArray;
    static String strTitle = "";
    static String strSoftL = "";
    static String strSoftR = "";
    /**
     * Scroll bar geometry of the text screen: track length, top of the track and left edge of the
     * thumb.
     */
    private static int scrollHeight = 0,  scrollYStart = 0,  scrollXPos = 0;
    private static int iTouchScroll = 0;
    /**
     * Help pages run from 0 to 3 and are read from properties "help0" to "help3", with "help1_alt"
     * replacing page 1 when present.
     */
    private static final int maxHelpPage = 4;
    /**
     * Largest label width and item count over every GameMenu built so far; initGraph(GFX_MENU)
     * sizes the framed box from them, so menus have to be constructed before it runs.
     */
    private static int iMenuWidthMax = 0;
    private static int iMenuLineMax = 0;
    private static int currHelpPage = 0;
    /**
     * Scroll position of the text screen: a line index in plain mode, but a pixel offset when the
     * alternate help page is shown.
     */
    private static int currHelpYPos = 0;
    /**
     * Set once a "help1_alt" item exists; page 1 is then drawn from vAltHelp, a list of positioned
     * strings, images and animations, whose total height in pixels is iAltHelpHeight.
     */
    private static boolean bAltHelp1 = false;
    private static Vector vAltHelp = null;
    private static int iAltHelpHeight = 0;
    public static boolean bControlsHelpShowed = false;
    /**
     * Earliest time at which a touch may produce the next scroll key press: 200 ms apart on the
     * text screen, 100 ms apart in the item menu.
     */
    private static long lTouchScroolDelay = System.currentTimeMillis();
    /**
     * Set when a touch has already been turned into an action this frame; cleared at the start of
     * drawHelp, it stops drawSoft and the process methods from acting on the same touch again.
     */
    private static boolean bHelpTouchHandled = false;
    /**
     * Scores index-parallel to strTXTArray, kept in descending order by addScore.
     */
    static int iScoreArray[];
    /**
     * One row per letter A–Z: [0] character code, [1] x, [2] y, [3] width of "W", [4] font height.
     * Filled by initGraph(GFX_ENTER_NAME).
     */
    private static int[][] iEnterNameParam;
    /**
     * Row of iEnterNameParam that is currently highlighted on the name screen.
     */
    private static int iEnterNamePos = 0;
    /**
     * Name being edited; processEnterName never lets it grow past 10 characters.
     */
    static String strEnterLastName = "GYZME";
    /**
     * Top-left corner of the yellow name box, set by initGraph(GFX_ENTER_NAME).
     */
    private static int iDrawNameX = 0;
    private static int iDrawNameY = 0;
    /**
     * Game type whose table is loaded and saved; it selects the record store "hs" followed by this
     * number.
     */
    static int iScoreGameType = 0;
    /**
     * Letter handed in for the name screen, 0 when there is none; processEnterName uses it as an
     * index offset from 'A', so it has to be an upper-case letter from A to Z.
     */
    static char lastEnterChar = 0;
    static long lastTimeCharSelected = 0;
    /**
     * Inner rectangle of the framed menu box after the 3-pixel inset, and the height of one item
     * row.
     */
    private static int mnuX = 0;
    private static int mnuY = 0;
    private static int mnuW = 0;
    private static int mnuH = 0;
    private static int mnuItemH = 0;

    /**
     * Renders the background of one mode into imgMenuBG and sets the layout fields that the draw
     * and process methods use afterwards. GFX_MENU builds the title, emblem and tiled box; the
     * text modes build top and bottom bars and the text box metrics, and GFX_ENTER_NAME adds the
     * letter grid and name box. Calls with GFX_NONE or an unknown value only create the image and
     * leave iMenuGraph unchanged.
     */
    static void initGraph(int paramGFX) {
        GameImage gImage;
        int iCurX, iCurY;
        int i;
        // The image is created at screen size once and reused by later calls, which paint over it.
        if (imgMenuBG == null) {
            imgMenuBG = Image.createImage(ScreenCanvas.width, ScreenCanvas.height);
            gfxMenuBG = imgMenuBG.getGraphics();
        }

        switch (paramGFX) {
            case GFX_MENU:
                Image imgTmp = null;
                // The splash image is only used when no screen size is required (-1) or the
                // required one matches this screen, and the "splashInMenu" property is true;
                // otherwise, or if loading gives null, the progress tile is repeated over the
                // whole screen.
                if ((Game.iNeedScreenW == -1 || Game.iNeedScreenW == ScreenCanvas.width)
                        && (Game.iNeedScreenH == -1 || Game.iNeedScreenH == ScreenCanvas.height)
                        && X.getProperty("splashInMenu", true)) {
                    imgTmp = GameImage.loadImage("spl");
                }
                if (imgTmp == null) {
                    for (i = 0; i < ScreenCanvas.height; i += Game.imgProgressTile.getHeight()) {
                        for (int j = 0; j < ScreenCanvas.width; j += Game.imgProgressTile.getWidth()) {
                            gfxMenuBG.drawImage(Game.imgProgressTile, j, i, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    gfxMenuBG.drawImage(imgTmp, imgMenuBG.getWidth() >> 1, imgMenuBG.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                Z.sleepGC(10);
                Image mnuTitle = GameImage.loadImage("title");
                Image mnuScarab = GameImage.loadImage("scarab");
                gImage = new GameImage("menu.pack");
                Image mnuTile = gImage.getImage("mnuTile");
                Image mnuTileD = gImage.getImage("mnuTileD");
                Image mnuTileL = gImage.getImage("mnuTileL");
                Image mnuTileR = gImage.getImage("mnuTileR");
                imgSelect = gImage.getFrames("mnuSel");
                imgMenuDn = gImage.getImage("mnuScrD");
                imgMenuUp = gImage.getImage("mnuScrU");
                imgSelBug = new Image[2];
                imgSelBug[0] = gImage.getImage("mnuSelL");
                imgSelBug[1] = gImage.getImage("mnuSelR");
                // Row height is the font height plus half of the extra height of the selection bar
                // plus a quarter of the font height; font 12 and bar 20 give 12 + 4 + 3 = 19.
                mnuItemH = Game.fontMnu.getHeight() + ((imgSelect[1].getHeight() - Game.fontMnu.getHeight()) >> 1) + (Game.fontMnu.getHeight() >> 2);

                // Height reserved above the box: title height plus 5 and emblem height plus 5,
                // with 5 standing in for each image that failed to load.
                int iTmpYVal = (mnuTitle != null ? (mnuTitle.getHeight() + 5) : 5) + (mnuScarab != null ? (mnuScarab.getHeight() + 5) : 5);
                // Tile rows that fit below the header are cut down to one more than the rows the
                // longest menu needs; 10 rows fitting, 5 items of 19 px and 16-px tiles give 95 /
                // 16 = 5, so 6 rows are kept.
                int iMenuTileYCount = (imgMenuBG.getHeight() - iTmpYVal) / mnuTile.getHeight();
                int tmpIntVal = (iMenuLineMax * mnuItemH) / mnuTile.getHeight();
                while (iMenuTileYCount - 1 > tmpIntVal) {
                    iMenuTileYCount--;
                }
                iTmpYVal += mnuTile.getHeight() * iMenuTileYCount;

                // Same trimming for columns, driven by the widest label of any menu.
                int iMenuTileXCount = imgMenuBG.getWidth() / mnuTile.getWidth();
                tmpIntVal = iMenuWidthMax / mnuTile.getWidth();
                while (iMenuTileXCount - 1 > tmpIntVal) {
                    iMenuTileXCount--;
                }

                // The height left after header and box is split in three: one share above the
                // title, one between title and emblem, and the rest stays below the box.
                iTmpYVal = (imgMenuBG.getHeight() - iTmpYVal) / 3;
                final int indentY = iTmpYVal;
                // Left margin that centres the box horizontally.
                final int indentX = (imgMenuBG.getWidth() - mnuTile.getWidth() * iMenuTileXCount) >> 1;

                mnuX = indentX;

                int titleSpace = mnuTitle != null ? (mnuTitle.getHeight() + 5) : 5;
                mnuY = titleSpace + (mnuScarab != null ? (mnuScarab.getHeight() + 5) : 5) + (indentY << 1);
                mnuW = mnuTile.getWidth() * iMenuTileXCount;
                mnuH = mnuTile.getHeight() * iMenuTileYCount;

                if (mnuTitle != null) {
                    gfxMenuBG.drawImage(mnuTitle, ScreenCanvas.width >> 1, iTmpYVal, Graphics.HCENTER | Graphics.TOP);
                    iTmpYVal += mnuTitle.getHeight() + indentY;
                }

                if (mnuScarab != null) {
                    gfxMenuBG.drawImage(mnuScarab, ScreenCanvas.width >> 1, iTmpYVal, Graphics.HCENTER | Graphics.TOP);
                }

                // Fills the box with tiles, then lays the bottom edge tiles centred on the bottom
                // line and the side tiles centred on the left and right lines.
                for (iCurY = mnuY; iCurY < mnuY + mnuH; iCurY += mnuTile.getHeight()) {
                    for (iCurX = mnuX; iCurX < mnuX + mnuW; iCurX += mnuTile.getWidth()) {
                        gfxMenuBG.drawImage(mnuTile, iCurX, iCurY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                for (iCurX = mnuX; iCurX < mnuX + mnuW; iCurX += mnuTile.getWidth()) {
                    gfxMenuBG.drawImage(mnuTileD, iCurX, mnuY + mnuH, Graphics.VCENTER | Graphics.LEFT);
                }

                for (iCurY = mnuY; iCurY < mnuY + mnuH; iCurY += mnuTile.getHeight()) {
                    gfxMenuBG.drawImage(mnuTileL, mnuX, iCurY, Graphics.TOP | Graphics.HCENTER);
                    gfxMenuBG.drawImage(mnuTileR, mnuX + mnuW - 1, iCurY, Graphics.TOP | Graphics.HCENTER);
                }
                // Corner pieces sit one side-tile width outside each corner of the box.
                if (Artefact.isArtefactPresent) {
                    try {
                        gfxMenuBG.drawImage(gImage.getImage(
                                "mnuDecorLU"), mnuX - mnuTileL.getWidth(), mnuY - mnuTileL.getWidth(), Graphics.TOP | Graphics.LEFT);
                        gfxMenuBG.drawImage(gImage.getImage(
                                "mnuDecorRU"), mnuX + mnuW + mnuTileL.getWidth(), mnuY - mnuTileL.getWidth(), Graphics.TOP | Graphics.RIGHT);
                        gfxMenuBG.drawImage(gImage.getImage(
                                "mnuDecorLD"), mnuX - mnuTileL.getWidth(), mnuY + mnuH + mnuTileL.getWidth(), Graphics.BOTTOM | Graphics.LEFT);
                        gfxMenuBG.drawImage(gImage.getImage(
                                "mnuDecorRD"), mnuX + mnuW + mnuTileL.getWidth(), mnuY + mnuH + mnuTileL.getWidth(), Graphics.BOTTOM | Graphics.RIGHT);
                    } catch (Exception e) {
                        // decor graphics are optional
                    }
                }
                // Insets the working rectangle by 3 px on every side so items and arrows stay
                // clear of the frame edges.
                mnuX += 3;
                mnuY += 3;
                mnuW -= 6;
                mnuH -= 6;

                iMenuGraph = GFX_MENU;
                break;
            case GFX_ENTER_NAME:
            case GFX_SCORE:
            case GFX_HELP:
            case GFX_INFO:
                gImage = new GameImage("menu.pack");
                // The palette is shifted before the background tiles are drawn and set back to 0,
                // 0, 0 before the plate, thumb and bar images are taken from the pack.
                gImage.setPalette(0, -60, -50, false);
                final Image imgMnuTile = Game.imgProgressTile;
                for (iCurY = 0; iCurY < ScreenCanvas.height; iCurY += imgMnuTile.getHeight()) {
                    for (iCurX = 0; iCurX < ScreenCanvas.width; iCurX += imgMnuTile.getWidth()) {
                        gfxMenuBG.drawImage(imgMnuTile, iCurX, iCurY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                gImage.setPalette(0, 0, 0, false);
                Z.sleepGC(10);
                imgSoft = new Image[3];
                imgSoft[0] = gImage.getImage("softRL");
                imgSoft[1] = gImage.getImage("softC");
                imgSoft[2] = gImage.getImage("softLR");
                imgScrollSel = gImage.getImage("scrC");
                Image imgBarU = gImage.getImage("gBarU");
                Image imgBarD = gImage.getImage("gBarD");

                // Repeats the top bar along the top edge and the bottom bar along the bottom edge.
                for (iCurX = 0; iCurX < ScreenCanvas.width; iCurX += imgBarU.getWidth()) {
                    gfxMenuBG.drawImage(imgBarU, iCurX, 0, Graphics.TOP | Graphics.LEFT);
                    gfxMenuBG.drawImage(imgBarD, iCurX, ScreenCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
                }

                // Example for a 240x320 screen with 20-px plates, a 10-px thumb and a 14-px font:
                // titleY 10, usable height 280, scrollXPos 230, scrollYStart 30, scrollHeight 260,
                // text width 220, 20 lines, text height 280, text origin (10, 20).
                titleY = imgSoft[1].getHeight() >> 1;
                int tmpTxtHeightPerScreen = ScreenCanvas.height - (imgSoft[1].getHeight() << 1);
                scrollXPos = ScreenCanvas.width - imgScrollSel.getWidth();
                scrollYStart = imgSoft[1].getHeight() + (imgSoft[1].getHeight() >> 1);
                scrollHeight = tmpTxtHeightPerScreen - (titleY << 1);
                txtWidthPerScreen = ScreenCanvas.width - (imgScrollSel.getWidth() << 1);
                linePerScreen = tmpTxtHeightPerScreen / Game.fontMnu.getHeight();
                txtHeightPerScreen = linePerScreen * Game.fontMnu.getHeight();
                txtXStart = (ScreenCanvas.width - txtWidthPerScreen) >> 1;
                txtYStart = imgSoft[1].getHeight() + ((tmpTxtHeightPerScreen - txtHeightPerScreen) >> 1);
                // Lays the 26 letters out in a grid of cells one "W" plus 2 px wide and one font
                // height plus 2 px tall, placed at the bottom of the text box, and records each
                // cell in iEnterNameParam for drawing, hit testing and keyboard moves.
                if (paramGFX == GFX_ENTER_NAME) {
                    final int iENH = Game.fontEnterName.getHeight() + 2;
                    final int iENW = Game.fontEnterName.stringWidth("W") + 2;
                    int tW = (txtWidthPerScreen / iENW) * iENW;
                    int tX;
                    int tY;
                    int tL;
                    int tLW;
                    int tLH;
                    tL = 26;
                    if (iEnterNameParam == null) {
                        iEnterNameParam = new int[tL][5];
                    }
                    tLW = txtWidthPerScreen / iENW;
                    // Rows needed is 26 divided by letters per row, rounded up; a 220-px box with
                    // 20-px cells holds 11 per row, so 26 letters need 3 rows.
                    tLH = ((tL / (txtWidthPerScreen / iENW)) + ((tL % (txtWidthPerScreen / iENW)) > 0 ? 1 : 0));
                    // tW is a whole number of cells, so this centres a full row in the text box.
                    tX = txtXStart + ((txtWidthPerScreen - tW) >> 1) + 1;
                    // The grid ends 1 px above the bottom of the text box.
                    tY = txtYStart + txtHeightPerScreen - tLH * iENH - 1;
                    char ch = 'A';
                    int chNum = 0;

                    gfxMenuBG.setColor(0x00FF00);
                    gfxMenuBG.drawRect(tX - 3, tY - 4, tW + 1, tLH * iENH + 4);

                    int offsetX = 0;
                    int offsetY = 0;

                    // With the default font, letters are drawn 1 px right and 10 px lower than
                    // their recorded cell.
                    if (ImageFont.defaultFont) {
                        offsetX = 1;
                        offsetY = 10;
                    }

                    int charY = tY;
                    while (tL > 0) {
                        // When fewer letters remain than a row holds, the last row is centred on
                        // its own; with 11 per row the third row has 4 letters and starts half of
                        // 220 - 80 px into the box.
                        if (tL < tLW) {
                            tX = txtXStart + ((txtWidthPerScreen - tL * iENW) >> 1);
                        }
                        for (int charX = tX; charX < tX + tW && tL > 0; charX += iENW) {
                            iEnterNameParam[chNum][0] = ch;
                            iEnterNameParam[chNum][1] = charX;
                            iEnterNameParam[chNum][2] = charY;
                            iEnterNameParam[chNum][3] = Game.fontEnterName.stringWidth("W");
                            iEnterNameParam[chNum][4] = Game.fontEnterName.getHeight();
                            Game.fontEnterName.drawString(gfxMenuBG, "" + ch, charX + offsetX, charY + offsetY, Graphics.TOP | Graphics.LEFT);
                            ch++;
                            tL--;
                            chNum++;
                        }
                        charY += iENH;
                    }

                    // Name box is as wide as ten "W" characters plus 2 px, centred, and sits one
                    // font height plus 6 px above the grid.
                    tW = Game.fontMnu.stringWidth("WWWWWWWWWW") + 2;
                    tX = txtXStart + ((txtWidthPerScreen - tW) >> 1);
                    tY = tY + (-6) - Game.fontMnu.getHeight();

                    gfxMenuBG.setColor(0xFFFF00);
                    gfxMenuBG.drawRect(tX - 2, tY - 1, tW + 4, Game.fontMnu.getHeight() + 1);
                    iDrawNameX = tX;
                    iDrawNameY = tY;

                    // Shrinks the text box to end 5 px above the name box, so the prompt is laid
                    // out and centred only in the space above it.
                    txtHeightPerScreen = (tY - 5) - txtYStart;
                }
                iMenuGraph = paramGFX;
                break;
        }
        Z.sleepGC(10);
    }

    /**
     * Releases the menu images and marks no mode as built, so the next process call rebuilds its
     * background.
     */
    static void deinitGraph() {
        imgMenuBG = null;
        gfxMenuBG = null;
        imgSelect = null;
        imgSelBug = null;
        imgScrollSel = null;
        imgMenuDn = null;
        imgMenuUp = null;
        Z.sleepGC(10);
        iMenuGraph = GFX_NONE;
    }

    /**
     * Wraps text to the given width with the menu font and returns the fragments as an array, one
     * entry per screen line.
     */
    public static String[] splitText(int textWidth, String textToSplit) {
        String lines[] = null;
        Vector vtemp;
        if (!X.getProperty("wrapBySpace", false) & ImageFont.defaultFont) {
            vtemp = Game.fontMnu.stringFragmentation(textToSplit, textWidth);
        } else {
            vtemp = Game.fontMnu.stringFragmentation(textToSplit, textWidth);
        }
        lines = new String[vtemp.size()];
        vtemp.copyInto(lines);
        return lines;
    }

    /**
     * Loads help page `page`, which runs from 0 to maxHelpPage - 1. In STATE_FIRST_CTRL_HELP the
     * title is "mnuHelp", the left soft key is hidden and the right one always reads "strNext". Once a
     * "help1_alt" item exists, bAltHelp1 is set and never cleared here.
     */
    private static void initHelp(int page) {
        if (Game.state == Game.STATE_FIRST_CTRL_HELP) {
            strTitle = X.getProperty("mnuHelp");
        } else {
            strTitle = X.getProperty("strPage") + " " + (page + 1);
        }
        if (X.items.get("help1_alt") != null) {
            bAltHelp1 = true;
        }

        String help;
        if (page == 1 && bAltHelp1) {
            help = X.getProperty("help1_alt");
        } else {
            help = X.getProperty("help" + page);
        }
        // Text is wrapped to the current text width, so initGraph(GFX_HELP) has to run first.
        strTXTArray = splitText(txtWidthPerScreen, help);
        currHelpPage = page;
        currHelpYPos = 0;
        strSoftL = X.getProperty("strPrev");
        strSoftR = X.getProperty("strNext");
        // Page 0 shows a menu label on the left key and the last page shows one on the right key;
        // processHelp leaves help on exactly those two presses.
        if (page == 0) {
            strSoftL = X.getProperty("strMenu");
        } else if (page == maxHelpPage - 1) {
            strSoftR = X.getProperty("strMenu");
        }
        if (Game.state == Game.STATE_FIRST_CTRL_HELP) {
            strSoftL = "";
            strSoftR = X.getProperty("strNext");
        }
        // Builds a display list for the alternate page: each entry is {item, {x, y, anchor}} plus
        // a font for strings, with y in pixels from the top of the page; iAltHelpHeight collects
        // the total height for scrolling.
        if (bAltHelp1) {
            vAltHelp = new Vector();
            iAltHelpHeight = 0;

            int y = 0;
            for (int i = 0; i < strTXTArray.length; i++) {
                // A "[PIX]" line is replaced by three animations from package 0, when it loaded
                // with status 0, followed by the images "/ctrlp0.png" and "/ctrlp1.png".
                if ("[PIX]".equals(strTXTArray[i])) {
                    Animation.load("ctrlp", 0);
                    String strPath = "/ctrlp";
                    if (Animation.checkPackageId(0) == 0) {
                        y += 10;
                        int h = 0;
                        int y0 = 0;
                        Animation anms[] = new Animation[3];
                        // h becomes the tallest frame and y0 the highest (most negative) frame
                        // top, so placing each animation at y - y0 keeps every frame at or below
                        // y.
                        for (int j = 0; j < 3; j++) {
                            anms[j] = new Animation(j);
                            anms[j].reset();
                            for (int k = 0; k < anms[j].getFrameCount(); k++) {
                                int r[] = Animation.getRect(j, k);
                                if (r[3] > h) {
                                    h = r[3];
                                }
                                if (r[1] < y0) {
                                    y0 = r[1];
                                }
                            }
                        }
                        // The three animations are centred at 1/6, 1/2 and 5/6 of the text width,
                        // the middles of three equal columns; 240 px gives 40, 120 and 200.
                        int l = txtWidthPerScreen / 6;
                        for (int j = 0; j < 3; j++) {
                            vAltHelp.addElement(new Object[]{anms[j], new int[]{l, y - y0, Graphics.HCENTER | Graphics.TOP}});
                            l += txtWidthPerScreen / 3;
                        }
                        y += h + 10;
                        iAltHelpHeight += h + 20;
                    }
                    // The two images are centred at 1/4 and 3/4 of the width; an image that fails
                    // to load is skipped but its column is still used up.
                    y += 10;
                    int h = 0;
                    int l = txtWidthPerScreen / 4;
                    for (int j = 0; j < 2; j++) {
                        try {
                            Image img = Image.createImage(strPath + j + ".png");
                            vAltHelp.addElement(new Object[]{img, new int[]{l, y, Graphics.HCENTER | Graphics.TOP}});
                            if (img.getHeight() > h) {
                                h = img.getHeight();
                            }
                        } catch (IOException ex) {
                        }
                        l += txtWidthPerScreen / 2;
                    }
                    y += h + 10;
                    iAltHelpHeight += h + 20;
                } else {
                    String s = strTXTArray[i];
                    int offs = 0;
                    ImageFont fnt = Game.fontMnu;
                    int align = Graphics.TOP | Graphics.LEFT;
                    // A line starting with "~" loses the marker and is drawn centred in the
                    // alternate font.
                    if (s.startsWith("~")) {
                        s = strTXTArray[i].substring(1, s.length());
                        fnt = Game.fontAlt;
                        offs = txtWidthPerScreen >> 1;
                        align = Graphics.TOP | Graphics.HCENTER;
                    }
                    vAltHelp.addElement(new Object[]{s, new int[]{offs, y, align}, fnt});
                    // Plain lines add their font height to both the running y and the total
                    // height.
                    iAltHelpHeight += fnt.getHeight();
                    y += fnt.getHeight();
                }
            }
        }
    }

    /**
     * Clears the help text and display list, returns to page 0, unloads animation package 0 and
     * releases the graphics.
     */
    static void deinitHelp() {
        strTXTArray = null;
        currHelpPage = 0;
        vAltHelp = null;
        Animation.unload(0);
        deinitGraph();
    }

    /**
     * Draws the scroll bar when the content is taller than the text box and returns whether it
     * did. The range is pixels of the alternate page in help mode, otherwise lines; with 30 lines,
     * 20 per screen and position 5 the thumb sits at 30 + 5 * 260 / 10 = 160.
     */
    private static boolean drawHelpScrool(Graphics g) {
        boolean scrollable = true;
        if (strTXTArray.length <= linePerScreen
                && (!bAltHelp1 || iMenuGraph != GFX_HELP
                || iAltHelpHeight <= txtHeightPerScreen)) {
            scrollable = false;
        } else {
            int range = bAltHelp1 && (iMenuGraph == GFX_HELP)
                    ? iAltHelpHeight - txtHeightPerScreen : strTXTArray.length - linePerScreen;
            int scrHelpPos =
                    scrollYStart + (currHelpYPos * scrollHeight) / range;
            g.setColor(0xAA7700);
            g.drawLine(scrollXPos + (imgScrollSel.getWidth() >> 1), scrollYStart,
                    scrollXPos + (imgScrollSel.getWidth() >> 1), scrollYStart + scrollHeight);
            g.fillRect(scrollXPos + (imgScrollSel.getWidth() >> 1) - 2, scrollYStart - 2, 5, 5);
            g.fillRect(scrollXPos + (imgScrollSel.getWidth() >> 1) - 2, scrollYStart - 2 + scrollHeight, 5, 5);
            g.drawImage(imgScrollSel, scrollXPos, scrHelpPos, Graphics.LEFT | Graphics.VCENTER);

            // A press in a 20-px band at either end of the track, from the bar to the right screen
            // edge, raises the up or down key at most once every 200 ms and marks the touch
            // handled.
            if ((ScreenCanvas.iPointerState == 1
                    || ScreenCanvas.iPointerState == 2)
                    && lTouchScroolDelay <= System.currentTimeMillis()) {
                if (ScreenCanvas.isPointerPressedInArea(scrollXPos, scrollYStart - 3, ScreenCanvas.width,
                        scrollYStart - 3 + 20)) {
                    X.KeyUp = true;
                    lTouchScroolDelay = System.currentTimeMillis() + 200;
                    bHelpTouchHandled = true;
                }
                if (ScreenCanvas.isPointerPressedInArea(scrollXPos, scrollYStart + scrollHeight - 20, ScreenCanvas.width,
                        scrollYStart + scrollHeight + 3)) {
                    X.KeyDown = true;
                    lTouchScroolDelay = System.currentTimeMillis() + 200;
                    bHelpTouchHandled = true;
                }
            }
        }
        return scrollable;
    }

    /**
     * Draws the text screen for the help, info, score and name modes: background, scroll bar,
     * title plate, text or display list, name entry parts, then the soft keys.
     */
    static void drawHelp(Graphics g) {
        bHelpTouchHandled = false;
        if (iMenuGraph == GFX_HELP || iMenuGraph == GFX_INFO || iMenuGraph == GFX_SCORE || iMenuGraph == GFX_ENTER_NAME) {
            g.drawImage(imgMenuBG, 0, 0, Graphics.TOP | Graphics.LEFT);

            boolean scrollingIsAvailable = drawHelpScrool(g);

            // The title plate is the title plus two "W" widths, centred; the middle tile is
            // repeated under a clip so the last tile cannot run past the plate.
            int softW = Game.fontAlt.stringWidth(strTitle + "WW");
            int softX = (ScreenCanvas.width - softW) >> 1;
            g.setClip(softX, 0, softW, ScreenCanvas.height);
            for (int i = 0; i < softW; i += imgSoft[1].getWidth()) {
                g.drawImage(imgSoft[1], softX + i, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);
            g.drawImage(imgSoft[0], softX - imgSoft[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgSoft[2], softX + softW, 0, Graphics.TOP | Graphics.LEFT);
            int y = imgSoft[1].getHeight();
            // The default font is drawn 8 px lower to sit on the plate.
            if (ImageFont.defaultFont) {
                y += 8;
            }
            Game.fontAlt.drawString(g, strTitle, softX + (softW >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);

            // The alternate page is drawn through a clip 10 px wider than the text box, moved left
            // by half the thumb width when the scroll bar shows, and offset up by the pixel scroll
            // position.
            if (iMenuGraph == GFX_HELP && bAltHelp1 && vAltHelp != null) {
                int x = txtXStart + (scrollingIsAvailable ? -(imgScrollSel.getWidth() >> 1) : 0);
                int[] area = {x, txtYStart, txtWidthPerScreen + 10, txtHeightPerScreen};
                drawAltHelp1(g, vAltHelp, 0, -currHelpYPos, area);
            } else {

                // Plain mode draws at most linePerScreen lines starting at the scroll position;
                // info and name screens centre each line, help and score screens align it left.
                int lineCount = 0, lineIdx = currHelpYPos, lineY = txtYStart;
                while (lineCount < linePerScreen && lineIdx < strTXTArray.length) {
                    String text = strTXTArray[lineIdx];
                    ImageFont fnt = Game.fontMnu;
                    int anchor = iMenuGraph == GFX_INFO || iMenuGraph == GFX_ENTER_NAME
                            ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
                    int textOffset = (iMenuGraph == GFX_INFO || iMenuGraph == GFX_ENTER_NAME)
                            ? txtWidthPerScreen >> 1 : 0;
                    if (text.startsWith("~")) {
                        text = strTXTArray[lineIdx].substring(1, text.length());
                        fnt = Game.fontAlt;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                        textOffset = txtWidthPerScreen >> 1;
                    }
                    if (scrollingIsAvailable) {
                        textOffset -= imgScrollSel.getWidth() >> 1;
                    }
                    // Score mode right-aligns the score at the right edge of the text box on the
                    // same row as the name.
                    if (iMenuGraph == GFX_SCORE) {
                        String s = iScoreArray[lineIdx] + "";
                        int scoreX = txtXStart + textOffset;
                        fnt.drawString(g, s, txtWidthPerScreen + scoreX, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                    fnt.drawString(g, text, txtXStart + textOffset, lineY, anchor);
                    lineCount++;
                    lineIdx++;
                    // Rows advance by the menu font height even for lines drawn in the alternate
                    // font.
                    lineY += Game.fontMnu.getHeight();
                }
            }

            if (iMenuGraph == GFX_ENTER_NAME) {
                int offsetX = 0;
                int offsetY = 0;
                if (ImageFont.defaultFont) {
                    offsetX = 1;
                    offsetY = 10;
                }
                // Draws the current name in the name box and a green frame round the highlighted
                // letter cell.
                Game.fontMnu.drawString(g, strEnterLastName, iDrawNameX + offsetX, iDrawNameY + offsetY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x00FF00);
                g.drawRect(
                        iEnterNameParam[iEnterNamePos][1] - 1, iEnterNameParam[iEnterNamePos][2] - 1,
                        iEnterNameParam[iEnterNamePos][3] + 1, iEnterNameParam[iEnterNamePos][4] + 1);

                // A touch inside a letter cell highlights it and reports the cell to
                // processEnterName; the pointer state is cleared so the same touch is not read
                // again, and with no touch the report is reset to -1.
                if (ScreenCanvas.iPointerState == 1
                        || ScreenCanvas.iPointerState == 2) {
                    for (int slot = 0; slot < iEnterNameParam.length; slot++) {
                        if (ScreenCanvas.isPointerInArea(
                                iEnterNameParam[slot][1], iEnterNameParam[slot][2],
                                iEnterNameParam[slot][1] + iEnterNameParam[slot][3],
                                iEnterNameParam[slot][2] + iEnterNameParam[slot][4])) {
                            iEnterNamePos = slot;
                            ScreenCanvas.iEnterNameLetter = slot;
                            ScreenCanvas.iPointerState = 0;
                            bHelpTouchHandled = true;
                        }

                    }
                } else {
                    ScreenCanvas.iEnterNameLetter = -1;
                }
            }

            // Soft keys are drawn last, so a touch already used above is not also taken as a soft
            // key press.
            drawSoft(g, strSoftL, false);
            drawSoft(g, strSoftR, true);
        }
    }

    /**
     * Draws display-list entries inside areaRect, offset by xOffs and yOffs, and skips any whose
     * height does not overlap the area: with the area at y 20 and 280 tall, a 14-px string at y 10
     * is drawn but one at y 300 is not. Animations advance one frame per call even when skipped.
     */
    private static void drawAltHelp1(Graphics g, Vector objects, int xOffs, int yOffs, int[] areaRect) {
        if (objects == null || areaRect == null) {
            return;
        }
        for (int i = 0, cnt = objects.size(); i < cnt; i++) {
            // The clip is set again before every entry, so each one is cut to the area.
            g.setClip(areaRect[0], areaRect[1], areaRect[2], areaRect[3]);
            Object[] objArr = (Object[]) objects.elementAt(i);
            Object item = objArr[0];
            int[] params = (int[]) objArr[1];
            int scr_x = areaRect[0] + xOffs + params[0];
            int scr_y = areaRect[1] + yOffs + params[1];
            if (item instanceof String) {
                ImageFont imgfnt = (ImageFont) objArr[2];
                if (imgfnt.getHeight() + scr_y > areaRect[1] && scr_y < areaRect[1] + areaRect[3]) {
                    imgfnt.drawString(g, (String) item, scr_x, scr_y, params[2]);
                }
            } else if (item instanceof Image) {
                Image img = (Image) item;
                if (img.getHeight() + scr_y > areaRect[1] && scr_y < areaRect[1] + areaRect[3]) {
                    g.drawImage(img, scr_x, scr_y, params[2]);
                }
            } else if (item instanceof Animation) {
                Animation anm = (Animation) item;
                int[] rect = Animation.getRect(anm.id, anm.currentFrame);
                if (rect[1] + scr_y + rect[3] > areaRect[1] && rect[1] + scr_y < areaRect[1] + areaRect[3]) {
                    anm.draw(g, scr_x, scr_y);
                }
                anm.setNextFrame();
            }
        }
    }

    /**
     * Draws one soft-key plate on the bottom edge and turns a press on it into the matching soft
     * key. An empty label draws nothing and reacts to no touch.
     */
    private static void drawSoft(Graphics g, String str, boolean isRightSoft) {
        if (str.equals("")) {
            return;
        }
        int softW = Game.fontAlt.stringWidth(str);
        int softX;
        // With "BBSofts" on, the sides are swapped and labels are centred at 1/3 and 2/3 of the
        // width; the swapped side also decides which key a press triggers.
        if (X.getProperty("BBSofts", bBBSoftDefault)) {
            if (isRightSoft) {
                isRightSoft = false;
            } else {
                isRightSoft = true;
            }
            if (!isRightSoft) {
                softX = ScreenCanvas.width / 3;
            } else {
                softX = ScreenCanvas.width * 2 / 3;
            }
            softX -= softW >> 1;
        } else {
            // Otherwise the left label starts one cap width from the left edge and the right label
            // ends one cap width from the right edge.
            if (!isRightSoft) {
                softX = imgSoft[0].getWidth();
            } else {
                softX = ScreenCanvas.width - imgSoft[0].getWidth();
            }
            if (isRightSoft) {
                softX -= softW;
            }
        }
        g.setClip(softX, 0, softW, ScreenCanvas.height);
        for (int i = 0; i < softW; i += imgSoft[1].getWidth()) {
            g.drawImage(imgSoft[1], softX + i, ScreenCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);
        g.drawImage(imgSoft[0], softX - imgSoft[0].getWidth(), ScreenCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgSoft[2], softX + softW, ScreenCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
        int y = ScreenCanvas.height;
        if (ImageFont.defaultFont) {
            y += 8;
        }
        Game.fontAlt.drawString(g, str, softX + (softW >> 1), y, Graphics.BOTTOM
                | Graphics.HCENTER);

        if (!bHelpTouchHandled) {
            // Touch area reaches one plate height beyond the label on each side, is at least 72 px
            // wide, is pulled back inside the right edge and covers the bottom 50 px.
            int x = softX - imgSoft[1].getHeight();
            int w = softW + (imgSoft[1].getHeight() << 1);
            if (w < 72) {
                w = 72;
            }
            if (x + w > ScreenCanvas.width) {
                x = ScreenCanvas.width - w;
            }
            boolean stylusInArea = ScreenCanvas.isPointerPressedInArea(x, ScreenCanvas.height - 50, x + w, ScreenCanvas.height);
            if (stylusInArea) {
                if (!isRightSoft) {
                    X.setKey(X.KEY_LEFTSOFT, stylusInArea);
                    ScreenCanvas.iPointerState = 0;
                } else {
                    X.setKey(X.KEY_RIGHTSOFT, stylusInArea);
                    ScreenCanvas.iPointerState = 0;
                }
            }
        }
    }

    /**
     * Handles one frame of help input and returns true when help should be left. Outside help mode
     * it builds the graphics and loads the current page, returning false. Touch drags scroll
     * first, then at most one of down, up, left soft or right soft is handled.
     */
    static boolean processHelp() {
        boolean leaveHelp = false;
        if (iMenuGraph == GFX_HELP) {
            if (!bHelpTouchHandled) {
                if (bAltHelp1 && vAltHelp != null) {
                    // Drags on the alternate page scroll in pixels, clamped to 0 .. iAltHelpHeight
                    // - txtHeightPerScreen; the lower clamp comes last, so a page shorter than the
                    // box stays at 0.
                    if ((iTouchScroll = ScreenCanvas.getTouchScrollOffset(false, 1)) != 0) {
                        currHelpYPos += iTouchScroll;
                        if (currHelpYPos + txtHeightPerScreen > iAltHelpHeight) {
                            currHelpYPos = iAltHelpHeight - txtHeightPerScreen;
                        }
                        if (currHelpYPos < 0) {
                            currHelpYPos = 0;
                        }
                        bHelpTouchHandled = true;
                    }
                } else if ((iTouchScroll = ScreenCanvas.getTouchScrollOffset(false, Game.fontMnu.getHeight())) != 0) {
                    currHelpYPos += iTouchScroll;
                    if (currHelpYPos + linePerScreen > strTXTArray.length) {
                        currHelpYPos = strTXTArray.length - linePerScreen;
                    }
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                    bHelpTouchHandled = true;
                }
            }
            if (X.KeyDown) {
                X.KeyDown = false;
                if (bAltHelp1 && vAltHelp != null) {
                    // Keys move the alternate page by one menu-font height in pixels, and plain
                    // text by one line.
                    currHelpYPos += Game.fontMnu.getHeight();
                    if (currHelpYPos + txtHeightPerScreen > iAltHelpHeight) {
                        currHelpYPos = iAltHelpHeight - txtHeightPerScreen;
                    }
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                } else {
                    currHelpYPos++;
                    if (currHelpYPos + linePerScreen > strTXTArray.length) {
                        currHelpYPos = strTXTArray.length - linePerScreen;
                        if (currHelpYPos < 0) {
                            currHelpYPos = 0;
                        }
                    }
                }
            } else if (X.KeyUp) {
                X.KeyUp = false;
                if (bAltHelp1 && vAltHelp != null) {
                    currHelpYPos -= Game.fontMnu.getHeight();
                    if (currHelpYPos + txtHeightPerScreen > iAltHelpHeight) {
                        currHelpYPos = iAltHelpHeight - txtHeightPerScreen;
                    }
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                } else {
                    currHelpYPos--;
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                }
            } else if (X.SoftLeft) {
                X.SoftLeft = false;
                // In STATE_FIRST_CTRL_HELP there is no previous page, so the left key is ignored.
                if (Game.state != Game.STATE_FIRST_CTRL_HELP) {
                    if (currHelpPage == 0) {
                        leaveHelp = true;
                    } else {
                        initHelp(currHelpPage - 1);
                    }
                }
            } else if (X.SoftRight) {
                X.SoftRight = false;
                // Leaving from the last page resets the page to 0, so help starts over next time.
                if (currHelpPage == maxHelpPage - 1) {
                    currHelpPage = 0;
                    leaveHelp = true;
                } else {
                    initHelp(currHelpPage + 1);
                }
            }
        } else {
            initGraph(GFX_HELP);
            initHelp(currHelpPage);
        }
        return leaveHelp;
    }

    /**
     * Prepares the info screen. A title or soft label starting with "_" is used as literal text
     * after the marker; otherwise it is a key for X.getProperty, and a null soft label gives no
     * key. Short messages are centred vertically: 4 lines of 14 px in a 280-px box move the text
     * down by 112 px.
     */
    static void initInfo(String _title, String _message, String _strSoftL, String _strSoftR) {
        if (_title.startsWith("_")) {
            strTitle = _title.substring(1);
        } else {
            strTitle = X.getProperty(_title);
        }
        // initGraph sets txtYStart and the text width, so it has to run before wrapping and
        // centring.
        initGraph(GFX_INFO);

        strTXTArray = splitText(txtWidthPerScreen, _message);
        int tmpHeight = (txtHeightPerScreen - strTXTArray.length * Game.fontMnu.getHeight()) >> 1;
        if (tmpHeight > 0) {
            txtYStart += tmpHeight;
        }

        currHelpYPos = 0;
        if (_strSoftL == null) {
            _strSoftL = "";
        } else if (!_strSoftL.startsWith("_")) {
            _strSoftL = X.getProperty(_strSoftL);
        } else {
            _strSoftL = _strSoftL.substring(1);
        }
        strSoftL = _strSoftL;
        if (_strSoftR == null) {
            _strSoftR = "";
        } else if (!_strSoftR.startsWith("_")) {
            _strSoftR = X.getProperty(_strSoftR);
        } else {
            _strSoftR = _strSoftR.substring(1);
        }
        strSoftR = _strSoftR;
    }

    /**
     * Handles one frame of input on the info and score screens and returns which key ended it, or
     * INFO_NONE; scrolling works in whole lines. When Game.state is 18, each of the three keys
     * also calls platformRequest with the "URL" property and sets Z.isActive to false before
     * returning.
     */
    static int processInfo() {
        if (iMenuGraph == GFX_INFO || iMenuGraph == GFX_SCORE) {
            if (!bHelpTouchHandled) {
                if ((iTouchScroll = ScreenCanvas.getTouchScrollOffset(false, Game.fontMnu.getHeight())) != 0) {
                    currHelpYPos += iTouchScroll;
                    if (currHelpYPos + linePerScreen > strTXTArray.length) {
                        currHelpYPos = strTXTArray.length - linePerScreen;
                    }
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                    bHelpTouchHandled = true;
                }
            }
            if (X.KeyDown) {
                X.KeyDown = false;
                currHelpYPos++;
                if (currHelpYPos + linePerScreen > strTXTArray.length) {
                    currHelpYPos = strTXTArray.length - linePerScreen;
                    if (currHelpYPos < 0) {
                        currHelpYPos = 0;
                    }
                }
            } else if (X.KeyUp) {
                X.KeyUp = false;
                currHelpYPos--;
                if (currHelpYPos < 0) {
                    currHelpYPos = 0;
                }
            } else if (X.SoftLeft) {
                X.SoftLeft = false;
                if (Game.state == 18) {
                    ScreenCanvas.platformRequest( X.getProperty("URL") );
                    Z.isActive = false;
                }
                return INFO_SOFTL;
            } else if (X.SoftRight) {
                if (Game.state == 18) {
                    ScreenCanvas.platformRequest( X.getProperty("URL") );
                    Z.isActive = false;
                }
                X.SoftRight = false;
                return INFO_SOFTR;

            } else if (X.KeyFire) {
                if (Game.state == 18) {

                    ScreenCanvas.platformRequest( X.getProperty("URL") );
                    Z.isActive = false;
                }
                X.KeyFire = false;
                return INFO_FIRE;
            }
        }
        return INFO_NONE;
    }

    /**
     * Maps twelve letters to a partner letter and returns every other character unchanged; the
     * mapping is one-way, so getAltChar('A') is 'S' but getAltChar('S') is 'S'.
     */
    static char getAltChar(char inChar) {
        char chRet = inChar;
        switch (inChar) {
            case 'A':
                chRet = 'S';
                break;
            case 'B':
                chRet = 'N';
                break;
            case 'C':
                chRet = 'V';
                break;
            case 'D':
                chRet = 'F';
                break;
            case 'E':
                chRet = 'R';
                break;
            case 'G':
                chRet = 'H';
                break;
            case 'J':
                chRet = 'K';
                break;
            case 'O':
                chRet = 'P';
                break;
            case 'Q':
                chRet = 'W';
                break;
            case 'T':
                chRet = 'Y';
                break;
            case 'U':
                chRet = 'I';
                break;
            case 'Z':
                chRet = 'X';
                break;
            default:
                break;
        }
        return chRet;
    }

    /**
     * Prepares the name screen with the prompt wrapped and centred above the name box, OK on the
     * left key and Clear on the right key.
     */
    static void initEnterName() {
        strTitle = X.getProperty("strName");
        initGraph(GFX_ENTER_NAME);
        strTXTArray = splitText(txtWidthPerScreen, X.getProperty("txtEnterName"));
        int tmpHeight = (txtHeightPerScreen - strTXTArray.length * Game.fontMnu.getHeight()) >> 1;
        if (tmpHeight > 0) {
            txtYStart += tmpHeight;
        }

        currHelpYPos = 0;
        strSoftL = X.getProperty("strOK");
        strSoftR = X.getProperty("strClear");
    }

    /**
     * Handles one frame of name entry and returns INFO_SOFTL when the left key confirms, otherwise
     * INFO_NONE. Releases all keys at the end, so each press acts once.
     */
    static int processEnterName() {
        if (iMenuGraph == GFX_ENTER_NAME) {
            // A tap on the highlighted letter acts as fire and adds it; a tap on another letter
            // only moves the highlight.
            if (ScreenCanvas.iEnterNameLetter != -1) {
                if (iEnterNamePos == ScreenCanvas.iEnterNameLetter) {
                    X.KeyFire = true;
                } else {
                    iEnterNamePos = ScreenCanvas.iEnterNameLetter;
                }
                ScreenCanvas.iEnterNameLetter = -1;
            }
            // With "BB_Pearl" on, a letter repeated within 2 s replaces the last one with its
            // partner and back: name "BOA" and 'A' again gives "BOS", and 'A' once more gives
            // "BOA".
            if (lastEnterChar != 0 && X.getProperty("BB_Pearl", false)) {
                if (System.currentTimeMillis() - GameMenu.lastTimeCharSelected < GameMenu.TIME_FOR_CHAR_SELECT && GameMenu.strEnterLastName.length() > 0) {
                    char lastChar = strEnterLastName.charAt(strEnterLastName.length() - 1);
                    if (GameMenu.lastEnterChar == lastChar) {
                        GameMenu.lastEnterChar = GameMenu.getAltChar(GameMenu.lastEnterChar);
                        GameMenu.strEnterLastName = GameMenu.strEnterLastName.substring(0, strEnterLastName.length() - 1);
                    } else if (GameMenu.getAltChar(GameMenu.lastEnterChar) == lastChar) {
                        GameMenu.strEnterLastName = GameMenu.strEnterLastName.substring(0, strEnterLastName.length() - 1);
                    }
                }
                GameMenu.lastTimeCharSelected = System.currentTimeMillis();
            }

            if (lastEnterChar != 0) {
                // The letter is added through its grid row, whose code is 'A' plus the row index.
                iEnterNamePos = lastEnterChar - 'A';
                if (strEnterLastName.length() < 10) {
                    strEnterLastName += (char) iEnterNameParam[iEnterNamePos][0];
                }
                lastEnterChar = 0;
                X.releaseAll();
            }
            if (X.SoftLeft) {
                X.SoftLeft = false;
                return INFO_SOFTL;
            } else if (X.SoftRight) {
                // The right key deletes the last character and does nothing on an empty name.
                if (strEnterLastName.length() > 0) {
                    strEnterLastName = strEnterLastName.substring(0, strEnterLastName.length() - 1);
                }
            } else if (X.KeyFire) {
                if (strEnterLastName.length() < 10) {
                    strEnterLastName += (char) iEnterNameParam[iEnterNamePos][0];
                }
            } else if (X.KeyLeft) {
                // Left and right wrap around all 26 letters, so left on A goes to Z.
                iEnterNamePos--;
                if (iEnterNamePos < 0) {
                    iEnterNamePos = iEnterNameParam.length - 1;
                }
            } else if (X.KeyRight) {
                iEnterNamePos++;
                if (iEnterNamePos >= iEnterNameParam.length) {
                    iEnterNamePos = 0;
                }
            } else if (X.KeyUp) {
                // Up picks, among earlier cells on a higher row, the one nearest by horizontal
                // plus vertical distance; with 13 per row, P at index 15 moves to C at index 2
                // straight above. When no row is higher the highlight stays.
                int bestDelta = Integer.MAX_VALUE;
                int bestPos = iEnterNamePos;
                for (int candidate = iEnterNamePos; candidate >= 0; candidate--) {
                    if (iEnterNameParam[iEnterNamePos][2] > iEnterNameParam[candidate][2]) {
                        int delta = Math.abs(iEnterNameParam[iEnterNamePos][1] - iEnterNameParam[candidate][1])
                                + Math.abs(iEnterNameParam[iEnterNamePos][2] - iEnterNameParam[candidate][2]);
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestPos = candidate;
                        }
                    }
                }
                iEnterNamePos = bestPos;
            } else if (X.KeyDown) {
                // Down does the same over later cells on a lower row.
                int bestDelta = Integer.MAX_VALUE;
                int bestPos = iEnterNamePos;
                for (int candidate = iEnterNamePos; candidate < iEnterNameParam.length; candidate++) {
                    if (iEnterNameParam[iEnterNamePos][2] < iEnterNameParam[candidate][2]) {
                        int delta = Math.abs(iEnterNameParam[iEnterNamePos][1] - iEnterNameParam[candidate][1])
                                + Math.abs(iEnterNameParam[iEnterNamePos][2] - iEnterNameParam[candidate][2]);
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestPos = candidate;
                        }
                    }
                }
                iEnterNamePos = bestPos;
            }
            X.releaseAll();
        }
        return INFO_NONE;
    }

    /**
     * Loads the table of the given game type, centres it vertically and sets soft labels from
     * property keys; a null key gives no label.
     */
    static void initScore(int iGameType, String _strSoftL, String _strSoftR) {
        iScoreGameType = iGameType;
        strTitle = X.getProperty("mnuScore");
        initGraph(GFX_SCORE);
        GameMenu.loadScoreFromRMS();
        int tmpHeight = (txtHeightPerScreen - strTXTArray.length * Game.fontMnu.getHeight()) >> 1;
        if (tmpHeight > 0) {
            txtYStart += tmpHeight;
        }

        currHelpYPos = 0;
        strSoftL = _strSoftL == null ? "" : X.getProperty(_strSoftL);
        strSoftR = _strSoftR == null ? "" : X.getProperty(_strSoftR);
    }

    /**
     * Inserts the entry before the first lower score, moves later entries down and drops the last,
     * then saves at once. Equal scores go after existing ones: 500, 300, 100 plus 300 gives 500,
     * 300, 300. A score not above any entry is not added and nothing is saved.
     */
    static void addScore(String name, int resultScore) {
        for (int i = 0; i < strTXTArray.length; i++) {
            if (iScoreArray[i] < resultScore) {
                if (i + 1 != strTXTArray.length) {
                    System.arraycopy(iScoreArray, i, iScoreArray, i + 1, iScoreArray.length - i - 1);
                    System.arraycopy(strTXTArray, i, strTXTArray, i + 1, strTXTArray.length - i - 1);
                }
                strTXTArray[i] = name;
                iScoreArray[i] = resultScore;
                saveScoreToRMS();
                break;
            }
        }
    }

    /**
     * Default table: 10 entries, each with the "strEmpty" text and score 0.
     */
    static void resetScores() {
        strTXTArray = new String[10];
        iScoreArray = new int[10];
        for (int i = 0; i < strTXTArray.length; i++) {
            strTXTArray[i] = X.getProperty("strEmpty");
            iScoreArray[i] = 0;
        }
    }

    /**
     * Reads record 1 of the store for iScoreGameType: one byte with the entry count, then a UTF
     * name and a 4-byte score per entry. Starts from the default table, so an empty store leaves
     * ten default entries; returns true only when the whole record was read.
     */
    static boolean loadScoreFromRMS() {
        resetScores();
        // LOAD HI-SCORE FROM RMS
        boolean fRet = false;
        RecordStore myStore = null;
        try {
            myStore = RecordStore.openRecordStore("hs" + iScoreGameType, true);
            if (myStore.getNumRecords() != 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(myStore.getRecord(1)));
                int ItemsNum = dis.read();
                strTXTArray = new String[ItemsNum];
                iScoreArray = new int[ItemsNum];
                for (int i = 0; i < ItemsNum; i++) {
                    strTXTArray[i] = dis.readUTF();
                    iScoreArray[i] = dis.readInt();
                }
                dis.close();
                fRet = true;
            }
        } catch (Exception e) {
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception e) {
                }
                Z.sleep(10);
            }
        }
        return fRet;
    }

    /**
     * Writes the table in the format loadScoreFromRMS reads, replacing record 1 when the store has
     * records and adding it otherwise. The count is written as one byte, so only its low 8 bits
     * are kept. Errors are ignored.
     */
    static void saveScoreToRMS() {
        RecordStore myStore = null;
        try {
            myStore = RecordStore.openRecordStore("hs" + iScoreGameType, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(strTXTArray.length);
            for (int i = 0; i < strTXTArray.length; i++) {
                dos.writeUTF(strTXTArray[i]);
                dos.writeInt(iScoreArray[i]);
            }
            byte[] data = baos.toByteArray();
            if (myStore.getNumRecords() != 0) {
                myStore.setRecord(1, data, 0, data.length);
            } else {
                myStore.addRecord(data, 0, data.length);
            }
            dos.close();
        } catch (Exception e) {
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception e) {
                }
                Z.sleep(10);
            }
        }
    }

    /**
     * Compares the application property named by X.str_b1Vendor with a value that X.hexToBytes
     * derives from the "VVC" property and X.scrPer3, and stores results in X.items under that
     * property name. Returns the value from X.getRandomDelay, negated when the two match; an
     * exception leaves the value as it stood.
     */
    static int eVerifyVendor() {
        final Z self = Z.self;
        final Hashtable hash = X.items;
        String propertyName = "VVC";
        int xorParam = X.scrPer3;
        int b2;
        b2 = X.getRandomDelay();

        try {
            String strVendorKey = new String(X.str_b1Vendor);
            String strVendor = MIDlet.getAppProperty(strVendorKey);
            String strVendorEtalon = new String(X.hexToBytes(X.getProperty(propertyName), xorParam, false));
            if (!strVendor.equals(strVendorEtalon)) {
                String temp = new String(X.str_b3NoUse2);
                if (MIDlet.getAppProperty(temp).equals(strVendorEtalon)) {
                    hash.put(strVendorKey, -b2 + "");
                }
            } else {
                b2 = -b2;
                hash.put(strVendorKey, b2 + "");
                String temp = new String(X.str_b6NoUse3);
                if (MIDlet.getAppProperty(temp).equals("1.1")) {
                    hash.put(strVendorKey, "1.1");
                } else {
                    hash.put(strVendorKey, "1.0");
                }
                String temp1 = new String(X.str_b9NoUse4);
                if (MIDlet.getAppProperty(temp1).equals("1.0")) {
                    hash.put(strVendorKey, "1.0");
                } else {
                    hash.put(strVendorKey, "2.0");
                }
            }
        } catch (Exception e) {
        }
        return b2;
    }

    // Variables
    String menuItemName[][];
    /**
     * Each row of menuItemName holds the alternative labels of one item, menuItemState picks the
     * label shown, and menuItemRet gives each item the id used by setItemState and getItemState.
     */
    int menuItemRet[];
    int menuItemState[];
    /**
     * Width of the selection bar: the widest label of this menu plus two "W" widths.
     */
    int itemsWidth;
    int currentItem;
    /**
     * First item shown when the list has to scroll.
     */
    int currentOffsetItem;

    // Constructor
    GameMenu(String item[][], int itemRet[]) {
        // The arrays are stored as given, not copied, so the caller's later changes show in the
        // menu.
        menuItemName = item;
        menuItemRet = itemRet;

        // Init default state
        menuItemState = new int[menuItemName.length];

        // Init current item
        currentItem = 0;
        currentOffsetItem = 0;

        // Calculate items width
        calcItemsWidth();
        // Widens the shared maxima used by initGraph(GFX_MENU) to size the box.
        iMenuWidthMax = (iMenuWidthMax < itemsWidth) ? itemsWidth : iMenuWidthMax;
        iMenuLineMax = (iMenuLineMax < menuItemName.length)
                ? menuItemName.length : iMenuLineMax;
    }

    /**
     * Measures every label of every item with the menu font, so a switchable item reserves room
     * for its longest label.
     */
    void calcItemsWidth() {
        itemsWidth = 0;
        for (int j = 0; j < menuItemName.length; j++) {
            for (int i = 0; i < menuItemName[j].length; i++) {
                int cW = Game.fontMnu.stringWidth(menuItemName[j][i]);
                if (itemsWidth < cW) {
                    itemsWidth = cW;
                }
            }
        }
        itemsWidth += Game.fontMnu.stringWidth("WW");
    }

    // Process commands, navigation, etc.
    boolean processMenu() {
        // Outside menu mode this builds the menu graphics and returns false. Up and down move the
        // highlight and stop at the ends; fire or the left soft key clears both flags and returns
        // true, leaving currentItem as the choice.
        if (iMenuGraph == GFX_MENU) {
            if (X.KeyUp) {
                if (currentItem > 0) {
                    currentItem--;
                }
            } else if (X.KeyDown) {
                if (currentItem < (menuItemName.length - 1)) {
                    currentItem++;
                }
            } else if (X.KeyFire | X.SoftLeft) {
                X.SoftLeft = false;
                X.KeyFire = false;
                return true;
            }
        } else {
            initGraph(GFX_MENU);
        }
        return (false);
    }

    /**
     * Cycles the current item to its next label and wraps to the first; with two labels it goes 0,
     * 1, 0.
     */
    void incItemState() {
        menuItemState[currentItem]++;
        if (menuItemState[currentItem] >= menuItemName[currentItem].length) {
            menuItemState[currentItem] = 0;
        }
    }

    /**
     * Sets the label of the first item with the given id, taking 0 for a value past the last
     * label, and returns the stored value, or -1 when no item has that id.
     */
    int setItemState(int idItem, int state) {
        for (int i = 0; i < menuItemRet.length; i++) {
            if (menuItemRet[i] == idItem) {
                menuItemState[i] = state;
                if (menuItemState[i] >= menuItemName[i].length) {
                    menuItemState[i] = 0;
                }
                return (menuItemState[i]);
            }
        }
        return (-1);
    }

    /**
     * Returns the label index of the first item with the given id, or -1 when none has it.
     */
    int getItemState(int idItem) {
        for (int i = 0; i < menuItemRet.length; i++) {
            if (menuItemRet[i] == idItem) {
                return (menuItemState[i]);
            }
        }
        return (-1);
    }

    // Draw menu
    void drawMenu(Graphics g) {
        if (iMenuGraph == GFX_MENU) {
            int yItem;
            g.drawImage(imgMenuBG, 0, 0, Graphics.TOP | Graphics.LEFT);

            boolean fScroll = false;
            // When all items fit, yItem is the centre of the first row in a centred block: a
            // 200-px box with 5 rows of 19 px gives mnuY + 52 + 9.
            int hItems = mnuItemH * menuItemName.length;
            int hWork = hItems;
            if (hWork <= mnuH) {
                // разместить в центре
                yItem = mnuY + ((mnuH - hItems) >> 1) + (mnuItemH >> 1);
            } else {
                // включить прокрутку
                fScroll = true;
                // отодвинуть от края
                yItem = mnuY + imgMenuDn.getHeight() + ((imgMenuDn.getHeight() + mnuItemH) >> 1);
                // When scrolling, three arrow heights are reserved and the window is rounded down
                // to whole rows: 200 - 30 = 170 holds 8 rows of 19 px, i.e. 152, and the 18 px
                // left over move the first row down by 9.
                hWork = mnuH - imgMenuDn.getHeight() * 3;
                int tmp = (hWork / mnuItemH) * mnuItemH;
                // растенуть лишнее
                yItem += (hWork - tmp) >> 1;
                hWork = tmp;
            }
            int ySelector = yItem + (currentItem - currentOffsetItem) * mnuItemH;

            // The window moves by at most one item per frame toward the highlighted item; the
            // selector position is worked out again afterwards.
            if (fScroll) {
                if (ySelector > yItem + hWork - (mnuItemH >> 1)) {
                    currentOffsetItem++;
                } else if (ySelector < yItem) {
                    currentOffsetItem--;
                }
            }
            ySelector = yItem + (currentItem - currentOffsetItem) * mnuItemH;

            // Selector: items background
            g.setClip((ScreenCanvas.width - itemsWidth) >> 1, 0, itemsWidth, ScreenCanvas.height);
            for (int xPos = 0, x = (ScreenCanvas.width - itemsWidth) >> 1; xPos < itemsWidth; xPos += imgSelect[1].getWidth(), x += imgSelect[1].getWidth()) {
                g.drawImage(imgSelect[1], x, ySelector, Graphics.VCENTER | Graphics.LEFT);
            }
            // left and right
            {
                g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);
                g.drawImage(imgSelect[0], (ScreenCanvas.width - itemsWidth) >> 1, ySelector,
                        Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(imgSelect[2], (ScreenCanvas.width + itemsWidth) >> 1, ySelector,
                        Graphics.VCENTER | Graphics.LEFT);
            }

            // The time in steps of 128 ms taken modulo 5 gives the pattern -1, 0, 1, 0, -1, which
            // nudges the scroll arrows by a pixel.
            int bugOffset = (Math.abs((int) System.currentTimeMillis() >> 7)) % 5;
            switch (bugOffset) {
                case 0:
                    bugOffset = -1;
                    break;
                case 1:
                    bugOffset = 0;
                    break;
                case 2:
                    bugOffset = 1;
                    break;
                case 3:
                    bugOffset = 0;
                    break;
                default:
                    bugOffset = -1;
                    break;
            }

            g.drawImage(imgSelBug[0], ((ScreenCanvas.width - itemsWidth) >> 1) - 2,
                    ySelector - 1, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(imgSelBug[1], ((ScreenCanvas.width + itemsWidth) >> 1) + 2,
                    ySelector - 1, Graphics.VCENTER | Graphics.LEFT);

            boolean fScrUp, fScrDn;

            // The up arrow shows when items are hidden above; the down arrow shows when the last
            // row drawn is not the last item.
            if (currentOffsetItem > 0) {
                fScrUp = true;
            } else {
                fScrUp = false;
            }
            fScrDn = false;
            // Labels are drawn top-anchored 4 px down with the default font and on the baseline
            // otherwise; either loop stops at the end of the window or the last item.
            if (ImageFont.defaultFont) {
                for (int i = currentOffsetItem, yCoord = yItem; yCoord < yItem + hWork - (mnuItemH >> 1) && i < menuItemName.length; i++, yCoord += mnuItemH) {
                    Game.fontMnu.drawString(g, menuItemName[i][menuItemState[i]],
                            ScreenCanvas.width >> 1, yCoord + 4, Graphics.TOP | Graphics.HCENTER);
                    if (i == menuItemName.length - 1) {
                        fScrDn = false;
                    } else {
                        fScrDn = true;
                    }
                }
            } else {
                for (int i = currentOffsetItem, yCoord = yItem; yCoord < yItem + hWork - (mnuItemH >> 1) && i < menuItemName.length; i++, yCoord += mnuItemH) {
                    Game.fontMnu.drawString(g, menuItemName[i][menuItemState[i]],
                            ScreenCanvas.width >> 1, yCoord, Graphics.BASELINE | Graphics.HCENTER);
                    if (i == menuItemName.length - 1) {
                        fScrDn = false;
                    } else {
                        fScrDn = true;
                    }
                }
            }

            if (hItems > mnuH) {
                if (fScrUp) {
                	g.drawImage(imgMenuUp, ScreenCanvas.width >> 1, mnuY + bugOffset, Graphics.HCENTER | Graphics.TOP);
            	}
            	if (fScrDn) {
            		g.drawImage(imgMenuDn, ScreenCanvas.width >> 1, mnuY + mnuH - bugOffset, Graphics.HCENTER | Graphics.BOTTOM);
            	}
            }

            // Touch is read only while the pointer state is 1 or 2.
            if(ScreenCanvas.iPointerState!= 1 && ScreenCanvas.iPointerState != 2){
                return;
            }
            // A press on the selection bar fires the item, unless this touch already produced
            // arrow presses, in which case all keys are released so dragging the selection under
            // the finger does not select it.
            if (ScreenCanvas.isPointerInArea(
                    (ScreenCanvas.width - itemsWidth) >> 1,
                    ySelector - (imgSelect[1].getHeight() >> 1),
                    (ScreenCanvas.width + itemsWidth) >> 1,
                    ySelector + (imgSelect[1].getHeight() >> 1))) {
                if (X.KeyArrowPressed) {
                    X.KeyArrowPressed = false;
                    X.releaseAll();
                    ScreenCanvas.iPointerState = 0;
                } else {
                    X.KeyFire = true;
                    ScreenCanvas.iPointerState = 0;
                }
            }


            // A press above the bar, up to the top arrow, raises the up key, and one below it,
            // down to the bottom arrow, raises the down key, at most once every 100 ms; either
            // marks the touch as an arrow press.
            if (ScreenCanvas.isPointerInArea(
                    (ScreenCanvas.width - itemsWidth) >> 1,
                    mnuY - imgMenuUp.getHeight(),
                    (ScreenCanvas.width + itemsWidth) >> 1,
                    ySelector - (imgSelect[1].getHeight() >> 1))) {
                if (lTouchScroolDelay < System.currentTimeMillis()) {
                    X.KeyUp = true;
                    X.KeyArrowPressed = true;
                    lTouchScroolDelay = System.currentTimeMillis() + 100;
                } else {
                    X.KeyUp = false;
                }
            }

            if (ScreenCanvas.isPointerInArea(
                    (ScreenCanvas.width - itemsWidth) >> 1,
                    ySelector + (imgSelect[1].getHeight() >> 1),
                    (ScreenCanvas.width + itemsWidth) >> 1,
                    mnuY + mnuH + imgMenuDn.getHeight())) {
                if (lTouchScroolDelay < System.currentTimeMillis()) {
                    X.KeyDown = true;
                    X.KeyArrowPressed = true;
                    lTouchScroolDelay = System.currentTimeMillis() + 100;
                } else {
                    X.KeyDown = false;
                }
            }

        }
    }

}
