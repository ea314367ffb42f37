/*
 * Holds static communication state for device type 15: an init flag, a version index and start
 * position, and the version.
 */
package com.fenvoto.mpua.models;

public class Y15RW0 {
    private static boolean COMM_INITED = false;          //通信是否已初始化
    static int COMM_VER = -1;							//通信版本的数组位置
    static int START_VER = 0x3000;				//计算为当前目录下，通信版本的数组位置
    public static int VER = 0;							//通信版本
    private static int TYPE = 15;                        //设备类型
}
