package brisato.ccid;

import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_CMD_FAIL;
import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_INVALID_PARAMETER;

import brisato.hw.HardwareInterface;

/**
 * An SLE4442 card reader functionality
 */
public class Reader4442 extends Reader {

    /**
     * Create an 4442 card reader
     * @param hardwareInterface a hardware interface
     * @throws IllegalArgumentException Thrown an object is null
     * @throws ReaderException Thrown if an error occur with the reader
     */
    public Reader4442(HardwareInterface hardwareInterface) throws IllegalArgumentException, ReaderException {

        super(hardwareInterface);
        int ret;
        ret = this.switchMode((byte)0x04);	// switch to SLE4442
        // Construction fails with ReaderException unless switchMode to 0x04 returns 0.
        if(ret != 0)
            throw new ReaderException("fail to switch card mode");
    }

    /**
     * Create an 4442 card reader
     * @param hardwareInterface a hardware interface
     * @param slot Slot number
     * @throws IllegalArgumentException Thrown if an object is null
     * @throws ReaderException Thrown if an error occur with the reader
     */
    public Reader4442(HardwareInterface hardwareInterface, int slot) throws IllegalArgumentException, ReaderException {

        super(hardwareInterface, (byte)slot);
        int ret;
        ret = this.switchMode((byte)0x04);	// switch to SLE4442
        if(ret != 0)
            throw new ReaderException("fail to switch card mode with slot "+slot);
    }

