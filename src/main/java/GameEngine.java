/*
 * Runs both the front-end screens and in-level play from static state that every method shares. A
 * front-end screen is built by buildStageItems into the itemAttrs slots from one itemTable row
 * plus per-screen flags, is stepped by updateStage and drawn by paintStageItems each frame, and is
 * torn down by releaseStage once it asks to leave. Play starts with startGame; updateGame then
 * advances loadLevelStep one stage per call while gameState is 0, and afterwards ticks the player,
 * creatures, effects and dialog events and fills drawList for paintGame, until endGame. Progress
 * lives in saveData, one slot of a bit-packed record of three slots held in saveBuffer. MathUtil
 * keeps a single bit cursor, so every save or levelData reader sets the buffer and bitPos itself
 * before reading or writing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class GameEngine {
   /**
    * Track queued by requestTrack and started by flushTrackRequest; -1 means nothing has been
    * requested.
    */
   public static int requestedTrack = -1;

   /**
    * Last track that flushTrackRequest started. It is compared with requestedTrack when
    * keepCurrentTrack is set, and setting it to -1 forces the next request to restart playback.
    */
   private static int currentTrack = -1;

   /**
    * Bit 0 marks a track request that flushTrackRequest has not yet served; no other bit is
    * touched here.
    */
   public static int trackFlags = 0;

   public static ImageSet titleImage;

   public static ImageSet linkImage;

   /**
    * Animated splash actor on screen 2, created by loadStageAssets and destroyed by releaseStage
    * together with its sprite resource.
    */
   public static Actor splashScreen;

   /**
    * Resource id of the splash sprite, released with kind 3, the same kind loadSprite was given.
    */
   public static int splashImageId;

   public static ImageSet iconLeft;

   public static ImageSet iconRight;

   /**
    * Per-screen slots used while a front-end screen is open: 0 next screen, 1 alternate screen, 3
    * behaviour flags, 4 confirm and back modes, 5 header text, 6 link image, 7 countdown frames, 8
    * background colour, 9 text page, 10 and 19 link image y and its target, 13 body text, 14 row
    * or line count, 15 scroll position, 16 and 17 text origin, 18 selected row, 20 to 22 banner
    * texts and mode, 24 frame count, 25 track, 26 to 29 banner scroll, 32 font. Slot 11 is reused
    * differently by each screen.
    */
   public static int[] itemAttrs;

   /**
    * Menu entries of the current list screen. On screen 3 each short holds the target screen in
    * its high byte and a text id in its low byte; on screen 11 it holds just a text id.
    */
   public static short[] itemOrder;

   /**
    * Save slot picked with the '0' key on screen 5, read back by screen 6 when its first choice
    * clears that slot.
    */
   public static int lastSelected;

   /**
    * Zero-terminated character copy of a version string, swapped into TileMap.textChars by
    * paintStageOverlay while the version is shown.
    */
   public static char[] versionText = null;

   public static short[] itemTable = null;

   /**
    * Five ints per enemy type; entry 4 bit 0 makes the enemy spawn as type 2, and bit 1 marks it
    * as the map enemy whose defeat opens the chests.
    */
   public static int[] enemyFlagTable;

   /**
    * Two ints per pickup type; bit 0x4000 of the first makes scanSpawns skip that pickup.
    */
   public static int[] pickupFlagTable;

   /**
    * Two shorts per sprite index, passed unchanged as the two arguments of TileMap.loadSprite.
    */
   public static short[] spriteTable;

   /**
    * Orientation byte per facing, used by setActorAnim alongside the facing bit.
    */
   public static short[] animTable;

   /**
    * Six bytes per direction starting at offset 16; the first two are the tile steps dx and dy.
    */
   public static byte[] directionTable;

   /**
    * Seventeen bytes per enemy type: 0 sprite index, 5 base health, 8 type spawned by spawnActor
    * mode 1, 13 companion type registered after it; -1 in bytes 8 or 13 means none.
    */
   public static byte[] enemyData;

   /**
    * Five bytes per pickup type; byte 0 is its sprite index.
    */
   public static byte[] pickupTable;

   /**
    * Rule grid of 129 columns: row 0 holds rule kinds, row 1 ids, and row 2 plus the story step
    * holds the result that findRule returns.
    */
   public static short[] ruleTable;

   /**
    * Eight shorts per story step: 0 trigger kind, 1 trigger id, 2 step change, 3 map flags, 4 map
    * file argument, 5 music, 6 and 7 start and previous map.
    */
   public static short[] storyTable;

   /**
    * Sixteen bytes per trade dialog, indexed by dialog id minus 272; the field layout is read in
    * applyTrade.
    */
   public static byte[] tradeTable;

   /**
    * Mixed configuration: nine-byte rows per weapon (4 damage, 6 count limit), per-direction
    * offsets at 72 and 80, five-byte item rows from 88, the heal factor at 100 and pause tab
    * labels from 123.
    */
   public static byte[] gameConfig;

   /**
    * Image id per dialog speaker letter, -1 when the speaker has no portrait.
    */
   public static byte[] portraitTable;

   /**
    * Current loading stage for loadLevelStep; scanSpawns may step it back by one so a stage runs
    * again.
    */
   public static int loadStep;

   /**
    * Hint text page kept for drawHintBar, which swaps it in with useText and restores the game
    * text afterwards.
    */
   public static char[] hintText;

   public static int[] hintOffsets;

   /**
    * Slot 0 is the player, slots 1 to 16 are creature actors created once by initSpawns and reused
    * by spawnActor.
    */
   public static Actor[] actors;

   public static ImageSet[] hudImages;

   /**
    * Position parameters handed to Player.setPosition by createPlayer.
    */
   public static int[] spawnParams;

   public static int[] tileHits;

   /**
    * Sprite resource id per sprite index, -1 when not loaded; ids 0 to 3 are the HUD sprites that
    * clearActors keeps unless it clears everything.
    */
   public static int[] imageIds;

   public static short[] effectX;

   public static short[] effectY;

   /**
    * Packed effect state per slot, -1 for a free slot; the bit layout is the one written by
    * spawnEffect.
    */
   public static int[] effectInfo;

   /**
    * Number of live effects, raised by spawnEffect and lowered when updateEffects ends a
    * non-looping effect.
    */
   public static int effectCount;

   /**
    * Sprite indices in the order they were first loaded for the current map, at most 13.
    */
   public static byte[] loadedSprites;

   /**
    * Maps a sprite index to its load position in loadedSprites, -1 when not loaded; it exists only
    * during loading and is dropped at stage 3.
    */
   public static byte[] spriteSlots;

   public static int loadedSpriteCount;

   /**
    * Companion enemy type from byte 13 of the enemy just registered, waiting to be registered by
    * scanSpawns; -1 when there is none.
    */
   public static int linkedEnemy;

   /**
    * Read position in TileMap.objects, five shorts per object, kept between calls so an
    * incremental scan can resume.
    */
   public static int scanPos;

   /**
    * Number of spawn rows filled so far; it indexes the next free row in the spawn tables.
    */
   public static int spawnCount;

   public static int eventTimer = 0;

   public static short[] spawnX;

   public static short[] spawnY;

   /**
    * Packed spawn row: sprite slot << 24, spawn type << 16, type index << 8, with low flags 1
    * unused, 2 actor alive, 4 inside an active area, 0x10 blocked by a rule.
    */
   public static int[] spawnInfo;

   /**
    * Stored health << 16, low byte of the save bit << 8 and, while alive, the actor slot in the
    * low byte.
    */
   public static int[] spawnState;

   /**
    * Full save bit index of each spawn row, copied into the actor as saveBit.
    */
   public static int[] spawnIds;

   /**
    * Play flags: 1 first level start, 2 refresh pending until paintGame, 4 play update paused, 8
    * map change, 0x10 and 0x20 freeze timing and frozen player, 0x40 updated since paint, 0x80
    * dialog open, 0x400 clear view, 0x800 and 0x1000 marked enemy present and defeated, 0x8000
    * save pending, 0x10000 quit after event, 0x80000 story advanced, 0x200000 background drawn,
    * 0x400000 trade unfinished, 0x1000000 flash, 0x4000000 background-only paint.
    */
   public static int gameFlags;

   /**
    * 0 loading in stages, 1 playing, 10 playing while a map clear count is awaited, 9 playing on a
    * map whose clear rule is -2, 11 pause menu; 4, 5, 7 and 8 are one-shot requests that
    * updateGame turns into leaving to screen 7, reloading the save slot, changing map and quitting
    * to screen 2.
    */
   public static int gameState;

   /**
    * Frames left of a timed freeze; setFreeze with -1 sets a freeze that this countdown does not
    * end, since decrementing -1 moves away from zero.
    */
   public static int freezeTimer;

   public static Player player;

   /**
    * Packed draw entries rebuilt each update and sorted at paint time; 51 entries fit one player,
    * 16 creatures, 30 effects and spare room.
    */
   public static int[] drawList;

   public static int drawCount;

   /**
    * Event id waiting to start when eventDelay runs out, -1 for none.
    */
   public static int pendingEvent;

   public static int eventDelay;

   /**
    * Portrait images per speaker letter, filled by prepareDialog for the speakers a dialog names.
    */
   public static ImageSet[] portraits;

   public static int portraitX;

   public static char[] gameText;

   public static int[] gameTextOffsets;

   /**
    * Low 9 bits hold the map id to load next and bits 9 and 10 the entrance, as written by
    * requestWarp.
    */
   public static int nextMap;

   public static int scratchValue;

   public static int startMode;

   public static int scratchFlags;

   /**
    * Sum of per-step trade scores for the current trade dialog, compared with the expected score
    * on its last step.
    */
   public static int tradeResult;

   /**
    * Offset added to the map drawing for one frame; paintGame resets both shake values after
    * painting.
    */
   public static int shakeX = 0;

   public static int shakeY = 0;

   /**
    * Frames during which input is throttled; the pause menu sets 4 after a move and endEvent sets
    * 16.
    */
   public static int inputDelay;

   /**
    * Pause menu repaint bits: 1 success box, 2 failure box, 4 background, 8 header, 0x10 weapon
    * frame, 0x20 quick item frame, 0x40 tabs, 0x80 list, 0x100 footer; a region is painted once
    * and repainted after its bit is cleared.
    */
   public static int menuRedraw;

   /**
    * Pause menu state, packed as described in drawPauseMenu.
    */
   public static int menuState;

   /**
    * Number of owned entries scrolled above the first visible list row.
    */
   public static int menuScroll;

   /**
    * List rows that fit the pause menu, computed in initGame.
    */
   public static int menuRows;

   public static int backgroundColor;

   /**
    * Countdown value shown by drawTimer, which prints it divided by 16.
    */
   public static int timerValue;

   /**
    * Weather bits: 2 tiled image, 4 falling streaks, 8 random jagged lines, 0x10 shake, 0x20
    * vibration, 0x80 sprite particles around the player, 0x100 random flash.
    */
   public static int weatherFlags;

   /**
    * 32 particle records of 7 ints: x, y, x step, y step, streak dx, streak dy and a life or frame
    * counter.
    */
   public static int[] particles;

   public static ImageSet weatherImage;

   /**
    * Number shown by drawItemPopup, -1 to hide it.
    */
   public static int itemPopupValue;

   /**
    * Popup position: x in the high 16 bits and y in the low 16 bits, in pixels.
    */
   public static int itemPopupPos;

   /**
    * Pixels of the current portrait still off its final position; drawPortrait lowers it by 20 per
    * frame.
    */
   public static int portraitSlide;

   /**
    * -1 forces drawPortrait to restart the slide; startEvent sets it.
    */
   public static int portraitState;

   /**
    * Bit-packed level data: a header of counts, two tables of per-map 16-bit bases, then one
    * once-only bit per event.
    */
   public static byte[] levelData;

   /**
    * Current game state of one slot: 0 owned weapon bits, 1 value given to baseHealth, 2 and 3
    * health, 4 progress counter, 5 weapon, 6 and 7 current and previous map, 8 story step, 9
    * per-map counter, 10 to 24 item counts, 25 quick item (15 none), 27 to 30 play time, 31 mode
    * bits, then the bit arrays.
    */
   public static byte[] saveData;

   /**
    * The whole stored record: an 8-byte header and three slots.
    */
   public static byte[] saveBuffer;

   /**
    * Bytes per slot, computed in loadSaveSystem.
    */
   public static int saveSize;

   public static int saveTotalSize;

   /**
    * Slot that saveGame writes to.
    */
   public static int saveSlot;

   /**
    * Byte offsets in saveData of the per-event, per-enemy, pair, per-map and per-chest bit arrays,
    * in that order.
    */
   public static int eventBitsOffset;

   public static int enemyBitsOffset;

   public static int pairBitsOffset;

   public static int mapBitsOffset;

   public static int chestBitsOffset;

   public static int mapCount;

   public static int chestCount;

   public static int eventCount;

   public static int headerBitCount;

   public static int enemyCount;

   public static int pairCount;

   /**
    * Bit 0 enables vibration; it is stored in header byte 3 of the save record.
    */
   public static int vibrationFlag;

   /**
    * Application property value, prefixed with a scheme when it names a link.
    */
   public static String wapLink = null;

   /**
    * 0 no property, 1 property set to "NO", 2 a link is available.
    */
   public static int wapMode;

   /**
    * A track other than -1 marks a request pending. Mode bit 2 sets keepCurrentTrack, which keeps a
    * track that is already current from restarting. Mode bit 4 forgets the current track, so even
    * the same one starts again.
    */
   public static boolean requestTrack(int track, int mode) {
      if (track != -1) {
         requestedTrack = track;
         trackFlags = trackFlags | 1;
         MathUtil.keepCurrentTrack = (mode & 2) != 0;
         if ((mode & 4) != 0) {
            currentTrack = -1;
         }
         // True only when a request was queued; callers that clear Host flag 0x10000 therefore
         // keep it set when the track is -1.
         return true;
      }
      return false;
   }

   /**
    * Starts the queued track unless keepCurrentTrack is set and it is already current; in that
    * case the pending bit stays set and later calls keep returning false. Track 7 becomes the
    * resource "/m7". Returns true only when playback was started.
    */
   public static boolean flushTrackRequest() {
      if ((trackFlags & 1) != 0 && requestedTrack != -1) {
         if (!MathUtil.keepCurrentTrack || requestedTrack != currentTrack) {
            trackFlags &= ~1;
            currentTrack = requestedTrack;
            MathUtil.stopTrack();
            StringBuffer buffer = new StringBuffer(4).append("/m").append(currentTrack);
            MathUtil.playTrack(Host.midlet, buffer.toString());
            return true;
         }
      }
      return false;
   }

   /**
    * Stops playback and forgets both the current and the requested track, so the next request
    * starts even the same track again.
    */
   public static void clearTrackState() {
      MathUtil.stopTrack();
      MathUtil.keepCurrentTrack = false;
      currentTrack = -1;
      requestedTrack = -1;
      trackFlags &= ~1;
   }

   /**
    * Fills a fresh 33-slot itemAttrs for the screen Host.level from its nine-short itemTable row
    * (0 next screen, 1 alternate, 2 header text, 3 link image, 4 track, 5 background kind, 6 body
    * text, 7 row count, 8 text page), adds per-screen constants, then calls layoutStageItems.
    * Screen 3, for example, reads itemTable[27] to itemTable[35].
    */
   public static void buildStageItems() {
      itemAttrs = new int[33];
      int t = Host.level * 9;
      itemAttrs[0] = itemTable[t + 0];
      itemAttrs[1] = itemTable[t + 1];
      itemAttrs[5] = itemTable[t + 2];
      itemAttrs[6] = itemTable[t + 3];
      itemAttrs[13] = itemTable[t + 6];
      itemAttrs[14] = itemTable[t + 7];
      itemAttrs[9] = itemTable[t + 8];
      itemAttrs[25] = itemTable[t + 4];
      itemAttrs[32] = 0;
      // Mode 2 keeps a track that is already playing, so screens sharing one track do not restart
      // it.
      requestTrack(itemAttrs[25], 2);
      // Background kind 1 gives white; every other kind gives black.
      switch (itemTable[t + 5]) {
         case 1:
            itemAttrs[8] = 0xFFFFFF;
            break;
         case 2:
            itemAttrs[8] = 0x000000;
            break;
         default:
            itemAttrs[8] = 0x000000;
            break;
      }
      // itemAttrs[3] holds the stage behaviour flags
      switch (Host.level) {
         // Flags 24 are 0x10 plus 8: a link image is shown and, once the 32-frame countdown in
         // itemAttrs[7] reaches zero, updateStage requests the move to itemAttrs[0].
         case 0:
         case 1:
            itemAttrs[3] = 24;
            itemAttrs[7] = 32;
            itemAttrs[4] = 5;
            break;
         case 2: {
            weatherFlags = 8;
            // 272631552 is 0x10400700: 0x10000000 calls playStageIntro each update, 0x400000
            // routes keys to handleKeyEvent, 0x400 paints the overlay before the items, and 0x200
            // and 0x100 keep the clear and repaint bits set every frame.
            itemAttrs[3] = 272631552;
            itemAttrs[4] = 3;
            String version = "01.00.05";
            versionText = new char[version.length() + 1];
            int l;
            for (l = 0; l < version.length(); ++l) {
               versionText[l] = version.charAt(l);
            }
            versionText[l] = '\0';
            break;
         }
         case 3:
            itemAttrs[3] = 13312;
            itemAttrs[4] = 2;
            break;
         case 4:
            itemAttrs[3] = 135168;
            itemAttrs[4] = 3;
            break;
         // Save slot screen: three selectable rows (0x10000 with itemAttrs[14] = 3), the title
         // image strip for the highlight, and itemAttrs[11] telling whether the stored record
         // passed its header check.
         case 5:
            iconLeft = MathUtil.loadImage(46, 0);
            iconRight = MathUtil.loadImage(49, 0);
            itemAttrs[3] = 4265216;
            itemAttrs[4] = 2;
            itemAttrs[18] = 0;
            itemAttrs[14] = 3;
            itemAttrs[11] = checkSaveHeader() ? 1 : 0;
            // Banner settings: itemAttrs[22] = 3 gives (3 - 1) & 2, which starts the scrolling
            // banner, cycling itemAttrs[21] texts from text itemAttrs[20].
            itemAttrs[21] = 2;
            itemAttrs[22] = 3;
            itemAttrs[20] = Host.level == 5 ? 11 : 9;
            break;
         case 6:
            itemAttrs[3] = 20480;
            break;
         case 7:
            itemAttrs[3] = 12583936;
            itemAttrs[4] = 4;
            itemAttrs[7] = 48;
            break;
         case 8:
            itemAttrs[3] = 21504;
            break;
         case 9:
            itemAttrs[3] = 2228224;
            break;
         case 10:
            itemAttrs[3] = 536891392;
            break;
         case 11:
            itemAttrs[3] = 4265984;
            itemAttrs[4] = 3;
            break;
         case 12:
            // 1077936392 is 0x40400108: 0x40000000 picks the bundled link image chosen by wapMode,
            // 0x400000 enables handleKeyEvent, 0x100 keeps repainting and 8 shows the image.
            itemAttrs[3] = 1077936392;
            itemAttrs[4] = 2;
            itemAttrs[22] = 3;
            // With a link available the banner cycles texts 10 and 11; otherwise it shows text 11
            // alone.
            if (wapMode == 2) {
               itemAttrs[21] = 2;
               itemAttrs[20] = 10;
               break;
            }
            itemAttrs[21] = 1;
            itemAttrs[20] = 11;
            break;
         default:
            break;
      }
      layoutStageItems();
   }

   /**
    * Frees the images and splash actor a screen may have loaded, then drops itemAttrs and
    * itemOrder; updateStage, paintStageItems and applyInputState return early once itemAttrs is
    * null.
    */
   public static void releaseStage() {
      versionText = null;
      MathUtil.disposeImage(titleImage);
      MathUtil.disposeImage(iconLeft);
      MathUtil.disposeImage(iconRight);
      titleImage = null;
      iconLeft = null;
      iconRight = null;
      MathUtil.disposeImage(linkImage);
      linkImage = null;
      if (splashScreen != null) {
         splashScreen.destroy();
         splashScreen = null;
         TileMap.releaseResource(splashImageId, 3);
      }
      TileMap.clearTiles();
      itemAttrs = null;
      itemOrder = null;
      TileMap.flushTiles();
   }

   /**
    * Derives positions and counts for the current screen from its flags, loads what the flags
    * need, and marks it active with a full repaint. pageRows counts the text lines between the
    * 54-pixel bands at top and bottom, minus one: a 320-pixel view with 16-pixel lines gives (320
    * - 108) / 16 - 1 = 12.
    */
   public static void layoutStageItems() {
      int lineHeight = TileMap.lineHeight(itemAttrs[32]);
      int pageRows = (TileMap.viewHeight - 108) / lineHeight - 1;
      if (itemAttrs == null) {
         return;
      }
      if ((itemAttrs[3] & 0x1000) != 0) {
         titleImage = MathUtil.loadImage(52, 0);
      }
      if ((itemAttrs[3] & 8) != 0) {
         // Bit 0x40000000 takes one of two bundled images depending on wapMode instead of the
         // itemTable image id.
         if ((itemAttrs[3] & 0x40000000) != 0) {
            linkImage = (ImageSet) MathUtil.loadImageFrom(Host.midlet, wapMode == 2 ? "/WapLink1.png" : "/NoWapLink1.png", 2);
         } else {
            linkImage = MathUtil.loadImage(itemAttrs[6], 0);
         }
         // With 0x80 the image starts one image height above the view, and paintStageItems slides
         // it down 4 pixels per repaint until itemAttrs[19].
         if ((itemAttrs[3] & 0x80) != 0) {
            itemAttrs[10] = -linkImage.images[0].getHeight();
         }
         // A target of -1 centres the image vertically: a 120-pixel image in a 320-pixel view
         // stops at 100.
         if (itemAttrs[19] == -1) {
            itemAttrs[19] = TileMap.viewHeight - linkImage.images[0].getHeight() >> 1;
         }
      }
      if (itemAttrs[9] != 0) {
         TileMap.loadTextPage(itemAttrs[9]);
      }
      if ((itemAttrs[3] & 0xc00) != 0) {
         loadStageAssets();
      }
      // List screen: 0x10000 enables the wrapping selection in applyInputState. The list is
      // centred vertically when it fits the page and starts at the top otherwise, and
      // itemAttrs[16] becomes the x that centres the widest label, e.g. 70 for a 100-pixel label
      // in a 240-pixel view.
      if ((itemAttrs[3] & 0x2000) != 0) {
         itemAttrs[3] |= 0x10000;
         itemAttrs[18] = 0;
         initItemList();
         itemAttrs[14] = itemOrder.length;
         if (itemAttrs[14] > pageRows) {
            itemAttrs[17] = 0;
         } else {
            itemAttrs[17] = TileMap.viewHeight - itemAttrs[14] * lineHeight >> 1;
         }
         itemAttrs[16] = 0;
         for (int k = 0; k < itemOrder.length; ++k) {
            int width = TileMap.textWidth(itemAttrs[32], itemOrder[k] & 0xff);
            if (width > itemAttrs[16]) {
               itemAttrs[16] = width;
            }
         }
         itemAttrs[16] = TileMap.viewWidth - itemAttrs[16] >> 1;
      } else if ((itemAttrs[3] & 0x4000) != 0) {
         // Clearing itemAttrs[4] bit 1 sends the confirm key to handleItemAction; setting bit 2
         // makes the back key set request bit 4.
         itemAttrs[4] &= ~1;
         itemAttrs[4] |= 2;
         // With null graphics, drawText only measures and returns the line count; the
         // layout then switches to two choices.
         itemAttrs[14] = 1 + TileMap.drawText(null, itemAttrs[13], 0, 0, 11, TileMap.viewWidth, 0, itemAttrs[32]);
         // Here itemAttrs[14] is the text lines plus one; the text and the two choice rows are
         // centred when they fit, otherwise they start just below the top band, and the count is
         // then replaced by the two choices.
         if (itemAttrs[14] > pageRows) {
            itemAttrs[17] = 54;
         } else {
            itemAttrs[17] = TileMap.viewHeight - (1 + itemAttrs[14]) * lineHeight >> 1;
         }
         itemAttrs[18] = 0;
         itemAttrs[14] = 2;
      } else if ((itemAttrs[3] & 0x20000) != 0) {
         // Paged text: itemAttrs[11] packs the previous count << 24, the rows per page << 16 and
         // the screen width, and is passed to drawText as its layout argument.
         itemAttrs[11] = (itemAttrs[14] & 0xff) << 24 | (pageRows & 0xff) << 16 | TileMap.viewWidth;
         itemAttrs[15] = 0;
         // Measuring with null graphics returns the total number of lines of the body text.
         itemAttrs[14] = TileMap.drawText(null, itemAttrs[13], 0, 0, 11, itemAttrs[11], 0, itemAttrs[32]);
         // Longer than a page: the text starts one line below the top band, itemAttrs[14] becomes
         // the highest scroll position and 0x40000 turns on scrolling and the arrow glyphs. 30
         // lines with 12 rows per page give a highest position of 18.
         if (itemAttrs[14] >= pageRows) {
            itemAttrs[17] = 54 + lineHeight;
            itemAttrs[14] -= pageRows;
            itemAttrs[3] |= 0x40000;
         } else {
            itemAttrs[17] = TileMap.viewHeight - (itemAttrs[19] + itemAttrs[14] * lineHeight) >> 1;
            itemAttrs[14] = 0;
         }
      }
      // itemAttrs[22] - 1 with bit 2 set means a scrolling banner is shown.
      if (itemAttrs[22] > 0) {
         int pending = itemAttrs[22] - 1;
         startTextScroll(itemAttrs[20], itemAttrs[21], (pending & 2) != 0);
      }
      // 0x61 sets 1 (active), 0x20 (clear background) and 0x40 (repaint).
      itemAttrs[3] |= 0x61;
      // Resetting action drops a press left from the previous screen, and clearing Host flag 0x40
      // keeps updateStage from leaving before paintStageItems has shown this screen once.
      TileMap.action = 0;
      Host.flags &= ~0x40;
   }

   /**
    * Per-frame logic of a front-end screen; returns true only when this call released the screen.
    */
   public static boolean updateStage() {
      if (itemAttrs == null) {
         return false;
      }
      // Host flag 0x10000 asks to restart the screen track; mode 6 keeps the request but forgets
      // the current track, so the same track plays again. The flag is cleared only if a track was
      // queued.
      if ((Host.flags & 0x10000) != 0 && requestTrack(itemAttrs[25], 6)) {
         Host.flags &= ~0x10000;
      }
      if ((itemAttrs[3] & 1) == 0) {
         return false;
      }
      applyInputState();
      // Host flag 0x100000 comes from the link key on screen 12; the screen is released at once.
      if ((Host.flags & 0x100000) != 0) {
         releaseStage();
         Host.flags |= 0x10a;
         return true;
      }
      itemAttrs[24]++;
      // While 0x8000000 is set each update only loads the screen assets and does nothing else.
      if ((itemAttrs[3] & 0x8000000) != 0) {
         loadStageAssets();
         return false;
      }
      if ((itemAttrs[3] & 0x10000000) != 0) {
         playStageIntro();
      }
      // Countdown in frames: when it reaches zero the sequence hook runs under 0x800000, and 0x10
      // asks to leave. On screens 0 and 1 that happens 32 updates after opening.
      if (itemAttrs[7] > 0) {
         itemAttrs[7]--;
         if (itemAttrs[7] <= 0) {
            itemAttrs[7] = 0;
            if ((itemAttrs[3] & 0x800000) != 0) {
               tickStageSequence();
            }
            if ((itemAttrs[3] & 0x10) != 0) {
               itemAttrs[3] |= 2;
            }
         }
      }
      // Leaving needs Host flag 0x40 (set when a frame was painted) and a request: bit 2 moves to
      // itemAttrs[0]; bit 4 alone moves to itemAttrs[1], or to itemAttrs[0] when that is -1. A
      // next screen of -1 sets Host flag 0x100.
      if ((Host.flags & 0x40) != 0 && (itemAttrs[3] & 6) != 0) {
         Host.flags |= 0xa;
         itemAttrs[3] &= ~1;
         if ((itemAttrs[3] & 2) == 0 && itemAttrs[1] != -1) {
            Host.pendingLevel = itemAttrs[1];
         } else {
            Host.pendingLevel = itemAttrs[0];
         }
         releaseStage();
         if (Host.pendingLevel == -1) {
            Host.flags |= 0x100;
         }
         return true;
      }
      return false;
   }

   /**
    * Paints the screen in layers: background, scroll arrows, top band and header, banner, early
    * overlay, link image, then list, choice or paged text, then the late overlay. Nothing is drawn
    * while itemAttrs is null or the screen is inactive.
    */
   public static void paintStageItems(Graphics graphics) {
      if (itemAttrs == null) {
         return;
      }
      if ((itemAttrs[3] & 1) == 0) {
         return;
      }
      int lineHeight = TileMap.lineHeight(itemAttrs[32]);
      // Host flag 0x40 tells updateStage that this screen has been shown.
      Host.flags |= 64;
      // The background is filled only on repaint frames with the clear bit set; 0x200 keeps the
      // clear bit for every frame.
      if ((itemAttrs[3] & 0x40) != 0 && (itemAttrs[3] & 0x20) != 0) {
         graphics.setColor(itemAttrs[8]);
         graphics.fillRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
         if ((itemAttrs[3] & 0x200) == 0) {
            itemAttrs[3] &= ~0x20;
         }
      }
      // Measuring a glyph at x 0 with null graphics yields its width, so each arrow is drawn flush
      // with the right edge; the up arrow shows while scrolled down and the down arrow while more
      // lines remain.
      if ((itemAttrs[3] & 0x40000) != 0) {
         if (itemAttrs[15] > 0) {
            TileMap.drawGlyph(graphics, '\u00B2', TileMap.viewWidth - TileMap.drawGlyph(null, '\u00B2', 0, 0, itemAttrs[32], -1), 54, itemAttrs[32], -1);
         }
         if (itemAttrs[15] < itemAttrs[14]) {
            TileMap.drawGlyph(graphics, '\u00F0', TileMap.viewWidth - TileMap.drawGlyph(null, '\u00F0', 0, 0, itemAttrs[32], -1), TileMap.viewHeight - TileMap.lineHeight(itemAttrs[32]), itemAttrs[32], -1);
         }
      }
      if ((itemAttrs[3] & 0x1000) != 0) {
         if ((itemAttrs[3] & 0x40) != 0) {
            if ((itemAttrs[3] & 0x20000000) == 0) {
               drawTextBanner(graphics, TileMap.viewWidth, TileMap.viewHeight, false);
            }
            // The header text sits at the right of the top band and is centred in its 54 pixels.
            if (itemAttrs[5] != -1) {
               TileMap.drawText(graphics, itemAttrs[5], TileMap.viewWidth - TileMap.textWidth(itemAttrs[32], itemAttrs[5]) + 10, (54 - lineHeight >> 1) + 1, 11, 0, 0, itemAttrs[32]);
            }
         }
         // Every screen except 12 draws its banner here; screen 12 draws it after the link image
         // so the image does not cover it.
         if (itemAttrs[22] > 0 && Host.level != 12 && (itemAttrs[22] - 1 & 2) != 0) {
            scrollBannerText(graphics);
         }
      }
      // Everything below is drawn only on repaint frames.
      if ((itemAttrs[3] & 0x40) == 0) {
         return;
      }
      if ((itemAttrs[3] & 0x400) != 0) {
         paintStageOverlay(graphics);
      }
      if ((itemAttrs[3] & 8) != 0) {
         if ((itemAttrs[3] & 0x80) != 0) {
            if (itemAttrs[10] < itemAttrs[19]) {
               itemAttrs[10] += 4;
            }
            int width = linkImage.images[0].getWidth();
            graphics.drawImage(linkImage.images[0], TileMap.viewX + (TileMap.viewWidth - width >> 1), TileMap.viewY + itemAttrs[10], Graphics.TOP | Graphics.LEFT);
         } else {
            TileMap.drawImageSet(graphics, linkImage, (byte) 15);
         }
         if (itemAttrs[22] > 0 && Host.level == 12 && (itemAttrs[22] - 1 & 2) != 0) {
            if ((itemAttrs[3] & 0x20000000) == 0) {
               drawTextBanner(graphics, TileMap.viewWidth, TileMap.viewHeight, true);
            }
            scrollBannerText(graphics);
         }
      }
      // Rows are lineHeight + 18 apart starting 58 above itemAttrs[17]; the selected row gets the
      // 108 x 18 highlight strip from the title image, placed to end 16 pixels right of the label
      // x.
      if ((itemAttrs[3] & 0x2000) != 0) {
         int j = itemAttrs[17] - 58;
         for (int k = 0; k < itemOrder.length; ++k) {
            if (k == itemAttrs[18]) {
               graphics.drawRegion(titleImage.images[0], 0, 54, 108, 18, Sprite.TRANS_NONE, TileMap.viewX - 92 + itemAttrs[16], TileMap.viewY + j + 13 + (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            TileMap.drawText(graphics, itemOrder[k] & 0xff, itemAttrs[16], j + 22, 0, 0, 0, itemAttrs[32]);
            j += lineHeight + 18;
         }
      } else if ((itemAttrs[3] & 0x4000) != 0) {
         int gap = 23;
         int k = itemAttrs[17];
         int j = TileMap.drawText(graphics, itemAttrs[13], TileMap.viewWidth >> 1, k - 28, 11, TileMap.viewWidth, 0, itemAttrs[32]);
         j += 18;
         // The choices start gap pixels right of n, which centres text 2 and then moves 23 pixels
         // left to leave room for the marker.
         int n = (TileMap.viewWidth - TileMap.textWidth(itemAttrs[32], 2)) / 2 - gap;
         graphics.drawRegion(titleImage.images[0], 108, 54, 18, 18, Sprite.TRANS_NONE, TileMap.viewX + n, TileMap.viewY + j + (itemAttrs[18] == 0 ? 0 : 1) * (lineHeight + 18), Graphics.TOP | Graphics.LEFT);
         n = n + gap;
         TileMap.drawText(graphics, 1, n, j, 0, 0, 0, itemAttrs[32]);
         TileMap.drawText(graphics, 2, n, j + (lineHeight + 18), 0, 0, 0, itemAttrs[32]);
      } else if ((itemAttrs[3] & 0x20000) != 0) {
         // Paged text is drawn from line itemAttrs[15], using the packed layout value built in
         // layoutStageItems.
         itemAttrs[23] = TileMap.drawText(graphics, itemAttrs[13], TileMap.viewWidth >> 1, itemAttrs[17], 11, itemAttrs[11], itemAttrs[15], itemAttrs[32]);
      }
      if ((itemAttrs[3] & 0x800) != 0) {
         paintStageOverlay(graphics);
      }
      // Without 0x100 the repaint bit is dropped, so a still screen paints again only after input
      // sets 0x40.
      if ((itemAttrs[3] & 0x100) == 0) {
         itemAttrs[3] &= ~0x40;
      }
      // 0x200000 requests leaving right after the first complete paint.
      if ((itemAttrs[3] & 0x200000) != 0) {
         itemAttrs[3] |= 2;
      }
   }

   /**
    * Consumes one pending key for the open screen: screen-specific keys first, then selection
    * moves, confirm or back requests, ending with a clear-and-repaint request (0x60).
    */
   public static void applyInputState() {
      if (!TileMap.inputPending) {
         return;
      }
      TileMap.inputPending = false;
      if (itemAttrs == null) {
         return;
      }
      if ((itemAttrs[3] & 1) == 0) {
         return;
      }
      // With 0x400000 handleKeyEvent sees the key first, and a true result consumes it.
      if ((itemAttrs[3] & 0x400000) != 0) {
         if (handleKeyEvent(TileMap.keyCode)) {
            return;
         }
      }
      // Key code -6 and the star key act as back; other keys act through TileMap.action: 2 up, 4
      // down, 1 confirm.
      if (TileMap.keyCode != -6 && TileMap.keyCode != Canvas.KEY_STAR) {
         if (TileMap.action == 2) {
            // List selection wraps: up from row 0 of five rows goes to row 4, and down from row 4
            // goes back to row 0.
            if ((itemAttrs[3] & 0x10000) != 0) {
               --itemAttrs[18];
               if (itemAttrs[18] < 0) {
                  itemAttrs[18] = itemAttrs[14] - 1;
               }
            } else if ((itemAttrs[3] & 0x40000) != 0) {
               if (itemAttrs[15] > 0) {
                  --itemAttrs[15];
               }
            } else if ((itemAttrs[3] & 0x4000) != 0) {
               itemAttrs[18] = 0;
            }
         } else if (TileMap.action == 4) {
            if ((itemAttrs[3] & 0x10000) != 0) {
               ++itemAttrs[18];
               if (itemAttrs[18] >= itemAttrs[14]) {
                  itemAttrs[18] = 0;
               }
            } else if ((itemAttrs[3] & 0x40000) != 0) {
               if (itemAttrs[15] < itemAttrs[14]) {
                  ++itemAttrs[15];
               }
            } else if ((itemAttrs[3] & 0x4000) != 0) {
               itemAttrs[18] = 1;
            }
         } else if (TileMap.action == 1 && (itemAttrs[3] & 0x80000) == 0) {
            if ((itemAttrs[4] & 1) != 0) {
               itemAttrs[3] |= 2;
            } else if ((itemAttrs[3] & 0x2000) != 0) {
               itemAttrs[0] = itemOrder[itemAttrs[18]] >> 8;
               itemAttrs[3] |= 2;
            } else if ((itemAttrs[3] & 0x14000) != 0) {
               handleItemAction();
            }
         }
      } else if ((itemAttrs[3] & 0x180000) == 0 && (itemAttrs[4] & 2) == 0) {
         if ((itemAttrs[4] & 4) != 0) {
            itemAttrs[3] |= 2;
         }
      } else {
         itemAttrs[3] |= 4;
      }
      itemAttrs[3] |= 0x60;
   }

   /**
    * Builds the five-entry main list for screen 3 only: with a link setting entry 0xC09 is added
    * and 0x707 left out, otherwise the reverse, so both cases fill the five shorts exactly.
    */
   public static void initItemList() {
      int l = 0;
      boolean wap = wapMode != 0;
      if (Host.level == 3) {
         // high byte: target screen, low byte: text id
         itemOrder = new short[5];
         itemOrder[l++] = 0x504;
         if (wap) {
            itemOrder[l++] = 0xC09;
         }
         itemOrder[l++] = 0x405;
         itemOrder[l++] = 0xB06;
         if (!wap) {
            itemOrder[l++] = 0x707;
         }
         itemOrder[l++] = 0x808;
      }
   }

   /**
    * Confirm handler for screens whose confirm does more than move on: the save slot screen and
    * the yes/no screens 6, 8 and 10.
    */
   public static void handleItemAction() {
      switch (Host.level) {
         case 5: {
            // Slot byte 0 bit 0 marks a used slot. An empty slot gets a new game written into it
            // and into the header.
            saveSlot = itemAttrs[18];
            if ((readSaveBits(saveSlot, 0, 8) & 1) == 0) {
               resetSave(0, 0);
               saveRecord(saveSlot, 1);
               writeSaveHeader();
            } else {
               // A used slot is loaded into saveData; a non-zero byte 32 then restarts the game
               // while keeping mode byte 31 and the play time, and writes it back.
               saveRecord(saveSlot, 0);
               if (saveData[32] != 0) {
                  resetSave(saveData[31], TileMap.readInt(saveData, 27));
                  saveRecord(saveSlot, 1);
                  writeSaveHeader();
               }
            }
            // Whatever the branch, the map fields are reset from the story step, the header check
            // is redone and screen 9 follows.
            resetMapProgress();
            itemAttrs[11] = checkSaveHeader() ? 1 : 0;
            itemAttrs[0] = 9;
            itemAttrs[3] |= 2;
         }
            break;
         case 6:
         case 8:
         case 10: {
            // Choice 0: screen 6 clears byte 0 of slot lastSelected in the record and returns to
            // screen 5, screen 10 unmutes and asks for music, and every screen then advances.
            if (itemAttrs[18] == 0) {
               if (Host.level == 6) {
                  writeSaveBits(lastSelected, 0, 0, 8);
                  writeSaveHeader();
                  itemAttrs[0] = 5;
               } else if (Host.level == 10) {
                  MathUtil.setMuted(false);
                  Host.requestMusic(true);
               }
               itemAttrs[3] |= 2;
            } else {
               // Choice 1: screen 10 mutes and advances; screens 6 and 8 go back when they have an
               // alternate screen.
               if (Host.level == 10) {
                  MathUtil.setMuted(true);
                  itemAttrs[3] |= 2;
                  return;
               }
               if (itemAttrs[1] != -1) {
                  itemAttrs[3] |= 4;
               }
            }
         }
            break;
         default:
            break;
      }
   }

   /**
    * Loads the heavier assets of screens 2, 3, 5, 7, 8 and 11: background maps, the splash actor,
    * text metrics or the options list.
    */
   public static void loadStageAssets() {
      switch (Host.level) {
         case 2: {
            titleImage = MathUtil.loadImage(48, 0);
            // The text offset scales with the view: a 320-pixel view gives 24 and a 640-pixel view
            // 48.
            itemAttrs[19] = TileMap.viewHeight * 24 / 320;
            splashScreen = new Actor();
            splashImageId = TileMap.loadSprite(24, -1, 3);
            splashScreen.spriteData = (byte[]) TileMap.loadBytes(splashImageId);
            splashScreen.setAnimation(0);
            TileMap.loadMapFile(160, -1, -1, -1);
            TileMap.setWindow(0, 0, TileMap.viewWidth, TileMap.viewHeight);
            TileMap.setViewport(0, TileMap.viewWidth, TileMap.viewHeight, false);
            MathUtil.positionLayer(TileMap.sheets[0], TileMap.viewX, TileMap.viewY);
            // The map scroll centres the map horizontally and shows its bottom: a 480-pixel map in
            // a 240-pixel view gives x 120, and a map shorter than the view keeps y 0.
            itemAttrs[11] = TileMap.metrics[4] - TileMap.viewWidth >> 1;
            itemAttrs[12] = TileMap.metrics[5] - TileMap.viewHeight;
            if (itemAttrs[12] < 0) {
               itemAttrs[12] = 0;
            }
            TileMap.setScroll(0, itemAttrs[11], itemAttrs[12], true, false);
         }
            break;
         case 3: {
            TileMap.loadMapFile(157, -1, -1, -1);
            TileMap.setWindow(0, 0, TileMap.viewWidth, TileMap.viewHeight);
            TileMap.setViewport(0, TileMap.metrics[4], TileMap.metrics[5], true);
            TileMap.setScroll(0, 0, 0, true, false);
         }
            break;
         case 5: {
            TileMap.loadMapFile(159, -1, -1, -1);
            TileMap.setWindow(0, 0, TileMap.viewWidth, TileMap.viewHeight);
            TileMap.setViewport(0, TileMap.metrics[4], TileMap.metrics[5], true);
            TileMap.setScroll(0, 0, 0, true, false);
         }
            break;
         case 7: {
            // Line count is the number of texts in the loaded page; the application version string
            // is handed to TileMap as a text parameter.
            itemAttrs[14] = TileMap.textOffsets.length;
            itemAttrs[15] = 0;
            TileMap.setTextParam(0, 0, 0, Host.midlet.getAppProperty("MIDlet-Version").toCharArray(), 0, Host.midlet.getAppProperty("MIDlet-Version").toCharArray().length);
         }
            break;
         case 8: {
            TileMap.loadMapFile(158, -1, -1, -1);
            TileMap.setWindow(0, 0, TileMap.viewWidth, TileMap.viewHeight);
            TileMap.setViewport(0, TileMap.metrics[4], TileMap.metrics[5], true);
            TileMap.setScroll(0, 0, 0, true, false);
         }
            break;
         case 11: {
            int n = 0;
            ++n;
            ++n;
            // Two entries: text 3 toggles the music request and text 4 flips vibrationFlag, as
            // handled in handleKeyEvent.
            itemOrder = new short[n];
            n = 0;
            itemOrder[n++] = 3;
            itemOrder[n++] = 4;
            itemAttrs[14] = itemOrder.length;
         }
            break;
         default:
            break;
      }
   }

   /**
    * Runs when the countdown ends. Screen 7 shows the next four lines and rearms 48 frames,
    * leaving once the start passes the last line: with 10 lines the pages start at 0, 4 and 8, and
    * 12 ends the screen. Screen 2 hides the version text again.
    */
   public static void tickStageSequence() {
      if (Host.level == 7) {
         itemAttrs[3] |= 0x60;
         itemAttrs[7] = 48;
         itemAttrs[15] += 4;
         if (itemAttrs[15] >= itemAttrs[14]) {
            itemAttrs[3] |= 2;
         }
      } else if (Host.level == 2) {
         itemAttrs[3] &= ~0x1000000;
      }
   }

   /**
    * Screen 2 reapplies its stored map scroll on every update.
    */
   public static void playStageIntro() {
      if (Host.level == 2) {
         TileMap.setScroll(0, itemAttrs[11], itemAttrs[12], true, false);
      }
   }

   /**
    * Screen-specific key handling called before the generic keys; returns true only for the link
    * key on screen 12.
    */
   public static boolean handleKeyEvent(int key) {
      if (Host.level == 5) {
         if (key == Canvas.KEY_NUM0) {
            // '0' on a used slot, with a valid stored header, remembers the slot and moves to
            // screen 6.
            if (itemAttrs[11] != 0 && (readSaveBits(itemAttrs[18], 0, 8) & 1) != 0) {
               lastSelected = itemAttrs[18];
               itemAttrs[0] = 6;
               itemAttrs[3] |= 2;
            }
         } else if (Host.level == 5 && key == -6) {
            itemAttrs[3] |= 4;
         }
      } else if (Host.level == 7) {
         if (key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            itemAttrs[3] |= 2;
         }
      } else if (Host.level == 2) {
         // '#' shows the version text (0x1000000) for 48 frames; 0x800000 lets tickStageSequence
         // hide it when the countdown ends.
         if (key == Canvas.KEY_POUND) {
            itemAttrs[3] |= 0x1800000;
            itemAttrs[7] = 48;
         }
      } else if (Host.level == 12) {
         // With a link, key -7 or FIRE sets Host flag 0x100000, and updateStage releases the stage
         // when it next handles input.
         if ((key == -7 || key == Canvas.FIRE) && wapMode == 2) {
            Host.pendingLevel = -1;
            Host.flags |= 0x100000;
            return true;
         }
      } else if (Host.level == 11) {
         // Left or right (action bits 8 and 0x10) toggles the option in the selected row: text 3
         // flips muting and restarts music when sound is back on, text 4 flips vibration.
         if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
            if ((TileMap.action & 0x18) != 0) {
               switch (itemOrder[itemAttrs[18]] & 0xff) {
                  case 3:
                     if (!MathUtil.toggleMute()) {
                        requestTrack(itemAttrs[25], 6);
                     }
                     break;
                  case 4:
                     vibrationFlag ^= 1;
                     break;
                  default:
                     break;
               }
            }
         } else {
            // Leaving the options with -7, FIRE or '5' writes the header, which stores
            // vibrationFlag.
            writeSaveHeader();
         }
      }
      return false;
   }

   /**
    * Draws the per-screen background and content that the generic item painting does not cover.
    */
   public static void paintStageOverlay(Graphics graphics) {
      switch (Host.level) {
         case 2: {
            // Screen 2: the map aligned to the bottom, weather, the splash actor advanced one
            // frame per paint, the title image above the last line, then either the version text
            // or text 12.
            TileMap.drawMap(0, graphics, 0, TileMap.viewHeight - TileMap.metrics[5], false);
            int h = TileMap.lineHeight(itemAttrs[32]);
            drawWeather(graphics, 0);
            splashScreen.paintAt(graphics, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) - 20);
            splashScreen.nextFrame();
            int width = titleImage.images[0].getWidth();
            int i = TileMap.viewHeight - h;
            graphics.drawImage(titleImage.images[0], TileMap.viewX + (TileMap.viewWidth - width >> 1), TileMap.viewY + i - 4, Graphics.TOP | Graphics.LEFT);
            int textY = TileMap.viewHeight - h;
            if ((itemAttrs[3] & 0x1000000) != 0 && versionText != null) {
               char[] old = TileMap.textChars;
               TileMap.textChars = versionText;
               TileMap.clearLineCache();
               TileMap.drawText(graphics, 0, TileMap.viewWidth >> 1, textY - 24, 11, TileMap.viewWidth, 0, itemAttrs[32]);
               // The version text is swapped in as textChars and the previous texts restored,
               // with clearLineCache after each swap.
               TileMap.textChars = old;
               TileMap.clearLineCache();
               break;
            }
            TileMap.drawText(graphics, 12, TileMap.viewWidth >> 1, textY - 24, 11, TileMap.viewWidth, 0, itemAttrs[32]);
         }
            break;
         case 3: {
            TileMap.drawMap(0, graphics, TileMap.viewWidth - TileMap.metrics[4] >> 1, TileMap.viewHeight - TileMap.metrics[5] >> 1, false);
         }
            break;
         case 5: {
            // Screen 5: three save rows 36 pixels apart, centred with the map.
            int x = TileMap.viewWidth - TileMap.metrics[4] >> 1;
            int y = TileMap.viewHeight - TileMap.metrics[5] >> 1;
            TileMap.drawMap(0, graphics, x, y, false);
            for (int l = 0; l < 3; ++l) {
               if (l == itemAttrs[18]) {
                  graphics.drawRegion(titleImage.images[0], 0, 54, 108, 18, Sprite.TRANS_NONE, TileMap.viewX + x - 24, TileMap.viewY + y, Graphics.TOP | Graphics.LEFT);
               }
               // A used slot shows two mode icons from slot byte 31 bits 2 and 4, with an empty
               // box where a bit is clear, then its play time and progress.
               if (itemAttrs[11] != 0 && (readSaveBits(l, 0, 8) & 1) != 0) {
                  graphics.setColor(0x4D0000);
                  if ((readSaveBits(l, 31, 8) & 2) == 0) {
                     graphics.drawRect(TileMap.viewX + x + 184, TileMap.viewY + y + 1, 15, 15);
                  } else {
                     graphics.drawImage(iconLeft.images[0], TileMap.viewX + x + 184 - 1, TileMap.viewY + y, Graphics.TOP | Graphics.LEFT);
                  }
                  if ((readSaveBits(l, 31, 8) & 4) == 0) {
                     graphics.drawRect(TileMap.viewX + x + 184 + 18, TileMap.viewY + y + 1, 15, 15);
                  } else {
                     graphics.drawImage(iconRight.images[0], TileMap.viewX + x + 184 + 18 - 1, TileMap.viewY + y, Graphics.TOP | Graphics.LEFT);
                  }
                  graphics.setColor(0xFF0000);
                  graphics.drawLine(TileMap.viewX + TileMap.viewWidth >> 1, TileMap.viewY + y + 18, TileMap.viewX + TileMap.viewWidth >> 1, TileMap.viewY + y + 6 + 18);
                  graphics.drawLine(TileMap.viewX + TileMap.viewWidth >> 1, TileMap.viewY + y + 6 + 18, (TileMap.viewX + TileMap.viewWidth >> 1) + 30, TileMap.viewY + y + 6 + 18);
                  // Play time is assembled from slot bytes 27 to 30 with byte 30 as the highest
                  // and drawn as hours and minutes.
                  drawTime(graphics, ((readSaveBits(l, 30, 8) & 255) << 24) + ((readSaveBits(l, 29, 8) & 255) << 16) + ((readSaveBits(l, 28, 8) & 255) << 8) + (readSaveBits(l, 27, 8) & 255), x + 72, y, true, true, false, false);
                  // Progress is byte 4 scaled by 100 / 199, so 100 becomes 50, followed by text 8.
                  int j = TileMap.drawNumber(graphics, (readSaveBits(l, 4, 8) & 255) * 100 / 199, x + 144, y + 18, 0, false, 14, itemAttrs[32]);
                  TileMap.drawText(graphics, 8, j, y + 18, 65536, 0, 0, itemAttrs[32]);
               } else {
                  // An empty slot shows text 5 centred in a 66-pixel column.
                  TileMap.drawText(graphics, 5, x + 66 + (66 - TileMap.textWidth(itemAttrs[32], 5) >> 1), y, 0, 0, 0, itemAttrs[32]);
               }
               y += 36;
            }
         }
            break;
         case 7: {
            // Screen 7: up to four texts from itemAttrs[15], centred vertically as a four-line
            // block.
            int h = TileMap.lineHeight(itemAttrs[32]);
            int k = TileMap.viewHeight - 4 * h >> 1;
            int l = 0;
            while (itemAttrs[15] + l < TileMap.textOffsets.length && l < 4) {
               TileMap.drawText(graphics, itemAttrs[15] + l, TileMap.viewWidth >> 1, k, 11, 0, 0, itemAttrs[32]);
               ++l;
               k += h;
            }
         }
            break;
         case 8: {
            TileMap.drawMap(0, graphics, TileMap.viewWidth - TileMap.metrics[4] >> 1, TileMap.viewHeight - TileMap.metrics[5] >> 1, false);
         }
            break;
         case 11: {
            // Screen 11: label column as wide as the widest label, then an arrow, the on or off
            // value and a second arrow; the arrows are only measured, not drawn, on rows that are
            // not selected.
            int onWidth = TileMap.textWidth(itemAttrs[32], 1);
            int offWidth = TileMap.textWidth(itemAttrs[32], 2);
            int labelWidth = 0;
            for (int l = 0; l < itemOrder.length; ++l) {
               int width = TileMap.textWidth(itemAttrs[32], itemOrder[l]);
               if (width > labelWidth) {
                  labelWidth = width;
               }
            }
            // The whole row width (label, widest value, two arrows and 22 pixels of spacing) is
            // centred horizontally.
            int totalWidth = labelWidth + Math.max(onWidth, offWidth) + TileMap.drawGlyph(null, '\u00B3', 0, 0, itemAttrs[32], -1) * 2 + 10 + 12;
            int left = TileMap.viewWidth - totalWidth >> 1;
            int rowHeight = 15;
            int rowY = 54 + (TileMap.viewHeight - 108 - itemOrder.length * rowHeight >> 1);
            int l = 0;
            int valueText = 0;
            while (l < itemOrder.length) {
               TileMap.drawText(graphics, itemOrder[l], left, rowY, 0, 0, 0, itemAttrs[32]);
               int arrowX = TileMap.drawGlyph(itemAttrs[18] == l ? graphics : null, '\u00B3', left + (labelWidth + 10), rowY, itemAttrs[32], -1);
               arrowX += 4;
               switch (itemOrder[l]) {
                  case 3:
                     valueText = !MathUtil.isMuted() ? 1 : 2;
                     break;
                  case 4:
                     valueText = (vibrationFlag & 1) != 0 ? 1 : 2;
                     break;
                  default:
                     break;
               }
               int valueEnd = TileMap.drawText(graphics, valueText, arrowX, rowY, 65536, 0, 0, itemAttrs[32]);
               valueEnd += 4;
               TileMap.drawGlyph(itemAttrs[18] == l ? graphics : null, '\u00B1', valueEnd, rowY, itemAttrs[32], -1);
               ++l;
               rowY += rowHeight;
            }
         }
            break;
         default:
            break;
      }
   }

   /**
    * Draws the decorative band from the title image: a 252 x 54 strip at the top right, or a
    * rotated 18-pixel column repeated along the bottom.
    */
   public static void drawTextBanner(Graphics graphics, int width, int height, boolean bottom) {
      if (titleImage == null) {
         return;
      }
      if (bottom) {
         // Bottom banner: 18-px strips repeated across the width, (width + 17) / 18 of them, so
         // 240 px takes 14.
         int count = (width + 18 - 1) / 18;
         for (int k = 0, j = 0; k < count; ++k, j += 18) {
            graphics.drawRegion(titleImage.images[0], 252, 0, 18, 54, Sprite.TRANS_MIRROR_ROT180, TileMap.viewX + j, TileMap.viewY + height - 54, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         graphics.drawRegion(titleImage.images[0], 0, 0, 252, 54, Sprite.TRANS_NONE, TileMap.viewX + width - 252, TileMap.viewY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Starts a banner of count texts from text first; it enters at the right edge and its end is
    * minus its own width, so it counts as gone only once fully off the left. A 240-pixel view
    * starts at 61440 in 8.8.
    */
   public static void startTextScroll(int first, int count, boolean bo) {
      // itemAttrs[29]: text count (high) and first text (low), itemAttrs[26]/[27]: scroll x and end x (8.8)
      itemAttrs[29] = (count & 0xffff) << 16 | first & 0xffff;
      itemAttrs[28] = 0;
      itemAttrs[26] = TileMap.viewWidth << 8;
      itemAttrs[27] = -TileMap.textWidth(itemAttrs[32], first + itemAttrs[28]) << 8;
   }

   /**
    * Moves the banner 4 pixels (1024 in 8.8) per call and keeps the screen repainting. When the
    * text has left it switches to the next text of the group, cycling back to the first, and
    * returns true: a 100-pixel text starting at 240 leaves after (61440 + 25600) / 1024, i.e. 85
    * calls.
    */
   public static boolean scrollBannerText(Graphics graphics) {
      itemAttrs[3] |= 0x60;
      boolean wrapped = false;
      int count = itemAttrs[29] >> 16;
      int y = TileMap.viewHeight - 24;
      itemAttrs[26] -= 1024;
      if (itemAttrs[26] < itemAttrs[27]) {
         wrapped = true;
         ++itemAttrs[28];
         if (itemAttrs[28] >= count) {
            itemAttrs[28] = 0;
         }
         itemAttrs[26] = TileMap.viewWidth << 8;
         itemAttrs[27] = -TileMap.textWidth(itemAttrs[32], (itemAttrs[29] & 0xffff) + itemAttrs[28]) << 8;
      }
      int x = itemAttrs[26] >> 8;
      TileMap.drawText(graphics, itemAttrs[28] + (itemAttrs[29] & 0xffff), x, y, 0, 0, 0, itemAttrs[32]);
      return wrapped;
   }

   public static void setLoadStep(int step) {
      loadStep = step;
   }

   /**
    * Performs one loading stage per call from updateGame while gameState is 0: actors, HUD and
    * player; then map and spawn tables; then two spawn scans and rule checks; then level start.
    * Every call moves to the next stage.
    */
   public static void loadLevelStep() {
      switch (loadStep) {
         case 0:
            allocActors();
            loadHudImages();
            createPlayer();
            break;
         case 1:
            loadMap();
            initSpawns();
            break;
         case 2:
            // The first scan fills the spawn tables without loading sprite images; the second
            // resets the tables and scans again, this time loading the images.
            scanSpawns(false, false, true);
            scanSpawns(false, false, false);
            refreshSpawnRules();
            break;
         case 3:
            // The sprite map is needed only during scanning and is dropped before play.
            spriteSlots = null;
            beginLevel();
            break;
         default:
            break;
      }
      loadStep++;
   }

   /**
    * Sizes the spawn tables for the current map, creates the 16 creature actors with their slot
    * numbers, and marks every sprite as not loaded.
    */
   public static void initSpawns() {
      allocSpawnTables();
      for (int i = 0; i < 16; i++) {
         actors[1 + i] = new Actor2(1 + i);
      }
      for (int i = 0; i < loadedSprites.length; i++) {
         loadedSprites[i] = -1;
      }
      spriteSlots = new byte[35];
      for (int i = 0; i < spriteSlots.length; i++) {
         spriteSlots[i] = -1;
      }
      scanPos = 0;
      loadedSpriteCount = 0;
      linkedEnemy = -1;
      spawnCount = 0;
   }

   /**
    * Allocates per-level arrays: 17 actor slots, 35 sprite ids, room for 13 loaded sprites and 30
    * effects.
    */
   public static void allocActors() {
      hudImages = new ImageSet[3];
      spawnParams = new int[4];
      tileHits = new int[16];
      actors = new Actor[17];
      imageIds = new int[35];
      loadedSprites = new byte[13];
      resetActors();
      allocEffects(30);
   }

   /**
    * Disposes the HUD images and clears hits, spawn parameters and image ids; the sprite resources
    * behind the ids are not released here.
    */
   public static void resetActors() {
      if (hudImages != null) {
         for (int i = 0; i < hudImages.length; i++) {
            MathUtil.disposeImage(hudImages[i]);
            hudImages[i] = null;
         }
      }
      if (spawnParams != null) {
         for (int i = 0; i < spawnParams.length; i++) {
            spawnParams[i] = 0;
         }
      }
      if (tileHits != null) {
         for (int i = 0; i < tileHits.length; i++) {
            tileHits[i] = 0;
         }
      }
      if (imageIds != null) {
         for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = -1;
         }
      }
      eventTimer = 0;
   }

   /**
    * Destroys every actor and frees the level arrays, leaving all actor-related fields null.
    */
   public static void freeActors() {
      freeEffects();
      if (actors != null) {
         for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
               actors[i].destroy();
               actors[i] = null;
            }
         }
         resetActors();
      }
      actors = null;
      hudImages = null;
      spawnParams = null;
      tileHits = null;
      imageIds = null;
      loadedSprites = null;
   }

   /**
    * Loads every lookup table by resource id, then the hint text page, which is captured right
    * after loading because TileMap exposes only the current page.
    */
   public static void loadTables() {
      enemyFlagTable = TileMap.loadIntTable(440);
      pickupFlagTable = TileMap.loadIntTable(447);
      spriteTable = TileMap.loadShortTable(444);
      animTable = TileMap.loadShortTable(448);
      directionTable = TileMap.loadByteTable(449);
      enemyData = TileMap.loadByteTable(439);
      pickupTable = TileMap.loadByteTable(446);
      ruleTable = TileMap.loadShortTable(442);
      storyTable = TileMap.loadShortTable(441);
      tradeTable = TileMap.loadByteTable(438);
      gameConfig = TileMap.loadByteTable(450);
      itemTable = TileMap.loadShortTable(445);
      portraitTable = TileMap.loadByteTable(443);
      TileMap.loadTextPage(263);
      hintText = TileMap.textChars;
      hintOffsets = TileMap.textOffsets;
   }

   public static void freeTables() {
      enemyFlagTable = null;
      pickupFlagTable = null;
      spriteTable = null;
      animTable = null;
      directionTable = null;
      enemyData = null;
      pickupTable = null;
      portraitTable = null;
      ruleTable = null;
      storyTable = null;
      tradeTable = null;
      gameConfig = null;
      itemTable = null;
      hintText = null;
      hintOffsets = null;
   }

   /**
    * Loads the three HUD images and the first four sprites of spriteTable into imageIds 0 to 3,
    * which stay loaded across map changes.
    */
   public static void loadHudImages() {
      hudImages[0] = MathUtil.loadImage(82, 0);
      hudImages[1] = MathUtil.loadImage(81, 0);
      hudImages[2] = MathUtil.loadImage(40, 0);
      int index = 0;
      for (int i = 0; i < 4; i++) {
         imageIds[i] = TileMap.loadSprite(spriteTable[index + 0], spriteTable[index + 1], 3);
         index += 2;
      }
   }

   /**
    * Walks the map objects, five shorts each (header, left, top, right, bottom), and registers
    * each live enemy and pickup. Top bits 0x8000 mark an enemy; 0xC000 marks a pickup unless bit
    * 0x1000 is set. A non-incremental scan starts over from the first object.
    */
   public static void scanSpawns(boolean incremental, boolean forceAlternate, boolean skipImages) {
      int bitIndex = -1;
      if (!incremental) {
         scanPos = 0;
         loadedSpriteCount = 0;
         linkedEnemy = -1;
         spawnCount = 0;
         for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = -1;
         }
      }
      int end = TileMap.objectCount * 5;
      while (scanPos < end) {
         int kind = TileMap.objects[scanPos] & 0xe000;
         if (kind != 32768 && (kind != 49152 || (TileMap.objects[scanPos] & 0x1000) != 0)) {
            scanPos += 5;
            continue;
         }
         int skip = 0;
         int spawnType;
         int typeIndex;
         if (kind == 32768) {
            spawnType = 1;
            short header = TileMap.objects[scanPos];
            // Enemy type sits in header bits 5 to 12 and its per-map index in bits 0 to 4; type 17
            // is never spawned.
            typeIndex = (header & 0x1fe0) >> 5;
            if (typeIndex == 17) {
               skip = 1;
            } else {
               // Types without the alternate flag may be swapped for another type by rule kind 1;
               // alternate types become spawn type 2.
               if ((enemyFlagTable[typeIndex * 5 + 4] & 1) == 0 && !forceAlternate) {
                  spawnType = 1;
                  if (findRule(1, typeIndex) >= 0) {
                     typeIndex = findRule(1, typeIndex);
                  }
               } else {
                  spawnType = 2;
               }
               // The enemy's defeat bit is the map's enemy base from levelData plus its index; a
               // set bit means it was defeated and is skipped.
               bitIndex = enemyBitIndex(getMapId(6) - 153, (header & 0x1f) >> 0);
               if ((enemyFlagTable[typeIndex * 5 + 4] & 2) != 0) {
                  gameFlags |= 0x800;
               }
               if (TileMap.testBit(saveData, bitIndex, 0, 1, enemyBitsOffset)) {
                  if ((gameFlags & 0x800) != 0) {
                     gameFlags |= 0x1000;
                  }
                  skip = 1;
               }
            }
         } else {
            spawnType = 3;
            short header = TileMap.objects[scanPos];
            // Pickup type sits in bits 6 to 11 and its index in bits 0 to 5; flagged types and
            // collected ones are skipped.
            typeIndex = (header & 0xfc0) >> 6;
            if ((pickupFlagTable[typeIndex * 2 + 0] & 0x4000) != 0) {
               skip = 1;
            }
            bitIndex = pickupBitIndex(getMapId(6) - 153, (header & 0x3f) >> 0);
            if (TileMap.testBit(saveData, bitIndex, 0, 1, 33)) {
               skip = 1;
            }
         }
         if (skip != 0) {
            scanPos += 5;
            continue;
         }
         scanPos++;
         short left = TileMap.objects[scanPos++];
         short top = TileMap.objects[scanPos++];
         // The spawn point is the bottom middle of the object box: left 100 and right 140 give x
         // 120, at one pixel above the bottom edge.
         int doubleCenter = left + TileMap.objects[scanPos++];
         int bottom = TileMap.objects[scanPos++];
         int x = doubleCenter >> 1;
         bottom--;
         // An incremental scan stops after a sprite was loaded and steps loadStep back, so the
         // same stage resumes from scanPos on the next call.
         if (registerSpawn(spawnType, typeIndex, x, bottom, true, bitIndex, skipImages) && incremental) {
            loadStep--;
            break;
         }
         if (linkedEnemy == -1) {
            continue;
         }
         // A companion enemy is only registered for its sprite (record false), never as its own
         // spawn row.
         if (registerSpawn(1, linkedEnemy, 0, 0, false, bitIndex, skipImages) && incremental) {
            linkedEnemy = -1;
            loadStep--;
            break;
         }
         linkedEnemy = -1;
      }
   }

   /**
    * Makes sure the sprite of a spawn is loaded and, with record set, appends a spawn row; returns
    * true when this call assigned a new sprite load position. Sprites beyond the 13th keep slot
    * -1.
    */
   public static boolean registerSpawn(int type, int index, int x, int y, boolean record, int bitIndex, boolean skipImages) {
      boolean loaded = false;
      int spriteIndex;
      if (type != 1 && type != 2) {
         spriteIndex = pickupTable[index * 5 + 0] & 0xff;
      } else {
         spriteIndex = enemyData[index * 17 + 0] & 0xff;
      }
      int slot = spriteSlots[spriteIndex];
      if (type == 1) {
         // Companion type from enemy byte 13, masked to 0 to 255 unless it is -1, for scanSpawns
         // to register next.
         linkedEnemy = enemyData[index * 17 + 13];
         if (linkedEnemy != -1) {
            linkedEnemy &= 0xff;
         }
      }
      if (slot == -1 && loadedSpriteCount < 13) {
         loadedSprites[loadedSpriteCount] = (byte) spriteIndex;
         if (!skipImages) {
            short second = spriteTable[spriteIndex * 2 + 1];
            short first = spriteTable[spriteIndex * 2 + 0];
            imageIds[spriteIndex] = TileMap.loadSprite(first, second, 3);
         }
         spriteSlots[spriteIndex] = (byte) loadedSpriteCount;
         slot = loadedSpriteCount++;
         loaded = true;
      }
      if (record) {
         int health = 0;
         if (type == 1) {
            // Enemy health is base health, doubled when mode byte 31 bit 4 is set: base 10 becomes
            // 20.
            health = (enemyData[index * 17 + 5] & 0xff) * ((saveData[31] & 4) != 0 ? 2 : 1);
            recordKill(1, null);
         }
         spawnX[spawnCount] = (short) x;
         spawnY[spawnCount] = (short) y;
         // Low flag bits start at 0, so the row is in use but has no actor yet.
         spawnInfo[spawnCount] = (slot & 0xff) << 24 | (type & 0xff) << 16 | (index & 0xff) << 8 | 0;
         spawnState[spawnCount] = health << 16 | (bitIndex & 0xff) << 8 | 0;
         spawnIds[spawnCount] = bitIndex;
         spawnCount++;
      }
      return loaded;
   }

   /**
    * Counts the objects that scanSpawns can register, with the same kind test, so every recorded
    * spawn has a row; rows start as 1, unused.
    */
   public static void allocSpawnTables() {
      int count = 0;
      int pos = 0;
      for (int i = 0; i < TileMap.objectCount; i++) {
         int kind = TileMap.objects[pos] & 0xe000;
         if (kind == 32768 || kind == 49152 && (TileMap.objects[pos] & 0x1000) == 0) {
            count++;
         }
         pos += 5;
      }
      spawnInfo = new int[count];
      spawnState = new int[count];
      spawnIds = new int[count];
      spawnX = new short[count];
      spawnY = new short[count];
      for (int i = 0; i < count; i++) {
         spawnInfo[i] = 1;
      }
   }

   /**
    * Marks the spawn row of a creature as unused again; creatures with slot -1 have no row.
    */
   public static void releaseSpawn(Actor2 creature) {
      if (creature.slotIndex != -1) {
         spawnInfo[creature.slotIndex] |= 1;
      }
   }

   /**
    * Activates and retires spawns by camera position. Kind-0 objects are activation areas; rows
    * inside an area that overlaps the camera get bit 4. Live rows without bit 4 are retired, and
    * rows with bit 4 and no actor get one.
    */
   public static void updateSpawns() {
      // Camera rectangle in pixels: left, top, width and height from metrics 10 to 13.
      int left = TileMap.metrics[10];
      int top = TileMap.metrics[11];
      int right = left + TileMap.metrics[12];
      int bottom = top + TileMap.metrics[13];
      for (int i = 0; i < spawnInfo.length; i++) {
         spawnInfo[i] &= ~4;
      }
      int pos = 0;
      int obj = 0;
      spawnCount = 0;
      for (; obj < TileMap.objectCount; obj++) {
         if ((TileMap.objects[pos] & 0xe000) == 0) {
            pos++;
            short areaLeft = TileMap.objects[pos++];
            short areaTop = TileMap.objects[pos++];
            short areaRight = TileMap.objects[pos++];
            short areaBottom = TileMap.objects[pos++];
            if (right >= areaLeft && bottom >= areaTop && left <= areaRight && top <= areaBottom) {
               for (int i = 0; i < spawnInfo.length; i++) {
                  // (spawnInfo[i] & 5) == 0 skips unused entries and entries already marked by
                  // another area.
                  if ((spawnInfo[i] & 5) == 0 && spawnX[i] >= areaLeft && spawnX[i] <= areaRight && spawnY[i] >= areaTop && spawnY[i] <= areaBottom) {
                     spawnInfo[i] |= 4;
                  }
               }
            }
         } else {
            pos += 5;
         }
      }
      for (int i = 0; i < spawnInfo.length; i++) {
         // Retiring stores the creature's health and position back into its row so it reappears as
         // it was; a creature in aiState 12 first has its remaining movement applied. Creatures
         // with flag 0x80000 or state 0x100000 are left alive.
         if ((spawnInfo[i] & 1) == 0 && (spawnInfo[i] & 2) != 0 && (spawnInfo[i] & 4) == 0) {
            int actorIndex = spawnState[i] & 0xff;
            Actor2 creature = (Actor2) actors[actorIndex];
            if ((creature.flags & 0x80000) == 0 && (creature.stateFlags & 0x100000) == 0) {
               if (creature.aiState == 12) {
                  creature.x += creature.stepCount * creature.moveX;
                  creature.y += creature.stepCount * creature.moveY;
               }
               spawnState[creature.slotIndex] &= 0xffff;
               spawnState[creature.slotIndex] |= creature.hp << 16;
               spawnX[i] = (short) (creature.x >> 8);
               spawnY[i] = (short) (creature.y >> 8);
               creature.resetState();
               recordKill(-1, null);
               spawnInfo[i] &= ~2;
            }
         }
      }
      // Rows blocked by a rule (0x10) stay empty; a row that gets an actor stores the actor slot
      // in spawnState and restores the stored health.
      for (int i = 0; i < spawnInfo.length; i++) {
         if ((spawnInfo[i] & 1) == 0 && (spawnInfo[i] & 2) == 0 && (spawnInfo[i] & 4) != 0) {
            int slot = spawnInfo[i] >> 24 & 0xff;
            int type = spawnInfo[i] >> 16 & 0xff;
            int index = spawnInfo[i] >> 8 & 0xff;
            if ((spawnInfo[i] & 0x10) == 0) {
               int actorIndex = spawnActor(spawnX[i] << 8, spawnY[i] << 8, 1, type, index, slot, 0);
               // No free creature slot ends the pass; remaining rows are tried on the next call.
               if (actorIndex == -1) {
                  return;
               }
               Actor2 creature = (Actor2) actors[actorIndex];
               creature.slotIndex = (byte) i;
               creature.saveBit = spawnIds[i];
               creature.hp = spawnState[i] >> 16;
               spawnState[i] &= ~0xff;
               spawnState[i] |= actorIndex & 0xff;
               spawnInfo[i] |= 2;
            }
         }
      }
   }

   /**
    * Destroys creatures and, with all, the player; releases sprite ids from 0 with all or from 4
    * otherwise, keeping the HUD sprites; drops the spawn tables.
    */
   public static void clearActors(boolean all) {
      for (int i = 1; i < 17; i++) {
         Actor2 creature = (Actor2) actors[i];
         if (creature != null) {
            creature.destroy(all);
            actors[i] = null;
         }
      }
      if (all) {
         ((Player) actors[0]).destroy(all);
         actors[0] = null;
      }
      for (int i = all ? 0 : 4; i < imageIds.length; i++) {
         TileMap.releaseResource(imageIds[i], 3);
         imageIds[i] = -1;
      }
      spawnInfo = null;
      spawnState = null;
      spawnIds = null;
      spawnX = null;
      spawnY = null;
   }

   /**
    * Gives an actor slot its category and sprite data and sets mode 2 and the tint.
    */
   public static void initActor(int category, int slot, int imageId) {
      actors[slot].type = category;
      actors[slot].spriteData = (byte[]) TileMap.loadBytes(imageId);
      actors[slot].mode = 2;
      actors[slot].setTint(-65536);
   }

   /**
    * Re-evaluates rule blocks for every used spawn row: spawn types 1, 2 and 3 use rule kinds 1, 5
    * and 2. -2 blocks, -1 unblocks, and any other value unblocks except for type 2, which stays
    * blocked unless the value equals the current map id.
    */
   public static void refreshSpawnRules() {
      for (int i = 0; i < spawnInfo.length; i++) {
         if ((spawnInfo[i] & 1) == 0) {
            int type = spawnInfo[i] >> 16 & 0xff;
            int index = spawnInfo[i] >> 8 & 0xff;
            int ruleType = -1;
            if (type == 1) {
               ruleType = 1;
            }
            if (type == 2) {
               ruleType = 5;
            }
            if (type == 3) {
               ruleType = 2;
            }
            if (ruleType != -1) {
               int rule = findRule(ruleType, index);
               switch (rule) {
                  case -2:
                     spawnInfo[i] |= 0x10;
                     break;
                  case -1:
                     spawnInfo[i] &= ~0x10;
                     break;
                  default:
                     if (type == 2 && getMapId(6) != rule) {
                        spawnInfo[i] |= 0x10;
                        break;
                     }
                     spawnInfo[i] &= ~0x10;
                     break;
               }
            }
         }
      }
   }

   /**
    * Sets the freeze bits on the player and every creature without touching gameFlags.
    */
   public static void freezeAll() {
      player.stateFlags |= 0x200;
      for (int i = 0; i < 16; i++) {
         ((Actor2) actors[1 + i]).stateFlags |= 0x80;
      }
   }

   /**
    * Counts active creatures (state bit 8) of one category.
    */
   public static int countActiveOfType(int category) {
      int count = 0;
      for (int i = 0; i < 16; i++) {
         Actor2 creature = (Actor2) actors[1 + i];
         if ((creature.stateFlags & 8) != 0 && creature.type == category) {
            count++;
         }
      }
      return count;
   }

   /**
    * Steps tile by tile from (x, y) in dir for up to range tiles, stopping at the map edge or a
    * tile whose collision low bits are 1 or 2, and returns the last free tile as x << 16 | y. When
    * the start is on the target's line of travel it returns -1 if the target lies within the
    * traced span instead.
    */
   public static int traceTiles(int x, int y, int targetX, int targetY, int dir, int range) {
      int curY = 0;
      int curX = 0;
      int straight = 1;
      int hitX = x;
      int hitY = y;
      byte dx = directionTable[16 + dir * 6 + 0];
      byte dy = directionTable[16 + dir * 6 + 1];
      if (dx != 0) {
         if (y != targetY) {
            straight = 0;
         }
      } else if (x != targetX) {
         straight = 0;
      }
      int cols = TileMap.metrics[1];
      int rows = TileMap.metrics[2];
      for (int step = 0; step < range; step++) {
         curX = x + dx * step;
         curY = y + dy * step;
         if (curX < 0 || curY < 0 || curX >= cols || curY >= rows) {
            break;
         }
         byte tile = TileMap.collision[curY * cols + curX];
         if ((tile & 3) == 1 || (tile & 3) == 2) {
            break;
         }
         hitX = curX;
         hitY = curY;
      }
      if (straight == 0) {
         return (hitX << 16) + (hitY & 0xffff);
      }
      // The cases assume dir 0 moves to smaller y, 1 to larger x, 2 to larger y and 3 to smaller
      // x. From x 3, range 5 with no walls going right, the span reaches 7, so a target at x 6
      // gives -1.
      switch (dir) {
         case 0:
            if (targetY >= curY && targetY <= y) {
               return -1;
            }
            break;
         case 1:
            if (targetX >= x && targetX <= curX) {
               return -1;
            }
            break;
         case 2:
            if (targetY >= y && targetY <= curY) {
               return -1;
            }
            break;
         case 3:
            if (targetX >= curX && targetX <= x) {
               return -1;
            }
            break;
         default:
            break;
      }
      return (hitX << 16) + (hitY & 0xffff);
   }

   /**
    * True when the target is in the creature's tile or one of several parallel rays, starting one
    * tile ahead, reaches it. Width 3 casts rays at offsets -1, 0 and 1 across the facing
    * direction. Positions are 8.8 fixed point and become tile coordinates.
    */
   public static boolean canSee(Actor2 creature, int width, int range, int dir, int targetX, int targetY) {
      if (creature == null) {
         return false;
      }
      int tileW = TileMap.metrics[6];
      int tileH = TileMap.metrics[7];
      int col = (creature.x >> 8) / tileW;
      int row = (creature.y >> 8) / tileH;
      int targetCol = (targetX >> 8) / tileW;
      int targetRow = (targetY >> 8) / tileH;
      if (col == targetCol && row == targetRow) {
         return true;
      }
      TileMap.screenX(0, creature.x >> 8);
      TileMap.screenY(0, creature.y >> 8);
      byte dx = directionTable[16 + dir * 6 + 0];
      byte dy = directionTable[16 + dir * 6 + 1];
      int half = width / 2;
      for (int offset = -half; offset <= half; offset++) {
         int startCol;
         int startRow;
         if (dx != 0) {
            startCol = col + dx;
            startRow = row + offset;
         } else {
            startCol = col + offset;
            startRow = row + dy;
         }
         if (traceTiles(startCol, startRow, targetCol, targetRow, dir, range) == -1) {
            return true;
         }
      }
      return false;
   }

   /**
    * Traces a straight attack from the tile ahead up to range tiles, stopping before a solid tile
    * or after a tile with collision type 2, and builds the hit rectangle from the start tile to
    * the last tile reached, widened by spread across the direction. For the player (creature null)
    * it runs hit checks on that rectangle and spawns an impact effect at its far end.
    */
   public static boolean hitTilesInLine(int range, int x, int y, int dir, Actor2 creature, int kind, boolean flag, int spread) {
      int tile = 0;
      int tileW = TileMap.metrics[6];
      int tileH = TileMap.metrics[7];
      byte dx = directionTable[16 + dir * 6 + 0];
      byte dy = directionTable[16 + dir * 6 + 1];
      if (creature == null) {
         x += gameConfig[72 + dir * 2 + 0];
         y += gameConfig[72 + dir * 2 + 1];
      }
      int col = (x >> 8) / tileW;
      int row = (y >> 8) / tileH;
      int steps = 0;
      int cols = TileMap.metrics[1];
      int rows = TileMap.metrics[2];
      int curCol = col + dx;
      int curRow = row + dy;
      while (steps < range && curCol >= 0 && curRow >= 0 && curCol < cols && curRow < rows) {
         tile = TileMap.collision[curRow * cols + curCol] & 3;
         if (tile == 1) {
            break;
         }
         curCol += dx;
         curRow += dy;
         steps++;
         if (tile == 2) {
            break;
         }
      }
      if (steps < 0 && tile != 2) {
         return false;
      }
      // For a positive direction the count drops by one so the box ends on the last free tile:
      // start column 2 with free tiles 3, 4 and 5 and a wall at 6 gives steps 3, then 2, so the
      // right edge is tile 5.
      if (dx > 0 || dy > 0) {
         steps--;
      }
      int left = col * tileW;
      int top = row * tileH;
      int right = (col + dx * (steps + 1)) * tileW + tileW - 1;
      int bottom = (row + dy * (steps + 1)) * tileH + tileH - 1;
      int endX;
      int endY;
      if (dx != 0) {
         endX = right << 8;
         endY = bottom + top >> 1 << 8;
      } else {
         endX = right + left >> 1 << 8;
         endY = bottom << 8;
      }
      if (dx < 0) {
         int swap = left;
         left = right;
         right = swap;
      }
      if (dy < 0) {
         int swap = top;
         top = bottom;
         bottom = swap;
      }
      if (dx != 0) {
         top -= spread;
         bottom += spread;
      } else {
         left -= spread;
         right += spread;
      }
      // Per-direction pixel offsets come from gameConfig at 72 for the player and 80 for
      // creatures.
      int offsetBase;
      if (creature == null) {
         offsetBase = 72;
      } else {
         offsetBase = 80;
      }
      byte offsetX = gameConfig[offsetBase + dir * 2 + 0];
      byte offsetY = gameConfig[offsetBase + dir * 2 + 1];
      int areaLeft = left + offsetX;
      int areaTop = top + offsetY;
      int areaRight = right + offsetX;
      int areaBottom = bottom + offsetY;
      int fixedLeft = areaLeft << 8;
      int fixedTop = areaTop << 8;
      int fixedRight = areaRight << 8;
      int fixedBottom = areaBottom << 8;
      if (creature == null) {
         int blocked = 0;
         tile = 0;
         player.checkHits(fixedLeft, fixedTop, fixedRight, fixedBottom, null, 1);
         // No effect is spawned when the far end lies on the map border or at coordinate 0.
         if (blocked == 0 && tile == 0 && endX != TileMap.metrics[4] - 1 << 8 && endY != TileMap.metrics[5] - 1 << 8 && endX != 0 && endY != 0) {
            if (kind == 7) {
               spawnEffect(endX >> 8, endY >> 8, 2, 0, 0, 4, 0);
            } else {
               int anim = 0;
               int extraY = 0;
               // Weapons 2 and 4 show animations 190 and 204 at the hit point; other weapons show
               // none.
               if (saveData[5] == 2) {
                  anim = 190;
               } else if (saveData[5] == 4) {
                  anim = 204;
               }
               if (anim != 0) {
                  int effectPosX;
                  int effectPosY;
                  if (player.facing != 0 && player.facing != 2) {
                     effectPosX = endX >> 8;
                     effectPosY = extraY + ((player.y >> 8) + player.pixelOffsetY);
                     if (Player.attackCount(player) > 0) {
                        effectPosY += Player.attackOffsetY(player, 0);
                     }
                  } else {
                     effectPosX = player.x >> 8;
                     effectPosY = (endY >> 8) + player.pixelOffsetY;
                     if (Player.attackCount(player) > 0) {
                        effectPosX += Player.attackOffsetX(player, 0);
                     }
                  }
                  spawnEffect(effectPosX, effectPosY, 2, anim, 0, 4, 0);
               }
            }
         }
      }
      return tile > 0;
   }

   /**
    * Opens chest tiles (collision low bits 2) near the given cell: each becomes the next collision
    * type with low bits 0, gets tile 44, shows effect 92 at its 36-pixel cell centre, and sets the
    * map's chest bit. The cell / cols test drops neighbours that fall on another row.
    */
   public static int openChestsAround(int layer, int index) {
      int cols = TileMap.metrics[1];
      int rows = TileMap.metrics[2];
      int dx = -1;
      int rowOffset = -cols;
      int row = index / cols - 1;
      int half = 18;
      if (row < 0) {
         rowOffset += cols;
         row++;
      }
      while (rowOffset < cols + 1) {
         int cell = index + dx + rowOffset;
         if (++dx > 2) {
            dx = -1;
            rowOffset += cols;
            if (++row > rows) {
               rowOffset = cols + 1;
               continue;
            }
         }
         if (cell >= 0 && cell <= cols * rows - 1 && cell / cols == row && (TileMap.collision[cell] & 3) == 2) {
            int tileId;
            switch (TileMap.collision[cell] >> 2) {
               case 3:
                  tileId = 44;
                  break;
               case 27:
                  tileId = 44;
                  break;
               default:
                  tileId = 44;
                  break;
            }
            int cellX = cell % cols;
            int cellY = cell / cols;
            TileMap.collision[cell] = (byte) ((TileMap.collision[cell] >> 2) + 1 << 2 | 0);
            MathUtil.setTile(TileMap.sheets[0], cellX, cellY, tileId, 0, true);
            spawnEffect(cellX * 36 + half, cellY * 36 + half, 2, 92, 0, 4, 0);
            if (!TileMap.testBit(saveData, TileMap.metrics[layer * 23 + 22], 1, 1, chestBitsOffset)) {
               TileMap.setBit(saveData, TileMap.metrics[layer * 23 + 22], 1, 1, chestBitsOffset);
            }
         }
      }
      return 0;
   }

   public static void drawDigits(Graphics graphics, int value, int x, int y) {
      // With null graphics, drawNumber only returns the digit count. The glyphs come from
      // TileMap.digitBuffer, read from the highest index down; each is a 10 x 12 cell at (char -
      // '0') * 10 in the second HUD image.
      int digits = TileMap.drawNumber(null, value, 0, 0, 1, false, -2, 0);
      while (--digits >= 0) {
         graphics.drawRegion(hudImages[1].images[0], (TileMap.digitBuffer[digits] - 48) * 10, 0, 10, 12, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
         x += 10;
      }
   }

   /**
    * Allocates count effect slots, all free.
    */
   public static void allocEffects(int count) {
      effectX = new short[count];
      effectY = new short[count];
      effectInfo = new int[count];
      clearEffects();
   }

   public static void freeEffects() {
      effectX = null;
      effectY = null;
      effectInfo = null;
   }

   public static void clearEffects() {
      effectCount = 0;
      for (int i = 0; i < effectInfo.length; i++) {
         effectInfo[i] = -1;
      }
   }

   /**
    * Stores an effect in the first free slot; when all slots are taken the request is dropped.
    */
   public static void spawnEffect(int x, int y, int imageSlot, int anim, int frame, int mode, int delay) {
      if (effectCount >= effectInfo.length) {
         return;
      }
      int slot = 0;
      for (int i = 0; i < effectInfo.length && effectInfo[slot] != -1; i++) {
         slot++;
         if (slot >= effectInfo.length) {
            slot = 0;
         }
      }
      effectX[slot] = (short) x;
      effectY[slot] = (short) y;
      // frame (7 bits) | image slot (5) | animation (9) | delay (8) | mode (3)
      effectInfo[slot] = (frame & 0x7f) << 0 | (imageSlot & 0x1f) << 7 | (anim & 0x1ff) << 12 | (delay & 0xff) << 21 | (mode & 7) << 29;
      effectCount++;
   }

   /**
    * Appends a draw entry for each live effect, stopping when drawList is full, and returns the
    * new count. Effects use slot numbers 17 plus their index, so drawSortedList tells them apart
    * from actors 0 to 16, and the mode bits go to the top so drawDepth can read them.
    */
   public static int queueEffects(int count) {
      for (int i = 0; i < effectInfo.length; i++) {
         if (effectInfo[i] != -1) {
            if (count >= drawList.length) {
               return count;
            }
            drawList[count++] = (effectX[i] & 0x7ff) << 7 | (effectY[i] & 0x7ff) << 18 | (i + 17 & 0x7f) << 0 | (effectInfo[i] >> 29 & 7) << 29;
         }
      }
      return count;
   }

   /**
    * Advances every live effect by one update. With mode bit 4 the delay counter holds a frame
    * while it stays below the animation's frame delay; after the last frame mode bit 2 loops back
    * to frame 0, otherwise the slot is freed.
    */
   public static void updateEffects() {
      for (int i = 0; i < effectInfo.length; i++) {
         int info = effectInfo[i];
         if (info != -1) {
            int imageSlot = info >> 7 & 0x1f;
            int frame = info >> 0 & 0x7f;
            int anim = info >> 12 & 0x1ff;
            int mode = info >> 29 & 7;
            int delay = info >> 21 & 0xff;
            if ((mode & 4) != 0) {
               int frameDelay = TileMap.frameDelay(frame, anim, (byte[]) TileMap.loadBytes(imageIds[imageSlot]));
               if (frameDelay != -1 && ++delay < frameDelay) {
                  effectInfo[i] &= 0xe01fffff;
                  effectInfo[i] |= (delay & 0xff) << 21;
                  continue;
               }
            }
            frame++;
            if (frame >= TileMap.frameCount(anim, (byte[]) TileMap.loadBytes(imageIds[imageSlot]))) {
               if ((mode & 2) == 0) {
                  effectInfo[i] = -1;
                  effectCount--;
                  continue;
               }
               frame = 0;
            }
            effectInfo[i] &= ~0x7f;
            effectInfo[i] |= (frame & 0x7f) << 0;
         }
      }
   }

   /**
    * Draws one effect at its map position converted to screen coordinates.
    */
   public static void drawEffect(Graphics graphics, int index, int x, int y) {
      int info = effectInfo[index];
      if (info == -1) {
         return;
      }
      int frame = info >> 0 & 0x7f;
      int imageSlot = info >> 7 & 0x1f;
      int anim = info >> 12 & 0x1ff;
      TileMap.drawFrame(graphics, TileMap.screenX(0, x), TileMap.screenY(0, y), anim, frame, -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[imageSlot]));
   }

   /**
    * Loads the tables and sizes the pause list: (viewHeight - 6 - 152) / 36 rows, so 320 pixels
    * give 4.
    */
   public static void initGame() {
      loadTables();
      particles = new int[224];
      menuRows = TileMap.viewHeight - 6;
      menuRows -= 152;
      menuRows /= 36;
   }

   public static void releaseGame() {
      freeTables();
      particles = null;
   }

   /**
    * Prepares a new play session; 1027 is 0x400 | 2 | 1, so the first paint clears the view and
    * beginLevel resets TileMap.action.
    */
   public static void startGame() {
      pendingEvent = -1;
      player = null;
      // Text page 265 becomes the game text. textChars and textOffsets must be taken right after
      // loadTextPage, because TileMap exposes only the current page.
      TileMap.loadTextPage(265);
      gameText = TileMap.textChars;
      gameTextOffsets = TileMap.textOffsets;
      portraits = new ImageSet[portraitTable.length];
      initParticles(0);
      Host.flags &= ~0x4000;
      nextMap = 0;
      startMode = 1;
      gameFlags = 1027;
      gameState = 0;
      loadStep = 0;
      drawCount = 0;
      itemPopupValue = -1;
   }

   /**
    * Ends a session, releasing level, actors, portraits and game text.
    */
   public static void endGame() {
      unloadLevel(true);
      freeActors();
      player = null;
      freePortraits();
      gameText = null;
      gameTextOffsets = null;
      portraits = null;
   }

   /**
    * Unloads the map contents and asks for a clear on the next paint; returns true when a pending
    * save was written.
    */
   public static boolean unloadLevel(boolean all) {
      drawList = null;
      TileMap.clearTiles();
      clearActors(all);
      if (weatherImage != null) {
         MathUtil.disposeImage(weatherImage);
         weatherImage = null;
      }
      gameFlags |= 0x400;
      return flushPendingSave();
   }

   /**
    * Writes the save when 0x8000 was set and clears the request.
    */
   public static boolean flushPendingSave() {
      if ((gameFlags & 0x8000) != 0) {
         gameFlags &= ~0x8000;
         saveGame();
         return true;
      }
      return false;
   }

   /**
    * Requests a map change: bits 0 to 8 hold the map, 9 and 10 the entrance, and 0x800 marks a
    * deferred warp that is ignored (returning true) until the story has advanced (0x80000). Target
    * 0xA05 is deferred, entrance 1, map 5.
    */
   public static boolean requestWarp(int target) {
      int deferred = (target & 0x800) != 0 ? 1 : 0;
      int entrance = target >> 9 & 3;
      if (deferred != 0) {
         if ((gameFlags & 0x80000) == 0) {
            return true;
         }
         gameFlags |= 0x2000000;
      } else {
         gameFlags &= ~0x2000000;
      }
      // Rule kind 7 may redirect the target map.
      int rule = findRule(7, target & 0x1ff);
      if (rule >= 0) {
         nextMap = rule;
      } else {
         nextMap = target & 0x1ff;
      }
      nextMap |= (entrance & 3) << 9;
      // 8 makes updateGame switch to gameState 7; 0x400 clears the view.
      gameFlags |= 0x408;
      gameFlags &= ~0x83000;
      player.stateFlags &= ~0x10;
      return false;
   }

   /**
    * Loads the current map and fits the view to it; does nothing when no map is set.
    */
   public static void loadMap() {
      if (getMapId(6) == -1) {
         return;
      }
      clearEffects();
      // The mask clears 0x200, 0x800, 0x80000 and 0x4000000 of gameFlags.
      gameFlags &= 0xfbf7f5ff;
      // Entering the current map and leaving the previous one can each advance the story.
      advanceStory(3, getMapId(6));
      advanceStory(4, getMapId(7));
      saveData[9] = 0;
      // The first visit to a map sets its bit and raises the progress counter.
      if (!TileMap.testBit(saveData, getMapId(6) - 153, 0, 1, mapBitsOffset)) {
         TileMap.setBit(saveData, getMapId(6) - 153, 0, 1, mapBitsOffset);
         saveData[4]++;
      }
      // loadMapFile is repeated until it returns false.
      while (TileMap.loadMapFile(getMapId(6), -1, storyTable[saveData[8] * 8 + 4], -1)) {
      }
      backgroundColor = TileMap.bgColor;
      int width = TileMap.viewWidth;
      int height = TileMap.viewHeight;
      int layer = 0;
      // The window is the view clamped to the map size and centred.
      if (height > TileMap.metrics[layer + 5]) {
         height = TileMap.metrics[layer + 5];
      }
      if (width > TileMap.metrics[layer + 4]) {
         width = TileMap.metrics[layer + 4];
      }
      TileMap.setWindow(TileMap.viewWidth - width >> 1, TileMap.viewHeight - height >> 1, width, height);
      // With more than one layer the top layer gets the height above the main layer, and the main
      // layer keeps its own height.
      if (TileMap.layerCount > 1) {
         TileMap.setViewport(TileMap.topLayer, width, height - TileMap.metrics[23 * TileMap.mainLayer + 5], true);
         height = TileMap.metrics[23 * TileMap.mainLayer + 5];
      }
      TileMap.setViewport(TileMap.mainLayer, width, height, true);
      TileMap.resetCamera(0);
      applyMapSettings();
   }

   /**
    * Applies per-map settings from rules and the story step: pending map event, music, player and
    * timer flags, weather.
    */
   public static void applyMapSettings() {
      eventDelay = 0;
      if (TileMap.mapEvent == -1) {
         pendingEvent = -1;
      } else {
         // Map event n becomes event n + 262, is dropped when its rule is -2 or it was already
         // seen, and a non-negative rule replaces it.
         pendingEvent = TileMap.mapEvent + 262;
      }
      int rule = findRule(0, pendingEvent);
      if (rule != -2 && !TileMap.testBit(saveData, pendingEvent - 262, 0, 1, eventBitsOffset)) {
         if (rule > -1) {
            pendingEvent = rule;
         }
      } else {
         pendingEvent = -1;
      }
      // Story music over -1 replaces the map music and -2 silences it; rule kind 8 may then remap
      // or silence it again.
      short music = storyTable[saveData[8] * 8 + 5];
      if (music > -1) {
         TileMap.mapMusic = music;
      } else if (music == -2) {
         TileMap.mapMusic = -1;
      }
      int musicRule = findRule(8, TileMap.mapMusic);
      if (musicRule > -1) {
         TileMap.mapMusic = musicRule;
      } else if (musicRule == -2) {
         TileMap.mapMusic = -1;
      }
      short flags = storyTable[saveData[8] * 8 + 3];
      // Story flags: 0x200 forces weapon 0, 0x800 sets player flag 0x10000, 0x1000 restarts the
      // timer at 1280, 0x2000 starts it only if not running, and 0x400 refills health to the
      // maximum and forces weapon 0.
      if ((flags & 0x200) != 0) {
         saveData[5] = 0;
         player.weapon = saveData[5];
      }
      if ((flags & 0x800) != 0) {
         player.stateFlags |= 0x10000;
      } else {
         player.stateFlags &= ~65536;
      }
      if ((flags & 0x1000) != 0) {
         timerValue = 1280;
      }
      if ((flags & 0x2000) != 0 && timerValue == 0) {
         timerValue = 1280;
      }
      if ((flags & 0x400) != 0) {
         TileMap.writeShort(saveData, 2, (short) player.maxHealth);
         player.updateMaxHealth();
         saveData[5] = 0;
         player.weapon = saveData[5];
      }
      weatherFlags = 0;
      // A positive rule kind 3 value with bit 0 set decides the weather; otherwise the story flags
      // are used as weather bits.
      weatherFlags = findRule(3, getMapId(6));
      if (weatherFlags <= 0) {
         weatherFlags = 0;
      }
      if ((weatherFlags & 1) == 0) {
         weatherFlags = storyTable[saveData[8] * 8 + 3];
      }
      if ((weatherFlags & 2) != 0) {
         weatherImage = MathUtil.loadImage(33, 0);
      } else if ((weatherFlags & 0x80) != 0) {
         weatherImage = MathUtil.loadImage(33, 0);
      } else {
         weatherImage = null;
      }
      initParticles(weatherFlags);
   }

   /**
    * Creates the player in actor slot 0 with the first HUD sprite and gives it the saved weapon.
    */
   public static void createPlayer() {
      actors[0] = new Player();
      initActor(0, 0, imageIds[0]);
      spawnParams[0] = 0;
      spawnParams[1] = 0;
      ((Player) actors[0]).setPosition(spawnParams);
      player = (Player) actors[0];
      player.reset();
      gameFlags |= 2;
      player.weapon = saveData[5];
      timerValue = 0;
   }

   /**
    * Draws the popup number 4 pixels right of and 6 pixels above its map position, shaken with the
    * map.
    */
   public static void drawItemPopup(Graphics graphics) {
      drawDigits(graphics, itemPopupValue, TileMap.viewX + shakeX + (TileMap.projectX(0, (itemPopupPos >> 16 << 8) + 1024) >> 8), TileMap.viewY + shakeY + (TileMap.projectY(0, ((itemPopupPos & 0xffff) << 8) - 1536) >> 8));
   }

   /**
    * Draws the black timer box centred horizontally, with value / 16 as the number: 1280 shows 80.
    */
   public static void drawTimer(Graphics graphics, int value, int x, int y) {
      graphics.setColor(0);
      graphics.fillRect(TileMap.viewX + (TileMap.viewWidth >> 1) - 28, TileMap.viewY + y, 56, 24);
      // The fill covers the red border, so the border is drawn on every call.
      int left = TileMap.viewX + (TileMap.viewWidth >> 1) - 26;
      int top = TileMap.viewY + y;
      int right = left + 53;
      int bottom = top + 21;
      graphics.setColor(0xFF0000);
      graphics.drawLine(left, top, right, top);
      graphics.drawLine(left, top, left, bottom);
      graphics.drawLine(right, top, right, bottom);
      graphics.drawLine(left, bottom, right, bottom);
      y += 2;
      TileMap.drawNumber(graphics, value / 16, x + 5, y, 2, false, -1, 0);
   }

   /**
    * Splits seconds into the enabled parts, drawing each part and its separator in sequence: 3725
    * gives hours 1 and minutes 2, with 5 seconds left over.
    */
   public static void drawTime(Graphics graphics, int seconds, int x, int y, boolean showHours, boolean showMinutes, boolean showSeconds, boolean trailing) {
      if (showHours) {
         x = TileMap.drawNumber(graphics, seconds / 3600, x, y, 2, false, -1, 0);
         if (showMinutes) {
            x = TileMap.drawGlyph(graphics, 'h', x, y, 0, -1);
         }
         seconds -= seconds / 3600 * 3600;
      }
      if (showMinutes) {
         x = TileMap.drawNumber(graphics, seconds / 60, x, y, 2, false, -1, 0);
         if (showSeconds) {
            x = TileMap.drawGlyph(graphics, ':', x, y, 0, -1);
         }
         seconds -= seconds / 60 * 60;
      }
      if (showSeconds) {
         int end = TileMap.drawNumber(graphics, seconds, x, y, 2, false, -1, 0);
         if (trailing) {
            TileMap.drawGlyph(graphics, ':', end, y, 0, -1);
         }
      }
   }

   /**
    * Starts play on the loaded map: resets per-map state, spawns the player and the first
    * creatures, checks the clear rule and starts music. The draw list holds 51 entries.
    */
   public static void beginLevel() {
      tradeResult = 0;
      gameFlags &= ~0x400004;
      gameFlags |= 2;
      drawList = new int[51];
      drawCount = 0;
      player.spawn();
      updateSpawns();
      gameState = 1;
      itemPopupValue = -1;
      checkMapClear();
      clearEffects();
      // Bit 1 is set only by startGame, so input is reset only at the first level start.
      if ((gameFlags & 1) != 0) {
         TileMap.action = 0;
      }
      gameFlags &= ~1;
      if (TileMap.mapMusic != -1) {
         requestTrack(TileMap.mapMusic, 2);
      } else {
         clearTrackState();
      }
      // When the map's marked enemy was already defeated during the scan, its chests open and the
      // story counts as advanced; the saved chest bit opens them too.
      if ((gameFlags & 0x1000) != 0) {
         openAllChests();
         gameFlags |= 0x80000;
      }
      if (TileMap.testBit(saveData, TileMap.metrics[22], 1, 1, chestBitsOffset)) {
         openAllChests();
      }
   }

   /**
    * Consumes one pending key during play: dialog keys go to TileMap, the pause menu has its own
    * handler, and while playing the menu key opens the pause menu.
    */
   public static void handleGameInput() {
      if (!TileMap.inputPending) {
         return;
      }
      TileMap.inputPending = false;
      if ((gameFlags & 0x80) != 0) {
         TileMap.handleDialogKey(TileMap.keyCode);
      } else if (gameState == 11) {
         handlePauseInput(TileMap.keyCode, false);
      } else if (gameState == 1 || gameState == 10) {
         // Key -6 or '0' opens the pause menu unless the player is in aiState 3 or a transition is
         // running; on maps with story flag 0x200 it starts event 280 instead.
         if ((TileMap.keyCode == -6 || TileMap.keyCode == Canvas.KEY_NUM0) && gameState != 9 && TileMap.transitionState != 2) {
            if (player.aiState != 3) {
               if ((storyTable[saveData[8] * 8 + 3] & 0x200) != 0 && (gameFlags & 0x80) == 0) {
                  eventDelay = 0;
                  pendingEvent = 280;
                  return;
               }
               menuState = 0;
               gameState = 11;
               menuRedraw = 0;
               return;
            }
         }
         // Fire on a hotspot queues its event (low 12 bits + 262). This happens only after the
         // background has been drawn (0x200000), with no dialog open, no input delay and nothing
         // already queued.
         if (TileMap.keyCode == Canvas.FIRE && TileMap.hotspot != -1 && (gameFlags & 0x80) == 0 && (gameFlags & 0x200000) != 0 && inputDelay <= 0 && pendingEvent == -1) {
            eventDelay = 0;
            pendingEvent = 262 + ((TileMap.hotspot & 0xffff) >> 0 & 0xfff);
            int rule = findRule(0, pendingEvent);
            if (rule != -2 && !TileMap.testBit(saveData, pendingEvent - 262, 0, 1, eventBitsOffset)) {
               if (rule > -1) {
                  pendingEvent = rule;
               }
            } else {
               pendingEvent = -1;
            }
         }
      }
   }

   /**
    * One play update, returning true when the play state was left or restructured this call. It
    * counts play time every 16 frames, runs the dialog, then acts on gameState.
    */
   public static boolean updateGame() {
      if ((Host.flags & 0x10000) != 0 && (gameFlags & 0x1800) != 6144 && requestTrack(TileMap.mapMusic, 6)) {
         Host.flags &= ~0x10000;
      }
      if (TileMap.frameCounter % 16 == 0) {
         int playTime = TileMap.readInt(saveData, 27);
         playTime++;
         TileMap.writeInt(saveData, 27, playTime);
      }
      handleGameInput();
      if ((gameFlags & 0x80) != 0) {
         if (!TileMap.dialogFinished()) {
            TileMap.useText(gameText, gameTextOffsets);
            // Dialog command 31 loads portraits and trade values once and becomes 34; command 33
            // applies one trade answer with the step, step count and answer taken from dialogArg
            // bytes.
            if (TileMap.dialogCommand == 31) {
               prepareDialog();
               TileMap.dialogCommand = 34;
            } else if (TileMap.dialogCommand == 33) {
               applyTrade(TileMap.dialogId, TileMap.dialogArg >> 8 & 0xff, TileMap.dialogArg & 0xff, (TileMap.dialogArg >> 16 & 0xff) == 0);
            }
         } else {
            endEvent(true);
         }
      }
      // States run without a dialog, or with one once paintGame has marked it shown (dialogFlags
      // bit 0).
      if ((gameFlags & 0x80) == 0 || (gameFlags & 0x80) != 0 && (TileMap.dialogFlags & 1) != 0) {
         switch (gameState) {
            case 0:
               loadLevelStep();
               return true;
            case 1:
            case 10:
               break;
            case 4:
               Host.pendingLevel = 7;
               Host.flags |= 0x400a;
               endGame();
               return true;
            case 5: {
               // Reloads the save slot but keeps the play time counted so far, then reloads the
               // map.
               unloadLevel(false);
               int playTime = TileMap.readInt(saveData, 27);
               saveRecord(saveSlot, 0);
               TileMap.writeInt(saveData, 27, playTime);
               resetMapProgress();
               player.reset();
               setLoadStep(1);
               gameState = 0;
               gameFlags &= ~0x10;
               return true;
            }
            case 7: {
               gameFlags &= ~8;
               unloadLevel(false);
               // The map being left becomes the previous map and the requested map the current
               // one.
               setMapId(7, getMapId(6));
               setMapId(6, nextMap & 0x1ff);
               setLoadStep(1);
               gameState = 0;
               return true;
            }
            case 8: {
               flushPendingSave();
               Host.pendingLevel = 2;
               Host.flags |= 0xa;
               endGame();
               return true;
            }
            case 9:
               gameFlags |= 0x40000;
               break;
            // Held directions in the pause menu repeat through handlePauseInput; its input delay
            // limits how fast.
            case 11:
               if (inputDelay > 0) {
                  inputDelay--;
               }
               if ((TileMap.action & 2) != 0) {
                  handlePauseInput(Canvas.UP, true);
                  return false;
               }
               if ((TileMap.action & 4) != 0) {
                  handlePauseInput(Canvas.DOWN, true);
                  return false;
               }
               if ((TileMap.action & 8) != 0) {
                  handlePauseInput(Canvas.LEFT, true);
                  return false;
               }
               if ((TileMap.action & 0x10) != 0) {
                  handlePauseInput(Canvas.RIGHT, true);
               }
               return false;
            default:
               return false;
         }
         if ((gameFlags & 4) == 0) {
            if (inputDelay > 0) {
               inputDelay--;
            }
            updateEffects();
            // Pending events fire when eventDelay reaches zero, unless gameFlags 2 or 0x200 is
            // set.
            eventDelay--;
            if (eventDelay <= 0) {
               eventDelay = 0;
               if ((gameFlags & 0x202) == 0) {
                  firePendingEvent();
               }
            }
            if ((gameFlags & 0x80) != 0) {
               return false;
            }
            // A positive freeze timer ends the freeze when it reaches zero.
            if ((gameFlags & 0x10) != 0) {
               freezeTimer--;
               if (freezeTimer == 0) {
                  freezeTimer = 0;
                  setFreeze(false, 0, false);
               }
            }
            drawCount = 0;
            if ((gameFlags & 4) == 0) {
               player.tick();
            }
            player.updateCamera(false);
            player.screenX = TileMap.projectX(0, player.x);
            player.screenY = TileMap.projectY(0, player.y);
            // draw entry: sprite slot (7 bits) | x (11) | y (11)
            drawList[drawCount++] = (player.x >> 8 & 0x7ff) << 7 | (player.y >> 8 & 0x7ff) << 18 | (player.id & 0x7f) << 0;
            saveData[9] = 0;
            for (int i = 0; i < 16; i++) {
               Actor2 creature = (Actor2) actors[1 + i];
               // Creatures are re-checked after updateFrame because it may deactivate them; those
               // with depth 1024 or more are painted separately after the sorted list.
               if ((creature.stateFlags & 8) != 0) {
                  creature.updateFrame();
                  if ((creature.stateFlags & 8) != 0) {
                     creature.screenX = TileMap.projectX(0, creature.x);
                     creature.screenY = TileMap.projectY(0, creature.y);
                     if (creature.depth < 1024) {
                        drawList[drawCount++] = (creature.x >> 8 & 0x7ff) << 7 | (creature.y >> 8 & 0x7ff) << 18 | (creature.id & 0x7f) << 0;
                     }
                  }
               }
            }
            // Map clear check: when the per-map counter in saveData[9] equals the rule kind 6
            // value, the story advances and the map is rechecked.
            if (gameState == 10) {
               int mapId = getMapId(6);
               int needed = findRule(6, mapId);
               if (saveData[9] == needed) {
                  advanceStory(6, mapId);
                  hideBlockedActors();
                  checkMapClear();
               }
            }
            // 0x40 tells paintGame that the draw list is fresh.
            gameFlags |= 0x40;
            if ((gameFlags & 8) != 0) {
               gameState = 7;
            }
         }
      }
      return false;
   }

   /**
    * Returns to the start and previous maps of the current story step, with weapon 0.
    */
   public static void resetMapProgress() {
      saveData[5] = 0;
      setMapId(6, storyTable[saveData[8] * 8 + 6]);
      setMapId(7, storyTable[saveData[8] * 8 + 7]);
   }

   /**
    * Paints play: a full clear when 0x400 is set, then the map, sorted actors and effects,
    * overhead creatures, popup, weather, overlay, flash and timer, and finally dialog and portrait
    * on top.
    */
   public static void paintGame(Graphics graphics) {
      TileMap.useText(gameText, gameTextOffsets);
      if ((gameFlags & 0x400) != 0) {
         gameFlags &= ~0x400;
         graphics.setColor(backgroundColor);
         graphics.fillRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
         gameFlags |= 0x200000;
      }
      if ((gameFlags & 0x80) != 0) {
         TileMap.dialogFlags |= 1;
      }
      // Outside active play, or before an update has filled the draw list, only the pause menu may
      // be drawn.
      if (gameState != 1 && gameState != 9 && gameState != 10 || (gameFlags & 0x40) == 0) {
         if (gameState == 11) {
            if ((Host.flags & 0x80000) != 0) {
               menuRedraw = 0;
            }
            if ((gameFlags & 0x80) == 0 || (Host.flags & 0x80000) != 0) {
               drawPauseMenu(graphics);
            }
            gameFlags &= ~2;
         }
      } else if ((gameFlags & 0x4000000) == 0) {
         TileMap.drawMap(0, graphics, shakeX, shakeY, false);
         drawCount = queueEffects(drawCount);
         drawSortedList(graphics, drawCount);
         if ((gameFlags & 0x4000000) == 0) {
            for (int i = 0; i < 16; i++) {
               Actor2 creature = (Actor2) actors[1 + i];
               if ((creature.stateFlags & 8) != 0 && creature.depth >= 1024) {
                  creature.paint(graphics);
               }
            }
         }
         if (itemPopupValue != -1) {
            drawItemPopup(graphics);
         }
         shakeY = 0;
         shakeX = 0;
         drawWeather(graphics, 0);
         TileMap.drawOverlay(graphics, backgroundColor);
         if ((gameFlags & 0x1000000) != 0) {
            gameFlags &= ~0x1000000;
            graphics.setColor(backgroundColor);
            graphics.fillRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
         }
         if ((storyTable[saveData[8] * 8 + 3] & 0x2000) != 0) {
            drawTimer(graphics, timerValue, (TileMap.viewWidth >> 1) - 15, TileMap.timerY);
         }
         gameFlags &= ~2;
      } else {
         graphics.setColor(backgroundColor);
         graphics.fillRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
         drawSortedList(graphics, 1);
      }
      if ((gameFlags & 0x80) != 0) {
         TileMap.drawDialog(graphics, TileMap.frameCounter, 0, TileMap.viewHeight - TileMap.dialogHeight, 0);
         TileMap.useText(gameText, gameTextOffsets);
         drawPortrait(graphics);
      }
   }

   /**
    * Sort key of a draw entry: its y, or 1025 for effects in mode 1 so they are drawn last. An
    * entry at y 300 sorts as 300.
    */
   public static int drawDepth(int entry) {
      if ((entry >> 0 & 0x7f) >= 17 && (entry >> 0 & 0x7f) < 47 && (entry >> 29 & 7) == 1) {
         return 1025;
      }
      return entry >> 18 & 0x7ff;
   }

   /**
    * Sorts the first count entries by drawDepth with a simple exchange sort, then paints actors
    * (slots below 17) and effects (17 to 46).
    */
   public static void drawSortedList(Graphics graphics, int count) {
      for (int i = 0; i < count - 1; i++) {
         for (int j = i + 1; j < count; j++) {
            int first = drawList[i];
            int second = drawList[j];
            if (drawDepth(first) > drawDepth(second)) {
               drawList[i] = second;
               drawList[j] = first;
            }
         }
      }
      for (int i = 0; i < count; i++) {
         int entry = drawList[i];
         int slot = entry >> 0 & 0x7f;
         int x = entry >> 7 & 0x7ff;
         int y = entry >> 18 & 0x7ff;
         if (slot < 17) {
            actors[slot].paint(graphics);
         } else if (slot < 47) {
            drawEffect(graphics, slot - 17, x, y);
         }
      }
   }

   /**
    * Draws the options page of the pause menu: rows for sound (text 46) and vibration (47), valued
    * with text 44 or 45; arrows are drawn only on selected row 1 or 2.
    */
   public static void drawOptions(Graphics graphics, int width) {
      int selected = (menuState & 0xff) >> 0;
      int soundLabelWidth = TileMap.textWidth(0, 46);
      int vibrationLabelWidth = TileMap.textWidth(0, 47);
      int labelWidth = 0;
      if (soundLabelWidth > labelWidth) {
         labelWidth = soundLabelWidth;
      }
      if (vibrationLabelWidth > labelWidth) {
         labelWidth = vibrationLabelWidth;
      }
      int totalWidth = labelWidth + Math.max(TileMap.textWidth(0, 44), TileMap.textWidth(0, 45)) + TileMap.drawGlyph(null, '\u00B3', 0, 0, 0, -1) + 10 + 12;
      int left = TileMap.viewWidth - totalWidth >> 1;
      int rowHeight = 15;
      int y = TileMap.viewHeight - 6 - 40;
      y += 101;
      int rowY = y >> 1;
      rowY -= 10;
      int rows = menuRows;
      if (rows == 1) {
         rows++;
      }
      int boxHeight = 40 + 36 * rows;
      graphics.setColor(0);
      graphics.fillRect(TileMap.viewX + 3, TileMap.viewY + 3 + 98, width, boxHeight);
      TileMap.drawText(graphics, 46, left, rowY, 0, 0, 0, 0);
      int arrowX = TileMap.drawGlyph(selected == 1 ? graphics : null, '\u00B3', left + (labelWidth + 10), rowY, 0, -1);
      arrowX += 4;
      int valueEnd = TileMap.drawText(graphics, !MathUtil.isMuted() ? 44 : 45, arrowX, rowY, 65536, 0, 0, 0);
      valueEnd += 4;
      TileMap.drawGlyph(selected == 1 ? graphics : null, '\u00B1', valueEnd, rowY, 0, -1);
      int secondY = rowY + rowHeight;
      TileMap.drawText(graphics, 47, left, secondY, 0, 0, 0, 0);
      int secondArrowX = TileMap.drawGlyph(selected == 2 ? graphics : null, '\u00B3', left + (labelWidth + 10), secondY, 0, -1);
      secondArrowX += 4;
      int secondValueEnd = TileMap.drawText(graphics, (vibrationFlag & 1) != 0 ? 44 : 45, secondArrowX, secondY, 65536, 0, 0, 0);
      secondValueEnd += 4;
      TileMap.drawGlyph(selected == 2 ? graphics : null, '\u00B1', secondValueEnd, secondY, 0, -1);
   }

   /**
    * Draws the pause menu in regions, each repainted only after its menuRedraw bit is cleared:
    * frame, header, weapon, quick item, tabs, list, footer and message box.
    */
   public static void drawPauseMenu(Graphics graphics) {
      int highlighted = 0;
      int lineHeight = TileMap.lineHeight(0);
      // menuState: selected (8 bits) | last entry (8) | page count (4) | page (4) | open (0x8000000) | list mode (0x10000000)
      if ((menuState & 0x8000000) == 0) {
         int pages;
         // Tabs are the gameConfig labels from 123 up to the first negative one, at most six.
         for (pages = 0; pages < 6 && gameConfig[123 + pages] >= 0; pages++) {
         }
         menuState = 0x8000000 | pages << 16 | pages << 8;
      }
      int pageCount = (menuState & 0xf0000) >> 16;
      int page = (menuState & 0xf00000) >> 20;
      int lastEntry = (menuState & 0xff00) >> 8;
      int selected = (menuState & 0xff) >> 0;
      int left = TileMap.viewX + 3;
      int top = TileMap.viewY + 3;
      int width = TileMap.viewWidth - 6;
      int height = TileMap.viewHeight - 6;
      if ((menuRedraw & 4) == 0) {
         menuRedraw |= 4;
         graphics.setColor(0xFF0000);
         graphics.fillRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
         graphics.setColor(9043968);
         graphics.fillRect(left, top, width - 1, height - 1);
      }
      if ((menuRedraw & 8) == 0) {
         menuRedraw |= 8;
         graphics.setColor(0xFF0000);
         graphics.fillRect(left, top, width - 100, 98);
         graphics.setColor(9043968);
         graphics.fillRect(left, top, width - 100, 97);
      }
      top += 5;
      // The health frame blinks: the image shows on 15 of 16 frames and a coloured rectangle on
      // the 16th, green at full health, yellow above half and red otherwise. With maximum 10,
      // health 6 is yellow and 5 is red.
      if (TileMap.frameCounter % 16 != 0) {
         graphics.drawImage(hudImages[2].images[0], left, top, Graphics.TOP | Graphics.LEFT);
      }
      short health = TileMap.readShort(saveData, 2);
      int frameColor;
      if (health == player.maxHealth) {
         frameColor = 65280;
      } else if (health > player.maxHealth >> 1) {
         frameColor = 16776960;
      } else {
         frameColor = 0xFF0000;
      }
      if (TileMap.frameCounter % 16 == 0) {
         int frameWidth = hudImages[2].images[0].getWidth() - 3;
         int frameHeight = hudImages[2].images[0].getHeight() - 3;
         left++;
         top++;
         graphics.setColor(frameColor);
         graphics.drawRect(left, top, frameWidth, frameHeight);
         left--;
         top--;
      }
      int panelX = left - TileMap.viewX;
      int panelY = top - TileMap.viewY;
      if ((menuRedraw & 0x10) == 0) {
         menuRedraw |= 0x10;
         TileMap.drawText(graphics, 36, panelX + 77, panelY, 0, 0, 0, 0);
         TileMap.drawFrame(graphics, panelX + 84, panelY + 26, 98, saveData[5], -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
      }
      if ((menuRedraw & 0x20) == 0) {
         menuRedraw |= 0x20;
         // A quick item below 8 is shown as 15, none.
         if (saveData[25] < 8) {
            saveData[25] = 15;
         }
         TileMap.drawFrame(graphics, panelX + 84, panelY + 26 + 30, 98, saveData[25], -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
      }
      if ((menuRedraw & 0x40) == 0) {
         menuRedraw |= 0x40;
         int tabX = 3 + (width - 100);
         int tabY = 3;
         int tabHeight = lineHeight - 2;
         graphics.setColor(0xFF0000);
         graphics.fillRect(TileMap.viewX + tabX, TileMap.viewY + tabY, 100, 98);
         graphics.setColor(4210752);
         graphics.fillRect(TileMap.viewX + tabX + 1, TileMap.viewY + tabY, 99, 97);
         int tab = 0;
         while (tab < pageCount) {
            if (tab == page) {
               graphics.setColor(0xFF0000);
               graphics.fillRect(TileMap.viewX + tabX + 1, TileMap.viewY + tabY, 99, tabHeight + 1);
               if ((menuState & 0x10000000) == 0) {
                  TileMap.drawFrame(graphics, tabX + 4, tabY, 0, 0, -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
               }
            }
            TileMap.drawText(graphics, gameConfig[123 + tab], tabX + 28, tabY, 0, 0, 0, 0);
            tab++;
            tabY += tabHeight;
         }
      }
      int listX = TileMap.viewX + 3;
      if ((menuRedraw & 0x80) == 0) {
         menuRedraw |= 0x80;
         int rowY = TileMap.viewY + 3 + 98;
         int countX = TileMap.textWidth(0, 38) + 30 + 20;
         int first = (menuState & 0x10000000) != 0 ? menuScroll : 0;
         graphics.setColor(0);
         graphics.fillRect(listX, rowY, width, height - 98 - 40 - 14 + 36 + 4 - 1);
         if (first >= 15 - menuRows) {
            first = 15 - menuRows;
         }
         if (page == 0 || page == 1 || page == 2) {
            int shown = 0;
            int remaining = menuRows;
            // Entries 0 to 7 are weapons owned by bit in saveData[0] and shown on page 0; entries
            // 8 to 10 are items on pages 0 and 1 and entries 11 to 14 on page 2, owned when their
            // count saveData[10 + entry] is non-zero.
            for (int entry = first; entry < 15 && shown < menuRows; entry++) {
               int owned;
               if (entry < 8) {
                  if (page == 0) {
                     owned = (saveData[0] & 1 << entry) != 0 ? 1 : 0;
                  } else {
                     owned = 0;
                  }
               } else if (10 + entry >= 21) {
                  if (page == 2) {
                     owned = saveData[10 + entry] != 0 ? 1 : 0;
                  } else {
                     owned = 0;
                  }
               } else if (page != 0 && page != 1) {
                  owned = 0;
               } else {
                  owned = saveData[10 + entry] != 0 ? 1 : 0;
               }
               if (owned != 0) {
                  if (--remaining <= 0 && entry != selected && (menuState & 0x10000000) != 0) {
                     remaining++;
                  } else {
                     // The selected row is highlighted and gets up and down arrows when other
                     // owned entries exist above or below it.
                     if (entry == selected && (menuState & 0x10000000) != 0) {
                        remaining++;
                        highlighted = 1;
                        graphics.setColor(0xFF0000);
                        graphics.fillRect(listX, rowY, width, 36);
                        graphics.setColor(0xFF0000);
                        graphics.drawLine(listX, rowY, listX + width, rowY);
                        graphics.drawLine(listX, rowY + 36 - 1, listX + width, rowY + 36 - 1);
                        if (selected > findMenuEntry(selected, lastEntry, -1, page, 0)) {
                           TileMap.drawFrame(graphics, width - 7 - 10, rowY - TileMap.viewY, 0, 1, -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
                        }
                        if (selected < findMenuEntry(selected, lastEntry, 1, page, 0)) {
                           TileMap.drawFrame(graphics, width - 7 - 10, rowY + 20 - TileMap.viewY, 0, 2, -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
                        }
                     } else {
                        // Unselected rows alternate two greys by their y position.
                        graphics.setColor((rowY / 36 & 1) == 0 ? 3158064 : 4210752);
                        graphics.fillRect(listX, rowY, width, 36);
                     }
                     TileMap.drawFrame(graphics, listX + 4 - TileMap.viewX, rowY + 4 - TileMap.viewY, 98, entry, -1, true, 0, (byte[]) TileMap.loadBytes(imageIds[1]));
                     TileMap.drawText(graphics, 6 + entry, listX + 36 + 4 - TileMap.viewX, rowY - TileMap.viewY, 0, 0, 0, 0);
                     if (entry < 8) {
                        if (gameConfig[entry * 9 + 6] != -1) {
                           int textEnd = TileMap.drawText(graphics, 38, listX + width - countX - TileMap.viewX, rowY + lineHeight - 1 - TileMap.viewY, 65536, 0, 0, 0);
                           drawDigits(graphics, saveData[10 + entry], textEnd + TileMap.viewX + 3, rowY + 36 - lineHeight + 3);
                        }
                     } else {
                        if (entry < 7 && gameConfig[88 + entry * 5 + 1] >= 10) {
                           int textEnd = TileMap.drawText(graphics, 38, listX + width - countX - TileMap.viewX, rowY + 36 - lineHeight - 1 - TileMap.viewY, 65536, 0, 0, 0);
                           drawDigits(graphics, gameConfig[88 + entry * 5 + 2], textEnd + TileMap.viewX + 3, rowY + 36 - lineHeight + 3);
                        }
                        if (10 + entry < 21) {
                           int textEnd = TileMap.drawText(graphics, 37, listX + 4 + 36 - TileMap.viewX, rowY + lineHeight - 1 - TileMap.viewY, 65536, 0, 0, 0);
                           drawDigits(graphics, saveData[10 + entry], textEnd + TileMap.viewX + 3, rowY + 36 - lineHeight + 3);
                        }
                     }
                     rowY += 36;
                     shown++;
                  }
               }
            }
         }
         if (page == 0 || page == 1 || page == 2) {
            int barY = TileMap.viewY + 3 + 98 + menuRows * 36;
            int textWidth = width - 2;
            int barHeight = 40;
            graphics.setColor(0xFF0000);
            graphics.fillRect(listX, barY, width, barHeight);
            graphics.setColor(9043968);
            graphics.fillRect(listX, barY + 1, width, barHeight - 2);
            // The bottom bar shows text 21 + selected for the highlighted entry.
            if ((menuState & 0x10000000) != 0 && highlighted != 0) {
               TileMap.drawText(graphics, 21 + selected, listX + 1 - TileMap.viewX, barY - TileMap.viewY, 0, 0x1030000 | textWidth, 0, 0);
            }
         }
      }
      if (page == 3) {
         drawOptions(graphics, width);
      }
      int footerY = 141 + menuRows * 36;
      int footerWidth = width - 2;
      int footerHeight = height - (98 + menuRows * 36 + 40);
      if (footerHeight > 30) {
         footerHeight = 20;
         footerY = TileMap.viewHeight - footerHeight - 2;
      }
      if ((menuRedraw & 0x100) == 0) {
         menuRedraw |= 0x100;
         graphics.setColor(0);
         graphics.fillRect(listX, TileMap.viewY + footerY, width, footerHeight);
      }
      footerY += 3;
      TileMap.drawText(graphics, 48, listX + 1 - TileMap.viewX, footerY, 0, 0x1010000 | footerWidth, 0, 0);
      TileMap.drawText(graphics, 49, footerWidth - TileMap.textWidth(0, 49) - 1, footerY, 0, 0x1010000 | footerWidth, 0, 0);
      // Bit 1 shows text 41 and bit 2 text 42 in a box centred on the menu.
      if ((menuRedraw & 1) != 0 || (menuRedraw & 2) != 0) {
         int boxLeft = TileMap.viewX + 3;
         int boxTop = TileMap.viewY + 3;
         int message = (menuRedraw & 1) != 0 ? 41 : 42;
         int messageWidth = TileMap.textWidth(0, message);
         graphics.setColor(0xFF0000);
         graphics.fillRect(boxLeft + (width - (messageWidth + 16) >> 1), boxTop + (height - 32 >> 1), 16 + messageWidth, 32);
         graphics.setColor(9043968);
         graphics.fillRect(boxLeft + (width - (messageWidth + 16) >> 1) + 3, boxTop + (height - 32 >> 1) + 3, messageWidth + 16 - 6, 26);
         TileMap.drawText(graphics, message, boxLeft + (width - messageWidth >> 1) - TileMap.viewX, boxTop + 6 + (height - 32 >> 1) - TileMap.viewY, 0, 0, 0, 0);
      }
   }

   /**
    * Applies one pause menu input. repeat is true for held directions from updateGame, which move
    * between tabs or list entries and toggle options; otherwise confirm opens or uses an entry and
    * the menu keys go back.
    */
   public static void handlePauseInput(int key, boolean repeat) {
      if ((menuState & 0x8000000) == 0) {
         return;
      }
      int pageCount = (menuState & 0xf0000) >> 16;
      int page = (menuState & 0xf00000) >> 20;
      int lastEntry = (menuState & 0xff00) >> 8;
      int selected = (menuState & 0xff) >> 0;
      // Held input is accepted only after inputDelay has run out and then rearms it at 4 frames.
      if (repeat) {
         if (inputDelay <= 0) {
            if ((TileMap.action & 2) != 0) {
               if ((menuRedraw & 1) != 0 || (menuRedraw & 2) != 0) {
                  menuRedraw = 0;
               }
               // On the tab column up moves to the previous tab and stops at the first.
               if ((menuState & 0x10000000) == 0) {
                  menuRedraw &= ~0xc0;
                  page--;
                  menuState &= ~0xf00000;
                  if (page > 0) {
                     menuState |= page << 20;
                  }
               } else {
                  if (page == 3) {
                     if (selected > 1) {
                        selected--;
                     }
                  } else {
                     selected = findMenuEntry(selected, lastEntry, -1, page, 1);
                  }
                  menuState &= ~0xff;
                  menuState |= selected << 0;
                  menuRedraw &= ~0x80;
                  // Counting owned entries before the selection keeps it inside the visible rows:
                  // when fewer owned entries lie above it than menuScroll, the list scrolls up one
                  // row.
                  int ownedBefore = 0;
                  for (int entry = 0; entry < selected; entry++) {
                     int owned;
                     if (entry < 8) {
                        owned = (saveData[0] & 1 << entry) != 0 ? 1 : 0;
                     } else {
                        owned = saveData[10 + entry] != 0 ? 1 : 0;
                     }
                     if (owned != 0) {
                        ownedBefore++;
                     }
                  }
                  if (ownedBefore < menuScroll) {
                     menuScroll--;
                  }
                  if (menuScroll < 0) {
                     menuScroll = 0;
                  }
               }
               inputDelay = 4;
            } else if ((TileMap.action & 4) != 0) {
               if ((menuRedraw & 1) != 0 || (menuRedraw & 2) != 0) {
                  menuRedraw = 0;
               }
               if ((menuState & 0x10000000) == 0) {
                  menuRedraw &= ~0xc0;
                  page++;
                  menuState &= ~0xf00000;
                  // Down moves to the next tab and stops at the last.
                  if (page < pageCount) {
                     menuState |= page << 20;
                  } else {
                     menuState |= page - 1 << 20;
                  }
               } else {
                  menuRedraw &= ~0x80;
                  if (page == 3) {
                     if (selected < 2) {
                        selected++;
                     }
                  } else {
                     selected = findMenuEntry(selected, lastEntry, 1, page, 0);
                  }
                  menuState &= ~0xff;
                  menuState |= selected << 0;
                  int ownedBefore = 0;
                  for (int entry = 0; entry < selected; entry++) {
                     int owned;
                     if (entry < 8) {
                        owned = (saveData[0] & 1 << entry) != 0 ? 1 : 0;
                     } else {
                        owned = saveData[10 + entry] != 0 ? 1 : 0;
                     }
                     if (owned != 0) {
                        ownedBefore++;
                     }
                  }
                  // When the selection is below the last visible row the list scrolls down one
                  // row.
                  if (ownedBefore >= menuScroll + menuRows) {
                     menuScroll++;
                  }
               }
               inputDelay = 4;
            } else if ((TileMap.action & 0x18) != 0) {
               if (page == 3) {
                  menuRedraw = 0;
                  switch (selected) {
                     case 1:
                        if (!MathUtil.toggleMute()) {
                           requestTrack(TileMap.mapMusic, 6);
                        }
                        break;
                     case 2:
                        vibrationFlag ^= 1;
                        break;
                     default:
                        break;
                  }
               }
               inputDelay = 4;
            }
         }
      } else if ((TileMap.action & 1) != 0) {
         if ((menuRedraw & 1) == 0 && (menuRedraw & 2) == 0) {
            switch (page) {
               case 0:
                  // Confirm on a tab opens its list with the first owned entry selected;
                  // 0x10000f00 sets list mode and 15 as the last entry.
                  if ((menuState & 0x10000000) == 0) {
                     menuScroll = 0;
                     menuState &= ~0xffff;
                     menuState |= 0x10000f00;
                     int firstEntry = findMenuEntry(-1, 11, 1, page, 0);
                     if (firstEntry < 0) {
                        firstEntry = 0;
                     }
                     menuState &= ~0xff;
                     menuState |= firstEntry << 0;
                     menuRedraw &= ~0x80;
                     break;
                  }
                  // Choosing an owned weapon equips it and shows the success box; choosing an
                  // owned item sets it as the quick item. Anything else shows the failure box.
                  if (selected < 8) {
                     if ((saveData[0] & 1 << selected) != 0) {
                        player.stateFlags &= ~0x10;
                        player.aiState = 0;
                        saveData[5] = (byte) selected;
                        player.weapon = saveData[5];
                        menuRedraw |= 1;
                        menuRedraw &= ~0x10;
                        break;
                     }
                     menuRedraw |= 2;
                     break;
                  }
                  if (saveData[selected + 10] != 0) {
                     saveData[25] = (byte) selected;
                     menuRedraw |= 1;
                     menuRedraw &= ~0x20;
                     break;
                  }
                  menuRedraw |= 2;
                  break;
               case 1:
                  if ((menuState & 0x10000000) == 0) {
                     menuScroll = 0;
                     menuState &= ~0xffff;
                     menuState |= 0x10000f00;
                     int firstEntry = findMenuEntry(-1, 11, 1, page, 0);
                     if (firstEntry < 0) {
                        firstEntry = 0;
                     }
                     menuState &= ~0xff;
                     menuState |= firstEntry << 0;
                     menuRedraw &= ~0x80;
                     break;
                  }
                  menuRedraw |= 2;
                  // Item use: the stat byte of the item's gameConfig row is 2 for health or 10 to
                  // 17 for a count, and stats 12 and 14 also need weapons 2 and 4. Counts refill
                  // only from 0, adding the item amount; health heals maxHealth * gameConfig[100]
                  // / 99, capped at maximum: maximum 20 with factor 50 adds 10.
                  if (selected >= 8 && saveData[selected + 10] != 0) {
                     byte stat = gameConfig[(selected - 8) * 5 + 88 + 1];
                     if (stat == 12 && (saveData[0] & 4) == 0 || stat == 14 && (saveData[0] & 0x10) == 0) {
                        break;
                     }
                     int current = stat == 2 ? TileMap.readShort(saveData, 2) : saveData[stat];
                     int limit = 0;
                     if (stat >= 10 && stat < 18) {
                        limit = 1;
                     } else if (stat == 2) {
                        limit = player.maxHealth;
                     }
                     if (current < limit) {
                        if (stat >= 10 && stat < 18) {
                           limit = gameConfig[(selected - 8) * 5 + 88 + 2];
                           current += limit;
                        } else if (stat == 2) {
                           current += player.maxHealth * gameConfig[100] / 99;
                        }
                        if (current > limit) {
                           current = limit;
                        }
                        if (stat != 2) {
                           saveData[stat] = (byte) current;
                        } else {
                           TileMap.writeShort(saveData, stat, (short) current);
                        }
                        // The used item comes from saveData[selected + 10], the same byte the list
                        // shows as its count.
                        saveData[selected - 8 + 18]--;
                        gameFlags |= 2;
                        gameFlags |= 2;
                        menuRedraw &= ~2;
                        menuRedraw |= 1;
                     }
                  }
                  break;
               case 2:
                  if ((menuState & 0x10000000) == 0) {
                     menuScroll = 0;
                     menuState &= ~0xffff;
                     menuState |= 0x10000f00;
                     int firstEntry = findMenuEntry(-1, 11, 1, page, 0);
                     if (firstEntry < 0) {
                        firstEntry = 0;
                     }
                     menuState &= ~0xff;
                     menuState |= firstEntry << 0;
                     menuRedraw &= ~0x80;
                  }
                  break;
               case 3:
                  // The options page opens with row 1 selected and entry 2 as its last; confirming
                  // again leaves list mode.
                  if ((menuState & 0x10000000) == 0) {
                     menuScroll = 0;
                     menuState &= ~0xffff;
                     menuState |= 0x10000200;
                     int firstEntry = 1;
                     menuState &= ~0xff;
                     menuState |= firstEntry << 0;
                     menuRedraw &= ~0x80;
                     break;
                  }
                  menuScroll = 0;
                  menuState &= ~0xffff;
                  menuState &= 0xefffffff;
                  break;
               case 4:
                  startEvent(280);
                  break;
               case 5:
                  startEvent(278);
                  break;
               default:
                  break;
            }
         } else {
            // With a message box open, confirm closes it; after success the list state is reset as
            // well.
            if ((menuRedraw & 1) != 0) {
               menuState &= 0xefff0000;
               menuState |= pageCount << 8 | page << 0;
               menuRedraw &= ~0x80;
            }
            if ((menuRedraw & 1) != 0 || (menuRedraw & 2) != 0) {
               menuRedraw = 0;
            }
         }
      } else if (key == Canvas.KEY_NUM0 || key == -6) {
         menuRedraw = 0;
         if ((menuState & 0x10000000) != 0) {
            menuState &= 0xefff0000;
            menuState |= pageCount << 8 | page << 0;
            menuRedraw &= ~0x80;
         } else {
            gameState = 1;
            checkMapClear();
         }
      }
   }

   /**
    * Steps from start by step until an entry owned and shown on page is found, and returns it, or
    * start when the walk leaves the range without finding one. With stopAtStart set, passing below
    * 0 leaves list mode and returns 0. From -1 stepping up it returns the first owned entry.
    */
   public static int findMenuEntry(int start, int last, int step, int page, int stopAtStart) {
      int entry = start;
      int owned;
      do {
         owned = 0;
         entry = step < 0 ? entry - 1 : entry + 1;
         if (stopAtStart > 0 && entry < 0) {
            menuState &= 0xefffffff;
            return 0;
         }
         if (entry < 8) {
            if (page == 0) {
               owned = (saveData[0] & 1 << entry) != 0 ? 1 : 0;
            }
         } else if (10 + entry < 25) {
            if (10 + entry >= 21) {
               if (page == 2) {
                  owned = saveData[10 + entry] != 0 ? 1 : 0;
               }
            } else if (page == 0 || page == 1) {
               owned = saveData[10 + entry] != 0 ? 1 : 0;
            }
         }
      } while (owned == 0 && entry <= last && entry >= 0);
      if (owned != 0) {
         return entry;
      }
      return start;
   }

   /**
    * Freezes or unfreezes every active creature. A player freeze is recorded in 0x20 only when
    * this call set it, so unfreezing leaves a player freeze made elsewhere in place. A duration of
    * 0 does nothing.
    */
   public static void setFreeze(boolean on, int duration, boolean includePlayer) {
      if (on) {
         if (duration == 0) {
            return;
         }
         freezeTimer = duration;
         gameFlags |= 0x10;
         if (includePlayer && (player.stateFlags & 2) == 0) {
            gameFlags |= 0x20;
            player.stateFlags |= 2;
         }
      } else {
         if ((gameFlags & 0x20) != 0) {
            player.stateFlags &= ~2;
         }
         gameFlags &= ~0x30;
      }
      for (int i = 0; i < 16; i++) {
         Actor2 creature = (Actor2) actors[1 + i];
         if ((creature.stateFlags & 8) != 0) {
            if (on) {
               creature.stateFlags |= 2;
            } else {
               creature.stateFlags &= ~2;
            }
         }
      }
   }

   /**
    * Picks a random horizontal offset and moves the vertical one against it; paintGame resets both
    * after the frame.
    */
   public static void shakeScreen() {
      shakeX = TileMap.randomRange(-1, 1);
      shakeY -= shakeX;
   }

   /**
    * Puts the first inactive creature slot to use and returns its actor index 1 to 16, or -1 when
    * none is free. Kind 1 mode 0 spawns the given type; mode 1 spawns the type from enemy byte 8
    * only if its sprite is loaded, with no spawn row.
    */
   public static int spawnActor(int x, int y, int kind, int type, int index, int link, int mode) {
      int i = 0;
      while (i < 16) {
         Actor2 creature = (Actor2) actors[1 + i];
         if ((creature.stateFlags & 8) != 0) {
            i++;
            continue;
         }
         switch (kind) {
            case 1:
               if (mode == 0) {
                  creature.setupType(x, y, type, index);
                  break;
               }
               if (mode == 1) {
                  byte linked = enemyData[type * 17 + 8];
                  if (linked == -1) {
                     return -1;
                  }
                  int linkedIndex = linked & 0xff;
                  int sprite = enemyData[linkedIndex * 17 + 0] & 0xff;
                  int loaded = -1;
                  for (int s = 0; s < loadedSprites.length; s++) {
                     if (loadedSprites[s] == sprite) {
                        loaded = s;
                        break;
                     }
                  }
                  if (loaded == -1) {
                     return -1;
                  }
                  creature.setupType(x, y, kind, linkedIndex);
                  creature.stateFlags |= 0x200;
                  creature.packedSpawn = link;
                  creature.slotIndex = -1;
               }
               break;
            case 6:
               creature.spawn(kind, x, y, index, type, 0);
               break;
            case 10:
            case 11:
               creature.spawn(kind, x, y, link, type, index);
               break;
            default:
               break;
         }
         return 1 + i;
      }
      return -1;
   }

   public static boolean hasFreeActor() {
      for (int i = 0; i < 16; i++) {
         if ((((Actor2) actors[1 + i]).stateFlags & 8) == 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Counts creatures with both state bits 0x200 and 8 set.
    */
   public static int countFlaggedActors() {
      int count = 0;
      for (int i = 0; i < 16; i++) {
         if ((((Actor2) actors[1 + i]).stateFlags & 0x208) == 520) {
            count++;
         }
      }
      return count;
   }

   /**
    * Rule kind 6 for the current map: -2 selects state 9, any other value except -1 selects state
    * 10, and -1 leaves the state as it is.
    */
   public static void checkMapClear() {
      int rule = findRule(6, getMapId(6));
      if (rule == -2) {
         gameState = 9;
      } else if (rule != -1) {
         gameState = 10;
      }
   }

   /**
    * Starts a dialog event: everything is frozen without time limit and the dialog bit is set.
    */
   public static void startEvent(int event) {
      portraitState = -1;
      tradeResult = 0;
      setFreeze(true, -1, true);
      player.stateFlags &= ~16;
      gameFlags |= 0x80;
      TileMap.startDialog(event, -1, TileMap.viewWidth, 0, 0, 0);
   }

   /**
    * Closes an event: unfreezes, schedules a clear, delays input 16 frames and frees portraits.
    * Dialog 291 reloads the save slot, and a trade that set 0x10000 quits to screen 2.
    */
   public static void endEvent(boolean recheck) {
      setFreeze(false, 0, false);
      if (recheck) {
         checkMapClear();
      }
      if (TileMap.dialogId == 291) {
         gameState = 5;
      } else if ((gameFlags & 0x10000) != 0) {
         weatherFlags = 0;
         gameState = 8;
         gameFlags &= ~0x10000;
      }
      gameFlags &= ~0x80;
      gameFlags |= 0x400;
      inputDelay = 16;
      freePortraits();
      // The story advances by dialog id only when no trade left 0x400000 set.
      if ((gameFlags & 0x400000) == 0) {
         advanceStory(0, TileMap.dialogId);
         hideBlockedActors();
      }
      gameFlags &= ~0x200000;
      if (gameState == 11) {
         menuRedraw = 0;
      }
   }

   public static void firePendingEvent() {
      if (pendingEvent != -1) {
         triggerEvent(pendingEvent);
         pendingEvent = -1;
      }
   }

   /**
    * Once-only events, marked in levelData, are shown the first time and their seen bit set; later
    * calls show nothing.
    */
   public static void triggerEvent(int event) {
      int show = 1;
      if (isEventOnce(event)) {
         if (TileMap.testBit(saveData, event - 262, 0, 1, eventBitsOffset)) {
            show = 0;
         } else {
            TileMap.setBit(saveData, event - 262, 0, 1, eventBitsOffset);
         }
      }
      if (show != 0) {
         startEvent(event);
      }
   }

   /**
    * Preloads the portraits named in the dialog text and prepares trade values for trade dialogs
    * 272 to 284.
    */
   public static void prepareDialog() {
      if (TileMap.dialogText == null) {
         return;
      }
      for (int i = 0; i < portraits.length; i++) {
         portraits[i] = null;
      }
      // '@' followed by a letter names the speaker portrait to preload
      for (int i = 0; i < TileMap.dialogText.length; i++) {
         if (TileMap.dialogText[i] == '@') {
            // The speaker letter is folded to lower case and counted from a, so "@C" gives 2;
            // letters n and z are skipped.
            int speaker = (TileMap.dialogText[++i] | 0x20) - 97;
            if (speaker != 13 && speaker != 25 && speaker < portraits.length && portraits[speaker] == null) {
               if (portraitTable[speaker] != -1) {
                  portraits[speaker] = MathUtil.loadImage(portraitTable[speaker] & 0xff, 0);
               } else {
                  portraits[speaker] = null;
               }
            }
         }
      }
      if (TileMap.dialogId >= 272 && TileMap.dialogId < 285) {
         int base = (TileMap.dialogId - 272) * 16;
         int tradeKind = tradeTable[0 + base] & 0xff;
         int target = tradeTable[2 + base] & 0xff;
         byte multiplierIndex = tradeTable[7 + base];
         int price = tradeTable[5 + base] & 0xff;
         int value = tradeTable[3 + base] & 0xff;
         int multiplier;
         // The displayed price is price times the multiplier byte, or the plain price when the
         // multiplier index is -1: price 10 with a multiplier byte of 3 shows 30.
         if (multiplierIndex == -1) {
            multiplier = 1;
         } else {
            multiplier = saveData[multiplierIndex] & 0xff;
         }
         TileMap.setTextParam(0, 0, price * multiplier, null, 0, 0);
         if (tradeKind == 3) {
            saveData[target] = (byte) value;
            refreshItemFlags();
         }
         saveData[9] = 0;
      }
   }

   /**
    * Slides the speaker portrait in above the dialog box. A new speaker restarts the slide at the
    * image width, then each frame takes 20 pixels off: a 100-pixel portrait arrives in 5 frames.
    * Speakers 8 and up are centred, 1 to 7 mirrored on the right, 0 revealed on the left by
    * cropping.
    */
   public static void drawPortrait(Graphics graphics) {
      if (TileMap.speaker < 0) {
         return;
      }
      int sourceX = 0;
      if (TileMap.lastSpeaker != -1 && TileMap.lastSpeaker != TileMap.speaker || portraitState == -1) {
         portraitState = 1;
         if (TileMap.speaker >= 0 && TileMap.speaker < portraits.length && portraits[TileMap.speaker] != null) {
            portraitSlide = portraits[TileMap.speaker].images[0].getWidth();
         } else {
            portraitSlide = 0;
         }
      } else {
         portraitSlide -= 20;
         if (portraitSlide < 0) {
            portraitSlide = 0;
         }
      }
      int bottom = TileMap.viewHeight - TileMap.dialogHeight;
      if (TileMap.speaker < portraits.length && portraits[TileMap.speaker] != null) {
         int height = portraits[TileMap.speaker].images[0].getHeight();
         int width = portraits[TileMap.speaker].images[0].getWidth();
         int transform;
         int regionWidth;
         if (TileMap.speaker >= 8) {
            portraitX = TileMap.viewWidth - width >> 1;
            transform = Sprite.TRANS_NONE;
            regionWidth = width;
         } else if (TileMap.speaker >= 1) {
            transform = Sprite.TRANS_MIRROR;
            regionWidth = width;
            portraitX = TileMap.viewWidth - width + portraitSlide;
         } else {
            portraitX = 0;
            transform = Sprite.TRANS_NONE;
            sourceX = portraitSlide - 1;
            if (sourceX < 0) {
               sourceX = 0;
            }
            regionWidth = width - portraitSlide;
         }
         graphics.drawRegion(portraits[TileMap.speaker].images[0], sourceX, 0, regionWidth, height, transform, TileMap.viewX + portraitX, TileMap.viewY + bottom - height, Graphics.TOP | Graphics.LEFT);
      } else {
         // Speakers without a portrait get the hint bar instead.
         drawHintBar(graphics, bottom);
      }
      if (TileMap.speaker >= 0 && TileMap.speaker < portraits.length && (gameFlags & 0x2000) == 0) {
         if (TileMap.speaker == 7) {
            gameFlags |= 0x2000;
         } else if (TileMap.speaker == 6) {
            gameFlags |= 0x2000;
         }
      }
   }

   /**
    * Draws the hint text of the current speaker in a bar above the dialog box.
    */
   public static void drawHintBar(Graphics graphics, int bottom) {
      if (hintOffsets != null && TileMap.speaker < hintOffsets.length) {
         TileMap.useText(hintText, hintOffsets);
         int barHeight = TileMap.lineHeight(0) - 2 + 3;
         int top = bottom - barHeight;
         graphics.setColor(4737080);
         graphics.fillRect(TileMap.viewX, TileMap.viewY + top, TileMap.viewWidth, barHeight);
         graphics.setColor(6897408);
         graphics.drawRect(TileMap.viewX, TileMap.viewY + top, TileMap.viewWidth - 1, barHeight);
         TileMap.drawText(graphics, TileMap.speaker, 2, top + 2, 0, 0, 0, 0);
         TileMap.useText(gameText, gameTextOffsets);
      }
   }

   public static void freePortraits() {
      if (portraits != null) {
         for (int i = 0; i < portraits.length; i++) {
            MathUtil.disposeImage(portraits[i]);
            portraits[i] = null;
         }
      }
   }

   /**
    * Applies one answer of a trade dialog. The record holds kind, the cost byte index, target
    * index, source index, maximum count, price, expected score, multiplier index, then an accept
    * and a decline score per step. The scores add up in tradeResult; the last step succeeds only
    * with enough funds, the target below its maximum and the expected score.
    */
   public static void applyTrade(int dialog, int step, int steps, boolean accepted) {
      gameFlags |= 0x400000;
      int base = (dialog - 272) * 16;
      byte kind = tradeTable[0 + base];
      byte costIndex = tradeTable[1 + base];
      byte owned = saveData[costIndex];
      byte targetIndex = tradeTable[2 + base];
      byte current = saveData[targetIndex];
      byte sourceIndex = tradeTable[3 + base];
      int maxCount = tradeTable[4 + base] & 0xff;
      int price = tradeTable[5 + base] & 0xff;
      byte expected = tradeTable[6 + base];
      byte multiplierIndex = tradeTable[7 + (TileMap.dialogId - 272) * 16];
      byte multiplier;
      if (multiplierIndex == -1) {
         multiplier = 1;
      } else {
         multiplier = saveData[multiplierIndex];
      }
      int scoreOffset = (step - 1) * 2 + base;
      if (accepted) {
         tradeResult += tradeTable[8 + scoreOffset];
      } else {
         tradeResult += tradeTable[9 + scoreOffset];
      }
      if (step >= steps) {
         int success;
         if (owned >= price * multiplier && current < maxCount && tradeResult == expected) {
            success = 1;
            // Kinds 0 and 1 pay the price and either raise the target count or copy the source
            // byte into it.
            if (kind == 1 || kind == 0) {
               saveData[costIndex] -= price * multiplier;
               if (sourceIndex == -1) {
                  saveData[targetIndex]++;
               } else {
                  saveData[targetIndex] = saveData[sourceIndex];
               }
            }
            gameFlags &= ~0x400000;
         } else {
            success = 0;
         }
         tradeEnd: {
            // For kinds 0 and 5 the score picks the ending: 0 only marks quitting, 1 marks
            // quitting and saves, 3 saves, and any other value just ends the event; except for
            // score 0, play then queues event 278 (for the last case only with kind 0).
            if (kind == 0 || kind == 5) {
               switch (tradeResult) {
                  case 0:
                     gameFlags |= 0x10000;
                     break tradeEnd;
                  case 1:
                     gameFlags |= 0x10000;
                     break;
                  case 3:
                     break;
                  default:
                     endEvent(false);
                     gameFlags &= ~0x400080;
                     if (kind == 0 && (gameState == 1 || gameState == 10)) {
                        eventDelay = 0;
                        pendingEvent = 278;
                     }
                     break tradeEnd;
               }
               saveGame();
               gameFlags &= ~0x400080;
               endEvent(false);
               if (gameState == 1 || gameState == 10) {
                  eventDelay = 0;
                  pendingEvent = 278;
               }
            }
         }
         // tradeStatus 3 reports success, 4 failure and 2 more steps to come.
         if (success != 0) {
            TileMap.tradeStatus = 3;
         } else {
            TileMap.tradeStatus = 4;
         }
         player.updateMaxHealth();
         refreshItemFlags();
      } else {
         TileMap.tradeStatus = 2;
      }
   }

   /**
    * Sets the owned bit of each entry 0 to 7 whose count is non-zero; bits are never cleared here.
    */
   public static void refreshItemFlags() {
      for (int i = 0; i < 8; i++) {
         if (saveData[i + 10] != 0) {
            saveData[0] |= 1 << i;
         }
      }
   }

   /**
    * Kinds 5 and 6 use the given value; every other kind uses byte 4 of the current weapon's row.
    */
   public static int weaponDamage(int value, int kind) {
      int damage;
      if (kind != 6 && kind != 5) {
         damage = gameConfig[player.weapon * 9 + 4];
      } else {
         damage = value;
      }
      return damage;
   }

   /**
    * Only a creature with extra flag 0x80000 and a negative delta is recorded: its defeat bit is
    * set, chests open and the story, rules and actors are updated. Calls with a null creature
    * change nothing.
    */
   public static void recordKill(int delta, Actor2 creature) {
      if (creature != null && delta < 0 && (creature.extraFlags & 0x80000) != 0) {
         TileMap.setBit(saveData, creature.saveBit, 0, 1, enemyBitsOffset);
         saveData[4]++;
         gameFlags |= 0x1000;
         openAllChests();
         advanceStory(1, creature.typeIndex);
         refreshSpawnRules();
         hideBlockedActors();
      }
   }

   /**
    * Makes every creature with extra flag 0x10 act at once by maxing its timer.
    */
   public static void killFlaggedEnemies() {
      for (int i = 0; i < 16; i++) {
         Actor2 creature = (Actor2) actors[1 + i];
         if ((creature.extraFlags & 0x10) != 0) {
            creature.timer = Integer.MAX_VALUE;
            creature.beginAction();
         }
      }
   }

   /**
    * Opens every chest tile on the map: collision 0x0E (type 3, low bits 2) becomes 0x10 (type 4,
    * low bits 0) and the tile graphic becomes 44.
    */
   public static void openAllChests() {
      for (int i = 0; i < TileMap.collision.length; i++) {
         int tile = TileMap.collision[i] & 0xff;
         if ((tile & 3) == 2) {
            int type = tile >> 2;
            TileMap.collision[i] = (byte) (type + 1 << 2 | 0);
            int row = i / TileMap.metrics[1];
            int col = i - row * TileMap.metrics[1];
            int tileId;
            switch (type) {
               case 3:
                  tileId = 44;
                  break;
               case 27:
                  tileId = 44;
                  break;
               default:
                  tileId = 44;
                  break;
            }
            MathUtil.setTile(TileMap.sheets[0], col, row, tileId, 0, true);
         }
      }
   }

   /**
    * Deactivates creatures whose rule is -2, using the same type-to-kind mapping as
    * refreshSpawnRules; creatures with flag 0x80000 stay.
    */
   public static void hideBlockedActors() {
      for (int i = 0; i < 16; i++) {
         Actor2 creature = (Actor2) actors[1 + i];
         int ruleType = creature.type;
         if (ruleType == 1) {
            ruleType = 1;
         }
         if (ruleType == 2) {
            ruleType = 5;
         }
         if (ruleType == 3) {
            ruleType = 2;
         }
         switch (findRule(ruleType, creature.typeIndex)) {
            case -2:
               if ((creature.flags & 0x80000) == 0) {
                  creature.stateFlags &= ~8;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Scans the 77 story steps for rows matching trigger and id. The row of the current step moves
    * the story by its change and stops; other matching rows with a change of zero or less move it
    * forward by the negated change, so -2 adds 2.
    */
   public static void advanceStory(int trigger, int id) {
      for (int step = 0; step < 77; step++) {
         int base = step * 8;
         short kind = storyTable[base];
         if (storyTable[base + 1] == id && kind == trigger) {
            short advance = storyTable[base + 2];
            if (saveData[8] == step) {
               saveData[8] += advance;
               saveData[4]++;
               gameFlags |= 0x80000;
               return;
            }
            if (advance <= 0) {
               saveData[8] -= advance;
               gameFlags |= 0x80000;
            }
         }
      }
   }

   /**
    * Returns the result of the first column matching kind and id for the current story step, or -1
    * when no column matches: column 5 at step 3 reads ruleTable[5 + 5 * 129].
    */
   public static int findRule(int type, int id) {
      short result = -1;
      for (int i = 0; i < 129; i++) {
         short kind = ruleTable[i];
         if (ruleTable[i + 129] == id && kind == type) {
            result = ruleTable[i + (2 + saveData[8]) * 129];
            break;
         }
      }
      return result;
   }

   /**
    * Uses the quick item when its stat has run out (value 0 or less): counts refill when heal is
    * false and health heals when heal is true. A kind-6 effect actor plays at the player, and the
    * popup shows how many remain; an emptied item clears the quick slot.
    */
   public static void useQuickItem(boolean heal) {
      if (saveData[25] == 15) {
         return;
      }
      if (saveData[25] >= 8 && saveData[25] <= 11) {
         int item = saveData[25] - 8;
         byte stat = gameConfig[item * 5 + 88 + 1];
         if (stat == 12 && (saveData[0] & 4) == 0 || stat == 14 && (saveData[0] & 0x10) == 0) {
            return;
         }
         int current = stat == 2 ? TileMap.readShort(saveData, 2) : saveData[stat];
         int limit = 0;
         if (stat >= 10 && stat < 18) {
            limit = gameConfig[(stat - 10) * 9 + 6];
         } else if (stat == 2) {
            limit = player.maxHealth;
         }
         if (current <= 0) {
            int value;
            if (stat >= 10 && stat < 18 && !heal) {
               value = current + gameConfig[item * 5 + 88 + 2];
            } else {
               if (stat != 2 || !heal) {
                  return;
               }
               value = current + player.maxHealth * gameConfig[100] / 99;
            }
            if (value > limit) {
               value = limit;
            }
            if (stat != 2) {
               saveData[stat] = (byte) value;
            } else {
               TileMap.writeShort(saveData, stat, (short) value);
            }
            saveData[item + 18]--;
            gameFlags |= 2;
            int actorIndex = spawnActor(player.x, player.y, 6, item, 1028, 0, 0);
            if (actorIndex != -1) {
               setFreeze(true, -1, true);
               ((Actor2) actors[actorIndex]).die();
            }
            if (saveData[item + 18] <= 0) {
               saveData[25] = 15;
            }
            if (saveData[25] != 15) {
               itemPopupValue = saveData[saveData[25] - 8 + 18];
            } else {
               itemPopupValue = 0;
            }
         }
      }
   }

   /**
    * Sets the orientation for facing and restarts the animation only when it differs from the
    * current one.
    */
   public static void setActorAnim(Actor actor, int anim, int facing) {
      actor.setOrientation((byte) (1 << facing), (byte) animTable[facing]);
      if (Actor.getAnimation(actor) != anim) {
         actor.setAnimation(anim);
      }
   }

   /**
    * Seeds the particle records for the weather bits. Bit 4 spreads 32 streaks over the view with
    * x steps 2 to 3 and y steps 20 to 24, streak length scaled by a random 80 to 200 over 256: 128
    * with step 22 gives 11. Bit 0x80 places 16 particles around the player at random frame phases.
    */
   public static void initParticles(int flags) {
      if ((flags & 4) != 0) {
         for (int a = 0; a < 224; a += 7) {
            particles[a + 0] = TileMap.randomRange(0, TileMap.viewWidth) + TileMap.viewX;
            particles[a + 1] = TileMap.randomRange(0, TileMap.viewHeight) + TileMap.viewY;
            int velX = TileMap.randomRange(2, 3);
            particles[a + 2] = velX;
            int velY = TileMap.randomRange(20, 24);
            particles[a + 3] = velY;
            int length = TileMap.randomRange(80, 200);
            particles[a + 4] = length * velX >> 8;
            particles[a + 5] = length * velY >> 8;
            particles[a + 6] = 24;
         }
      }
      if ((flags & 0x80) != 0) {
         for (int a = 0; a < 112; a += 7) {
            respawnParticle(a);
            particles[a + 6] = TileMap.randomRange(0, 27);
         }
      }
   }

   /**
    * Places a particle 160 to 230 pixels (8.8) from the player in a random direction and gives it
    * a velocity back toward the player: an offset of 40960 with factor 1 moves 160 units, 0.625
    * pixels, per frame.
    */
   public static void respawnParticle(int a) {
      if (player == null) {
         return;
      }
      int distance = TileMap.randomRange(40960, 58880);
      int angle = TileMap.randomRange(0, 256);
      int offsetX = MathUtil.cosScaled(distance, angle);
      int offsetY = MathUtil.sinScaled(distance, angle);
      particles[a + 0] = player.x + offsetX;
      particles[a + 1] = player.y + offsetY;
      particles[a + 2] = -(offsetX * TileMap.randomRange(0, 2) >> 8);
      particles[a + 3] = -(offsetY * TileMap.randomRange(0, 2) >> 8);
   }

   /**
    * Draws and advances the active weather effects and applies their side effects: vibration,
    * shake and flash.
    */
   public static void drawWeather(Graphics graphics, int extraFlags) {
      weatherFlags |= extraFlags;
      if ((weatherFlags & 0) == 0 && weatherFlags >= 0) {
         // Sprite particles use 72-pixel frames stacked vertically, the frame being the counter
         // divided by 3, and respawn after the counter passes 27.
         if ((weatherFlags & 0x80) != 0) {
            for (int a = 0; a < 112; a += 7) {
               particles[a + 6]++;
               int x = TileMap.viewX + (TileMap.projectX(0, particles[a + 0]) >> 8);
               int y = TileMap.viewY + (TileMap.projectY(0, particles[a + 1]) >> 8);
               graphics.drawRegion(weatherImage.images[0], 0, particles[a + 6] / 3 * 72, 72, 72, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
               if (particles[a + 6] > 27) {
                  respawnParticle(a);
                  particles[a + 6] = 0;
               }
               particles[a + 0] += particles[a + 2];
               particles[a + 1] += particles[a + 3];
            }
         } else if ((weatherFlags & 2) != 0) {
            // The weather image is tiled in 96-pixel cells aligned to the scroll: scroll 250 gives
            // a cell start of 192 and an offset of 58.
            int scrollX = TileMap.metrics[10];
            int scrollY = TileMap.metrics[11];
            int tileX = scrollX / 96 * 96;
            int tileY = scrollY / 96 * 96;
            int offsetX = scrollX - tileX;
            int offsetY = scrollY - tileY;
            TileMap.tileImage(graphics, TileMap.viewX - offsetX, TileMap.viewY - offsetY, TileMap.viewWidth + offsetX, TileMap.viewHeight + offsetY, weatherImage, 0, 96, 96);
         } else if ((weatherFlags & 4) != 0) {
            graphics.setColor(12303291);
            for (int a = 0; a < 224; a += 7) {
               int x = particles[a + 0];
               int y = particles[a + 1];
               particles[a + 6]--;
               int endX;
               int endY;
               if (particles[a + 6] > 0) {
                  endX = x + particles[a + 4];
                  endY = y + particles[a + 5];
               } else {
                  endX = x;
                  endY = y;
               }
               graphics.drawLine(x, y, endX, endY);
               particles[a + 0] += particles[a + 2];
               particles[a + 1] += particles[a + 3];
               // A streak restarts at a random point once it leaves the view or has no length
               // left.
               if (particles[a + 0] > TileMap.viewWidth - TileMap.viewX || x == endX || particles[a + 1] > TileMap.viewHeight - TileMap.viewY) {
                  particles[a + 6] = 24;
                  particles[a + 0] = TileMap.randomRange(0, TileMap.viewWidth) + TileMap.viewX;
                  particles[a + 1] = TileMap.randomRange(0, TileMap.viewHeight) + TileMap.viewY;
               }
            }
         }
         if ((weatherFlags & 8) != 0 && TileMap.randomRange(0, 2) == 0) {
            for (int i = 0; i < TileMap.randomRange(0, 6); i++) {
               int x = TileMap.randomRange(0, TileMap.viewWidth) + TileMap.viewX;
               int y = TileMap.randomRange(0, TileMap.viewHeight) + TileMap.viewY;
               int midX = x + TileMap.randomRange(-1, 12);
               int midY = y + TileMap.randomRange(-12, 12);
               int endX = midX - TileMap.randomRange(-1, 12);
               int endY = midY - TileMap.randomRange(-12, 12);
               graphics.setColor(12303291);
               graphics.drawLine(x, y, midX, midY);
               graphics.drawLine(midX, midY, endX, endY);
            }
         }
         // Vibrates once every 16 frames, and only while vibrationFlag bit 0 is set.
         if ((weatherFlags & 0x20) != 0 && (vibrationFlag & 1) != 0 && TileMap.frameCounter % 16 == 0) {
            Host.display.vibrate(1000);
         }
         if ((weatherFlags & 0x10) != 0) {
            shakeScreen();
         }
         // A flash is requested when both random draws return 0.
         if ((weatherFlags & 0x100) != 0 && TileMap.randomRange(0, 1) + TileMap.randomRange(0, 2) == 0) {
            gameFlags |= 0x1000000;
         }
      }
   }

   /**
    * Starting health for a value of saveData[1]; 0 gives 3.
    */
   public static int baseHealth(int level) {
      return level + 3;
   }

   /**
    * Reads the counts from levelData and lays out one save slot: 33 fixed bytes, then bit arrays
    * for header bits, events, enemies, 3 two-bit pairs and maps, and 65 chest bits. Each array is
    * rounded up to whole bytes, so 65 chest bits take 9 bytes.
    */
   public static void loadSaveSystem() {
      DataBlob data = MathUtil.loadData(31);
      if (data != null) {
         levelData = MathUtil.readBytes(data, MathUtil.dataSize(data));
         data.bytes = null;
         MathUtil.setBitBuffer(levelData);
         mapCount = MathUtil.readBits(8);
         eventCount = MathUtil.readBits(8);
         headerBitCount = MathUtil.readBits(16);
         enemyCount = MathUtil.readBits(16);
         pairCount = 3;
         chestCount = 65;
      }
      saveSize = 33 + (1 * headerBitCount + 7 >> 3);
      eventBitsOffset = saveSize;
      saveSize += 1 * eventCount + 7 >> 3;
      enemyBitsOffset = saveSize;
      saveSize += 1 * enemyCount + 7 >> 3;
      pairBitsOffset = saveSize;
      saveSize += 2 * pairCount + 7 >> 3;
      mapBitsOffset = saveSize;
      saveSize += 1 * mapCount + 7 >> 3;
      chestBitsOffset = saveSize;
      saveSize += 1 * chestCount + 7 >> 3;
      // The record is an 8-byte header (three magic bytes, the vibration flag and a 32-bit sum),
      // followed by three slots of saveSize bytes each. Slot n starts at byte 8 + n * saveSize.
      saveTotalSize = 3 * saveSize;
      saveBuffer = new byte[saveTotalSize + 8];
      saveData = new byte[saveSize];
      resetSave(0, 0);
      loadSaveBuffer();
      // A record that fails the header check gets vibration enabled by default.
      if (!checkSaveHeader()) {
         vibrationFlag = 1;
      }
      readWapLink(Host.midlet);
   }

   public static void freeSaveSystem() {
      levelData = null;
      saveData = null;
      saveBuffer = null;
   }

   public static boolean checkSaveHeader() {
      MathUtil.setBitBuffer(saveBuffer);
      MathUtil.bitPos = 0;
      byte magic1 = (byte) MathUtil.readBits(8);
      byte magic2 = (byte) MathUtil.readBits(8);
      byte magic3 = (byte) MathUtil.readBits(8);
      // vibrationFlag is taken from byte 3 even when the magic or the sum turns out wrong.
      // loadSaveSystem then overrides it with 1.
      vibrationFlag = (byte) MathUtil.readBits(8);
      int stored = (MathUtil.readBits(16) << 16) + MathUtil.readBits(16);
      // The header is valid only with the three magic bytes and a stored sum equal to the sum of
      // all three slots.
      if (magic1 == 1 && magic2 == 22 && magic3 == -127) {
         return checksum(8, saveTotalSize) == stored;
      }
      return false;
   }

   /**
    * Mode 0 copies slot bytes into saveData and mode 1 copies saveData into the slot; other modes
    * do nothing. Slot 2 with 60-byte slots starts at byte 128, bit 1024.
    */
   public static void saveRecord(int slot, int mode) {
      MathUtil.setBitBuffer(saveBuffer);
      MathUtil.bitPos = 8 + slot * saveSize << 3;
      if (mode == 0) {
         for (int i = 0; i < saveSize; i++) {
            saveData[i] = (byte) MathUtil.readBits(8);
         }
      } else if (mode == 1) {
         for (int i = 0; i < saveSize; i++) {
            MathUtil.writeBits(saveData[i] & 0xff, 8);
         }
      }
   }

   public static void loadSaveBuffer() {
      MathUtil.loadRecord(saveBuffer);
   }

   /**
    * Reads bits from a slot straight in saveBuffer, without touching saveData.
    */
   public static int readSaveBits(int slot, int offset, int bits) {
      MathUtil.setBitBuffer(saveBuffer);
      MathUtil.bitPos = 8 + slot * saveSize + offset << 3;
      return MathUtil.readBits(bits);
   }

   public static void writeSaveBits(int slot, int offset, int value, int bits) {
      MathUtil.setBitBuffer(saveBuffer);
      MathUtil.bitPos = 8 + slot * saveSize + offset << 3;
      MathUtil.writeBits(value, bits);
   }

   /**
    * Writes the magic bytes, vibration flag and checksum, then stores the whole buffer.
    */
   public static void writeSaveHeader() {
      MathUtil.setBitBuffer(saveBuffer);
      MathUtil.bitPos = 0;
      MathUtil.writeBits(1, 8);
      MathUtil.writeBits(22, 8);
      MathUtil.writeBits(-127, 8);
      MathUtil.writeBits(vibrationFlag, 8);
      int sum = checksum(8, saveTotalSize);
      MathUtil.writeBits(sum >> 16, 16);
      MathUtil.writeBits(sum & 0xffff, 16);
      MathUtil.storeRecord(saveBuffer);
   }

   /**
    * Refreshes saveBuffer through loadSaveBuffer, copies saveData into the current slot and stores
    * it with a fresh header.
    */
   public static void saveGame() {
      loadSaveBuffer();
      saveRecord(saveSlot, 1);
      writeSaveHeader();
   }

   /**
    * Sums the bytes as signed values.
    */
   public static int checksum(int start, int length) {
      int sum = 0;
      for (int i = start; i < start + length; i++) {
         sum += saveBuffer[i];
      }
      return sum;
   }

   /**
    * Once-only bits follow the 6-byte header and two tables of 16-bit per-map bases; with 20 maps
    * they start at byte 86.
    */
   public static boolean isEventOnce(int event) {
      MathUtil.setBitBuffer(levelData);
      MathUtil.bitPos = (6 + mapCount * 4 << 3) + (event - 262);
      return MathUtil.readBits(1) != 0;
   }

   /**
    * Pickup save bit: the map's pickup base from the first table plus the pickup index.
    */
   public static int pickupBitIndex(int map, int index) {
      MathUtil.setBitBuffer(levelData);
      MathUtil.bitPos = 6 + map * 2 << 3;
      return index + MathUtil.readBits(16);
   }

   /**
    * Enemy save bit: the map's base from the second table, after mapCount shorts, plus the enemy
    * index.
    */
   public static int enemyBitIndex(int map, int index) {
      MathUtil.setBitBuffer(levelData);
      MathUtil.bitPos = 6 + mapCount * 2 + map * 2 << 3;
      return index + MathUtil.readBits(16);
   }

   /**
    * Map ids are stored minus 153: byte 1 means map 154, and a negative byte means no map.
    */
   public static int getMapId(int offset) {
      return saveData[offset] >= 0 ? 153 + saveData[offset] : -1;
   }

   /**
    * Ids below 153 are stored unchanged, so -1 stays -1.
    */
   public static void setMapId(int offset, int mapId) {
      saveData[offset] = (byte) (mapId >= 153 ? mapId - 153 : mapId);
   }

   /**
    * New game state: weapon 0 owned, start map 154 with no previous map, story step 0, health 3.
    */
   public static void resetSave(int gameMode, int playTime) {
      for (int i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }
      saveData[0] = 1;
      saveData[1] = 0;
      saveData[31] = (byte) gameMode;
      TileMap.writeInt(saveData, 27, playTime);
      saveData[4] = 0;
      saveData[5] = 0;
      setMapId(6, 154);
      setMapId(7, -1);
      saveData[8] = 0;
      TileMap.writeShort(saveData, 2, (short) baseHealth(saveData[1] & 0xff));
   }

   /**
    * "NO" in any letter case means no link, another non-empty value becomes a link with a scheme
    * prefix, and a missing or empty value gives mode 0.
    */
   public static void readWapLink(MIDlet midlet) {
      wapLink = midlet.getAppProperty("WAP-LINK");
      if (wapLink != null && !wapLink.equals("")) {
         if (wapLink.toLowerCase().equals("NO".toLowerCase())) {
            wapMode = 1;
         } else {
            wapMode = 2;
            wapLink = "http://".concat(wapLink);
         }
      } else {
         wapMode = 0;
      }
   }

   /**
    * Asks the platform to open the link; returns false only when the request throws.
    */
   public static boolean openWapLink(MIDlet midlet) {
      try {
         boolean result = true;
         if (midlet.platformRequest(wapLink)) {
            result = true;
         }
         return result;
      } catch (Exception e) {
         return false;
      }
   }
}
