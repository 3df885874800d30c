/*
 * Checks the memory-card readers Reader4442 and Reader4428 against a reader holding SLE4442 or
 * SLE4428 cards, through the same HardwareInterface an app uses. Each test attaches a fresh reader
 * in open(), and close() releases it after each test. In these tests a command returns 0 when it
 * succeeds and 8 when the card refuses it. The tests trace the card rules: writes need the PSC
 * first, protected bytes refuse changes, and failed PSC attempts use up an error counter.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;
import standin.StandInReader.Card;
import standin.StandInReader.Sle4428;
import standin.StandInReader.Sle4442;

@RunWith(RobolectricTestRunner.class)
public class MemoryCardTest {

    /**
     * One interface per test instance, released by close() after each test.
     */
    private final HardwareInterface hw = new HardwareInterface(HWType.eUSB);
    /**
     * Shared out-parameter for the reported lengths.
     */
    private final int[] len = new int[1];

    /** Attach a two-slot reader holding these cards and open it, as an app does */
    private HardwareInterface open(Card slot0, Card slot1) {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = StandInReader.attach(context, 0x9522, slot0, slot1);
        // Fails the test at once if no CCID interface with bulk endpoints can be claimed.
        assertTrue(hw.Init((UsbManager) context.getSystemService(Context.USB_SERVICE), device));
        return hw;
    }

    @After
    public void close() {
        hw.Close();
    }

    @Test
    public void sle4442MemoriesAfterThePscCompares() throws Exception {
        // The three bytes given to Sle4442 are the PSC that the comparisons below must match; no
        // slot argument means slot 0.
        Reader4442 card = new Reader4442(open(new Sle4442((byte) 1, (byte) 2, (byte) 3), null));
        // A write before the PSC is verified is refused.
        assertEquals(8, card.SLE4442Cmd_UpdateMainMemory((byte) 0x40, (byte) 0x55));
        // A wrong byte, 9 at position 1, fails the comparison.
        assertEquals(8, card.SLE4442CmdCompareVerificationData((byte) 1, (byte) 9));
        for (byte pos = 1; pos <= 3; pos++) {
            assertEquals(0, card.SLE4442CmdCompareVerificationData(pos, pos));
        }
        // Once bytes 1 to 3 have matched, the same write succeeds.
        assertEquals(0, card.SLE4442Cmd_UpdateMainMemory((byte) 0x40, (byte) 0x55));
        byte[] data = new byte[2];
        assertEquals(0, card.SLE4442Cmd_ReadMainMemory((byte) 0x40, (byte) 2, data, len));
        // The byte after 0x40 was never written and reads back as 0x00.
        assertArrayEquals(new byte[] {0x55, 0x00}, data);

        assertEquals(0, card.SLE4442Cmd_UpdateMainMemory((byte) 5, (byte) 0x66));
        // Protecting a byte needs the data to match what it holds: 0x67 is refused where 0x66 was
        // written.
        assertEquals(8, card.SLE4442CmdWriteProtectionMemory((byte) 5, (byte) 0x67));
        assertEquals(0, card.SLE4442CmdWriteProtectionMemory((byte) 5, (byte) 0x66));
        // Address 5 is now protected, so updating it fails.
        assertEquals(8, card.SLE4442Cmd_UpdateMainMemory((byte) 5, (byte) 0x77));
        byte[] protection = new byte[4];
        assertEquals(0, card.SLE4442CmdReadProtectionMemory((byte) 4, protection, len));
        // 0xDF is 0xFF with bit 5 cleared, the bit for protected address 5; the other bytes stay
        // 0xFF.
        assertArrayEquals(new byte[] {(byte) 0xDF, -1, -1, -1}, protection);

        assertEquals(0, card.SLE4442CmdUpdateSecurityMemory((byte) 1, (byte) 0x11));
        byte[] security = new byte[4];
        assertEquals(0, card.SLE4442CmdReadSecurityMemory((byte) 4, security, len));
        // Byte 1 now holds the 0x11 written above; bytes 2 and 3 still hold the PSC values.
        assertArrayEquals(new byte[] {0x07, 0x11, 2, 3}, security);
    }

    @Test
    public void reachesASle4442InSlot1() throws Exception {
        // Slot 0 is left empty, so success shows the command went to slot 1.
        Reader4442 card = new Reader4442(open(null, new Sle4442((byte) 1, (byte) 2, (byte) 3)), 1);
        assertEquals(0, card.SLE4442CmdCompareVerificationData((byte) 1, (byte) 1));
    }

    @Test
    public void sle4428PscVerificationAndTheErrorCounterItLeaves() throws Exception {
        // The two bytes given to Sle4428 are its PSC.
        Reader4428 card = new Reader4428(open(new Sle4428((byte) 0x12, (byte) 0x34), null));
        byte[] counter = new byte[1];
        // A wrong second byte fails, and len reports 2.
        assertEquals(8, card.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x00, len));
        assertEquals(2, len[0]);
        assertEquals(0, card.SLE4428Cmd_Read8Bits(0x3FD, 1, counter, len));
        // After one failed attempt the counter byte at 0x3FD reads 0xFE; a correct PSC restores it
        // to 0xFF below.
        assertEquals((byte) 0xFE, counter[0]);
        assertEquals(0, card.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x34, len));
        assertEquals(0, len[0]);
        assertEquals(0, card.SLE4428Cmd_Read8Bits(0x3FD, 1, counter, len));
        assertEquals((byte) 0xFF, counter[0]);
    }

    @Test
    public void sle4428LocksOnceTheErrorCounterIsUsedUp() throws Exception {
        Reader4428 card = new Reader4428(open(new Sle4428((byte) 0x12, (byte) 0x34), null));
        // Eight failed attempts use up the counter: even the right PSC then fails, and writes stay
        // refused.
        for (int i = 0; i < 8; i++) {
            assertEquals(8, card.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x00, len));
        }
        assertEquals(8, card.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x34, len));
        assertEquals(8, card.SLE4428Cmd_WriteEraseWithoutPB(0x200, (byte) 0xAA));
    }

    @Test
    public void sle4428WritesWithAndWithoutProtectBitAndReadsThemBack() throws Exception {
        Reader4428 card = new Reader4428(open(new Sle4428((byte) 0x12, (byte) 0x34), null));
        // Writing before the PSC is verified is refused.
        assertEquals(8, card.SLE4428Cmd_WriteEraseWithoutPB(0x200, (byte) 0xAA));
        assertEquals(0, card.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x34, len));
        assertEquals(0, card.SLE4428Cmd_WriteEraseWithPB(0x200, (byte) 0xAA));
        assertEquals(0, card.SLE4428Cmd_WriteEraseWithoutPB(0x201, (byte) 0xBB));
        // 0x200 was written with its protect bit, so overwriting it fails.
        assertEquals(8, card.SLE4428Cmd_WriteEraseWithoutPB(0x200, (byte) 0xCC));
        assertEquals(8, card.SLE4428Cmd_WritePBWithDataComparison(0x202, (byte) 0x00));
        // Setting a protect bit by comparison needs the byte's current value: 0x202 was never
        // written and holds 0xFF, so 0x00 fails and 0xFF succeeds.
        assertEquals(0, card.SLE4428Cmd_WritePBWithDataComparison(0x202, (byte) 0xFF));

        byte[] data = new byte[3];
        byte[] protectBits = new byte[3];
        assertEquals(0, card.SLE4428Cmd_Read9Bits(0x200, 3, data, protectBits, len));
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xFF}, data);
        // A protect bit reads 0 for a protected byte: 0x200 and 0x202 were protected, 0x201 was
        // not.
        assertArrayEquals(new byte[] {0, 1, 0}, protectBits);

        byte[] page = new byte[300];
        // The read crosses a 256-byte boundary: page[i] holds address 0x100 + i, so page[0x100] is
        // address 0x200.
        assertEquals(0, card.SLE4428Cmd_Read8Bits(0x100, 300, page, len));
        assertEquals(300, len[0]);
        assertEquals((byte) 0xAA, page[0x100]);
        assertEquals((byte) 0xBB, page[0x101]);
        assertEquals((byte) 0xFF, page[0]);
    }
}
