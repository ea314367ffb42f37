/*
 * Turns WMERW replies into text. getVersion reads 8 bytes at address 0x0021, and getGprsId reads
 * the ID reply. Each converts eight hex pairs at a fixed offset into characters and uppercases
 * them.
 */
package zaltafen.yt.wme;

public class WmeModel {
    /**
     * 读取版本信息
     */
    public static String getVersion()throws Exception{
        StringBuilder sb = new StringBuilder();
        String data = WMERW.readData("0021", "0008");
        for(int i = 0; i< 8;i++){
            sb.append((char)(Integer.parseInt(data.substring(2*i+28, 2*i + 30), 16)));
        }
        return sb.toString().toUpperCase();
    }
    /**
     * 读取GprsId
     */
    public static String getGprsId()throws Exception{
        String data = WMERW.readID();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< 8;i++){
            // The pairs start at hex offset 6, which is reply bytes 3 to 10, and trim drops blanks
            // at either end.
            sb.append((char)(Integer.parseInt(data.substring(2*i+6, 2*i + 8), 16)));
        }
        return sb.toString().toUpperCase().trim();
    }
}
