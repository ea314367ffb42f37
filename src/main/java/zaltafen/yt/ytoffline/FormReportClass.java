/*
 * Answers report questions about one machine, keyed by manufacturing number, from three local
 * SQLite databases reached through DnHelper2, MTDBHelper and MyDBHelper. Every method opens the
 * link it needs and closes it in a finally block, so no connection stays open between calls.
 * getEleType derives a type code from the number and its MFGSPEC row, and getItemCounts counts
 * pda_ele_oper rows for a mode and type. The two getReportFinish methods fill a six-slot array
 * with signer names and record counts. getReportSignList lists sign records that still lack a
 * signer. Counts come back as strings, and absent names come back as empty strings.
 */
package zaltafen.yt.ytoffline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;

public class FormReportClass {
	/**
	 * Context used only to reach the database helpers.
	 */
	Context mContent;
	public FormReportClass(Context context){
		mContent=context;
	}
    /**
     * Needs an mfg_no of at least two characters, since substring(1,2) throws otherwise. The
     * second character decides first: B or N gives "ES" and G gives "YZW", both without touching
     * the database.
     */
    public String getEleType(String mfg_no){
		 // 按制造号第二位及MFGSPEC规格判断机型
	     String ele_type="";
	     if(mfg_no.substring(1,2).equals("B")||mfg_no.substring(1,2).equals("N"))
	    	 ele_type="ES";
	     else if(mfg_no.substring(1,2).equals("G"))
	    	 ele_type="YZW";
	     else{
	    	 Cursor cursor=null;
				try{
					SQLiteDatabase sql = DnHelper2.getDBHelper(mContent).openLink();
					String sel="select * from MFGSPEC where MFG_NO=?";
					cursor=sql.rawQuery(sel, new String[]{mfg_no});
				    String spec="",spec1="";
				    // With no MFGSPEC row the type is "EL". With a row, SPEC "HPLC" gives "HPLC"
				    // and anything else gives "EL". A second character S with SPEC or SPEC1 equal
				    // to "ET" then overrides to "ES"; for example "XS1" with SPEC "HPLC" and SPEC1
				    // "ET" ends as "ES".
				    if(cursor.getCount()>0){
					       int index_spec=cursor.getColumnIndex("SPEC");
					       int index_spec1=cursor.getColumnIndex("SPEC1");
					       if(cursor.moveToFirst()){
					          spec=cursor.getString(index_spec);
					          spec1=cursor.getString(index_spec1);
					       }
					   // Putting the constant first keeps a null SPEC column from throwing.
					   if("HPLC".equals(spec))
						   ele_type="HPLC";
					   else
						   ele_type="EL"; 
				    	if(mfg_no.substring(1,2).equals("S")&&("ET".equals(spec)||"ET".equals(spec1)))
						   ele_type="ES"; 	
				    }else ele_type="EL";
			}finally{
				if(cursor!=null)
					cursor.close();
				DnHelper2.getDBHelper(mContent).closeLink();
			}    
	     }
		return ele_type;
	}
	
