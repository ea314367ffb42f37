/*
 * Loads a server download into local SQLite tables. The payload is a JSON array of per-table
 * objects, each with a table code, an md5 and a JSON array of rows. For each entry, insertData
 * stores the md5 in tab_record of the second database and clears the matching local table through
 * deleteData when rows arrived. It then inserts the rows by one of three routes: insertTab for
 * MUGN, ContentValues inserts for PWD and RUNBIAS, and, for the rest, DataInsert with getField
 * building a literal insert statement. JSON keys are read as the upper-case form of the local
 * column names, and both database links are closed in a finally block.
 */
package com.fenvoto.model.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.MyDBInterface;

public class DownApi1 {

	/**
	 * Returns a new list of 29 table codes, each of which has a delete case in deleteData;
	 * insertData does not use this list and processes tables in payload order instead.
	 */
	public static List getTabList() {
		List<String> tabList = new ArrayList<String>();
		tabList.add("CUST");
		tabList.add("MAT");
		tabList.add("PCB");
		tabList.add("DEF");
		tabList.add("PWD");
		tabList.add("CANN");
		tabList.add("GTM");
		tabList.add("MUGN");// 目录
		tabList.add("ELE");
		tabList.add("MTR");
		tabList.add("TCD");
		tabList.add("TCDELE"); // tcd检查任务
		tabList.add("SURVEYPARA");// 测量检测参数
		tabList.add("ICVER"); // IC卡版本下载
		tabList.add("TCDJUDGE"); // TCD判断要件表
		tabList.add("EQUIPC"); // 物件代码表
		tabList.add("QUNKONG"); // 群控表
		tabList.add("DUICEMFG"); // 指定制番对应表
		tabList.add("PCBDC"); // 保养PCB交换通知书
		tabList.add("WME30"); // wifi密码
		tabList.add("MSPEC"); // 制番规格表
		tabList.add("RUNBIAS");
		tabList.add("BRAKECHECK");
		tabList.add("BRAKEREMARK");
		tabList.add("MFGVERSION");
		tabList.add("DMFG");
		tabList.add("DTCD");
		tabList.add("PAR");
		tabList.add("PMS");
		return tabList;
	}

	/**
	 * insertData without a listener: the per-table progress is only logged (DownApi0's path).
	 */
	public static void insertData(Context mContext, String getData) {
		insertData(mContext, getData, info -> LogModel.i("YT**DownApi1", info));
	}

