/*
 * Stand-in for the terminal's USB CCID card reader and the cards in its slots, which can't be had
 * here: a Robolectric shadow of UsbDeviceConnection, registered in robolectric.properties.
 * attach() puts a reader with one slot per card given into Robolectric's UsbManager. Each CCID
 * message written to the bulk OUT endpoint is answered on the next bulk IN read, from the message,
 * the reader's card mode and the card in the slot.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInReader extends ShadowUsbDeviceConnection {

    /** Escapes: a memory-card command, switch the card mode, the card's serial number */
    private static final int MEMORY_CARD_COMMAND = 0x40;
    private static final int SWITCH_MODE = 0x41;
    private static final int GET_SN = 0x42;
    private static final int MODE_SLE4428 = 0x03;
    private static final int MODE_SLE4442 = 0x04;
    /** Error bytes of a failed command */
    private static final int SLOT_DOES_NOT_EXIST = 0x05;
    private static final int NO_CARD_ANSWER = 0xFE;

    /** The attached reader: the card in each slot (or null), which are powered, its card mode */
    private static Card[] slots;
    private static boolean[] powered;
    private static int mode;

    private byte[] pending;

    /**
     * Attach a reader of vendor 0x058F with this product id and one slot per card (null: empty),
     * with the permission to use it.
     */
    public static UsbDevice attach(Context context, int productId, Card... cards) {
        slots = cards;
        powered = new boolean[cards.length];
        mode = 0;
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {ccid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x058F, productId, 0, 0, 0,
                "stand-in", "card reader", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * The timeout is ignored: a read with no answer pending gives -1 at once, where the platform's
     * bulkTransfer waits up to timeout milliseconds. Only one answer is held, so a second write
     * before a read replaces the first answer.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            pending = answer(Arrays.copyOf(buffer, length));
            return length;
        }
        if (pending == null) {
            return -1;
        }
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        pending = null;
        return n;
    }

    private static byte[] answer(byte[] message) {
        int slot = message[5];
        int type = switch (message[0]) {
            case 0x62, 0x6F -> 0x80;
            case 0x6C -> 0x82;
            case 0x6B -> 0x83;
            default -> 0x81;
        };
        if (slot < 0 || slot >= slots.length) {
            return reply(message, type, null, SLOT_DOES_NOT_EXIST, 2, 0);
        }
        Card card = slots[slot];
        byte[] in = Arrays.copyOfRange(message, 10, message.length);
        byte[] out = new byte[0];
        int parameter = 0;
        switch (message[0]) {
            case 0x62:
                out = card == null ? null : card.atr;
                powered[slot] = out != null;
                break;
            case 0x63:
                powered[slot] = false;
                break;
            case 0x65:
                break;
            case 0x6C:
                if (powered[slot]) {
                    // The Parameters answer here carries only the protocol number in byte 9 and no
                    // data, where a CCID reader also returns the protocol data structure for T=0
                    // or T=1.
                    parameter = card.protocol;
                } else {
                    out = null;
                }
                break;
            case 0x6F:
                out = powered[slot] ? card.apdu(in) : null;
                break;
            case 0x6B:
                out = escape(in, card);
                break;
        }
        int cardStatus = card == null ? 2 : powered[slot] ? 0 : 1;
        return reply(message, type, out, NO_CARD_ANSWER, cardStatus, parameter);
    }

    /** The answer to message; with no data it is the failed answer with this error byte */
    private static byte[] reply(byte[] message, int type, byte[] data, int error, int cardStatus, int parameter) {
        byte[] answer = new byte[10 + (data == null ? 0 : data.length)];
        answer[0] = (byte) type;
        answer[1] = (byte) (answer.length - 10);
        answer[2] = (byte) ((answer.length - 10) >> 8);
        answer[5] = message[5];
        answer[6] = message[6];
        answer[7] = (byte) (cardStatus | (data == null ? 0x40 : 0));
        answer[8] = (byte) (data == null ? error : 0);
        answer[9] = (byte) parameter;
        if (data != null) {
            System.arraycopy(data, 0, answer, 10, data.length);
        }
        return answer;
    }

    private static byte[] escape(byte[] in, Card card) {
        switch (in[0]) {
            case SWITCH_MODE:
                mode = in[1];
                return new byte[0];
            case GET_SN:
                return card == null ? null : card.serialNumber;
            case MEMORY_CARD_COMMAND:
                int slot = (in[1] >> 3) & 1;
                Card target = slot < slots.length ? slots[slot] : null;
                return target == null ? null : target.memoryCommand(in[1] & 0xF7,
                        (in[2] & 0xFF) | (in[3] & 0xFF) << 8, in[8] & 0xFF, in[9] & 0xFF, in[10]);
            default:
                return null;
        }
    }

    /** A card: what it answers at power on, to an APDU and to a memory-card command (null: nothing) */
    public static class Card {
        final byte[] atr;
        final int protocol;
        final byte[] serialNumber;

        Card(byte[] atr, int protocol, byte[] serialNumber) {
            this.atr = atr;
            this.protocol = protocol;
            this.serialNumber = serialNumber;
        }

        byte[] apdu(byte[] command) {
            return null;
        }

        /**
         * @param cardType 0x80 SLE4442, 0x82 SLE4428
         * @param length the answer length asked for
         */
        byte[] memoryCommand(int cardType, int length, int command, int address, byte value) {
            return null;
        }
    }

    /**
     * A processor card: UPDATE BINARY (00 D6) and READ BINARY (00 B0) on 16 bytes, 6D 00 for any
     * other instruction
     */
    public static class ProcessorCard extends Card {
        private final byte[] file = new byte[16];

        /** @param protocol 0 T=0, 1 T=1 */
        public ProcessorCard(byte[] atr, int protocol, byte[] serialNumber) {
            super(atr, protocol, serialNumber);
        }

        @Override
        byte[] apdu(byte[] c) {
            if (c.length >= 5 && c[0] == 0 && (c[1] == (byte) 0xD6 || c[1] == (byte) 0xB0)) {
                int offset = (c[2] & 0xFF) << 8 | c[3] & 0xFF;
                // A length byte of 0 reads nothing here, where ISO 7816-4 takes Le 00 in a short
                // READ BINARY to mean 256 bytes.
                int n = c[4] & 0xFF;
                if (offset + n > file.length) {
                    return new byte[] {0x6B, 0x00};
                }
                if (c[1] == (byte) 0xD6) {
                    System.arraycopy(c, 5, file, offset, n);
                    n = 0;
                }
                byte[] answer = Arrays.copyOfRange(file, offset, offset + n + 2);
                answer[n] = (byte) 0x90;
                answer[n + 1] = 0x00;
                return answer;
            }
            return new byte[] {0x6D, 0x00};
        }
    }

    /**
     * An SLE4442: 256 bytes, 32 protect bits over the first 32 (1 = writable), security memory of
     * error counter and 3-byte PSC; writes refused (status 0x02) until all three PSC bytes compare.
     */
    public static class Sle4442 extends Card {
        private final byte[] memory = new byte[256];
        private final byte[] protection = {-1, -1, -1, -1};
        private final byte[] security;
        private int compared;

        public Sle4442(byte psc1, byte psc2, byte psc3) {
            super(null, 0, null);
            security = new byte[] {0x07, psc1, psc2, psc3};
        }

        @Override
        byte[] memoryCommand(int cardType, int length, int command, int address, byte value) {
            if (cardType != 0x80 || mode != MODE_SLE4442) {
                return null;
            }
            boolean unlocked = compared == 0x0E;
            boolean done = unlocked;
            switch (command) {
                case 0x30:
                    return Arrays.copyOfRange(memory, address, Math.min(memory.length, address + length));
                case 0x34:
                    return Arrays.copyOf(protection, Math.min(length, 4));
                case 0x31:
                    byte[] visible = unlocked ? security : new byte[] {security[0], 0, 0, 0};
                    return Arrays.copyOf(visible, Math.min(length, 4));
                case 0x38:
                    done &= address >= 32 || (protection[address / 8] & (1 << address % 8)) != 0;
                    if (done) {
                        memory[address] = value;
                    }
                    break;
                case 0x3C:
                    done &= memory[address] == value;
                    if (done) {
                        protection[address / 8] &= ~(1 << address % 8);
                    }
                    break;
                case 0x39:
                    if (done) {
                        security[address] = value;
                    }
                    break;
                case 0x33:
                    // A failed compare only clears the PSC bytes matched so far, and the error
                    // counter in security[0] is never decremented. A real SLE4442 spends one of
                    // its three attempts for each wrong PSC and locks once none are left.
                    done = security[address] == value;
                    compared = done ? compared | 1 << address : 0;
                    break;
                default:
                    return null;
            }
            return new byte[] {(byte) (done ? 0x00 : 0x02)};
        }
    }

    /**
     * An SLE4428: 1024 bytes, each with a protect bit (answered 0 = protected), error counter at
     * 0x3FD, PSC at 0x3FE/0x3FF; writes refused (status 0x00, done is 0x5A) until both PSC bytes
     * compare (status 0x02), and no PSC compares once the error counter is 0.
     */
    public static class Sle4428 extends Card {
        private final byte[] memory = new byte[1024];
        private final boolean[] protectedBytes = new boolean[1024];
        private final boolean[] compared = new boolean[2];

        public Sle4428(byte psc1, byte psc2) {
            super(null, 0, null);
            Arrays.fill(memory, (byte) 0xFF);
            memory[0x3FE] = psc1;
            memory[0x3FF] = psc2;
        }

        @Override
        byte[] memoryCommand(int cardType, int length, int command, int address, byte value) {
            if (cardType != 0x82 || mode != MODE_SLE4428) {
                return null;
            }
            address |= (command & 0xC0) << 2;
            int base = command & 0x3F;
            boolean unlocked = compared[0] && compared[1];
            boolean done = unlocked && !protectedBytes[address];
            switch (base) {
                case 0x0E:
                    return Arrays.copyOfRange(memory, address, Math.min(memory.length, address + length));
                case 0x0C:
                    byte[] answer = new byte[Math.min(length / 2, memory.length - address) * 2];
                    for (int i = 0; i < answer.length / 2; i++) {
                        answer[2 * i] = memory[address + i];
                        answer[2 * i + 1] = (byte) (protectedBytes[address + i] ? 0 : 1);
                    }
                    return answer;
                case 0x31:
                case 0x33:
                    if (done) {
                        memory[address] = value;
                        protectedBytes[address] = base == 0x31;
                    }
                    break;
                case 0x30:
                    done &= memory[address] == value;
                    protectedBytes[address] |= done;
                    break;
                case 0x32:
                    done = unlocked || (value & ~memory[address]) == 0;
                    if (done) {
                        memory[address] = value;
                    }
                    break;
                case 0x0D:
                    // The error counter at 0x3FD is checked but never decremented on a wrong PSC
                    // byte, unlike a real SLE4428, which spends one of its eight attempts for each
                    // failed verification.
                    compared[address - 0x3FE] = memory[0x3FD] != 0 && memory[address] == value;
                    return new byte[] {(byte) (compared[address - 0x3FE] ? 0x02 : 0x00)};
                default:
                    return null;
            }
            return new byte[] {(byte) (done ? 0x5A : 0x00)};
        }
    }
}
