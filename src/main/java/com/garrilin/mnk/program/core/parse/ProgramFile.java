package com.garrilin.mnk.program.core.parse;

import com.a.a.b.g;
import com.garrilin.mnk.program.core.block.Block;
import com.garrilin.mnk.program.core.block.DeviceInfo;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;
import com.garrilin.mnk.program.tools.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ProgramFile {
    byte[] data;

    ProgramFile next;

    private DeviceInfo cachedHeader = null;

    public ProgramFile(byte[] data) {
        this.data = data;
    }

    private int readDataLength() {
        return ByteUtils.bytesToInt(g.a(data, 0x14, 0x18), false);
    }

    private byte[] readPayload() {
        int index = getHeaderLength() + getTableOffset() + getTableSize() + getTableEnd();

        return g.a(data, index, index + readDataLength());
    }

    public int getHeaderLength() {
        return 0x190;
    }

    public List parseSections(int station) {
        List sections = new ArrayList();

        if (getFormat() == 0) {
            Block section = new Block();

            section.setEndAddress(getStartAddress()) ;
            section.setAddress(getPageSize());
            section.setRecords(splitFrames(station, readPayload(), getFrameSize()));
            section.setStartAddress(getFileType());
            section.setLength(getPageCount());

            sections.add(section);

        } else {
            int index = getHeaderLength() + getTableOffset() + getTableSize() + getTableEnd();

            // each section: total length, four header ints, then the frame data
            while (true) {
                int nextIndex = index + 4;

                if (nextIndex > data.length) break;

                int endIndex = ByteUtils.bytesToInt(g.a(data, index, nextIndex), false) + index;
                if (endIndex < index + 20 || endIndex > data.length) return sections;

                int startAddress = ByteUtils.bytesToInt(g.a(data, nextIndex, index + 8), false);

                int length = ByteUtils.bytesToInt(g.a(data, index + 8, index + 12), false);

                int address = ByteUtils.bytesToInt(g.a(data, index + 12, index + 16), false);

                int endAddress = ByteUtils.bytesToInt(g.a(data, index + 16, index + 20), false);

                byte[] fra = g.a(data, index + 20, endIndex);

                Block section = new Block();
                section.setAddress(address);
                section.setEndAddress(endAddress) ;
                section.setLength(length);
                section.setStartAddress(startAddress);

                section.setRecords(splitFrames(station, fra, getFrameSize()));

                sections.add(section);

                index = endIndex;
            }
        }

        return sections;
    }

    public List splitFrames(int addr, byte[] buf, int frameLen) {
        int count = (int) Math.ceil(buf.length/ ((double) frameLen));

        List list = new ArrayList();

        for (int i = 0; i < count; i++) {
            int offset = i * frameLen;

            ProgramAdu adu = ProgramAdu.program(addr, 0x69, g.a(buf, offset, offset + frameLen));

            list.add(adu);
        }

        return list;
    }

    public void setNext(ProgramFile next) {
        this.next = next;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isValid() {
        boolean valid = false;

        if (null != data) {
            byte[] bytes = g.a(data, 0xe4, 0xe8);

            ByteBuffer buffer = ByteBuffer.allocate(4);

            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int deviceType = ByteUtils.bytesToInt(bytes, false);

            if (deviceType >= 0x10 && deviceType < 0x100) {
                valid = true;
            }
        }
        return valid;
    }

    public int getFlagMask() {
        int t = getDeviceType();

        if (t == 0x13) return 0x8000004;

        if (t >= 0x10 && t <= 0x17) return 4161526;

        if (t == 0x18) return 3407862;

        return 0x8000004;
    }

    public DeviceInfo buildHeader() {
        if (cachedHeader == null) cachedHeader = new DeviceInfo.DeviceInfoBuilder()
                .vendorId(0xffff)
                .serial(getSerial())
                .partNo(getPartNo())
                .boardId(0xffff)
                .bootVersion(0xffff)
                .softwareVersion(0xffff)
                .deviceType(getDeviceType())
                .hardwareVersion(getHardwareVersion())
                .customerId(0xffff)
                .build();

        return cachedHeader;
    }

    public int getSerial() {
        return ByteUtils.bytesToInt(g.a(data, 0x1c, 0x20), false);
    }

    public int getPartNo() {
        return ByteUtils.bytesToInt(g.a(data, 0x80, 0x84), false);
    }

    public int getDeviceType() {
        return ByteUtils.bytesToInt(g.a(data, 0xe4, 0xe8), false);
    }

    public int getHardwareVersion() {
        return ByteUtils.bytesToInt(g.a(data, 0x4e, 0x52), false);
    }

    public int getExtra() {
        return ByteUtils.bytesToInt(g.a(data, 0x154, 0x158), false);
    }

    public int getTableOffset() {
        return ByteUtils.bytesToInt(g.a(data, 8, 12), false);
    }

    public int getTableSize() {
        return ByteUtils.bytesToInt(g.a(data, 12, 16), false);
    }

    public int getTableEnd() {
        return ByteUtils.bytesToInt(g.a(data, 16, 20), false);
    }

    public int getPageSize() {
        return ByteUtils.bytesToInt(g.a(data, 0x14c, 0x150), false);
    }

    public int getPageCount() {
        return ByteUtils.bytesToInt(g.a(data, 0x150, 0x154), false);
    }

    public int getFileType() {
        return ByteUtils.bytesToInt(g.a(data, 0x18, 0x1c), false);
    }

    public int getStartAddress() {
        return ByteUtils.bytesToInt(g.a(data, 0x148, 0x14c), false);
    }

    public int getFrameSize() {
        return 264;
    }

    public boolean isCompressed() {
        return 1 == data[0x158];
    }

    public boolean isLocked() {
        return 1 == data[0x159];
    }

    public int getFormat() {
        return data[0x15a];
    }

    public byte[] getData() {
        return data;
    }

    public ProgramFile getNext() {
        return next;
    }
}
