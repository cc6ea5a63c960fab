// Replacement for the ActiveAndroid ORM: base class of the stored models.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public abstract class Model {
    Long mId;

    public final Long getId() {
        return mId;
    }

    public final void save() {
        String table = ActiveAndroid.tableName(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else {
                    // Any field value that is not a String, Integer, Date or Model fails this
                    // cast, unlike ActiveAndroid, which also stores booleans, longs, floats and
                    // doubles.
                    values.put(name, ((Model) value).getId());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.database(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.database(getClass()).update(table, values, "Id = ?", new String[] {mId.toString()});
        }
    }

    public final void delete() {
        ActiveAndroid.database(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?",
                new String[] {String.valueOf(mId)});
    }

    protected <T extends Model> ArrayList<T> getMany(Class<T> type, String foreignKey) {
        return ActiveAndroid.select(type, foreignKey + " = ?", new Object[] {mId}, null);
    }
}
