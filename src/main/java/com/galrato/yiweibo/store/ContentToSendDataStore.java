package com.galrato.yiweibo.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.dao.CommentDao;
import com.galrato.yiweibo.datastructure.dao.RepostDao;
import com.galrato.yiweibo.datastructure.dao.TweetToSendDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于保存待发送的Tweet, Comment等的SQLite数据库
 */
public class ContentToSendDataStore extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "yiweibo";
    public static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "contenttosend";

    public static final String COL_ID = "_id";
    public static final String ACTION_TYPE = "action_type";

    /*
     * Data column name
     */
    private static final String COL_NAME_0 = "data0";
    private static final String COL_NAME_1 = "data1";
    private static final String COL_NAME_2 = "data2";
    private static final String COL_NAME_3 = "data3";
    private static final String COL_NAME_4 = "data4";
    private static final String COL_NAME_5 = "data5";
    private static final String COL_NAME_6 = "data6";
    private static final String COL_NAME_7 = "data7";
    private static final String COL_NAME_8 = "data8";
    private static final String COL_NAME_9 = "data9";

    /**
     * Every payload value is stored as text. Readers convert ids and flags back themselves, and
     * the meaning of each data column depends on action_type.
     */
    private static final String CREATE_TABLE_STRING = "CREATE TABLE " + TABLE_NAME
            + " (" + COL_ID + " integer primary key autoincrement, "
            + ACTION_TYPE + " integer not null, "
            + COL_NAME_0 + " text, "
            + COL_NAME_1 + " text, "
            + COL_NAME_2 + " text, "
            + COL_NAME_3 + " text, "
            + COL_NAME_4 + " text, "
            + COL_NAME_5 + " text, "
            + COL_NAME_6 + " text, "
            + COL_NAME_7 + " text, "
            + COL_NAME_8 + " text, "
            + COL_NAME_9 + " text);";

    // 定义了10个text类型的数据列，可以自由支配其内容（由具体的action type决定）
    private static final String[] COL_NAME_ARRAY = new String[] {
            COL_NAME_0, COL_NAME_1, COL_NAME_2, COL_NAME_3, COL_NAME_4,
            COL_NAME_5, COL_NAME_6, COL_NAME_7, COL_NAME_8, COL_NAME_9};

    /**
     * There is one instance, so every synchronized method locks the same monitor. That serializes
     * opening and closing the database across all callers of this class.
     */
    private static ContentToSendDataStore sInstance = null;

    private ContentToSendDataStore(Context context) {
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }

    /* 单例 */
    public static synchronized ContentToSendDataStore getInstance() {
        // Created lazily on first use from the application context, so the singleton holds no
        // Activity.
        if (sInstance == null) {
            sInstance = new ContentToSendDataStore(YiweiboApp.getAppContext());
        }
        return sInstance;
    }

    /* 
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(
     * android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表
        db.execSQL(CREATE_TABLE_STRING);
    }

    /* 
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(
     * android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* Action Type 定义*/
    public static final int NEW_TWEET_ACTION_TYPE = 0;
    /**
     * These numbers are stored in action_type. Renumbering makes rows already saved under the old
     * value be read as a different kind of item, or not at all.
     */
    public static final int NEW_REPOST_ACTION_TYPE = 1;
    public static final int NEW_COMMENT_ACTION_TYPE = 2;
    public static final int NEW_REPLY_COMMENT_ACTION_TYPE = 3;

    /**
     * 保存一条待发送的Tweet到数据库
     * 
     * @param strArray 各字段内容
     * @return 新插入行的ID
     */
    public synchronized long addTweet(String...strArray) {
        // 在此处将TweetToSend的内容保存到数据库中
        long newRowId;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ACTION_TYPE, NEW_TWEET_ACTION_TYPE);

        // 从信息里取出各字段的内容，这里假定了字段的顺序以及长度，因此在设计时
        // 需要注意： 1. 字段的顺序 2. 如果字段扩展的话，就增加ContentToSend的
        // 列数
        for (int i = 0; i < strArray.length; i++) {
            // Values fill data0, data1, ... in argument order, so each caller must pass fields in
            // the order its reader expects. Columns not passed stay null. More than ten arguments
            // throws ArrayIndexOutOfBoundsException before anything is inserted.
            values.put(COL_NAME_ARRAY[i], strArray[i]);
        }

        // 插入数据
        newRowId = db.insert(TABLE_NAME, null, values);

        // Each method opens and closes the database itself. The methods are synchronized on the
        // singleton, so no other method of this class is using the connection when it closes.
        db.close();
        return newRowId;
    }

    /**
     * 从数据库中，获取所有待发出的Tweet
     * 
     * @return 待发出的Tweet列表
     */
    public synchronized List<TweetToSendDao> getTweets() {
        // 在此处从数据库中提取TweetToSend的对象
        List<TweetToSendDao> ret = new ArrayList<TweetToSendDao>();
        SQLiteDatabase db = this.getReadableDatabase();

        // 查询所有ACTION_TYPE = NEW_TWEET_ACTION_TYPE的内容
        String selection = ACTION_TYPE + " = ?";
        // The type is bound as text. SQLite converts it for comparison against the integer
        // action_type column, so "0" matches rows stored as 0.
        String[] selectionArgs = { Integer.toString(NEW_TWEET_ACTION_TYPE) };

        Cursor cursor = db.query(
            TABLE_NAME,   // The table to query
            null,            // The columns to return
            selection,       // The columns for the WHERE clause
            selectionArgs,   // The values for the WHERE clause
            null,            // don't group the rows
            null,            // don't filter by row groups
            null);           // The sort order

        // 获取各个field的索引
        int id = cursor.getColumnIndex(COL_ID);
        // Tweet layout is data0 content, data1 latitude, data2 longitude, data3 picture path, all
        // kept as strings. It must match the argument order used for addTweet.
        int content = cursor.getColumnIndex(COL_NAME_0);
        int lat = cursor.getColumnIndex(COL_NAME_1);
        int lng = cursor.getColumnIndex(COL_NAME_2);
        int picPath = cursor.getColumnIndex(COL_NAME_3);

        // 循环查询到的所有内容，并逐个取出
        while (cursor.moveToNext()) {
            TweetToSendDao item = new TweetToSendDao();
            item.setId(cursor.getInt(id));
            item.setContent(cursor.getString(content));
            item.setLat(cursor.getString(lat));
            item.setLng(cursor.getString(lng));
            item.setPicPath(cursor.getString(picPath));

            ret.add(item);
        }

        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Comment layout is data0 content and data1 tweet id as a decimal string, read back by
     * getComments.
     */
    public synchronized long addComment(String... strArray) {
        // 在此处将CommentToSend的内容保存到数据库中
        long newRowId;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ACTION_TYPE, NEW_COMMENT_ACTION_TYPE);

        // 从信息里取出各字段的内容，这里假定了字段的顺序以及长度，因此在设计时
        // 需要注意： 1. 字段的顺序 2. 如果字段扩展的话，就增加ContentToSend的
        // 列数
        for (int i = 0; i < strArray.length; i++) {
            values.put(COL_NAME_ARRAY[i], strArray[i]);
        }

        // 插入数据
        newRowId = db.insert(TABLE_NAME, null, values);

        db.close();
        return newRowId;
    }

    public synchronized List<CommentDao> getComments() {
        // 在此处从数据库中提取CommentToSend的对象
        List<CommentDao> ret = new ArrayList<CommentDao>();
        SQLiteDatabase db = this.getReadableDatabase();

        // 查询所有ACTION_TYPE = NEW_COMMENT_ACTION_TYPE的内容
        String selection = ACTION_TYPE + " = ?";
        String[] selectionArgs = { Integer.toString(NEW_COMMENT_ACTION_TYPE) };

        Cursor cursor = db.query(
            TABLE_NAME,   // The table to query
            null,            // The columns to return
            selection,       // The columns for the WHERE clause
            selectionArgs,   // The values for the WHERE clause
            null,            // don't group the rows
            null,            // don't filter by row groups
            null);           // The sort order

        // 获取各个field的索引
        int id = cursor.getColumnIndex(COL_ID);
        int content = cursor.getColumnIndex(COL_NAME_0);
        int tweet = cursor.getColumnIndex(COL_NAME_1);

        // 循环查询到的所有内容，并逐个取出
        while (cursor.moveToNext()) {
            CommentDao item = new CommentDao();
            item.setId(cursor.getInt(id));
            item.setContent(cursor.getString(content));
            // data1 must hold a decimal tweet id. A null or non-numeric value makes Long.parseLong
            // throw NumberFormatException out of this method, and no list is returned.
            item.setTweetId(Long.parseLong(cursor.getString(tweet)));

            ret.add(item);
        }

        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Reply layout is data0 content, data1 tweet id and data2 comment id, ids as decimal strings,
     * read back by getReplyComments.
     */
    public synchronized long addReplyComment(String... strArray) {
        // 在此处将回复评论的内容保存到数据库中
        long newRowId;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ACTION_TYPE, NEW_REPLY_COMMENT_ACTION_TYPE);

        // 从信息里取出各字段的内容，这里假定了字段的顺序以及长度，因此在设计时
        // 需要注意： 1. 字段的顺序 2. 如果字段扩展的话，就增加ContentToSend的
        // 列数
        for (int i = 0; i < strArray.length; i++) {
            values.put(COL_NAME_ARRAY[i], strArray[i]);
        }

        // 插入数据
        newRowId = db.insert(TABLE_NAME, null, values);

        db.close();
        return newRowId;
    }

    public synchronized List<CommentDao> getReplyComments() {
        // 在此处从数据库中提取回复评论的对象
        List<CommentDao> ret = new ArrayList<CommentDao>();
        SQLiteDatabase db = this.getReadableDatabase();

        // 查询所有ACTION_TYPE = NEW_REPLY_COMMENT_ACTION_TYPE的内容
        String selection = ACTION_TYPE + " = ?";
        String[] selectionArgs = { Integer.toString(NEW_REPLY_COMMENT_ACTION_TYPE) };

        Cursor cursor = db.query(
            TABLE_NAME,   // The table to query
            null,            // The columns to return
            selection,       // The columns for the WHERE clause
            selectionArgs,   // The values for the WHERE clause
            null,            // don't group the rows
            null,            // don't filter by row groups
            null);           // The sort order

        // 获取各个field的索引
        int id = cursor.getColumnIndex(COL_ID);
        int content = cursor.getColumnIndex(COL_NAME_0);
        int tweet = cursor.getColumnIndex(COL_NAME_1);
        int comment = cursor.getColumnIndex(COL_NAME_2);

        // 循环查询到的所有内容，并逐个取出
        while (cursor.moveToNext()) {
            CommentDao item = new CommentDao();
            item.setId(cursor.getInt(id));
            item.setContent(cursor.getString(content));
            item.setTweetId(Long.parseLong(cursor.getString(tweet)));
            // data2 must hold a decimal comment id. As with data1, a null or non-numeric value
            // throws NumberFormatException.
            item.setCommentId(Long.parseLong(cursor.getString(comment)));

            ret.add(item);
        }

        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Repost layout is data0 content, data1 tweet id as a decimal string and data2 leave-comment
     * flag as "true" or "false", read back by getReposts.
     */
    public synchronized long addRepost(String... strArray) {
        // 在此处将RepostToSend的内容保存到数据库中
        long newRowId;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ACTION_TYPE, NEW_REPOST_ACTION_TYPE);

        // 从信息里取出各字段的内容，这里假定了字段的顺序以及长度，因此在设计时
        // 需要注意： 1. 字段的顺序 2. 如果字段扩展的话，就增加ContentToSend的
        // 列数
        for (int i = 0; i < strArray.length; i++) {
            values.put(COL_NAME_ARRAY[i], strArray[i]);
        }

        // 插入数据
        newRowId = db.insert(TABLE_NAME, null, values);

        db.close();
        return newRowId;
    }

    /**
     * Counts rows of every action type, not only one kind. Any failure while opening or querying
     * yields 0 instead of an exception.
     */
    public synchronized int getItemsCount() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int cnt = 0;

        try {
            db = this.getReadableDatabase();

            cursor = db.query(
                TABLE_NAME,   // The table to query
                null,            // The columns to return
                null,       // The columns for the WHERE clause
                null,   // The values for the WHERE clause
                null,            // don't group the rows
                null,            // don't filter by row groups
                null);           // The sort order

            cnt = cursor.getCount();
        } catch (Exception e) {
            // 出错时返回0
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return cnt;
    }

    public synchronized List<RepostDao> getReposts() {
        // 在此处从数据库中提取RepostToSend的对象
        List<RepostDao> ret = new ArrayList<RepostDao>();
        SQLiteDatabase db = this.getReadableDatabase();

        // 查询所有ACTION_TYPE = NEW_REPOST_ACTION_TYPE的内容
        String selection = ACTION_TYPE + " = ?";
        String[] selectionArgs = { Integer.toString(NEW_REPOST_ACTION_TYPE) };

        Cursor cursor = db.query(
            TABLE_NAME,   // The table to query
            null,            // The columns to return
            selection,       // The columns for the WHERE clause
            selectionArgs,   // The values for the WHERE clause
            null,            // don't group the rows
            null,            // don't filter by row groups
            null);           // The sort order

        // 获取各个field的索引
        int id = cursor.getColumnIndex(COL_ID);
        int content = cursor.getColumnIndex(COL_NAME_0);
        int tweet = cursor.getColumnIndex(COL_NAME_1);
        int leaveComment = cursor.getColumnIndex(COL_NAME_2);

        // 循环查询到的所有内容，并逐个取出
        while (cursor.moveToNext()) {
            RepostDao item = new RepostDao();
            item.setId(cursor.getInt(id));
            item.setContent(cursor.getString(content));
            item.setTweetId(Long.parseLong(cursor.getString(tweet)));
            // parseBoolean gives true only for "true" in any letter case. null or any other text
            // reads as false.
            item.setLeaveComment(Boolean.parseBoolean(cursor.getString(leaveComment)));

            ret.add(item);
        }

        cursor.close();
        db.close();
        return ret;
    }

    /**
     * 删除ID为指定内容的项
     */
    public synchronized void removeItem(int id) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Define 'where' part of query.
        String selection = COL_ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { Integer.toString(id) };
        // Issue SQL statement.
        db.delete(TABLE_NAME, selection, selectionArgs);

        // Deleting an id that has no row changes nothing.
        db.close();
    }

    /**
     * 清空数据库
     */
    public synchronized void cleanAll() {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Issue SQL statement.
        db.delete(TABLE_NAME, null, null);

        // Removes rows of every action type. With autoincrement, later rows still get ids above
        // the deleted ones.
        db.close();
    }
}
