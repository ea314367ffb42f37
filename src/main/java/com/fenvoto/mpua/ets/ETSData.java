/*
 * Reads one device register by address. getString writes "8000" plus the address to 0x407C10. It
 * then polls 0x407C00 up to five times, 160 ms apart, until characters 6 to 9 echo the address. It
 * returns characters 10 to 13.
 */
package com.fenvoto.mpua.ets;

import com.fenvoto.mpua.models.Y15RW;

public class ETSData {
	
	public String getString(String address, boolean stop) throws Exception{
		String read = null;
		String tag = null;
		if(stop){ return null;}
        //发送指令
        Y15RW.writeAddr(0x407C10L, 4, "8000" + address);

        for(int i = 0; i < 5; i++){
			Thread.sleep(160);
            //读返回值
            read = Y15RW.readAddr(0x407C00L, 4);
			tag = "" + read.substring(6,10);
			if(address.equals(tag)){
				break;
			}
		}
		//再读一次两个字节
        Y15RW.readAddr(0x407C00L, 2);
        // If none of the five polls echoed the address, this throws ETSException, which the
        // screens show as a toast.
        if(!address.equals(tag)){
			throw new ETSException(Messages.getString("ETSData.3"));
		}
		String result = "" + read.substring(10,14);
		if(result == null || result.length()!=4){
			throw new ETSException(Messages.getString("ETSData.2"));
		}
		
		return result;
	}
}
