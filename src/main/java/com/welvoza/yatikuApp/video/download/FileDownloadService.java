/*
 * Keeps the filedownlog SQLite table in step with files on disk and with FileDownloaderManager's
 * live tasks, one row per item with its URL, pid, lesson id, sizes, state and save location. Rows
 * are added with save and moved forward by the update methods as a download runs. They are read
 * back as DownLoadBean objects through query, or as grouped per-lesson totals through the generic
 * query. Deleting an item pauses and unregisters its task, removes the file and then removes the
 * row. Keys for finished videos live in LessonDownInfoDao: encryptionVideo stores one and
 * getVideoPath uses it and then removes it.
 */
package com.welvoza.yatikuApp.video.download;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvoza.yatikuApp.dao.LessonDownInfoDao;
import com.welvoza.yatikuApp.model.DownloadLesson;
import com.welvoza.yatikuApp.util.DBOpenHelper;
import com.welvoza.yatikuApp.util.FileEncryptAndDecrypt;
import com.welvoza.yatikuApp.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadService {

	private static final String TAG = "file-download";

	/**
	 * Every method opens the database through this helper and asks for the writable database,
	 * reads included.
	 */
	private final DBOpenHelper openHelper;

	private final LessonDownInfoDao lessonDownInfoDao;

	private final Context context;

	public FileDownloadService(Context context) {
		this.openHelper = new DBOpenHelper(context);
		this.lessonDownInfoDao = new LessonDownInfoDao(context);
		this.context = context;
	}

	/**
	 * 删除多个课时
	 */
	public void delete(String lessonId) {
		try {
			// Rows are matched on lessonid. Each matched row is then removed through deleteByPId,
			// which also pauses and unregisters the task.
			List<DownLoadBean> list = query("select * from filedownlog where lessonid=? ", lessonId);
			for (DownLoadBean downLoad : list) {
				String path = downLoad.getSavePath() + downLoad.getFilename();
				File file = new File(path);
				if (file.exists()) {
					// If the file cannot be deleted, the row and its task stay as they are and
					// only an error is logged.
					if (file.delete()) {
						deleteByPId(downLoad.getId());
					} else {
						Log.e(TAG, "删除失败:" + path);
					}
				} else {
					deleteByPId(downLoad.getId());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One result per lessonId, and the column aliases become the DownloadLesson properties.
	 * Example: a lesson has rows with pids a, b and c, filesizes 100, 200 and 300, downlengths
	 * 100, 50 and 0, and downtype 2 only on a. Its result is lessonCount 3, size 600,
	 * downloadedSize 150 and downloadedLessonCount 1.
	 */
	public List<DownloadLesson> getLessonList() {
		return query("select lessonId , count(distinct pid) as 'lessonCount',  " +
					" (select sum(filesize) from filedownlog where lessonId = fl.lessonId ) as 'size',  " +
					" (select sum(downlength) from filedownlog where lessonId = fl.lessonId ) as 'downloadedSize',  " +
					" (select count(distinct pid) from filedownlog where lessonId = fl.lessonId and downtype = 2 ) as 'downloadedLessonCount'   " +
					" from filedownlog fl group by lessonId ",
				DownloadLesson.class);
	}

	/**
	 * Matches on pid, so every row sharing this item id is changed, and numbers are bound as
	 * strings. A SQLException is printed and dropped, so the caller gets no sign that nothing was
	 * written.
	 */
	public void updateByItemId(String itemId, int size, int downType, int downLength) {
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			String sql = "update filedownlog set filesize = ? , downtype = ? ,  downlength = ?  where pid = ? ";
			Object[] bindArgs = { String.valueOf(size), String.valueOf(downType), String.valueOf(downLength), itemId };
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the four-argument form, but filesize is left untouched.
	 */
	public void updateByItemId(String itemId, int downType, int downLength) {
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			String sql = "update filedownlog set  downtype = ? ,  downlength = ?  where pid = ? ";
			Object[] bindArgs = { String.valueOf(downType), String.valueOf(downLength), itemId };
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存记录
	 */
	public void save(String downLink, String id, String title,  String savePath, String fileName, String lessonId) {
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			String sql = "insert into filedownlog(downpath,pid,filesize,title,savepath,filename,downtype,downlength,lessonid) values(?,?,?,?,?,?,?,?,?)";
			// A new row starts at WAIT with downlength 0. filesize comes from
			// Util.getFileLength at insert time.
			Object[] bindArgs = { downLink, id, Util.getFileLength(downLink), title, savePath, fileName, DownLoadBean.WAIT, 0, lessonId };
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新记录长度
	 */
	public void updateFileLog(String urlStr, int downLength, int fileSize) {
		// Keyed by downpath, so every row with this URL gets the same lengths. This line sits
		// outside the try, so a failure to open the database reaches the caller.
		SQLiteDatabase database = openHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			String sql = "update filedownlog set downlength = ?,filesize = ? where downpath = ?";
			Object[] bindArgs = { downLength, fileSize, urlStr };
			database.execSQL(sql, bindArgs);
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Commits only if setTransactionSuccessful was reached; after a caught SQLException
			// the update is rolled back.
			database.endTransaction();
		}
	}

	/**
	 * 根据pid删除下载文件及记录
	 */
	public void deleteByPId(String pid) {
		// Each task is stopped and unregistered before its file is touched. If the file exists but
		// cannot be deleted, the task is already gone but the row stays and still points at that
		// file.
		try {
			List<DownLoadBean> list = query("select * from filedownlog where pid=? ", pid);
			for (DownLoadBean downLoad : list) {
				FileDownloaderManager.pause(downLoad.getId());
				FileDownloaderManager.removeTask(downLoad.getId());
				String path = downLoad.getSavePath() + File.separator + downLoad.getFilename();
				File file = new File(path);
				if (file.exists()) {
					if (file.delete()) {
						deleteLogById(downLoad.getTid());
					} else {
						Log.e(TAG, "删除失败:" + path);
					}
				} else {
					deleteLogById(downLoad.getTid());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据记录id删除下载文件及记录
	 */
	public boolean deleteById(int id) {
		// Returns true only when the row is removed. It returns false when no row has this id,
		// when the file cannot be deleted, or when a SQLException is caught.
		try {
			DownLoadBean downLoad = getDownloadByTid(id);
			// No such row: nothing is deleted.
			if (downLoad == null) {
				return false;
			}
			// Pause before removeTask, as in deleteByPId, so the task stops and no longer counts
			// toward FileDownloaderManager's limit.
			FileDownloaderManager.pause(downLoad.getId());
			FileDownloaderManager.removeTask(downLoad.getId());
			String path = downLoad.getSavePath() + File.separator + downLoad.getFilename();
			String path_temp = downLoad.getSavePath() + File.separator + downLoad.getFilename() + ".temp";
			File file = new File(path);
			File file_temp = new File(path_temp);
			if (file.exists()) {
				if (file.delete()) {
					// deleteOnExit only schedules the partial .temp file for removal when the VM
					// exits, so it is not deleted now. When the main file is absent, the .temp
					// file is not touched at all.
					file_temp.deleteOnExit();
					deleteLogById(downLoad.getTid());
					return true;
				} else {
					Log.e(TAG, "删除失败:" + path);
					return false;
				}
			} else {
				deleteLogById(downLoad.getTid());
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "删除失败:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Not guarded: a SQLException goes up to deleteByPId or deleteById, and both catch it.
	 */
	private void deleteLogById(int id) {
		SQLiteDatabase database = openHelper.getWritableDatabase();
		database.execSQL("delete from filedownlog where id=?", new Object[] { id });
	}

	public void updateDownLoadType(String pid, String downType) {
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			database.execSQL("update filedownlog set downtype = ? where pid=?", new Object[] { downType, pid });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<DownLoadBean> getLessonList(String lessonId) {
		return query("SELECT * FROM filedownlog WHERE lessonid = ?", lessonId);
	}

	public List<DownLoadBean> getLessonItemByType(String lessonId, String downType) {
		return query("SELECT * FROM filedownlog WHERE lessonid = ? and downtype = ? " , lessonId , downType);
	}

	public List<DownLoadBean> getDownloadingItemList(String lessonId) {
		// Everything not DOWNLOADED, the value getDownList and getVideoPath treat as downloaded.
		return query("SELECT * FROM filedownlog WHERE lessonid = ? and downtype != ? ", lessonId, String.valueOf(DownLoadBean.DOWNLOADED));
	}

	public List<DownLoadBean> getAllDownload() {
		return query("SELECT * FROM filedownlog ");
	}

	/**
	 * Returns the first row for this pid, or null when there is none; any further rows are
	 * ignored.
	 */
	public DownLoadBean getDownloadById(String pid){
		List<DownLoadBean>list = query("SELECT * FROM filedownlog WHERE pid = ?",pid);
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	public DownLoadBean getDownloadByTid(int tid){
		List<DownLoadBean>list = query("SELECT * FROM filedownlog WHERE id = ?",String.valueOf(tid));
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Maps each row to a DownLoadBean by column name, so the SQL must return pid, downpath,
	 * downtype, filesize, downlength, id, title, savepath and filename. Any exception stops the
	 * loop, and the rows gathered so far are returned. The result is never null but may be partial
	 * or empty, and the cursor is closed in every case.
	 */
	public List<DownLoadBean> query(String sql, String... selectionArgs) {
		List<DownLoadBean> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			cursor = database.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DownLoadBean downLoad = new DownLoadBean();
					downLoad.setId(cursor.getString(cursor.getColumnIndex("pid")));
					downLoad.setUrl(cursor.getString(cursor.getColumnIndex("downpath")));
					downLoad.setDownType(cursor.getInt(cursor.getColumnIndex("downtype")));
					downLoad.setMaxSize(cursor.getInt(cursor.getColumnIndex("filesize")));
					downLoad.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downlength")));
					downLoad.setTid(cursor.getInt(cursor.getColumnIndex("id")));
					downLoad.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					downLoad.setSavePath(cursor.getString(cursor.getColumnIndex("savepath")));
					downLoad.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
					list.add(downLoad);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Turns each row into a JSONObject keyed by column name or alias, with every value read as a
	 * string. fastjson then binds the array to clazz, so aliases must match the target's property
	 * names. Errors are printed, and whatever rows were read are still converted.
	 */
	public <T> List<T> query(String sql, Class<T> clazz, String... selectionArgs) {
		JSONArray data = new JSONArray();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = openHelper.getWritableDatabase();
			cursor = database.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				// 记录集的数据集中处理 start
				while (cursor.moveToNext()) {
					JSONObject temp = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						temp.put(cursor.getColumnName(i), cursor.getString(i));
					}
					data.add(temp);
				}
				// 记录集的数据集中处理 end
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return JSONArray.parseArray(data.toJSONString(), clazz);
	}

	public List<DownLoadBean> getDownList() {
		return query("SELECT * FROM filedownlog WHERE downtype = ?", String.valueOf(DownLoadBean.DOWNLOADED));
	}

	/**
	 * Same filter as getDownloadingItemList, but across all lessons.
	 */
	public List<DownLoadBean> getWaitDownList() {
		return query("SELECT * FROM filedownlog WHERE downtype != ?", String.valueOf(DownLoadBean.DOWNLOADED));
	}

	/**
	 * 获取视频路径
	 * @param pid.
	 * @return path
	 */
	public String getVideoPath(String pid) {
		DownLoadBean downLoad = getDownloadById(pid);
		String path = null;
		// Returns null unless the row exists and is DOWNLOADED.
		if (downLoad != null && downLoad.getDownType() == DownLoadBean.DOWNLOADED){
			String key = lessonDownInfoDao.getVideoKey(downLoad.getFilename());
			path = downLoad.getSavePath() + File.separator + downLoad.getFilename();
			// A key of 20 characters or fewer counts as none: the file is not decoded and the path
			// is returned as it stands. After decoding, the key record for this filename is
			// deleted.
			if (key != null && key.length() > 20) {
				FileEncryptAndDecrypt.decode(path, key);
				lessonDownInfoDao.delete(downLoad.getFilename());
			}
		}
		return path;
	}

	/**
	 * 加密视频
	 */
	public String encryptionVideo(String pid) {
		// Encrypts only when no key is stored for this filename, so a repeat call does nothing. A
		// new key is saved under the title and filename, where getVideoPath later reads it.
		DownLoadBean downLoad = getDownloadById(pid);
		if (downLoad != null) {
			String key = lessonDownInfoDao.getVideoKey(downLoad.getFilename());
			if (key == null || key.isEmpty()) {
				String path = downLoad.getSavePath() + File.separator + downLoad.getFilename();
				key = FileEncryptAndDecrypt.encryption(path, 30);
				lessonDownInfoDao.setVideoKey(downLoad.getTitle(), downLoad.getFilename(), key);
			}
		}
		return null;
	}

	public void clearValidVideo() {
		List<DownLoadBean> all = getDownList();
		for (DownLoadBean downLoad : all) {
			File file = new File(downLoad.getSavePath() + File.separator + downLoad.getFilename());
			// A row marked downloaded whose file is gone is reset to size 0, WAIT and length 0,
			// so it no longer counts as downloaded.
			if (!file.exists()) {
				updateByItemId(downLoad.getId(), 0, DownLoadBean.WAIT, 0);
			}
		}
	}

	/**
	 * Exceptions while opening or closing are printed and ignored.
	 */
	public void closeDB() {
		try {
			openHelper.getWritableDatabase().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