	/**
	 * Slots 0 to 2 take name1 to name3 from the first matching sign row. Slot 3 takes the
	 * pda_ele_oper_rep count for this mugio, and slot 4 the pda_tcd_oper_rep count for the number
	 * and date whatever the iopcd. Slot 5 stays empty.
	 */
	public String[] getReportFinish(String mfg_no,String mugio,String due_date){
		String[] finish={"","","","","",""};
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(mContent).openLink();
		Cursor cr=null;
		// The outer try closes the MTDBHelper link after all three queries; each inner finally
		// closes its cursor before cr is reused.
		try{
		try{
		  String sel="select name1,name2,name3 from pda_ele_oper_sign where mfg_no=? and due_date=?";
		  // String.valueOf on a null argument yields the text "null", which is then bound as a
		  // literal value.
		  cr=upDb.rawQuery(sel, new String[]{String.valueOf(mfg_no),String.valueOf(due_date)});
		  if(cr!=null&&cr.getCount()>0){
	         int index1=cr.getColumnIndex("name1");
	         int index2=cr.getColumnIndex("name2");
	         int index3=cr.getColumnIndex("name3");
	         // Only the first row is read; further rows for the same number and date are ignored,
	         // and null names become "".
	         cr.moveToNext();
	         finish[0]=cr.getString(index1)==null?"":cr.getString(index1);
	         finish[1]=cr.getString(index2)==null?"":cr.getString(index2);
	         finish[2]=cr.getString(index3)==null?"":cr.getString(index3);
		  }	
		}finally{
			if(cr!=null)
				cr.close();
		}
		try{
		 String sel1="select count(*) from pda_ele_oper_rep where mfg_no=? and iopcd=? and due_date=?";
		 cr=upDb.rawQuery(sel1, new String[]{String.valueOf(mfg_no),String.valueOf(mugio),String.valueOf(due_date)});
	 	 if(cr!=null&&cr.getCount()>0){
		    // count(*) always returns exactly one row, so this loop runs once. getColumnIndex
		    // finds the column by its expression text.
		    int index1=cr.getColumnIndex("count(*)");
		    while(cr.moveToNext()){
		    	 finish[3]=cr.getString(index1);
		    }
	     }
		}finally{
			if(cr!=null)
				cr.close();
		}
		
		try{
		  String sel2="select count(*) from pda_tcd_oper_rep where mfg_no=? and due_date=?";
		  cr=upDb.rawQuery(sel2, new String[]{String.valueOf(mfg_no),String.valueOf(due_date)});
        if(cr!=null&&cr.getCount()>0){
           int index1=cr.getColumnIndex("count(*)");
           while(cr.moveToNext()){
        	   finish[4]=cr.getString(index1)==null?"":cr.getString(index1); 
           }
        }	   
		}	finally{
			if(cr!=null)
				cr.close();
		}
		}finally{
			MTDBHelper.getDBHelper(mContent).closeLink();
		}
		return finish;
	}
	/**
	 * Works like getReportFinish, except that slot 4 also filters by iopcd and slot 5 holds flag1
	 * from tcd_often for this number and tcd.
	 */
	public String[] getReportFinish1(String mfg_no,String mugio,String due_date,String tcd){
		String[] finish={"","","","","",""};
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(mContent).openLink();
		Cursor cr=null;
		try{
		try{
		  String sel="select name1,name2,name3 from pda_ele_oper_sign where mfg_no=? and due_date=?";
		  cr=upDb.rawQuery(sel, new String[]{String.valueOf(mfg_no),String.valueOf(due_date)});
		  if(cr!=null&&cr.getCount()>0){
	         int index1=cr.getColumnIndex("name1");
	         int index2=cr.getColumnIndex("name2");
	         int index3=cr.getColumnIndex("name3");
	         cr.moveToNext();
	         finish[0]=cr.getString(index1)==null?"":cr.getString(index1);
	         finish[1]=cr.getString(index2)==null?"":cr.getString(index2);
	         finish[2]=cr.getString(index3)==null?"":cr.getString(index3);
		  }	
		}finally{
			if(cr!=null)
				cr.close();
		}
		try{
		 String sel1="select count(*) from pda_ele_oper_rep where mfg_no=? and iopcd=? and due_date=?";
		 cr=upDb.rawQuery(sel1, new String[]{String.valueOf(mfg_no),String.valueOf(mugio),String.valueOf(due_date)});
	 	 if(cr!=null&&cr.getCount()>0){
		    int index1=cr.getColumnIndex("count(*)");
		    while(cr.moveToNext()){
		    	 finish[3]=cr.getString(index1);
		    }
	     }
		}finally{
			if(cr!=null)
				cr.close();
		}
		
		try{
		  String sel2="select count(*) from pda_tcd_oper_rep where mfg_no=? and iopcd=? and due_date=?";
		  cr=upDb.rawQuery(sel2, new String[]{String.valueOf(mfg_no),String.valueOf(mugio),String.valueOf(due_date)});
        if(cr!=null&&cr.getCount()>0){
           int index1=cr.getColumnIndex("count(*)");
           while(cr.moveToNext()){
        	   finish[4]=cr.getString(index1)==null?"":cr.getString(index1); 
           }
        }	   
		}	finally{
			if(cr!=null)
				cr.close();
		}
		}finally{
			// The MTDBHelper link is closed before the MyDBHelper link is opened, so only one of
			// them is held at a time.
			MTDBHelper.getDBHelper(mContent).closeLink();
		}
		Cursor cursor=null;
		try{
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContent).openLink();	
			String sql="select flag1 from tcd_often where mfg_no=? and tcd=?  ";
			cursor=dnDb.rawQuery(sql, new String[]{mfg_no,tcd});
			// If several tcd_often rows match, the last one's flag1 wins; with none, slot 5 stays
			// "".
			while(cursor.moveToNext()){
				int index_count=cursor.getColumnIndex("flag1");
			    String tempcount=cursor.getString(index_count);	
			    finish[5]=tempcount==null?"":tempcount;
			}
		}finally{
			if(cursor!=null)
				cursor.close();
			MyDBHelper.getDBHelper(mContent).closeLink();
		}
		return finish;
	}
	public String getItemCounts(String mugio,String ele_type){
		String rep_items="";
		Cursor itemCount=null;
		try{	   
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContent).openLink();	
			// "Y15" is counted under the "EL" item set.
			if ("Y15".equals(ele_type))
		        ele_type = "EL";
		    String sel="select count(*) from pda_ele_oper where pda_ele_mode=? and pda_ele_type=?";
		    // The mode is the first character of mugio, so an empty mugio throws here.
		    itemCount=dnDb.rawQuery(sel, new String[]{mugio.substring(0,1),String.valueOf(ele_type)});
		    if(itemCount!=null&&itemCount.getCount()>0){
				int index_count=itemCount.getColumnIndex("count(*)");
				while(itemCount.moveToNext()){
					// Yields "" only when the query returns no row.
					rep_items=itemCount.getString(index_count);	
				   }
			}
		}finally{
			if(itemCount!=null)
				itemCount.close();
			MyDBHelper.getDBHelper(mContent).closeLink();
		}
		return rep_items;
	}
	public ArrayList getReportSignList(){
		ArrayList list = new ArrayList();
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(mContent).openLink();
		Cursor cr=null;
		try{
		  // A row qualifies when any of the three signer names is empty or null; distinct
		  // collapses identical rows.
		  String sel="select distinct mfg_no,iopcd,due_date,name1,name2,name3 from pda_ele_oper_sign where name2='' or name1='' or name1 is null or name2 is null or name3='' or name3 is null";
		  cr=upDb.rawQuery(sel, new String[0]);
		  if(cr!=null&&cr.getCount()>0){
				while(cr.moveToNext()){
					HashMap map = new HashMap();
					map.put("mfg",cr.getString(0));
					map.put("iopcd",cr.getString(1));
					map.put("due_date",cr.getString(2));
					// Null names are stored as "", so mtbt1 to mtbt3 never hold null.
					map.put("mtbt1",cr.getString(3)!=null?cr.getString(3):"");
					map.put("mtbt2",cr.getString(4)!=null?cr.getString(4):"");
					map.put("mtbt3",cr.getString(5)!=null?cr.getString(5):"");
		            list.add(map);
				}
		    }
		}finally{
			if(cr!=null)
				cr.close();
			MTDBHelper.getDBHelper(mContent).closeLink();
		}
	    return list;
	}
}
