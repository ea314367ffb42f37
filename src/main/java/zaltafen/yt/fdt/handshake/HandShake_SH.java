/*
 * Runs a fixed fifteen-step exchange over an I_HandShake_Write. Each step sends the bytes from
 * GetSHS and requires the reply to match GetSHR for the same step, checked with
 * HandShake_Comp.ByteCompare. Only step 1 is retried; steps 2 to 15 must each match on the first
 * try or the handshake throws. The mode value changes only what step 7 sends. Progress goes to the
 * Handler as messages with what = 1 and arg1 = the number of steps already matched.
 */
package zaltafen.yt.fdt.handshake;

import android.os.Handler;
import android.os.Message;

public class HandShake_SH
{
    /**
     * 連続送信リトライ回数
     */
    private static final int RETRY = 6;

    /**
     * handshake
     * @param mode 波特率
     * @return true 成功
     * @throws Exception
     */
    public static boolean HandShake(int mode, Handler h, I_HandShake_Write Write) throws Exception
    {
        byte RecvData[] ;
        int	 i ;

        // step 1, retried until the expected reply arrives
        i = 0 ;
        // The i == 5 check throws on the sixth mismatch, so this loop always ends by a match
        // (break) or by the exception, never by its condition.
        while(i<RETRY)
        {
            RecvData = Write.WriteSh(GetSHS(1,mode));

            if(HandShake_Comp.ByteCompare(RecvData,GetSHR(1)))
                break;
            if (i == 5) {
                throw new Exception(Messages.getString("HandShake_SH.0"));
            }

            i++;
        }


        // steps 2 to 15, progress is reported to the handler
        for(i=1;i<15;i++)
        {
            // arg1 runs from 1 to 14 here and is posted before step i+1 is tried.
            Message m = new Message();
            m.what = 1;
            m.arg1 = i;
            h.sendMessage(m);

            // Index i sends step i+1, so the loop covers steps 2 through 15; a single mismatch
            // ends the handshake with no retry.
            RecvData = Write.WriteSh(GetSHS(i+1,mode));

            if(!HandShake_Comp.ByteCompare(RecvData,GetSHR(i+1)))
                throw new Exception(Messages.getString("HandShake_SH.1"));
        }

        // After the loop i is 15, so this last message reports all fifteen steps done.
        Message m = new Message();
        m.what = 1;
        m.arg1 = i;
        h.sendMessage(m);

        // Every failure throws, so false is never returned.
        return true;
    }

    /**
     * @param i handshake step
     * @param mode 波特率
     * @return data to send for the step
     */
    private static byte[] GetSHS(int i,int mode)
    {
        // Step numbers 1 to 15 map to fixed data in HandShake_Send.BandRateSH; any other step
        // gives null.
        switch(i)
        {
            case 1:
                return HandShake_Send.BandRateSH.T1.getbyte();

            case 2:
                return HandShake_Send.BandRateSH.T2.getbyte();

            case 3:
                return HandShake_Send.BandRateSH.T3.getbyte();

            case 4:
                return HandShake_Send.BandRateSH.T4.getbyte();

            case 5:
                return HandShake_Send.BandRateSH.T5.getbyte();

            case 6:
                return HandShake_Send.BandRateSH.T6.getbyte();

            case 7:
                // 9600, 19200, 38400 and 57600 each select their own T7 data. Any other mode sends
                // the T8 data, so steps 7 and 8 then send the same bytes.
                switch (mode)
                {
                    case 9600:
                        return HandShake_Send.BandRateSH.T7_9600.getbyte();

                    case 19200:
                        return HandShake_Send.BandRateSH.T7_19200.getbyte();

                    case 38400:
                        return HandShake_Send.BandRateSH.T7_38400.getbyte();

                    case 57600:
                        return HandShake_Send.BandRateSH.T7_57600.getbyte();
                    default:
                        return HandShake_Send.BandRateSH.T8.getbyte();
                }
            case 8:
                return HandShake_Send.BandRateSH.T8.getbyte();

            case 9:
                return HandShake_Send.BandRateSH.T9.getbyte();

            case 10:
                return HandShake_Send.BandRateSH.T10.getbyte();

            case 11:
                return HandShake_Send.BandRateSH.T11.getbyte();

            case 12:
                return HandShake_Send.BandRateSH.T12.getbyte();

            case 13:
                return HandShake_Send.BandRateSH.T13.getbyte();

            case 14:
                return HandShake_Send.BandRateSH.T14.getbyte();

            case 15:
                return HandShake_Send.BandRateSH.T15.getbyte();
            default:
                return null;
        }
    }

    /**
     * @param i handshake step
     * @return expected reply for the step
     */
    private static byte[] GetSHR(int i)
    {
        // The replies do not depend on mode; a step outside 1 to 15 gives null.
        switch(i)
        {
            case 1:
                return HandShake_Recv.Recv_SH.T1.getbyte();

            case 2:
                return HandShake_Recv.Recv_SH.T2.getbyte();

            case 3:
                return HandShake_Recv.Recv_SH.T3.getbyte();

            case 4:
                return HandShake_Recv.Recv_SH.T4.getbyte();

            case 5:
                return HandShake_Recv.Recv_SH.T5.getbyte();

            case 6:
                return HandShake_Recv.Recv_SH.T6.getbyte();

            case 7:
                return HandShake_Recv.Recv_SH.T7.getbyte();

            case 8:
                return HandShake_Recv.Recv_SH.T8.getbyte();

            case 9:
                return HandShake_Recv.Recv_SH.T9.getbyte();

            case 10:
                return HandShake_Recv.Recv_SH.T10.getbyte();

            case 11:
                return HandShake_Recv.Recv_SH.T11.getbyte();

            case 12:
                return HandShake_Recv.Recv_SH.T12.getbyte();

            case 13:
                return HandShake_Recv.Recv_SH.T13.getbyte();

            case 14:
                return HandShake_Recv.Recv_SH.T14.getbyte();

            case 15:
                return HandShake_Recv.Recv_SH.T15.getbyte();
            default:
                return null;
        }
    }
}
