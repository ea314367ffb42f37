/*
 * Lists firmware versions for the maker named in the launching Intent and, when a row is tapped,
 * looks up that version and chip in the local fdt_mot table, then asks the user to confirm before
 * opening the programming screen for that chip. onCreate wires the list first and then loads it. A
 * tap runs selectData, which fills the chip_type, chip_name and mot_name fields and posts message
 * 1. The main-looper handler then shows the confirm dialog, and its positive button reads those
 * fields, so they hold the values of the most recent lookup. Errors are posted as message 80 and
 * shown as a dialog.
 */
package zaltafen.yt.fdt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper;
import com.garrilin.local.LocalActivity;
import com.garrilin.mnk.mnk.BurnMnkActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;

public class MotCheckActivity extends LocalActivity {
    private ListView lv_mot;
    private TextView tv_mfg;
    /**
     * Set from the tapped row's version text and passed on to the programming screen.
     */
    private String version_code;
    private String mfg;
    /**
     * Filled by selectData from the database row; it chooses the target activity in the dialog's
     * positive button.
     */
    private String chip_type;
    private String chip_name;
    private String mot_name;

    /**
     * Runs on the main thread whichever thread sends to it. Message 1 carries the dialog text in
     * obj, 80 an error shown through DialogUtils, and 90 a long toast. Exceptions while handling a
     * message are only logged.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(isFinishing()){
            	finish();
            }
            try{
                switch (msg.what){
                case 1:
                	DialogInfo dialog =new DialogInfo.Builder(mContext)
                			.setMessage(LogModel.getMsg(msg))
                    		.setPositive(getString(R.string.confirm))
                    		.setNegative(getString(R.string.cancel))
                    		.addClick(new DialogInfo.ClickListener() {
								
								@Override
								public void clickPositive(View view) {
									try{
										LogModel.i("YT**FdtCheckActivity", "chip_type:"+chip_type);
										Class<?> tClass;
										// Maps the chip_type stored in fdt_mot to its programming
										// activity; the match is exact and case-sensitive, so
										// "gd32" falls to the else branch.
										if ("H8".equals(chip_type)) {
											tClass= BurnH8Activity.class;
										} else if ("SH7132".equals(chip_type)) {
											tClass= BurnSH7132Activity.class;
										} else if ("RX".equals(chip_type)) {
											tClass= BurnRx63Activity.class;
										}else if("SYI".equals(chip_type)){
											tClass= BurnMnkActivity.class;
										}else if("GD32".equals(chip_type)){
											tClass=BurnGD32Activity.class;
										}
										else if("GD32-407".equals(chip_type)){
											tClass=BurnGD32_407Activity.class;
										}
										else if("GD32-303".equals(chip_type)){
											tClass=BurnGD32_303Activity.class;
										}else if("RX66".equals(chip_type)){
											tClass=BurnRx66Activity.class;
										}
										else {
											// An unknown type posts message 2 and returns before
											// any Intent is built.
											handler.sendMessage(handler.obtainMessage(2, "未找到对应芯片信息，请联系研发确认"));
											return;
										}
										// The four extras are the values from the last lookup; mfg
										// comes from the launching Intent.
										Intent intent=new Intent(MotCheckActivity.this,tClass);
										intent.putExtra("mfg", mfg);
										intent.putExtra("chip_name", chip_name);
										intent.putExtra("version_code", version_code);
										intent.putExtra("mot_name", mot_name);
										startActivity(intent);
									} catch (Exception e) {
										LogModel.i("YT**FdtCheckActivity", e.toString());
										handler.sendMessage(handler.obtainMessage(80, e.toString()));
									}
								}
								
								@Override
								public void clickNegative(View view) {
	
								}
							}).create();
                	dialog.show();
					//设置dialog尺寸；
                	dialog.setSize(MotCheckActivity.this.mContext);
                    break;     
                
                case 80:
                	DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                	ToastUtils.showLong(mContext, msg);
                	break;
                }
            } catch (Exception ex) {
            	LogModel.printEx("YT**FdtCheckActivity", ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mot_check);
        initView();
        // initData already reports its own errors as message 80, so this catch only logs anything
        // that escapes it.
        try {
			initData();
		} catch (Exception e) {
			LogModel.printEx("YT**FdtCheckActivity", e);
		}
    }

    private void initView(){
        tv_mfg=(TextView)findViewById(R.id.tv_mfg);
        lv_mot=(ListView)findViewById(R.id.lv_mot);

        lv_mot.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is never acted on; only rows from index 1 start a lookup.
                if (position>0){
                    try{
                        TextView tv_burn=(TextView)view.findViewById(R.id.tv_mot);
                        version_code = tv_burn.getText().toString().trim();
                        TextView tv_chip=(TextView)view.findViewById(R.id.tv_chip);
                        // This local shadows the field; the field is set from the database in
                        // selectData.
                        String chip_name=tv_chip.getText().toString().trim();
                        RecordLog.record(mContext, new RecordLog("FdtCheckA", version_code, mfg));
                        // selectData throws when no row matches, and the catch below shows that
                        // exception's text as a dialog.
                        selectData(version_code,chip_name);
                    } catch (Exception ex) {
                        handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                    }

                }
            }
        });
    }

    private void initData(){
        try {
            Intent intent =getIntent();
            // With no Intent nothing is loaded and mfg stays null.
            if (intent!=null){
               mfg=intent.getStringExtra("mfg");
               tv_mfg.setText(mfg);
               // 重新查询显示数据；
               List<MotUtil> list=VersionModel.getFdtList(mContext, mfg, new VersionModel.VMCallBack() {
				
            	   		@Override
            	   		public void onInfo(String info) {
            	   			handler.sendMessage(handler.obtainMessage(80, info));
            	   		}
	
            	   });
               // An empty list leaves the ListView without an adapter.
               if (!list.isEmpty()){
                   MotListAdapter adapter=new MotListAdapter(mContext,list);
                   lv_mot.setAdapter(adapter);
               }
            }
        } catch (Exception ex) {
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    //根据版本号与芯片名称查询fdt_mot表中对应的内容
    private void selectData(String version_code,String name) throws Exception{
        String msg="";
        String memo = "";
        Cursor cr = null;
        try{
        	SQLiteDatabase sql=DnHelper.getDBHelper(this).openLink();
            // Bound parameters keep the version and chip text out of the SQL string.
            String sel = "select *from fdt_mot "
                    + "where version_code=? and chip_name=? ";
            cr = sql.rawQuery(sel, new String[]{version_code,name});
            if(cr.getCount() <=0 ){
            	throw new Exception(YTConstants.PLEASE_CONTACT+"\n 暂无"+version_code+"相关资料");
            }else{
                // Only the first row is read if several match. A null in any of these columns
                // throws on trim().
                if(cr.moveToFirst()){
                    memo = cr.getString(cr.getColumnIndex("memo")).trim();
                    chip_type = cr.getString(cr.getColumnIndex("chip_type")).trim();
                    chip_name=cr.getString(cr.getColumnIndex("chip_name")).trim();
                    mot_name=cr.getString(cr.getColumnIndex("mot_name")).trim();
                }
            }
        }finally{
        	// The cursor and the link are closed on both the success path and the throw path,
        	// before the prompt is built.
        	if(cr != null){
        		cr.close();
        	}
        	DnHelper.getDBHelper(this).closeLink();
        }

        // CH_EN defaults to 1, which gives the memo plus the prompt; 2 gives the prompt alone; any
        // other value leaves msg empty.
        int ch_en =getSharedPreferences("FLAG", MODE_PRIVATE).getInt("CH_EN", 1);
        switch(ch_en){
        case 1:
        	msg=memo+"\n\n"+getString(R.string.want_burn);
        	break;
            
        case 2:
        	msg=getString(R.string.want_burn);
        	break;
        }

        // Going through the handler shows the dialog on the main thread.
        handler.sendMessage(handler.obtainMessage(1, msg));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
  
}
