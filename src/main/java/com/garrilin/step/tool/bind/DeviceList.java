/*
 * Fixed table that pairs numeric device addresses with display labels, with linear lookups in each
 * direction.
 */
package com.garrilin.step.tool.bind;

public enum DeviceList {

    matherbord(8,"主板"),
    carTop(9,"轿顶"),
    carBox(10,"主轿厢板"),
    behindBord(11,"后轿厢板"),
    disableBord(12,"残轿厢板"),
    auxiliaryBord(13,"副轿厢板"),
    callBord(31,"外呼板"),
    cpic(250,"变频器");

    DeviceList(Integer integerAddress, String desc) {
        this.integerAddress = integerAddress;
        this.desc = desc;
    }

    public Integer integerAddress;
    public String desc;

    /**
     * Returns null when no address matches, and a null argument throws NullPointerException.
     */
    public static String getName(Integer integerAddress) {
        for (DeviceList deviceList : DeviceList.values()) {
            if (integerAddress.equals(deviceList.integerAddress)) {
                return deviceList.desc;
            }
        }
        return null;
    }

    /**
     * An unknown label gives 0 rather than null, and matching is exact and case-sensitive.
     */
    public static Integer getAddress(String desc) {
        for (DeviceList deviceList : DeviceList.values()) {
            if (desc.equals(deviceList.desc)) {
                return deviceList.integerAddress;
            }
        }
        return 0;
    }
}
