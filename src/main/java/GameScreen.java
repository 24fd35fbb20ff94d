/*
 * Runs a small MIDP game on one full-screen canvas. A numeric screenState decides which keys are
 * acted on and what paint draws, and run, re-queued through callSerially, advances the game logic
 * no more often than every 40 ms while play is active. keyPressed and keyReleased keep static
 * press flags and a keyFlags bitmask up to date. handleMenuKey and handleKeyAction then act on
 * presses, and handleReleaseAction acts on releases. Game state lives in static fields and
 * parallel int arrays in which -1979 marks an empty slot; paintGameplay gathers visible objects
 * into the active sprite arrays, sorts them by depth and paints them. Options, a five-entry score
 * table and one saved game persist in record stores "A", "B" and "C", and menu music plays through
 * a MIDI player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {

  /**
   * Image drawn centred behind the title screens and every panel; handleReleaseAction replaces it
   * with /s.png when leaving state 1.
   */
  public static Image titleImage;
  public static final Random random;
  public static final StringBuffer textBuffer;
  /**
   * Nine slots filled by loadImages from /res/<index>.png. Slot 0 is a strip of ten digit glyphs
   * read by drawNumber, 5 is the background tile, 6 the block, 7 the life icon, 8 the icon beside
   * the pickup counter, and 1 to 4 are sprite sheets. A failed load leaves its slot null.
   */
  public Image images[] = new Image[9];
  public static Font font;
  /**
   * Row height used by every text layout. The static initialiser sets it once, and
   * updateLineHeight in the constructor replaces that value with the font height minus 4.
   */
  public static int lineHeight;
  /**
   * Selects the current screen; run, the three paint dispatchers and all key handlers switch on
   * this value, so a new state has to be handled in each of them.
   */
  public int screenState;
  /**
   * Time of the last completed run; run uses it to keep at least 40 ms between game steps.
   */
  private static long lastRunTime;
  /**
   * Press flags are recomputed together by updateKeyFlags and are only true while keyDown is set,
   * so they describe the key currently held.
   */
  public static boolean leftSoftPressed;
  public static boolean rightSoftPressed;
  public static boolean firePressed;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean key1Pressed;
  public static boolean key3Pressed;
  public static boolean key7Pressed;
  public static boolean key9Pressed;
  /**
   * Left edge of the menu panels. paintPanel sets it to 16, and panelInset is twice that, so
   * panels are 128 - 32 = 96 pixels wide. Screens that skip paintPanel use whatever value was set
   * last.
   */
  public int panelX;
  public int panelInset;
  /**
   * Cursor position 0..5 in nameChars during name entry; left and right wrap at both ends.
   */
  private int charIndex;
  /**
   * Six characters of the name being entered. Each one cycles through space, a..z and 0..9.
   */
  private char nameChars[];
  public int baseSpeed;
  public static boolean musicEnabled;
  /**
   * Music volume in percent, 0..100. The option keys move it in steps of 5, and it is stored as
   * one byte in the options record.
   */
  public static byte volume;
  public static boolean vibrateEnabled;
  public static RecordStore optionsStore;
  public static RecordStore saveStore;
  /**
   * Parallel to scores: entry i of each vector is one table row. sortScores keeps both vectors in
   * descending score order and at most five long.
   */
  public Vector names;
  public Vector scores;
  public static String playerName;
  private Player midiPlayer;
  private VolumeControl volumeControl;
  /**
   * Sprites indexed by role; loadSprites fills slots 1, 2, 3, 4 and 6. releaseSprites nulls this
   * array, so only code that runs after initLevel may touch it.
   */
  public Sprite sprites[];
  /**
   * Per-frame draw list of 50 slots. The four int arrays below run parallel to it and hold each
   * entry's position, depth and frame.
   */
  public Sprite activeSprites[];
  public int spriteXs[];
  public int spriteYs[];
  public int spriteDepths[];
  public int spriteFrameIndexes[];
  /**
   * Cached result of hasSaveGame, refreshed by openMainMenu. When false, main menu item 0 is
   * hidden and a header row takes its place.
   */
  public static boolean hasSaveData;
  /**
   * Height of the HUD strip at the top, set to the life icon width plus 4. The playing field runs
   * from this y down to 116.
   */
  public static int hudHeight;
  public static Image levelImage;
  /**
   * False while the level-complete banner is still shown on the intro screen; the first confirm
   * press sets it and the second moves on.
   */
  public static boolean levelIntroShown;
  /**
   * Level shown on the level-select screen, kept between 0 and maxLevel - 1.
   */
  public static int levelSelected;
  /**
   * Highest level reached so far. It is persisted in the options record and bounds level select.
   */
  public static int maxLevel;
  public static int level;
  public static boolean moveLeft;
  public static boolean moveRight;
  public static boolean moveUp;
  public static boolean moveDown;
  /**
   * Cycles 0, 1, 2 on every player step and is added to the direction's base frame in
   * updatePlayer.
   */
  public static int animFrame;
  /**
   * Pickups still needed to finish the level, shown as two digits in the HUD.
   */
  public static int pickupsLeft;
  /**
   * The HUD strip is only repainted while this is set. paintGameplay clears it, and score, life or
   * counter changes set it again.
   */
  public static boolean needsRedraw;
  public static boolean showBonusText;
  public static int tileSize;
  public static int iconWidth;
  public static int hudIconWidth;
  public static int digitWidth;
  public static int digitHeight;
  public static int playerX;
  public static int playerY;
  public static int playerSpriteWidth;
  public static Rect playerHitBox;
  public static int lives;
  public static int score;
  /**
   * Kind of active power, copied from bonusType when the bonus is collected: 0 slows enemies, 1
   * lets the player destroy them, 2 doubles pickup points and 3 doubles player speed.
   */
  public static int powerType;
  /**
   * Counts down from 200, once per game step while state is 5; the power is active while it is
   * above 0.
   */
  public static int powerTimer;
  public static int pickupX;
  public static int pickupY;
  /**
   * Runs -2..2 and wraps; its absolute value gives the ping-pong frame sequence 2,1,0,1,2.
   */
  public static int pickupAnimTick;
  public static Rect pickupHitBox;
  public static int bonusX;
  public static int bonusY;
  /**
   * Random 0..3 picked when the bonus spawns; it becomes powerType and chooses the floating text
   * colour and string.
   */
  public static int bonusType;
  public static int extraValue;
  /**
   * Number of further pickups that must be collected before the next bonus appears; see
   * updateBonusSpawn.
   */
  public static int bonusSpawnCountdown;
  public static int bonusAnimTick;
  public static int bonusImageWidth;
  public static Rect bonusHitBox;
  /**
   * Up to 30 blocks; layoutBlocks fills them per level, and every spawn and movement step checks
   * them through collidesWithWorld.
   */
  public static int blockXs[];
  public static int blockYs[];
  public static Rect blockHitBox;
  public static int blockWidth;
  public static int blockHeight;
  /**
   * Up to 100 enemies. enemyDirs holds 0 for left, 1 for right, 2 for up and 3 for down, and
   * enemySpeeds holds pixels per step.
   */
  public static int enemyXs[];
  public static int enemyYs[];
  public static int enemyDirs[];
  public static int enemySpeeds[];
  public static Rect enemyHitBox;
  /**
   * Points earned since the current level began; initLevel and resetLevel zero it.
   */
  public static int levelScore;
  /**
   * Game action of the current key, or 9999, which matches no key code or action, when there is
   * none or a soft key was used.
   */
  private int lastGameAction;
  /**
   * Bitmask of GameCanvas *_PRESSED bits for held directions. The key handlers set and clear it,
   * and updatePlayer reads it every step, so movement continues while a key is held.
   */
  private int keyFlags;
  /**
   * True between keyPressed and keyReleased; every flag in updateKeyFlags is gated on it.
   */
  private boolean keyDown;
  /**
   * Help text split into lines by wrapText and shown linesPerPage lines at a time, starting at
   * pageIndex * linesPerPage.
   */
  public Vector wrappedLines;
  public int linesPerPage;
  public int pageIndex;
  public int pageCount;
  /**
   * Cursor shared by the main menu and the pause menu; the code that enters each menu sets it to a
   * valid index for that menu.
   */
  public static int selectedIndex;
  /**
   * Row on the options screen: 0 vibration, 1 music, 2 volume.
   */
  public static int optionIndex;
  private Vector mainMenuItems;
  private Vector pauseMenuItems;

  static {
      random = new Random();
      textBuffer = new StringBuffer();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Provisional value; the constructor replaces it through updateLineHeight before anything is
      // laid out.
      lineHeight = font.getBaselinePosition() + 2;
      lastRunTime = 0L;
      optionsStore = null;
      saveStore = null;
      playerName = "";
      playerHitBox = new Rect();
      pickupHitBox = new Rect();
      bonusHitBox = new Rect();
      // These array sizes set the upper limits: 30 blocks per layout and 100 enemies over a level.
      blockXs = new int[30];
      blockYs = new int[30];
      blockHitBox = new Rect();
      enemyXs = new int[100];
      enemyYs = new int[100];
      enemyDirs = new int[100];
      enemySpeeds = new int[100];
      enemyHitBox = new Rect();
  }

  public GameScreen() {
      // Passing false keeps keyPressed and keyReleased events coming to this canvas, and all input
      // handling depends on them.
      super(false);
      panelX = 0;
      panelInset = 0;
      charIndex = 0;
      nameChars = new char[6];
      baseSpeed = 120;
      names = new Vector();
      scores = new Vector();
      midiPlayer = null;
      volumeControl = null;
      sprites = null;
      activeSprites = null;
      spriteXs = null;
      spriteYs = null;
      spriteDepths = null;
      spriteFrameIndexes = null;
      lastGameAction = 9999;
      keyFlags = 0;
      keyDown = false;
      mainMenuItems = null;
      pauseMenuItems = null;
      setFullScreenMode(true);
      updateLineHeight();
      selectedIndex = 1;
      optionIndex = 0;
      // Defaults are set first, so every option has a value if the stored record is missing or
      // cannot be read.
      setDefaultOptions();
      loadOptions();
      mainMenuItems = new Vector();
      // The order of this list must match the index tests in activateMainMenuItem. Index 0
      // continues a saved game and is shown only when a save exists, index 1 starts a new game,
      // and index 6 quits.
      mainMenuItems.addElement(lookupText("1"));
      mainMenuItems.addElement(lookupText("0"));
      mainMenuItems.addElement(lookupText("4"));
      mainMenuItems.addElement(lookupText("3"));
      mainMenuItems.addElement(lookupText("2"));
      mainMenuItems.addElement(lookupText("5"));
      mainMenuItems.addElement(lookupText("6"));
      // Four entries matching indexes 0..3 in activatePauseMenuItem: resume, restart, options,
      // save and quit.
      pauseMenuItems = new Vector();
      pauseMenuItems.addElement(lookupText("1"));
      pauseMenuItems.addElement(lookupText("7"));
      pauseMenuItems.addElement(lookupText("2"));
      pauseMenuItems.addElement(lookupText("8"));
      // Built-in scores remain in place unless store "B" holds records, in which case loadScores
      // replaces them.
      initDefaultScores();
      loadScores();
      for (int i = 0; i < 6; i++)
          nameChars[i] = 'a';

      // The first screen waits for a soft key to turn music off (left) or on (right);
      // handleReleaseAction handles it.
      screenState = 19;
  }

  /**
   * Loads the listed image ids into images. Before each load it repaints and services the repaint,
   * so the current screen is redrawn between loads, and then runs the collector. A failed image is
   * skipped without notice and its slot stays null.
   */
  private void loadImages(byte ids[]) {
      int i = ids.length;
      for (int j = 0; j < i; j++)
      {
          requestRepaint();
          serviceRepaints();
          System.gc();
          try
          {
              images[ids[j]] = Image.createImage("/res/" + ids[j] + ".png");
          }
          catch(Exception exception) { }
      }
  }

  /**
   * Scans the /s.b resource, which holds an int count followed by that many pairs of UTF strings
   * (key, then text). It returns the trimmed text of the first pair whose key matches, and null if
   * the key is absent or reading fails. The resource is reopened on every call, including calls
   * made from the paint methods.
   */
  private String lookupText(String key) {
      InputStream stream = null;
      try
      {
          stream = getClass().getResourceAsStream("/s.b");
          DataInputStream datainputstream = new DataInputStream(stream);
          for (int i = datainputstream.readInt(); i > 0; i--)
          {
              String name = datainputstream.readUTF();
              String text = datainputstream.readUTF();
              if (name.equals(key))
              {
                  return text.trim();
              }
          }
          return null;
      }
      catch(Throwable throwable)
      {
          return null;
      }
      finally
      {
          if (stream != null)
              try
              {
                  stream.close();
              }
              catch(Throwable throwable1) { }
      }
  }

  private static void updateLineHeight() {
      lineHeight = font.getHeight() - 4;
  }

  /**
   * Greedy word wrap on spaces. A space is appended so the last word is found, and each word
   * counts its own width plus 7 pixels for the gap. Example with maxWidth 102 and three words 40
   * px wide: the widths add up to 47 and then 94, the third word would reach 134, so a line
   * holding the first two words is emitted. A word that is exactly "\n" forces a break, and lines
   * that trim to empty are dropped.
   */
  private static Vector wrapText(String s, int maxWidth) {
      Vector vector = new Vector();
      String s2 = s.concat(" ");
      int lineWidth = 0;
      int wordStart = 0;
      int lineStart = 0;
      int wordEnd;
      while ((wordEnd = s2.indexOf(" ", wordStart)) != -1)
      {
          int wordWidth = font.stringWidth(s2.substring(wordStart, wordEnd));
          // The word that causes the break is not emitted here; it starts the next line, because
          // lineStart moves to wordStart and its width is added after the reset.
          if (lineWidth + wordWidth > maxWidth || s2.substring(wordStart, wordEnd).equals("\n"))
          {
              if (!s2.substring(lineStart, wordStart).trim().equals(""))
                  vector.addElement(s2.substring(lineStart, wordStart));
              if (s2.substring(wordStart, wordEnd).equals("\n"))
                  lineStart = wordEnd;
              else
                  lineStart = wordStart;
              lineWidth = 0;
          }
          wordStart = wordEnd + 1;
          lineWidth += wordWidth + 7;
      }
      if (!s2.substring(lineStart, wordStart).trim().equals(""))
          vector.addElement(s2.substring(lineStart, wordStart));
      return vector;
  }

  private static void drawCenteredText(String s, int i, Graphics g) {
      // Centres horizontally within the current clip rectangle, not the screen, so callers set the
      // clip to the region they want the text centred in.
      g.drawString(s, g.getClipX() + (g.getClipWidth() - font.stringWidth(s)) / 2, i, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawLeftText(String s, int i, Graphics g) {
      g.drawString(s, g.getClipX() + 3, i, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawRightText(String s, int i, Graphics g) {
      g.drawString(s, g.getClipX() + (g.getClipWidth() - font.stringWidth(s) - 3), i, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws digits from the strip in images[0], which holds ten equal cells. For each digit it clips
   * to one cell and draws the whole strip shifted left by width * digit. Example: a 50 px strip
   * gives 5 px cells, so digit 3 is drawn at left - 15 and only its cell shows. Characters that
   * are not digits advance 3 px. The clip is left set to the last cell.
   */
  private void drawNumber(String digits, int x, int y, Graphics g) {
      Image image = images[0];
      int width = images[0].getWidth() / 10;
      int height = images[0].getHeight();
      int left = x;
      for (int n = 0; n < digits.length(); n++)
      {
          int digit = "0123456789".indexOf(digits.charAt(n));
          if (digit < 0)
          {
              left += 3;
              continue;
          }
          g.setClip(left, y, width, height);
          g.drawImage(image, left - width * digit, y, Graphics.TOP | Graphics.LEFT);
          left += width + 1;
      }
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences by hand. A lead byte below 224 takes one
   * continuation byte, and any higher lead takes two. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29
   * = 0xE9. The output is never longer than the input, so a char array of the input length is
   * enough.
   */
  private static String decodeUtf8(byte bytes[]) {
      int length = bytes.length;
      char chars[] = new char[length];
      int count = 0;
      for (int i = 0; i < length; i++)
      {
          int c = bytes[i] & 0xFF;
          if (c >= 128)
          {
              if (c < 224)
              {
                  i++;
                  c = ((c & 0x1F) << 6) | bytes[i] & 0x3F;
              }
              else
              {
                  i++;
                  int high = ((c & 0x0F) << 12) | (bytes[i] & 0x3F) << 6;
                  i++;
                  c = high | bytes[i] & 0x3F;
                  // skip the byte order mark
                  if (c == 0xFEFF)
                      continue;
              }
          }
          chars[count++] = (char)c;
      }
      return new String(chars, 0, count);
  }

  public final void run() {
      // A call within 40 ms of the previous step queues itself again and returns without updating
      // lastRunTime, which spaces game steps at least 40 ms apart.
      if (System.currentTimeMillis() - lastRunTime < 40L)
      {
          Display.getDisplay(GameMidlet.instance).callSerially(this);
          return;
      }
      // When another displayable is current the loop stops without re-queuing; openPauseMenu,
      // refreshDisplay and similar calls start it again later.
      if (Display.getDisplay(GameMidlet.instance).getCurrent() != this)
      {
          return;
      }

      switch (screenState)
      {
          // Play state: one logic step, a repaint and a re-queue, which keeps the game loop
          // running for as long as the state stays 5.
          case 5:
              updateGame();
              requestRepaint();
              Display.getDisplay(GameMidlet.instance).callSerially(this);
              break;

          // Waiting for fire over the game view: keeps repainting without advancing the game.
          case 13:
              requestRepaint();
              Display.getDisplay(GameMidlet.instance).callSerially(this);
              break;

          // Entered from the title; starts menu music and loads all nine images. It is not
          // re-queued, so this runs once per entry.
          case 16:
              playMenuMusic();
              loadImages(new byte[] { 0, 5, 6, 1, 2, 3, 4, 7, 8 });
              break;
      }
      lastRunTime = System.currentTimeMillis();
  }

  /**
   * Recomputes every press flag from key code i and lastGameAction. Because each flag is ANDed
   * with keyDown, a call after release clears them all. Soft keys are recognised by codes 21 and
   * 22 in either sign.
   */
  private void updateKeyFlags(int i) {
      // the soft keys report 21 (left) and 22 (right)
      leftSoftPressed = keyDown && Math.abs(i) == 21;
      rightSoftPressed = keyDown && Math.abs(i) == 22;
      firePressed = keyDown && (i == KEY_NUM5 || lastGameAction == FIRE);
      leftPressed = keyDown && (i == KEY_NUM4 || lastGameAction == LEFT);
      rightPressed = keyDown && (i == KEY_NUM6 || lastGameAction == RIGHT);
      upPressed = keyDown && (i == KEY_NUM2 || lastGameAction == UP);
      downPressed = keyDown && (i == KEY_NUM8 || lastGameAction == DOWN);
      key1Pressed = keyDown && i == KEY_NUM1;
      key3Pressed = keyDown && i == KEY_NUM3;
      key7Pressed = keyDown && i == KEY_NUM7;
      key9Pressed = keyDown && i == KEY_NUM9;
  }

  /**
   * 9999 matches no key code or game action, so this clears all flags and the stored action.
   */
  private void clearKeys() {
      lastGameAction = 9999;
      updateKeyFlags(9999);
  }

  /**
   * Clears key state, repaints and re-queues run. Because lastGameAction becomes 9999, the
   * handleKeyAction call that keyPressed makes next recognises only direct number-key codes, not
   * game actions.
   */
  private void refreshDisplay() {
      clearKeys();
      requestRepaint();
      Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  /**
   * Acts on presses in the gameplay-related states, after handleMenuKey has already run for the
   * same key.
   */
  private void handleKeyAction(int i) {
      updateKeyFlags(i);
      switch (screenState)
      {
          case 5:
              if (leftSoftPressed)
              {
                  openPauseMenu();
              }
              break;

          case 6:
              // Level intro: the first confirm hides the banner, and the second either ends the
              // game after level 8 by deleting the save and showing the end screen, or starts the
              // next level.
              if (rightSoftPressed || firePressed)
              {
                  if (!levelIntroShown)
                  {
                      levelIntroShown = true;
                      requestRepaint();
                      Display.getDisplay(GameMidlet.instance).callSerially(this);
                      return;
                  }
                  if (level >= 8)
                  {
                      screenState = 14;
                      deleteSaveGame();
                  }
                  else
                  {
                      startNewLevel();
                  }
                  requestRepaint();
                  Display.getDisplay(GameMidlet.instance).callSerially(this);
              }
              break;

          // After losing a life: fire rebuilds the current level with initLevel and resumes play.
          // Score and remaining lives are kept.
          case 12:
              if (firePressed)
              {
                  initLevel();
                  screenState = 5;
                  refreshDisplay();
              }
              break;

          case 13:
              if (firePressed)
              {
                  screenState = 5;
                  refreshDisplay();
              }
              break;

          // End and game-lost screens: the right soft key releases the sprites and goes to name
          // entry when the score beats the lowest table entry, otherwise to the main menu.
          case 14:
          case 15:
              if (rightSoftPressed)
              {
                  releaseSprites();
                  if (isHighScore(score))
                  {
                      screenState = 10;
                      requestRepaint();
                      Display.getDisplay(GameMidlet.instance).callSerially(this);
                  }
                  else
                  {
                      openMainMenu();
                      // The cursor lands on the first visible entry: 0 when a save exists, else 1.
                      selectedIndex = hasSaveData ? 0 : 1;
                  }
              }
              break;
      }
  }

  /**
   * Called after handleReleaseAction has read the press flags; with keyDown now false, this clears
   * them all.
   */
  private void updateKeyFlagsOnRelease(int i) {
      updateKeyFlags(i);
  }

    /**
     * Records the press as a game action (soft keys 21 and 22 are excluded from getGameAction),
     * updates the held-direction bits in keyFlags, and then dispatches to handleMenuKey and
     * handleKeyAction in that order. Both switch on screenState, so a state that the first sets is
     * seen by the second.
     */
    public final void keyPressed(int i) {
        keyDown = true;
        lastGameAction = 9999;
        if (Math.abs(i) != 21 && Math.abs(i) != 22)
        {
            lastGameAction = getGameAction(i);
        }

        // Corner number keys hold a diagonal: two direction bits are set and the opposite ones
        // cleared, so for example 9 gives down plus right with no left or up left over.
        if (i == KEY_NUM9)
        {
            keyFlags = keyFlags | DOWN_PRESSED | RIGHT_PRESSED;
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        }
        else if (i == KEY_NUM3)
        {
            keyFlags = keyFlags | UP_PRESSED | RIGHT_PRESSED;
            keyFlags &= ~(DOWN_PRESSED | LEFT_PRESSED);
        }
        else if (i == KEY_NUM7)
        {
            keyFlags = keyFlags | DOWN_PRESSED | LEFT_PRESSED;
            keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        }
        else if (i == KEY_NUM1)
        {
            keyFlags = keyFlags | UP_PRESSED | LEFT_PRESSED;
            keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        }
        else if (i == KEY_NUM8 || lastGameAction == DOWN)
        {
            keyFlags |= DOWN_PRESSED;
        }
        else if (i == KEY_NUM2 || lastGameAction == UP)
        {
            keyFlags |= UP_PRESSED;
        }
        else if (i == KEY_NUM4 || lastGameAction == LEFT)
        {
            keyFlags |= LEFT_PRESSED;
            keyFlags &= ~RIGHT_PRESSED;
        }
        else if (i == KEY_NUM6 || lastGameAction == RIGHT)
        {
            keyFlags |= RIGHT_PRESSED;
            keyFlags &= ~LEFT_PRESSED;
        }
        else if (i == KEY_NUM5 || lastGameAction == FIRE)
        {
            keyFlags += FIRE_PRESSED;
        }

        keyDown = true;
        handleMenuKey(i);
        handleKeyAction(i);
    }

    /**
     * Acts on key releases. The press flags still hold the values from the press here, because
     * keyReleased clears them only after this returns.
     */
    private void handleReleaseAction(int i) {
      switch (screenState)
      {
          // Any release on the first title image loads the second title image and enters state 16,
          // where run plays music and loads the game images.
          case 1:
              titleImage = null;
              System.gc();
              titleImage = loadImage("/s.png");
              screenState = 16;
              refreshDisplay();
              return;

          case 16:
              if (firePressed)
              {
                  openMainMenu();
                  refreshDisplay();
              }
              break;

          // Sound prompt: left soft turns music off and right soft turns it on. Both save the
          // options and continue to the title.
          case 19:
              if (Math.abs(i) == 21)
              {
                  musicEnabled = false;
                  saveOptions();
                  screenState = 1;
                  refreshDisplay();
              }
              if (Math.abs(i) == 22)
              {
                  musicEnabled = true;
                  saveOptions();
                  screenState = 1;
                  refreshDisplay();
                  return;
              }
              break;
      }
  }

  /**
   * Runs the main menu entry under selectedIndex; the indexes follow the order in which the
   * constructor built mainMenuItems.
   */
  private void activateMainMenuItem() {
      if (selectedIndex == 0)
      {
          stopMusic();
          // loadGame reads the save and, through readGameState, starts that level; there is no
          // return here, but the later index tests do not match 0.
          loadGame();
      }
      if (selectedIndex == 1)
      {
          stopMusic();
          startGame();
          return;
      }
      if (selectedIndex == 2)
      {
          // Level select opens at the first level, and the null image makes paintLevelSelect load
          // its picture.
          levelSelected = 0;
          levelImage = null;
          screenState = 20;
          return;
      }
      if (selectedIndex == 3)
      {
          wrappedLines = null;
          System.gc();
          loadText("/ins.d");
          // Lines that fit in the 111 px text area, less one. Example: lineHeight 10 gives 111 /
          // 11 - 1 = 9 lines per page, and 20 wrapped lines then give 20 / 9 + 1 = 3 pages.
          linesPerPage = 111 / (lineHeight + 1) - 1;
          wrappedLines = wrapText(textBuffer.toString(), 102);
          pageCount = wrappedLines.size() / linesPerPage + (wrappedLines.size() % linesPerPage > 0 ? 1 : 0);
          pageIndex = 0;
          screenState = 11;
          return;
      }
      if (selectedIndex == 4)
      {
          screenState = 8;
          return;
      }
      if (selectedIndex == 5)
      {
          screenState = 9;
          return;
      }
      if (selectedIndex == 6)
      {
          // State 0 marks the exit, so handleMenuKey skips its refresh after this call.
          screenState = 0;
          GameMidlet.shutdown();
      }
  }

  /**
   * Runs the pause menu entry under selectedIndex, in the order of pauseMenuItems.
   */
  private void activatePauseMenuItem() {
      if (selectedIndex == 0)
      {
          screenState = 5;
          requestRepaint();
          Display.getDisplay(GameMidlet.instance).callSerially(this);
      }
      if (selectedIndex == 1)
      {
          // Restart from the first level: sprites are freed, and resetLevel zeroes score, restores
          // 3 lives and rebuilds the level.
          releaseSprites();
          level = 0;
          resetLevel();
          requestRepaint();
          Display.getDisplay(GameMidlet.instance).callSerially(this);
      }
      if (selectedIndex == 2)
      {
          screenState = 18;
          requestRepaint();
          Display.getDisplay(GameMidlet.instance).callSerially(this);
      }
      if (selectedIndex == 3)
      {
          // Save and quit: the game is stored in "C" before the sprites are freed, then the main
          // menu opens on the continue entry when the save exists.
          saveGame();
          releaseSprites();
          stopMusic();
          openMainMenu();
          selectedIndex = hasSaveData ? 0 : 1;
      }
  }

  /**
   * Handles presses on menu-like screens. Each branch changes a cursor or value and calls
   * refreshDisplay so the new state is drawn.
   */
  private void handleMenuKey(int i) {
      updateKeyFlags(i);
      switch (screenState)
      {
        case 3:
            if (upPressed)
            {
                // The lowest reachable entry is 0 with a save and 1 without, and moving up past it
                // wraps to the last entry. Example without a save and with 7 items: up from 1 goes
                // to 6, and down from 6 goes back to 1.
                if (selectedIndex > (hasSaveData ? 0 : 1))
                {
                    selectedIndex--;
                }
                else
                {
                    selectedIndex = mainMenuItems.size() - 1;
                }

                refreshDisplay();
                return;
            }
            if (downPressed)
            {
                selectedIndex = selectedIndex < mainMenuItems.size() - 1 ? selectedIndex + 1 : hasSaveData ? 0 : 1;
                refreshDisplay();
                return;
            }
            if (firePressed)
            {
                activateMainMenuItem();
                if (screenState != 0)
                {
                    refreshDisplay();
                    return;
                }
            }

            break;

        // State 8 is options opened from the main menu, and 18 is options opened from the pause
        // menu. They share this code, except that music restarts only in state 8.
        case 8:
        case 18:
            if (upPressed)
            {
                if (optionIndex > 0)
                    optionIndex--;
                else
                    optionIndex = 2;
                refreshDisplay();
            }
            if (downPressed)
            {
                if (optionIndex < 2)
                    optionIndex++;
                else
                    optionIndex = 0;
                refreshDisplay();
            }
            // Right raises the volume by 5 while it is below 100 and toggles the other two
            // options. Turning vibration on gives a 200 ms buzz as feedback.
            if (rightPressed)
            {
                if (optionIndex == 1)
                {
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled)
                    {
                        stopMusic();
                    }
                    else if (screenState != 18)
                    {
                        playMenuMusic();
                    }
                }
                if (optionIndex == 2)
                {
                    if (volume < 100)
                    {
                        volume = (byte)(volume + 5);
                    }
                    setVolume(volume);
                }
                if (optionIndex == 0)
                {
                    vibrateEnabled = !vibrateEnabled;
                    if (vibrateEnabled)
                    {
                        vibrate(200);
                    }
                }
                refreshDisplay();
            }
            if (leftPressed)
            {
                if (optionIndex == 1)
                {
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled)
                    {
                        stopMusic();
                    }
                    else if (screenState != 18)
                    {
                        playMenuMusic();
                    }
                }
                // Left lowers the volume by 5 while it is above 0; unlike right, turning vibration
                // on here gives no buzz.
                if (optionIndex == 2)
                {
                    if (volume > 0)
                    {
                        volume = (byte)(volume - 5);
                    }
                    setVolume(volume);
                }
                if (optionIndex == 0)
                {
                    vibrateEnabled = !vibrateEnabled;
                }
                refreshDisplay();
            }
            // Fire toggles vibration or music but leaves the volume alone.
            if (firePressed)
            {
                if (optionIndex == 0)
                {
                    vibrateEnabled = !vibrateEnabled;
                    if (vibrateEnabled)
                    {
                        vibrate(200);
                    }
                }
                if (optionIndex == 1)
                {
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled)
                    {
                        stopMusic();
                    }
                    else if (screenState != 18)
                    {
                        playMenuMusic();
                    }
                }
                refreshDisplay();
            }
            // Left soft cancels: music stops and the stored options are read back, discarding
            // changes made on this screen, then the screen that opened options is shown again.
            if (leftSoftPressed)
            {
                stopMusic();
                loadOptions();
                if (screenState == 8)
                {
                    selectedIndex = 4;
                    openMainMenu();
                }
                if (screenState == 18)
                {
                    openPauseMenu();
                }
                refreshDisplay();
            }
            // Right soft keeps the changes by writing them to store "A" before leaving.
            if (rightSoftPressed)
            {
                saveOptions();
                if (screenState == 8)
                {
                    selectedIndex = 4;
                    openMainMenu();
                }
                if (screenState == 18)
                {
                    openPauseMenu();
                    return;
                }
            }
            break;

        case 9:
            if (firePressed || leftSoftPressed)
            {
                selectedIndex = 5;
                openMainMenu();
                refreshDisplay();
                return;
            }
            break;

        // Name entry: left and right move between the six positions, and up and down change the
        // character at the cursor.
        case 10:
            if (leftPressed)
            {
                if (charIndex > 0)
                {
                    charIndex--;
                }
                else
                {
                    charIndex = 5;
                }
                refreshDisplay();
            }
            if (rightPressed)
            {
                if (charIndex < 5)
                {
                    charIndex++;
                }
                else
                {
                    charIndex = 0;
                }
                refreshDisplay();
            }
            if (upPressed)
            {
                // Up runs the cycle backwards: letters count down to 'a', 'a' becomes space, space
                // becomes '9', digits count down to '0', and '0' becomes 'z'.
                if (nameChars[charIndex] >= 'a' && nameChars[charIndex] <= 'z')
                {
                    if (nameChars[charIndex] > 'a')
                    {
                        nameChars[charIndex]--;
                    }
                    else
                    {
                        nameChars[charIndex] = ' ';
                    }
                }
                else if (nameChars[charIndex] == ' ')
                {
                    nameChars[charIndex] = '9';
                }
                else if (nameChars[charIndex] > '0')
                {
                    nameChars[charIndex]--;
                }
                else
                {
                    nameChars[charIndex] = 'z';
                }
                refreshDisplay();
            }
            if (downPressed)
            {
                // Down runs the cycle forwards: space, 'a'..'z', '0'..'9', and back to space.
                if (nameChars[charIndex] >= 'a' && nameChars[charIndex] <= 'z')
                {
                    if (nameChars[charIndex] < 'z')
                    {
                        nameChars[charIndex]++;
                    }
                    else
                    {
                        nameChars[charIndex] = '0';
                    }
                }
                else if (nameChars[charIndex] < '9' && nameChars[charIndex] != ' ')
                {
                    nameChars[charIndex]++;
                }
                else if (nameChars[charIndex] == ' ')
                {
                    nameChars[charIndex] = 'a';
                }
                else
                {
                    nameChars[charIndex] = ' ';
                }
                refreshDisplay();
            }
            // Confirm builds the six characters into a name, inserts it with the current score,
            // sorts and truncates the table to five, saves it and shows the table.
            if (firePressed || rightSoftPressed)
            {
                textBuffer.setLength(0);
                for (int j = 0; j < 6; j++)
                {
                    textBuffer.append(nameChars[j]);
                }

                playerName = textBuffer.toString();
                addScore(playerName.toLowerCase(), score);
                sortScores(scores, names);
                saveScores();
                screenState = 9;
                refreshDisplay();
            }
            // Left soft skips entry: the table is shown without the new score.
            if (leftSoftPressed)
            {
                screenState = 9;
                refreshDisplay();
            }
            break;

        // Help pager: up and down stop at the first and last page, and fire or left soft returns
        // with the cursor on the help entry.
        case 11:
            if (downPressed)
            {
                if (pageIndex < pageCount - 1)
                {
                    pageIndex++;
                    refreshDisplay();
                }
            }
            else if (upPressed)
            {
                if (pageIndex > 0)
                {
                    pageIndex--;
                    refreshDisplay();
                }
            }
            else if (firePressed || leftSoftPressed)
            {
                selectedIndex = 3;
                openMainMenu();
                refreshDisplay();
            }
            break;

        case 17:
            if (upPressed)
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                }
                else
                {
                    selectedIndex = pauseMenuItems.size() - 1;
                }
                refreshDisplay();
            }
            if (downPressed)
            {
                if (selectedIndex < pauseMenuItems.size() - 1)
                {
                    selectedIndex++;
                }
                else
                {
                    selectedIndex = 0;
                }
                refreshDisplay();
            }
            if (firePressed)
            {
                activatePauseMenuItem();
                refreshDisplay();
                return;
            }
            break;

        // Level select: left and right step within 0..maxLevel - 1. Clearing levelImage makes the
        // next paint load the picture for the new level.
        case 20:
            if (leftPressed)
            {
                if (levelSelected > 0)
                {
                    levelSelected--;
                    levelImage = null;
                    refreshDisplay();
                }
            }
            else if (rightPressed)
            {
                if (levelSelected < maxLevel - 1)
                {
                    levelSelected++;
                    levelImage = null;
                    refreshDisplay();
                }
            }
            else if (firePressed || leftSoftPressed)
            {
                selectedIndex = 2;
                openMainMenu();
                refreshDisplay();
            }
            break;
      }
  }

    /**
     * Clears the direction bits that keyPressed set for this key (both bits for a corner key),
     * marks the key as up, runs the release handler with the press flags still set, and then
     * clears the flags.
     */
    public final void keyReleased(int i) {
        lastGameAction = 9999;
        if (Math.abs(i) != 21 && Math.abs(i) != 22)
            lastGameAction = getGameAction(i);
        if (i == KEY_NUM9)
        {
            keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        }
        else if (i == KEY_NUM3)
        {
            keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        }
        else if (i == KEY_NUM7)
        {
            keyFlags &= ~(DOWN_PRESSED | LEFT_PRESSED);
        }
        else if (i == KEY_NUM1)
        {
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        }
        else if (i == KEY_NUM8 || lastGameAction == DOWN)
        {
            keyFlags &= ~DOWN_PRESSED;
        }
        else if (i == KEY_NUM2 || lastGameAction == UP)
        {
            keyFlags &= ~UP_PRESSED;
        }
        else if (i == KEY_NUM4 || lastGameAction == LEFT)
        {
            keyFlags &= ~LEFT_PRESSED;
        }
        else if (i == KEY_NUM6 || lastGameAction == RIGHT)
        {
            keyFlags &= ~RIGHT_PRESSED;
        }
        else if (i == KEY_NUM5 || lastGameAction == FIRE)
        {
            keyFlags &= ~FIRE_PRESSED;
        }
        keyDown = false;
        handleReleaseAction(i);
        updateKeyFlagsOnRelease(i);
  }

  /**
   * Quicksorts the draw list by ascending depth around a middle pivot. Each swap moves all five
   * parallel arrays together so every entry keeps its own position and frame. Entries are painted
   * in this order, so objects with a larger depth (further down the screen) are drawn over those
   * above them.
   */
  private static void sortSprites(Sprite list[], int xs[], int ys[], int depths[], int frames[], int low, int high) {
      int left = low;
      int right = high;
      if (high > low)
      {
          int pivot = depths[(low + high) / 2];
          while (left <= right)
          {
              while (left < high && depths[left] < pivot)
                  left++;
              while (right > low && depths[right] > pivot)
                  right--;
              if (left <= right)
              {
                  Sprite sprite = list[left];
                  list[left] = list[right];
                  list[right] = sprite;
                  int x = xs[left];
                  xs[left] = xs[right];
                  xs[right] = x;
                  int y = ys[left];
                  ys[left] = ys[right];
                  ys[right] = y;
                  int depth = depths[left];
                  depths[left] = depths[right];
                  depths[right] = depth;
                  int frame = frames[left];
                  frames[left] = frames[right];
                  frames[right] = frame;
                  left++;
                  right--;
              }
          }
          if (low < right)
              sortSprites(list, xs, ys, depths, frames, low, right);
          if (left < high)
              sortSprites(list, xs, ys, depths, frames, left, high);
      }
  }

  private void requestRepaint() {
      repaint();
  }

  /**
   * Draws the title screens (1, 16) and the sound prompt (19). paint calls this last, after the
   * other two dispatchers, which draw nothing for these states.
   */
  private void paintTitle(Graphics g) {
      switch (screenState)
      {
          case 1:
              g.setColor(0x5B3C58);
              g.fillRect(0, 0, 128, 116);
              if (titleImage != null)
              {
                  g.drawImage(titleImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                  return;
              }
              break;

          case 16:
              g.setColor(0x630031);
              g.fillRect(0, 0, 128, 116);
              if (titleImage != null)
              {
                  g.drawImage(titleImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
              }
              break;

          case 19:
              g.setColor(0x5B3C58);
              g.fillRect(0, 0, 128, 116);
              g.setColor(0xEED5DE);
              // The prompt sits at the vertical centre, and the two soft-key labels sit on the
              // bottom row, on the left and on the right.
              drawCenteredText(lookupText("27"), (116 - lineHeight) / 2, g);
              textBuffer.setLength(0);
              textBuffer.append(lookupText("29"));
              drawLeftText(textBuffer.toString(), 116 - lineHeight - 1, g);
              textBuffer.setLength(0);
              textBuffer.append(lookupText("28"));
              drawRightText(textBuffer.toString(), 116 - lineHeight - 1, g);
              return;
      }
  }

  /**
   * Draws the menu-type screens. States 17, 18 and 20 skip paintPanel, so the pause and options
   * overlays appear over the game view that paintCurrentState has already drawn.
   */
  private void paintScreen(Graphics g) {
      switch (screenState)
      {
          case 3:
              paintPanel(g);
              paintMainMenu(g);
              return;

          case 8:
              paintPanel(g);
              paintOptions(g);
              return;

          case 9:
              paintPanel(g);
              paintScores(g);
              return;

          case 10:
              paintPanel(g);
              paintNameEntry(g);
              break;

          case 11:
              paintPanel(g);
              paintHelp(g);
              return;

          case 17:
              paintPauseMenu(g);
              return;

          case 18:
              paintOptions(g);
              return;

          case 20:
              paintLevelSelect(g);
              return;
      }
  }

  /**
   * Draws a 54 px label box on the bottom row, on the left when flag is true, otherwise on the
   * right at x 74 (74 + 54 = 128). The clip is narrowed to the box so drawCenteredText centres
   * inside it, and it is left that way on return.
   */
  private void paintBottomBar(Graphics g, String s, boolean flag)
  {
      int i = lineHeight + 2;
      int j = flag ? 0 : 74;
      g.setClip(0, 0, 128, 116);
      g.setColor(0xFF962A);
      g.fillRect(j, 116 - i, 54, i);
      g.setClip(j, 116 - i, 54, i);
      g.setColor(0xFFFFFF);
      drawCenteredText(s.toLowerCase(), 116 - i + 1, g);
      g.setColor(0);
      g.drawRect(j, 116 - i, 53, i - 1);
  }

  private void paintHintBar(Graphics g)
  {
      paintBottomBar(g, lookupText("15"), true);
  }

  /**
   * Full-width strip across the vertical centre of the screen with centred lowercase text, used
   * for level and game messages.
   */
  private void paintBanner(Graphics g, String text) {
      g.setClip(0, 0, 128, 116);
      g.setColor(0xFF962A);
      g.fillRect(0, (116 - lineHeight) / 2 - 1, 128, lineHeight + 2);
      g.setColor(0xFFFFFF);
      drawCenteredText(text.toLowerCase(), (116 - lineHeight) / 2, g);
      g.setColor(0);
      g.drawRect(0, (116 - lineHeight) / 2 - 1, 127, lineHeight + 2);
  }

  /**
   * Fills the screen with the backdrop colour and the title image, and sets panelX and panelInset,
   * which later panel drawing depends on.
   */
  private void paintPanel(Graphics g) {
      panelX = 16;
      panelInset = panelX * 2;
      g.setClip(0, 0, 128, 116);
      g.setColor(0x5B3C58);
      g.fillRect(0, 0, 128, 116);
      if (titleImage != null)
      {
          g.drawImage(titleImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
      }
  }

  /**
   * Header text ":" + label in upper case, followed by 48 colons. The clip to the panel width cuts
   * off the surplus, so the colons fill the rest of the header row.
   */
  private void paintLabel(Graphics g, String s, int i, int j, int k) {
      g.setClip(j, 0, k, 116);
      textBuffer.setLength(0);
      textBuffer.append(":");
      textBuffer.append(s.toUpperCase());
      for (int l = 0; l < 48; l++)
      {
          textBuffer.append(":");
      }
      g.setColor(0x8E6775);
      drawLeftText(textBuffer.toString(), i + 1, g);
  }

  private void paintMenuItem(Graphics g, String s, int i) {
      paintLabel(g, s, i, panelX, 128 - panelInset);
  }

  /**
   * One menu row lineHeight + 1 high, starting 1 px above y, coloured as selected or not, with
   * centred lowercase text and an outline.
   */
  private void paintSelectableRow(Graphics g, String s, int i, boolean flag) {
      if (flag)
      {
          g.setColor(0xFF962A);
          g.fillRect(panelX, i - 1, 128 - panelInset, lineHeight + 1);
          g.setColor(0xFFFFFF);
      } else
      {
          g.setColor(0x8E6775);
          g.fillRect(panelX, i - 1, 128 - panelInset, lineHeight + 1);
          g.setColor(0xEED5DE);
      }
      drawCenteredText(s.toLowerCase(), i, g);
      g.setColor(0x5B3C58);
      g.drawRect(panelX, i - 1, 128 - panelInset, lineHeight + 1);
  }

  /**
   * Table row with the left text inset 3 px from the panel's left edge and the right text 3 px
   * from its right edge, because both helpers measure from the clip set here.
   */
  private void paintTwoColumnRow(Graphics g, String leftText, String rightText, int y, boolean flag) {
      g.setClip(panelX, 0, 128 - panelInset, 116);
      g.setColor(0xEED5DE);
      if (flag)
      {
          g.setColor(0xFF962A);
          g.fillRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
          g.setColor(0xFFFFFF);
      }
      drawLeftText(leftText.toLowerCase(), y, g);
      g.setClip(panelX, 0, 128 - panelInset, 116);
      drawRightText(rightText.toLowerCase(), y, g);
      g.setColor(0x5B3C58);
      g.drawRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
      g.setColor(0xEED5DE);
  }

  /**
   * Both cases give the same box height, count * rowHeight. Without a save a header row replaces
   * hidden item 0; with a save all items show. Example: lineHeight 10 and 7 items give 77 px,
   * centred at top (116 - 77) / 2 = 19.
   */
  private void paintMainMenu(Graphics g) {
      int count = mainMenuItems.size();
      int rowHeight = lineHeight + 1;
      int fullHeight = count * rowHeight + rowHeight;
      int menuHeight = fullHeight - (hasSaveData ? 0 : rowHeight);
      int height = menuHeight - (hasSaveData ? rowHeight : 0);
      int top = (116 - height) / 2;
      int y = top;
      g.setColor(0);
      // A black rectangle 4 px larger, drawn first and then mostly covered, leaves a shadow edge
      // on the right and bottom of the panel.
      g.fillRect(panelX, y, 128 - panelInset + 4, height + 4);
      g.setColor(0x8E6775);
      g.fillRect(panelX, y, 128 - panelInset, height);
      if (!hasSaveData)
      {
          g.setColor(0x5B3C58);
          g.fillRect(panelX, y, 128 - panelInset, rowHeight);
          paintMenuItem(g, "MENU", y);
          y += rowHeight;
      }
      g.setClip(0, 0, 128, 116);
      for (int n = 0; n < count; n++)
      {
          // Item 0 is only drawn when a save exists, matching the cursor limits in handleMenuKey.
          if (n >= (hasSaveData ? 0 : 1))
          {
              paintSelectableRow(g, mainMenuItems.elementAt(n).toString(), y + 1, n == selectedIndex);
              y += rowHeight;
          }
      }
      g.setClip(0, 0, 128, 116);
      g.setColor(0);
      g.drawRect(panelX, top, 128 - panelInset + 4, height + 4);
  }

  private void paintScores(Graphics g) {
      int i = names.size();
      int j = lineHeight + 1;
      int k;
      // The box is centred with one extra row allowed for. Example: 5 entries at 11 px give (116 -
      // 11 - 55) / 2 = 25.
      int l = k = (116 - j - i * j) / 2;
      g.setClip(0, 0, 128, 116);
      g.setColor(0);
      g.fillRect(panelX, k, 128 - panelInset + 4, i * j + 4);
      g.setColor(0x8E6775);
      g.fillRect(panelX, k, 128 - panelInset, i * j);
      for (int i1 = 0; i1 < i; i1++)
      {
          paintTwoColumnRow(g, getScoreName(i1), String.valueOf(getScoreValue(i1)), k + 1, false);
          k += j;
      }
      g.setClip(0, 0, 128, 116);
      g.setColor(0);
      g.drawRect(panelX, l, 128 - panelInset + 4, i * j + 4);
      paintHintBar(g);
  }

    private void paintLevelSelect(Graphics g) {
        g.setClip(0, 0, 128, 116);
        g.setColor(0x8E6775);
        g.fillRect(0, 0, 128, 116);
        if (maxLevel > 0)
        {
            // The picture for the selected level is loaded lazily and cached until a left or right
            // press clears it.
            if (levelImage == null)
            {
                try
                {
                    levelImage = Image.createImage("/b" + levelSelected + ".png");
                }
                catch (Exception e) { }
            }
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            textBuffer.append(levelSelected + 1);
            textBuffer.append("/");
            textBuffer.append(maxLevel);
            g.setColor(0x555555);
            g.fillRect(0, 116 - lineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, lineHeight + 2);
            g.setColor(0xFFFFFF);
            paintBottomBar(g, textBuffer.toString(), false);
        }
        else
        {
            paintBanner(g, lookupText("20"));
        }
        paintHintBar(g);
    }

    /**
     * Draws the current help page. The box is a full page tall, or just tall enough for the
     * remaining lines on the last page. Example: 9 lines per page, 20 lines and page index 2 leave
     * 2 lines, so the box is 22 px high.
     */
    private void paintHelp(Graphics g) {
        int i = pageIndex * linesPerPage;
        int j = wrappedLines.size();
        int k = lineHeight + 1;
        int l = linesPerPage * k + 2;
        int i1;
        if ((i1 = j - i) < linesPerPage)
        {
            l = i1 * k;
        }
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(10, 2, 112, l + 4);
        g.setColor(0x8E6775);
        g.fillRect(10, 2, 108, l);
        g.setClip(0, 0, 128, 116);
        g.setColor(0xEED5DE);
        for (int j1 = i; j1 < j && j1 < i + linesPerPage; j1++)
        {
            g.drawString((String)wrappedLines.elementAt(j1), 13, 3 + (j1 - i) * k, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.drawRect(10, 2, 112, l + 4);
        paintHintBar(g);
        // The page counter appears only when the text spans more than one page.
        if (pageCount > 1)
        {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            paintBottomBar(g, textBuffer.toString(), false);
        }
    }

    private void paintOptions(Graphics g) {
        int rowHeight = lineHeight + 1;
        paintHintBar(g);
        paintBottomBar(g, lookupText("14"), false);
        g.setClip(panelX, 0, 128 - panelX, 116);
        int height = rowHeight + rowHeight + rowHeight + rowHeight;
        int top = (116 - height) / 2;
        int y = top;
        g.setColor(0);
        g.fillRect(panelX, y, 128 - panelInset + 4, height + 4);
        g.setColor(0x8E6775);
        g.fillRect(panelX, y, 128 - panelInset, height);
        g.setColor(0x5B3C58);
        g.fillRect(panelX, y, 128 - panelInset, rowHeight);
        paintMenuItem(g, lookupText("2"), y);
        y += rowHeight;
        // A row is highlighted when its y falls between highlightY and highlightY + rowHeight.
        // Example: rowHeight 11 and optionIndex 1 give highlightY = first + 10, which matches the
        // second row at first + 11 but neither first nor first + 22, so exactly one row lights up.
        int highlightY = y + optionIndex * rowHeight - 1;
        g.setColor(0xEED5DE);
        paintTwoColumnRow(g, lookupText("9"), vibrateEnabled ? lookupText("16") : lookupText("17"), y, y >= highlightY && y <= highlightY + rowHeight);
        y += rowHeight;
        paintTwoColumnRow(g, lookupText("10"), musicEnabled ? lookupText("16") : lookupText("17"), y, y >= highlightY && y <= highlightY + rowHeight);
        y += rowHeight;
        paintTwoColumnRow(g, lookupText("11"), volume + "%", y, y >= highlightY && y <= highlightY + rowHeight);
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.drawRect(panelX, top, 128 - panelInset + 4, height + 4);
    }

    private void paintPauseMenu(Graphics g) {
        // The count includes one header row above the menu items.
        int i = pauseMenuItems.size() + 1;
        int j = lineHeight + 1;
        int top = (116 - i * j) / 2;
        int k = top;
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(panelX, k, 128 - panelInset + 4, i * j + 4);
        g.setColor(0x8E6775);
        g.fillRect(panelX, k, 128 - panelInset, i * j);
        g.setColor(0x5B3C58);
        g.fillRect(panelX, k, 128 - panelInset, j);
        paintMenuItem(g, "PAUSED", k);
        k += j;
        for (int i1 = 0; i1 < i - 1; i1++)
        {
            paintSelectableRow(g, pauseMenuItems.elementAt(i1).toString(), k, i1 == selectedIndex);
            k += j;
        }
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.drawRect(panelX, top, 128 - panelInset + 4, i * j + 4);
    }

    private void paintNameEntry(Graphics g) {
        paintPanel(g);
        paintHintBar(g);
        textBuffer.setLength(0);
        textBuffer.append(lookupText("14"));
        paintBottomBar(g, textBuffer.toString(), false);
        int headerHeight = lineHeight;
        // The letters use the large system font, but their spacing comes from the small font's "A"
        // width plus 4, and the row of six is centred over the 128 px clip.
        Font letterFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int letterHeight = letterFont.getHeight();
        int letterWidth = font.stringWidth("A") + 4;
        int sum = 6 * letterWidth;
        g.setClip(0, 0, 128, 116);
        int height = headerHeight + letterHeight + 4;
        int top = (116 - height) / 2;
        int y = top;
        int left = (g.getClipWidth() - sum) / 2;
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(panelX, y, 128 - panelInset + 4, height + 4);
        g.setColor(0x8E6775);
        g.fillRect(panelX, y, 128 - panelInset, height);
        g.setColor(0x5B3C58);
        g.fillRect(panelX, y, 128 - panelInset, headerHeight + 1);
        paintMenuItem(g, lookupText("18"), y);
        y += headerHeight + 2;
        g.setFont(letterFont);
        for (int n = 0; n < 6; n++)
        {
            g.setClip(0, 0, 128, 116);
            if (n == charIndex)
            {
                g.setColor(0xFF962A);
                g.fillRect(left + n * letterWidth - 2, y, letterWidth + 1, letterHeight);
                g.setColor(0xFFFFFF);
            }
            else
            {
                g.setColor(0xEED5DE);
            }
            g.drawString(String.valueOf(nameChars[n]).toUpperCase(), left + n * letterWidth, y, Graphics.TOP | Graphics.LEFT);
        }

        // The shared font is restored because later drawing in this paint measures text with font.
        g.setFont(font);
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.drawRect(panelX, top, 128 - panelInset + 4, height + 4);
    }

    /**
     * Draws game-based screens. Pause (17) and in-game options (18) draw the game first so their
     * panels overlay it.
     */
    private void paintCurrentState(Graphics g) {
        switch (screenState)
        {
            case 5:
            case 17:
            case 18:
                paintGameplay(g);
                return;

            case 6:
                paintLevelIntro(g);
                return;

            case 12:
                paintGameplay(g);
                paintBanner(g, lookupText("31"));
                return;

            case 13:
                paintGameplay(g);
                paintBanner(g, lookupText("21"));
                return;

            case 14:
                paintEndScreen(g);
                break;

            case 15:
                paintGameplay(g);
                paintGameLost(g);
                return;
        }
    }

  /**
   * Appends one entry to the first free slot of each parallel draw array. These fill in step
   * because paintGameplay clears all of them together. Once all 50 slots are in use, further
   * entries are dropped.
   */
  private void addSprite(Sprite sprite, int x, int y, int depth, int frame) {
      addToSlots(activeSprites, sprite);
      addInt(spriteXs, x);
      addInt(spriteYs, y);
      addInt(spriteDepths, depth);
      addInt(spriteFrameIndexes, frame);
  }

  private void paintGameplay(Graphics g) {
      clearSlots(activeSprites);
      clearInts(spriteXs);
      clearInts(spriteYs);
      clearInts(spriteDepths);
      clearInts(spriteFrameIndexes);
      int digitY = (hudHeight - digitHeight) / 2;
      // The HUD strip is drawn only when needsRedraw is set.
      if (needsRedraw)
      {
          g.setClip(0, 0, 128, hudHeight);
          g.setColor(0xFF962A);
          g.fillRect(0, 0, 128, hudHeight);
          g.setColor(0xBC5F04);
          g.fillRect(0, 0, 128, 1);
          g.fillRect(0, hudHeight - 1, 128, 1);
          g.setColor(0xCFDDF75);
          g.fillRect(0, 1, 128, 1);
          for (int k = 0; k < lives; k++)
          {
              g.drawImage(images[7], iconWidth / 2 + k * (iconWidth + 1), hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          }
          // The pickup counter sits 9 digit widths from the right edge with its icon just before
          // it, and the score sits 5 digit widths from the right.
          int countX = 128 - 9 * digitWidth;
          g.drawImage(images[8], countX - hudIconWidth, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          textBuffer.setLength(0);
          textBuffer.append(pickupsLeft);
          while (textBuffer.length() < 2)
              textBuffer.insert(0, 0);
          drawNumber(textBuffer.toString(), countX, digitY, g);
          int scoreX = 128 - 5 * digitWidth;
          textBuffer.setLength(0);
          textBuffer.append(score);
          while (textBuffer.length() < 4)
              textBuffer.insert(0, 0);
          drawNumber(textBuffer.toString(), scoreX, digitY, g);
          needsRedraw = false;
      }
      // Power bar along the top pixel row, proportional to the remaining time: 200 fills all 128
      // px and 100 fills 64.
      if (powerTimer > 0)
      {
          g.setColor(0x2E2E2E);
          g.fillRect(0, 0, 128, 1);
          g.setColor(0x40FF40);
          g.fillRect(0, 0, powerTimer * 128 / 200, 1);
      }
      g.setClip(0, hudHeight, 128, 116);
      for (int x = 0; x < 128; x += tileSize)
      {
          for (int y = 0; y < 116; y += tileSize)
          {
              g.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
          }
      }

      // Depth is the y used to order drawing. Blocks add blockWidth, the bonus and pickup add half
      // their height, the player adds two thirds, and enemies add their full height.
      for (int n = 29; n >= 0; n--)
      {
          if (blockXs[n] != -1979)
          {
              addSprite(sprites[6], blockXs[n], blockYs[n], blockYs[n] + blockWidth, 0);
          }
      }

      if (bonusX != -1979)
      {
          addSprite(sprites[4], bonusX, bonusY, bonusY + sprites[4].getHeight() / 2, sprites[4].getFrame());
      }

      addSprite(sprites[3], pickupX, pickupY, pickupY + sprites[3].getHeight() / 2, sprites[3].getFrame());
      addSprite(sprites[1], playerX, playerY, playerY + sprites[1].getHeight() / 3 * 2, sprites[1].getFrame());
      int enemyFrame = 0;
      // Power 1 shows enemies in frame 1 and power 2 in frame 2. In the last 50 ticks the frame
      // flickers back to 0 on alternate ticks as a warning.
      if (powerTimer > 0)
      {
          if (powerType == 1)
          {
              enemyFrame = 1;
              if (powerTimer <= 50)
                  enemyFrame = powerTimer % 2;
          }
          if (powerType == 2)
          {
              enemyFrame = 2;
              if (powerTimer <= 50 && powerTimer % 2 == 0)
                  enemyFrame = 0;
          }
      }
      for (int n = enemyXs.length - 1; n >= 0; n--)
      {
          if (enemyXs[n] != -1979)
          {
              addSprite(sprites[2], enemyXs[n], enemyYs[n], enemyYs[n] + sprites[2].getHeight(), enemyFrame);
          }
      }

      sortSprites(activeSprites, spriteXs, spriteYs, spriteDepths, spriteFrameIndexes, 0, countNonNull(activeSprites) - 1);
      int count = countNonNull(activeSprites);
      for (int n = 0; n < count; n++)
      {
          Sprite sprite = (Sprite)getNonNullAt(activeSprites, n);
          sprite.setRefPixelPosition(getNonEmptyInt(spriteXs, n), getNonEmptyInt(spriteYs, n));
          sprite.setFrame(getNonEmptyInt(spriteFrameIndexes, n));
          sprite.paint(g);
      }

      // For the first 40 ticks after a bonus, the bonus text floats up from the pickup spot. rise
      // is 0 at 200 and 20 at 160, so the text climbs 20 px.
      if (powerTimer >= 160)
      {
          g.setClip(0, 10, 128, 116);
          int rise = (40 - (powerTimer - 160)) / 2;
          if (bonusType == 0)
          {
              g.setColor(0x40FF40);
              g.drawString(lookupText("32"), bonusHitBox.x - 5, bonusHitBox.y - rise, Graphics.TOP | Graphics.LEFT);
          }
          if (bonusType == 1)
          {
              g.setColor(0x40FF40);
              g.drawString(lookupText("33"), bonusHitBox.x - 5, bonusHitBox.y - rise, Graphics.TOP | Graphics.LEFT);
          }
          if (bonusType == 2)
          {
              g.setColor(0xFF0000);
              g.drawString(lookupText("34"), bonusHitBox.x - 5, bonusHitBox.y - rise, Graphics.TOP | Graphics.LEFT);
          }
          if (bonusType == 3)
          {
              g.setColor(0xFF0000);
              g.drawString(lookupText("35"), bonusHitBox.x - 5, bonusHitBox.y - rise, Graphics.TOP | Graphics.LEFT);
          }
      }
  }

    /**
     * Level-complete screen: the finished level's picture, and until the first confirm, the banner
     * plus an extra-life row when one was awarded.
     */
    private void paintLevelIntro(Graphics g) {
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(0, 0, 128, 116);
        if (levelImage != null)
        {
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!levelIntroShown)
        {
            g.setColor(0x777777);
            g.fillRect(0, (116 - lineHeight) / 2 - 1, 128, lineHeight + 2);
            g.setColor(0xEED5DE);
            paintBanner(g, lookupText("24"));
            if (showBonusText)
            {
                paintSelectableRow(g, lookupText("36"), 58 + lineHeight + 5, false);
            }
        }
        g.setColor(0xEED5DE);
    }

    private void paintEndScreen(Graphics g) {
        paintPanel(g);
        g.setClip(0, 0, 128, 116);
        paintBanner(g, lookupText("26"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("1"));
        paintBottomBar(g, textBuffer.toString().toLowerCase(), false);
    }

    private void paintGameLost(Graphics g) {
        g.setClip(0, 0, 128, 116);
        paintBanner(g, lookupText("25"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("1"));
        paintBottomBar(g, textBuffer.toString().toLowerCase(), false);
    }

  /**
   * The three dispatchers each draw only for their own states, so for any state only the matching
   * one paints.
   */
  public final void paint(Graphics g) {
      g.setFont(font);
      paintCurrentState(g);
      paintScreen(g);
      paintTitle(g);
  }

  private static void setDefaultOptions() {
      musicEnabled = true;
      volume = 50;
      vibrateEnabled = true;
  }

  /**
   * Creates store "A" with one record in the layout read by loadOptions: an int for maxLevel, a
   * boolean for music, a byte for volume and a boolean for vibration. It only writes when the
   * store is empty.
   */
  private static void createOptionsRecord() {
      try
      {
          optionsStore = RecordStore.openRecordStore("A", true);
          if (optionsStore.getNumRecords() == 0)
          {
              ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
              DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
              dataoutputstream.writeInt(maxLevel);
              dataoutputstream.writeBoolean(musicEnabled);
              dataoutputstream.writeByte(volume);
              dataoutputstream.writeBoolean(vibrateEnabled);
              optionsStore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
          }
          optionsStore.closeRecordStore();
      }
      catch(Exception exception) { }
  }

  /**
   * Reads the first record of store "A" in the layout written by createOptionsRecord. If anything
   * fails, including a missing store, it falls back to the defaults and creates the record.
   * maxLevel is not touched by setDefaultOptions, so it stays as it was.
   */
  private void loadOptions() {
      boolean loaded = true;
      try
      {
          optionsStore = RecordStore.openRecordStore("A", false);
          RecordEnumeration recordenumeration = optionsStore.enumerateRecords(null, null, false);
          byte abyte0[] = optionsStore.getRecord(recordenumeration.nextRecordId());
          DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
          maxLevel = datainputstream.readInt();
          musicEnabled = datainputstream.readBoolean();
          volume = datainputstream.readByte();
          vibrateEnabled = datainputstream.readBoolean();
          optionsStore.closeRecordStore();
      }
      catch(Exception exception) {
          loaded = false;
      }
      if (!loaded)
      {
          setDefaultOptions();
          createOptionsRecord();
      }
  }

  private static void saveOptions() {
      try
      {
          optionsStore = RecordStore.openRecordStore("A", false);
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
          dataoutputstream.writeInt(maxLevel);
          dataoutputstream.writeBoolean(musicEnabled);
          dataoutputstream.writeByte(volume);
          dataoutputstream.writeBoolean(vibrateEnabled);
          // Overwrites record ID 1, which is the ID RMS gives the first record added to a new
          // store, namely the one createOptionsRecord wrote.
          optionsStore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
          optionsStore.closeRecordStore();
      }
      catch(Exception exception) { }
  }

  /**
   * Writes the full game state. The field order must match readGameState exactly. Blocks and
   * enemies are written as a count followed by only the occupied slots, so gaps in the arrays are
   * not stored.
   */
  private static void writeGameState(DataOutputStream dataoutputstream) throws IOException {
      dataoutputstream.writeInt(level);
      dataoutputstream.writeInt(pickupsLeft);
      dataoutputstream.writeInt(playerX);
      dataoutputstream.writeInt(playerY);
      dataoutputstream.writeInt(lives);
      dataoutputstream.writeInt(score);
      dataoutputstream.writeInt(powerType);
      dataoutputstream.writeInt(powerTimer);
      dataoutputstream.writeInt(pickupX);
      dataoutputstream.writeInt(pickupY);
      dataoutputstream.writeInt(bonusX);
      dataoutputstream.writeInt(bonusY);
      dataoutputstream.writeInt(bonusType);
      dataoutputstream.writeInt(extraValue);
      dataoutputstream.writeInt(bonusSpawnCountdown);
      dataoutputstream.writeUTF(playerName);
      dataoutputstream.writeInt(countSetInts(blockXs));
      for (int j = 0; j < blockXs.length; j++)
      {
          if (blockXs[j] == -1979)
              continue;
          dataoutputstream.writeInt(blockXs[j]);
          dataoutputstream.writeInt(blockYs[j]);
      }

      dataoutputstream.writeInt(countSetInts(enemyXs));
      for (int k = 0; k < 100; k++)
      {
          if (enemyXs[k] == -1979)
          {
              continue;
          }

          dataoutputstream.writeInt(enemyXs[k]);
          dataoutputstream.writeInt(enemyYs[k]);
          dataoutputstream.writeInt(enemyDirs[k]);
          dataoutputstream.writeInt(enemySpeeds[k]);
      }
  }

  private void saveGame() {
      // The old store is deleted first so "C" holds a single record; if writing fails it is
      // deleted again so no partial save remains.
      deleteSaveGame();
      try
      {
          saveStore = RecordStore.openRecordStore("C", true);
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
          writeGameState(dataoutputstream);
          saveStore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
          saveStore.closeRecordStore();
      }
      catch(Exception exception)
      {
          deleteSaveGame();
      }
      finally
      {
          if (saveStore != null)
          {
              try
              {
                  saveStore.closeRecordStore();
              }
              catch(Exception exception1) { }
          }
      }
  }

  private static void deleteSaveGame() {
      try
      {
          RecordStore.deleteRecordStore("C");
      }
      catch(Exception exception) { }
  }

  /**
   * Reads fields in the order writeGameState wrote them. startNewLevel runs right after the level
   * is read, so sprites, blocks and a fresh layout exist; the stored positions then overwrite the
   * generated ones, and the hit box helpers have sprites to measure.
   */
  private void readGameState(DataInputStream datainputstream) throws IOException {
      level = datainputstream.readInt();
      startNewLevel();
      pickupsLeft = datainputstream.readInt();
      playerX = datainputstream.readInt();
      playerY = datainputstream.readInt();
      setPlayerHitBox(playerX, playerY);
      lives = datainputstream.readInt();
      score = datainputstream.readInt();
      powerType = datainputstream.readInt();
      powerTimer = datainputstream.readInt();
      pickupX = datainputstream.readInt();
      pickupY = datainputstream.readInt();
      setPickupHitBox(pickupX, pickupY);
      bonusX = datainputstream.readInt();
      bonusY = datainputstream.readInt();
      bonusType = datainputstream.readInt();
      extraValue = datainputstream.readInt();
      bonusSpawnCountdown = datainputstream.readInt();
      setBonusHitBox(bonusX, bonusY);
      playerName = datainputstream.readUTF();
      clearInts(blockXs);
      int i = datainputstream.readInt();
      // Stored blocks and enemies go back into the lowest slots; the counts read must not exceed
      // 30 and 100.
      for (int j = 0; j < i; j++)
      {
          blockXs[j] = datainputstream.readInt();
          blockYs[j] = datainputstream.readInt();
      }

      clearInts(enemyXs);
      i = datainputstream.readInt();
      for (int j = 0; j < i; j++)
      {
          enemyXs[j] = datainputstream.readInt();
          enemyYs[j] = datainputstream.readInt();
          enemyDirs[j] = datainputstream.readInt();
          enemySpeeds[j] = datainputstream.readInt();
      }
  }

  /**
   * Frees the sprites before readGameState rebuilds them. Any read failure is ignored and leaves
   * whatever state had been restored up to that point.
   */
  private void loadGame() {
      releaseSprites();
      try {
          saveStore = RecordStore.openRecordStore("C", false);
          RecordEnumeration recordenumeration = saveStore.enumerateRecords(null, null, false);
          byte abyte0[] = saveStore.getRecord(recordenumeration.nextRecordId());
          readGameState(new DataInputStream(new ByteArrayInputStream(abyte0)));
          saveStore.closeRecordStore();
      }
      catch(Exception exception) { }
      finally {
          if (saveStore != null)
              try {
                  saveStore.closeRecordStore();
              }
              catch(Exception exception1) { }
      }
  }

  /**
   * True only when store "C" opens without being created and holds at least one record; a missing
   * store throws and counts as false.
   */
  private static boolean hasSaveGame() {
      boolean flag;
      try
      {
          saveStore = RecordStore.openRecordStore("C", false);
          RecordEnumeration recordenumeration = saveStore.enumerateRecords(null, null, false);
          flag = recordenumeration.numRecords() > 0;
          saveStore.closeRecordStore();
          saveStore = null;
          System.gc();
      }
      catch(Exception exception) {
          flag = false;
      }
      if (saveStore != null)
      {
          try
          {
              saveStore.closeRecordStore();
          }
          catch(Exception exception1) { }
      }
      saveStore = null;
      System.gc();
      return flag;
  }

  private void clearScores() {
      names.removeAllElements();
      scores.removeAllElements();
  }

  /**
   * Fills the table with five "player" entries, 200 to 1000, and sorts them in descending order;
   * these remain unless loadScores finds stored ones.
   */
  private void initDefaultScores() {
      clearScores();
      addScore("player", 200);
      addScore("player", 400);
      addScore("player", 600);
      addScore("player", 800);
      addScore("player", 1000);
      sortScores(scores, names);
  }

  private void addScore(String s, int i) {
      names.addElement(s);
      scores.addElement(new Integer(i));
  }

  /**
   * A score qualifies only when it is strictly greater than the last, lowest, table entry; the
   * table must be non-empty.
   */
  private boolean isHighScore(int i) {
      Integer integer = (Integer)scores.elementAt(names.size() - 1);
      return integer.intValue() < i;
  }

  private String getScoreName(int i) {
      return (String)names.elementAt(i);
  }

  private int getScoreValue(int i) {
      return ((Integer)scores.elementAt(i)).intValue();
  }

    private static void swapScores(Vector vector, Vector vector1, int index1, int index2)
    {
        Integer a2 = (Integer)vector.elementAt(index1);
        Integer b2 = (Integer)vector.elementAt(index2);
        String s1 = (String)vector1.elementAt(index1);
        String s2 = (String)vector1.elementAt(index2);
        vector.setElementAt(b2, index1);
        vector1.setElementAt(s2, index1);
        vector.setElementAt(a2, index2);
        vector1.setElementAt(s1, index2);
        System.gc();
    }

    /**
     * Exchange sort into descending order: each later element that is larger than position i swaps
     * in, moving names along with scores. The lists are then cut to five. Example: adding 700 to
     * 1000, 800, 600, 400, 200 gives six sorted entries, and 200 is dropped.
     */
    private void sortScores(Vector vector, Vector vector1)
    {
        for (int i = 0; i < vector.size() - 1; i++)
        {
            for (int j = i + 1; j < vector.size(); j++)
            {
                Integer integer = (Integer)vector.elementAt(i);
                Integer integer1 = (Integer)vector.elementAt(j);
                if (integer1.intValue() > integer.intValue())
                {
                    swapScores(vector, vector1, i, j);
                }
            }
        }

        while (vector.size() > 5)
        {
            vector.removeElementAt(5);
            vector1.removeElementAt(5);
        }
    }

    /**
     * Reads store "B", one record per entry holding a UTF name and then an int score. The defaults
     * are cleared only when records exist, and the result is sorted because enumeration order is
     * not guaranteed.
     */
    private void loadScores() {
        RecordStore store = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream data_input_stream = null;
        try
        {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0)
            {
                clearScores();
                try
                {
                    RecordEnumeration recordenumeration = store.enumerateRecords(null, null, false);
                    do
                    {
                        byte abyte0[] = store.getRecord(recordenumeration.nextRecordId());
                        bytearrayinputstream = new ByteArrayInputStream(abyte0);
                        data_input_stream = new DataInputStream(bytearrayinputstream);
                        addScore(data_input_stream.readUTF(), data_input_stream.readInt());
                        bytearrayinputstream = null;
                        data_input_stream = null;
                    } while (recordenumeration.hasNextElement());
                    System.gc();
                    sortScores(scores, names);
                }
                catch(RecordStoreNotOpenException recordstorenotopenexception) { }
            }
        }
        catch(IOException ioexception) { }
        catch(RecordStoreException recordstoreexception) { }
        finally
        {
            if (data_input_stream != null)
            {
                try
                {
                    data_input_stream.close();
                }
                catch(IOException ioexception1) { }
            }
            if (bytearrayinputstream != null)
            {
                try
                {
                    bytearrayinputstream.close();
                }
                catch(IOException ioexception2) { }
            }
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception2) { }
            }
        }
    }

    /**
     * Empties store "B" one record at a time, then writes one record per table entry in the layout
     * loadScores reads.
     */
    private void saveScores() {
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream data_output_stream = null;
        try
        {
            recordstore = RecordStore.openRecordStore("B", true);
            while (recordstore.getNumRecords() > 0)
            {
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            }
            int i = names.size();
            for (int k = 0; k < i; k++)
            {
                bytearrayoutputstream = new ByteArrayOutputStream();
                data_output_stream = new DataOutputStream(bytearrayoutputstream);
                data_output_stream.writeUTF(getScoreName(k));
                data_output_stream.writeInt(getScoreValue(k));
                byte abyte1[] = bytearrayoutputstream.toByteArray();
                recordstore.addRecord(abyte1, 0, abyte1.length);
                bytearrayoutputstream = null;
                data_output_stream = null;
            }
            System.gc();
        }
        catch(IOException ioexception) { }
        catch(RecordStoreException recordstoreexception) { }
        finally
        {
            if (data_output_stream != null)
            {
                try
                {
                    data_output_stream.close();
                }
                catch(IOException ioexception2) { }
            }
            if (bytearrayoutputstream != null)
            {
                try
                {
                    bytearrayoutputstream.close();
                }
                catch(IOException ioexception3) { }
            }
            if (recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception2) { }
            }
        }
    }

  /**
   * Does nothing while music is off. Otherwise it stops any current player and then creates,
   * realizes, prefetches and starts a MIDI player from the resource with the given loop count (-1
   * repeats without end) and the stored volume. Failures are printed and leave no music playing.
   */
  private void playMidi(String s, int i) {
      if (!musicEnabled)
          return;
      stopMusic();
      try
      {
          midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
          midiPlayer.realize();
          midiPlayer.prefetch();
          volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
          midiPlayer.setLoopCount(i);
          midiPlayer.start();
          volumeControl.setLevel(volume);
      }
      catch(Exception exception)
      {
          System.out.println(exception);
      }
  }

  private void setVolume(int i) {
      if (volumeControl != null)
          volumeControl.setLevel(i);
  }

  /**
   * True only while a player exists and is in the STARTED state.
   */
  private boolean isMidiPlaying() {
      if (midiPlayer == null)
          return false;
      return midiPlayer.getState() == Player.STARTED;
  }

  private static void vibrate(int i) {
      if (vibrateEnabled)
      {
          try
          {
              Display.getDisplay(GameMidlet.instance).vibrate(i);
          }
          catch(Exception exception) { }
      }
  }

  /**
   * Stops and deallocates the player and drops the reference, so the next playMidi creates a new
   * one.
   */
  public final void stopMusic() {
      try
      {
          if (midiPlayer != null)
          {
              midiPlayer.stop();
              midiPlayer.deallocate();
              midiPlayer = null;
          }
      }
      catch(Exception exception) { }
  }

  private void stopMusicOnPickup() {
      stopMusic();
  }

  private void stopMusicOnBonus() {
      stopMusic();
  }

  private void stopMusicOnHit() {
      stopMusic();
  }

  /**
   * Menu music is only started when nothing is playing, so returning to a menu does not restart
   * the tune.
   */
  private void playMenuMusic() {
      if (!isMidiPlaying())
          playMidi("/mm.mid", -1);
  }

  private static Image loadImage(String s)
  {
      Image image;
      try {
          image = Image.createImage(s);
      }
      catch(Throwable throwable)
      {
          image = null;
      }
      return image;
  }

    /**
     * If the canvas is hidden during play, the game is paused and the HUD is marked for a full
     * redraw when it returns.
     */
    public final void hideNotify() {
        if (screenState == 5)
        {
            needsRedraw = true;
            openPauseMenu();
        }
    }

    private static void clearArray(Object aobj[])
    {
        if (aobj == null)
            return;
        int k = aobj.length;
        for (int l = 0; l < k; l++)
            aobj[l] = null;
    }

  /**
   * Drops every sprite and draw-list reference so the images can be collected. Nothing may paint
   * or update gameplay until initLevel allocates them again.
   */
  private void releaseSprites() {
      clearArray(sprites);
      sprites = null;
      activeSprites = null;
      spriteXs = null;
      spriteYs = null;
      spriteDepths = null;
      spriteFrameIndexes = null;
      System.gc();
  }

  private void startGame() {
      level = 0;
      resetLevel();
  }

  /**
   * New run at the current level: score and levelScore reset, 3 lives, then the level is built and
   * the ready banner shown.
   */
  private void resetLevel() {
      stopMusic();
      score = 0;
      levelScore = 0;
      lives = 3;
      needsRedraw = true;
      startNewLevel();
  }

  /**
   * Reads the resource into textBuffer one char at a time, then passes the result through
   * decodeUtf8 and leaves the decoded text in textBuffer. A read failure leaves whatever was read
   * so far.
   */
  private void loadText(String s)
  {
      textBuffer.setLength(0);
      try {
          InputStream stream = getClass().getResourceAsStream(s);
          InputStreamReader inputstreamreader = new InputStreamReader(stream);
          for (int k = inputstreamreader.read(); k != -1; k = inputstreamreader.read())
              textBuffer.append((char)k);
          System.gc();
      } catch(Exception exception) { }
      String s3 = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(s3);
      System.gc();
  }

  /**
   * Builds the current level and shows it under the ready banner in state 13; handleKeyAction
   * starts play on fire.
   */
  private void startNewLevel()
  {
      System.gc();
      initLevel();
      screenState = 13;
      requestRepaint();
      Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  /**
   * Returns 0..i-1: abs of the remainder handles negative nextInt values. Example: -7 % 5 is -2,
   * giving 2.
   */
  private static int randomInt(int i) {
      return Math.abs(random.nextInt() % i);
  }

  /**
   * Cuts the image into i columns and j rows of equal frames.
   */
  private static Sprite createSprite(Image image, int i, int j) {
      int k = image.getWidth() / i;
      int l = image.getHeight() / j;
      return new Sprite(image, k, l);
  }

  /**
   * Places the blocks for the current level into the lowest slots after clearing all 30. Level 0
   * and levels above 7 have none. Level 1 is a centred row of five, level 2 two columns of five,
   * level 5 is the level 4 layout plus a centre block, and level 6 builds a cross.
   */
  private static void layoutBlocks() {
        clearInts(blockXs);
        if (level == 1)
        {
            int x = (128 - 5 * blockWidth) / 2;
            int y = (116 - hudHeight) / 2 + hudHeight - blockHeight;
            for (int j1 = 0; j1 < 5; j1++)
            {
                blockXs[j1] = x + j1 * blockWidth;
                blockYs[j1] = y;
            }
        }

        if (level == 2)
        {
            int x = 42 - blockWidth;
            int y = (116 - hudHeight - 5 * blockHeight) / 2 + hudHeight;
            for (int j1 = 0; j1 < 5; j1++)
            {
                blockXs[j1] = x;
                blockYs[j1] = y + j1 * blockHeight;
                blockXs[j1 + 5] = x + 42 + blockWidth;
                blockYs[j1 + 5] = blockYs[j1];
            }
        }

        if (level == 3)
        {
            blockXs[0] = blockWidth * 2;
            blockYs[0] = blockHeight * 2 + hudHeight;
            blockXs[1] = blockWidth * 3;
            blockYs[1] = blockHeight * 2 + hudHeight;
            blockXs[2] = blockWidth * 2;
            blockYs[2] = blockHeight * 3 + hudHeight;
            blockXs[3] = 128 - blockWidth * 3;
            blockYs[3] = 116 - blockHeight * 3;
            blockXs[4] = 128 - blockWidth * 4;
            blockYs[4] = 116 - blockHeight * 3;
            blockXs[5] = 128 - blockWidth * 3;
            blockYs[5] = 116 - blockHeight * 4;
            blockXs[6] = (128 - blockWidth) / 2;
            blockYs[6] = (116 - blockHeight - hudHeight) / 2 + hudHeight;
        }

        if (level == 4 || level == 5)
        {
            blockXs[0] = blockWidth * 3;
            blockYs[0] = blockHeight * 2 + hudHeight;
            blockXs[1] = blockWidth * 2;
            blockYs[1] = blockHeight * 3 + hudHeight;
            blockXs[2] = blockWidth * 3;
            blockYs[2] = blockHeight * 3 + hudHeight;
            blockXs[3] = 128 - blockWidth * 4;
            blockYs[3] = 116 - blockHeight * 3;
            blockXs[4] = 128 - blockWidth * 3;
            blockYs[4] = 116 - blockHeight * 4;
            blockXs[5] = 128 - blockWidth * 4;
            blockYs[5] = 116 - blockHeight * 4;
            blockXs[6] = 128 - blockWidth * 4;
            blockYs[6] = blockHeight * 2 + hudHeight;
            blockXs[7] = 128 - blockWidth * 3;
            blockYs[7] = blockHeight * 3 + hudHeight;
            blockXs[8] = 128 - blockWidth * 4;
            blockYs[8] = blockHeight * 3 + hudHeight;
            blockXs[9] = blockWidth * 3;
            blockYs[9] = 116 - blockHeight * 4;
            blockXs[10] = blockWidth * 2;
            blockYs[10] = 116 - blockHeight * 4;
            blockXs[11] = blockWidth * 3;
            blockYs[11] = 116 - blockHeight * 3;
        }

        if (level == 5)
        {
            blockXs[12] = (128 - blockWidth) / 2;
            blockYs[12] = (116 - blockHeight - hudHeight) / 2 + hudHeight;
        }

        if (level == 6)
        {
            // Arm lengths depend on the block size. Example: a block 11 wide and 8 high gives 64 /
            // 11 - 2 = 3 blocks per horizontal arm and 58 / 8 - 6 = 1 per vertical arm. The
            // vertical arms are stored from index 10.
            int across = 64 / blockWidth - 2;
            int down = 58 / blockHeight - 6;
            int startX = 2 * blockWidth;
            int rowY = (116 - hudHeight) / 2 + hudHeight - blockHeight;
            for (int l = 0; l < across; l++)
            {
                blockXs[l] = startX + l * blockWidth;
                blockYs[l] = rowY;
                blockXs[l + across] = 128 - startX - l * blockWidth - blockWidth;
                blockYs[l + across] = rowY;
            }

            int columnX = (128 - blockWidth) / 2;
            int startY = 2 * blockHeight;
            for (int i1 = 0; i1 < down; i1++)
            {
                blockXs[10 + i1] = columnX;
                blockYs[10 + i1] = startY + i1 * blockHeight;
                blockXs[10 + i1 + down] = columnX;
                blockYs[10 + i1 + down] = 116 - startY - i1 * blockHeight - blockHeight;
            }
        }
        if (level == 7)
        {
            blockXs[0] = blockWidth * 2;
            blockYs[0] = (116 - hudHeight) / 2 + hudHeight - blockHeight;
            blockXs[1] = 128 - blockWidth * 3;
            blockYs[1] = (116 - hudHeight) / 2 + hudHeight - blockHeight;
            blockXs[2] = (128 - blockWidth) / 2;
            blockYs[2] = blockHeight * 3;
            blockXs[3] = (128 - blockWidth) / 2;
            blockYs[3] = 116 - blockHeight * 4;
            blockXs[4] = blockWidth * 2;
            blockYs[4] = blockHeight * 3;
            blockXs[5] = 128 - blockWidth * 3;
            blockYs[5] = 116 - blockHeight * 4;
            blockXs[6] = 128 - blockWidth * 3;
            blockYs[6] = blockHeight * 3;
            blockXs[7] = blockWidth * 2;
            blockYs[7] = 116 - blockHeight * 4;
            blockXs[8] = (128 - blockWidth) / 2;
            blockYs[8] = (116 - hudHeight) / 2 + hudHeight - blockHeight;
        }
  }

  /**
   * Picks random spots until the pickup's hit box is clear of blocks and inside the field. The
   * lowest y allowed is the HUD height plus half the sprite height.
   */
  private void placePickup() {
      int i = hudHeight + sprites[3].getHeight() / 2;
      do {
          pickupX = randomInt(128);
          pickupY = randomInt(116 - i) + i;
          setPickupHitBox(pickupX, pickupY);
      } while (collidesWithWorld(pickupHitBox));
  }

  private static int countNonNull(Object aobj[])
  {
      int i = 0;
      for (int k = 0; k < aobj.length; k++)
          if (aobj[k] != null)
              i++;

      return i;
  }

  /**
   * Returns the i-th non-null entry, counting only filled slots, or null when there are fewer than
   * i + 1.
   */
  private static Object getNonNullAt(Object aobj[], int i)
  {
      int k = 0;
      for (int l = 0; l < aobj.length; l++)
          if (aobj[l] != null)
          {
              if (k == i)
                  return aobj[l];
              k++;
          }

      return null;
  }

  private static void clearSlots(Object aobj[]) {
      for (int k = 0; k < aobj.length; k++)
          aobj[k] = null;
  }

  /**
   * Fills the first empty slot; when none is empty the object is not stored.
   */
  private static void addToSlots(Object aobj[], Object obj) {
      for (int k = 0; k < aobj.length; k++)
          if (aobj[k] == null) {
              aobj[k] = obj;
              return;
          }
  }

  // -1979 marks an unused slot
  private static void clearInts(int ai[]) {
      // Every slot is set to -1979, so every helper below treats the array as empty.
      for (int k = 0; k < ai.length; k++)
          ai[k] = -1979;
  }

  private static void addInt(int ai[], int i) {
      for (int k = 0; k < ai.length; k++)
          if (ai[k] == -1979) {
              ai[k] = i;
              return;
          }
  }

  /**
   * Returns the i-th value that is not -1979, skipping empty slots, or -1979 when there are fewer
   * than i + 1.
   */
  private static int getNonEmptyInt(int ai[], int i)
  {
      int k = 0;
      for (int l = 0; l < ai.length; l++)
          if (ai[l] != -1979)
          {
              if (k == i)
                  return ai[l];
              k++;
          }

      return -1979;
  }

  private static int countSetInts(int ai[]) {
      int i = 0;
      for (int k = 0; k < ai.length; k++)
          if (ai[k] != -1979) {
              i++;
          }

      return i;
  }

  /**
   * Builds the sprites from the loaded images. The player sheet is 8 by 3 (24 frames, in groups of
   * three per direction), and the enemy, pickup and bonus sheets have three frames each. Reference
   * pixels at the frame centre let positions act as centre points. The collision height of a block
   * is chosen from its image width.
   */
  private void loadSprites()
  {
      sprites = new Sprite[9];
      sprites[1] = createSprite(images[1], 8, 3);
      sprites[1].defineReferencePixel(sprites[1].getWidth() / 2, sprites[1].getHeight() / 2);
      sprites[2] = createSprite(images[2], 3, 1);
      sprites[3] = createSprite(images[3], 3, 1);
      sprites[4] = createSprite(images[4], 3, 1);
      sprites[2].defineReferencePixel(sprites[2].getWidth() / 2, sprites[2].getHeight() / 2);
      sprites[3].defineReferencePixel(sprites[3].getWidth() / 2, sprites[3].getHeight() / 2);
      sprites[4].defineReferencePixel(sprites[4].getWidth() / 2, sprites[3].getHeight() / 2);
      sprites[6] = createSprite(images[6], 1, 1);
      blockWidth = sprites[6].getWidth();
      // Example: a block image 16 wide uses 13 rows for collision; setBlockHitBox then skips the
      // top 16 - 13 = 3 rows.
      switch (blockWidth)
      {
      default:
          blockHeight = 8;
          break;

      case 9:
          blockHeight = 5;
          break;

      case 16:
          blockHeight = 13;
          break;

      case 11:
          blockHeight = 8;
          break;

      case 27:
          blockHeight = 20;
          break;
      }
      playerSpriteWidth = sprites[1].getWidth();
      powerTimer = 0;
  }

  /**
   * Prepares a level: fresh 50-slot draw lists, the pickup quota, HUD metrics from the images,
   * sprites, blocks, a random clear spot for the player, an empty enemy table, a pickup and three
   * enemies. loadSprites must run before the hit box helpers, which read sprite sizes.
   */
  private void initLevel()
  {
      activeSprites = new Sprite[50];
      spriteXs = new int[50];
      spriteYs = new int[50];
      spriteDepths = new int[50];
      spriteFrameIndexes = new int[50];
      levelScore = 0;
      switch (level)
      {
      case 0:
      case 1:
          pickupsLeft = 5;
          break;

      case 2:
      case 3:
          pickupsLeft = 8;
          break;

      case 4:
      case 5:
          pickupsLeft = 12;
          break;

      case 6:
      case 7:
          pickupsLeft = 15;
          break;
      }
      tileSize = images[5].getWidth();
      iconWidth = images[7].getWidth();
      hudIconWidth = images[8].getWidth();
      digitWidth = images[0].getWidth() / 10;
      digitHeight = images[0].getHeight();
      loadSprites();
      // The HUD height depends on the life icon, and it must be set before layoutBlocks and the
      // placement loops that keep objects below it.
      hudHeight = iconWidth + 4;
      bonusX = -1979;
      bonusSpawnCountdown = 4;
      bonusImageWidth = images[4].getWidth();
      layoutBlocks();
      do
      {
          playerX = randomInt(128);
          playerY = randomInt(116);
          setPlayerHitBox(playerX, playerY);
      }
      while (collidesWithWorld(playerHitBox));
      clearInts(enemyXs);
      clearInts(enemyYs);
      clearInts(enemyDirs);
      clearInts(enemySpeeds);
      placePickup();
      for (int i = 0; i < 3; i++)
          spawnEnemy();

      needsRedraw = true;
  }

  /**
   * Refreshes the save flag, moves the cursor off the hidden entry 0 when there is no save, starts
   * menu music and paints at once.
   */
  private void openMainMenu() {
      hasSaveData = hasSaveGame();
      if (selectedIndex == 0 && !hasSaveData)
          selectedIndex = 1;
      playMenuMusic();
      screenState = 3;
      requestRepaint();
      serviceRepaints();
      Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  private void openPauseMenu() {
      selectedIndex = 0;
      screenState = 17;
      requestRepaint();
      Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  private static void addPoints(int i) {
      score += i;
      levelScore += i;
      needsRedraw = true;
  }

  /**
   * Runs on each collected pickup. While the countdown is positive it only decrements; at 0 it
   * places a bonus of random type and resets the countdown to 4..6. Starting from 4, the fifth
   * pickup of a level spawns the first bonus.
   */
  private void updateBonusSpawn() {
      if (bonusSpawnCountdown > 0)
      {
          bonusSpawnCountdown--;
          return;
      }
      int i = hudHeight + sprites[3].getHeight() / 2;
      do {
          bonusX = randomInt(128);
          bonusY = randomInt(116 - i) + i;
          setBonusHitBox(bonusX, bonusY);
      } while (collidesWithWorld(bonusHitBox));
      bonusType = randomInt(4);
      bonusSpawnCountdown = 4 + randomInt(3);
  }

  /**
   * Fills the highest free enemy slot. x is retried until it is at least 10 px from the player,
   * then y until it is at least 10 px from the player and below hudHeight + 10; the spot is kept
   * if clear of the world, otherwise a new x is drawn. Direction comes from randomInt(3) and speed
   * is 1 or 2. When every slot is full nothing is added.
   */
  private void spawnEnemy() {
      for (int i = enemyXs.length - 1; i >= 0; i--)
      {
          if (enemyXs[i] == -1979)
          {
              while (true)
              {
                  enemyXs[i] = randomInt(128);
                  if (Math.abs(enemyXs[i] - playerX) >= 10)
                  {
                      do
                      {
                          enemyYs[i] = randomInt(116 - (hudHeight + 10)) + (hudHeight + 10);
                      } while (Math.abs(enemyYs[i] - playerY) < 10);
                      setEnemyHitBox(enemyXs[i], enemyYs[i]);
                      if (!collidesWithWorld(enemyHitBox))
                      {
                          enemyDirs[i] = randomInt(3);
                          enemySpeeds[i] = randomInt(2) + 1;
                          return;
                      }
                  }
              }
          }
      }
  }

    /**
     * True when the box overlaps any block's hit box or leaves the field, which runs from x 0 to
     * 128 and from hudHeight to 116.
     */
    private boolean collidesWithWorld(Rect rect)
    {
        int j = blockXs.length;
        for (int k = 0; k < j; k++)
            if (blockXs[k] != -1979)
            {
                setBlockHitBox(blockXs[k], blockYs[k]);
                if (rect.intersects(blockHitBox))
                    return true;
            }

        if (rect.x < 0)
            return true;
        if (rect.getRight() > 128)
            return true;
        if (rect.y < hudHeight)
            return true;
        if (rect.getBottom() > 116)
            return true;
        return false;
    }

    private static void setBlockHitBox(int i, int j)
    {
        // The block's hit box is its bottom blockHeight rows, so objects can overlap the top of
        // the block image.
        blockHitBox.setBounds(i, j + (blockWidth - blockHeight), blockWidth, blockHeight);
    }

    /**
     * The hit box covers the lower half of the sprite: it starts at the left edge and at the
     * centre height.
     */
    private void setBonusHitBox(int i, int j)
    {
        int k = sprites[4].getHeight() / 2;
        int i1 = i - sprites[4].getWidth() / 2;
        int j1 = j - sprites[4].getHeight() / 2;
        bonusHitBox.setBounds(i1, j1 + k, sprites[3].getWidth(), k);
    }

    private void setPickupHitBox(int i, int j)
    {
        int k = sprites[3].getHeight() / 2;
        int i1 = i - sprites[3].getWidth() / 2;
        int j1 = j - sprites[3].getHeight() / 2;
        pickupHitBox.setBounds(i1, j1 + k, sprites[3].getWidth(), k);
    }

    /**
     * A square with sides of half the sprite height, at the left edge of the sprite's lower half.
     */
    private void setEnemyHitBox(int i, int j)
    {
        int l = sprites[2].getHeight() / 2;
        int j1 = i - sprites[2].getWidth() / 2;
        int k1 = j - sprites[2].getHeight() / 2;
        enemyHitBox.setBounds(j1, k1 + l, l, l);
    }

    /**
     * A square of one third of the width, one third in from the left and two thirds down. Example:
     * a 24 by 24 frame centred at (50, 60) gives the box (46, 64, 8, 8).
     */
    private void setPlayerHitBox(int i, int j)
    {
        int k = sprites[1].getWidth() / 3;
        int l = i - sprites[1].getWidth() / 2;
        int i1 = j - sprites[1].getHeight() / 2;
        playerHitBox.setBounds(l + k, i1 + 2 * k, k, k);
    }

    /**
     * Moves each enemy one step, reversing its direction when the move would hit the world, then
     * tests it against the player. A hit either costs a life or, under power 1, removes the enemy
     * for 40 points.
     */
    private void updateEnemies()
    {
        int l = enemyXs.length;
        for (int k = 0; k < l; k++)
        {
            if (enemyXs[k] == -1979)
                continue;
            int i = enemySpeeds[k];
            // Power 0 slows every enemy to 1 px on odd timer values and 0 on even ones, whatever
            // its speed.
            if (powerTimer > 0 && powerType == 0)
            {
                i = 0;
                if (powerTimer % 2 == 1)
                {
                    i = 1;
                }
            }
            int j = enemyXs[k];
            int l1 = enemyYs[k];
            switch (enemyDirs[k])
            {
            case 0:
                j -= i;
                break;

            case 1:
                j += i;
                break;

            case 2:
                l1 -= i;
                break;

            case 3:
                l1 += i;
                break;
            }
            setEnemyHitBox(j, l1);
            // A blocked enemy stays where it is this step and reverses, so it bounces back along
            // its axis.
            if (collidesWithWorld(enemyHitBox))
            {
                switch (enemyDirs[k])
                {
                case 0:
                    enemyDirs[k] = 1;
                    break;

                case 1:
                    enemyDirs[k] = 0;
                    break;

                case 2:
                    enemyDirs[k] = 3;
                    break;

                case 3:
                    enemyDirs[k] = 2;
                    break;
                }
            } else
            {
                enemyXs[k] = j;
                enemyYs[k] = l1;
            }
            setEnemyHitBox(enemyXs[k], enemyYs[k]);
            if (!enemyHitBox.intersects(playerHitBox))
                continue;
            // Without power 1 a hit costs a life. The method returns at once, so the remaining
            // enemies are not updated this step and the caller's later updates see the new state.
            if (powerTimer <= 0 || powerType != 1)
            {
                vibrate(100);
                lives--;
                if (lives > 0)
                {
                    screenState = 12;
                    return;
                }
                deleteSaveGame();
                screenState = 15;
                return;
            }
            addPoints(40);
            stopMusicOnHit();
            enemyXs[k] = -1979;
        }
    }

    /**
     * Skipped unless still in play, because updateEnemies may have ended play earlier in the same
     * step.
     */
    private void updatePlayer()
    {
        if (screenState != 5)
            return;
        moveLeft = (keyFlags & LEFT_PRESSED) != 0;
        moveRight = (keyFlags & RIGHT_PRESSED) != 0;
        moveUp = (keyFlags & UP_PRESSED) != 0;
        moveDown = (keyFlags & DOWN_PRESSED) != 0;
        // Step of 2 px per update, doubled to 4 under power 3.
        int l = 2;
        if (powerTimer > 0 && powerType == 3)
            l += 2;
        int i = playerX;
        int j = playerY;
        if (animFrame < 2)
            animFrame++;
        else
            animFrame = 0;
        Sprite sprite = sprites[1];
        // Diagonals are tested before single directions. Base frames are 0 left, 3 up-left, 6 up,
        // 9 up-right, 12 right, 15 down, 18 down-left and 21 down-right, each plus animFrame.
        if ((moveLeft && moveUp) || key1Pressed)
        {
            i -= l;
            j -= l;
            sprite.setFrame(3 + animFrame);
        } else if ((moveLeft && moveDown) || key7Pressed)
        {
            i -= l;
            j += l;
            sprite.setFrame(18 + animFrame);
        } else if ((moveDown && moveRight) || key9Pressed)
        {
            i += l;
            j += l;
            sprite.setFrame(21 + animFrame);
        } else if ((moveRight && moveUp) || key3Pressed)
        {
            i += l;
            j -= l;
            sprite.setFrame(9 + animFrame);
        } else if (moveLeft)
        {
            i -= l;
            sprite.setFrame(0 + animFrame);
        } else if (moveDown)
        {
            j += l;
            sprite.setFrame(15 + animFrame);
        } else if (moveRight)
        {
            i += l;
            sprite.setFrame(12 + animFrame);
        } else if (moveUp)
        {
            j -= l;
            sprite.setFrame(6 + animFrame);
        }
        setPlayerHitBox(i, j);
        // The move is taken whole or not at all: a blocked diagonal does not slide along the
        // block.
        if (!collidesWithWorld(playerHitBox))
        {
            playerX = i;
            playerY = j;
        }
    }

    /**
     * Animates the bonus and, when the player's box touches it, removes it, starts its power for
     * 200 steps and adds 30 points.
     */
    private void updateBonus() {
        if (screenState != 5)
            return;
        if (bonusX != -1979) {
            if (bonusAnimTick < 2)
                bonusAnimTick++;
            else
                bonusAnimTick = -2;
            sprites[4].setFrame(Math.abs(bonusAnimTick));
            if (bonusHitBox.intersects(playerHitBox)) {
                bonusX = -1979;
                powerType = bonusType;
                powerTimer = 200;
                stopMusicOnBonus();
                addPoints(30);
            }
        }
    }

    /**
     * Animates the pickup and handles collection: 10 points, or 20 under power 2, then a new
     * pickup, one more enemy and the bonus countdown. The last pickup ends the level instead.
     */
    private void updatePickup()
    {
        if (screenState != 5)
            return;
        if (pickupAnimTick < 2)
            pickupAnimTick++;
        else
            pickupAnimTick = -2;
        sprites[3].setFrame(Math.abs(pickupAnimTick));
        if (pickupHitBox.intersects(playerHitBox))
        {
            pickupsLeft--;
            needsRedraw = true;
            if (pickupsLeft == 0)
            {
                releaseSprites();
                level++;
                // maxLevel only grows and is saved at once, so level select keeps progress even
                // without a game save.
                if (maxLevel < level)
                {
                    maxLevel = level;
                    saveOptions();
                }
                levelIntroShown = false;
                try
                {
                    // The intro screen shows the picture of the level just finished, numbered from
                    // 0.
                    levelImage = Image.createImage("/b" + (level - 1) + ".png");
                }
                catch(Exception exception)
                {
                    levelImage = null;
                }
                screenState = 6;
                showBonusText = false;
                // An extra life is given when the new level number plus 1 is a multiple of 3 and
                // lives are below 3. For example, reaching level 2 (2 + 1 = 3) or level 5 (5 + 1 =
                // 6) qualifies.
                if ((level + 1) % 3 == 0 && lives < 3)
                {
                    lives++;
                    showBonusText = true;
                }
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                return;
            }
            if (powerTimer > 0 && powerType == 2)
                addPoints(20);
            else
                addPoints(10);
            stopMusicOnPickup();
            placePickup();
            spawnEnemy();
            updateBonusSpawn();
        }
    }

    /**
     * Runs down the active power one tick per game step. At 200 ticks and at least 40 ms per step,
     * a power lasts at least 8 seconds.
     */
    private void updatePowerTimer()
    {
        if (screenState != 5)
            return;
        if (powerTimer > 0)
            powerTimer--;
    }

    /**
     * One game step. Enemies move first and may end play; the later updates check that the state
     * is still 5 before acting.
     */
    private void updateGame()
    {
        updateEnemies();
        updatePlayer();
        updateBonus();
        updatePickup();
        updatePowerTimer();
    }
}