    /**
     * Read from main memory starting with addr until length is reached.
     * @param addr Start address to read from
     * @param length Bytes Length to read
     * @param readData out: Read data
     * @param outLen out: Read Length
     * @return a result code of this operation
     */
    public int SLE4442Cmd_ReadMainMemory(byte addr, byte length, byte[] readData, int[] outLen){

        // The response is written straight into readData, so readData must hold at least length
        // bytes. outLen is set only on success, and any escape failure returns 2.
        int retCode;
        int[] inLength = new int[1];
        byte[] inBuffer = new byte[11];
        byte slot = 0x00;

        if((addr&0xFF) + (length&0xFF) -1 > 0xFF)
        {
            return SCR_ERR_CODE_INVALID_PARAMETER;
        }

        if(readData==null || outLen==null) {
            return SCR_ERR_CODE_INVALID_PARAMETER;
        }
        if(readData.length<(length&0xFF)) {
            return SCR_ERR_CODE_INVALID_PARAMETER;
        }

        inLength[0] = 0;

        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer[0] = 0x40;
        // A slotFlag of 0 gives 0x80 here, and any other value gives 0x88.
        inBuffer[1] = (byte)(0x80|slot);
        // The requested byte count goes in byte 2 with a high byte of 0, and the start address
        // goes in byte 9.
        inBuffer[2] = length;
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x00;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x30;
        inBuffer[9] = addr;
        inBuffer[10] = 0x00;
        retCode = escape(inBuffer, inBuffer.length, readData, inLength);
        if(retCode==0)
            outLen[0] = inLength[0];
        else{
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }

        return retCode;
    }
    /**
     * Write a data byte to main memory address addr.
     * @param addr addr Address of a word where a data byte will be written.
     * @param data data byte to be written
     * @return a result code of this operation
     */
    public int SLE4442Cmd_UpdateMainMemory(byte addr, byte data)
    {
        int retCode;
        int[] outLength = new int[1];
        byte inBuffer[] = new byte[11];
        byte slot = 0x00;
        byte[] outBuffer = new byte[1];

        // The value 1 is both the data count put into byte 2 and the response length that escape
        // is expected to report.
        outLength[0] = 1;

        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = (byte)outLength[0];
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x01;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x38;
        inBuffer[9] = addr;
        inBuffer[10] = data;

        retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);		
        // If escape succeeds with exactly one byte, only a status of 0x02 returns 8 and any other
        // byte returns 0. An escape failure or any other length returns 2.
        if(retCode==0 && outLength[0] == 1){
            if(outBuffer[0] == 0x02)
            {
                retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            }
        }
        else{ 
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }
        return retCode;
    }
    /**
     * Read data from protection memory starting with the first address
     * @param length Bytes Length to read
     * @param readData out: Read data
     * @param outLen out: Read Length
     * @return a result code of this operation
     */
    public int SLE4442CmdReadProtectionMemory(byte length, byte[] readData, int[] outLen)
    {

        int retCode;
        int[] inLength;
        byte inBuffer[];
        byte slot = 0x00;

        // A length of zero or above 4, or a null output array, returns 8 before anything is sent.
        // The read always starts at address 0.
        if( !(length!=0 && (length&0xFF)<=4) || outLen==null || readData==null)
        {
            return SCR_ERR_CODE_INVALID_PARAMETER;
        }
        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer = new byte[11];

        // readData must hold the full requested length, because escape writes into it directly.
        if(readData.length<length){
            retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            return retCode;
        }

        inLength = new int[1];
        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = length;
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x00;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x34;
        inBuffer[9] = 0x00;
        inBuffer[10] = 0x00;
        retCode = escape(inBuffer, inBuffer.length, readData, inLength);
        if(retCode==0)
            outLen[0] = inLength[0];
        else{
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }
        return retCode;

    }
    /**
     * Write a data byte to the protection memory address.
     * @param addr Address of a word where a data byte will be written
     * @param data data byte to be written 
     * @return a result code of this operation
     */
    public int SLE4442CmdWriteProtectionMemory(byte addr, byte data)
    {

        int retCode;
        int[] outLength;
        byte inBuffer[];
        byte slot = 0x00;
        byte[] outBuffer;

        // Addresses above 31 return 8 without contacting the reader.
        if((addr&0xFF) > 31)
            return SCR_ERR_CODE_INVALID_PARAMETER;

        outLength = new int[1];

        outLength[0] = 1;

        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer = new byte[11];

        outBuffer = new byte[1];

        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = (byte)outLength[0];
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x01;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x3C;
        inBuffer[9] = addr;
        inBuffer[10] = data;
        // The status rule is the same as in SLE4442Cmd_UpdateMainMemory: 0x02 returns 8, and a
        // failed or wrong-length exchange returns 2.
        retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

        if(retCode==0 && outLength[0] == 1){
            if(outBuffer[0] == 0x02)
            {
                retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            }
        }
        else{ 
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }

        return retCode;

    }
    /**
     * Read data from security memory starting with the first address
     * @param length Bytes Length to read
     * @param readData out: Read data
     * @param outLen out: Read Length
     * @return a result code of this operation
     */
    public int SLE4442CmdReadSecurityMemory(byte length, byte[] readData, int[] outLen)
    {

        int retCode;
        byte slot = 0x00;
        byte inBuffer[];
        int[] inLength;
        // The checks match SLE4442CmdReadProtectionMemory: 1 to 4 bytes, always read from address
        // 0, with command byte 0x31.
        if(!(length!=0 && (length&0xFF)<=4) || outLen==null || readData==null)
        {
            return SCR_ERR_CODE_INVALID_PARAMETER;
        }
        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer = new byte[11];	

        if(readData.length<length){
            retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            return retCode;
        }

        inLength = new int[1];
        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = length;
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x00;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x31;
        inBuffer[9] = 0x00;
        inBuffer[10] = 0x00;
        retCode = escape(inBuffer, inBuffer.length, readData, inLength);
        if(retCode==0)
            outLen[0] = inLength[0];
        else{ 
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }

        return retCode;

    }
    /**
     * Write a data byte to the security memory address
     * @param addr Address of a word where a data byte will be written
     * @param data data byte to be written 
     * @return a result code of this operation
     */
    public int SLE4442CmdUpdateSecurityMemory(byte addr, byte data)
    {

        int retCode;
        int[] outLength;
        byte inBuffer[];
        byte slot = 0x00;
        byte[] outBuffer;
        // Addresses above 3 return 8 before anything is sent.
        if((addr&0xFF) > 3)
            return SCR_ERR_CODE_INVALID_PARAMETER;

        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer = new byte[11];
        outLength = new int[1];

        outBuffer = new byte[1];

        outLength[0] = 1;

        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = (byte)outLength[0];
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x01;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x39;
        inBuffer[9] = addr;
        inBuffer[10] = data;

        // The status handling is the same as in the other single-byte writes.
        retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

        if(retCode==0 && outLength[0] == 1){
            if(outBuffer[0] == 0x02)
            {
                retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            }
        }
        else{ 
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }
        return retCode;

    }
    /**
     * Compare 1 byte with the content of one of the four possible locations of the security memory.
     * @param pos Location in the security memory where the byte will be compared
     * 		(should be smaller than 4)
     * @param data data byte to be compared
     * @return a result code of this operation
     */
    public int SLE4442CmdCompareVerificationData(byte pos, byte data)
    {

        int retCode;
        int[] outLength;
        byte inBuffer[];
        byte slot = 0x00;	
        byte[] outBuffer;

        // Positions above 3 return 8 without contacting the reader.
        if((pos&0xFF) > 3)
            return SCR_ERR_CODE_INVALID_PARAMETER;

        if(slotFlag==0)slot = 0;
        else slot = 8;

        inBuffer = new byte[11];
        outLength = new int[1];
        outBuffer = new byte[1];
        outLength[0] = 1;
        inBuffer[0] = 0x40;
        inBuffer[1] = (byte)(0x80|slot);
        inBuffer[2] = (byte)outLength[0];
        inBuffer[3] = 0x00;
        inBuffer[4] = 0x00;
        inBuffer[5] = 0x01;
        inBuffer[6] = 0x03;
        inBuffer[7] = 0x00;
        inBuffer[8] = 0x33;
        inBuffer[9] = pos;
        inBuffer[10] = data;

        retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

        // A status of 0x02 gives 8, which marks a failed comparison. A failed exchange or a
        // response other than one byte gives 2.
        if(retCode==0 && outLength[0] == 1){
            if(outBuffer[0] == 0x02)
            {
                retCode = SCR_ERR_CODE_INVALID_PARAMETER;
            }
        }
        else{
            retCode = SCR_ERR_CODE_CMD_FAIL;
        }

        return retCode;

    }
}
