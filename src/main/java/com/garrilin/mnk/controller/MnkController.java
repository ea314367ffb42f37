/*
 * Checks on a background task whether the global DebugContext has a database holding a User table
 * with a stored user, then passes the answer to the callback.
 */
package com.garrilin.mnk.controller;

import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.TaskUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MnkController {

    public interface ICheckUserData {
        public void checkFinish(boolean check);
    }

    public void checkUserData(final ICheckUserData callback) {
        Future<Boolean> checkTask = TaskUtils.runOnBackgroundWithResult(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The && chain stops at the first missing piece, so a null context or database
                // gives false without calling later methods.
                return DebugContext.getGlobalContext() != null
                        && DebugContext.getGlobalContext().databaseModel != null
                        && DebugContext.getGlobalContext().databaseModel.isExistTable(User.class)
                        && DebugContext.getGlobalContext().databaseModel.getUser() != null;
            }
        });

        try {
            // get() blocks the calling thread until the task ends, so checkFinish runs before
            // checkUserData returns; a failed or interrupted task reports false.
            callback.checkFinish(checkTask.get());
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            callback.checkFinish(false);
        }
    }
}
