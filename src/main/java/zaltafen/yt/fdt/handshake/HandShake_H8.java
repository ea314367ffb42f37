/*
 * Runs the serial handshake for an H8 chip as a fixed sequence of request/reply checks and reports
 * progress to the caller's Handler. HandShake resets count and calls six private stages in order.
 * Each stage sends bytes through I_HandShake_Write.Write and compares the reply with an expected
 * value using HandShake_Comp.ByteCompare. On the first mismatch it throws an Exception carrying a
 * text from Messages. After each successful step it posts a Message with what 1 and arg1 as a
 * percentage, rising from 10 to 100. The message and the counter are static fields, so every call
 * shares them.
 */
package zaltafen.yt.fdt.handshake;

import android.os.Handler;
import android.os.Message;

public class HandShake_H8 {
	/**
	 * A fresh Message is built into this field before each progress post.
	 */
	private static Message msg;
	/**
	 * Reset to 0 at the start of HandShake and raised only at the end of HandShake2, so a run that
	 * gets past that point leaves it at 1.
	 */
	public static int count=0;

	/**
	 * Returns true only when every stage passes. A failed comparison escapes as the thrown
	 * Exception, and the stages after it do not run. bandrate picks the setting command sent in
	 * HandShake2.
	 */
	public static boolean HandShake(int bandrate, Handler handler, I_HandShake_Write i_handShake_write, boolean isMPUA) throws Exception {

		count=0;
		// Stage return values are ignored because each stage either returns true or throws.
		HandShake1(handler, i_handShake_write, isMPUA);
		uGen2633(handler, i_handShake_write);
		
		HandShake2(bandrate, handler, i_handShake_write);
		Genm2633(handler, i_handShake_write);
		
		HandShake3(handler, i_handShake_write);
		Genw2633(handler, i_handShake_write);
		
		return true;
	}

