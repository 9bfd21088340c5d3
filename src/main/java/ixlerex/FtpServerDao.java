/*
 * Keeps SessionSettings records as rows of one SQLite table whose layout is given by
 * CREATE_TABLE_SQL, using a database handle taken once from the DatabaseProvider. Every method
 * first checks that the provider exists and reports itself available, and otherwise returns false
 * or an empty result. save and update hand off to each other: save updates when rowExists finds
 * the id and inserts otherwise, writing the new id back into the object; update calls save when
 * the id is missing. Both write getRetries to COL_CONNECTMODE, getMode to COL_SENDMODE and
 * isSecure, as 1 or 0, to COL_ANONYMOUS, and getAllServers reads those columns back as the
 * matching constructor arguments.
 */
package ixlerex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.LogUtil;

import database.DatabaseProvider;
import app.ftp.core.SessionSettings;

public class FtpServerDao {
    public static final String TABLE_NAME = "TB_FTP_SERVER_INFO";
    public static final String COL_ID = "_id";
    public static final String COL_ADDR = "COL_ADDR";
    public static final String COL_PORT = "COL_PORT";
    public static final String COL_NAME = "COL_NAME";
    public static final String COL_PASSWORD = "COL_PASSWORD";
    public static final String COL_PATH = "COL_PATH";
    public static final String COL_ENCODING = "COL_ENCODING";
    public static final String COL_CONNECTMODE = "COL_CONNECTMODE";
    public static final String COL_SENDMODE = "COL_SENDMODE";
    public static final String COL_ANONYMOUS = "COL_ANONYMOUS";

    /**
     * _id is an autoincrement integer key; port and the last three columns are INTEGER, and the
     * other columns are TEXT.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER ) ;"
            , TABLE_NAME
            , COL_ID
            , COL_ADDR
            , COL_PORT
            , COL_NAME
            , COL_PASSWORD
            , COL_PATH
            , COL_ENCODING
            , COL_CONNECTMODE
            , COL_SENDMODE
            , COL_ANONYMOUS
            );

    DatabaseProvider connectionProvider;

    /**
     * Stays null when no provider is given; the methods never reach it then, because they test the
     * provider first.
     */
    SQLiteDatabase db;

    public FtpServerDao(DatabaseProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
        if (this.connectionProvider != null) {
            this.db = this.connectionProvider.getDatabase();
        }
    }

    /**
     * 서버 정보 삭제
     */
    public boolean deleteServer(SessionSettings data) {
        if (connectionProvider != null && connectionProvider.isAvailable()) {
            // Returns true whenever the database is available, whether or not any row had this id.
            db.delete(TABLE_NAME, COL_ID + "=" + data.getId(), null);
            return true;
        }
        return false;
    }

    /**
     * check if a row with the given id exists in the given table
     */
    public boolean rowExists(String table, int id) {
        if (connectionProvider != null && connectionProvider.isAvailable()) {
            Cursor cur = null;
            try {
                // Any exception is logged and the method reports false, the same as an absent row;
                // the finally block closes the cursor on every path.
                cur = db.query(true, table, new String[]{COL_ID}, COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
                int cnt = cur.getCount();
                return cnt > 0;
            } catch (Exception e) {
                LogUtil.logException(e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return false;
    }

    /**
     * 설정된 모든 정보 가져오기
     */
    public Vector getAllServers() {
        Vector result = new Vector();
        if (connectionProvider != null && connectionProvider.isAvailable()) {
            // Rows come back in ascending id order, which is usually the order they were inserted.
            String sql = String.format("SELECT * FROM %s ORDER BY %s asc ", TABLE_NAME, COL_ID);
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int id = c.getInt(c.getColumnIndex(COL_ID));
                        String addr = c.getString(c.getColumnIndex(COL_ADDR));
                        int port = c.getInt(c.getColumnIndex(COL_PORT));
                        String name = c.getString(c.getColumnIndex(COL_NAME));
                        String password = c.getString(c.getColumnIndex(COL_PASSWORD));
                        String path = c.getString(c.getColumnIndex(COL_PATH));
                        String encoding = c.getString(c.getColumnIndex(COL_ENCODING));
                        int connectmode = c.getInt(c.getColumnIndex(COL_CONNECTMODE));
                        int sendmode = c.getInt(c.getColumnIndex(COL_SENDMODE));
                        // Any non-zero stored value reads as true.
                        boolean anonymous = c.getInt(c.getColumnIndex(COL_ANONYMOUS)) != 0 ? true : false;

                        try {
                            SessionSettings data = new SessionSettings(id, addr, port, name, password, path, encoding, connectmode, sendmode, anonymous);
                            result.add(data);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * 서버 정보 저장
     *
     * 저장시 해당 서버정보가 id(_id)가 이미 존재하면 수정작업을 진행한다.
     */
    public boolean save(SessionSettings data) {
        if (connectionProvider != null && connectionProvider.isAvailable()) {
            if (rowExists(TABLE_NAME, data.getId())) {
                return update(data);
            } else {
                ContentValues cv = new ContentValues();
                cv.put(COL_ADDR, data.getHost());
                cv.put(COL_PORT, data.getPort());
                cv.put(COL_NAME, data.getUser());
                cv.put(COL_PASSWORD, data.getPassword());
                cv.put(COL_PATH, data.getDirectory());
                cv.put(COL_ENCODING, data.getEncoding());
                cv.put(COL_CONNECTMODE, data.getRetries());
                cv.put(COL_SENDMODE, data.getMode());
                cv.put(COL_ANONYMOUS, data.isSecure() ? 1 : 0);

                // insert returns -1 on failure, which is reported as false with the object's id
                // left unchanged. On success the new row id is narrowed to int and written back
                // into the object.
                long id = db.insert(TABLE_NAME, null, cv);

                if(id<0)
                    return false;

                data.setId((int)id);
                return true;
            }
        }

        return false;
    }

    /**
     * 서버 정보 수정
     *
     * 서버정보가 없을 경우 새로 저장한다.
     */
    public boolean update(SessionSettings data) {
        if (connectionProvider != null && connectionProvider.isAvailable()) {
            if (rowExists(TABLE_NAME, data.getId())) {
                ContentValues cv = new ContentValues();
                cv.put(COL_ADDR, data.getHost());
                cv.put(COL_PORT, data.getPort());
                cv.put(COL_NAME, data.getUser());
                cv.put(COL_PASSWORD, data.getPassword());
                cv.put(COL_PATH, data.getDirectory());
                cv.put(COL_ENCODING, data.getEncoding());
                cv.put(COL_CONNECTMODE, data.getRetries());
                cv.put(COL_SENDMODE, data.getMode());
                cv.put(COL_ANONYMOUS, data.isSecure() ? 1 : 0);

                // Matches on the object's current id; true only when at least one row changed.
                int cnt = db.update(TABLE_NAME, cv, COL_ID+" = ?", new String[]{String.valueOf(data.getId())});

                return cnt > 0;
            }else{
                // Reached only when rowExists found no row, which is the case that save inserts.
                return save(data);
            }
        }

        return false;
    }

}
