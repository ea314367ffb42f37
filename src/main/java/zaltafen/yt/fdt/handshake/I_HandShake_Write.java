/*
 * Declares the serial I/O used by the handshake; HandShake_SH calls only WriteSh, comparing its
 * returned bytes with the expected reply.
 */
package zaltafen.yt.fdt.handshake;

import android.os.Handler;

import java.io.IOException;

public interface I_HandShake_Write {
	public byte[] WriteSh(byte []data) throws Exception ;

	public byte[] Write(byte []data) throws Exception ;

	public boolean getAck(byte[] data,String text,int length,Handler h) throws Exception ;

	public String sendH8(byte[] data,  int size, int bytes,Handler h) throws IOException;
}
