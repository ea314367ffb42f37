/*
 * Lists the codes stored in the local tcd_often table for one plan's mfg_no, each with its flag
 * value, a colour chosen by that flag and a mark when FormReportClass reports the code done.
 * updateListView first reads code and flag pairs in flag order from SQLite into two parallel lists
 * and releases the cursor and link. It then asks getReportFinish1 about each code and fills
 * itemlist, which the inner adapter reads by position. The list is rebuilt on every onResume, and
 * tapping a row opens ReportOftenActivity with the plan info, that row's code and its flag.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyToast;

public class FormReportMainTcdOften extends Activity {
	
	ListView items;
	FormReportClass reportClass;
	String mfg_no = "";//MJ编号
	String due_date = "" ;	// 做修日期
	String current_user="";// 当前用户
	/**
	 * Forwarded unchanged to ReportOftenActivity on each click.
	 */
	String [] planinfo=null;
	String ServerDate="";
	String plan_no="";
	String mugio="";//JUKYOU
	TextView title;
	
	/**
	 * One HashMap per row with keys pic ("1" done, "0" not), item (the tcd code) and iscurrent
	 * (its flag2 text).
	 */
	ArrayList itemlist=new ArrayList(); 
	String ele_type="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			// This layout differs from the other report lists and holds the list that gets the
			// flag column.
			setContentView(R.layout.ofl_report_main1);
			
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
			// and skips the rest of setup.
			title.setText(mfg_no+Messages.getString("FormReportMainTcdOften.8")+mugio.substring(0,1)); //$NON-NLS-1$
			reportClass=new FormReportClass(FormReportMainTcdOften.this);
			
			// The type is used as returned here, with no Y15 to EL mapping.
			ele_type=reportClass.getEleType(mfg_no);

			items=(ListView) this.findViewById(R.id.report_items);
		}
		catch(Exception e)
		{
			Log.e("MAIN",e.toString()); //$NON-NLS-1$
		}
	}
	private void updateListView(){
		itemlist.clear();
		reportClass.getItemCounts(mugio, ele_type);
		String finished="";
		// listCode and listisCurrent grow in step, so index i in both belongs to the same row.
		ArrayList listCode = new ArrayList();
		ArrayList listisCurrent = new ArrayList();
		Cursor cursor = null;
		try{
			SQLiteDatabase DnDb = MyDBHelper.getDBHelper(FormReportMainTcdOften.this).openLink();
			// Only rows with flag2 10, 20 or 30 are read; ordering by flag2 groups them as 10,
			// then 20, then 30, and the order within a group is left to SQLite.
			cursor = DnDb.rawQuery("select * from tcd_often where mfg_no=? and (flag2=? or flag2=? or flag2=?) order by flag2 ",new String[]{mfg_no,"10","20","30"}); //$NON-NLS-1$ //$NON-NLS-2$
			while (cursor.moveToNext()) {
				String tcd = cursor.getString(cursor.getColumnIndex("tcd")); //$NON-NLS-1$
				listCode.add(tcd);
				String flag2 = cursor.getString(cursor.getColumnIndex("flag2")); //$NON-NLS-1$
				if(flag2==null){
					flag2="00"; //$NON-NLS-1$
				}
				listisCurrent.add(flag2);
			}
		}
		finally {
			// The cursor is closed and the link released even when the query throws; the exception
			// then still leaves updateListView.
			if (cursor != null) {
		        cursor.close();
				
			}
			MyDBHelper.getDBHelper(FormReportMainTcdOften.this).closeLink();
		}
		for(int i = 0;i<listCode.size();i++)
		{
			// One lookup per code; finish[5] equal to Y marks the row done, and any other value
			// leaves it at "0".
			String[] finish = reportClass.getReportFinish1(mfg_no,mugio,due_date,listCode.get(i)+""); //$NON-NLS-1$
			 HashMap<String, Object> map=new HashMap<String, Object>();
			 finished="0"; //$NON-NLS-1$

			 if(finish[5].equals("Y")){ //$NON-NLS-1$
				 finished="1"; //$NON-NLS-1$
			 }
			
			 map.put("pic",finished); //$NON-NLS-1$
			 map.put("item", listCode.get(i)); //$NON-NLS-1$
			 map.put("iscurrent", listisCurrent.get(i));  //$NON-NLS-1$
			 itemlist.add(map);
		}
		//设置自定义适配器进行列表显示
		YTRepItemSAdapter asp=new YTRepItemSAdapter(this);
	    // A new adapter per rebuild makes the list redraw from the refilled itemlist.
	    items.setAdapter(asp);
		items.setOnItemClickListener(clicklistener);
	}

	 @Override
	 public void onResume() {
		 super.onResume();
		 // Rebuilding on resume rereads the table, so changes made in ReportOftenActivity appear
		 // on return.
		 updateListView();
	 }

	
		private AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	Intent it;
		    	switch(position){
			    	default:
			    		it=new Intent(FormReportMainTcdOften.this,ReportOftenActivity.class);
			    		it.putExtra("PlanInfo", planinfo);  //$NON-NLS-1$
			    		// CODE is the tapped row's tcd and iscurrent its flag2 text, both read
			    		// from itemlist at the clicked position.
			    		it.putExtra("CODE",((HashMap) itemlist.get(position)).get("item").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			    		it.putExtra("iscurrent",((HashMap) itemlist.get(position)).get("iscurrent").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			    		startActivity(it);
			    		break;
		    	}
		    }
		};
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						Toast toasts = new MyToast(FormReportMainTcdOften.this, (String)msg.obj, Toast.LENGTH_SHORT).NewToast(); //$NON-NLS-1$
						toasts.show();
						updateListView();
						break;
					default:
						break;
				}
			}
		};
		
		
		 /**
		  * Inner class, so getView reads the activity's itemlist directly.
		  */
		 class YTRepItemSAdapter extends BaseAdapter {
			Activity activity;
			class Report_item_Holder{
				  ImageView item_pic;
				  TextView item_text;
				  TextView iscurrent_text;
			 }

			 public YTRepItemSAdapter(Activity content) {
				 this.activity = content;
		     }

			 public View getView(int position, View convertView, ViewGroup parent) {
			     try {
			    	 Report_item_Holder chk_item_holder=null;
			     	if(convertView == null) {
			     		// Only new rows are inflated, using the item layout with the extra flag
			     		// text view; recycled rows reuse the holder from their tag.
			     		convertView = LayoutInflater.from(activity).inflate(R.layout.ofl_report_main_item1, parent,false);
			     		chk_item_holder = new Report_item_Holder();
			             
			     		chk_item_holder.item_pic = (ImageView)convertView.findViewById(R.id.rep_item_pic);
			     		chk_item_holder.item_text = (TextView)convertView.findViewById(R.id.rep_item_text);
			     		chk_item_holder.iscurrent_text = (TextView)convertView.findViewById(R.id.rep_item_iscurrent);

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
			        	 // INVISIBLE keeps the icon's space so codes stay aligned.
			        	 chk_item_holder.item_pic.setVisibility(View.INVISIBLE);
			         }

			     	chk_item_holder.item_text.setText(((HashMap) itemlist.get(position)).get("item").toString()); //$NON-NLS-1$
			     	// Shows the raw flag2 value, e.g. "20", beside the code.
			     	chk_item_holder.iscurrent_text.setText(((HashMap) itemlist.get(position)).get("iscurrent").toString()); //$NON-NLS-1$
			     	// The background colour follows the flag: 10 gives opaque red, 20 opaque
			     	// yellow, and 30 cyan at about half alpha (0x7f). Since the query returns only
			     	// these three flags, every row, recycled or not, gets one of these colours
			     	// set.
			     	if(((HashMap) itemlist.get(position)).get("iscurrent").toString().equals("10")){ //$NON-NLS-1$ //$NON-NLS-2$
			     		chk_item_holder.item_text.setBackgroundColor(0xFFFF0000);
			     	}
			     	else if(((HashMap) itemlist.get(position)).get("iscurrent").toString().equals("20")){ //$NON-NLS-1$ //$NON-NLS-2$
			     		chk_item_holder.item_text.setBackgroundColor(0xFFFFFF00);
			     	}
			     	else if(((HashMap) itemlist.get(position)).get("iscurrent").toString().equals("30")){ //$NON-NLS-1$ //$NON-NLS-2$
			     		chk_item_holder.item_text.setBackgroundColor(0x7f00ffff);
			     	}
			     	
			     }
			     catch(Exception e) {
					// A row that fails is logged and returned as it stands.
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
		         // The position serves as id, since rows carry no other key.
		         return position;
		     }
		 } 
}
