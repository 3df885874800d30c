/*
 * Talks to a CCID reader over a HardwareInterface: every public call goes through command(), which
 * builds a 10-byte header with slot and sequence number, writes it, and reads replies until the
 * reader stops asking for more time. command() leaves the reply's data, card-status bits and
 * parameter byte in fields, and the public method copies what it needs into the caller's out array
 * only on success. The sequence counter, the stored ATR and the last error byte are shared by all
 * calls, so one Reader should not be used from two threads at once. setPower(1) must precede
 * transmit and getProtocol, and destroy ends all use.
 */
package brisato.ccid;

import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_CMD_BUSY;
import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_CMD_FAIL;
import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_SUCCESSFUL;
import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_TRANSMIT_ERROR;

import brisato.hw.HardwareInterface;

import java.util.Arrays;

/**
 * A CCID card reader: each call sends one CCID message to a slot and reads the reader's answer.
 * Calls return SmartCardManager's SCR_ERR_CODE_* values.
 */
public class Reader {

    /**
     * Each command names the reply type it expects from the RDR_TO_PC group below; any other reply
     * type is reported as a transmit error.
     */
    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final byte PC_TO_RDR_GET_PARAMETERS = 0x6C;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final byte PC_TO_RDR_ESCAPE = 0x6B;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    private static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    private static final byte RDR_TO_PC_PARAMETERS = (byte) 0x82;
    private static final byte RDR_TO_PC_ESCAPE = (byte) 0x83;

    /** Vendor escapes of the reader beside the memory-card commands (0x40) */
    private static final byte ESCAPE_SWITCH_MODE = 0x41;
    private static final byte ESCAPE_GET_SN = 0x42;

    /**
     * Header layout as written: byte 0 type, 1-2 data length little-endian, 5 slot, 6 sequence;
     * bytes 3-4 and 7-9 stay zero.
     */
    private static final int HEADER_LENGTH = 10;
    /**
     * Receive buffer size, so a reply carries at most 1014 data bytes.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;
    /**
     * COMMAND_FAILED and TIME_EXTENSION are values of the top two bits of reply byte 7; SLOT_BUSY
     * is compared with the error byte 8.
     */
    private static final int COMMAND_FAILED = 0x40;
    private static final int TIME_EXTENSION = 0x80;
    private static final int SLOT_BUSY = 0xE0;

    /** The slot that commands go to */
    protected byte slotFlag;

    private HardwareInterface hw;
    /**
     * Incremented before every message and wraps from 127 to -128; replies are matched byte for
     * byte, so the wrap does not break matching.
     */
    private byte sequence = 0;
    private byte[] atr;
    /**
     * Updated only when a command fails, so after a success it still holds the previous failure's
     * byte.
     */
    private int cmdFailCode;
    private byte cardStatus;
    private byte parameter;
    private byte[] answer;

    /**
     * Create a reader on slot 0
     * @param hw a hardware interface
     * @throws IllegalArgumentException Thrown if hw is null
     */
    public Reader(HardwareInterface hw) {
        this(hw, (byte) 0);
    }

    /**
     * Create a reader on a slot
     * @param hw a hardware interface
     * @param slot Slot number
     * @throws IllegalArgumentException Thrown if hw is null
     */
    public Reader(HardwareInterface hw, byte slot) {
        if (hw == null) {
            throw new IllegalArgumentException("hardware interface is null");
        }
        this.hw = hw;
        this.slotFlag = slot;
    }

    public void setSlot(byte slot) {
        slotFlag = slot;
    }

    /**
     * Power the card on (1), keeping its ATR, or off (0)
     */
    public int setPower(int on) {
        int ret;
        if (on == 1) {
            ret = command(PC_TO_RDR_ICC_POWER_ON, null, 0, RDR_TO_PC_DATA_BLOCK);
            // The ATR is the data block of the power-on reply; a failed power-on clears any older
            // one.
            atr = ret == SCR_ERR_CODE_SUCCESSFUL ? answer : null;
        } else {
            // Cleared before the message is sent, so even a failing power-off leaves getAtr
            // returning null.
            atr = null;
            ret = command(PC_TO_RDR_ICC_POWER_OFF, null, 0, RDR_TO_PC_SLOT_STATUS);
        }
        return ret;
    }

    /**
     * @return the ATR of the last power on, null when the card is not powered
     */
    public byte[] getAtr() {
        return atr;
    }

    /**
     * @param status out: 0 card active, 1 card present and not powered, 2 no card
     */
    public int getCardStatus(byte[] status) {
        int ret = command(PC_TO_RDR_GET_SLOT_STATUS, null, 0, RDR_TO_PC_SLOT_STATUS);
        if (ret == SCR_ERR_CODE_SUCCESSFUL) {
            // The out array is written only on success; on failure it keeps whatever the caller
            // put there.
            status[0] = cardStatus;
        }
        return ret;
    }

    /**
     * @param protocol out: 1 for T=0, 2 for T=1
     */
    public int getProtocol(byte[] protocol) {
        int ret = command(PC_TO_RDR_GET_PARAMETERS, null, 0, RDR_TO_PC_PARAMETERS);
        if (ret == SCR_ERR_CODE_SUCCESSFUL) {
            // The parameters reply's byte 9 is 0 or 1, so adding 1 gives the 1 (T=0) or 2 (T=1)
            // this method promises.
            protocol[0] = (byte) (parameter + 1);
        }
        return ret;
    }

