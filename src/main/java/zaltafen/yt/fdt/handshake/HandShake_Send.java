package zaltafen.yt.fdt.handshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import zaltafen.yt.ytlibs.MyApplication;

/**
 * Send frames of the handshakes, one constant per step. Each step's reply is the constant of the
 * same name in HandShake_Recv.
 * <p>
 * The frames follow the Renesas boot mode: bit-rate matching with 00 bytes, then 55; the H8S/2633
 * boot program then takes the 2-byte length of a control program and the program itself, echoing
 * every byte and ending with AA. After that both chips speak the inquiry/selection protocol:
 * one-byte inquiries (reply = command + 0x10, size, data, SUM) and selections (command, size,
 * data, SUM, reply 06), SUM making the bytes of a frame add up to 00.
 */
public class HandShake_Send {

	/** Device codes sent with the device selection (H'10), 4 ASCII characters. */
	private static final byte[] DEVICE_H8 = { '2', '6', '3', '3' };
	private static final byte[] DEVICE_SH = { '7', '1', '3', '2' };

	/** Input clock of the boards in MHz x 100, and the main/peripheral multipliers. */
	private static final int FREQ_H8 = 2000;
	private static final int[] RATIO_H8 = { 1, 1 };
	private static final int FREQ_SH = 1000;
	private static final int[] RATIO_SH = { 8, 4 };

	/**
	 * Appends the SUM byte: the two's complement of the byte sum, so that all bytes of the frame
	 * add up to 00.
	 */
	static byte[] sum(int... data) {
		byte[] frame = new byte[data.length + 1];
		int s = 0;
		for (int i = 0; i < data.length; i++) {
			frame[i] = (byte) data[i];
			s += data[i] & 0xFF;
		}
		frame[data.length] = (byte) ((0x100 - (s & 0xFF)) & 0xFF);
		return frame;
	}

	/** Device selection: 10 04 code(4) SUM. */
	static byte[] deviceSelect(byte[] code) {
		return sum(0x10, 0x04, code[0], code[1], code[2], code[3]);
	}

	/**
	 * New bit rate selection: 3F 07 rate/100(2) input MHz x 100 (2) 02 ratio1 ratio2 SUM. The
	 * chip acknowledges at the old rate; the step after it confirms with 06 at the new one.
	 */
	static byte[] bitRate(int baud, int freq, int[] ratio) {
		int rate = baud / 100;
		return sum(0x3F, 0x07, (rate >> 8) & 0xFF, rate & 0xFF, (freq >> 8) & 0xFF, freq & 0xFF,
				0x02, ratio[0], ratio[1]);
	}

