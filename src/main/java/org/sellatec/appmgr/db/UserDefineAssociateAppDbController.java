/*
 * Owns the SQLite file that holds the associate table and hands its writable handle to
 * UserDefineAssociateAppDao. OpenDB must run before a DAO is built; if it fails, it clears both
 * fields and returns null, and otherwise it returns itself. CloseDB closes and nulls the helper
 * and the handle, after which IsOpen is false and the DAO's guarded methods return early.
 */
package org.sellatec.appmgr.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 다른앱과 기본앱 연결
 */
public class UserDefineAssociateAppDbController {
    private final String DB_FILE_NAME = "UserDefineAssociateAppDbCtrl.db";
    /**
     * Raising this value makes onUpgrade drop the table and every stored row.
     */
    private final int DB_VERSION = 1;

    /* 앱의 컨텍스트 */
    private Context m_ParentContext = null;

    /* 데이터베이스 인터페이스 */
    private UserDefineAssociateAppDbHelper m_DBHelper = null;
    private SQLiteDatabase m_DB = null;

    private class UserDefineAssociateAppDbHelper extends SQLiteOpenHelper {
        public UserDefineAssociateAppDbHelper(final Context context) {
            super(context, DB_FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Runs only when the database file is first created, through getWritableDatabase in
            // OpenDB.
            db.execSQL(UserDefineAssociateAppDao.DB_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // This literal must match UserDefineAssociateAppDao.DB_TABLE_NAME, or the old table
            // survives and onCreate fails on a duplicate name.
            String table = "TB_USER_DEFINE_ASSOCIATE";
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", table));
            onCreate(db);
        }
    }

    public UserDefineAssociateAppDbController(final Context context) {
        this.m_ParentContext = context;
    }

    public void CloseDB() {
        if (!IsOpen())
            return;

        m_DBHelper.close();
        m_DBHelper = null;

        m_DB.close();
        m_DB = null;
    }

    public SQLiteDatabase GetDB() {
        return m_DB;
    }

    public boolean IsOpen() {
        // Both the helper and the handle must be set, and the handle still open; a handle closed
        // elsewhere also counts as closed.
        if ((m_DBHelper == null) || (m_DB == null)
                || (m_DB.isOpen() == false))
            return false;
        return true;
    }

    public UserDefineAssociateAppDbController OpenDB() {
        if (m_ParentContext == null)
            return null;

        try {
            if (!IsOpen()) {
                m_DBHelper = new UserDefineAssociateAppDbHelper(m_ParentContext);

                // The first call creates or upgrades the database file, so a schema error shows up
                // here as an SQLException.
                m_DB = m_DBHelper.getWritableDatabase();

                if (m_DB == null) {
                    m_DBHelper = null;
                    return null;
                }

                if (!m_DB.isOpen()) {
                    m_DBHelper = null;
                    m_DB = null;
                    return null;
                }
            }
        } catch (SQLException e) {
            m_DBHelper = null;
            m_DB = null;
            return null;
        }
        return this;
    }
}
