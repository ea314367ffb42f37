/*
 * As a Callable, returns true only when the global context, its database, the User table and a
 * stored user all exist, stopping at the first missing one.
 */
package com.garrilin.mnk.controller;

import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.DebugContext;

import java.util.concurrent.Callable;

/*
*
* 此处为判断用户数据内容是否存在
*
* */
class UserDataCheck implements Callable<Boolean> {
    @Override
    public Boolean call() {
        return DebugContext.getGlobalContext() != null
                && DebugContext.getGlobalContext().databaseModel != null
                && DebugContext.getGlobalContext().databaseModel.isExistTable(User.class)
                && DebugContext.getGlobalContext().databaseModel.getUser() != null;
    }
}
