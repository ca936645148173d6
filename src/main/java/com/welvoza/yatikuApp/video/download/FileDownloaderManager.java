/*
 * Tracks live downloads in static, thread-safe collections keyed by item id and runs them through
 * the FileDownloader library. startDownLoadTask builds and starts a task, then records the
 * downloader, its listener and the id. pause stops the task through that listener, and removeTask
 * forgets all three entries. executeAble caps entries in VIDEO_DOWNLOADER at MAX_DOWNLOAD, so a
 * paused task still counts until removeTask is called. Each task gets its own listener, which
 * forwards library events to a FileDownLoaderCallBack together with the item id.
 */
package com.welvoza.yatikuApp.video.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloaderManager {

	public volatile static FileDownloaderManager instance;

	private final static int MAX_DOWNLOAD = 3;

	private static final Map<String, FileDownloadListener> LISTENER_MAP  = new ConcurrentHashMap<>();

	/**
	 * Every value is the same FileDownloader.getImpl() object, so what matters is the key set,
	 * which executeAble and existTask read.
	 */
	private static final Map<String, FileDownloader> VIDEO_DOWNLOADER  = new ConcurrentHashMap<>();

	private static final List<String> TASK_LIST = new Vector<>();

	/**
	 * An id is added on every pause, and nothing in this class removes ids from it.
	 */
	public static final List<String> PAUSE_LIST  = new Vector<>();

	private FileDownloaderManager(){}

	public static FileDownloaderManager getInstance() {
		synchronized (FileDownloaderManager.class) {
			if (null == instance) {
				synchronized (FileDownloaderManager.class) {
					if (null == instance) {
						instance = new FileDownloaderManager();
					}
				}
			}
			return instance;
		}
	}

	/**
	 * 是否允许继续执行下载任务
	 */
	public static boolean executeAble() {
		return VIDEO_DOWNLOADER.size() < MAX_DOWNLOAD;
	}

	/**
	 * 是否存在下载任务
	 */
	public static boolean existTask(String id) {
		return VIDEO_DOWNLOADER.containsKey(id) || TASK_LIST.contains(id);
	}

	/**
	 * 移除任务
	 */
	public static void removeTask(String id) {
		// List.remove(Object) drops only one occurrence, so an id started twice stays in TASK_LIST
		// once.
		VIDEO_DOWNLOADER.remove(id);
		LISTENER_MAP.remove(id);
		TASK_LIST.remove(id);
	}

	/**
	 * 开始任务
	 * @param download 下载信息
	 * @param callBack 回调
	 */
	public static void startDownLoadTask(DownLoadBean download, FileDownLoaderCallBack callBack) {
		// No limit or duplicate check is made here; executeAble and existTask are separate calls.
		// Starting the same id again overwrites both maps but appends a second TASK_LIST entry.
		FileDownloadListener fileDownloadListener = fileDownloadListener(callBack, download.getId());
		FileDownloader downloader = FileDownloader.getImpl();
		downloader.create(download.getUrl())
				.setPath(download.getSavePath() + File.separator + download.getFilename())
				.setWifiRequired(true)
				.setAutoRetryTimes(3)
				.setListener(fileDownloadListener)
				.start();

		VIDEO_DOWNLOADER.put(download.getId(), downloader);
		LISTENER_MAP.put(download.getId(), fileDownloadListener);
		TASK_LIST.add(download.getId());
	}

	public static void pause(String id) {
		PAUSE_LIST.add(id);
		FileDownloader downloader = VIDEO_DOWNLOADER.get(id);
		if (downloader != null) {
			// FileDownloader.pause with a listener pauses the tasks bound to it. Each start
			// creates a fresh listener, so only this id's task is paused. Its map entries stay in
			// place.
			downloader.pause(LISTENER_MAP.get(id));
		}
	}

	/**
	 * Pauses every task in the library but leaves the maps unchanged, so executeAble still counts
	 * them.
	 */
	public void pauseAll() {
		FileDownloader.getImpl().pauseAll();
	}

	/**
	 * flagId is captured so that one callback can tell which item an event belongs to. With a null
	 * callback, events are dropped.
	 */
	private static FileDownloadListener fileDownloadListener(final FileDownLoaderCallBack callBack, final String flagId) {
		return new FileDownloadListener() {
			@Override
			protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				if (callBack != null) {
					callBack.pending(task, soFarBytes, totalBytes, flagId);
				}
			}

			@Override
			protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				if (callBack != null) {
					callBack.progress(task, soFarBytes, totalBytes, flagId);
				}
			}

			@Override
			protected void completed(BaseDownloadTask task) {
				if (callBack != null) {
					callBack.completed(task, flagId);
				}
			}

			@Override
			protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				if (callBack != null) {
					callBack.pause(task, soFarBytes, totalBytes, flagId);
				}
			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e) {
				if (callBack != null) {
					callBack.error(task, e, flagId);
				}
			}

			@Override
			protected void warn(BaseDownloadTask task) {
				if (callBack != null) {
					callBack.warn(task, flagId);
				}
			}
		};
	}

	public interface FileDownLoaderCallBack {
		/**
		 * 已监测到URL待下载，且没有立即开始下载
		 * 能够获得 sofarBytes 的话，则 sofarBytes 大于0 ； 否则 sofarBytes 等于0
		 */
		void pending(BaseDownloadTask task, int sofarBytes, int totalBytes, String flagId);
		/**
		 * 前进进度
		 */
		void progress(BaseDownloadTask task, int sofarBytes, int totalBytes, String flagId);
		/**
		 * 完成整个下载过程
		 */
		void completed(BaseDownloadTask task, String flagId);
		/**
		 * 暂停下载
		 * @param sofarBytes 暂停时已经已经完成的此次任务的数据量
		 * @param totalBytes 此次任务的全部数据量
		 */
		void pause(BaseDownloadTask task, int sofarBytes, int totalBytes, String flagId);
		/**
		 * 遇到错误
		 */
		void error(BaseDownloadTask task, Throwable e, String flagId);

		/**
		 * 存在相同url和目录路径的任务已经在队列中，这时开始任务需要
		 * 1. 2个任务使用同一个url 2个任务使用的目录路径一致，且没有自定义的文件名（即由filedownloader自动生成的文件名）
		 * 采用这两种方式，会导致不同的任务使用同一个文件进行断点续传，则最后下到本地的文件将不是你所预期的。
		 */
		void warn(BaseDownloadTask task, String flagId);
	}
}
