/*
 * Reads and writes the X input-port table for the port screen inherited from BasePortActivity.
 * read sends AH on a background thread and parses each port number and value from the reply into a
 * PortBean labelled by getDesc. It then hands the list to addItem on the UI thread. write sends FH
 * followed by the given port string, and when the reply marks success it calls read again so the
 * list shows the new values. Both show loadingView from onStart until onComplete.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.TTProtocol;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class PortXActivity extends BasePortActivity {


    /**
     * Labels indexed by port value. There are 30 entries, so values 0 to 29 map directly to a
     * label.
     */
    private final String[] DESC = {"应急平层","地震","后备电源","超载","满载","轻载","消防员","锁梯","自学习","封星检测","门锁继电器","消防返回1","上行减速3","下行减速3","上行减速4","下行减速4","上限位","下限位","上行减速2","下行减速2","备用","备用","备用","备用","AFE故障","消防返回2","抱闸检测2","电机过热","抱闸故障检测","底坑进水"};

    @Override
    protected void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                getBtService().ttProtocol.write("AH", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onSuccess(byte[] result) {

                        List<PortBean> dates = new ArrayList<>();

                        try {
                            // Same layout as in ParametersActivity: the first 5 and last 3 bytes
                            // are dropped, and 4-character entries of two hex digits each start at
                            // body index 2.
                            byte[] body = new byte[result.length - 8];
                            System.arraycopy(result, 5, body, 0, body.length);

                            // body holds 4-char entries: 2 hex chars port number, 2 hex chars value
                            for (int i = 2; i < body.length; i += 4) {
                                byte[] portNoBytes = new byte[2];
                                byte[] portValBytes = new byte[2];
                                System.arraycopy(body, i, portNoBytes, 0, 2);
                                System.arraycopy(body, i + 2, portValBytes, 0, 2);

                                int portNo = Integer.parseInt(new String(portNoBytes), 16);
                                int portVal = Integer.parseInt(new String(portValBytes), 16);
                                PortBean portBean = new PortBean(portNo, getDesc(portVal,portNo), portVal);
                                dates.add(portBean);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // The list is posted even after a parse exception, so entries read before
                        // the error are still shown.
                        runOnUiThread(() -> {
                            addItem(dates);
                        });

                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE);
                        });
                    }
                });
            }
        }.start();
    }


    @Override
    protected void write(String ports) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                writePort(ports);
            }
        }.start();
    }

    /**
     * Synchronized on the activity, so two write threads cannot be inside this method at the same
     * time.
     */
    private synchronized void writePort(String ports) {
        getBtService().ttProtocol.write("FH" + ports, new TTProtocol.CallBack() {
            @Override
            public void onStart() {
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onSuccess(byte[] result) {
                try {
                    runOnUiThread(() -> {

                        // An 'F' at byte 5 marks success and triggers a fresh read. Anything else,
                        // a shorter reply too, repeats the login.
                        if (result.length > 5 && result[5] == 'F') {
                            ToastUtils.showToast(PortXActivity.this, getString(R.string.action_success));
                            read();
                        } else {
                            ToastUtils.showToast(PortXActivity.this, getString(R.string.action_failure));
                            login(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    ToastUtils.showToast(PortXActivity.this, getString(R.string.action_failure));
                });
            }

            @Override
            public void onComplete() {
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                });
            }
        });
    }


    @Override
    protected String getDesc(int value, int no) {
        String preDesc = "X" + no;
        String desc;
        // For example, port 5 with value 3 gives "X5-" plus DESC[3]. Values from 30 to 98 get the
        // 备用 suffix, and values of 99 and above get 无重定义.
        if(value>=99){
            desc = preDesc + "-无重定义";
        }else if(value>=DESC.length){
            desc = preDesc + "-备用";
        }else {
            desc = preDesc + "-" + DESC[value];
        }

        return desc;
    }
}
