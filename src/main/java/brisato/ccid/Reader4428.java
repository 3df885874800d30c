package brisato.ccid;

import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_CMD_FAIL;
import static com.fenravel.smartpos.sdk.smartcard.SmartCardManager.SCR_ERR_CODE_INVALID_PARAMETER;

import brisato.hw.HardwareInterface;

/**
 * An SLE4428 card reader functionality 
 */
public class Reader4428 extends Reader {
	
	/**
	 * Create an 4428 card reader
	 * @param hardwareInterface a hardware interface
	 * @throws IllegalArgumentException Thrown an object is null
	 * @throws ReaderException Thrown if an error occur with the reader
	 */
	public Reader4428(HardwareInterface hardwareInterface) throws IllegalArgumentException, ReaderException 
	{

		super(hardwareInterface);
		int ret;
		// Mode 0x03 is sent before the object is handed out, so every later command assumes the
		// reader is already in this card mode.
		ret = this.switchMode((byte)0x03);	// switch to SLE4428
		// A nonzero switchMode result aborts construction, so no instance exists whose mode switch
		// failed.
		if(ret != 0)
			throw new ReaderException("fail to switch card mode");
	}
	
	/**
	 * Create an 4428 card reader
	 * @param hardwareInterface a hardware interface
	 * @param slot Slot number
	 * @throws IllegalArgumentException Thrown if an object is null
	 * @throws ReaderException Thrown if an error occur with the reader
	 */
	public Reader4428(HardwareInterface hardwareInterface, byte slot) throws IllegalArgumentException, ReaderException 
	{

		super(hardwareInterface, slot);
		int ret;
		ret = this.switchMode((byte)0x03);	// switch to SLE4428
		if(ret != 0)
			throw new ReaderException("fail to switch card mode with slot "+slot);
	}
	/**
	 * Write an 8 bits data to the SLE4428 memory in write erase with protection bit mode
	 * 
	 * @param addr Address of a word where 8 bits data will be written.
	 * @param data Data to be written.
	 * @return 0 if the write operation succeeds, 8 if an error occurs.
	 */
	public int SLE4428Cmd_WriteEraseWithPB(int addr, byte data){
		
		// One escape call writes a single byte. It returns 0 on success and 8 for any failure,
		// whether from escape, a bad response length or a bad status.
		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte[] outBuffer = new byte[1];
		byte slot = 0x00;
		
		// A slotFlag of 0 selects slot 0 and any other value selects slot 8. The slot is ORed into
		// byte 1, giving 0x82 or 0x8A.
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		outLength[0]=0;
		
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		// Bits 8-9 of the 10-bit address move into bits 6-7 of the command byte, and the low 8
		// bits go in byte 9. For example, addr 0x1A5 gives 0x31 + 0x40 = 0x71 and byte 9 = 0xA5.
		// Address bits above 0x3FF are dropped.
		inBuffer[8] = (byte)(0x31 + (((addr)&0x300) >> 2));
		inBuffer[9] = (byte)addr;
		inBuffer[10] = data;
		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);
		// Success needs exactly one status byte that is not below 0x5A.
		if( ( retCode!=0) || (outLength[0] !=1) || (outBuffer[0]<0x5A) )  
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;
		
