/*
 * Implements the DAO on two DBHelper files opened at version 2: user, read-task and write-task
 * lookups go to the download database, while every log, fault and statistics insert goes to the
 * upload database. Each method forwards to a single DBHelper call, so null and false results come
 * straight from DBHelper.
 */
package com.garrilin.mnk.database;

import android.content.Context;

import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;

import java.util.List;

public class DebugDaoImpl implements IDebugDao {
    private final DBHelper downloadDBHelper;
    private final DBHelper uploadDBHelper;

    public DebugDaoImpl(Context context) {
        downloadDBHelper = DBHelper.downloadDBHelper(context, 2);
        uploadDBHelper = DBHelper.uploadDBHelper(context, 2);
    }

    @Override
    public User getUser() {
        // First user row, or null when the table is empty or the query fails.
        Object user = downloadDBHelper.get(User.class);
        return user == null ? null : (User) user;
    }

    @Override
    public boolean isExistTable(Class name) {
        // Catches any exception, not only SQLException, so a failure reports the table as missing.
        try {
            return downloadDBHelper.isExistTable(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List getReadTasks(String elevNo) {
        // Filters on the Mfg_no column; returns null, not an empty list, when nothing matches.
        return downloadDBHelper.find(ReadTask.class, "Mfg_no=?", elevNo);
    }

    @Override
    public List getWriteTasks(String elevNo) {
        return downloadDBHelper.find(WriteTask.class, "Mfg_no=?", elevNo);
    }

    @Override
    public boolean insertConnectLog(ConnectLog connectLog) {
        return uploadDBHelper.insert(connectLog);
    }

    @Override
    public boolean insertParamModifiedLog(ParaModifyLog paramModifyLog) {
        return uploadDBHelper.insert(paramModifyLog);
    }

    @Override
    public boolean insertTaskReadLog(List readTaskLogArrayList) {
        // Batch inserts go through insertAll, so one failing row rolls back the whole list.
        return uploadDBHelper.insertAll(readTaskLogArrayList);
    }

    @Override
    public boolean insertFaultCount(List faultCountArrayList) {
        return uploadDBHelper.insertAll(faultCountArrayList);
    }

    @Override
    public boolean insertFaultInfo(List faultInfoArrayList) {
        return uploadDBHelper.insertAll(faultInfoArrayList);
    }

    @Override
    public boolean insertStatisticalData(StatisticalData statisticalData) {
        return uploadDBHelper.insert(statisticalData);
    }

    @Override
    public boolean insertConnectErrLog(ConnectErrorLog connectErrorLog) {
        return uploadDBHelper.insert(connectErrorLog);
    }

    @Override
    public void release() {
        downloadDBHelper.release();
        uploadDBHelper.release();
    }
}
