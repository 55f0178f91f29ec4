// Replacement for the LitePal library, which the registry does not serve: its storage, on Android's
// SQLite. One table per model class (named by the simple class name) with an "id" primary key and
// one column per non-static, non-transient field of a simple type; missing tables and columns are
// created on first use. All values are bound parameters.
package org.litepal.crud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Xml;

import org.litepal.annotation.Column;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LitePalStore {
    private static Context context;
    private static SQLiteDatabase db;
    private static final Set<Class<?>> tables = new HashSet<>();

    private LitePalStore() {
    }

    public static synchronized void initialize(Context c) {
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
        // A new application opens its own database on next use.
        db = null;
        tables.clear();
    }

    public static synchronized <T> List<T> find(Class<T> modelClass, String[] conditions) {
        List<Field> fields = table(modelClass);
        String sql = "SELECT * FROM " + quote(modelClass.getSimpleName());
        String[] args = null;
        if (conditions != null && conditions.length > 0 && conditions[0] != null && !conditions[0].isEmpty()) {
            sql += " WHERE " + conditions[0];
            args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field f : fields) {
                    int col = cursor.getColumnIndex(f.getName());
                    if (col >= 0 && !cursor.isNull(col)) f.set(model, read(cursor, col, f.getType()));
                }
                setId(model, id);
                result.add(model);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    static synchronized void save(LitePalSupport model) {
        List<Field> fields = table(model.getClass());
        String table = quote(model.getClass().getSimpleName());
        boolean update = model.baseObjId > 0;
        if (update && fields.isEmpty()) return;
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            String sep = i > 0 ? "," : "";
            names.append(sep).append(quote(fields.get(i).getName())).append(update ? "=?" : "");
            marks.append(sep).append("?");
        }
        String sql = update ? "UPDATE " + table + " SET " + names + " WHERE id=?"
                : fields.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        try (SQLiteStatement st = db().compileStatement(sql)) {
            for (int i = 0; i < fields.size(); i++) bind(st, i + 1, fields.get(i).get(model));
            if (update) {
                st.bindLong(fields.size() + 1, model.baseObjId);
                st.executeUpdateDelete();
            } else {
                long id = st.executeInsert();
                if (id < 0) throw new IllegalStateException("insert into " + table + " failed");
                setId(model, id);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static synchronized int delete(LitePalSupport model) {
        if (model.baseObjId <= 0) return 0;
        table(model.getClass());
        try (SQLiteStatement st = db().compileStatement(
                "DELETE FROM " + quote(model.getClass().getSimpleName()) + " WHERE id=?")) {
            st.bindLong(1, model.baseObjId);
            int n = st.executeUpdateDelete();
            model.baseObjId = 0;
            return n;
        }
    }

    private static SQLiteDatabase db() {
        if (db != null) return db;
        if (context == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
        String name = "litepal";
        List<String> mappings = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                // Only dbname and mapping are read here, so a version entry changes nothing and
                // columns are only ever added. LitePal, by contrast, upgrades the tables when the
                // version in litepal.xml rises.
                if (parser.getName().equals("dbname")) name = parser.getAttributeValue(null, "value");
                if (parser.getName().equals("mapping")) mappings.add(parser.getAttributeValue(null, "class"));
            }
        } catch (Exception e) {
            Log.i("LitePal", "no usable assets/litepal.xml (" + e + "); tables are made on first use");
        }
        db = context.openOrCreateDatabase(name.endsWith(".db") ? name : name + ".db", Context.MODE_PRIVATE, null);
        for (String cls : mappings) {
            try {
                table(Class.forName(cls, true, LitePalStore.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                Log.w("LitePal", "mapping class not found: " + cls);
            }
        }
        return db;
    }

    /** Makes sure the class's table and columns exist; returns the stored fields. */
    private static List<Field> table(Class<?> cls) {
        List<Field> fields = fields(cls);
        if (tables.contains(cls)) return fields;
        String table = quote(cls.getSimpleName());
        SQLiteDatabase d = db();
        d.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        try (Cursor c = d.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) have.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase());
        }
        for (Field f : fields) {
            if (!have.contains(f.getName().toLowerCase())) {
                d.execSQL("ALTER TABLE " + table + " ADD COLUMN " + quote(f.getName()) + " " + sqlType(f.getType()));
            }
        }
        tables.add(cls);
        return fields;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                Column column = f.getAnnotation(Column.class);
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || (column != null && column.ignore()) || sqlType(f.getType()) == null
                        || f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Fields of any other type, such as java.util.Date or another model, get no column and are
     * skipped. LitePal, by contrast, stores Date values and saves associations between models.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        return null;
    }

    private static void bind(SQLiteStatement st, int index, Object value) {
        if (value == null) st.bindNull(index);
        else if (value instanceof String) st.bindString(index, (String) value);
        else if (value instanceof Boolean) st.bindLong(index, (Boolean) value ? 1 : 0);
        else if (value instanceof Float || value instanceof Double) st.bindDouble(index, ((Number) value).doubleValue());
        else st.bindLong(index, ((Number) value).longValue());
    }

    private static Object read(Cursor c, int col, Class<?> t) {
        if (t == String.class) return c.getString(col);
        if (t == int.class || t == Integer.class) return c.getInt(col);
        if (t == long.class || t == Long.class) return c.getLong(col);
        if (t == short.class || t == Short.class) return c.getShort(col);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(col);
        if (t == boolean.class || t == Boolean.class) return c.getInt(col) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(col);
        return c.getDouble(col);
    }

    /** Sets the row id, and a model's own long/int "id" field if it has one. */
    private static void setId(Object model, long id) {
        if (model instanceof LitePalSupport) ((LitePalSupport) model).baseObjId = id;
        for (Class<?> c = model.getClass(); c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getName().equalsIgnoreCase("id") || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    if (f.getType() == long.class || f.getType() == Long.class) f.set(model, id);
                    else if (f.getType() == int.class || f.getType() == Integer.class) f.set(model, (int) id);
                } catch (IllegalAccessException ignored) {
                }
                return;
            }
        }
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("LitePal needs a no-argument constructor in " + cls.getName(), e);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
