// Stand-in for ActiveAndroid (com.activeandroid.ActiveAndroid), the ORM the models are built on:
// written from this app's calls, a small working ORM on android.database.sqlite.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database of the app's models. It creates a class's table on the class's first use and keeps one
 * object per table and Id (the identity map), so loading a row already loaded gives the same object.
 */
public final class ActiveAndroid {

    private static SQLiteDatabase database;
    /** The classes whose table exists in the open database. */
    private static final Set<Class<?>> tables = new HashSet<>();
    /** The identity map, by "table:Id". */
    private static final Map<String, Model> rows = new HashMap<>();

    private ActiveAndroid() {
    }

    /** Opens the context's database with no rows loaded, closing the one opened before. */
    public static synchronized void initialize(Context context) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        tables.clear();
        rows.clear();
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        database.execSQL("PRAGMA foreign_keys=ON");
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /** Commits when setTransactionSuccessful was called, else rolls back. */
    public static void endTransaction() {
        database.endTransaction();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // USED BY Model AND THE QUERY PACKAGE
    // ----------------------------------------------------------------------------------------------------------------

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The rows that sql selects from type's table; each ? takes the next arg as a String. */
    public static <T extends Model> List<T> query(Class<T> type, String sql, Object[] args) {
        Cursor cursor = getDatabase(type).rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, args[i].toString());
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
        List<T> result = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                T row = type.cast(getLoaded(type, id));
                if (row == null) {
                    row = type.getDeclaredConstructor().newInstance();
                    row.id = id;
                    remember(row);
                }
                row.read(cursor);
                result.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Runs sql (a delete) on type's table; each ? takes the next arg as a String. */
    public static void execute(Class<?> type, String sql, Object[] args) {
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] == null ? null : args[i].toString();
        }
        getDatabase(type).execSQL(sql, strings);
    }

    /** The open database, with type's table (and the tables it references) created. */
    static synchronized SQLiteDatabase getDatabase(Class<?> type) {
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName(type)
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(type)) {
                Column column = field.getAnnotation(Column.class);
                Class<?> fieldType = field.getType();
                sql.append(", ").append(column.name());
                if (Model.class.isAssignableFrom(fieldType)) {
                    getDatabase(fieldType);
                    sql.append(" INTEGER REFERENCES ").append(getTableName(fieldType))
                            .append("(Id) ON DELETE ").append(column.onDelete().toSql());
                } else if (fieldType == String.class) {
                    sql.append(" TEXT");
                } else if (fieldType == double.class || fieldType == float.class
                        || fieldType == Double.class || fieldType == Float.class) {
                    sql.append(" REAL");
                } else {
                    sql.append(" INTEGER");
                }
            }
            database.execSQL(sql.append(")").toString());
        }
        return database;
    }

    /** The @Column fields of type and of its superclasses. */
    static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    /** The object already loaded for type's row id, or null. */
    static synchronized Model getLoaded(Class<?> type, long id) {
        return rows.get(getTableName(type) + ":" + id);
    }

    static synchronized void remember(Model row) {
        rows.put(getTableName(row.getClass()) + ":" + row.id, row);
    }
}
