/*
 * Stores saved login accounts in one SQLite table with one row per username, and maps rows to
 * UserInfoDaoEntity objects. The constructor picks where the database lives, then each method
 * opens the helper's database, runs one query, update or delete, and builds entities by reading
 * columns by name. insert replaces any row with the same username, update writes only non-empty
 * fields, and list reads sort by last_login_time so the newest login comes first. After
 * closeDataBase the instance can no longer be used.
 */
package com.belnotra.sysdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.belnotra.sysdk.common.java.ContextProvider;
import com.belnotra.sysdk.entity.UserInfoDaoEntity;
import com.belnotra.sysdk.utils.LogUtils;
import com.belnotra.sysdk.utils.Logger;

import java.util.ArrayList;

public class UserInfoDao {

    private static final String TABLE_NAME = "mw_user_info";
    private static final String USERNAME = "username";
    private static final String NICKNAME = "nickname";
    private static final String PASSWORD = "password";
    private static final String MOBILE = "mobile";
    private static final String USER_ID = "user_id";
    private static final String TOKEN = "token";
    private static final String CHANNEL_ID = "chanel_id";
    private static final String LAST_LOGIN_TIME = "last_login_time";
    private static final String CREATE_TIME = "crete_time";
    private static final String AVATAR = "avatar";

    /**
     * username is not null and unique, so each account has at most one row; last_login_time is
     * text, so DESC ordering compares strings, not numbers.
     */
    public static final String CREATE_TABLE_SQL = "create table if not exists "
            + TABLE_NAME
            + "(id integer primary key autoincrement,"
            + USERNAME
            + " text not null,"
            + PASSWORD
            + " text ,"
            + NICKNAME
            + " text,"
            + USER_ID
            + " text,"
            + MOBILE
            + " text,"
            + TOKEN
            + " text,"
            + CHANNEL_ID
            + " text,"
            + LAST_LOGIN_TIME
            + " text,unique(" + USERNAME + "));";
    private MwDataBaseHelper mDataBaseHelper;

    public UserInfoDao(Context context) {
        LogUtils.i("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        // On API 30 and later the context argument is not used and the helper opens the default
        // database location through ContextProvider.context; earlier versions go through
        // DatabaseContext's custom path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mDataBaseHelper = new MwDataBaseHelper(ContextProvider.context);
        } else {
            final Context dataBaseContext = new DatabaseContext(context);
            mDataBaseHelper = new MwDataBaseHelper(dataBaseContext);
        }
    }

    /**
     * 查询账号列表
     */
    public ArrayList<UserInfoDaoEntity> getUserInfoList() {
        // Returns an empty list, never null, when the table has no rows; the first element has the
        // greatest last_login_time.
        final SQLiteDatabase database = mDataBaseHelper.getReadableDatabase();
        final ArrayList<UserInfoDaoEntity> out = new ArrayList<UserInfoDaoEntity>();
        final Cursor cursor = database.query(TABLE_NAME, null, null, null,
                null, null, LAST_LOGIN_TIME + " DESC");
        while (cursor.moveToNext()) {
            UserInfoDaoEntity userInfoEntity = new UserInfoDaoEntity();
            // Columns are looked up by name, so their position in the table does not matter.
            userInfoEntity.setUserid(cursor.getString(cursor
                    .getColumnIndex(USER_ID)));
            userInfoEntity.setUsername(cursor.getString(cursor
                    .getColumnIndex(USERNAME)));
            userInfoEntity.setNickname(cursor.getString(cursor
                    .getColumnIndex(NICKNAME)));
            userInfoEntity.setPwd(cursor.getString(cursor
                    .getColumnIndex(PASSWORD)));
            userInfoEntity.setLastLoginTime(cursor.getString(cursor
                    .getColumnIndex(LAST_LOGIN_TIME)));
            userInfoEntity.setMobile(cursor.getString(cursor
                    .getColumnIndex(MOBILE)));
            userInfoEntity.setToken(cursor.getString(cursor
                    .getColumnIndex(TOKEN)));
            userInfoEntity.setChannelId(cursor.getString((cursor
                    .getColumnIndex(CHANNEL_ID))));
            out.add(userInfoEntity);
        }
        cursor.close();
        return out;
    }

