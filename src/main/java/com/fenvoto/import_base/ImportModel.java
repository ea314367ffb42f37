/*
 * Inserts one row into the import_result table, closing the database link afterwards even when the
 * insert throws.
 */
package com.fenvoto.import_base;

import android.content.ContentValues;
import android.content.Context;

import com.fenvoto.model.db.UpHelper;

public class ImportModel {
    public static void saveImport(Context context, ContentValues cv) {
        try {
            UpHelper.getDBHelper(context).openLink().insert("import_result", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }
}
