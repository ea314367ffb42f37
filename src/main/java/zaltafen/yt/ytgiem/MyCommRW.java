/*
 * Builds binary request frames for a serial device protocol, sends them through MyRs232 and checks
 * the hex-string replies that come back. Each frame has a four-byte head (device address, function
 * code, two fixed bytes), address and length fields with the high byte first, optional data bytes,
 * the terminator pair 0x3A 0x91, and a CRC16 from CRCCheck appended low byte first. Every public
 * exchange tries up to three times and returns the whole uppercase hex reply on success. Five-byte
 * replies whose second byte is C5, C6 or C8 become exceptions whose text comes from Messages.
 * RunningCheck reads a status word through ReadAddr, and WriteAddr(long, ...) calls it before
 * sending when asked to.
 */
package zaltafen.yt.ytgiem;

import android.util.Log;

/**
 * All members are static and the class holds no fields, so calls share nothing but the serial link
 * behind MyRs232.
 */
public class MyCommRW {
	/**
	 * 通讯读写函数（校验采用 modbusRTU CRC16 算法）
	 * 
	 */

	/* CRC 效验 */
	private static int CRCCheck(byte[] data) {
		// Runs the Modbus RTU CRC16 (start 0xFFFF, reflected polynomial 0xA001, one right shift
		// per bit) over every byte except the last two. Callers can therefore pass the full buffer
		// before its two CRC slots are filled. The result never exceeds 0xFFFF.
		int i, j, reg_crc;
		reg_crc = 0Xffff;
		for (i = 0; i < data.length - 2; i++) {
			// The & 0xff stops sign extension: without it, byte 0x91 would be XORed in as a
			// negative int and would set the upper bits of reg_crc.
			reg_crc ^= data[i] & 0xff;
			for (j = 0; j < 8; j++) {
				if ((reg_crc & 1) == 1) {
					reg_crc = (reg_crc >> 1) ^ 0xa001;
				} else {
					reg_crc >>= 1;
				}
			}
		}
		return reg_crc;
	};

