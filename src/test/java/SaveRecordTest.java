import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record: three slots behind an 8-byte header, reached through MathUtil's bit buffer. */
public class SaveRecordTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   @Test
   public void slotBytesLandAtTheirOffsets() {
      // Slot 1, offset 31 lands at saveBuffer[8 + saveSize + 31].
      GameEngine.writeSaveBits(1, 31, 0xA5, 8);
      assertEquals(0xA5, GameEngine.readSaveBits(1, 31, 8));
      assertEquals((byte) 0xA5, GameEngine.saveBuffer[8 + GameEngine.saveSize + 31]);
      assertEquals(0, GameEngine.readSaveBits(0, 31, 8));
   }

   @Test
   public void aSlotRoundTripsThroughSaveData() {
      GameEngine.resetSave(4, 3725);
      GameEngine.saveData[8] = 2;
      // A second argument of 1 writes slot 2 from saveData, and 0 reads it back after resetSave(0,
      // 0) has cleared the values.
      GameEngine.saveRecord(2, 1);
      GameEngine.resetSave(0, 0);
      GameEngine.saveRecord(2, 0);
      assertEquals(2, GameEngine.saveData[8]);
      assertEquals(4, GameEngine.saveData[31]);
      assertEquals(3725, TileMap.readInt(GameEngine.saveData, 27));
      assertEquals(154, GameEngine.getMapId(6));
   }

   @Test
   public void theHeaderHoldsTheMagicAndTheSum() {
      GameEngine.vibrationFlag = 1;
      GameEngine.writeSaveHeader();
      assertTrue(GameEngine.checkSaveHeader());
      // Flips one bit in byte 5 of slot 0.
      GameEngine.saveBuffer[8 + 5] ^= 1;
      assertFalse("a changed slot byte breaks the sum", GameEngine.checkSaveHeader());
      GameEngine.writeSaveHeader();
      GameEngine.saveBuffer[1] = 23;
      assertFalse("a wrong magic byte", GameEngine.checkSaveHeader());
   }

   @Test
   public void bitsAreReadMostSignificantFirst() {
      // 0x81 is 10000001 and 0x40 is 01000000, so eight bits read 129 and the next two bits read
      // 0, then 1.
      byte[] b = { (byte) 0x81, 0x40 };
      MathUtil.setBitBuffer(b);
      assertEquals(129, MathUtil.readBits(8));
      assertEquals(0, MathUtil.readBits(1));
      assertEquals(1, MathUtil.readBits(1));
      MathUtil.bitPos = 4;
      // Writing 1111 into bits 4 to 7 turns 0x81 into 0x8F.
      MathUtil.writeBits(0xF, 4);
      assertEquals((byte) 0x8F, b[0]);
      // Bit 9, counted from the top bit of b[0], lands on the 0x40 bit of b[1].
      assertTrue(TileMap.testBit(b, 9, 0, 1, 0));
      assertFalse(TileMap.testBit(b, 8, 0, 1, 0));
   }
}
