/*
 * Stand-in for com.cloudant.sync.internal.sqlite.sqlite4java.SQLiteWrapper, the SQLite back end of
 * cloudant-sync-datastore-javase (not served). cloudant-sync-datastore-core 2.0.0 has no back end
 * of its own: SQLDatabaseFactory loads this class by name whenever the system property
 * java.runtime.name does not contain "Android Runtime", which is the case under Robolectric on the
 * JVM, and calls its static open(File) by reflection (a null file asks for an in-memory database).
 * Here it hands every call on to android.database.sqlite.SQLiteDatabase, i.e. Robolectric's SQLite.
 */
package com.cloudant.sync.internal.sqlite.sqlite4java;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one Android SQLiteDatabase, opened by the static open(File), for the life of the wrapper.
 * execSQL and rawQuery rethrow Android's SQLException as java.sql.SQLException, while update,
 * delete and insert log the failure and return a marker value instead. Table names are wrapped in
 * double quotes before each call. Cloudant's ContentValues are copied entry by entry into
 * Android's, and a value of any type outside the ones listed throws IllegalArgumentException.
 * Blank or null SQL is rejected before it reaches the database.
 */
public class SQLiteWrapper extends SQLDatabase {

    private static final Logger logger = Logger.getLogger(SQLiteWrapper.class.getCanonicalName());

    private static final String IN_MEMORY_PATH = ":memory:";

    private final SQLiteDatabase database;

    private SQLiteWrapper(SQLiteDatabase database, String filename) {
        this.database = database;
        this.filename = filename;
    }

    /**
     * Opens (creating it if needed) the database in databaseFile, or an in-memory database when
     * databaseFile is null. Cloudant needs no localized collators, so none are set up.
     */
    public static SQLiteWrapper open(File databaseFile) {
        String tmpPath = databaseFile != null ? databaseFile.getAbsolutePath() : IN_MEMORY_PATH;
        SQLiteDatabase tmpDatabase = SQLiteDatabase.openDatabase(tmpPath, null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return new SQLiteWrapper(tmpDatabase, tmpPath);
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        checkSql(sql);
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        checkSql(sql);
        try {
            database.execSQL(sql, bindArgs != null ? bindArgs : new Object[0]);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void compactDatabase() {
        try {
            execSQL("VACUUM");
        } catch (SQLException e) {
            throw new IllegalStateException("Running VACUUM on " + filename + " failed", e);
        }
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    @Override
    public void open() {
        // opened by open(File) already
    }

    @Override
    public void close() {
        if (database.isOpen()) {
            database.close();
        }
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * The number of rows changed, or -1 when the update fails.
     */
    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return database.update(quote(table), toAndroidValues(values), whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            logger.log(Level.SEVERE, "Error updating " + table + " with " + values, e);
            return -1;
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] bindArgs) throws SQLException {
        try {
            return new WrappedCursor(database.rawQuery(sql, bindArgs));
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * The number of rows deleted, or 0 when the delete fails.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(quote(table), whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            logger.log(Level.SEVERE, "Error deleting from " + table + " where " + whereClause, e);
            return 0;
        }
    }

    @Override
    public long insert(String table, ContentValues values) {
        return insertWithOnConflict(table, values, CONFLICT_NONE);
    }

    /**
     * The new row's id, or -1 when the insert fails (a constraint violation, for example); Cloudant
     * checks for -1 rather than catching. Cloudant's CONFLICT_* values equal Android's.
     */
    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        try {
            return database.insertWithOnConflict(quote(table), null, toAndroidValues(values),
                    conflictAlgorithm);
        } catch (android.database.SQLException e) {
            logger.log(Level.FINE, "Error inserting into " + table + " with " + values, e);
            return -1;
        }
    }

    private static void checkSql(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("Input SQL must not be empty");
        }
    }

    private static String quote(String table) {
        return "\"" + table + "\"";
    }

    private static android.content.ContentValues toAndroidValues(ContentValues values) {
        android.content.ContentValues tmpValues = new android.content.ContentValues();
        if (values == null) {
            return tmpValues;
        }
        for (Map.Entry<String, Object> tmpEntry : values.valueSet()) {
            String tmpKey = tmpEntry.getKey();
            Object tmpValue = tmpEntry.getValue();
            if (tmpValue == null) {
                tmpValues.putNull(tmpKey);
            } else if (tmpValue instanceof String) {
                tmpValues.put(tmpKey, (String) tmpValue);
            } else if (tmpValue instanceof Long) {
                tmpValues.put(tmpKey, (Long) tmpValue);
            } else if (tmpValue instanceof Integer) {
                tmpValues.put(tmpKey, (Integer) tmpValue);
            } else if (tmpValue instanceof Short) {
                tmpValues.put(tmpKey, (Short) tmpValue);
            } else if (tmpValue instanceof Byte) {
                tmpValues.put(tmpKey, (Byte) tmpValue);
            } else if (tmpValue instanceof Double) {
                tmpValues.put(tmpKey, (Double) tmpValue);
            } else if (tmpValue instanceof Float) {
                tmpValues.put(tmpKey, (Float) tmpValue);
            } else if (tmpValue instanceof Boolean) {
                tmpValues.put(tmpKey, (Boolean) tmpValue);
            } else if (tmpValue instanceof byte[]) {
                tmpValues.put(tmpKey, (byte[]) tmpValue);
            } else {
                throw new IllegalArgumentException("Unsupported value type " + tmpValue.getClass()
                        + " for column " + tmpKey);
            }
        }
        return tmpValues;
    }

    /**
     * Cloudant's Cursor over an android.database.Cursor. Cloudant's FIELD_TYPE_* values equal
     * Android's, so column types pass through unchanged.
     */
    static final class WrappedCursor implements Cursor {

        private final android.database.Cursor cursor;

        WrappedCursor(android.database.Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        @Override
        public int columnType(int index) {
            return cursor.getType(index);
        }

        @Override
        public String columnName(int index) {
            return cursor.getColumnName(index);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public String getString(int index) {
            return cursor.getString(index);
        }

        @Override
        public int getInt(int index) {
            return cursor.getInt(index);
        }

        @Override
        public long getLong(int index) {
            return cursor.getLong(index);
        }

        @Override
        public float getFloat(int index) {
            return cursor.getFloat(index);
        }

        @Override
        public byte[] getBlob(int index) {
            return cursor.getBlob(index);
        }

        @Override
        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public int getColumnIndex(String columnName) {
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            return cursor.getColumnIndexOrThrow(columnName);
        }
    }
}
