/*
 * Creates and opens the app's one SQLite file and defines its three tables: t_jiecao and
 * t_collect, which share the same eighteen columns, and t_friendslist, which has four. The manager
 * classes reach the database only through getInstance, so they share one helper and synchronize on
 * it. Table and column names live in the nested interfaces, which are used both by the CREATE
 * statements here and by the managers' queries. Renaming one constant therefore changes both the
 * schema and the queries.
 */
package com.branovo.jiecaone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branovo.jiecaone.utils.LogUtil;

/**
 * 该类继承自SQLiteOpenHelper，其功能主要是创建、打开数据库
 */

public class JCDBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Filled on the first getInstance call and returned by every later call.
	 */
	private static JCDBOpenHelper instance = null;
	private static final String TAG = "AMDBOpenHelper";

	// 数据库信息
	private static final String DBNAME = "jiecao.db";
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade for
	 * databases that were created at a lower version.
	 */
	private static final int VERSION = 1;// 表结构版本号

	/**
	 * 获得SQLiteOpenHelper的实例
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static JCDBOpenHelper getInstance(Context context) {
		// The method is synchronized, so concurrent first calls still create only one helper. The
		// managers pass the application context here.
		if (null == instance) {
			instance = new JCDBOpenHelper(context);
		}
		return instance;
	}

	private JCDBOpenHelper(Context context) {
		// A null cursor factory makes queries return the default cursor type.
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(Tables.T_JIECAO);
		sb.append(" (");
		// With autoincrement, SQLite never reuses a deleted id, so a larger _id always means a
		// later insert. getAllCollect relies on this for its newest-first order.
		sb.append(T_Jiecao.ID).append(" integer primary key autoincrement, ");
		sb.append(T_Jiecao.JC_ID).append(" text, ");
		sb.append(T_Jiecao.WUID).append(" text, ");
		sb.append(T_Jiecao.NICK).append(" text, ");
		sb.append(T_Jiecao.TIME).append(" integer, ");
		sb.append(T_Jiecao.CONTENT).append(" text, ");
		sb.append(T_Jiecao.PIC_URL).append(" text, ");
		sb.append(T_Jiecao.GIF_FLAG).append(" integer, ");
		sb.append(T_Jiecao.GIF_COVER).append(" text, ");
		sb.append(T_Jiecao.TMPL).append(" text, ");
		sb.append(T_Jiecao.PIC_WIDTH).append(" integer, ");
		sb.append(T_Jiecao.PIC_HEIGHT).append(" integer, ");
		sb.append(T_Jiecao.REPOSTS_COUNT).append(" integer, ");
		sb.append(T_Jiecao.COMMENTS_COUNT).append(" integer, ");
		sb.append(T_Jiecao.TYPE).append(" integer, ");
		sb.append(T_Jiecao.AD_TITLE).append(" text, ");
		sb.append(T_Jiecao.AD_URL).append(" text, ");
		sb.append(T_Jiecao.AD_BTN).append("  text ");
		sb.append(")");
		db.execSQL(sb.toString());

		StringBuilder sbCollect = new StringBuilder();
		sbCollect.append("create table ").append(Tables.T_COLLECT);
		sbCollect.append(" (");
		// The column list matches t_jiecao one for one. This lets JiecaoInfoDBManager use a single
		// ContentValues mapping and a single cursor reader for both tables.
		sbCollect.append(T_Collect.ID).append(" integer primary key autoincrement, ");
		sbCollect.append(T_Collect.JC_ID).append(" text, ");
		sbCollect.append(T_Collect.WUID).append(" text, ");
		sbCollect.append(T_Collect.NICK).append(" text, ");
		sbCollect.append(T_Collect.TIME).append(" integer, ");
		sbCollect.append(T_Collect.CONTENT).append(" text, ");
		sbCollect.append(T_Collect.PIC_URL).append(" text, ");
		sbCollect.append(T_Collect.GIF_FLAG).append(" integer, ");
		sbCollect.append(T_Collect.GIF_COVER).append(" text, ");
		sbCollect.append(T_Collect.TMPL).append(" text, ");
		sbCollect.append(T_Collect.PIC_WIDTH).append(" integer, ");
		sbCollect.append(T_Collect.PIC_HEIGHT).append(" integer, ");
		sbCollect.append(T_Collect.REPOSTS_COUNT).append(" integer, ");
		sbCollect.append(T_Collect.COMMENTS_COUNT).append(" integer, ");
		sbCollect.append(T_Collect.TYPE).append(" integer, ");
		sbCollect.append(T_Collect.AD_TITLE).append(" text, ");
		sbCollect.append(T_Collect.AD_URL).append(" text, ");
		sbCollect.append(T_Collect.AD_BTN).append("  text ");
		sbCollect.append(")");
		db.execSQL(sbCollect.toString());

		StringBuilder sbFriends = new StringBuilder();
		sbFriends.append("create table ").append(Tables.T_FriendsList);
		sbFriends.append(" (");
		sbFriends.append(T_FriendsList.ID).append(" integer primary key autoincrement, ");
		// wuid has integer type in this table but text type in the two article tables.
		sbFriends.append(T_FriendsList.WUID).append(" integer, ");
		sbFriends.append(T_FriendsList.NICK).append(" text, ");
		sbFriends.append(T_FriendsList.AVATOR).append(" text ");
		sbFriends.append(")");
		db.execSQL(sbFriends.toString());

		LogUtil.i(TAG, "Database created");
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.i(TAG, "Database updated");
	}

	// 表名
	public interface Tables {
		/**
		 * Table names used both in the CREATE statements and in every manager query.
		 */
		String T_JIECAO = "t_jiecao";
		String T_COLLECT = "t_collect";
		String T_FriendsList = "t_friendslist";
	}

	/**
	 * 文章表
	 */
	public interface T_Jiecao {
		String ID = "_id";// 本地Id
		String JC_ID = "jcid";	//文章ID
		String WUID = "wuid";	//用户ID
		String NICK = "nick";	//用户昵称
		String TIME = "time";	//时间
		String CONTENT = "content";	//内容
		String PIC_URL = "pic_url";	//图片链接
		String GIF_FLAG = "gif_flag";	//是否动画
		String GIF_COVER = "gif_cover";	//动画封面
		String TMPL = "tmpl";	//模板类型
		String PIC_WIDTH = "pic_width";	//图片宽度
		String PIC_HEIGHT = "pic_height";	//图片高度
		String REPOSTS_COUNT = "reposts_count";	//转发人数
		String COMMENTS_COUNT = "comments_count";	//评论人数
		String TYPE = "type";	//文章类型
		String AD_TITLE = "ad_title";	//广告标题
		String AD_URL = "ad_url";	//广告页面地址
		String AD_BTN = "ad_btn";	//广告页面底部按钮
	}

	/**
	 * 收藏表，字段与文章表相同
	 */
	public interface T_Collect {
		/**
		 * These names are identical to T_Jiecao's, and JiecaoInfoDBManager uses them for both
		 * tables.
		 */
		String ID = "_id";// 本地Id
		String JC_ID = "jcid";	//文章ID
		String WUID = "wuid";	//用户ID
		String NICK = "nick";	//用户昵称
		String TIME = "time";	//时间
		String CONTENT = "content";	//内容
		String PIC_URL = "pic_url";	//图片链接
		String GIF_FLAG = "gif_flag";	//是否动画
		String GIF_COVER = "gif_cover";	//动画封面
		String TMPL = "tmpl";	//模板类型
		String PIC_WIDTH = "pic_width";	//图片宽度
		String PIC_HEIGHT = "pic_height";	//图片高度
		String REPOSTS_COUNT = "reposts_count";	//转发人数
		String COMMENTS_COUNT = "comments_count";	//评论人数
		String TYPE = "type";	//文章类型
		String AD_TITLE = "ad_title";	//广告标题
		String AD_URL = "ad_url";	//广告页面地址
		String AD_BTN = "ad_btn";	//广告页面底部按钮
	}

	/**
	 * 好友表
	 */
	public interface T_FriendsList {
		String ID = "_id";// 本地Id
		String WUID = "wuid";	//用户ID
		String NICK = "nick";	//用户昵称
		String AVATOR = "avator";	//用户头像
	}

}
