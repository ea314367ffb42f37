/*
 * Builds fixed-layout Modbus request frames with 0xFF in the first byte and hands them to
 * PMDRRS232 for transfer. Each public method fills the function code, register address and payload
 * from hex strings. It then runs CRCCheck over everything but the last two bytes and stores the
 * result, low byte first, in those two slots. ReadSingle uses function 0x03, writePda uses
 * function 0x10 on register 0x2500, and WriteSingle and WriteOnly use function 0x06; those last
 * two differ only in which PMDRRS232 call sends the frame and what they return.
 */
package zaltafen.yt.ytpmdr;

import java.io.IOException;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyException;

public class PMDRRW {

	// Modbus CRC16 over all bytes except the last two (reserved for the CRC itself)
	private static int CRCCheck(byte[] byteaddr) {
		int i, j;
		// Starts from 0xFFFF and shifts right, folding in the reflected polynomial 0xA001 whenever
		// the dropped bit is 1. Callers must size the array with two spare trailing bytes, or the
		// last data bytes are left out of the sum; an array shorter than two returns 0xFFFF
		// unchanged.
		int reg_crc = 0xFFFF;
		int length = byteaddr.length-2;
		for (i = 0; i < length; i++) {
			reg_crc ^=  byteaddr[i]&0xFF;
			for (j = 0; j < 8; j++) {
				if ((reg_crc & 0x0001) == 0x01) {
					reg_crc = (reg_crc >> 1) ^ 0xA001;
				} else {
					reg_crc = reg_crc >> 1;
				}
			}
		}
		return reg_crc;
	}

	/**
	 * StrAddress must hold at least four hex digits; only the first four become the big-endian
	 * register address. CntAddress is written as a big-endian 16-bit count, so a count of 20
	 * becomes bytes 0x00 0x14.
	 */
	public static String ReadSingle(String StrAddress, int CntAddress,
			int TimeWait) throws Exception {
		/*** 设置寄存器数量 **/
		String Read_count = String.format("%04X", CntAddress);
		/*** 地址为 StrAddress **/

		byte[] send_data = new byte[8];

		send_data[0] = (byte) (0xFF & 0xFF);

		//单个读
		send_data[1] = (byte) (0x03 & 0xFF);


		// 寄存器地址
		send_data[2] = (byte) ((Integer.parseInt(StrAddress.substring(0, 2),16)) & 0xFF);
		send_data[3] = (byte) ((Integer.parseInt(StrAddress.substring(2, 4),16)) & 0xFF);
		// 寄存器数量
		send_data[4] = (byte) ((Integer.parseInt(Read_count.substring(0, 2),16)) & 0xFF);
		send_data[5] = (byte) ((Integer.parseInt(Read_count.substring(2, 4),16)) & 0xFF);

		int crc = PMDRRW.CRCCheck(send_data);

		// %04x pads to four digits so both substrings always exist; for crc 0x1234 the frame ends
		// 0x34 0x12, because Modbus sends the CRC low byte first.
		String crcCheck = String.format("%04x", crc);

		String tmpCrcCheck1 = crcCheck.substring(2, 4);
		String tmpCrcCheck2 = crcCheck.substring(0, 2);

		send_data[6] = (byte) ((Integer.parseInt(tmpCrcCheck1,16)) & 0xFF);
		send_data[7] = (byte) ((Integer.parseInt(tmpCrcCheck2,16)) & 0xFF);

		return PMDRRS232.read(send_data, CntAddress, TimeWait);
	}

