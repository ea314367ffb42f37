/*
 * Shows a checklist of report sections for one plan, whose details arrive as the PlanInfo string
 * array in the launching intent. onCreate unpacks that array, reads the element type through
 * FormReportClass and finds the list view. Every onResume asks FormReportClass which sections are
 * done and rebuilds itemlist, which the inner adapter reads directly to draw each label with a
 * done icon. Tapping the first row opens FormReport, while other rows open a WritePadDialog that
 * is handed handler; a message with what 0 on handler shows its text and rebuilds the list so the
 * done marks update.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.content.Intent;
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

public class FormReportMain extends Activity {
	
	ListView items;
	FormReportClass reportClass;
	String mfg_no = "";//MJ编号
	String due_date = "" ;	// 做修日期
	String current_user="";// 当前用户
	/**
	 * Full array from the intent, kept so it can be forwarded unchanged to FormReport and
	 * WritePadDialog.
	 */
	String [] planinfo=null;

	String ServerDate="";
	String plan_no="";
	String mugio="";//JUKYOU
	TextView title;
	
	/**
	 * Row labels; their order fixes the row positions that updateListView and the click listener
	 * switch on.
	 */
	String[] report_items={Messages.getString("FormReportMain.6"),Messages.getString("FormReportMain.7"),Messages.getString("FormReportMain.8"),Messages.getString("FormReportMain.9")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * One HashMap per row, with key pic ("1" done, "0" not) and key item (the label); the adapter
	 * reads it by position.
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
			// mugio must hold at least one character, or substring throws and the catch below logs
			// it and skips the rest of setup.
			title.setText(mfg_no+Messages.getString("FormReportMain.12")+mugio.substring(0,1)); //$NON-NLS-1$
			reportClass=new FormReportClass(FormReportMain.this);
			
			ele_type=reportClass.getEleType(mfg_no);
			// A Y15 type is replaced by EL before it becomes the key for getItemCounts.
			if("Y15".equals(ele_type)){
				ele_type="EL";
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
		// Index 3 of finish is compared with the expected item count; indexes 0 to 2 mark rows 1
		// to 3 as done when they are non-empty.
		String[] finish = reportClass.getReportFinish(mfg_no,mugio,due_date);
		String itemCounts = reportClass.getItemCounts(mugio, ele_type);
		String finished="";
		for (int i=0;i<report_items.length;i++)
		{
			 HashMap<String, Object> map=new HashMap<String, Object>();
			 finished="0";
			 // Row 0 is done only when the two strings match exactly, e.g. "12" and "12"; "12"
			 // against "012" stays not done.
			 if(i == 0 && finish[3].equals(itemCounts)){
				 finished="1";
				 
			 }
			 if(i == 1 && !finish[0].isEmpty()){
				 finished="1";
			 }
			 if(i == 2 && !finish[1].isEmpty()){
				 finished="1";
			 }
			 if(i == 3 && !finish[2].isEmpty()){
				 finished="1";
			 }
			 if(i == 4){
				 finished="0";
				 if(!finish[4].isEmpty()){
					 if (Integer.parseInt(finish[4])>0) {
						 finished="1";
					 }
				 }
			 }
			
			 map.put("pic",finished); //$NON-NLS-1$
			 map.put("item", report_items[i]); //$NON-NLS-1$
			 itemlist.add(map);
		}
		//设置自定义适配器进行列表显示
		YTRepItemSAdapter asp=new YTRepItemSAdapter(this);
	    // A fresh adapter is set on every rebuild, so the list redraws from the refilled itemlist.
	    items.setAdapter(asp);
		items.setOnItemClickListener(clicklistener);
	}

	 @Override
	 public void onResume() {
		 super.onResume();
		 // Rebuilding here refreshes the done marks whenever the user comes back from FormReport
		 // or another screen.
		 updateListView();
	 }

	
		private AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	Intent it;
		    	switch(position){
			    	case 0:
			    		it=new Intent(FormReportMain.this,FormReport.class);
			    		it.putExtra("PlanInfo", planinfo); 
			    		startActivity(it);
				    	break;
			    	
			    	case 4:
			    		Toast a=new MyToast(FormReportMain.this, "test ", Toast.LENGTH_SHORT).NewToast(); //$NON-NLS-1$
			    		a.show();
			    		it=new Intent(FormReportMain.this,ReportOftenActivity.class);
			    		it.putExtra("PlanInfo", planinfo); 
			    		it.putExtra("CODE","19"); //$NON-NLS-1$
			    		startActivity(it);
				    	break;
				   
			    	default:
			    		// Rows 1 to 3 open the signature pad with the row position as a string,
			    		// "1" to "3"; the listener's refresh callback is empty, so the list is
			    		// refreshed only through handler.
			    		new WritePadDialog(FormReportMain.this, new DialogListener() {
						@Override
						public void refreshActivity(Object object) {
						}
						}, handler,planinfo,String.valueOf(position)).show();
			    		break;
		    	}
		    }
		};
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 0 is handled, and its obj must be a String or the cast throws.
				switch (msg.what) {
					case 0:
						Toast toasts = new MyToast(FormReportMain.this, (String)msg.obj, Toast.LENGTH_SHORT).NewToast(); //$NON-NLS-1$
						toasts.show();
						updateListView();
						break;
					default:
						break;
				}
			}
		};
		
		
		 /**
		  * Inner class, so getView reads the activity's itemlist without it being passed in.
		  */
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
			     	// Child views are inflated and looked up only for new rows; recycled rows
			     	// reuse the holder stored in their tag.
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
			        	 // INVISIBLE rather than GONE keeps the icon's space, so labels stay
			        	 // aligned.
			        	 chk_item_holder.item_pic.setVisibility(View.INVISIBLE);
			         }

			     	chk_item_holder.item_text.setText(((HashMap) itemlist.get(position)).get("item").toString()); //$NON-NLS-1$
			     }
			     catch(Exception e) {
					// A row that fails is logged and returned unchanged.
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
		         // The position doubles as id, since rows have no other key.
		         return position;
		     }
		 } 
}
