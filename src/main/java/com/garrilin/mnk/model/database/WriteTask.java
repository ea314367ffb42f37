/*
 * Describes one pending write to a device: device code, a target address as text, an int length
 * and the data to write as text. Like ReadTask it has no user field, and it adds the data value.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

@Table("tbl_taskwrite")
public class WriteTask {
    /**
     * 设备标识码
     */
    @Column("Mfg_no")
    private String mfgNo;
    /**
     * 待写入地址
     */
    @Column("Address")
    private String address;
    /**
     * 待写入数据长度
     */
    @Column("Length")
    private int length;
    /**
     * 待写入数据
     */
    @Column("Data")
    private String data;

    /**
     * length starts at 0 and data at null until set.
     */
    public WriteTask()
    {
    }

    /**
     * No check ties length to data, so a caller can pass a length that does not match the data
     * string.
     */
    public WriteTask(String mfgNo, String address, int length, String data)
    {
        this.mfgNo = mfgNo;
        this.address = address;
        this.length = length;
        this.data = data;
    }

    public String getMfgNo() {
        return mfgNo;
    }

    public void setMfgNo(String mfgNo) {
        this.mfgNo = mfgNo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data is quoted and address is not, although both are Strings.
        return "WriteTask{" +
                "mfgNo='" + mfgNo + '\'' +
                ", address=" + address +
                ", length=" + length +
                ", data='" + data + '\'' +
                '}';
    }
}
