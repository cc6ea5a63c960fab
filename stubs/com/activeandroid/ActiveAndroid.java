// Replacement for the ActiveAndroid ORM: opens the database and maps @Table models to SQLite tables.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Bundle meta;
        try {
            meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        helper = new SQLiteOpenHelper(context, meta.getString("AA_DB_NAME"), null, meta.getInt("AA_DB_VERSION")) {
            // Both callbacks are empty here, unlike ActiveAndroid, which creates every model table
            // in onCreate and runs migration scripts in onUpgrade. This stub instead creates each
            // table lazily in database(type) on its first use and never migrates.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Runs a SELECT on the table of type (used by query.From and Model.getMany). */
    public static <T extends Model> ArrayList<T> select(Class<T> type, String where, Object[] args, String orderBy) {
        String sql = "SELECT * FROM " + tableName(type)
                + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "");
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        ArrayList<T> result = new ArrayList<>();
        Cursor cursor = database(type).rawQuery(sql, params);
        try {
            while (cursor.moveToNext()) {
                T model = type.getDeclaredConstructor().newInstance();
                model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : columns(type)) {
                    int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> fieldType = field.getType();
                    if (fieldType == String.class) {
                        field.set(model, cursor.getString(i));
                    } else if (fieldType == int.class) {
                        field.setInt(model, cursor.getInt(i));
                    } else if (cursor.isNull(i)) {
                        field.set(model, null);
                    } else if (fieldType == Date.class) {
                        field.set(model, new Date(cursor.getLong(i)));
                    } else {
                        List<? extends Model> ref = select(fieldType.asSubclass(Model.class), "Id = ?",
                                new Object[] {cursor.getLong(i)}, null);
                        field.set(model, ref.isEmpty() ? null : ref.get(0));
                    }
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The open database, with the table of type created if this is its first use. */
    static synchronized SQLiteDatabase database(Class<? extends Model> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!createdTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(column.name())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER")
                        .append(column.notNull() ? " NOT NULL" : "");
            }
            db.execSQL(sql.append(")").toString());
            createdTables.add(type);
        }
        return db;
    }

    static String tableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The @Column fields of type and its model superclasses, made accessible. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
