/*
 * Holds one process-wide session object carrying the Bluetooth connection, the debug DAO, the
 * user, the parameter table and elevNo. create builds it through Builder, which opens DebugDaoImpl
 * and loads the user from it. destroy releases the DAO and clears the global reference. create
 * must run before getGlobalContext or assertConn, which otherwise return null or throw.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.database.DebugDaoImpl;
import com.garrilin.mnk.database.IDebugDao;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.parameter.ParameterTable;

import zaltafen.yt.util.LogModel;

public class DebugContext {

    private static DebugContext context;

    public static void create(Context c) {
        context = new Builder(c).build();
    }

    public static DebugContext getGlobalContext() {
        return context;
    }

    /**
     * Reads the connection field directly, so it throws NullPointerException if create has not
     * run, and returns null until a connection is assigned.
     */
    public static BluetoothConnection assertConn() {
        return context.connection;
    }

    /**
     * A call before create, or a second call, returns at once.
     */
    public static void destroy() {
        if (context == null)
            return;

        if (context.databaseModel != null)
            context.databaseModel.release();

        context.parameterTable = null;
        context.connection = null;
        context = null;
    }

    public BluetoothConnection connection;
    public IDebugDao databaseModel;
    public User user;
    public ParameterTable parameterTable;
    public String elevNo;

    private boolean mock;

    private DebugContext() { }

    public boolean isMock() {
        return mock;
    }

    private static class Builder {
        private final DebugContext debugContext = new DebugContext();
        private final Context context;

        public Builder(Context c) {
            context = c;
        }

        public DebugContext build() {
            debugContext.databaseModel = new DebugDaoImpl(context);
            debugContext.user = debugContext.databaseModel.getUser();
            // Calls user.toString(), so getUser must return a non-null user or build throws.
            LogModel.i("YT**DebugContext", debugContext.user.toString());
            return debugContext;
        }
    }

}
