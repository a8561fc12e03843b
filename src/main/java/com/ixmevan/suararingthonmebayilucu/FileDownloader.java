package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads run one intent at a time on the IntentService worker thread. Cancel requests arrive on
 * the main thread through onStartCommand, and the volatile fields carry state between the two.
 */
public class FileDownloader extends IntentService {

	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	volatile DownloadProgressListener progressListener;

	@SuppressWarnings("unused")
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads a file
	 * @param fromUri			URI to download from
	 * @param toPath			Local path to save to
	 * @param acceptHeader		Optional HTTP Accept Header
	 * @param overwrite			Overwrite existing file?
	 * @return					File
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

		if (fromUri == null || toPath == null) {
			return null;
		}

		File localFile = new File(toPath);
		// For a directory path, a file name is guessed from the remote URI and the file is placed
		// inside that directory.
		if (localFile.isDirectory()) {
			String remoteFileName = URLUtil.guessFileName(fromUri, null, null);
			if (remoteFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			localFile = new File(localFile, remoteFileName);
		}

		// An existing file is returned with no download and no DOWNLOADING broadcast. The caller
		// still reports it as DOWNLOADED.
		if (!overwrite && localFile.exists()) {
			return localFile;
		}

		// Lock wifi
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {

			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// however many times it was acquired. If acquiring fails, the download goes ahead
				// without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// Broadcast DOWNLOADING event
			String toPathAbs = localFile.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// The caller's extras go in first, so the FROM_URI and TO_PATH put below override
				// any copies of them.
				broadcast.putExtras(intent.getExtras());
			}
			broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", toPathAbs);

			broadcastManager.sendBroadcast(broadcast);

			progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			FileDownloadHelper.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, progressListener);
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), intent);
			// Null tells onHandleIntent not to send DOWNLOADED. The ERROR broadcast has already
			// gone out.
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return localFile;
	}

	/**
	 * Broadcasts that the user has cancelled the download
	 * @param fromUri			URI that was being downloaded from
	 */
	private void sendCancelledBroadcast(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts that an error has occurred.
	 * @param fromUri			The URI we were downloading from.
	 * @param errorMsg			The error message.
	 */
	private void sendErrorBroadcast(String fromUri, String errorMsg, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE", errorMsg);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Force cancel here
		cancelled = true;

		// The listener flag lets the running download see the cancellation at its next progress
		// callback.
		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	/**
	 * Starts the service for downloading a file.
	 *
	 * @param intent			The intent that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A CANCEL was handled in onStartCommand; it comes here too, and is not a download.
		if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
		// A missing timestamp reads as 0, which disables the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixmevan.suararingthonmebayilucu.extra.UNACCEPTABLE_MIME_TYPES");
		// overwrite defaults to true, so an existing file is downloaded again unless the caller
		// says otherwise.
		boolean overwrite = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {

            File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Cancellation is checked first, so a cancelled download reports CANCELLED even when a
			// file was returned.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
			} else if (localFile != null) {
                String toPathAbs = localFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", toPathAbs);
                broadcastManager.sendBroadcast(broadcast);
			}

		} else {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Handles cancelling the download
	 * @param intent			The intent.
	 * @param flags			flags.
	 * @param startId			The start ID.
	 * @return					The value returned by the superclass.
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/*
		 * Check intent and cancel if appropriate. We match the fromUri to
		 * make sure its the correct service to be cancelling.
		 *
		 * We also check the timestamp: a cancel request older than the
		 * current download is ignored.
		 */
		if (intent != null) {

			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would only see this intent after
			// the current download finished.
			if (action != null && action.equals("com.ixmevan.suararingthonmebayilucu.FileDownloader.action.CANCEL")) {
				String cancelFromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", 0);
				// A timestamp of 0 on either side skips the check. Otherwise, a download stamped
				// 1000 accepts a cancel stamped 1000 or later and ignores 999.
				boolean timestampOk = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
				// A null URI cancels whatever is running. An empty URI cancels nothing.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {

					cancelled = true;

					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					sendCancelledBroadcast(fromUri, intent);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Implementation of DownloadListener for FileDownloadHelper.
	 * It receives progress as the file downloads,
	 * reports whether we've cancelled the operation, and broadcasts
	 * back progress info.
	 */
	private final class DownloadProgressListener implements FileDownloadHelper.DownloadListener
	{

		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		/**
		 * Constructor.
		 * @param fromUri				The URI of the file being downloaded.
		 * @param originalIntent		The original intent.
		 */
		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Broadcast progress back.
		 *
		 * @param downloadedBytes			Bytes downloaded so far.
		 * @return							True if cancelled, false if not.
		 */
		@Override
		public final boolean onProgress(long downloadedBytes)
		{
			// Once cancelled, no PROGRESS broadcast is sent and every call returns true.
			if (!cancelled)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcast.putExtras(originalIntent.getExtras());
				}
				broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PROGRESS_BYTES", downloadedBytes);
				// TOTAL_BYTES stays 0 until setTotalBytes has been called.
				broadcast.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}

		/**
		 * Called when the total bytes has been determined.
		 * @param bytes			Number of bytes to be downloaded.
		 */
		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		/**
		 * Dynamically determines chunk size based on file size.
		 */
		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total but at least 2 MiB. A 100 MiB file uses 5 MiB chunks,
			// and a 10 MiB file uses 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

	}

}