	private static boolean HandShake1(Handler handler, I_HandShake_Write i_handShake_write, boolean isMPUA) throws Exception {
		// With isMPUA true, the first two exchanges and the 10% post are skipped; the T3 and T4
		// exchanges run in both cases.
		if (!isMPUA) {
			// T1 is tried up to six times. The loop leaves on the first matching reply, and a
			// sixth mismatch (j == 5) throws.
			for (int j = 0; j < 6; j++) {
				if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_1.T1.getbyte()), HandShake_Recv.RecvH8_1.T1.getbyte()))
					break;
				else {
					if (j == 5) {
						throw new Exception(Messages.getString("HandShake_H8.2")); //$NON-NLS-1$
					}
					continue;
				}
			}
	
			if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_1.T2.getbyte()), HandShake_Recv.RecvH8_1.T2.getbyte()))
				;
			else {
				throw new Exception(Messages.getString("HandShake_H8.3")); //$NON-NLS-1$
			}
	
			msg = new Message();
			msg.what = 1;
			msg.arg1 = 10;
			handler.sendMessage(msg);
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_1.T3.getbyte()), HandShake_Recv.RecvH8_1.T3.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.4")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_1.T4.getbyte()), HandShake_Recv.RecvH8_1.T4.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.5")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		msg.arg1 = 15;
		handler.sendMessage(msg);

		return true;
	}

	/**
	 * Sends T1 to T3 and posts 70%, then sends the baud-rate setting, then T5 and T6, and posts
	 * 80%.
	 */
	private static boolean HandShake2(int bandrate,
			Handler handler, I_HandShake_Write i_handShake_write) throws Exception {
		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T1.getbyte()), HandShake_Recv.RecvH8_2.T1.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.6")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T2.getbyte()), HandShake_Recv.RecvH8_2.T2.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.7")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T3.getbyte()), HandShake_Recv.RecvH8_2.T3.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.8")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		msg.arg1 = 70;
		handler.sendMessage(msg);

		// 按波特率发送对应的设置指令
		switch (bandrate) {
		case 9600:
			if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T4_9600.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte()))
				;
			else {
				throw new Exception(Messages.getString("HandShake_H8.9")); //$NON-NLS-1$
			}

			msg = new Message();
			msg.what = 1;
			msg.arg1 = 75;
			handler.sendMessage(msg);

			break;
		case 19200:
			if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T4_19200.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte()))
				;
			else {
				throw new Exception(Messages.getString("HandShake_H8.10")); //$NON-NLS-1$
			}

			msg = new Message();
			msg.what = 1;
			msg.arg1 = 75;
			handler.sendMessage(msg);

			break;
		case 38400:
			if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T4_38400.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte()))
				;
			else {
				throw new Exception(Messages.getString("HandShake_H8.11")); //$NON-NLS-1$
			}

			msg = new Message();
			msg.what = 1;
			msg.arg1 = 75;
			handler.sendMessage(msg);
			break;
		}
		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T5.getbyte()), HandShake_Recv.RecvH8_2.T5.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.12")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_2.T6.getbyte()), HandShake_Recv.RecvH8_2.T6.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.13")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		// count goes up only here, once per run.
		count++;
		msg.arg1 = 80;
		handler.sendMessage(msg);
		return true;
		
	}

	/**
	 * Sends T1, T2, T1, T1 and T3 in that order, each checked against the reply of the same name,
	 * then posts 90%.
	 */
	private static boolean HandShake3(Handler handler,
			I_HandShake_Write i_handShake_write) throws Exception {
		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.14")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_3.T2.getbyte()), HandShake_Recv.RecvH8_3.T2.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.15")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.16")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.17")); //$NON-NLS-1$
		}

		if (HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.BandRateH8_3.T3.getbyte()), HandShake_Recv.RecvH8_3.T3.getbyte()))
			;
		else {
			throw new Exception(Messages.getString("HandShake_H8.18")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		msg.arg1 = 90;
		handler.sendMessage(msg);

		return true;
	}

	private static boolean uGen2633(Handler handler,
			I_HandShake_Write i_handShake_write) throws Exception {
		// Sends items 1 to 16. Items 1 to 15 must be echoed back unchanged, and item 16 must be
		// answered with item 17. Progress is 15 + 3*i, so i = 1 posts 18% and i = 16 posts 63%,
		// which falls between HandShake1's 15% and HandShake2's 70%.
		for (int i = 1; i < 17; i++) {
			boolean isComp = true;
			if (i < 16)
				isComp = HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.uGen2633.valueOf(i)), HandShake_Send.uGen2633.valueOf(i));
			else
				isComp = HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.uGen2633.valueOf(i)), HandShake_Send.uGen2633.valueOf(17));

			if (!isComp) {
				// A separate message tells a mismatch on items 1 to 15 apart from a mismatch on
				// the last item.
				if (i < 16)
					throw new Exception(Messages.getString("HandShake_H8.19")); //$NON-NLS-1$
				else
					throw new Exception(Messages.getString("HandShake_H8.20")); //$NON-NLS-1$
			}
			msg = new Message();
			msg.what = 1;
			msg.arg1 = 15 + i * 3;
			handler.sendMessage(msg);
		}

		return true;
	}

	private static boolean Genm2633(Handler handler,
			I_HandShake_Write i_handShake_write) throws Exception {
		// Item 1 is sent and item 2 is the expected reply; success posts 85%.
		if (!HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.Genm2633.valueOf(1)), HandShake_Send.Genm2633.valueOf(2))) {
			throw new Exception(Messages.getString("HandShake_H8.21")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		msg.arg1 = 85;
		handler.sendMessage(msg);
		return true;
	}

	private static boolean Genw2633(Handler handler,
			I_HandShake_Write i_handShake_write) throws Exception {
		// Same pattern as Genm2633 with its own items; success posts 100%, the last progress
		// value.
		if (!HandShake_Comp.ByteCompare(i_handShake_write.Write(HandShake_Send.Genw2633.valueOf(1)), HandShake_Send.Genw2633.valueOf(2))) {
			throw new Exception(Messages.getString("HandShake_H8.22")); //$NON-NLS-1$
		}

		msg = new Message();
		msg.what = 1;
		msg.arg1 = 100;
		handler.sendMessage(msg);
		return true;
	}
}
