package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;
import com.garrilin.mnk.program.core.parse.SendOptions;

/**
 * 发送的数据将会结合 SendOption实现回调添加
 * 需要连接 Options 的实现:
 * 1. 超时时间
 * 2. 是否应答
 * 3. 重发次数
 */

public interface IProgram {

    /**
     * 自定义命令选项发送
     * 提供命令发送以及自定义命令接收
     *
     * @param data                需要发送的命令
     * @param programCmdReceiver 自定义命令回调接口, 建议将需要的数据放入cmd
     */
    void sendData(byte[] data, ProgramCmdReceiver programCmdReceiver);

    /**
     * 使用提供的发送属性发送
     *
     * @param data                需要发送的命令
     * @param sendOptions         自定义发送属性
     * @param programCmdReceiver 自定义命令回调接口, 建议将需要的数据放入cmd
     */
    void sendWidthOptions(byte[] data, SendOptions sendOptions, ProgramCmdReceiver programCmdReceiver);

    /**
     * 当前波特率同步修改
     *
     * @param baudRate 波特率,由 Constants 提供
     * @param stopBit  停止位
     * @param checkBit 校验位
     * @param callback 不可空的回调接口
     */
    void setBaudRate(int baudRate, int stopBit, int checkBit, IBaudRateCallback callback);

}
