/*
 * Builds a five-group status list and keeps it refreshed while the dialog is open. The groups are
 * four car-box entries, two top entries, then three groups of 48 floor entries. onCreateContent
 * binds the list to a RecyclerView and starts a background loop. Each round of that loop sends a
 * P6 and a P8 request through the activity's getBtService().writeSync and hands both replies to
 * the UI thread. A 25-byte Q6 body goes to setData, which sets each entry's state from bit
 * strings; a 26-byte Q8 body goes to setLockStatue, which sets lock bits and the main-board check
 * box. Both share mixData and the adapter, and polling runs until the dismiss listener clears Run.
 */
package com.garrilin.step.view.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.model.bean.PartStatueBean;
import com.garrilin.step.model.bean.WorkStatueContainsTitleBean;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.WorkStatueAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;

/**
 * The constructor must run before onCreateContent, since it creates the mixData and adapter bound
 * there; setLockStatue and the loading helpers need the views that onCreateContent looks up.
 */
public class WorkStatueDialog extends QMUIDialogBuilder {
    /**
     * Keeps the polling loop in readStatue_new going; it is checked only at the top of each round,
     * so a round already under way still finishes and posts its UI updates after dismissal.
     */
    private boolean Run = false;

    /**
     * Entry count of each floor group and the bound of their parse loops; setData offers 64 bits
     * per floor group and setLockStatue only 56 for the last, so larger values leave extra entries
     * unset.
     */
    private int floorNum;
    private WorkStatueAdapter adapter;
    /**
     * Five groups in fixed order; setData and setLockStatue address them by index 0 to 4, so
     * reordering the constructor breaks the bit mapping.
     */
    private List<WorkStatueContainsTitleBean> mixData;
    private BaseActivity activity;
    QMUILoadingView loadingView;
    RecyclerView recyclerView;
    ImageView imgClose;


