/*
 * Keeps a local copy of a friends list in the t_friendslist table of the shared SQLite database.
 * setAllFriendsInfo replaces every row in one transaction, getAllFriendsInfo and getCount read the
 * table back, and the two delete methods remove either all rows or the rows of one user id. Each
 * database method locks the JCDBOpenHelper singleton, which JiecaoInfoDBManager also locks, so
 * calls from both managers run one at a time. Each one opens the database, does its work and
 * closes it before the lock is released. createContentValues writes the same three columns that
 * getFriendsInfoByCursor reads.
 */
package com.branovo.jiecaone.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovo.jiecaone.data.JCDBOpenHelper.T_FriendsList;
import com.branovo.jiecaone.data.JCDBOpenHelper.Tables;
import com.branovo.jiecaone.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendsListDBManager {
	private static final String TAG="FriendsListDBManager";
	private static FriendsListDBManager instance;

	private JCDBOpenHelper openHelper;

	/**
	 * Creates the single instance on first use. The method is synchronized, so two threads making
	 * the first call at once cannot build two managers. Only the application context is handed to
	 * the helper, not the caller's context.
	 */
	public synchronized static FriendsListDBManager getInstance(Context context) {
		if (null == instance) {
			instance = new FriendsListDBManager(context.getApplicationContext());
		}
		return instance;
	}

	private FriendsListDBManager(Context context) {
		openHelper = JCDBOpenHelper.getInstance(context);
	}

	/**
	 * Removes every row of the friends table, because a null where clause means no filter. If the
	 * delete throws, the error is logged and the transaction ends without being marked successful,
	 * so the rows stay.
	 */
	public void detleAllFriendsInfo() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(Tables.T_FriendsList, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.w(e);
			} finally {
				db.endTransaction();
				if (null != db) {
					db.close();
				}
			}
		}
	}
	/**
	 * Deletes the rows whose wuid equals id. The column has integer affinity, so SQLite compares a
	 * numeric string such as "42" equal to a stored 42.
	 */
	public void deleteFriendByUid(String id) {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			String where = T_FriendsList.WUID + "=?";
			String[] whereArg = { id };
			db.beginTransaction();
			try {
				db.delete(JCDBOpenHelper.Tables.T_FriendsList, where,whereArg);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.fillInStackTrace();
			} finally {
				db.endTransaction();
				if (null != db) {
					db.close();
				}
			}
		}
	}
	/**
	 * Returns every row as a FriendsInfo. An empty table or a failed query gives an empty list,
	 * not null.
	 */
	public ArrayList<FriendsInfo> getAllFriendsInfo() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<FriendsInfo> friendsList = new ArrayList<FriendsInfo>();
			try {
				cursor = db.query(Tables.T_FriendsList, null, null, null,
						null, null, null);
				// moveToFirst is false on an empty cursor, so the do-while body never runs on an
				// empty row.
				if (cursor != null && cursor.moveToFirst()) {
					do {
						FriendsInfo item=getFriendsInfoByCursor(cursor);
						friendsList.add(item);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.fillInStackTrace();
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (null != db) {
					db.close();
				}
			}
			return friendsList;
		}
	}
	/**
	 * Reads the single COUNT(*) row. 0 means the table is empty, while -1 means the query failed
	 * or gave no row.
	 */
	public int getCount() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(Tables.T_FriendsList,
						new String[] { "COUNT(*)" }, null, null, null, null,
						null);
				if (null != cursor && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} catch (Exception e) {
				e.fillInStackTrace();
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (null != db) {
					db.close();
				}
			}
			return -1;
		}
	}
	public void setAllFriendsInfo(JsonDataListTemplate<FriendsInfo> friendsData) {
		synchronized (openHelper) {
			// Null data, a null list or a total count of 0 returns before the database is opened,
			// leaving the old rows in place. For example, a template reporting a total of 0 while
			// holding three items changes nothing.
			if (friendsData == null || friendsData.getDataList() == null
					|| friendsData.getTotleCount() == 0) {
				return;
			}
			List<FriendsInfo> friendsInfos = friendsData.getDataList();
			SQLiteDatabase db = openHelper.getWritableDatabase();
			if (null != db) {
				// The delete and all inserts run in one transaction, so they are committed
				// together. It is ended whatever happens inside it.
				db.beginTransaction();
				try {
					db.delete(Tables.T_FriendsList, null, null);
					for (FriendsInfo friendsInfo : friendsInfos) {
						// insertSingleDataToFriendsDb catches its own failures, so a row that
						// fails is skipped and the rest still commit.
						insertSingleDataToFriendsDb(db, friendsInfo);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.w(e);
				} finally {
					db.endTransaction();
					if (null != db) {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * 将单条好友信息插入数据库
	 *
	 * @param db
	 * @param friendsInfo
	 */
	private void insertSingleDataToFriendsDb(SQLiteDatabase db,FriendsInfo friendsInfo) {
		try {
			ContentValues values = createContentValues(friendsInfo);
			db.insert(Tables.T_FriendsList, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * _id is left out so that autoincrement assigns it.
	 */
	private ContentValues createContentValues(FriendsInfo item) {
		ContentValues values = new ContentValues();
		values.put(T_FriendsList.WUID, item.getUid());
		values.put(T_FriendsList.NICK, item.getNick());
		values.put(T_FriendsList.AVATOR, item.getAvator());
		return values;
	}
	/**
	 * 根据Cursor获得FriendsInfo对象
	 *
	 * @param cursor
	 * @return
	 */
	private FriendsInfo getFriendsInfoByCursor(Cursor cursor) {
		FriendsInfo item = new FriendsInfo();
		// Columns are found by name, so their position in the table does not matter. getLong
		// matches the integer wuid column.
		item.setUid(cursor.getLong(cursor.getColumnIndex(T_FriendsList.WUID)));
		item.setNick(cursor.getString(cursor.getColumnIndex(T_FriendsList.NICK)));
		item.setAvator(cursor.getString(cursor.getColumnIndex(T_FriendsList.AVATOR)));
		return item;
	}
}
