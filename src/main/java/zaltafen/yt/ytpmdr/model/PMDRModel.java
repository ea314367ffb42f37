/*
 * Builds the rows of name/info pairs shown for the device. The version row, the
 * manufacturing-number rows and the travel-distance row each sit in their own try, so a failure
 * drops only that section's rows. Size and type come from the first mspec row whose MFG_NO matches
 * the number read from the device.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;

public class PMDRModel {
	/**
	 * Rows come out in the order version, MFG, size, type, distance, each a DrInfoEntity.
	 */
	public static List getInfoList(Context context){
		List list = new ArrayList();
		
		DrInfoEntity entity = new DrInfoEntity();
		try {
			// If reading the version throws, this entity is never added to the list.
			entity.setName(context.getString(R.string.version) + context.getString(R.string.colon));
			if(DrModel.isXDR()){
				entity.setInfo(DrModel.getVersionName());
			}else{
				String version_read = DrModel.getVersion();
				entity.setInfo(DrModel.selectVersion(context, version_read));
			}

			list.add(entity);
		} catch (Exception e) {
			LogModel.printEx("YT**PMDRModel", e);
		}
		try{
			String mfg = DrModel.getMFG();
			// Only a 7-character manufacturing number is shown and looked up; any other value
			// skips this whole section.
			if(!TextUtils.isEmpty(mfg) && mfg.length() == 7){
				entity = new DrInfoEntity();
				entity.setName(context.getString(R.string.mfg) + context.getString(R.string.colon));
				entity.setInfo(mfg);
				list.add(entity);
				String sel = "select * from mspec where MFG_NO = ?";
				SQLiteDatabase sql = MyDBHelper.getDBHelper(context).openLink();
				try{
				Cursor cursor = sql.rawQuery(sel, new String[]{mfg});
				// With no matching row, only the MFG row is added for this section.
				if(cursor.moveToFirst()){
					String size = cursor.getString(cursor.getColumnIndex("SPEC03"));
					entity = new DrInfoEntity();
					entity.setName(context.getString(R.string.dr_size) + context.getString(R.string.colon));
					entity.setInfo("" + size);
					list.add(entity);
					
					String type = cursor.getString(cursor.getColumnIndex("SPEC16"));
					String s159 = cursor.getString(cursor.getColumnIndex("SPEC159"));
					entity = new DrInfoEntity();
					entity.setName(context.getString(R.string.dr_type) + context.getString(R.string.colon));
					// Shows SPEC159 then SPEC16, separated by a space.
					entity.setInfo(s159 + " " + type);
					list.add(entity);
				}
				}finally{
					// Runs even when the query throws, so the link opened above is always closed.
					MyDBHelper.getDBHelper(context).closeLink();
				}

			}

		}catch (Exception e) {
			LogModel.printEx("YT**PMDRModel", e);
		}
		try{
			String d0b = DrRwModel.read1("030B", 1);
			// Strips leading zeros before parsing, so "00C8" becomes "C8", shown as 200 mm; "0000"
			// becomes empty and no row is added.
			do{
				if(d0b.startsWith("0")){
					d0b = d0b.substring(1);
				}
			}while(d0b.startsWith("0"));
			if(!TextUtils.isEmpty(d0b)){
				DrInfoEntity entity1 = new DrInfoEntity();
				entity1.setName(context.getString(R.string.dr_travel_distance) + context.getString(R.string.colon));
				entity1.setInfo(Integer.parseInt(d0b, 16) + " mm");
				list.add(entity1);
			}
		}catch (Exception e) {
			LogModel.printEx("YT**PMDRModel", e);
		}
		
		return list;
	}
}
