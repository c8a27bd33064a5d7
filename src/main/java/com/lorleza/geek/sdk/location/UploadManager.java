/*
 * Singleton that zips the log directory into the upload directory and posts the archive as a
 * multipart form to the log URL through OkHttp. Uploads start either from upload(), which forces
 * one and reports results through GeekManager, or from checkRefresh(). checkRefresh posts
 * RefreshTask once Config.uploadInterval has passed since a persisted timestamp, and RefreshTask
 * uploads silently when something is pending. The uploading flag keeps uploads from overlapping,
 * and lock serialises log writing, zipping, scanning and cleanup. After the server accepts a file,
 * files are renamed with an uploaded prefix, and cleanExpiredFiles deletes files older than
 * Config.fileKeepDays.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.thread.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadManager {

	/**
	 * Set before doUpload starts and cleared on each early return, each caught failure and at the
	 * end of both OkHttp callbacks; it stays true while the request is in flight.
	 */
	boolean uploading = false;

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private volatile static UploadManager instance = null;

	private UploadManager() {
	}

	public static UploadManager getInstance() {
		if (instance == null) {
			synchronized (UploadManager.class) {
				if (instance == null) {
					instance = new UploadManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Guards the log and upload directories while pending logs are written, files are zipped,
	 * pending files are scanned and expired files are deleted.
	 */
	private final Object lock = new Object();

	/**
	 * Zero means the value has not yet been loaded from Prefs; otherwise it is the wall-clock time
	 * of the last scheduled upload.
	 */
	long lastRefreshTime = 0;

	public boolean enabled = true;

	boolean retryPending = false;

	/**
	 * Date string of the last cleanup run; null forces cleanExpiredFiles to run on its next call.
	 */
	String lastCacheKey;

	/**
	 * Created lazily and reused for every scheduled upload; release clears it.
	 */
	private Runnable refreshTask = null;

	/**
	 * In test mode, the archive name starts with the current date instead of the device id, and
	 * files are not renamed after success.
	 */
	boolean testMode = false;

	/**
	 * Builds the archive name from device fields, flushes pending log text to disk, zips the log
	 * directory and enqueues the POST. Every synchronous failure clears uploading and reports
	 * 100001.
	 */
	private void doUpload(boolean force) {
		try {
			String carrier = testMode ? DeviceInfo.getCurrentDate() : DeviceInfo.getDeviceId();

			String mcc = DeviceInfo.getMcc();
			String store = SceneManager.getInstance().lastPoiId;
			String city = String.valueOf(DeviceInfo.currentCode());
			String ssid = DeviceInfo.getSsid();
			String mac = DeviceInfo.getMac();
			// Fields are joined by underscores and end in .zip; a null field such as an unset
			// lastPoiId appears as the text "null".
			String fileName = carrier + '_' + mcc + '_' + store + '_' + city
					+ '_' + ssid + '_' + mac + ".zip";
			File dir = DeviceInfo.getExternalDir(Constants.LOG_DIR);
			String sourcePath = null;
			if (dir != null)
				sourcePath = dir.getAbsolutePath();
			dir = DeviceInfo.getExternalDir(Constants.UPLOAD_DIR);
			String targetPath = null;
			if (dir != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(dir.getAbsolutePath());
				sb.append(File.separator);
				sb.append(fileName);
				targetPath = sb.toString();
			}

			AuxLog.logResourceFormatted(R.string.geek_sdk_log_966, sourcePath, targetPath);

			// Either external directory being unavailable ends the upload with code 100005.
			if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
				uploading = false;
				reportResult(force, 100005);
				return;
			}

			// Both logs' pending text is taken before the lock and written to the primary and
			// secondary log files inside it.
			String reportStr = SdkLog.drainPending();
			String reportStr2 = AuxLog.drainPending();

			try {
				synchronized (lock) {
					boolean toBeCollated = false;
					if (reportStr.length() > 0) {
						toBeCollated = true;
						DeviceInfo.writeLog(reportStr, Constants.PRIMARY_LOG_FILE);
					}
					if (reportStr2.length() > 0) {
						toBeCollated = true;
						DeviceInfo.writeLog(reportStr2, Constants.SECONDARY_LOG_FILE);
					}

					// 查看是否有待整理和上传的文件
					boolean hasPendingFiles = hasPendingFiles();

					// 若待整理文件为空且无待上传文件，不操作
					if ((!toBeCollated) && (!hasPendingFiles)) {
						// Code 100003 means there was no new log text and no file without the
						// uploaded prefix.
						reportResult(force, 100003);
						uploading = false;
						return;
					}

					// Zipping happens inside the lock after the writes, so the archive includes
					// the just-written logs and cleanup cannot delete files mid-zip.
					DeviceInfo.zipFile(sourcePath, targetPath);
				}

				try {
					// Takes the text after the last slash, so "/x/upload/a_b.zip" gives "a_b.zip"
					// as the form file name.
					String gzipAbsName = targetPath.substring(targetPath
							.lastIndexOf("/") + 1);

					MultipartBody multipartBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart(
									"f1",
									gzipAbsName,
									RequestBody
											.create(MediaType
													.parse(Constants.UPLOAD_MEDIA_TYPE),
													new File(
															targetPath)))
							.build();

					ApiUrls.getInstance();
					String reportUrl = ApiUrls.getLogUrl();
					// Forced uploads send to the log URL with "8888" replaced by "9999".
					if (force) {
						reportUrl = reportUrl.replace("8888", "9999");
					}

					AuxLog.logResourceFormatted(R.string.geek_sdk_log_967, reportUrl);

					Request request = new Request.Builder()
							.url(reportUrl)
							.addHeader(Constants.UPLOAD_HEADER_NAME,
									Constants.UPLOAD_HEADER_VALUE)
							.post(multipartBody).build();

					OkHttpClient.Builder builder = ClientManager.newClientBuilder();
					if (!"open".equals(Constants.RETRY_MODE))
						builder.retryOnConnectionFailure(false);
					builder.connectTimeout(10, TimeUnit.SECONDS);

					// enqueue returns at once; the result arrives on an OkHttp thread, which is
					// why uploading is cleared in the callbacks.
					ClientManager.getClient().newCall(request)
							.enqueue(new Callback() {

								@Override
								public void onFailure(Call call, IOException e) {
									ClientManager.shutdown();

									uploading = false;
									AuxLog.logResourceFormatted(R.string.geek_sdk_log_968,
											DeviceInfo.stackTraceToString(e));
									reportResult(force, 2);
								}

								@Override
								public void onResponse(Call call,
										final Response response) throws IOException {
									ClientManager.shutdown();
									onUploadResponse(UploadManager.this, response,
											force);
									uploading = false;
								}

							});

				} catch (Throwable e) {
					uploading = false;
					reportResult(force, 100001);
					CrashHandler.getInstance().reportException(e);
				}

			} catch (Throwable e) {
				uploading = false;
				reportResult(force, 100001);
				e.printStackTrace();
				CrashHandler.getInstance().reportException(e);
			}

		} catch (Throwable e) {
			uploading = false;
			reportResult(force, 100001);
			CrashHandler.getInstance().reportException(e);
		}
	}

	/**
	 * Synchronized with checkRefresh, so the test and set of uploading cannot interleave; a busy
	 * manager reports 100002.
	 */
	public final synchronized void upload() {
		if (!uploading) {
			uploading = true;
			doUpload(true);
		} else {
			reportResult(true, 100002);
		}
	}

	/**
	 * Renames each existing file that lacks the uploaded prefix, so "log.txt" becomes
	 * "uploaded_log.txt"; failures go to CrashHandler.
	 */
	static void markFilesUploaded(File[] files) {
		try {
			if (files != null && files.length > 0) {
				File file;

				for (File f : files) {
					file = f;
					if (file != null) {
						if (file.exists() && !file.getName().startsWith("uploaded")) {
							final String name = file.getName();
							file.renameTo(new File(file.getAbsolutePath().replace(name, new StringBuilder().append("uploaded_").append(name).toString())));
						}
					}
				}

			}
		} catch (Exception e) {
			CrashHandler.getInstance().reportException(e);
		}
	}

	/**
	 * Only HTTP 200 with the upload code key equal to 0 counts as success, which renames files and
	 * reports 1. A nonzero code reports 2, and other outcomes report 100001. The response is
	 * always closed.
	 */
	static void onUploadResponse(UploadManager mgr, final Response response,
			boolean force) {
		try {
			if (response != null && response.code() == 200) {

				String content = null;
				try {
					content = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
					CrashHandler.getInstance().reportException(e);
				}

				AuxLog.logResourceFormatted(R.string.geek_sdk_log_970, content);

				if (content != null) {
					JSONObject response0 = new JSONObject(
							content);
					int err = response0.optInt(Constants.UPLOAD_CODE_KEY, -1);
					if (err == 0) {
						try {
							if (!mgr.testMode) {
								// 文件上传成功后，将已经上传的文件重命名，加上 uploaded 前缀
								File extDir = DeviceInfo.getExternalDir(Constants.LOG_DIR);
								File[] externalFiles = null;
								if (extDir != null && extDir.exists()) {
									externalFiles = extDir.listFiles();
									markFilesUploaded(externalFiles);
								}
								File file = DeviceInfo.getExternalDir(Constants.UPLOAD_DIR);
								File[] files = null;
								if (file != null && file.exists()) {
									files = file.listFiles();
									markFilesUploaded(files);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						reportResult(force, 1);
					} else {
						reportResult(force, 2);
					}
				} else {
					reportResult(force, 100001);
				}

			} else {
				reportResult(force, 100001);
				AuxLog.logResourceFormatted(R.string.geek_sdk_log_969, Integer
						.valueOf(response.code()));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reportResult(force, 100001);
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Background uploads stay silent; only forced ones notify the GeekManager callback with type
	 * 110.
	 */
	static void reportResult(boolean force, int code) {
		if (force) {
			GeekManager.getInstance().notifyCallback(false,
					110, code);
		}
	}

	/**
	 * True when either log still holds pending text.
	 */
	static boolean hasPendingReports() {
		boolean pending = SdkLog.hasPending();
		boolean pending2 = AuxLog.hasPending();
		if (!pending && !pending2){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * True when any file in the log directory lacks the uploaded prefix or has an empty name, or
	 * when Config.forceUpload is nonzero and any file is present.
	 */
	private boolean hasPendingFiles() {
		synchronized (lock) {
			File dir = DeviceInfo.getExternalDir(Constants.LOG_DIR);
			if (dir != null && dir.exists()) {
				final File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f != null) {
							final String name = f.getName();
							if (TextUtils.isEmpty(name)
									|| !name.startsWith("uploaded")
									|| Config.forceUpload != 0) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Returns early when no refresh is needed, in idle mode or while uploading; otherwise it
	 * schedules an upload once the interval has elapsed.
	 */
	public final synchronized void checkRefresh() {
		if (!GeekManager.getInstance().needRefresh) {
			return;
		}

		if (Constants.CURRENT_MODE
				.equals(Constants.IDLE_MODE)) {
			return;
		}

		if (uploading) {
			return;
		}

		long now = System.currentTimeMillis();

		// 首次执行，初始化lastRefreshTime
		if (lastRefreshTime == 0) {
			// On the first call, the timestamp comes from Prefs; if none is stored, now is saved,
			// so the first upload waits a full interval.
			lastRefreshTime = Prefs
					.getLong(GeekManager.getInstance().context,
							"sd36455136491839464711463840341146381832533619404436103656",
							0L);
			if (lastRefreshTime == 0) {
				lastRefreshTime = now;
				Prefs.putLong(GeekManager.getInstance().context,
						"sd36455136491839464711463840341146381832533619404436103656",
						now);
			}
		}

		// A clock moved backwards restarts the wait from now instead of waiting for time to catch
		// up.
		if (now - lastRefreshTime < 0) {
			// 系统时间被往回调整，以当前时间为起点，等待下次上传的时机
			lastRefreshTime = now;
			Prefs.putLong(GeekManager.getInstance().context,
					"sd36455136491839464711463840341146381832533619404436103656",
					lastRefreshTime);
			return;
		}

		// 如果当前距离上次上传时间已经超过了上传间隔，检查是否有上传日志，和上传要上传的文件
		if (now - lastRefreshTime >= Config.uploadInterval && !uploading) {
			uploading = true;
			// The timestamp is saved before the upload runs, so a failed or skipped upload still
			// waits another full interval.
			lastRefreshTime = System.currentTimeMillis();
			Prefs.putLong(
					GeekManager.getInstance().context,
					"sd36455136491839464711463840341146381832533619404436103656",
					lastRefreshTime);

			if (refreshTask == null) {
				refreshTask = new RefreshTask();
			}
			HandlerManager.getInstance().getHandler(1).post(refreshTask);

		}
	}

	/**
	 * Runs on handler 1; it uploads only with Wi-Fi connected or Config.uploadWithoutWifi equal to
	 * 1, and only when files or reports are pending.
	 */
	private static final class RefreshTask implements Runnable {
		@Override
		public final void run() {
			final UploadManager mgr = UploadManager.getInstance();
			if (mgr == null) {
				return;
			}
			try {
				boolean increased = false;
				final WifiScanner wifiScanner = WifiScanner.getInstance();
				if (wifiScanner != null) {
					if (wifiScanner.isWifiConnected() || Config.uploadWithoutWifi == 1) {
						final boolean pendingFiles = mgr.hasPendingFiles();
						final boolean pendingReports = hasPendingReports();
						AuxLog.logResourceFormatted(R.string.geek_sdk_log_971, pendingFiles, pendingReports);

						if (pendingFiles || pendingReports) {
							ThreadManager.isAllowed();
							increased = true;
							mgr.doUpload(false);
						}
					}
				}

				// When doUpload was not called, nothing else will clear the flag that checkRefresh
				// set, so it is cleared here.
				if (increased == false) {
					mgr.uploading = false;
				}
			} catch (Throwable e) {
				mgr.uploading = false;
				CrashHandler.getInstance().reportException(e);
			}
		}
	}

	/**
	 * Runs at most once per date string and skips while uploading so that files being zipped are
	 * not deleted.
	 */
	public final void cleanExpiredFiles() {
		// 上传过程中，不处理文件
		if (uploading) {
			return;
		}
		synchronized (lock) {
			try {
				final String newCacheKey = DeviceInfo.getCurrentDate();
				if (lastCacheKey == null || !lastCacheKey.equals(newCacheKey)) {
					final long currentDayOfFirstUse = DeviceInfo
							.parseDateToMillis(newCacheKey);
					// Example: fileKeepDays of 7 gives 604800000 ms.
					final long pervious = Config.fileKeepDays * 86400000L;

					File dir = DeviceInfo.getExternalDir(Constants.LOG_DIR);
					File[] externalFiles;
					if (dir != null && dir.exists()) {
						externalFiles = dir.listFiles();
						deleteExpiredFiles(currentDayOfFirstUse, pervious,
								externalFiles);
					}

					dir = DeviceInfo.getExternalDir(Constants.UPLOAD_DIR);
					File[] files;
					if (dir != null && dir.exists()) {
						files = dir.listFiles();
						deleteExpiredFiles(currentDayOfFirstUse, pervious,
								files);
					}

					lastCacheKey = newCacheKey;
				}
			} catch (Throwable e) {
				CrashHandler.getInstance().reportException(e);
			}
		}
	}

	/**
	 * Each file's modification time goes through formatDate and parseDateToMillis, the same path
	 * as the current date, so ages compare at date granularity. With a 3-day keep, a file from
	 * three dates ago is deleted and one from two dates ago is kept.
	 */
	private static void deleteExpiredFiles(
			final long currentDayOfFirstUse, final long pervious,
			File[] files) {
		if (files != null && files.length > 0) {
			File file;
			long fileTimeStamp = 0;
			long fileDayOfFirstUse = 0;
			String fileName;
			for (File f : files) {
				file = f;
				if (file != null) {

					fileTimeStamp = file.lastModified();
					fileName = DeviceInfo.formatDate(fileTimeStamp);
					fileDayOfFirstUse = DeviceInfo.parseDateToMillis(fileName);

					if (currentDayOfFirstUse - fileDayOfFirstUse >= pervious) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Clears the cached task and cleanup key and drops the singleton. The next getInstance builds
	 * a fresh manager with uploading false, which reloads lastRefreshTime from Prefs.
	 */
	public static synchronized void release() {
		if (instance != null) {
			instance.refreshTask = null;
			instance.lastCacheKey = null;

			instance = null;
		}
	}

}