	/**
	 * address is parsed as hexadecimal and zero-padded to eight digits, so "1A2B" becomes
	 * "00001A2B" and fills bytes 7 to 10 as 0x00 0x00 0x1A 0x2B, big-endian across the two
	 * registers.
	 */
	public static String writePda(String address) throws Exception {
		String ad = String.format("%08X", Long.parseLong(address,16));
		byte[] send_data = new byte[13];

		send_data[0] = (byte) (0xFF & 0xFF);
		send_data[1] = (byte) (0x10 & 0xFF);

		/**** PDA地址 ****/
		send_data[2] = (byte) (0x25 & 0xFF);
		// Start register 0x2500, register count 2 and byte count 4 are fixed, so the payload is
		// always exactly one 32-bit value.
		send_data[3] = (byte) (0x00 & 0xFF);

		/*****寄存器数量 ****/
		send_data[4] = (byte) (0x00 & 0xFF);
		send_data[5] = (byte) (0x02 & 0xFF);

		/****字节数量  ****/
		send_data[6] = (byte) (0x04 & 0xFF);

		LogModel.i("YT**PMDRRW", "w ad," + ad);

		send_data[7] = (byte) ((Integer.parseInt(ad.substring(0, 2),16)) & 0xFF);
		send_data[8] = (byte) ((Integer.parseInt(ad.substring(2, 4),16)) & 0xFF);
		send_data[9] = (byte) ((Integer.parseInt(ad.substring(4, 6),16)) & 0xFF);
		send_data[10] = (byte) ((Integer.parseInt(ad.substring(6, 8),16)) & 0xFF);

		int crc = PMDRRW.CRCCheck(send_data);

		String crcCheck = String.format("%04x", crc);
		String tmpCrcCheck1 = crcCheck.substring(2, 4);
		String tmpCrcCheck2 = crcCheck.substring(0, 2);

		send_data[11] = (byte) ((Integer.parseInt(tmpCrcCheck1,16)) & 0xFF);
		send_data[12] = (byte) ((Integer.parseInt(tmpCrcCheck2,16)) & 0xFF);

		// "FF10" matches the first two bytes of this frame, address byte 0xFF and function 0x10.
		String strWrite = PMDRRS232.send(send_data, send_data.length, "FF10");

		return strWrite;
	}

	/**
	 * Address and Data each need at least four hex digits; the first four of each go out
	 * big-endian, followed by the CRC, and the reply string from PMDRRS232.write is returned as
	 * is.
	 */
	public static String WriteSingle(String Address, String Data, int TimeWait)
			throws Exception {

		byte[] send_data = new byte[8];

		send_data[0] = (byte) (0xFF & 0xFF);

		/***06表示单个写命令 **/
		send_data[1] = (byte) (0x06 & 0xFF);
		/*** 地址 ***/
		send_data[2] = (byte) ((Integer.parseInt(Address.substring(0, 2),16)) & 0xFF);
		send_data[3] = (byte) ((Integer.parseInt(Address.substring(2, 4),16)) & 0xFF);

		/*****要写的数据 **********/
		send_data[4] = (byte) ((Integer.parseInt(Data.substring(0, 2),16)) & 0xFF);
		send_data[5] = (byte) ((Integer.parseInt(Data.substring(2, 4),16)) & 0xFF);

		int crc = PMDRRW.CRCCheck(send_data);

		String crcCheck = String.format("%04x", crc);

		String tmpCrcCheck1 = crcCheck.substring(2, 4);
		String tmpCrcCheck2 = crcCheck.substring(0, 2);

		send_data[6] = (byte) ((Integer.parseInt(tmpCrcCheck1,16)) & 0xFF);
		send_data[7] = (byte) ((Integer.parseInt(tmpCrcCheck2,16)) & 0xFF);

		String strWrite = PMDRRS232.write(send_data, TimeWait);

		return strWrite;
	}

	/**
	 * Builds the same function 0x06 frame as WriteSingle but sends it through PMDRRS232.WriteOnly,
	 * returning true whenever that call does not throw, so no reply reaches the caller.
	 */
	public static boolean WriteOnly(String Address, String Data, int TimeWait) throws IOException, InterruptedException, MyException{
		byte[] send_data = new byte[8];
		
		send_data[0] = (byte) (0xFF & 0xFF);
		
		send_data[1] = (byte) (0x06 & 0xFF);
		
		send_data[2] = (byte) ((Integer.parseInt(Address.substring(0, 2),16)) & 0xFF);
		send_data[3] = (byte) ((Integer.parseInt(Address.substring(2, 4),16)) & 0xFF);
		
		send_data[4] = (byte) ((Integer.parseInt(Data.substring(0, 2),16)) & 0xFF);
		send_data[5] = (byte) ((Integer.parseInt(Data.substring(2, 4),16)) & 0xFF);
		
		int crc = PMDRRW.CRCCheck(send_data);
		
		String crcCheck = String.format("%04x", crc);
		
		String tmpCrcCheck1 = crcCheck.substring(2, 4);
		String tmpCrcCheck2 = crcCheck.substring(0, 2);
		
		send_data[6] = (byte) ((Integer.parseInt(tmpCrcCheck1,16)) & 0xFF);
		send_data[7] = (byte) ((Integer.parseInt(tmpCrcCheck2,16)) & 0xFF);	
		
		PMDRRS232.WriteOnly(send_data, TimeWait);
		
		return true;
		
	}

}
