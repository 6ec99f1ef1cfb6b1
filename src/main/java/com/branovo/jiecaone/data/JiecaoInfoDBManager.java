/*
 * Stores articles in two tables of the shared database. t_jiecao holds a list that setAllJiecao
 * replaces as a whole and updateJiecaoInfoNum patches. t_collect holds saved articles: addCollect
 * adds one row at a time and deleteCollectByJcId removes them. Both tables have the same columns,
 * so createContentValues and getJiecaoInfoByCursor serve both. Each database method locks the
 * JCDBOpenHelper singleton, the same monitor FriendsListDBManager uses, then opens the database,
 * works and closes it before the lock is released. Failures inside the queries and updates are
 * caught and turned into a default result such as false, -1 or an empty list.
 */
package com.branovo.jiecaone.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovo.jiecaone.data.JCDBOpenHelper.T_Collect;
import com.branovo.jiecaone.data.JCDBOpenHelper.T_Jiecao;
import com.branovo.jiecaone.data.JCDBOpenHelper.Tables;
import com.branovo.jiecaone.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class JiecaoInfoDBManager {
	private static final String TAG="AppDownloadInfoDBManager";
	private static JiecaoInfoDBManager instance;

	private JCDBOpenHelper openHelper;

	/**
	 * Creates the one instance on the first call. Synchronized, so racing first calls still create
	 * only one.
	 */
	public synchronized static JiecaoInfoDBManager getInstance(Context context) {
		if (null == instance) {
			instance = new JiecaoInfoDBManager(context.getApplicationContext());
		}
		return instance;
	}

	private JiecaoInfoDBManager(Context context) {
		openHelper = JCDBOpenHelper.getInstance(context);
	}

	/**
	 * Empties t_jiecao only and leaves saved articles in t_collect. If the delete throws, the
	 * transaction ends unmarked and nothing is removed.
	 */
	public void detleAllJiecaoInfo() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(Tables.T_JIECAO, null, null);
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
	 * Returns true only when at least one t_collect row with this jcid was deleted. An unknown
	 * jcid gives false, and so does a failed delete. The return inside the catch still runs the
	 * finally block, so the transaction ends without commit and the database closes.
	 */
	public boolean deleteCollectByJcId(String jcId) {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			int count = -1;
			String where = T_Collect.JC_ID + "=?";
			String[] whereArg = { jcId };
			db.beginTransaction();
			try {
				count = db.delete(Tables.T_COLLECT, where,whereArg);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.fillInStackTrace();
				return false;
			} finally {
				db.endTransaction();
				if (null != db) {
					db.close();
				}
			}
			return count>0?true:false;
		}
	}
	/**
	 * Counts the t_collect rows with this jcid, and any count of 1 or more means true. The early
	 * return still passes through finally, which closes the cursor and the database.
	 */
	public boolean isCollectExist(String jcid) {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			if (null != db) {
				String where = T_Collect.JC_ID + "=?";
				String[] whereArg = { jcid };
				try {
					cursor = db.query(Tables.T_COLLECT,
							new String[] { "COUNT(*)" }, where, whereArg, null, null, null);
					if (null != cursor && cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						if (count >= 1) {
							return true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
			return false;
		}
	}
	/**
	 * Returns saved articles newest first. _id is autoincrement, so descending _id order puts the
	 * latest addCollect first. For example, ids 1, 2 and 3 come back as 3, 2, 1.
	 */
	public ArrayList<JiecaoInfo> getAllCollect() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<JiecaoInfo> jiecaoList = new ArrayList<JiecaoInfo>();
			try {
				cursor = db.query(Tables.T_COLLECT, null, null, null,
						null, null, T_Collect.ID + " desc");
				if (cursor != null && cursor.moveToFirst()) {
					do {
						JiecaoInfo item=getJiecaoInfoByCursor(cursor);
						jiecaoList.add(item);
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
			return jiecaoList;
		}
	}

	/**
	 * There is no order clause, so rows come back in whatever order SQLite yields them. An empty
	 * table or a failed query gives an empty list.
	 */
	public ArrayList<JiecaoInfo> getAllJiecaoInfo() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<JiecaoInfo> jiecaoList = new ArrayList<JiecaoInfo>();
			try {
				cursor = db.query(Tables.T_JIECAO, null, null, null,
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						JiecaoInfo item=getJiecaoInfoByCursor(cursor);
						jiecaoList.add(item);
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
			return jiecaoList;
		}
	}

	/**
	 * Returns the t_jiecao row count, or -1 if the query fails or yields no row. 0 is a real empty
	 * table.
	 */
	public int getJiecaoCount() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(Tables.T_JIECAO,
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
	/**
	 * Same contract as getJiecaoCount, applied to t_collect.
	 */
	public int getCollectCount() {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(Tables.T_COLLECT,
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
	/**
	 * Inserts without a transaction and without checking for an existing jcid. A second call for
	 * the same article adds a second row, and deleteCollectByJcId later removes both together.
	 */
	public boolean addCollect(JiecaoInfo jiecaoInfo) {
		boolean success=false;
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			if (null != db) {
				try {
					success=insertSingleDataToCollectDb(db, jiecaoInfo);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
			return success;
		}
	}
	public void setAllJiecao(JsonDataListTemplate<JiecaoInfo> jiecaoData) {
		synchronized (openHelper) {
			// Null data, a null list or a total count of 0 returns before any change, so the
			// existing t_jiecao rows stay.
			if (jiecaoData == null || jiecaoData.getDataList() == null
					|| jiecaoData.getTotleCount() == 0) {
				return;
			}
			List<JiecaoInfo> jiecaoInfos = jiecaoData.getDataList();
			SQLiteDatabase db = openHelper.getWritableDatabase();
			if (null != db) {
				// The delete and all inserts run in one transaction, so they are committed
				// together. It is ended whatever happens inside it.
				db.beginTransaction();
				try {
					db.delete(Tables.T_JIECAO, null, null);
					for (JiecaoInfo jiecaoInfo : jiecaoInfos) {
						// insertSingleDataToJiecaoDb catches each row's failure, so the other rows
						// still commit with the delete.
						insertSingleDataToJiecaoDb(db, jiecaoInfo);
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
	 * 将单条文章信息插入文章表
	 *
	 * @param db
	 * @param jiecaoInfo
	 */
	private void insertSingleDataToJiecaoDb(SQLiteDatabase db, JiecaoInfo jiecaoInfo) {
		try {
			ContentValues values = createContentValues(jiecaoInfo);
			db.insert(Tables.T_JIECAO, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on error. A result of 0 or more
	 * therefore counts as stored.
	 */
	private boolean insertSingleDataToCollectDb(SQLiteDatabase db, JiecaoInfo jiecaoInfo) {
		boolean success=false;
		try {
			ContentValues values = createContentValues(jiecaoInfo);
			if (db.insert(Tables.T_COLLECT, null, values)>=0) {
				success=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * The T_Collect names also fit t_jiecao because both tables share their column names. _id is
	 * omitted so that autoincrement supplies it.
	 */
	private ContentValues createContentValues(JiecaoInfo jiecaoInfo) {
		ContentValues values = new ContentValues();
		values.put(T_Collect.JC_ID, jiecaoInfo.getJcid());
		values.put(T_Collect.WUID, jiecaoInfo.getWuid());
		values.put(T_Collect.NICK, jiecaoInfo.getNick());
		values.put(T_Collect.TIME, jiecaoInfo.getTime());
		values.put(T_Collect.CONTENT, jiecaoInfo.getContent());
		values.put(T_Collect.PIC_URL, jiecaoInfo.getPic_url());
		values.put(T_Collect.GIF_FLAG, jiecaoInfo.getGif_flag());
		values.put(T_Collect.GIF_COVER, jiecaoInfo.getGif_cover());
		values.put(T_Collect.TMPL, jiecaoInfo.getTmpl());
		values.put(T_Collect.PIC_WIDTH, jiecaoInfo.getPic_width());
		values.put(T_Collect.PIC_HEIGHT, jiecaoInfo.getPic_height());
		values.put(T_Collect.REPOSTS_COUNT, jiecaoInfo.getReposts_count());
		values.put(T_Collect.COMMENTS_COUNT, jiecaoInfo.getComments_count());
		values.put(T_Collect.TYPE, jiecaoInfo.getType());
		values.put(T_Collect.AD_TITLE, jiecaoInfo.getAd_title());
		values.put(T_Collect.AD_URL, jiecaoInfo.getAd_url());
		values.put(T_Collect.AD_BTN, jiecaoInfo.getAd_btn());
		return values;
	}
	/**
	 * 根据Cursor获得JiecaoInfo对象
	 *
	 * @param cursor
	 * @return
	 */
	private JiecaoInfo getJiecaoInfoByCursor(Cursor cursor) {
		// Columns are looked up by name with getColumnIndex. This works on cursors from either
		// table whatever the column order, as long as all columns were selected (the callers pass
		// a null projection).
		JiecaoInfo jiecaoInfo = new JiecaoInfo();
		jiecaoInfo.setJcid(cursor.getString(cursor.getColumnIndex(T_Collect.JC_ID)));
		jiecaoInfo.setWuid(cursor.getString(cursor.getColumnIndex(T_Collect.WUID)));
		jiecaoInfo.setNick(cursor.getString(cursor.getColumnIndex(T_Collect.NICK)));
		jiecaoInfo.setTime(cursor.getInt(cursor.getColumnIndex(T_Collect.TIME)));
		jiecaoInfo.setContent(cursor.getString(cursor.getColumnIndex(T_Collect.CONTENT)));
		jiecaoInfo.setPic_url(cursor.getString(cursor.getColumnIndex(T_Collect.PIC_URL)));
		jiecaoInfo.setGif_flag(cursor.getInt(cursor.getColumnIndex(T_Collect.GIF_FLAG)));
		jiecaoInfo.setGif_cover(cursor.getString(cursor.getColumnIndex(T_Collect.GIF_COVER)));
		jiecaoInfo.setTmpl(cursor.getString(cursor.getColumnIndex(T_Collect.TMPL)));
		jiecaoInfo.setPic_width(cursor.getInt(cursor.getColumnIndex(T_Collect.PIC_WIDTH)));
		jiecaoInfo.setPic_height(cursor.getInt(cursor.getColumnIndex(T_Collect.PIC_HEIGHT)));
		jiecaoInfo.setReposts_count(cursor.getInt(cursor.getColumnIndex(T_Collect.REPOSTS_COUNT)));
		jiecaoInfo.setComments_count(cursor.getInt(cursor.getColumnIndex(T_Collect.COMMENTS_COUNT)));
		jiecaoInfo.setType(cursor.getInt(cursor.getColumnIndex(T_Collect.TYPE)));
		jiecaoInfo.setAd_title(cursor.getString(cursor.getColumnIndex(T_Collect.AD_TITLE)));
		jiecaoInfo.setAd_url(cursor.getString(cursor.getColumnIndex(T_Collect.AD_URL)));
		jiecaoInfo.setAd_btn(cursor.getString(cursor.getColumnIndex(T_Collect.AD_BTN)));
		return jiecaoInfo;
	}
	/**
	 * Changes only reposts_count and comments_count on the t_jiecao rows whose jcid matches. Other
	 * columns and t_collect keep their values. If no row matches, update changes nothing and adds
	 * no row.
	 */
	public void updateJiecaoInfoNum(JiecaoInfo jiecaoInfo) {
		synchronized (openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			if (null != db) {
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put(T_Jiecao.REPOSTS_COUNT,jiecaoInfo.getReposts_count());
					values.put(T_Jiecao.COMMENTS_COUNT,jiecaoInfo.getComments_count());
					db.update(Tables.T_JIECAO, values, T_Jiecao.JC_ID + "=?",
							new String[] { jiecaoInfo.getJcid() });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
					if (null != db) {
						db.close();
					}
				}
			}
		}
	}
}
