/*
 * Creates and versions the SQLite file behind the SDK's ORMLite storage. onCreate builds the
 * BiBean and SocialUserBean tables, and onUpgrade rebuilds them by dropping both and calling
 * onCreate again. The constructor opens at version 2, so a file still at version 1 reaches
 * onUpgrade with newVersion 2. getBeanDao hands out DAOs from a map shared by every caller of one
 * helper, and close empties that map after the connection closes.
 */
package com.obterex.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * ORMLite open helper for "obterex.db" holding the BiBean and SocialUserBean tables. It also keeps
 * a cache of DAOs keyed by class simple name.
 */
public class ObterexDBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = ObterexDBHelper.class.getSimpleName();
    private static final String DB_NAME = "obterex.db";
    private static final int DB_VERSION = 1;
    private static final int DB_VERSION_2 = 2;
    /**
     * Keyed by getSimpleName, so the first DAO stored under a name is returned for any later class
     * with that same simple name.
     */
    private Map<String, Dao> daos = null;

    public ObterexDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION_2);
        daos = new HashMap<String, Dao>();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase,
                         ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade call this method again after its drops. A
            // failure is only logged, so the helper still opens even when a table was not created.
            TableUtils.createTableIfNotExists(connectionSource,
                    BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
            Log.e(TAG, "obterex db create success");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "obterex db create error");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.e(TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
        // Any other target version leaves the schema unchanged. Going from oldVersion 1 to
        // newVersion 2 drops both tables with all their rows and recreates them empty; the true
        // flag skips the error for a table that is already gone.
        if (newVersion == DB_VERSION_2) {
            try {
                TableUtils.dropTable(connectionSource, BiBean.class,
                        true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class,
                        true);
                onCreate(sqLiteDatabase, connectionSource);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "obterex db create error");
            }
        }
    }

    // Adds the column only when selecting it fails.
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        Cursor cursor = null;
        try {
            // Selecting a column that does not exist makes rawQuery throw, and that exception is
            // what leads to the ALTER TABLE in the catch. A returned cursor means the column is
            // already there.
            cursor = db.rawQuery("select " + columnName + " from " + tableName + " limit 0,1", new String[0]);
            if (cursor != null)
                return;
        } catch (Exception e) {
            try {
                db.execSQL("alter table " + tableName + " add " + columnName + " " + columnType);
            } catch (Exception e2) {
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addInVersion(SQLiteDatabase db) {
        addColumn(db, "User", "net", "VARCHAR");
        addColumn(db, "User", "net_id", "VARCHAR");
        addColumn(db, "User", "msg", "VARCHAR");
        addColumn(db, "User", "rcToken", "VARCHAR");
    }

    /**
     * synchronized so that two threads asking for the same class do not both create and store a
     * DAO; every later call gets the cached one.
     */
    public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> beanClass) throws SQLException {
        Dao<T, ID> dao = null;
        String key = beanClass.getSimpleName();
        if (daos.containsKey(key)) {
            dao = daos.get(key);
        } else {
            dao = super.getDao(beanClass);
            daos.put(key, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        // Clearing the map after the connection closes means a reopened helper builds new DAOs
        // rather than reusing ones tied to the closed connection source.
        super.close();
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }
        if (daos != null) {
            daos.clear();
        }
    }

}
