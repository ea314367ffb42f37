/*
 * Shows the pm_schedule rows whose due_date equals the string from MyTime.TimeSys(1), sorted by
 * customer, and lets the user open the photo screen for one of them. onCreate reads the rows into
 * the shared array of maps and binds that array to the list through YTPMSAdapter. The click
 * listener later reads the same array by position. Only rows whose assign_flag is "1" lead to
 * FormPhoto.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytphoto_pm.FormPhoto;

public class FormPMS extends Activity {
	/**
	 * Holds one map per schedule row in query order. List positions index straight into it, so its
	 * order must match what the adapter shows.
	 */
	ArrayList array=new ArrayList();//初始化
	ListView lv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ofl_pm);
			lv=(ListView)findViewById(R.id.pmlist);
			lv.setOnItemClickListener(clicklistener);
			// 载入当天的保养计划
			Cursor cursor=null;
			SQLiteDatabase dnDb=MyDBHelper.getDBHelper(this).openLink();
			try{
				String sql="select due_date,customer,mfg_no,event,remark,assign_flag from pm_schedule where due_date='"+MyTime.TimeSys(1)+"' order by customer";;
				cursor=dnDb.rawQuery(sql, new String[0]);
				while(cursor.moveToNext())
					{
						String assign_status="";
						// Maps assign_flag 0, 1 and 2 to a localized label; any other value leaves
						// the label empty.
						if(cursor.getString(5).equals("0"))
							assign_status=Messages.getString("FormPMS.5");
						else if(cursor.getString(5).equals("1"))
							assign_status=Messages.getString("FormPMS.7");
						else if(cursor.getString(5).equals("2"))
							assign_status=Messages.getString("FormPMS.9");
						HashMap map=new HashMap();
						map.put("cust", cursor.getString(1));
						map.put("mfg", cursor.getString(2)+"-"+cursor.getString(3)+"-"+assign_status);
						map.put("mark", cursor.getString(4));
						map.put("status", cursor.getString(5));
						// Packs the record key as "D,due_date,mfg_no,event". The click handler
						// splits it on commas into four parts, which holds only while none of the
						// three values contains a comma.
						map.put("info", "D,"+cursor.getString(0)+","+cursor.getString(2)+","+cursor.getString(3));
		                array.add(map);
					}
				}
				finally{
					if(cursor!=null)
						cursor.close();//关闭查询语句
					// Closes the link opened above even when the query throws.
					MyDBHelper.getDBHelper(this).closeLink();//关闭数据库
				}
			YTPMSAdapter adapter=new YTPMSAdapter(this,array,R.layout.ofl_pm_line,
					new String[] {"cust","mfg","mark","status"},
					new int[] {R.id.pmcust,R.id.pmmfg,R.id.pmremark,R.id.pmstatus});
			lv.setAdapter(adapter);
		} catch (Exception e) {
			// Any failure during setup, including the query, is shown as the exception text. If it
			// happens before the adapter is set, the list stays without one.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView arg0, View arg1,
				int position, long arg3) {
			Intent it = null;
			HashMap map=new HashMap();
			map=(HashMap)array.get(position);
		    // Any status other than "1" shows only a message and does not navigate.
		    if(!map.get("status").equals("1")){
		    	new MyToast(FormPMS.this,Messages.getString("FormPMS.26"),0).NewToast().show();
		    	return;
		    }
				String rec_info[]=map.get("info").toString().split(",");
				it = new Intent(FormPMS.this,FormPhoto.class);
				it.putExtra("RecordInfo", rec_info);
				startActivity(it);
			
		}
	};
}
