/*
 * Holds the expected reply bytes for handshake steps, one enum per set, with each constant
 * overriding getbyte to return its bytes. HandShake_H8 checks replies against RecvH8_1, RecvH8_2
 * and RecvH8_3 in its first, second and third stages, pairing each with the sent command constant
 * of the same name.
 */
package zaltafen.yt.fdt.handshake;

public class HandShake_Recv {

	/**
	 * Several constants here return identical contents: T5 to T9, T12, T13 and T15 share a
	 * one-byte reply, and T10, T11 and T14 share a five-byte reply.
	 */
	public enum Recv_SH {
		T1 {
			@Override
			public byte[] getbyte() {
				// Each call builds a new array, so a caller that changes the result cannot alter
				// later comparisons.
				return new byte[] { (byte) 0x00 };
			}
		},
		T2 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0xE6 };
			}
		},
		T3 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x37, (byte) 0x02, (byte) 0x00, (byte) 0x80, (byte) 0x47 };
			}
		},
		T4 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x39, (byte) 0x01, (byte) 0x00, (byte) 0xC6 };
			}
		},
		T5 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T6 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T7 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T8 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T9 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T10 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x5F, (byte) 0x02, (byte) 0x3F, (byte) 0x00, (byte) 0x60 };
			}
		},
		T11 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x5F, (byte) 0x02, (byte) 0x3F, (byte) 0x00, (byte) 0x60 };
			}
		},
		T12 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T13 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T14 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x5F, (byte) 0x02, (byte) 0x3F, (byte) 0x00, (byte) 0x60 };
			}
		},
		T15 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		};

		/**
		 * Every constant must supply its own bytes; the enum has no default.
		 */
		public abstract byte[] getbyte();
	}

	/**
	 * Used in HandShake_H8's first stage: T1 and T2 only when isMPUA is false, T3 and T4 always.
	 */
	public enum RecvH8_1 {
		T1 {
			// 第一块0;
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x00 };
			}
		},
		T2 {
			// 第一块aa;
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0xAA };
			}
		},
		T3 {
			// 第二块；
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x07 };
			}
		},
		T4 {
			// 第二块96
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x96 };
			}
		};
		public abstract byte[] getbyte();
	}

	/**
	 * Used in the second stage; T4 is the single reply expected for all three baud-rate commands.
	 */
	public enum RecvH8_2 {
		T1 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x37, (byte) 0x02, (byte) 0x00, (byte) 0x80, (byte) 0x47 };
			}
		},
		T2 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };

			}
		},
		T3 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T4 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T5 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T6 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		};
		public abstract byte[] getbyte();
	}

	/**
	 * Used in the third stage, where T1 is checked three times.
	 */
	public enum RecvH8_3 {
		T1 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x5F, (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0x9C };
			}
		},
		T2 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		},
		T3 {
			@Override
			public byte[] getbyte() {
				return new byte[] { (byte) 0x06 };
			}
		};
		public abstract byte[] getbyte();
	}
}
