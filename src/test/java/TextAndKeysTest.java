/*
 * Checks TileMap's text layout and key state, and MathUtil's mute toggle and key translation,
 * without drawing anything. Each drawing call gets null as its first argument, so only the
 * returned counts and the buffers are examined. page() loads the test strings as the current text
 * table.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the front end rests on: text wrapping and paging, the text parameter, digits, the mute toggle, the key masks. */
public class TextAndKeysTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   /**
    * Joins the strings, each ended by '\0', and records where each one starts; page("ab", "c")
    * gives "ab\0c\0" with offsets 0 and 3.
    */
   static void page(String... texts) {
      StringBuffer b = new StringBuffer();
      int[] offsets = new int[texts.length];
      for (int i = 0; i < texts.length; i++) {
         offsets[i] = b.length();
         b.append(texts[i]).append('\0');
      }
      TileMap.useText(b.toString().toCharArray(), offsets);
   }

   @Test
   public void linesBreakAtNewlinesAndWrapAtTheWidth() {
      page("one two three four five six\nseven", "x");
      // With 0 as the width argument only the newline breaks the text, giving two lines.
      assertEquals(2, TileMap.drawText(null, 0, 0, 0, 11, 0, 0, 0));
      // The wrap width is six times textWidth(0, 1).
      int word = TileMap.textWidth(0, 1) * 6;
      int lines = TileMap.drawText(null, 0, 0, 0, 11, word, 0, 0);
      assertTrue("wrapped into " + lines, lines >= 4);
      // Putting 2 << 16 in the high half of the same argument leaves the returned line count
      // unchanged.
      assertEquals("paging still counts every line", lines, TileMap.drawText(null, 0, 0, 0, 11, 2 << 16 | word, 0, 0));
   }

   @Test
   public void theParameterFillsThePercentSign() {
      page("Costs % coins.", "50%%");
      // The number 12 fills the "%", and then two chars of "v2" from offset 0 take its place.
      TileMap.setTextParam(0, 0, 12, null, 0, 0);
      assertEquals("Costs 12 coins.", TileMap.text(0));
      TileMap.setTextParam(0, 0, 0, "v2".toCharArray(), 0, 2);
      assertEquals("Costs v2 coins.", TileMap.text(0));
      assertEquals("a doubled sign is a plain one", "50%", TileMap.text(1));
   }

   @Test
   public void digitsArePaddedOnesFirst() {
      // 7 with a minimum of 2 digits is stored ones first as '7', '0'; 305 with a minimum of 1
      // takes 3 digits, with the hundreds digit in slot 2.
      assertEquals(2, TileMap.drawNumber(null, 7, 0, 0, 2, false, -1, 0));
      assertEquals('7', TileMap.digitBuffer[0]);
      assertEquals('0', TileMap.digitBuffer[1]);
      assertEquals(3, TileMap.drawNumber(null, 305, 0, 0, 1, false, -1, 0));
      assertEquals('3', TileMap.digitBuffer[2]);
   }

   @Test
   public void theMuteToggleReportsTheNewState() {
      boolean muted = MathUtil.isMuted();
      // Each toggle returns the new state, so two calls put it back.
      assertEquals(!muted, MathUtil.toggleMute());
      assertEquals(!muted, MathUtil.isMuted());
      assertEquals(muted, MathUtil.toggleMute());
   }

   @Test
   public void keysSetAndClearTheHeldMask() {
      TileMap.action = 0;
      // Key 50 sets bit 2 and key 6 sets bit 4; keyCode holds the last key pressed, and releasing
      // 50 clears only its bit.
      TileMap.setKey(50, true);
      TileMap.setKey(6, true);
      assertEquals(2 | 4, TileMap.action);
      assertEquals(6, TileMap.keyCode);
      assertTrue(TileMap.inputPending);
      TileMap.setKey(50, false);
      assertEquals(4, TileMap.action);
      // Game.RIGHT translates to 5, while 54 and -7 pass through unchanged.
      assertEquals(5, MathUtil.translateKey(Host.canvas, Game.RIGHT));
      assertEquals(54, MathUtil.translateKey(Host.canvas, 54));
      assertEquals(-7, MathUtil.translateKey(Host.canvas, -7));
   }
}
