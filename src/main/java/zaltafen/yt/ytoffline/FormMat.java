/*
 * Lets the user browse fault material stored in the local `material` table, drilling down through
 * two spinners. At start-up the type spinner gets one entry per distinct `tcdtype`. Picking a type
 * loads that type's `tcdcode` values into the code spinner. Picking a code shows the matching
 * name, cause and handling text in the edit box. The shared `type` field links the two listeners:
 * the code lookup always pairs the chosen code with the most recently selected type.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyToast;

public class FormMat extends Activity{
	Spinner typelist,tcdlist;
	EditText tx;
	/**
	 * Written only by `clicklistener1` and read by `clicklistener2` as the first query parameter,
	 * so it must hold the current type before any code lookup runs.
	 */
	String type;
	/**
	 * Reloads the code spinner each time the user picks a type, opening a database link per
	 * selection and releasing it in the finally block.
	 */
	private AdapterView.OnItemSelectedListener clicklistener1=new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView arg0,View arg1,int arg2,long arg3){
			try{
				type=arg0.getSelectedItem().toString();
				try{
					SQLiteDatabase dnDb=MyDBHelper.getDBHelper(FormMat.this).openLink();
					String sql="select tcdcode from material where tcdtype=?";
					Cursor cr=dnDb.rawQuery(sql, new String[]{type});
					int cnt=cr.getCount();
					if(cnt>0){
						ArrayList<String>arr=new ArrayList();
						// The cursor starts before the first row, so each `moveToNext` advances
						// one row and the count bounds the loop.
						for(int i=0;i<cnt;i++){
							cr.moveToNext();
							arr.add(cr.getString(0));
						}
						ArrayAdapter<String>ap=new ArrayAdapter<String>(FormMat.this,android.R.layout.simple_spinner_item,arr);
						ap.setDropDownViewResource(R.layout.ofl_spinneritem);
						tcdlist.setAdapter(ap);
					}else{
						// An empty adapter clears codes left over from the previous type, so they
						// cannot be looked up against the new type.
						ArrayAdapter<String>ap=new ArrayAdapter<String>(FormMat.this,android.R.layout.simple_spinner_item);
						ap.setDropDownViewResource(R.layout.ofl_spinneritem);
						tcdlist.setAdapter(ap);
						new MyToast(FormMat.this,Messages.getString("FormMat.4"),0).NewToast().show(); //$NON-NLS-1$
					}
				}finally{
					MyDBHelper.getDBHelper(FormMat.this).closeLink();
				}
			}catch(Exception err){
				new MyToast(FormMat.this,err.toString(),0).NewToast().show();
			}
		}
		public void onNothingSelected(AdapterView arg0){}
	};
	/**
	 * Shows details for the chosen code, matched on both the stored type and the code.
	 */
	private AdapterView.OnItemSelectedListener clicklistener2=new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView arg0,View arg1,int arg2,long arg3){
			try{
				String tcd=arg0.getSelectedItem().toString();
				Cursor cr=null;
				try{
					SQLiteDatabase dnDb=MyDBHelper.getDBHelper(FormMat.this).openLink();
					String sql="select tcdname,tcdcause,tcddeal from material where tcdtype=? and tcdcode=?";  //$NON-NLS-1$
					cr=dnDb.rawQuery(sql, new String[]{type,tcd});
					if(cr.getCount()>0){
						// Only the first matching row is displayed.
						cr.moveToFirst();
						int clms=cr.getColumnCount();
						for(int i=0;i<clms;i++){
							// CRLF separators put name, cause and handling on separate lines of
							// the edit box.
							String tcdmess=cr.getString(0)+"\r\n"+cr.getString(1)+"\r\n"+cr.getString(2); //$NON-NLS-1$  //$NON-NLS-2$
							tx.setText(tcdmess);
						}
					}
				}finally{
					if(cr!=null){
						cr.close();
					}
					MyDBHelper.getDBHelper(FormMat.this).closeLink();
				}
			}catch(Exception err){
				new MyToast(FormMat.this,err.toString(),0).NewToast().show();
			}
		}
		public void onNothingSelected(AdapterView arg0){}
	};
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			MyApplication.getInstance().addActivity(FormMat.this);
			setContentView(R.layout.ofl_formmat);
			typelist=(Spinner)findViewById(R.id.spinnerjz);
			tcdlist=(Spinner)findViewById(R.id.spinnertcd);
			tx=(EditText)findViewById(R.id.matcontent);
			Cursor cr=null;
			try{
				SQLiteDatabase dnDb=MyDBHelper.getDBHelper(FormMat.this).openLink();
				// `GROUP BY` yields one row per distinct type, for example three rows when the
				// table holds types A, A, B and C.
				String sql="select tcdtype from material group by tcdtype";  //$NON-NLS-1$
				cr=dnDb.rawQuery(sql, new String[]{});
				int cnt=cr.getCount();
				if(cnt>0){
					ArrayList<String>arr=new ArrayList<String>();
					for(int i=0;i<cnt;i++){
						cr.moveToNext();
						arr.add(cr.getString(0));
					}
					ArrayAdapter<String>ap=new ArrayAdapter<String>(FormMat.this,android.R.layout.simple_spinner_item,arr);
					ap.setDropDownViewResource(R.layout.ofl_spinneritem);
					typelist.setAdapter(ap);
				}else{
					new MyToast(FormMat.this,Messages.getString("FormMat.1"),0).NewToast().show(); //$NON-NLS-1$
				}
			}finally{
				if(cr!=null){
					cr.close();
				}
				MyDBHelper.getDBHelper(FormMat.this).closeLink();
			}
			// Listeners are attached only after the type adapter is set. The spinner's initial
			// selection then loads the first type's codes.
			typelist.setOnItemSelectedListener(clicklistener1);
			tcdlist.setOnItemSelectedListener(clicklistener2);
		}catch(Exception err){
			new MyToast(FormMat.this,err.toString(),0).NewToast().show();
		}
	}
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(FormMat.this);
	}
}
