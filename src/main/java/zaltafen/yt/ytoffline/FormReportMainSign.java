/*
 * Shows the three signature sections of one plan with a done mark on each, and opens the signature
 * pad when a row is tapped. onCreate unpacks the PlanInfo intent extra and reads the element type
 * the same way as the full report checklist. updateListView rebuilds itemlist from
 * FormReportClass.getReportFinish on every resume and whenever handler gets a message with what 0.
 * The inner adapter draws each entry of itemlist as a label with an icon that is visible only for
 * done rows.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytsignature.DialogListener;
import zaltafen.yt.ytsignature.WritePadDialog;

public class FormReportMainSign extends Activity {
	
	ListView items;
	FormReportClass reportClass;
	String mfg_no = "";//MJ编号
	String due_date = "" ;	// 做修日期
	String current_user="";// 当前用户
	/**
	 * Kept whole so it can be handed on to WritePadDialog.
	 */
	String [] planinfo=null;
	String ServerDate="";
	String plan_no="";
	String mugio="";//JUKYOU
	TextView title;
	
	/**
	 * Same labels as the last three rows of the full report checklist, so row i here stands for
	 * section i+1 there.
	 */
	String[] report_items={Messages.getString("FormReportMain.7"),Messages.getString("FormReportMain.8"),Messages.getString("FormReportMain.9")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * One HashMap per row with keys pic ("1" or "0") and item (the label), read by the adapter by
	 * position.
	 */
	ArrayList itemlist=new ArrayList(); 
	String ele_type="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ofl_report_main);
			
			Bundle bundle = getIntent().getExtras();
			title=(TextView)findViewById(R.id.rep_planinfo);
			if (bundle != null) {
				planinfo = bundle.getStringArray("PlanInfo");
				// The array needs at least six entries: index 1 is mfg_no, 2 mugio, 3 due_date, 4
				// plan_no and 5 ServerDate.
				mfg_no = planinfo[1];
				plan_no=planinfo[4];
				ServerDate=planinfo[5];
				mugio=planinfo[2];
				due_date=planinfo[3];
			}
			// mugio must hold at least one character, or substring throws and the catch logs it
			// and skips the remaining setup.
			title.setText(mfg_no+Messages.getString("FormReportMain.12")+mugio.substring(0,1)); //$NON-NLS-1$
			reportClass=new FormReportClass(FormReportMainSign.this);
			
			ele_type=reportClass.getEleType(mfg_no);
			// A Y15 type is replaced by EL before it is passed to getItemCounts.
			if("Y15".equals(ele_type)) //$NON-NLS-1$
			{
				ele_type="EL"; //$NON-NLS-1$
			}
			items=(ListView) this.findViewById(R.id.report_items);
		}
		catch(Exception e)
		{
			Log.e("MAIN",e.toString()); //$NON-NLS-1$
		}
	}
	private void updateListView(){
		itemlist.clear();
		String[] finish = reportClass.getReportFinish(mfg_no,mugio,due_date);
		reportClass.getItemCounts(mugio, ele_type);
		String finished="";
		for (int i=0;i<report_items.length;i++)
		{
			 HashMap<String, Object> map=new HashMap<String, Object>();
			 finished="0";
			 // Row i is done when finish[i] is non-empty; e.g. an empty finish[1] leaves the
			 // second row unmarked.
			 if(i == 0 && !finish[0].isEmpty()){
				 finished="1";
			 }
			 if(i == 1 && !finish[1].isEmpty()){
				 finished="1";
			 }
			 if(i == 2 && !finish[2].isEmpty()){
				 finished="1";
			 }
			
			 map.put("pic",finished); //$NON-NLS-1$
			 map.put("item", report_items[i]); //$NON-NLS-1$
			 itemlist.add(map);
		}
		//设置自定义适配器进行列表显示
		YTRepItemSAdapter asp=new YTRepItemSAdapter(this);
	    // A new adapter on each rebuild makes the list redraw from the refilled itemlist.
	    items.setAdapter(asp);
		items.setOnItemClickListener(clicklistener);
	}

	 @Override
	 public void onResume() {
		 super.onResume();
		 // Rebuilding on resume keeps the marks current after returning from another screen.
		 updateListView();
	 }

	
		private AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	
		    	// position+1 keeps section numbers in line with the full checklist: tapping row 0
		    	// here passes "1", the same value its row 1 passes.
		    	new WritePadDialog(FormReportMainSign.this, new DialogListener() {
						@Override
						public void refreshActivity(Object object) {
						}
						}, handler,planinfo,String.valueOf(position+1)).show();
		    }
		};
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 0 is handled; obj must be a String for the cast to succeed.
				switch (msg.what) {
					case 0:
						Toast toasts = new MyToast(FormReportMainSign.this, (String)msg.obj, Toast.LENGTH_SHORT).NewToast(); //$NON-NLS-1$
						toasts.show();
						updateListView();
						break;
					default:
						break;
				}
			}
		};
		
		
		 class YTRepItemSAdapter extends BaseAdapter {
			Activity activity;
			class Report_item_Holder{
				  ImageView item_pic;
				  TextView item_text;
			 }

			 public YTRepItemSAdapter(Activity content) {
				 this.activity = content;
		     }

			 public View getView(int position, View convertView, ViewGroup parent) {
			     try {
			    	 Report_item_Holder chk_item_holder=null;
			     	// New rows are inflated and their child views cached in a holder; recycled
			     	// rows fetch that holder from the tag.
			     	if(convertView == null) {
			     		convertView = LayoutInflater.from(activity).inflate(R.layout.ofl_report_main_item, parent,false);
			     		chk_item_holder = new Report_item_Holder();
			             
			     		chk_item_holder.item_pic = (ImageView)convertView.findViewById(R.id.rep_item_pic);
			     		chk_item_holder.item_text = (TextView)convertView.findViewById(R.id.rep_item_text);

			             convertView.setTag(chk_item_holder);
			         }
			         else {
			         	chk_item_holder = (Report_item_Holder)convertView.getTag();
			             
			         }
			     	//显示数据
			     	if (((HashMap) itemlist.get(position)).get("pic").toString().equals("1")){ //$NON-NLS-1$ //$NON-NLS-2$
			     		chk_item_holder.item_pic.setVisibility(View.VISIBLE);
			         }
			         else{
			        	 // INVISIBLE keeps the icon's space so the labels stay aligned.
			        	 chk_item_holder.item_pic.setVisibility(View.INVISIBLE);
			         }

			     	chk_item_holder.item_text.setText(((HashMap) itemlist.get(position)).get("item").toString()); //$NON-NLS-1$
			     }
			     catch(Exception e) {
					Log.e("MAIN",e.toString()); //$NON-NLS-1$
			     }
			     return convertView;
			   }
			 
			public int getCount() {
		         return itemlist.size();
		     }

		     public Object getItem(int position) {
		         return itemlist.get(position);
		     }
		     public long getItemId(int position) {
		         // Rows have no key of their own, so the position serves as id.
		         return position;
		     }
		 } 
}
