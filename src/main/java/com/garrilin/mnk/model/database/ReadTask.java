/*
 * Describes one pending read for a device: the device code, a start address kept as text and an
 * int length. Unlike the log classes it has no user field.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

@Table("tbl_taskread")
public class ReadTask {
    /**
     * 设备标识码
     */
    @Column("Mfg_no")
    private String mfgNo;
    /**
     * 待读取地址
     */
    @Column("Address")
    private String address;
    /**
     * 待读取数据长度
     */
    @Column("Length")
    private int length;

    public ReadTask()
    {
    }

    /**
     * length is the only int; address stays a String, so no numeric check happens here.
     */
    public ReadTask(String mfgNo, String address, int length)
    {
        this.mfgNo = mfgNo;
        this.address = address;
        this.length = length;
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

    @Override
    public String toString() {
        // address is a String but is printed without quotes, unlike mfgNo.
        return "ReadTask{" +
                "mfgNo='" + mfgNo + '\'' +
                ", address=" + address +
                ", length=" + length +
                '}';
    }
}
