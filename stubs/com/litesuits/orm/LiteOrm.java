// Stand-in for LiteOrm (com.litesuits.orm, not served): maps annotated entity classes onto Android's SQLite.
// A class's @Table names its table; each field is a column (named by @Column, else the field name),
// @PrimaryKey(AUTO_INCREMENT) makes it INTEGER PRIMARY KEY AUTOINCREMENT and @NotNull adds NOT NULL.
// Tables are created the first time a class is used.
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.model.ConflictAlgorithm;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private final SQLiteHelper helper;
    private final boolean debugged;
    private final Set<Class<?>> createdTables = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        helper = new SQLiteHelper(config.context, config.dbName, config.dbVersion, config.onUpdateListener);
        debugged = config.debugged;
    }

    /** Entities here have no relations, so the cascade instance is a plain one. */
    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    /** Inserts the entity and writes the key SQLite assigned back into its @PrimaryKey field. */
    public synchronized long insert(Object entity, ConflictAlgorithm conflictAlgorithm) {
        SQLiteDatabase db = tableFor(entity.getClass());
        ContentValues values = new ContentValues();
        Field autoKey = null;
        for (Field field : columns(entity.getClass())) {
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (key != null && key.value() == AssignType.AUTO_INCREMENT) {
                autoKey = field;
                continue;
            }
            Object value = read(field, entity);
            if (value == null) {
                values.putNull(columnName(field));
            } else if (value instanceof Number) {
                values.put(columnName(field), ((Number) value).longValue());
            } else {
                values.put(columnName(field), value.toString());
            }
        }
        long rowId = db.insertWithOnConflict(tableName(entity.getClass()), null, values, conflictAlgorithm.getSqliteValue());
        if (rowId != -1 && autoKey != null) {
            write(autoKey, entity, rowId);
        }
        log("insert " + rowId);
        return rowId;
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> type = builder.getQueryClass();
        String sql = "SELECT * FROM " + tableName(type);
        if (builder.getWhere() != null && !builder.getWhere().isEmpty()) {
            sql += " WHERE " + builder.getWhere();
        }
        return rows(type, sql, builder.getWhereArgs());
    }

    public synchronized <T> ArrayList<T> query(Class<T> type) {
        return rows(type, "SELECT * FROM " + tableName(type), new Object[0]);
    }

    public synchronized int delete(WhereBuilder where) {
        return tableFor(where.getTableClass()).delete(tableName(where.getTableClass()), where.getWhere(), strings(where.getWhereArgs()));
    }

    /** Deletes the row with the entity's primary key. */
    public synchronized int delete(Object entity) {
        Field key = primaryKey(entity.getClass());
        return tableFor(entity.getClass()).delete(tableName(entity.getClass()), columnName(key) + " = ?",
                new String[]{String.valueOf(read(key, entity))});
    }

    public synchronized <T> int delete(Collection<T> entities) {
        int count = 0;
        for (T entity : entities) {
            count += delete((Object) entity);
        }
        return count;
    }

    public synchronized <T> int deleteAll(Class<T> type) {
        return tableFor(type).delete(tableName(type), null, null);
    }

    private <T> ArrayList<T> rows(Class<T> type, String sql, Object[] args) {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = tableFor(type).rawQuery(sql, strings(args))) {
            while (cursor.moveToNext()) {
                T entity = type.getDeclaredConstructor().newInstance();
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index < 0 || cursor.isNull(index)) continue;
                    Class<?> t = field.getType();
                    // Only int, long and their boxed types are read back as numbers. Every other
                    // field is handed the column's text, whereas LiteOrm converts stored values
                    // such as booleans and doubles back to the field's type.
                    if (t == long.class || t == Long.class) write(field, entity, cursor.getLong(index));
                    else if (t == int.class || t == Integer.class) write(field, entity, cursor.getInt(index));
                    else write(field, entity, cursor.getString(index));
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + type.getName(), e);
        }
        log("query " + list.size() + " rows: " + sql);
        return list;
    }

    private SQLiteDatabase tableFor(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Tables are only ever created here. CREATE TABLE IF NOT EXISTS leaves an existing table
        // as it is, so a field added to an entity later gets no column, whereas LiteOrm adds
        // missing columns when it checks a table.
        if (createdTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type)).append(" (");
            String separator = "";
            for (Field field : columns(type)) {
                Class<?> t = field.getType();
                boolean integer = t == long.class || t == Long.class || t == int.class || t == Integer.class;
                sql.append(separator).append(columnName(field)).append(integer ? " INTEGER" : " TEXT");
                PrimaryKey key = field.getAnnotation(PrimaryKey.class);
                if (key != null) {
                    sql.append(" PRIMARY KEY").append(key.value() == AssignType.AUTO_INCREMENT ? " AUTOINCREMENT" : "");
                }
                if (field.isAnnotationPresent(NotNull.class)) {
                    sql.append(" NOT NULL");
                }
                separator = ", ";
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.value() : type.getSimpleName();
    }

    private static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null ? column.value() : field.getName();
    }

    private static ArrayList<Field> columns(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : columns(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
    }

    private static Object read(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object entity, Object value) {
        try {
            if (field.getType() == int.class || field.getType() == Integer.class) {
                value = ((Number) value).intValue();
            }
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] strings(Object[] args) {
        if (args == null) return null;
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }

    private void log(String message) {
        if (debugged) Log.d(TAG, message);
    }
}