    /**
     * @param sn out: the card's serial number
     * @param len in: the most bytes wanted; out: the bytes in sn
     */
    public int getSN(byte[] sn, byte[] len) {
        int ret = command(PC_TO_RDR_ESCAPE, new byte[] {ESCAPE_GET_SN}, 1, RDR_TO_PC_ESCAPE);
        if (ret == SCR_ERR_CODE_SUCCESSFUL) {
            // The copy is capped by the caller's limit: e.g. a 4-byte answer, an 8-byte sn and
            // len[0] = 16 copy 4 bytes and set len[0] to 4.
            len[0] = (byte) copyAnswer(sn, len[0]);
        }
        return ret;
    }

    /**
     * Send an APDU to the card
     * @param rspLen out: the bytes of the answer put in rsp
     */
    public int transmit(byte[] cmd, int len, byte[] rsp, int[] rspLen) {
        int ret = command(PC_TO_RDR_XFR_BLOCK, cmd, len, RDR_TO_PC_DATA_BLOCK);
        if (ret == SCR_ERR_CODE_SUCCESSFUL) {
            // An answer longer than rsp is cut to rsp.length; rspLen tells how much was kept.
            rspLen[0] = copyAnswer(rsp, rsp.length);
        }
        return ret;
    }

    /**
     * Send a vendor command to the reader
     * @param outLen out: the bytes of the answer put in out, at most out.length
     */
    public int escape(byte[] in, int inLen, byte[] out, int[] outLen) {
        int ret = command(PC_TO_RDR_ESCAPE, in, inLen, RDR_TO_PC_ESCAPE);
        if (ret == SCR_ERR_CODE_SUCCESSFUL) {
            outLen[0] = copyAnswer(out, out.length);
        }
        return ret;
    }

    /**
     * Switch the reader's card mode, e.g. 0x03 SLE4428, 0x04 SLE4442
     */
    public int switchMode(byte mode) {
        // Payload is two bytes: the escape code, then the mode.
        return command(PC_TO_RDR_ESCAPE, new byte[] {ESCAPE_SWITCH_MODE, mode}, 2, RDR_TO_PC_ESCAPE);
    }

    /**
     * @return the reader's error byte of the last failed command
     */
    public int getCmdFailCode() {
        return cmdFailCode;
    }

    /**
     * Power the card off
     */
    public int close() {
        // Only powers the card off; the hardware interface stays referenced until destroy.
        return setPower(0);
    }

    public void destroy() {
        // After this any command throws NullPointerException at hw.write, so destroy must be the
        // last call.
        hw = null;
        atr = null;
    }

    /**
     * Copies the smallest of the answer length, out.length and max, e.g. answer 6, out 4, max 10
     * copies 4.
     */
    private int copyAnswer(byte[] out, int max) {
        int n = Math.min(answer.length, Math.min(out.length, max));
        System.arraycopy(answer, 0, out, 0, n);
        return n;
    }

    /**
     * Send one message and read its answer, which must be of answerType with the same sequence
     * number; on success its data is in answer.
     */
    private int command(byte type, byte[] data, int length, byte answerType) {
        // length must not exceed data.length, or arraycopy below throws.
        byte[] msg = new byte[HEADER_LENGTH + length];
        msg[0] = type;
        msg[1] = (byte) length;
        // Only the two low length bytes are set, so a payload must fit in 16 bits.
        msg[2] = (byte) (length >> 8);
        msg[5] = slotFlag;
        // Pre-increment, so the first message of a Reader carries sequence 1.
        msg[6] = ++sequence;
        if (length > 0) {
            System.arraycopy(data, 0, msg, HEADER_LENGTH, length);
        }
        // A short or negative write returns at once and nothing is read.
        if (hw.write(msg, msg.length) != msg.length) {
            return SCR_ERR_CODE_TRANSMIT_ERROR;
        }
        byte[] rsp = new byte[MAX_MESSAGE_LENGTH];
        int status;
        do {
            int n = hw.read(rsp);
            // A short reply, a reply of the wrong type or one carrying another sequence number
            // ends the exchange with an error; stale replies are not skipped.
            if (n < HEADER_LENGTH || rsp[0] != answerType || rsp[6] != msg[6]) {
                return SCR_ERR_CODE_TRANSMIT_ERROR;
            }
            int dataLength = (rsp[1] & 0xFF) | (rsp[2] & 0xFF) << 8;
            // The data is clipped to what was actually read: a header claiming 20 bytes in an
            // 18-byte read keeps 8.
            answer = Arrays.copyOfRange(rsp, HEADER_LENGTH, HEADER_LENGTH + Math.min(dataLength, n - HEADER_LENGTH));
            // While the reader signals time extension the loop reads again, each reply still
            // checked against the same sequence number.
            status = rsp[7] & 0xC0;
        } while (status == TIME_EXTENSION);
        // Card status and parameter come from the final reply, whatever its status.
        cardStatus = (byte) (rsp[7] & 0x03);
        parameter = rsp[9];
        if (status == COMMAND_FAILED) {
            cmdFailCode = rsp[8] & 0xFF;
            // Error byte 0xE0 maps to busy; any other failure byte maps to a plain command
            // failure.
            return cmdFailCode == SLOT_BUSY ? SCR_ERR_CODE_CMD_BUSY : SCR_ERR_CODE_CMD_FAIL;
        }
        return SCR_ERR_CODE_SUCCESSFUL;
    }
}
