/*
 * Checks SmartCardManager against readers built by StandInReader: slot counts by product id, init
 * order and errors, power on and off with ATR, protocol and serial number, slot selection, and
 * APDU exchange. The manager is the shared instance from Device, so close() deinits it after each
 * test to keep its state from reaching the next one. Error codes come from SmartPosException, read
 * through errorOf.
 */
package com.fenravel.smartpos.sdk.smartcard;

import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenravel.smartpos.sdk.Device;
import com.fenravel.smartpos.sdk.SmartPosException;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;
import standin.StandInReader.Card;
import standin.StandInReader.ProcessorCard;

@RunWith(RobolectricTestRunner.class)
public class SmartCardManagerTest {

    /**
     * The T=0 card is built with protocol 0 and the T=1 card with protocol 1; getProtocol must
     * agree.
     */
    private static final byte[] ATR_T0 = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] ATR_T1 = {0x3B, (byte) 0x81, (byte) 0x80, 0x01, (byte) 0x80, (byte) 0x80};
    private static final byte[] SN = {0x12, 0x34, 0x56, 0x78};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SmartCardManager manager =
            (SmartCardManager) Device.getInstance().getDeviceInstance(Device.DEV_TYPE_SMARTCARD);

    @After
    public void close() {
        manager.deinit();
    }

    private static int errorOf(ThrowingRunnable call) {
        return assertThrows(SmartPosException.class, call).getErrorCode();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void opensTheReaderWithOneOrTwoSlotsByProduct() throws Exception {
        // The cast makes null one empty slot; a bare null would be taken as the whole varargs
        // array.
        StandInReader.attach(context, 0x9540, (Card) null);
        // Product 0x9540 gives one slot and 0x9522 gives two.
        assertEquals(1, manager.init(context));
        manager.deinit();
        StandInReader.attach(context, 0x9522, null, null);
        assertEquals(2, manager.init(context));
    }

    @Test
    public void waitsOnFirstInitForTheUserToAllowTheReader() throws Exception {
        UsbDevice reader = StandInReader.attach(context, 0x9540, (Card) null);
        // With the app's USB permission revoked, init must still succeed.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .revokePermission(reader, context.getPackageName());
        assertEquals(1, manager.init(context));
    }

    @Test
    public void refusesInitWithoutContextOrReaderOrTwiceAndCallsBeforeInit() throws Exception {
        // Calls before init fail with SCR_ERR_NO_INIT.
        assertEquals(SCR_ERR_NO_INIT, errorOf(manager::powerOn));
        assertEquals(SCR_ERR_NO_INIT, errorOf(() -> manager.sendAPDU(bytes(0x00, 0xB0, 0x00, 0x00, 0x01))));
        assertEquals(SCR_ERR_PARAM, errorOf(() -> manager.init(null)));
        // init without a context is a parameter error, and with a context but no reader attached
        // it fails with SCR_ERR_INIT.
        assertEquals(SCR_ERR_PARAM, errorOf(manager::init));
        assertEquals(SCR_ERR_INIT, errorOf(() -> manager.init(context)));
        StandInReader.attach(context, 0x9540, (Card) null);
        manager.init(context);
        // A second init without a deinit is refused.
        assertEquals(SCR_ERR_ALREADY_INIT, errorOf(() -> manager.init(context)));
    }

    @Test
    public void powersCardsOnAndOffWithTheirAtrProtocolAndSerialNumber() throws Exception {
        StandInReader.attach(context, 0x9522, new ProcessorCard(ATR_T0, 0, SN), new ProcessorCard(ATR_T1, 1, SN));
        manager.init(context);
        manager.powerOn();
        assertArrayEquals(ATR_T0, manager.getATR());
        assertEquals(PROTOCOL_T0, manager.getProtocol());
        assertArrayEquals(SN, manager.getSN());
        manager.powerOff();
        assertNull(manager.getATR());
        // Once the card is off, the parameters request fails and surfaces as
        // SCR_ERR_CODE_CMD_FAIL.
        assertEquals(SCR_ERR_CODE_CMD_FAIL, errorOf(manager::getProtocol));
        // Selecting another slot needs a fresh powerOn before that card answers.
        manager.selectSlot(1);
        manager.powerOn();
        assertArrayEquals(ATR_T1, manager.getATR());
        assertEquals(PROTOCOL_T1, manager.getProtocol());
    }

    @Test
    public void refusesAnEmptySlotAndASlotIndexPastOne() throws Exception {
        StandInReader.attach(context, 0x9522, new ProcessorCard(ATR_T0, 0, SN), null);
        manager.init(context);
        manager.selectSlot(1);
        // Powering an empty slot is a parameter error, as is a slot index past 1.
        assertEquals(SCR_ERR_PARAM, errorOf(manager::powerOn));
        assertEquals(SCR_ERR_PARAM, errorOf(() -> manager.selectSlot(2)));
    }

    @Test
    public void sendsApdusAndReturnsTheCardsAnswer() throws Exception {
        StandInReader.attach(context, 0x9540, new ProcessorCard(ATR_T0, 0, SN));
        manager.init(context);
        manager.powerOn();
        // UPDATE BINARY writes three bytes at offset 2 and answers 90 00, the ISO 7816 success
        // word.
        assertArrayEquals(bytes(0x90, 0x00), manager.sendAPDU(bytes(0x00, 0xD6, 0x00, 0x02, 0x03, 0x11, 0x22, 0x33)));
        // READ BINARY of three bytes at offset 2 returns the written bytes followed by 90 00.
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x90, 0x00), manager.sendAPDU(bytes(0x00, 0xB0, 0x00, 0x02, 0x03)));
        // INS A4 is not handled by the card, which answers 6D 00, instruction not supported.
        assertArrayEquals(bytes(0x6D, 0x00), manager.sendAPDU(bytes(0x00, 0xA4, 0x04, 0x00, 0x00)));
    }
}
