/*
 * Declares the storage operations for looking up the current user and an elevator's read and write
 * tasks, and for inserting connection, fault, parameter-change and statistics records, each insert
 * reporting success as a boolean.
 */
package com.garrilin.mnk.database;

import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;

import java.util.List;

public interface IDebugDao {
    User getUser();
    boolean isExistTable(Class name);
    List getReadTasks(String elevNo);
    List getWriteTasks(String elevNo);

    boolean insertConnectLog(ConnectLog connectLog);

    boolean insertParamModifiedLog(ParaModifyLog paramModifyLog);

    boolean insertTaskReadLog(List readTaskLogArrayList);

    boolean insertFaultCount(List faultCountArrayList);

    boolean insertFaultInfo(List faultInfoArrayList);

    boolean insertStatisticalData(StatisticalData statisticalData);

    void release();

    boolean insertConnectErrLog(ConnectErrorLog connectErrorLog);
}
