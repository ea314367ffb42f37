/*
 * Builds SQLite statements by reflecting over classes marked with Table, and maps query cursors
 * back to objects. Only int and String fields are mapped. Each declared field becomes a column
 * named by its Column value, or by the field name if there is none, wrapped in backticks. create
 * and insertSql return null when the class has no Table annotation. bind needs a no-argument
 * constructor and reads columns by their unquoted names.
 */
package com.garrilin.mnk.tools.database;

import android.database.Cursor;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SqlGenerator {

    public String create(Class clazz) {
        Table t = (Table) clazz.getAnnotation(Table.class);
        if (t == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder("CREATE TABLE " + table(clazz) + " (");
        for (Field f : clazz.getDeclaredFields()) {
            String columnName = columnName(f);
            int columnLen = 50;
            String columnType = dbColumnType(f.getType());

            Column col = f.getAnnotation(Column.class);
            if (col != null) {
                if (!col.value().isEmpty()) {
                    columnName = "`" + col.value() + "`";
                }
                columnLen = col.length();
            }

            // Only String columns get a length, so an unannotated String field becomes
            // VARCHAR(50).
            if (f.getType() == String.class) {
                columnType += "(" + columnLen + ")";
            }

            sb.append("\n\t");
            sb.append(columnName).append(" ").append(columnType);
            sb.append(",");
        }
        // Removes the comma after the last column definition.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\n)");

        return sb.toString();
    }

    public String table(Class clazz) {
        Table t = (Table) clazz.getAnnotation(Table.class);
        if (t == null) {
            return null;
        }

        // The backticks let table names that are SQL keywords be used.
        return "`" + t.value() + "`";
    }

    public String getTableAnnotationValue(Class clazz) {
        Table t = (Table) clazz.getAnnotation(Table.class);
        if (t == null) {
            return null;
        }

        // Returns the bare name with no backticks, to compare against the name column of
        // sqlite_master.
        return t.value();
    }

    public String columnName(Field f) {
        return "`" + f.getName() + "`";
    }

    public String insertSql(Object v) {
        Table t = v.getClass().getAnnotation(Table.class);
        if (t == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder("INSERT INTO " + table(v.getClass()));
        StringBuilder columns = new StringBuilder(" (");
        StringBuilder values = new StringBuilder("\nVALUES (");

        for (Field f : v.getClass().getDeclaredFields()) {
            String s = dbColumnValueStr(f, v);
            // Null values and unsupported types are left out of both lists, so the database
            // default applies. For example, id=3 with name=null gives "INSERT INTO `t`
            // (`id`)\nVALUES (3)".
            if (s == null) continue;
            values.append(s).append(",");

            String columnName = columnName(f);
            Column c = f.getAnnotation(Column.class);
            if (c != null && !c.value().isEmpty()) {
                columnName = "`" + c.value() + "`";
            }
            columns.append(columnName).append(",");
        }

        // Both lists are appended in the same iteration, so columns and values stay in matching
        // order once the trailing commas are removed.
        columns.deleteCharAt(columns.length() - 1).append(")");
        values.deleteCharAt(values.length() - 1).append(")");

        return sb.append(columns.toString())
                .append(values.toString()).toString();
    }

    public String checkTableExistSql(Class c) {
        // The count is 1 when the table exists and 0 when it does not.
        String sql = StringUtils.format("SELECT COUNT(*) AS c FROM Sqlite_master WHERE TYPE='table' AND NAME='%s'", getTableAnnotationValue(c));
        LogUtils.d("sql is " + sql);
        return sql;
    }

    public List bind(Class c, Cursor cursor) {
        List result = new ArrayList();
        // Each row gets a new instance, and a row is skipped if the instance cannot be created.
        while (cursor.moveToNext()) {
            Object t = null;
            try {
                t = c.newInstance();
                for (Field f : c.getDeclaredFields()) {
                    f.setAccessible(true);

                    // cursor column names carry no backticks
                    String columnName = f.getName();
                    Column col = f.getAnnotation(Column.class);
                    if (col != null && !col.value().isEmpty()) {
                        columnName = col.value();
                    }

                    if (f.getType() == String.class) {
                        String v = cursor.getString(cursor.getColumnIndex(columnName));
                        f.set(t, v);
                    } else if (f.getType() == int.class) {
                        int v = cursor.getInt(cursor.getColumnIndex(columnName));
                        f.set(t, v);
                    } else {
                        // Fields of other types keep their default value.
                        LogUtils.e("unsupported class type: " + c.getSimpleName());
                    }
                }
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
            if (t == null) continue;

            result.add(t);
        }

        return result;
    }

    private String dbColumnType(Class c) {
        if (c == int.class) {
            return "INT";
        } else if (c == String.class) {
            return "VARCHAR";
        } else {
            LogUtils.e("unsupported class type: " + c.getSimpleName());
            // An unsupported type gives an empty type string, so the column is declared with no
            // type name.
            return "";
        }
    }

    private String dbColumnValueStr(Field f, Object v) {
        // Lets private fields be read.
        f.setAccessible(true);
        try {
            Object o = f.get(v);
            if (o == null) {
                return null;
            }

            Class<?> c = f.getType();
            // int values are written bare. Strings are trimmed and quoted, so it's becomes
            // 'it''s'.
            if (c == int.class) {
                return o.toString();
            } else if (c == String.class) {
                // escape quotes so the value stays a single SQL literal
                return "'" + o.toString().trim().replace("'", "''") + "'";
            } else {
                LogUtils.e("unsupported class type: " + c.getSimpleName());
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }
}