    /**
     * Returns the newest-login row from getUserInfoList, or null when the table is empty.
     */
    public UserInfoDaoEntity getLastLoginUserInfo() {
        ArrayList<UserInfoDaoEntity> list = getUserInfoList();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 添加一条信息
     */
    public void insert(UserInfoDaoEntity userInfoDaoEntity) {
        // Entities without a username are skipped, because username is both not null and the key
        // used to replace a row.
        if (userInfoDaoEntity == null || TextUtils.isEmpty(userInfoDaoEntity.getUsername())) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Deleting first turns the insert into a replace and avoids the unique(username)
        // constraint: inserting "alice" twice leaves one row with the second call's values and a
        // new id.
        sqLiteDatabase.delete(TABLE_NAME, USERNAME + "=?", new String[]{userInfoDaoEntity.getUsername()});
        values.put(USERNAME, userInfoDaoEntity.getUsername());
        values.put(USER_ID, userInfoDaoEntity.getUserid());
        values.put(NICKNAME, userInfoDaoEntity.getNickname());
        values.put(MOBILE, userInfoDaoEntity.getMobile());
        values.put(PASSWORD, userInfoDaoEntity.getPwd());
        values.put(TOKEN, userInfoDaoEntity.getToken());
        values.put(LAST_LOGIN_TIME, userInfoDaoEntity.getLastLoginTime());
        values.put(CHANNEL_ID, userInfoDaoEntity.getChannelId());
        // insert returns the new row id, or -1 on failure; the result is only logged.
        Logger.i("insert", "" + sqLiteDatabase.insert(TABLE_NAME, null, values));
        values.clear();
    }

    /**
     * 更新
     */
    public void update(UserInfoDaoEntity userInfoDaoEntity) {
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        // Only non-empty fields are written, so a null or empty field keeps its stored value: an
        // entity holding just username and token changes only the token. Rows are matched by
        // username, so a username that is not stored changes nothing.
        if (userInfoDaoEntity == null || TextUtils.isEmpty(userInfoDaoEntity.getUsername())) {
            return;
        }
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(userInfoDaoEntity.getPwd())) {
            values.put(PASSWORD, userInfoDaoEntity.getPwd());
        }

        if (!TextUtils.isEmpty(userInfoDaoEntity.getNickname())) {
            values.put(NICKNAME, userInfoDaoEntity.getNickname());
        }

        if (!TextUtils.isEmpty(userInfoDaoEntity.getMobile())) {
            values.put(MOBILE, userInfoDaoEntity.getMobile());
        }
        if (!TextUtils.isEmpty(userInfoDaoEntity.getUserid())) {
            values.put(USER_ID, userInfoDaoEntity.getUserid());
        }
        if (!TextUtils.isEmpty(userInfoDaoEntity.getToken())) {
            values.put(TOKEN, userInfoDaoEntity.getToken());
        }
        if (!TextUtils.isEmpty(userInfoDaoEntity.getLastLoginTime())) {
            values.put(LAST_LOGIN_TIME, userInfoDaoEntity.getLastLoginTime());
        }

        if (!TextUtils.isEmpty(userInfoDaoEntity.getUsername())) {
            values.put(USERNAME, userInfoDaoEntity.getUsername());
        }

        if (!TextUtils.isEmpty(userInfoDaoEntity.getChannelId())) {
            values.put(CHANNEL_ID, userInfoDaoEntity.getChannelId());
        }
        sqLiteDatabase.update(TABLE_NAME, values, USERNAME + "=?",
                new String[]{userInfoDaoEntity.getUsername()});
        values.clear();
    }