	/**
	 * Progress goes to onCallBack as "r," plus the table code before each table is written.
	 * Exceptions from JSON parsing, from the md5 update or from the PWD and RUNBIAS branches are
	 * not caught here, so they stop all remaining tables, though the finally block still closes
	 * both links.
	 */
	public static void insertData(Context mContext, String getData, DownApi.OnCallBack onCallBack) {
		String tablename;
		JSONArray jsonArray = JSON.parseArray(getData);
		SQLiteDatabase sql = MyDBHelper.getDBHelper(mContext).openLink();
		SQLiteDatabase dnSql = DnHelper2.getDBHelper(mContext).openLink();
		try {
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				// 记录每个表的md5
				tablename = json.getString("table");

				onCallBack.onInfo("r," + tablename);
				String md5 = json.getString("md5");
				String upMd5Sql = "update tab_record set md5=? where tab=?";
				// The md5 is written before the rows, so it is recorded even when the inserts
				// below fail; if tab_record has no row for this code, the update changes nothing.
				dnSql.execSQL(upMd5Sql, new String[] { md5, tablename });
				String data = json.getString("data");

				JSONArray array = JSON.parseArray(data);
				// An empty data array keeps the old local rows, so a table is only wiped when
				// replacement rows exist; MUGN differs, because insertTab clears plan itself even
				// for an empty array.
				if (!array.isEmpty()) {
				    deleteData(tablename, sql);
			    }
				switch (tablename) {
				case "MUGN":
					try {
					    // Rows are mapped by the plan table's own column names rather than by a
					    // fixed field list.
					    insertTab(sql, "plan", data);
					} catch (Exception e) {
						LogModel.printEx("YT**DownApi1", e);
					}
					break;
				case "PWD":
					// The delete above already ran outside this transaction, so a failure here
					// rolls back the new rows and leaves the table empty.
					sql.beginTransaction();
					try {
						insertData(array, "pda_pwd", MyDBInterface.pwd_field, sql);
						sql.setTransactionSuccessful();
					} finally {
						sql.endTransaction();
					}
					break;
				case "RUNBIAS":
					sql.beginTransaction();
					try {
						insertData(array, "run_bias", MyDBInterface.run_bias_field, sql);
						sql.setTransactionSuccessful();
					} finally {
						sql.endTransaction();
					}
					break;
				default:
					// 遍历每个表的data
					for (int j = 0; j < array.size(); j++) {
						// Each row gets its own transaction and catch, so a bad row is logged and
						// skipped while the others still go in. A missing key, for example, makes
						// getField throw, and DataInsert throws when the SQL fails.
						JSONObject jsonValue = array.getJSONObject(j);
						sql.beginTransaction();
						try {
							DataInsert(tablename, jsonValue, sql);
							sql.setTransactionSuccessful();
						} catch (Exception e) {
							LogModel.i("YT**DownApi1", tablename + ":" + e.toString());
						} finally {
							sql.endTransaction();
						}

					}
					break;
				}
			}
		} finally {
			// Both links are closed even when a table fails midway.
			MyDBHelper.getDBHelper(mContext).closeLink();
			DnHelper2.getDBHelper(mContext).closeLink();
		}
	}

	/**
	 * Maps a table code to its local table and deletes every row; a code without a case deletes
	 * nothing.
	 */
	private static void deleteData(String tablename, SQLiteDatabase sql) {
		switch (tablename) {
		case "CUST":
			sql.execSQL("delete from cust");
			break;
		case "MAT":
			sql.execSQL("delete from material");
			break;
		case "PCB":
			sql.execSQL("delete from mpugb");
			break;
		case "DEF":
			sql.execSQL("delete from define");
			break;
		case "PWD":
			sql.execSQL("delete from pda_pwd");
			break;
		case "CANN":
			sql.execSQL("delete from ann_control");
			break;
		case "GTM":
			sql.execSQL("delete from gtime");
			break;
		case "MUGN":
			// plan is written as a quoted string; SQLite accepts a single-quoted name where a
			// table name is expected.
			sql.execSQL("delete from 'plan'");
			break;
		case "ELE":
			sql.execSQL("delete from pda_ele_oper");
			break;
		case "MTR":
			sql.execSQL("delete from mtr");
			break;

		case "TCD":
			sql.execSQL("delete from tcd_often");
			break;
		case "TCDELE":
			sql.execSQL("delete from pda_tcd_oper");
			break;
		case "SURVEYPARA":
			sql.execSQL("delete from survey_para");
			break;
		case "ICVER":
			sql.execSQL("delete from icver_dn ");
			break;
		case "TCDJUDGE":
			sql.execSQL("delete from tcd_judge ");
			break;
		case "EQUIPC":
			sql.execSQL("delete from pda_equipment_code ");
			break;
		case "QUNKONG":
			sql.execSQL("delete from group_control ");
			break;
		case "DUICEMFG":
			sql.execSQL("delete from spe_mfg_no ");
			break;
		case "PCBDC":
			sql.execSQL("delete from pcbdc");
			break;
		case "WME30":
			sql.execSQL("delete from wme30 ");
			break;
		case "MSPEC":
			sql.execSQL("delete from mspec ");
			break;
		case "RUNBIAS":
			sql.execSQL("delete from run_bias");
			break;
		case "BRAKECHECK":
			sql.execSQL("delete from brake_check_mfg");
			break;
		case "BRAKEREMARK":
			sql.execSQL("delete from brake_check_remark");
			break;
		case "MFGVERSION":
			sql.execSQL("delete from mfg_up_version ");
			break;
		case "DMFG":
			 sql.execSQL("delete from mfg_deal");
			 break;
		case "DTCD":
			 sql.execSQL("delete from dealdata");
			 break;
		case "PAR":
			 sql.execSQL("delete from partner");
			 break;
		case "PMS":
			 sql.execSQL("delete from pm_schedule");
             break;
		default:
			break;
		}
	}

	// 遍历获取每个表中的字段，插入
	private static void DataInsert(String fieldName, JSONObject jsonStr, SQLiteDatabase sql) {
		// Builds a literal insert whose column list must match, in count and order, the field
		// array passed to getField, because values are appended by position. PWD, RUNBIAS and MUGN
		// have no case here and, like any unknown code, return without executing anything.
		String sqlcmd = null;
		switch (fieldName) {
		case "CUST":
			sqlcmd = "insert into cust(mfg_no,customer,build,address,st_date,due_date,deliver,times,code,"
					+ "contacter,phone,grop,con_mode,income,cost,mmcd,"
					+ "account_city,load,floor,speed,pane_assy_date)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.cust_field);
			break;
		case "MAT":
			sqlcmd = "insert into material(tcdcode,tcdname,tcdcause,tcddeal,tcdtype)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.material_field);
			break;
		case "PCB":
			sqlcmd = "insert into mpugb(mfg_no,mpugb,sdate)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.mpugb_field);
			break;
		case "DEF":
			sqlcmd = "insert into define(spec,tcd_code,tcd_content)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.define_field);
			break;
		case "CANN":
			sqlcmd = "insert into ann_control(mfg_no,mmcd,due_date,ann_status,apply_date)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.ann_field);
			break;
		case "GTM":
			sqlcmd = "insert into gtime(mfg_no,cdate,run_hours,run_times)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.gtime_field);
			break;
		case "ELE":
			sqlcmd = "insert into pda_ele_oper(pda_ele_no,pda_ele_part,pda_ele_content,"
					+ "pda_ele_request,pda_ele_mode,pda_ele_seq,pda_ele_type,if_rule," + "photo,para) values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.pda_ele_oper_field);
			break;

		case "MTR":
			sqlcmd = "insert into mtr(mfg_no,deadline)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.mtr_field);
			break;
		case "TCD":
			sqlcmd = "insert into tcd_often(mfg_no,tcd,flag1,flag2," + "update_date)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.tcd_often_field);
			break;
		case "TCDELE":
			sqlcmd = "insert into pda_tcd_oper(pda_tcd_seq,tcd,check_content,tcd_seq1,"
					+ "tcd_seq2,pda_ele_type,if_rule,photo,para,pda_ele_mode,pda_ele_request)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.pda_tcd_oper_field);
			break;
		case "SURVEYPARA":
			sqlcmd = "insert into survey_para(pda_ele_type,address,readlength,mfg_no)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.survey_para_field);
			break;
		case "ICVER":
			sqlcmd = "insert into icver_dn (pda_icver_p,pda_icver_r)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.icver_field);
			break;
		case "TCDJUDGE":
			sqlcmd = "insert into tcd_judge (tcd,type,errcount)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.tcd_judge_field);
			break;
		case "EQUIPC":
			sqlcmd = "insert into pda_equipment_code (mfg_no,equipmentcode,"
					+ "positioncode,othercode1,othercode2,othercode3,create_date)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.pda_equipment_code_field);
			break;
		case "QUNKONG":
			sqlcmd = "insert into group_control (mfg_no,text,mfg_nogroup)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.group_field);
			break;
		case "DUICEMFG":
			sqlcmd = "insert into spe_mfg_no (mfg_no,spe_no,machinespec,sname)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.spe_mfg_no_field);
			break;
		case "PCBDC":
			sqlcmd = "insert into pcbdc (mfg_no,flag,pcb_no)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.pcbdc_field);
			break;
		case "WME30":
			sqlcmd = "insert into wme30 (gprsid,text,flag)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.wme_field30);
			break;
		case "MSPEC":
			sqlcmd = "insert into mspec (MFG_NO,SPEC03,SPEC16,SPEC159,VALUE11,VALUE19)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.mspec_field);
			break;
		case "BRAKECHECK":
			sqlcmd = "insert into brake_check_mfg(mfg_no, machine_type, customer)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.brake_check_mfg_field);
			break;
		case "BRAKEREMARK":
			sqlcmd = "insert into brake_check_remark(seq, photo_seq, remark)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.brake_check_remark_field);
			break;
		case "MFGVERSION":
			sqlcmd = "insert into mfg_up_version (mfg_no,current_version_b0u8,target_version_b0u8,flag_b0u8,"
					+ "current_version_b0u40,target_version_b0u40,"
					+ "flag_b0u40,current_version_c0u8,"
					+ "target_version_c0u8,flag_c0u8,"
					+ "current_version_c0u40,"
					+ "target_version_c0u40,flag_c0u40)" + " values('";
			sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.mfg_up_version_field);
			break;
		case "DMFG":
			 sqlcmd = "insert into mfg_deal(mfg_no,tcd_code,im_date,if_finish) values('";
			 sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.deal_field);
			 break;
		case "DTCD":
			 sqlcmd = "insert into dealdata(tcd_code,tcd_add,tcd_dealdata) values('";
			 sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.dealdata_field);
			 break;
		case "PAR":
			 sqlcmd = "insert into partner(partner,time,name) values('";
			 sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.partner_field);
			 break;
		case "PMS":
			 sqlcmd = "insert into pm_schedule(due_date,customer,mfg_no,event,remark,assign_flag) values('";
			 sqlcmd = getField(jsonStr, sqlcmd, MyDBInterface.pm_schedule_field);
			 break;
		default:
			return;
		}
		// Runs the finished statement; a syntax or constraint error throws to the caller, which
		// logs it for that row.
		sql.execSQL(sqlcmd);
	}

	// 遍历每个表中的键，存入
	private static String getField(JSONObject jsonStr, String sqlcmd, String[] fieldStr) {
		// Appends each field's value as a quoted SQL literal, looking it up under the upper-case
		// key and doubling single quotes. Example: fields {mfg_no, deadline} with row {MFG_NO:
		// "A'1", DEADLINE: "x"} turn "insert into mtr(mfg_no,deadline) values('" into "...
		// values('A''1','x')". A missing key makes getString return null, and the replace call
		// then throws.
		StringBuilder sb = new StringBuilder(sqlcmd);
		for (int i = 0; i < fieldStr.length; i++) {
			sb.append(jsonStr.getString(fieldStr[i].toUpperCase()).replace("'", "''"));
			if (i == fieldStr.length - 1) { 
				sb.append("')");
			} else {
				sb.append("','");
			}
		}
		return sb.toString();
	}

	/**
	 * Inserts rows through ContentValues, reading each column from its upper-case key, so a
	 * missing key stores null. Only the first row is logged. SQLiteDatabase.insert returns -1
	 * instead of throwing on failure, so a rejected row is dropped without stopping the loop.
	 */
	private static void insertData(JSONArray jsonArray, String tabName, String[] strFiled, SQLiteDatabase sql) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (i == 0) {
				LogModel.i("YT**DownApi1", tabName + "," + jsonObject.toString());
			}
			ContentValues cv = new ContentValues();
			for (String afieldName : strFiled) {
				cv.put(afieldName, jsonObject.getString(afieldName.toUpperCase()));
			}
			sql.insert(tabName, null, cv);
		}
	}

	// 按表的列名插入
	public static void insertTab(SQLiteDatabase sql, String tabName, String jsonArr) {
		Cursor cursor = null;
		try {
			// This first query only checks that the table exists; if it fails, the method logs and
			// returns before deleting anything.
			String existsSql = "select * from '" + tabName + "'";
			cursor = sql.rawQuery(existsSql, new String[] {});

		} catch (Exception e) {
			LogModel.printEx("YT**DownApi1", e);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The table is cleared unconditionally, so an empty jsonArr leaves it empty; for MUGN this
		// repeats the delete already done by deleteData.
		String delsql = "delete from '" + tabName + "'";
		sql.execSQL(delsql);
		List<String> feildList = new ArrayList<String>();
		JSONArray jsonArray = JSON.parseArray(jsonArr);
		Cursor cursor2 = null;
		try {
			String existsSql = "select * from '" + tabName + "'";
			cursor2 = sql.rawQuery(existsSql, new String[] {});
			// Column names come from the result metadata, which is there even with no rows. Column
			// 0 is skipped, so it is never filled from JSON. Example: columns (c0, a, b) give the
			// field list a, b, read from keys A and B.
			int feildCount = cursor2.getColumnCount();
			// 跳过第一列
			for (int j = 1; j < feildCount; j++) {
				feildList.add(cursor2.getColumnName(j));
			}
		} finally {
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		// All rows go in under one transaction, so an exception rolls back the whole insert while
		// the earlier delete stays.
		sql.beginTransaction();
		try {
			for (int k = 0; k < jsonArray.size(); k++) {
				JSONObject jsonObject = jsonArray.getJSONObject(k);
				ContentValues cv = new ContentValues();
				for (int l = 0; l < feildList.size(); l++) {
					String key = feildList.get(l);
					String value = jsonObject.getString(feildList.get(l).toUpperCase());
					cv.put(key, value);
				}
				sql.insert(tabName, null, cv);
			}
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}

	}

}
