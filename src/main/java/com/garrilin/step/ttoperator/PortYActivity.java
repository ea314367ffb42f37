/*
 * Lists and changes the redefinable Y ports of the connected controller. read sends "AI", turns
 * each four-character hex group of the reply into a PortBean with its label, and hands the list to
 * addItem on the UI thread. write sends "FI" plus the given text and, when the controller accepts
 * it, calls read again. The loading view is shown from each command's onStart to its onComplete.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.TTProtocol;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class PortYActivity extends BasePortActivity {

    @Override
    protected void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                getBtService().ttProtocol.write("AI", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        // The list is built before parsing starts, so groups parsed before an
                        // exception are still shown; a reply shorter than eight bytes yields an
                        // empty list.
                        List<PortBean> dates = new ArrayList<>();
                        try {
                            // Reply bytes 5 through length minus 4 form the body. The first two
                            // body bytes are skipped, and each following four bytes give a hex
                            // port number and a hex value, so "0A1C" becomes port 10 with value
                            // 28.
                            byte[] body = new byte[read.length - 8];
                            System.arraycopy(read, 5, body, 0, body.length);
                            for (int i = 2; i < body.length; i += 4) {
                                byte[] portNo = new byte[2];
                                byte[] portValue = new byte[2];
                                System.arraycopy(body, i, portNo, 0, 2);
                                System.arraycopy(body, i + 2, portValue, 0, 2);
                                int no = Integer.parseInt(new String(portNo), 16);
                                int value = Integer.parseInt(new String(portValue), 16);
                                PortBean portBean = new PortBean(no, getDesc(value, no), value);
                                dates.add(portBean);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // One batch is posted per reply, and the list view is touched only on the
                        // UI thread.
                        runOnUiThread(() -> addItem(dates));
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }


    @Override
    protected void write(String ascii) {
        // The send runs off the UI thread. Because writeAscii is synchronized on the activity,
        // concurrent writes enter ttProtocol.write one at a time.
        new Thread() {
            @Override
            public void run() {
                super.run();
                writeAscii(ascii);
            }
        }.start();
    }

    private synchronized void writeAscii(String ascii) {
        getBtService().ttProtocol.write("FI" + ascii, new TTProtocol.CallBack() {
            @Override
            public void onStart() {
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
            }

            @Override
            public void onSuccess(byte[] read) {
                try {
                    runOnUiThread(() -> {
                        // The first byte after the 5-byte header is 'F' when the controller
                        // accepts the write; a shorter reply is a failure. On success the list is
                        // read again, so it shows the stored values.
                        if (read.length > 5 && read[5] == 'F') {
                            ToastUtils.showToast(PortYActivity.this, getString(R.string.action_success));
                            //自动刷新
                            read();
                        } else {
                            ToastUtils.showToast(PortYActivity.this, getString(R.string.action_failure));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                runOnUiThread(() -> ToastUtils.showToast(PortYActivity.this, getString(R.string.action_failure)));
            }

            @Override
            public void onComplete() {
                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Labels for Y-port values, indexed by value; 28 entries.
     */
    private final String[] DESC = {"低速输出", "风扇输出", "上行", "下行", "门锁", "门区", "前门开门", "前门关门", "后门开门", "后门关门", "非门区停车", "故障", "运行", "应急平层", "应急平层完成", "消防运转完成", "电磁门刀", "备用", "封星接触器", "电动松闸", "第二抱闸", "备用", "备用", "备用", "报警过滤允许", "喷淋允许", "速度指示", "消防运转中"};

    @Override
    protected String getDesc(int value, int no) {
        String desc = "Y" + no;
        if (value >= 99) {
            desc = desc + "-无重定义";
        } else if (value >= DESC.length) {
            desc = desc + "-备用";
        } else {
            desc = desc + "-" + DESC[value];
        }
        return desc;
    }

}