		return retCode;
	}
	/**
	 * Write an 8 bits data to the SLE4428 memory in write erase without protection bit mode
	 * 
	 * @param addr Address of a word where 8 bits data will be written.
	 * @param data Data to be written.
	 * @return 0 if the write operation succeeds, 8 if an error occurs.
	 */
	public int SLE4428Cmd_WriteEraseWithoutPB(int addr, byte data){
		
		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte[] outBuffer = new byte[1];
		byte slot = 0x00;
		
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		outLength[0] = 0;
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		// The command is built the same way as in SLE4428Cmd_WriteEraseWithPB, but with base 0x33.
		inBuffer[8] = (byte)(0x33 + (((addr)&0x300) >> 2));
		inBuffer[9] = (byte)addr;
		inBuffer[10] = data;
		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

		if( (retCode!=0 || outLength[0] !=1) || (outBuffer[0]<0x5A) )  
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;
		
		return retCode;
	}
	/**
	 * Write an 8 bits data to the SLE4428 memory with data comparison
	 * 
	 * @param addr Address of a word where 8 bits data will be written.
	 * @param data Data to be written.
	 * @return 0 if the write operation succeeds, 8 if an error occurs.
	 */
	public int SLE4428Cmd_WritePBWithDataComparison(int addr, byte data){
		
		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte[] outBuffer = new byte[1];
		byte slot = 0x00;
		
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		outLength[0] = 0;
		
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		// The command is built the same way as in SLE4428Cmd_WriteEraseWithPB, but with base 0x30.
		inBuffer[8] = (byte)(0x30 + (((addr)&0x300) >> 2));
		inBuffer[9] = (byte)addr;
		inBuffer[10] = data;
		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

		if( (retCode!=0 || outLength[0] !=1) || (outBuffer[0]<0x5A) )  
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;
		
		return retCode;
	}
	/**
	 * read continuous 9bits data from card
	 * 
	 * @param addr Start address to read from
	 * @param length Bytes Length to read
	 * @param pReadData out: Read data (8 bits)
	 * @param pReadPB out: Read data (9th Bit)
	 * @param pOutLen out: Read Length
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_Read9Bits(int addr, int length, byte[] pReadData, byte[] pReadPB, int[] pOutLen){
		
		// The read is split into chunks of at most 123 bytes. pReadData and pReadPB must each hold
		// length entries, and a length of 0 or less returns 0 with nothing read.
		int i;
		int retCode;
		int nBytes;				/* bytes read in each time */
		int[] pInLen = new int[1];		/* Length for buffer*/
		int[] readLen = new int[1];
		byte pInBuf[];
		byte pOutBuf[];
		byte slot;
		
		readLen[0] = length;
		pInLen[0] = 0;
		pOutLen[0] = 0;

		if(!(pReadPB!=null && pOutLen!=null && pReadData!=null))
		{
			return SCR_ERR_CODE_INVALID_PARAMETER;
		}
		
		while(readLen[0]>0)
		{
			if(readLen[0]>123) nBytes = 123;
			else nBytes = readLen[0];
			
			pInBuf = new byte[11];
			
			slot = 0x00;
			if(slotFlag==0)slot = 0;
			else slot = 8;
			
			pInBuf[0] = 0x40;
			pInBuf[1] = (byte)(0x82|slot);
			// Each data byte comes back with a second byte, so twice nBytes is requested, low byte
			// first. A full chunk gives 246, which is 0xF6 0x00.
			pInBuf[2] = (byte)(2 * nBytes);
			pInBuf[3] = (byte)((2 * nBytes) >> 8);
			pInBuf[4] = 0x01;
			pInBuf[5] = 0x00;
			pInBuf[6] = 0x03;
			pInBuf[7] = 0x00;
			// The address bits are placed as in the write commands, on base 0x0C.
			pInBuf[8] = (byte)(0x0C + (((addr)&0x300) >> 2));
			pInBuf[9] = (byte)addr;
			pInBuf[10] = 0x00;
			
			pOutBuf = new byte[2*nBytes];

			retCode = escape(pInBuf, pInBuf.length, pOutBuf, pInLen);
			// each byte comes back as a data byte followed by its protection bit
			if( retCode !=0 || pInLen[0] != 2 * nBytes)
				retCode = SCR_ERR_CODE_CMD_FAIL;
			// A failed or short chunk returns 2 immediately. Data from earlier chunks stays in the
			// output arrays, and pOutLen keeps its count.
			if(retCode!=0)
				return retCode;
			
			for(i=0; i<nBytes; i++)
			{
				pReadData[pOutLen[0]+i] = pOutBuf[2 * i];
				pReadPB[pOutLen[0]+i] = pOutBuf[2 * i + 1];
				// pInLen is reset from 2 * nBytes to nBytes so that pOutLen counts data bytes
				// rather than raw response bytes.
				pInLen[0] = nBytes;
			}
			
			readLen[0]  -= nBytes;
			// Each chunk starts where the last one ended. For example, a length of 300 reads 123,
			// 123 and then 54 bytes at addr, addr+123 and addr+246.
			addr       += nBytes;
			pOutLen[0] += pInLen[0];
		}
		
		return 0;
	}
	/**
	 * read continuous 8bits data from card without PB,you must get last fun's PB data
	 * 
	 * @param addr Start address to read from
	 * @param length Bytes Length to read
	 * @param pReadData out: Read data (8 bits)
	 * @param pOutLen out: Read Length
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_Read8Bits(int addr, int length, byte[] pReadData, int[] pOutLen){
		
		// This read uses the same chunking as SLE4428Cmd_Read9Bits, but requests one byte per data
		// byte and uses base 0x0E. The escape result is returned unchanged.
		int retCode;
		int nBytes;				/* bytes read in each time */
		int[] pInLen = new int[1];		/* Length for buffer*/
		int[] readLen = new int[1];
		byte pInBuf[];
		byte pOutBuf[];
		byte slot;

		readLen[0] = length;
		pInLen[0] = 0;
		pOutLen[0] = 0;

		if(!(pOutLen!=null && pReadData!=null))
		{
			return SCR_ERR_CODE_INVALID_PARAMETER;
		}
		
		while(readLen[0]>0)
		{
			if (readLen[0]>123) nBytes = 123;
			else nBytes = readLen[0];
			
			pInBuf = new byte[11];
			
			slot = 0x00;
			if(slotFlag==0)slot = 0;
			else slot = 8;

			pInBuf[0] = 0x40;
			pInBuf[1] = (byte)(0x82|slot);
			pInBuf[2] = (byte)nBytes;
			pInBuf[3] = (byte)(nBytes >> 8);
			pInBuf[4] = 0x00;
			pInBuf[5] = 0x00;
			pInBuf[6] = 0x03;
			pInBuf[7] = 0x00;
			pInBuf[8] = (byte)(0x0E + (((addr)&0x300) >> 2));
			pInBuf[9] = (byte)addr;
			pInBuf[10] = 0x00;
			pInLen[0] = 0x00;
			pOutBuf = new byte[nBytes];
			retCode = escape(pInBuf, pInBuf.length, pOutBuf, pInLen);

			if(retCode!=0)
				return retCode;
			System.arraycopy(pOutBuf, 0, pReadData, pOutLen[0], pInLen[0]);
			readLen[0]-=nBytes;
			addr+=nBytes;
			// pOutLen adds up the lengths reported for each chunk, not the lengths requested.
			pOutLen[0] += pInLen[0];
		}
		return 0;
	}
	/**
	 * Decrease the error counter, verify 1st & 2nd PSC, and then erase the error counter.
	 * 
	 * @param psc1 The first PSC
     * @param psc2 The second PSC
     * @param retLen out: set to 2 if an operation failed, otherwise 0
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_VerifyPSCAndEraseErrorCounter(
			byte psc1, byte psc2, int[] retLen){

		// The steps run in a fixed order: read the counter, clear one bit, write the counter,
		// check PSC1, check PSC2, then reset the counter. The first failure sets retLen[0] to 2
		// and returns.
		byte[] errorCounter = new byte[1];
		byte[] psbFlag = new byte[1];
		int[] readLen = new int[1];
		int i, ret;

		if(retLen==null)return SCR_ERR_CODE_INVALID_PARAMETER;

		retLen[0] = 0;

		// The error counter is read together with its protection bit from address 0x3FD.
		ret = SLE4428Cmd_Read9Bits(0x03fd, 1, errorCounter, psbFlag, readLen);
		if( ret !=0){  
			retLen[0] = 2;
			return ret;
		}
		// find the lowest bit still set in the error counter
		for(i=0; i<8; i++)
		{
			if((errorCounter[0] & (1 << i)) != 0)break;
		}
		// If no set bit is left, 8 is returned and neither PSC is ever sent.
		if(i == 8)
		{
			ret = SCR_ERR_CODE_INVALID_PARAMETER;
			retLen[0] = 2;
			return ret;
		}

		// The lowest set bit is cleared. For example, 0xFF becomes 0xFE, and 0xF8 becomes 0xF0.
		errorCounter[0] &= (~(1 << i));

		// The reduced counter is written before either PSC is checked, so an attempt is used up
		// even when verification fails.
		ret = SLE4428Cmd_WriteErrorCounter(errorCounter[0]);      

		if(ret != 0)
		{
			retLen[0] = 2;
			return ret;
		}
		ret = SLE4428Cmd_Verify1stPSC(psc1);
		if(ret != 0)
		{
			retLen[0] = 2;
			return ret;
		}
		ret = SLE4428Cmd_Verify2ndPSC(psc2);
		if(ret != 0)
		{
			retLen[0] = 2;
			return ret;
		}
		// Writing 0xFF, which sets all counter bits again, happens only after both PSC checks have
		// passed.
		ret = SLE4428Cmd_WriteEraseWithoutPB(0x03fd, (byte)0xFF);
		if(ret != 0)
		{
			retLen[0] = 2;
			return ret;
		}

		return ret;
	}
	
	/**
	 * Write the Error Counter without Comparison at address 3FD(H)
	 * 
	 * @param errorCounter The data will be written as the Error Counter value
     *
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_WriteErrorCounter(byte errorCounter){

		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte[] outBuffer = new byte[1];
		byte slot = 0x00;
		
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		outLength[0] = 0;
		
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		// Unlike the other writes, the command byte and address are fixed here. Success needs a
		// status byte of at least 0x04.
		inBuffer[8] = (byte)0xF2;
		inBuffer[9] = (byte)0xFD;
		inBuffer[10] = errorCounter;
		
		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

		if((retCode!=0 || outLength[0] !=1) || (outBuffer[0] < 0x04) ) 
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;

		return retCode;
	}
	
	/**
	 * Verify the first Protection Storage Code (PSC1)
	 * 
	 * @param psc1 First PSC value
     *
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_Verify1stPSC(byte psc1){

		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte slot = 0x00;
		
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		byte[] outBuffer = new byte[1];
		
		outLength[0] = 0;
		
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		inBuffer[8] = (byte)0xCD;
		inBuffer[9] = (byte)0xFE;
		inBuffer[10] = psc1;

		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

		// A single status byte of exactly 0x02 counts as success, and anything else returns 8.
		if( (retCode!=0 || outLength[0] !=1) || (outBuffer[0] != 0x02) )  
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;

		return retCode;
	}
	
	/**
	 * Verify the second Protection Storage Code (PSC2)
     * 
	 * @param psc2 Second PSC value
     *
	 * @return a result code of this operation
	 */
	public int SLE4428Cmd_Verify2ndPSC(byte psc2){

		int retCode;
		int[] outLength = new int[1];
		byte[] inBuffer = new byte[11];
		byte slot = 0x00;
		
		if(slotFlag==0)slot = 0;
		else slot = 8;
		
		byte[] outBuffer = new byte[1];
		
		outLength[0] = 0;
		
		inBuffer[0] = 0x40;
		inBuffer[1] = (byte)(0x82|slot);
		inBuffer[2] = 0x01;
		inBuffer[3] = 0x00;
		inBuffer[4] = 0x00;
		inBuffer[5] = 0x01;
		inBuffer[6] = 0x03;
		inBuffer[7] = 0x00;
		inBuffer[8] = (byte)0xCD;
		inBuffer[9] = (byte)0xFF;
		inBuffer[10] = psc2;
		
		retCode = escape(inBuffer, inBuffer.length, outBuffer, outLength);

		if((retCode!=0 || outLength[0] !=1) || (outBuffer[0] != 0x02) )  
			retCode = SCR_ERR_CODE_INVALID_PARAMETER;

		return retCode;
	}
}