	/**
	 * H8 stage 1 (old boot mode): bit-rate matching and the length of the control program
	 * (uGen2633), upper byte first; the boot program echoes each length byte.
	 */
	public enum BandRateH8_1 {
		T1 {
			// 00 until the chip has matched the bit rate and answers 00
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x00 };
			}
		},
		T2 {
			// 55 after the 00, answered with AA
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x55 };
			}
		},
		T3 {
			// control program length, upper byte
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) (uGen2633.LENGTH >> 8) };
			}
		},
		T4 {
			// control program length, lower byte
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) (uGen2633.LENGTH & 0xFF) };
			}
		};

		public abstract byte[] getbyte();
	}

	/**
	 * H8 stage 2, spoken by the loaded control program: programming unit inquiry, device and
	 * clock mode selection, new bit rate (one frame per rate), confirmation, transition to the
	 * programming/erasure state.
	 */
	public enum BandRateH8_2 {
		T1 {
			// programming unit inquiry, reply 37 02 0080 SUM
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x27 };
			}
		},
		T2 {
			// device selection
			@Override
			public byte[] getbyte() {
				return deviceSelect(DEVICE_H8);
			}
		},
		T3 {
			// clock mode selection, mode 0
			@Override
			public byte[] getbyte() {
				return sum(0x11, 0x01, 0x00);
			}
		},
		T4_9600 {
			@Override
			public byte[] getbyte() {
				return bitRate(9600, FREQ_H8, RATIO_H8);
			}
		},
		T4_19200 {
			@Override
			public byte[] getbyte() {
				return bitRate(19200, FREQ_H8, RATIO_H8);
			}
		},
		T4_38400 {
			@Override
			public byte[] getbyte() {
				return bitRate(38400, FREQ_H8, RATIO_H8);
			}
		},
		T5 {
			// 06 at the new bit rate, answered with 06
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T6 {
			// transition to the programming/erasure state
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x40 };
			}
		};

		public abstract byte[] getbyte();
	}

	/**
	 * H8 stage 3, after the erase program (Genm2633): status inquiry, erasure selection, two more
	 * status inquiries, then user MAT programming selection; the write program (Genw2633)
	 * follows.
	 */
	public enum BandRateH8_3 {
		T1 {
			// boot program status inquiry, reply 5F 02 status error SUM
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x4F };
			}
		},
		T2 {
			// erasure selection
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x48 };
			}
		},
		T3 {
			// user MAT programming selection; 128-byte 50 frames follow
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x43 };
			}
		};

		public abstract byte[] getbyte();
	}

	/**
	 * SH7132 steps 1 to 15 (HandShake_SH.GetSHS). T7 is the new bit rate, one frame per rate.
	 */
	public enum BandRateSH {
		T1 {
			// 00 until the chip has matched the bit rate and answers 00
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x00 };
			}
		},
		T2 {
			// 55, answered with E6
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x55 };
			}
		},
		T3 {
			// programming unit inquiry, reply 37 02 0080 SUM
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x27 };
			}
		},
		T4 {
			// inquiry answered with 39 01 00 SUM
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x29 };
			}
		},
		T5 {
			// device selection
			@Override
			public byte[] getbyte() {
				return deviceSelect(DEVICE_SH);
			}
		},
		T6 {
			// clock mode selection, mode 0
			@Override
			public byte[] getbyte() {
				return sum(0x11, 0x01, 0x00);
			}
		},
		T7_9600 {
			@Override
			public byte[] getbyte() {
				return bitRate(9600, FREQ_SH, RATIO_SH);
			}
		},
		T7_19200 {
			@Override
			public byte[] getbyte() {
				return bitRate(19200, FREQ_SH, RATIO_SH);
			}
		},
		T7_38400 {
			@Override
			public byte[] getbyte() {
				return bitRate(38400, FREQ_SH, RATIO_SH);
			}
		},
		T7_57600 {
			@Override
			public byte[] getbyte() {
				return bitRate(57600, FREQ_SH, RATIO_SH);
			}
		},
		T8 {
			// 06 at the new bit rate, answered with 06
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T9 {
			// transition to the programming/erasure state (the boot program erases the user MAT)
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x40 };
			}
		},
		T10 {
			// status inquiry: 3F = waiting for programming/erasure selection, erasure done
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x4F };
			}
		},
		T11 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x4F };
			}
		},
		T12 {
			// erasure selection
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x48 };
			}
		},
		T13 {
			// block erasure FF = end of erasure
			@Override
			public byte[] getbyte() {
				return sum(0x58, 0x01, 0xFF);
			}
		},
		T14 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x4F };
			}
		},
		T15 {
			// user MAT programming selection; 128-byte 50 frames follow
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x43 };
			}
		};

		public abstract byte[] getbyte();
	}

	/**
	 * Reads a kernel image that Renesas supplies for the H8S/2633 boot. The images are not part of
	 * the program text; they are read from the app's assets, folder "fdt".
	 */
	static byte[] loadKernel(String name) {
		InputStream in = null;
		try {
			in = MyApplication.getContext().getAssets().open("fdt/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("kernel fdt/" + name + " missing", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The H8S/2633 control program loaded in the old boot mode. Frames 1 to 16 carry its bytes
	 * in 128-byte pieces (frame 16 the last 22 bytes); the chip echoes each byte, and after the
	 * last one sends AA, so frame 17 is the reply to frame 16: its bytes followed by AA.
	 */
	public static class uGen2633 {
		/** Length sent in BandRateH8_1.T3/T4 and echoed as 07 96 (HandShake_Recv.RecvH8_1). */
		static final int LENGTH = 0x0796;
		private static final int FRAME = 128;
		private static byte[] image;

		private static synchronized byte[] image() {
			if (image == null) {
				byte[] b = loadKernel("uGen2633.cde");
				if (b.length != LENGTH) {
					throw new IllegalStateException("kernel fdt/uGen2633.cde: " + b.length + " bytes, "
							+ LENGTH + " expected");
				}
				image = b;
			}
			return image;
		}

		/**
		 * @param i frame number, 1 to 17
		 */
		public static byte[] valueOf(int i) {
			byte[] img = image();
			int frames = (img.length + FRAME - 1) / FRAME;
			if (i < 1 || i > frames + 1) {
				throw new IllegalArgumentException("uGen2633 frame " + i);
			}
			if (i == frames + 1) {
				byte[] last = valueOf(frames);
				byte[] reply = new byte[last.length + 1];
				System.arraycopy(last, 0, reply, 0, last.length);
				reply[last.length] = (byte) 0xAA;
				return reply;
			}
			int start = (i - 1) * FRAME;
			int len = Math.min(FRAME, img.length - start);
			byte[] frame = new byte[len];
			System.arraycopy(img, start, frame, 0, len);
			return frame;
		}
	}

	/**
	 * Frame 1: the erase program for the H8S/2633, sent after the transition to the
	 * programming/erasure state; frame 2: the reply the control program gives when it has taken
	 * it (06).
	 */
	public static class Genm2633 {
		private static byte[] image;

		public static synchronized byte[] valueOf(int i) {
			switch (i) {
			case 1:
				if (image == null) {
					image = loadKernel("Genm2633.cde");
				}
				return image.clone();
			case 2:
				return new byte[] { (byte) 0x06 };
			default:
				throw new IllegalArgumentException("Genm2633 frame " + i);
			}
		}
	}

	/**
	 * Frame 1: the write program for the H8S/2633, sent after the user MAT programming selection;
	 * frame 2: the reply when it has been taken (06).
	 */
	public static class Genw2633 {
		private static byte[] image;

		public static synchronized byte[] valueOf(int i) {
			switch (i) {
			case 1:
				if (image == null) {
					image = loadKernel("Genw2633.cde");
				}
				return image.clone();
			case 2:
				return new byte[] { (byte) 0x06 };
			default:
				throw new IllegalArgumentException("Genw2633 frame " + i);
			}
		}
	}
}
