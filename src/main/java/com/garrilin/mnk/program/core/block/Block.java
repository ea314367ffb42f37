/*
 * Mutable holder for one section of a program file, filled through plain setters that check
 * nothing. Programmer sends its end address, start address, length and address as separate
 * commands around the records.
 */
package com.garrilin.mnk.program.core.block;

import java.util.List;

public class Block {
    /**
     * Raw list with no element type; Programmer casts each entry to ProgramAdu and sends the
     * entries one per command.
     */
    private List records;
    private int address;
    private int startAddress;
    private int endAddress;
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setRecords(List records) {
        this.records = records;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public List getRecords() {
        return records;
    }

    public void setEndAddress(int endAddress) {
        this.endAddress = endAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }
}
