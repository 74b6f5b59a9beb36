/*
 * Downloads files on background threads, either from scratch or by resuming a partial file with an
 * HTTP Range request. Each entry point first registers the URL's key in the static pendingUrls map
 * and returns early if the key is already there. It then starts a thread that runs downloadFile
 * and removes the key in finally. downloadFile records per-URL progress in the shared AdPlatform:
 * state 1 while working, 3 on success and 2 on failure.
 */
package com.rentanix.adnext.download;

import android.net.Uri;
import android.os.Handler;

import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.config.AdPlatform;

import app.ad.engine.ResultCode;
import app.ad.engine.SensorCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public final class FileDownloader {
	/**
	 * Shared by every instance, this maps toCacheKey(url) to the URL, and every read and write
	 * synchronizes on the map itself.
	 */
	private static final HashMap<String, String> pendingUrls = new HashMap<>();

	public static boolean isDownloading(String url) {
		synchronized (pendingUrls) {
			return pendingUrls.containsKey(toCacheKey(url));
		}
	}

	public Thread downloadThread = null;

	private boolean downloadFile(final String url, final String filePath) {
		if (AdPlatform.getInstance().getAttemptCount(url) >= 5) return false; //5회이상시도 불가
		if (AdPlatform.getInstance().getDownloadState(url) == 1) return false; //다운로드 진행중
		RandomAccessFile raf = null;
		// Set before any I/O so that a second call for the same URL stops at the check above.
		// Every later exit resets it to 2 or 3 in finally.
		AdPlatform.getInstance().setDownloadState(url, 1);

		InputStream is = null;
		OutputStream fos = null;
		boolean succeed = false;

		try {
			File file = new File(filePath);
			// A path with no '/' makes lastIndexOf return -1, so substring throws; the catch below
			// logs it and the finally block records state 2.
			String dir = filePath.substring(0, filePath.lastIndexOf("/"));
			File d = new File(dir);
			if (!d.exists()) d.mkdirs();

			if (!d.exists()){
				AdPlatform.getInstance().setDownloadState(url, 2);
				return false;
			}

			AdPlatform platform = AdPlatform.getInstance();
			// Counts tries in adHolders, starting a new holder at 1 on the first try. Any failure
			// here is swallowed, so counting never stops the download.
			try {
				if (platform.adHolders.containsKey(url)) {
					platform.adHolders.get(url).count++;
				} else {
					AdPlatform.AdHolder attempt = platform.new AdHolder();
					attempt.count = 1;
					platform.adHolders.put(url, attempt);
				}
			} catch (Exception e) {
			}

			if (!file.exists()) {
				// fresh download
				URL myURL = new URL(url);
				URLConnection connection = myURL.openConnection();
				connection.setConnectTimeout(1000);
				connection.setReadTimeout(30000);
				connection.connect();

				int contentLength = connection.getContentLength();

				AdLogger.getInstance().logDebug(getClass(), url + " -> contentLength : " + contentLength);
				// getContentLength returns -1 when the length is unknown. In that case, as with 0,
				// nothing is written, no file is created and the result is failure.
				if (contentLength > 0) {
					is = connection.getInputStream();
					if (is == null) throw new RuntimeException("inputStream is null");

					file.createNewFile();
					fos = new FileOutputStream(file);

					final byte[] buf = new byte[1024];
					int read_count;
					while ((read_count = is.read(buf)) != -1) fos.write(buf, 0, read_count);

					succeed = true;
				}
			} else {
				// resume the partial file with a Range request
				long fileSize = file.length();
				URL myURL = new URL(url);
				URLConnection connection = myURL.openConnection();
				connection.connect();
				int contentLength = connection.getContentLength();
				AdLogger.getInstance().logDebug(getClass(), url + "-> contentLength : " + contentLength + ", fileSize : " + fileSize);

				// Resumes only if the server's length exceeds the local size. With 400 bytes on
				// disk and 1000 on the server, this sends "bytes=400-" and writes the rest
				// starting at offset 400; a server that ignores the range (no Content-Range)
				// sends the whole file, which is written from offset 0. Equal sizes leave
				// succeed false.
				if (contentLength > 0 && contentLength > fileSize) {
					URLConnection conn = myURL.openConnection();
					conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
					conn.setConnectTimeout(1000);
					conn.setReadTimeout(30000);
					conn.connect();

					int remains = conn.getContentLength();
					AdLogger.getInstance().logDebug(getClass(), url + "-> contentLength : " + contentLength + ", remains : " + remains);
					if (remains > 0) {
						raf = new RandomAccessFile(file.getAbsolutePath(), "rw");
						raf.seek(conn.getHeaderField("Content-Range") != null ? fileSize : 0);
						is = conn.getInputStream();
						if (is == null) throw new RuntimeException("inputStream is null");

						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) != -1) {
							raf.write(buf, 0, len);
						}

						succeed = true;
					}
				}
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(getClass(), e);
		} finally {
			// Sets state 3 only when succeed is true. Close failures are ignored, so they cannot
			// change the returned result.
			if (succeed) {
				AdLogger.getInstance().logDebug(getClass(), "downloadFile completed : " + url);
				AdPlatform.getInstance().setDownloadState(url, 3);
			} else {
				AdPlatform.getInstance().setDownloadState(url, 2);
			}

			if (is != null) try {
				is.close();
			} catch (IOException e) {
			}
			if (fos != null) try {
				fos.close();
			} catch (IOException e) {
			}
			if (raf != null) try {
				raf.close();
			} catch (IOException e) {
			}
		}

		return succeed;
	}

	static String getCacheKey(String url) {
		return toCacheKey(url);
	}

	/**
	 * The key is the path followed by the query, with no separator and no scheme or host. Path
	 * "/v/a.mp4" and query "id=3" give "/v/a.mp4id=3", so the same path on two hosts shares one
	 * key.
	 */
	private static String toCacheKey(String url) {
		final Uri uri = Uri.parse(url);
		return uri.getPath() + uri.getQuery();
	}

	public final void download(final String url, final Handler callback) {
		synchronized (pendingUrls) {
			final String cacheKey = toCacheKey(url);
			if (pendingUrls.containsKey(cacheKey)) return;

			// The key is registered before the thread starts, so a repeat call returns at the
			// check above until the finally block below removes it.
			pendingUrls.put(cacheKey, url);
		}

		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (downloadFile(url, AdCache.getInstance().buildVideoPath(url))) {
						if (callback == null) return;
						// A successful download is reported as 2 only if AdCache can then find the
						// video path; otherwise it sends -2, as a failed download does.
						String path = AdCache.getInstance().findVideoPath(url);
						if (path != null) callback.sendEmptyMessage(2);
						else callback.sendEmptyMessage(-2);
					} else {
						if (callback == null) return;
						callback.sendEmptyMessage(-2);
					}
				} catch (Exception e) {
					AdLogger.getInstance().logException(getClass(), e);
				} finally {
					// Removing the key in finally frees it on every outcome, including the early
					// returns for a null callback, so the URL can be requested again.
					synchronized (pendingUrls) {
						pendingUrls.remove(FileDownloader.getCacheKey(url));
					}
				}
			}
		});

		downloadThread.start();
	}

	public final void downloadWithCallback(final String url, final String filePath, final SensorCallback callback) {
		synchronized (pendingUrls) {
			final String cacheKey = toCacheKey(url);
			// Unlike download, a duplicate is reported at once on the caller's thread, so callback
			// must be non-null whenever the URL is already pending.
			if (pendingUrls.containsKey(cacheKey)) {
				callback.onComplete(ResultCode.DOWNLOADING);
				return;
			}

			pendingUrls.put(cacheKey, url);
		}

		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (downloadFile(url, filePath)) {
						if (callback == null) return;
						callback.onComplete(ResultCode.SUCCESS);
					} else {
						if (callback == null) return;
						callback.onComplete(ResultCode.ERROR);
					}
				} catch (Exception e) {
					if (callback != null) callback.onComplete(ResultCode.ERROR);
					AdLogger.getInstance().logException(getClass(), e);
				} finally {
					synchronized (pendingUrls) {
						pendingUrls.remove(FileDownloader.getCacheKey(url));
					}
				}
			}
		});

		downloadThread.start();
	}

}