    public void updatePwd(String user_id, String pwd) {
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        // Sets the password on every row whose user_id matches; a null pwd or an empty user_id
        // does nothing, while an empty pwd is written as given.
        if (pwd == null || TextUtils.isEmpty(user_id)) {
            return;
        }
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(user_id)) {
            values.put(PASSWORD, pwd);
        }
        sqLiteDatabase.update(TABLE_NAME, values, USER_ID + "=?",
                new String[]{user_id});
        values.clear();
    }

    public void updateMobile(String user_id, String mobile) {
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        // Follows the same rules as updatePwd but writes the mobile column.
        if (mobile == null || TextUtils.isEmpty(user_id)) {
            return;
        }
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(user_id)) {
            values.put(MOBILE, mobile);
        }
        sqLiteDatabase.update(TABLE_NAME, values, USER_ID + "=?",
                new String[]{user_id});
        values.clear();
    }

    /**
     * 通过用户id获取信息
     */
    public UserInfoDaoEntity queryByUserId(String user_id) {
        // Returns null for an empty id or when no row matches; user_id is not unique in the
        // schema, so with several matches the first row the query returns wins.
        if (TextUtils.isEmpty(user_id)) {
            return null;
        }
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase
                .query(TABLE_NAME, null, USER_ID + "=?",
                        new String[]{user_id}, null,
                        null, null);
        if (cursor.moveToFirst()) {
            UserInfoDaoEntity userInfoEntity = new UserInfoDaoEntity();
            userInfoEntity.setUserid(cursor.getString(cursor
                    .getColumnIndex(USER_ID)));
            userInfoEntity.setUsername(cursor.getString(cursor
                    .getColumnIndex(USERNAME)));
            userInfoEntity.setNickname(cursor.getString(cursor
                    .getColumnIndex(NICKNAME)));
            userInfoEntity.setPwd(cursor.getString(cursor
                    .getColumnIndex(PASSWORD)));
            userInfoEntity.setLastLoginTime(cursor.getString(cursor
                    .getColumnIndex(LAST_LOGIN_TIME)));
            userInfoEntity.setMobile(cursor.getString(cursor
                    .getColumnIndex(MOBILE)));
            userInfoEntity.setToken(cursor.getString(cursor
                    .getColumnIndex(TOKEN)));
            userInfoEntity.setChannelId(cursor.getString((cursor
                    .getColumnIndex(CHANNEL_ID))));
            // The cursor is closed on both the found and the not-found path before returning.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return userInfoEntity;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return null;
    }


    /**
     * 通过用户名 删除数据
     */
    public void deleteByName(String username) {

        // Matching is exact on the stored username; a name that is not stored deletes nothing.
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        sqLiteDatabase.delete(TABLE_NAME, USERNAME + "=?",
                new String[]{username});
    }

    /**
     * 通过 用户名 查询数据
     */
    public UserInfoDaoEntity getUserInfoByName(String username) {
        // Unlike the other readers, this one never reads the password column, so the returned
        // entity's password keeps the value UserInfoDaoEntity's constructor gives it. Since
        // username is unique, at most one row can match.
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        final ArrayList<UserInfoDaoEntity> out = new ArrayList<UserInfoDaoEntity>();
        final Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null,
                USERNAME + "=?", new String[]{username}, null,
                null, null);
        while (cursor.moveToNext()) {
            UserInfoDaoEntity userInfoEntity = new UserInfoDaoEntity();
            userInfoEntity.setUserid(cursor.getString(cursor
                    .getColumnIndex(USER_ID)));
            userInfoEntity.setUsername(cursor.getString(cursor
                    .getColumnIndex(USERNAME)));
            userInfoEntity.setNickname(cursor.getString(cursor
                    .getColumnIndex(NICKNAME)));
            userInfoEntity.setLastLoginTime(cursor.getString(cursor
                    .getColumnIndex(LAST_LOGIN_TIME)));
            userInfoEntity.setMobile(cursor.getString(cursor
                    .getColumnIndex(MOBILE)));
            userInfoEntity.setToken(cursor.getString(cursor
                    .getColumnIndex(TOKEN)));
            userInfoEntity.setChannelId(cursor.getString((cursor
                    .getColumnIndex(CHANNEL_ID))));
            out.add(userInfoEntity);
        }
        cursor.close();
        // When nothing matches, a new empty entity is returned instead of null, so callers must
        // check its fields rather than test for null.
        if (out.size() > 0) {
            return out.get(0);

        } else {
            return new UserInfoDaoEntity();
        }


    }


    /**
     * 删除除当前登陆账号外的信息
     */
    public void removeToOnlyOne(String username) {
        // Deletes every account whose username differs from the given one; moveToLast only checks
        // that the table has any row, so an empty table skips the delete. If the given username is
        // not stored, every row is removed.
        SQLiteDatabase sqLiteDatabase = mDataBaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToLast()) {
            sqLiteDatabase.delete(TABLE_NAME, USERNAME + "!=?", new String[]{username});
        }
        cursor.close();
    }

    /**
     * Opens both handles, which creates the database if needed, just to close them, then closes
     * the helper and drops it; any later call on this instance throws NullPointerException because
     * mDataBaseHelper is null.
     */
    public void closeDataBase() {
        SQLiteDatabase read = mDataBaseHelper.getReadableDatabase();
        SQLiteDatabase write = mDataBaseHelper.getWritableDatabase();
        if (read.isOpen()) {
            read.close();
        }
        if (write.isOpen()) {
            write.close();
        }
        mDataBaseHelper.close();
        mDataBaseHelper = null;
    }

}
