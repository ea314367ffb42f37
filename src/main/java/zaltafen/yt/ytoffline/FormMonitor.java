/*
 * Shows every row of the `monitor` table, oldest `sdate` first, in a list view through a cursor
 * adapter. When rows exist, the cursor and the database link stay open while the list is shown,
 * and `onDestroy` releases both. When the table is empty, both are released at once and a message
 * is shown.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyToast;

public class FormMonitor extends Activity{
	/**
	 * Owned by the list adapter while the activity lives. It is non-null only when rows were
	 * found.
	 */
	private Cursor monitorCursor;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			MyApplication.getInstance().addActivity(FormMonitor.this);
			setContentView(R.layout.ofl_formmonitor);
			Cursor cr=null;
			try{
				SQLiteDatabase dnDb=MyDBHelper.getDBHelper(FormMonitor.this).openLink();
				String sql="select _id,liftid,errid,sdate from monitor order by sdate asc"; //$NON-NLS-1$
				cr=dnDb.rawQuery(sql, new String[]{});
				int cnt=cr.getCount();
				String[]clms=cr.getColumnNames();
				if(cnt>0){
					// Column names map in order to the four view ids (`_id`→`mid`, `liftid`,
					// `errid`, `sdate`→`serverdate`).
					SimpleCursorAdapter ca=new SimpleCursorAdapter(FormMonitor.this,R.layout.ofl_monitoritem,cr,clms,new int[]{R.id.mid,R.id.liftid,R.id.errid,R.id.serverdate});
					ListView wkl=(ListView)findViewById(R.id.listmonitor);
					wkl.setAdapter(ca);
					monitorCursor=cr;
					// Clearing the local handle hands ownership to the field, so the finally block
					// does not close a cursor the list still reads.
					cr=null;
				}else{
					new MyToast(FormMonitor.this,Messages.getString("FormMonitor.1"),0).NewToast().show(); //$NON-NLS-1$
				}
			}finally{
				if(cr!=null){
					cr.close();
				}
				// The link stays open only while a kept cursor depends on it.
				if(monitorCursor==null){
					MyDBHelper.getDBHelper(FormMonitor.this).closeLink();
				}
			}
		}catch(Exception err){
			new MyToast(FormMonitor.this,err.toString(),0).NewToast().show();
		}
	}
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(FormMonitor.this);
		if(monitorCursor!=null){
			monitorCursor.close();
			monitorCursor=null;
			MyDBHelper.getDBHelper(FormMonitor.this).closeLink();
		}
	}
}
