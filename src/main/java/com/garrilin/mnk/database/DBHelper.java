/*
 * Wraps one SQLite file whose tables are generated from model classes by SqlGenerator, which also
 * builds the query, insert and existence SQL and binds cursor rows back to objects. The two
 * factories open either the download file, holding users and read and write tasks, or the upload
 * file, holding logs, fault and statistics records; onCreate picks the table set from the file
 * name. Every operation goes through getDatabase, which lazily opens and caches one writable
 * handle until release closes it. Query and insert methods catch SQLException and return false or
 * null instead of throwing.
 */
package com.garrilin.mnk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;
import com.garrilin.mnk.tools.database.SqlGenerator;

import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private final SqlGenerator sqlGenerator = new SqlGenerator();

    public static DBHelper downloadDBHelper(Context context, int version) {
        return new DBHelper(context, "dataDownload.db", null, version);
    }

    public static DBHelper uploadDBHelper(Context context, int version) {
        return new DBHelper(context, "dataUpload.db", null, version);
    }

    private final String dbName;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        dbName = name;
    }

    /**
     * Double-checked locking so concurrent first calls open one handle; after release the next
     * call reopens it.
     */
    private SQLiteDatabase database;
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    database = getWritableDatabase();
                }
            }
        }
        return database;
    }

    public void release() {
        if (database != null) {
            synchronized (this) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        }
    }

    /**判断表是否存在**/
    public boolean isExistTable(Class tableName) {
        return checkTable(tableName);
    }

    /**
     * Reads a count from the first column of the generated query; any count above 0 means the
     * table exists, and a SQLException yields false.
     */
    private boolean checkTable(Class tableName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sqlGenerator.checkTableExistSql(tableName), null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first matching row or null; with no selection arguments that is simply the first
     * row of the table.
     */
    public Object get(Class tableName, String... selectionAndArgs) {
        List list = find(tableName, selectionAndArgs);
        if (list == null || list.isEmpty()) {
            return null;
        }
        LogUtils.dTag("get from db", list.get(0));
        return list.get(0);
    }

    /**
     * The first vararg is the WHERE clause and the rest its ? arguments, e.g. ("Mfg_no=?", "E01")
     * gives selection Mfg_no=? with args [E01]; no varargs selects every row.
     */
    public List find(Class tableName, String... selectionAndArgs) {
        Cursor cursor = null;
        List entities;
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (selectionAndArgs.length > 0) {
                selection = selectionAndArgs[0];
                selectionArgs = ArrayUtils.subArray(selectionAndArgs, 1, selectionAndArgs.length);
            }
            cursor = getDatabase().query(sqlGenerator.table(tableName), null, selection, selectionArgs,
                    null, null, null);
            List<Object> objects = sqlGenerator.bind(tableName, cursor);
            // No rows yields null rather than an empty list, so callers must check for null.
            if (objects == null || objects.isEmpty()) {
                return null;
            }
            LogUtils.dTag("get from db", objects);
            entities = objects;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entities;
    }

    public boolean insert(Object entity) {
        try {
            LogUtils.dTag("insert into db", entity);
            getDatabase().execSQL(sqlGenerator.insertSql(entity));
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All inserts run in one transaction: a SQLException on any row skips
     * setTransactionSuccessful, so endTransaction rolls every row back and false is returned; an
     * empty list commits nothing and returns true.
     */
    public boolean insertAll(List list) {
        try {
            getDatabase().beginTransaction();
            LogUtils.dTag("insert into db", list);
            for (Object entity : (List<Object>) list) {
                getDatabase().execSQL(sqlGenerator.insertSql(entity));
            }
            getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            Class<?>[] classes = null;
            if ("dataDownload.db".equals(dbName)) {
                classes = new Class<?>[] {
                        User.class,
                        ReadTask.class,
                        WriteTask.class
                };
            } else if ("dataUpload.db".equals(dbName)) {
                classes = new Class<?>[] {
                        // 日志,错误记录,计数,故障报告,参数改变记录,读取task记录,统计数据
                        ConnectErrorLog.class,
                        ConnectLog.class,
                        FaultCount.class,
                        FaultInfo.class,
                        ParaModifyLog.class,
                        ReadTaskLog.class,
                        StatisticalData.class
                };
            }

            if (classes != null) {
                for (Class<?> clazz : classes) {
                    String sql = sqlGenerator.create(clazz);
                    LogUtils.d(sql);
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
