/*
 * Holds small payload classes that carry data between other classes, such as keyboard input,
 * inverter display updates, protocol changes, activation codes and chart points. Each class has
 * public fields filled by its constructor and no behaviour, so receivers read the fields directly
 * and may change them.
 */
package com.garrilin.step.ttoperator.util;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * 主要用于类之间数据传输
 */
public class Event {
    //键盘输入
    public static class InputCode {
        public boolean isInput;//是否允许输入
        public String code;//数据

        public InputCode(boolean isInput, String code) {
            this.isInput = isInput;
            this.code = code;
        }
    }

    //变频器数码管灯和数码管更新
    public static class InverterDisplayUpdateEvent {
        public int light;//灯
        public String lcdString;//数码管
        public String ledString;//led

        /**
         * Arguments come LED text first, then LCD text, which is the reverse of the field order
         * above; swapping them sends each string to the wrong display.
         */
        public InverterDisplayUpdateEvent(int light, String ledStr, String lcdString) {
            this.light = light;
            this.ledString = ledStr;
            this.lcdString = lcdString;
        }
    }

    //更新所有可见界面的变频器协议格式
    public static class ProtocolChangedEvent {
        public int mProtocol;

        public ProtocolChangedEvent(int protocol) {
            mProtocol = protocol;
        }
    }

    //激活码、TT代码事件
    public static class OnActivation {
        public String ActivationCode;
        public int ttCode;

        public OnActivation(String activationCode, int Code) {
            this.ActivationCode = activationCode;
            this.ttCode = Code;
        }
    }

    //上传参数映射
    public static class UploadParamMap {
        public String frame;

        public UploadParamMap(String frame) {
            this.frame = frame;
        }
    }

    //当前fragment是否可见
    public static class OnVisibleChangeEvent {
        public boolean visible;

        public OnVisibleChangeEvent(boolean visible) {
            this.visible = visible;
        }
    }

    //下载地址映射表EXCEL地址映射代码
    public static class DownParamExcel {
        public String frame;

        public DownParamExcel(String frame) {
            this.frame = frame;
        }
    }

    //添加数据点进入数据List
    public static class OnAddPointEvent {
        public PointF point;
        public String lcdStr;

        public OnAddPointEvent(PointF point, String lcdStr) {
            this.point = point;
            this.lcdStr = lcdStr;
        }
    }

    //点亮数码管事件 （数据协议 + 需要传递的参数）
    public static class OnLcdDisplayEvent {
        public char cmd;// cmd -> KEY
        public String lcdString;// 显示的数据
        public String ackData;// 返回的数据
        public int cursorType;// 光标类型
        public Point cursorPos;// 光标位置

        /**
         * Only this constructor sets the cursor; ackData stays null here.
         */
        public OnLcdDisplayEvent(char cmd, String content, int cursorType, Point pos) {
            this.cmd = cmd;
            this.lcdString = content;
            this.cursorType = cursorType;
            this.cursorPos = pos;
        }

        /**
         * Leaves ackData null, cursorType 0 and cursorPos null.
         */
        public OnLcdDisplayEvent(char cmd, String content) {
            this.cmd = cmd;
            this.lcdString = content;
        }

        /**
         * Sets the reply data but no cursor, so cursorType stays 0 and cursorPos stays null.
         */
        public OnLcdDisplayEvent(char cmd, String content, String ackData) {
            this.cmd = cmd;
            this.lcdString = content;
            this.ackData = ackData;
        }
    }
}
