// Stand-in for ActiveAndroid (com.activeandroid.Model): written from this app's calls, part of a
// small working ORM on android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;

/**
 * A row of the table its class names with @Table; its @Column fields are the columns. There is one
 * object per table and Id: see {@link ActiveAndroid}.
 */
public abstract class Model {

    /** The row's Id, null until the first save. */
    Long id;

    public Long getId() {
        return id;
    }

    /** The row of type with this Id (the object already loaded, its fields read again), or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** Called first by every save. */
    protected void onSave() {
    }

    /** Inserts the row on the first save (or when it is gone), updates it after. */
    public void save() {
        onSave();
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        String table = ActiveAndroid.getTableName(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.getColumns(getClass())) {
                Object value = field.get(this);
                values.putObject(field.getAnnotation(Column.class).name(),
                        value instanceof Model ? ((Model) value).id : value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null || db.update(table, values, "Id = ?", new String[] {id.toString()}) == 0) {
            if (id != null) {
                values.put("Id", id);
            }
            id = db.insertOrThrow(table, null, values);
            ActiveAndroid.remember(this);
        }
    }

    /** Sets the fields from the cursor's row; a Model field gets the loaded object of its Id. */
    void read(Cursor cursor) throws IllegalAccessException {
        for (Field field : ActiveAndroid.getColumns(getClass())) {
            int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(i)) {
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (Model.class.isAssignableFrom(type)) {
                Model row = ActiveAndroid.getLoaded(type, cursor.getLong(i));
                field.set(this, row != null ? row : load(type.asSubclass(Model.class), cursor.getLong(i)));
            } else if (type == String.class) {
                field.set(this, cursor.getString(i));
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(i));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(i));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(i) != 0);
            } else if (type == double.class || type == Double.class) {
                field.set(this, cursor.getDouble(i));
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(i));
            }
        }
    }
}
