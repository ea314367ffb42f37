/*
 * Holds the serial line settings that are handed to ISerialPort.init. The values are set only in
 * the constructor, and the shown code has no setters to change them afterwards.
 */
package zaltafen.yt.communication;

public class SerialConfigPara {
    private int baudRate;
    private int stopBit;
    private int dataBit;
    private int parity;
    private int flowControl;

    /**
     * Each argument is stored as given, with no range or consistency checks, so any int is
     * accepted.
     */
    public SerialConfigPara(int baudRate, int stopBit, int dataBit, int parity, int flowControl) {
        this.baudRate = baudRate;
        this.stopBit = stopBit;
        this.dataBit = dataBit;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getStopBit() {
        return stopBit;
    }

    public int getDataBit() {
        return dataBit;
    }

    public int getParity() {
        return parity;
    }
}