    /**
     * Last Q6 body applied by setData, kept so an identical reply returns without redrawing.
     */
    private byte[] bodyByte;
    /**
     * Checked by setLockStatue when any Q8 byte is nonzero.
     */
    private CheckBox ckMainBord;
    public WorkStatueDialog(BaseActivity activity){
        super(activity);
        this.activity=activity;
        floorNum=48;
        //给集合对象赋初值
        mixData=new ArrayList<>();//总集合
        // Always empty here, so every contains check below is false and each entry gets its last
        // argument true.
        List<Integer>unAuthoritys=new ArrayList<>();
        //一
        List<PartStatueBean>one=new ArrayList<>();
        PartStatueBean bean=new PartStatueBean(1,activity.getString(R.string.mian_carBox),0,!unAuthoritys.contains(10));
        one.add(bean);
        bean=new PartStatueBean(1,activity.getString(R.string.rearBox),0,!unAuthoritys.contains(11));
        one.add(bean);
        bean=new PartStatueBean(1,activity.getString(R.string.disable_Box),0,!unAuthoritys.contains(12));
        one.add(bean);
        bean=new PartStatueBean(1,activity.getString(R.string.sub_Box),0,!unAuthoritys.contains(13));
        one.add(bean);
        WorkStatueContainsTitleBean statueBean=new WorkStatueContainsTitleBean(activity.getString(R.string.carBox),one);
        mixData.add(statueBean);
        //二
        List<PartStatueBean>two=new ArrayList<>();
        bean=new PartStatueBean(1,activity.getString(R.string.carTop),0,!unAuthoritys.contains(9));
        two.add(bean);
        bean=new PartStatueBean(1,activity.getString(R.string.fre_convert),0,!unAuthoritys.contains(250));
        two.add(bean);
        statueBean=new WorkStatueContainsTitleBean(activity.getString(R.string.top_invert),two);
        mixData.add(statueBean);
        //三
        List<PartStatueBean>three=new ArrayList<>();
        // Each floor group holds floorNum entries labelled "1 F" to "48 F", in the same order as
        // the bit positions setData and setLockStatue assign by index.
        for(int i=0;i<floorNum;i++){
            bean=new PartStatueBean(1,(i+1)+" F",0,!unAuthoritys.contains(31+i));
            three.add(bean);
        }
        statueBean=new WorkStatueContainsTitleBean(activity.getString(R.string.out_call),three);
        mixData.add(statueBean);
        //四
        List<PartStatueBean>four=new ArrayList<>();
        for(int i=0;i<floorNum;i++){
            bean=new PartStatueBean(1,(i+1)+" F",0,!unAuthoritys.contains(95+i));
            four.add(bean);
        }
        statueBean=new WorkStatueContainsTitleBean(activity.getString(R.string.behind_call),four);
        mixData.add(statueBean);

        //五
        List<PartStatueBean>five=new ArrayList<>();
        for(int i=0;i<floorNum;i++){
            bean=new PartStatueBean(1,(i+1)+" F",0,!unAuthoritys.contains(160+i));
            five.add(bean);
        }
        statueBean=new WorkStatueContainsTitleBean(activity.getString(R.string.disable_call),five);
        mixData.add(statueBean);
        // The same mixData objects are mutated later, so notifyDataSetChanged is enough to redraw.
        adapter=new WorkStatueAdapter(mixData,activity,0);
    }


    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        // Inflated with attachToRoot false and then added by hand, so it is attached once and
        // still returned.
        View view = LayoutInflater.from(context).inflate(R.layout.work_statue_view, parent, false);
        parent.addView(view);
        loadingView=view.findViewById(R.id.loading);
        // Starts visible; the first Q8 reply or the end of a poll round hides it.
        loadingView.setVisibility(View.VISIBLE);
        imgClose=view.findViewById(R.id.img_close);
        recyclerView=view.findViewById(R.id.device);
        ckMainBord=view.findViewById(R.id.ck_main);
        imgClose.setOnClickListener(
                (v)-> dialog.dismiss()
        );
        LinearLayoutManager manager=new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Run must be true before readStatue_new starts, or its loop would exit at once.
        Run=true;
        dialog.setOnDismissListener(dialog1 -> Run=false);
        readStatue_new();
        return view;
    }
    /**
     * Applies a Q6 body. The last byte gives bits 0-3 to the four group-0 entries and bits 4-5 to
     * the two group-1 entries. Bytes 0-7, 8-15 and 16-23 each give 64 bits, of which the first 48
     * set groups 2, 3 and 4. With isLittle true each byte is read lowest bit first, so byte 0 of
     * 0x05 sets floors 1 and 3 of group 2 to 1. A failure for one entry is printed and that entry
     * keeps its old state.
     */
    public void setData(byte[]body,boolean isLittle){
        // Compares over the new body's length; the flag stays true only when every byte matches,
        // and then nothing is updated or redrawn.
        if(this.bodyByte!=null){
            boolean isChange=true;
            for(int i=0;i<body.length;i++){
                if(this.bodyByte[i]!=body[i]){
                    isChange=false;
                    break;
                }
            }
            if(isChange)return;
        }
        // Stores the array reference itself for the next comparison.
        bodyByte=body;

        byte[]oneByte=new byte[]{body[body.length-1]};
        String oneTemp=getBinaryString(oneByte,isLittle);

        WorkStatueContainsTitleBean one=mixData.get(0);
        for(int i=0;i<4;i++){
            try{
                PartStatueBean bean=one.getDatas().get(i);
                bean.setStatue(Integer.parseInt(oneTemp.substring(i,i+1)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        one=mixData.get(1);
        for(int i=4;i<6;i++){
            try{
                PartStatueBean bean=one.getDatas().get(i-4);
                bean.setStatue(Integer.parseInt(oneTemp.substring(i,i+1)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        // Bytes 0 to 7 give 64 bits; only the first floorNum are used.
        byte[]twoByte= Arrays.copyOfRange(body, 0, 8);
        String twoTemp=getBinaryString(twoByte,isLittle);
        one=mixData.get(2);
        for(int i=0;i<floorNum;i++){
            try{
                PartStatueBean bean=one.getDatas().get(i);
                bean.setStatue(Integer.parseInt(twoTemp.substring(i,i+1)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        one=mixData.get(3);
        byte[]threeByte= Arrays.copyOfRange(body, 8, 16);
        String threeTemp=getBinaryString(threeByte,isLittle);
        for(int i=0;i<floorNum;i++){
            try{
                PartStatueBean bean=one.getDatas().get(i);
                bean.setStatue(Integer.parseInt(threeTemp.substring(i,i+1)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        one=mixData.get(4);
        byte[]fourByte= Arrays.copyOfRange(body, 16, 24);
        String fourTemp=getBinaryString(fourByte,isLittle);
        for(int i=0;i<floorNum;i++){
            try{
                PartStatueBean bean=one.getDatas().get(i);
                bean.setStatue(Integer.parseInt(fourTemp.substring(i,i+1)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // One redraw after all five groups are updated.
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies a Q8 body. In byte 0, bit 0 is the main lock of every floor entry, bit 1 that of the
     * four group-0 entries, and bits 2 and 3 those of the two group-1 entries. Byte 1 gives the
     * own lock of group 0 in bits 0-3 and of group 1 in bits 4-5. Bytes 2-9, 10-17 and 18-24 give
     * own locks per floor for groups 2, 3 and 4. Byte 25 only counts toward the check box test.
     */
    public void setLockStatue(byte[]lockTemps,boolean isLttle){
        //判断主控板是否绑定
        boolean isMainBorde=false;
        // Any nonzero byte checks the main-board box; an all-zero body unchecks it.
        for(byte temp:lockTemps){
            int a=temp&0xff;
            if(a>0){
                isMainBorde=true;
                break;
            }
        }
        ckMainBord.setChecked(isMainBorde);
        // Hidden here as well as at the end of the poll round.
        loadingView.setVisibility(View.GONE);
        //主锁
        byte[]mainByte= Arrays.copyOfRange(lockTemps, 0, 1);
        //分控板
        byte[]mPartsByte= Arrays.copyOfRange(lockTemps, 1, 2);
        //前门所有绑定
        byte[]frontByte= Arrays.copyOfRange(lockTemps, 2, 10);
        //后门所有绑定
        byte[]behindByte= Arrays.copyOfRange(lockTemps, 10, 18);
        //无障碍轿门
        byte[]disableByte= Arrays.copyOfRange(lockTemps, 18, 25);
        //主控板锁
        String mainTemp=getBinaryString(mainByte,isLttle);
        //分控板锁
        String partsTemp=getBinaryString(mPartsByte,isLttle);
        //前门所有锁
        String frontTemp=getBinaryString(frontByte,isLttle);
        //后门所有锁
        String behTemp=getBinaryString(behindByte,isLttle);
        //无障碍
        String disableTemp=getBinaryString(disableByte,isLttle);
        //轿厢
        WorkStatueContainsTitleBean box=mixData.get(0);

        // Size and length guards leave entries unchanged when a bit string is short; e.g. byte 1
        // of 0x03, read lowest bit first, gives own lock 1 to the first two entries only.
        List<PartStatueBean>temps0=box.getDatas();
        for(int i=0;i<4;i++){
            if(temps0.size()>i){
                PartStatueBean bean=temps0.get(i);
                //总锁
                if(mainTemp.length()>=2){
                    bean.setMainLock(Integer.parseInt(mainTemp.substring(1,2)));
                }
                //各个锁
                if(partsTemp.length()>i){
                    bean.setSelfLock(Integer.parseInt(partsTemp.substring(i,i+1)));
                }
            }
        }
        //梯顶变频器
        WorkStatueContainsTitleBean car=mixData.get(1);

        // Group 1 is offset: main lock from bits 2 and 3, own lock from bits 4 and 5 of byte 1.
        List<PartStatueBean>temps1=car.getDatas();
        for(int i=0;i<2;i++){
            if(temps1.size()>i){
                PartStatueBean bean=temps1.get(i);
                if(mainTemp.length()>i+2){
                    bean.setMainLock(Integer.parseInt(mainTemp.substring(i+2,i+3)));
                }
                if(partsTemp.length()>i+4){
                    bean.setSelfLock(Integer.parseInt(partsTemp.substring(i+4,i+5)));
                }
            }
        }
        //外呼
        WorkStatueContainsTitleBean frontStatue=mixData.get(2);
        // Every floor entry shares bit 0 of byte 0 as its main lock.
        List<PartStatueBean>temps2=frontStatue.getDatas();
        for(int i=0;i<floorNum;i++){
            if(temps2.size()>i){
                PartStatueBean bean=frontStatue.getDatas().get(i);
                //总锁
                if(mainTemp.length()>0){
                    bean.setMainLock(Integer.parseInt(mainTemp.substring(0,1)));
                }
                //各个锁
                if(frontTemp.length()>i){
                    bean.setSelfLock(Integer.parseInt(frontTemp.substring(i,i+1)));
                }
            }
        }
        //后呼
        WorkStatueContainsTitleBean behindStatue=mixData.get(3);
        List<PartStatueBean>temps3=behindStatue.getDatas();
        for(int i=0;i<floorNum;i++){
            if(temps3.size()>i){
                PartStatueBean bean=temps3.get(i);
                //总锁
                if(mainTemp.length()>0){
                    bean.setMainLock(Integer.parseInt(mainTemp.substring(0,1)));
                }
                //各个锁
                if(behTemp.length()>i){
                    bean.setSelfLock(Integer.parseInt(behTemp.substring(i,i+1)));
                }
            }
        }
        //无障碍外呼
        WorkStatueContainsTitleBean disableStatue=mixData.get(4);
        // Only 56 bits come from bytes 18 to 24, so the length check limits this group to 56
        // entries.
        List<PartStatueBean>temps4=disableStatue.getDatas();
        for(int i=0;i<floorNum;i++){
            if(temps4.size()>i){
                PartStatueBean bean=temps4.get(i);
                //总锁
                if(mainTemp.length()>0){
                    bean.setMainLock(Integer.parseInt(mainTemp.substring(0,1)));
                }
                //各个锁
                if(disableTemp.length()>i){
                    bean.setSelfLock(Integer.parseInt(disableTemp.substring(i,i+1)));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Turns bytes into '0'/'1' characters, eight per byte in byte order, walking the hex text two
     * characters at a time. With isLittle each byte's bits are reversed so index 0 is its lowest
     * bit: 0x80 gives "00000001", otherwise "10000000".
     */
    public String getBinaryString(byte[]bt,boolean isLittle){
        String btText=ByteUtil.bytesToHexString(bt);
        StringBuilder oneBud=new StringBuilder();

        for(int i=0;i<btText.length();i+=2){
            if(isLittle){
                oneBud.append(getBinary(btText.substring(i,i+2),8).reverse());
            }else{
                oneBud.append(getBinary(btText.substring(i,i+2),8));
            }
        }
        return oneBud.toString();
    }

    /**
     * Each call starts a new thread. Each round shows the loading view, sends P6 and P8 with a 300
     * ms pause between them, posts both replies to the UI thread, then sleeps 2000 ms.
     */
    public void readStatue_new(){
        new Thread(){
            @Override
            public void run() {
                super.run();

                while(Run){
                    activity.runOnUiThread(
                            ()->{
                                showLoading();
                            }
                    );

                    IoTServerGenerate chanelOne = new IoTServerGenerate("P6", 0x10, 0);
                    byte[] sendOne = chanelOne.build();
                    IoTServerGenerate chanelTwo = new IoTServerGenerate("P8", 0x10, 0);
                    byte[] sendTwo = chanelTwo.build();
                    // Called off the UI thread because writeSync returns the reply bytes directly;
                    // it is given 5000L and the reply order expected.
                    byte[] readTemptOne = activity.getBtService().writeSync(sendOne, 5000L, "Q6");
                    try{
                        Thread.sleep(300);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    byte[] readTemptTwo = activity.getBtService().writeSync(sendTwo, 5000L, "Q8");
                    // Replies are processed in order, Q6 before Q8.
                    byte[][]readTemptBype=new byte[][]{readTemptOne,readTemptTwo};
                    activity.runOnUiThread(
                            ()->{
                                for(byte[]readTempt:readTemptBype){
                                    String orderParams = ProtoUtil.getOrder(readTempt);
                                    Log.e("TAGGG", "orderParams=" + orderParams);
                                    // Since this already runs on the UI thread, the inner
                                    // runOnUiThread runs its action at once: the loading view
                                    // hides and the busy toast shows, and the loop still goes on
                                    // to the body checks.
                                    if("QR".equals( orderParams)){
                                        activity.runOnUiThread(()->{
                                            dismissDialog();
                                            ToastUtils.showToast(activity,activity.getString(R.string.elevator_busy));
                                        });
                                    }
                                    // Only bodies of exactly 25 and 26 bytes are applied; other
                                    // lengths are logged and ignored.
                                    byte[] bodyData = ProtoUtil.getBodyBind(readTempt, 0x04);
                                    if(orderParams.contains("Q6")){
                                        Log.e("TAGGG", "Q6=" + bodyData.length);
                                        if(bodyData.length==25){
                                            setData(bodyData,true);
                                        }
                                    }else if(orderParams.contains("Q8")){
                                        Log.e("TAGGG", "Q8=" + bodyData.length);
                                        if(bodyData.length==26){
                                            setLockStatue(bodyData,true);
                                        }
                                    }
                                }

                                // Hides the loading view after both replies, even when neither was
                                // applied.
                                dismissDialog();
                            }


                    );
                    try {
                        // Gap between rounds; Run is checked again after it.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }




    /**
     * Parses hex in base 16 and left-pads the binary form with zeros to size characters, e.g. "05"
     * with size 8 gives "00000101". Longer results are not trimmed. It returns a StringBuilder so
     * callers can reverse it.
     */
    public static StringBuilder getBinary(String hex, int size) {
        int number = Integer.parseInt(hex, 16);

        String binary = Integer.toBinaryString(number);

        StringBuilder cor = new StringBuilder();
        for (int i = binary.length(); i < size; i++) {
            cor.append("0");
        }
        cor.append(binary);
        return cor;
    }

    /**
     * Only toggles the loading view; dismissDialog likewise hides it without closing the dialog.
     */
    public void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }
    public void dismissDialog(){
        loadingView.setVisibility(View.GONE);
    }
    /**
     * Closes the dialog through the builder's mDialog, which fires the dismiss listener that
     * clears Run.
     */
    public void dismiss(){
        mDialog.dismiss();
    }
    public boolean isShowing(){
        return mDialog.isShowing();
    }
}