	/* 读功能(地址4字节， 读取长度2字节) */
	public static String ReadAddr(long Addr, int AddrLen) throws Exception {
		// Layout: bytes 0-3 head, 4-7 address, 8-9 read length, 10-11 terminators, 12-13 CRC.
		byte send_data[] = new byte[14];// 定义发送缓冲区-14
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x45; // 0x45 功能码 读
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		// The four substrings below expect exactly eight hex digits, split high byte first, so
		// Addr must fit in 32 bits; 0x401448 gives "00401448", which is sent as 00 40 14 48.
		String Read_addr = MySysDataDeal.PadLeft(
				Long.toString(Addr, 16).toUpperCase(), 8, "0");
		send_data[4] = (byte) (Integer.parseInt(Read_addr.substring(0, 2), 16) & 0xFF); // 地址-4
		send_data[5] = (byte) (Integer.parseInt(Read_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[6] = (byte) (Integer.parseInt(Read_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Read_addr.substring(6, 8), 16) & 0xFF); // add
		// 0
		// 字节放前面
		String Read_len = String.format("%04x", (AddrLen));// 读取字节数
		// %04x yields four hex digits for lengths 0 to 0xFFFF, sent high byte first; AddrLen 2
		// gives "0002", sent as 00 02.
		send_data[8] = (byte) (Integer.parseInt(Read_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Read_len.substring(2, 4), 16) & 0xFF);
		send_data[10] = 0x3A; // : 结束符
		send_data[11] = (byte) 0x91; // 结束符
		// The CRC is taken while bytes 12 and 13 are still zero, and CRCCheck skips them anyway.
		// Digits 2-3 (the low byte) go first: a CRC of 0x1A2B gives "1a2b", sent as 2B then 1A,
		// the Modbus RTU order.
		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[12] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[13] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF); // 校验码
		// 字节放在后面

		/* 读数据 */
		String recv_data;
		// A reply that is not empty, not 10 characters and not the success length, or has the
		// right length but the wrong leading bytes, makes the loop send the same frame again, at
		// most three times; an empty reply or the third miss ends in the exception after it.
		for (int resend = 0; resend < 3; resend++) {
			// The expected data length goes to MyRs232.Read with the frame; the reply is
			// uppercased so the later "C5" and "45" tests match.
			recv_data = MyRs232.Read(send_data, AddrLen).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.3")); //$NON-NLS-1$
			// An empty reply stops retrying at once and falls through to the exception after the
			// loop.
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C5")) {// 返回0xC5
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.8")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.10")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.12")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.14")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.15")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.16")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == ((AddrLen) * 2 + 6 + 4)) {
				// *2：每个字节用两个16进制字符表示；6 + 4：固定部分长度
				if (recv_data.substring(0, 2).equals("01")
						&& recv_data.substring(2, 4).equals("45")) // 返回 0x45
				{
					// Success needs AddrLen*2+10 characters (AddrLen 2 gives 14) starting 01 45.
					// The whole reply, header included, is returned, so callers cut data out by
					// position, as RunningCheck does.
					return recv_data;
				}
			}

		}
		// Reached after an empty reply, or after three replies of unexpected length or header.
		throw new Exception(Messages.getString("MyCommRW.4")); //$NON-NLS-1$
	}

	/**
	 * Builds the same 14-byte frame as ReadAddr(long, int), with the address from giemmode.AddrR
	 * and the length from giemmode.LenR, and handles replies the same way.
	 */
	public static String ReadAddr(MyMode.GiemMode giemmode) throws Exception {
		byte send_data[] = new byte[14];// 定义发送缓冲区-14
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x45; // 0x45 功能码 读
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		String Read_addr = MySysDataDeal.PadLeft(
				Long.toString(giemmode.AddrR, 16).toUpperCase(), 8, "0");
		send_data[4] = (byte) (Integer.parseInt(Read_addr.substring(0, 2), 16) & 0xFF); // 地址-4

		send_data[5] = (byte) (Integer.parseInt(Read_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[6] = (byte) (Integer.parseInt(Read_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Read_addr.substring(6, 8), 16) & 0xFF); // add
		// 0
		// 字节放前面
		String Read_len = String.format("%04x", (giemmode.LenR));// 读取字节数
		send_data[8] = (byte) (Integer.parseInt(Read_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Read_len.substring(2, 4), 16) & 0xFF);
		send_data[10] = 0x3A; // : 结束符
		send_data[11] = (byte) 0x91; // 结束符

		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[12] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[13] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF); // 校验码
		// 字节放在后面

		/* 读数据 */
		String recv_data;
		// Same retry and reply rules as the other ReadAddr, with giemmode.LenR giving the success
		// length LenR*2+10.
		for (int resend = 0; resend < 3; resend++) {
			recv_data = MyRs232.Read(send_data, giemmode.LenR).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.22")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C5")) {// 返回0xC5
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.27")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.29")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.31")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.33")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.34")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.35")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == ((giemmode.LenR) * 2 + 6 + 4)) {
				// *2：每个字节用两个16进制字符表示；6 + 4：固定部分长度
				if (recv_data.substring(0, 2).equals("01")
						&& recv_data.substring(2, 4).equals("45")) // 返回 0x45
				{
					return recv_data;
				}
			}

		}
		throw new Exception(Messages.getString("MyCommRW.23")); //$NON-NLS-1$
	}

	/* 写功能(地址4字节) */
	public static String WriteAddr(MyMode.GiemMode giemmode) throws Exception {
		int i;
		// Ten bytes of head, address and length come first, then LenW data bytes, then two
		// terminators and two CRC bytes; LenW 2 gives a 16-byte frame.
		byte send_data[] = new byte[giemmode.LenW + 14];// 定义发送缓冲区
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x46; // 0x46 功能码 写
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		String Write_addr = MySysDataDeal.PadLeft(
				Long.toString(giemmode.AddrW, 16).toUpperCase(), 8, "0");
		send_data[4] = (byte) (Integer.parseInt(Write_addr.substring(0, 2), 16) & 0xFF); // 地址-4
		send_data[5] = (byte) (Integer.parseInt(Write_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[6] = (byte) (Integer.parseInt(Write_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Write_addr.substring(6, 8), 16) & 0xFF); // add
		// 0
		// 字节放前面

		String Write_len = String.format("%04x", (giemmode.LenW));// 写入字节数
		send_data[8] = (byte) (Integer.parseInt(Write_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Write_len.substring(2, 4), 16) & 0xFF);

		// 高字节放在前面
		String Write_data = MySysDataDeal.PadLeft(
				Long.toString(giemmode.Para, 16), giemmode.LenW * 2, "0");
		// Para is written in hex, padded on the left to LenW*2 digits, high byte first: LenW 2 and
		// Para 500 give "1f4", then "01f4", sent as 01 F4. parseInt with radix 16 takes the
		// lower-case digits, and only the first LenW*2 digits are read.
		for (i = 0; i < giemmode.LenW; i++) {
			// 数据转成16进制，占8位
			send_data[i + 10] = (byte) (Integer.parseInt(Write_data.substring(
					i * 2, i * 2 + 2), 16) & 0xFF);
		}
		// The terminators follow the data, so their position moves with LenW.
		send_data[giemmode.LenW + 10] = 0x3A; // : 结束符
		send_data[giemmode.LenW + 11] = (byte) 0x91; // 结束符

		// The CRC covers head, address, length, data and terminators, and its two bytes land in
		// the last two slots.
		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[giemmode.LenW + 12] = (byte) (Integer.parseInt(
				crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[giemmode.LenW + 13] = (byte) (Integer.parseInt(
				crcCheck.substring(0, 2), 16) & 0xFF); // 校验码

		/* 写数据 */
		String recv_data;
		for (int resend = 0; resend < 3; resend++) {
			// Write gets no expected length; a write reply is judged only against fixed sizes
			// below.
			recv_data = MyRs232.Write(send_data).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.64")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				// Write errors arrive as 01 C6, and code 08 has its own message alongside 01 to
				// 04.
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C6")) {// 返回0xC6
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.69")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.71")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.73")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.75")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("08")) {
						throw new Exception(Messages.getString("MyCommRW.77")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.78")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.79")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == 20) {
				// 写入时接收数据长度为定值
				if (recv_data.substring(0, 2).equals("01")
						&& recv_data.substring(2, 4).equals("46")) // 返回 0x46
				{
					// A 20-character (ten-byte) reply starting 01 46 is returned whole; a
					// 20-character reply with another header, or any other length, is sent again.
					return recv_data;
				}
			}
		}
		throw new Exception(Messages.getString("MyCommRW.65")); //$NON-NLS-1$
	}

	/* 写功能(地址4字节) */
	public static String WriteAddr(long Addr, int AddrLen, String AddrData2,
			boolean CheckRunning, int mode) throws Exception {
		int i;
		// Sized like the other write frame: AddrLen data bytes between the ten-byte head and the
		// four trailing bytes.
		byte send_data[] = new byte[AddrLen + 14];// 定义发送缓冲区
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x46; // 0x46 功能码 写
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		String Write_addr = MySysDataDeal.PadLeft(
				Long.toString(Addr, 16).toUpperCase(), 8, "0");

		send_data[4] = (byte) (Integer.parseInt(Write_addr.substring(0, 2), 16) & 0xFF); // 地址-4
		send_data[5] = (byte) (Integer.parseInt(Write_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[6] = (byte) (Integer.parseInt(Write_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Write_addr.substring(6, 8), 16) & 0xFF); // add
		// 0
		// 字节放前面

		String Write_len = String.format("%04x", (AddrLen));// 写入字节数
		send_data[8] = (byte) (Integer.parseInt(Write_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Write_len.substring(2, 4), 16) & 0xFF);
		// 将不足长度在末尾补0
		while (AddrData2.length() < ((AddrLen) * 2)) {
			AddrData2 += "0";
		}
		// AddrData2 has been padded on the right, so AddrLen 2 and "12" become "1200", sent as 12
		// 00. Characters past AddrLen*2 are ignored, and a non-hex pair throws
		// NumberFormatException before anything is sent.
		for (i = 0; i < AddrLen; i++) {
			// 数据转成16进制，占8位
			send_data[i + 10] = (byte) (Integer.parseInt(AddrData2.substring(
					i * 2, i * 2 + 2), 16) & 0xFF);
		}
		send_data[AddrLen + 10] = 0x3A; // : 结束符
		send_data[AddrLen + 11] = (byte) 0x91; // 结束符

		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[AddrLen + 12] = (byte) (Integer.parseInt(
				crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[AddrLen + 13] = (byte) (Integer.parseInt(
				crcCheck.substring(0, 2), 16) & 0xFF); // 校验码

		// The status check runs after the frame is built but before any send, so a failed check or
		// a failed status read throws and nothing is written; mode picks the bits tested.
		if (CheckRunning) {
			/* 运行检测检测 */
			RunningCheck(mode);

		}

		String recv_data;
		// Logs the eight-digit address followed by the padded data string, once, before the first
		// attempt.
		Log.e("AA", Write_addr + AddrData2);
		// Same reply rules as the other WriteAddr: 01 C6 errors throw, and only a 20-character
		// reply starting 01 46 succeeds.
		for (int resend = 0; resend < 3; resend++) {
			recv_data = MyRs232.Write(send_data).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.87")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C6")) {// 返回0xC6
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.92")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.94")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.96")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.98")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("08")) {
						throw new Exception(Messages.getString("MyCommRW.100")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.101")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.102")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == 20) {
				// 写入时接收数据长度为定值
				if (recv_data.substring(0, 2).equals("01")
						&& recv_data.substring(2, 4).equals("46")) // 返回 0x46
				{
					return recv_data;
				}
			}
		}
		throw new Exception(Messages.getString("MyCommRW.88")); //$NON-NLS-1$
	}

	public static String RWAddr(long AddrW, long AddrData, long AddrR,
			int AddrLenR) throws Exception {
		// Layout: write address in bytes 4-7, write value 8-11, read address 12-15, read length
		// 16-17, terminators 18-19, CRC 20-21.
		byte send_data[] = new byte[22];// 定义发送缓冲区-22
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x48; // 0x48 功能码 写后读
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;

		String W_addr = MySysDataDeal.PadLeft(
				Long.toString(AddrW, 16).toUpperCase(), 8, "0");

		send_data[4] = (byte) (Integer.parseInt(W_addr.substring(0, 2), 16) & 0xFF); // 地址-4
		send_data[5] = (byte) (Integer.parseInt(W_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[6] = (byte) (Integer.parseInt(W_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(W_addr.substring(6, 8), 16) & 0xFF); // add
		// 0
		// 高字节放在前面
		String Addr_data = MySysDataDeal.PadLeft(
				Long.toString(AddrData, 16).toUpperCase(), 8, "0");
		// The written value always takes four bytes whatever AddrLenR is, padded like the
		// addresses: 0x12 gives "00000012", sent as 00 00 00 12.
		send_data[8] = (byte) (Integer.parseInt(Addr_data.substring(0, 2), 16) & 0xFF); // 写数据
		// -4
		send_data[9] = (byte) (Integer.parseInt(Addr_data.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[10] = (byte) (Integer.parseInt(Addr_data.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[11] = (byte) (Integer.parseInt(Addr_data.substring(6, 8), 16) & 0xFF); // add
		// 0

		// 高字节放在前面
		String R_addr = MySysDataDeal.PadLeft(
				Long.toString(AddrR, 16).toUpperCase(), 8, "0");
		send_data[12] = (byte) (Integer.parseInt(R_addr.substring(0, 2), 16) & 0xFF); // 读数据
		// -4
		send_data[13] = (byte) (Integer.parseInt(R_addr.substring(2, 4), 16) & 0xFF); // add
		// 2
		send_data[14] = (byte) (Integer.parseInt(R_addr.substring(4, 6), 16) & 0xFF); // add
		// 1
		send_data[15] = (byte) (Integer.parseInt(R_addr.substring(6, 8), 16) & 0xFF); // add
		// 0

		String Read_len = String.format("%04x", (AddrLenR));// 读取字节数
		send_data[16] = (byte) (Integer.parseInt(Read_len.substring(0, 2), 16) & 0xFF);
		send_data[17] = (byte) (Integer.parseInt(Read_len.substring(2, 4), 16) & 0xFF);
		send_data[18] = 0x3A; // : 结束符
		send_data[19] = (byte) 0x91; // 结束符

		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[20] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[21] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF); // 校验码

		String recv_data;
		for (int resend = 0; resend < 3; resend++) {
			// Uses the three-argument Read with the read length; replies are checked against C8
			// for errors and 48 for success.
			recv_data = MyRs232.Read(send_data, 1, AddrLenR).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.110")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C8")) {// 返回0xC8
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.115")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.117")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.119")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.121")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("08")) {
						throw new Exception(Messages.getString("MyCommRW.123")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.124")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.125")); //$NON-NLS-1$
				}
			}

			else if (recv_data.length() == ((AddrLenR) * 2 + 6 + 4)) {
				// *2：每个字节用两个16进制字符表示；6 + 4：固定部分长度
				if (recv_data.substring(0, 2).equals("01")
						&& recv_data.substring(2, 4).equals("48")) // 返回 0x48
				{
					// Success needs AddrLenR*2+10 characters starting 01 48, the same length rule
					// as a plain read.
					return recv_data;
				}
			}
		}
		throw new Exception(Messages.getString("MyCommRW.111")); //$NON-NLS-1$
	}

	/* 运行检测，防止系统在运行时写参数等操作 */
	static public void RunningCheck(int mode) throws Exception {
		// 读取状态字 ReadAddr(0x401448,2)
		String run_check = MyCommRW.ReadAddr(0x401448L, 2);
		// For a two-byte read, ReadAddr returns 14 characters, and characters 6-9 (reply bytes
		// four and five) are parsed as one 16-bit word. Mode 1 passes only with bit 0 clear and
		// bit 5 set: 0x0020 passes, while 0x0021 and 0x0000 fail. Mode 2 tests only bit 0, and any
		// other mode tests nothing, though the read itself still runs and can throw.
		switch (mode) {
		case 1:
			// bit0 必须为0 且 bit5 必须为1
			if ((Integer.valueOf(run_check.substring(6, 10), 16) & 0X0001) != 0)
				throw new Exception(Messages.getString("MyCommRW.129")); //$NON-NLS-1$
			// Masking with 0x0020 leaves either 0 or 32, so comparing with 32 means bit 5 is set.
			if ((Integer.valueOf(run_check.substring(6, 10), 16) & 0X0020) != 32)
				throw new Exception(Messages.getString("MyCommRW.128")); //$NON-NLS-1$
			break;

		case 2:
			// bit0 必须为0
			if ((Integer.valueOf(run_check.substring(6, 10), 16) & 0X0001) != 0)
				throw new Exception(Messages.getString("MyCommRW.130")); //$NON-NLS-1$
			break;
		}

	}

	/* 读功能(地址2字节) */
	public static String ReadINV(String Addr, int AddrLen) throws Exception {
		byte send_data[] = new byte[14];// 定义发送缓冲区-14

		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x6D; // 0x6D 功能码 读
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		send_data[4] = 0;
		send_data[5] = 0;
		// Addr is a hex string of at least four digits, of which only the first four are used, as
		// bytes 6-7, while bytes 4-5 stay zero; "1A2B" gives 00 00 1A 2B.
		send_data[6] = (byte) (Integer.parseInt(Addr.substring(0, 2), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Addr.substring(2, 4), 16) & 0xFF); // add
		// 0
		// 字节放前面
		String Read_len = String.format("%04x", (AddrLen));// 读取字节数
		send_data[8] = (byte) (Integer.parseInt(Read_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Read_len.substring(2, 4), 16) & 0xFF);
		send_data[10] = 0x3A; // : 结束符
		send_data[11] = (byte) 0x91; // 结束符

		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[12] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[13] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF); // 校验码
		// 字节放在后面

		/* 读数据 */
		String recv_data;
		// Errors are detected as for ReadAddr, using the "01" "C5" header.
		for (int resend = 0; resend < 3; resend++) {
			recv_data = MyRs232.Read(send_data, AddrLen).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.0")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C5")) {// 返回0xC5
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.138")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.140")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.142")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.144")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.145")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.146")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == ((AddrLen) * 2 + 6 + 4)) {

				// Only the length is checked here, so any reply of AddrLen*2+10 characters is
				// returned, whatever its first bytes are.
				return recv_data;

			}

		}
		throw new Exception(Messages.getString("MyCommRW.134")); //$NON-NLS-1$
	}

	/* 写功能(地址2字节) */
	public static String WriteINV(String Addr, int AddrLen, String AddrData)
			throws Exception {
		int i;
		byte send_data[] = new byte[AddrLen + 14];// 定义发送缓冲区
		send_data[0] = 0x01; // 设备地址
		send_data[1] = 0x6E; // 0x6E 功能码 写
		send_data[2] = 0x55; // 设备类型
		send_data[3] = 0x75;
		send_data[4] = 0;
		send_data[5] = 0;
		send_data[6] = (byte) (Integer.parseInt(Addr.substring(0, 2), 16) & 0xFF); // add
		// 1
		send_data[7] = (byte) (Integer.parseInt(Addr.substring(2, 4), 16) & 0xFF); // add
		// 0
		// 字节放前面

		String Write_len = String.format("%04x", (AddrLen));// 写入字节数
		send_data[8] = (byte) (Integer.parseInt(Write_len.substring(0, 2), 16) & 0xFF);
		send_data[9] = (byte) (Integer.parseInt(Write_len.substring(2, 4), 16) & 0xFF);
		// AddrData is not padded: it must hold at least AddrLen*2 hex digits, or substring throws
		// before sending; AddrLen 2 needs something like "00FF", sent as 00 FF.
		for (i = 0; i < AddrLen; i++) {
			// 数据转成16进制，占8位
			send_data[i + 10] = (byte) (Integer.parseInt(AddrData.substring(
					i * 2, i * 2 + 2), 16) & 0xFF);
		}
		send_data[AddrLen + 10] = 0x3A; // : 结束符
		send_data[AddrLen + 11] = (byte) 0x91; // 结束符

		String crcCheck = String.format("%04x", (CRCCheck(send_data)));
		send_data[AddrLen + 12] = (byte) (Integer.parseInt(
				crcCheck.substring(2, 4), 16) & 0xFF);
		send_data[AddrLen + 13] = (byte) (Integer.parseInt(
				crcCheck.substring(0, 2), 16) & 0xFF); // 校验码

		/* 写数据 */
		String recv_data;
		for (int resend = 0; resend < 3; resend++) {
			recv_data = MyRs232.Write(send_data).toUpperCase();
			if (recv_data == null)
				throw new Exception(Messages.getString("MyCommRW.149")); //$NON-NLS-1$
			if (recv_data.length() == 0) {
				break;
			} else if (recv_data.length() == 10) {
				// Error replies use the same 01 C6 header and codes as WriteAddr.
				if (recv_data.substring(0, 2).equals("01") && recv_data.substring(2, 4).equals("C6")) {// 返回0xC6
					if (recv_data.substring(4, 6).equals("01")) {
						throw new Exception(Messages.getString("MyCommRW.154")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("02")) {
						throw new Exception(Messages.getString("MyCommRW.156")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("03")) {
						throw new Exception(Messages.getString("MyCommRW.158")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("04")) {
						throw new Exception(Messages.getString("MyCommRW.160")); //$NON-NLS-1$
					} else if (recv_data.substring(4, 6).equals("08")) {
						throw new Exception(Messages.getString("MyCommRW.162")); //$NON-NLS-1$
					} else {
						throw new Exception(Messages.getString("MyCommRW.163")); //$NON-NLS-1$
					}
				} else {
					throw new Exception(Messages.getString("MyCommRW.164")); //$NON-NLS-1$
				}
			} else if (recv_data.length() == 20) {
				// Any 20-character reply counts as success; its header is not checked.
				return recv_data;

			}
		}
		// Reached after an empty reply or three replies that were neither 10 nor 20 characters
		// long.
		throw new Exception(Messages.getString("MyCommRW.150")); //$NON-NLS-1$
	}

}
