/*
 * Downloads an APK over HTTP into a fixed folder on external storage, shows its progress in a
 * notification and then opens the system installer on the file. A client binds with the URL and
 * the host activity class name as extras, and onBind derives the save path from them. After that
 * the client drives everything through DownloadBinder. start builds the notification and runs
 * downloadFile on a worker thread, which streams into the file and posts progress and completion
 * messages to _handler, so notification changes, installation and stopSelf happen on the handler's
 * thread. A cancel flag, read once per buffer, aborts the loop, and a failure in downloadFile ends
 * with the notification cleared and the callback's onFinish.
 */
package cn.telmeren.game.libElixir.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import cn.telmeren.game.libElixir.interf.IDownloadProgress;
import cn.telmeren.game.libElixir.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * All state sits in fields that onBind, DownloadBinder, the worker thread and _handler share; the
 * notification always uses id 0, so each step replaces or removes the same entry.
 */
public class GHDownloadApkService extends Service
{
    /** download url */
    public static final String BUNDLE_KEY_DOWNLOAD_URL = "BK_DOWNLOAD_URL";
    /** activity class name */
    public static final String BUNDLE_KEY_ACTIVITY_CLASS_NAME = "BK_ACTIVITY_CLASS_NAME";

    /** ID for temporary notification window */
    private static final int _NOTIFY_ID = 0;
    /** save file path prefix */
    private static final String _SAVE_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "telmeren"
            + File.separator + "download" + File.separator;
    /** callback receiving download progress */
    private IDownloadProgress _callback;
    /** binder handed to bound clients */
    private DownloadBinder _binder;
    /** download thread */
    private Thread _downloadThread;
    /** download url */
    private String _downloadUrl;
    /** activity class name */
    private String _activityClassName;
    /** notification manager */
    private NotificationManager _notificationManager;
    /** notification builder */
    private NotificationCompat.Builder _notificationBuilder;
    /** notification object */
    private Notification _notification;
    /** save file dir */
    private String _saveFileDir;
    /** save file name */
    private String _saveFileName;
    /** download progress */
    private int _downloadProgress;
    /** cancel flag */
    private volatile boolean _canceled;

    /** "download complete!" message id */
    private final int MSG_DOWNLOAD_COMPLETE = 1000;
    /** "download progress update!" message id */
    private final int MSG_DOWNLOAD_PROGRESS_UPDATE = 1001;
    /** "cancel notification!" message id */
    private final int MSG_CANCEL_NOTIFICATION = 1002;

    /** handles messages on the thread that created the service */
    private Handler _handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int updateProgress;
            switch (msg.what)
            {
                // On completion it opens the installer if the file exists, removes the
                // notification, reports finish and asks the service to stop; stopSelf only ends
                // the service once no client stays bound.
                case MSG_DOWNLOAD_COMPLETE:
                    installAPK();
                    _notificationManager.cancel(_NOTIFY_ID);
                    _callback.onFinish();
                    stopSelf();
                    break;
                case MSG_DOWNLOAD_PROGRESS_UPDATE:
                    updateProgress = msg.arg1;
                    // arg1 is the counter from downloadFile, which climbs one step at a time, so
                    // 100 arrives at most once; below it the bar and the percentage text are
                    // refreshed in place.
                    if (updateProgress < 100)
                    {
                        _notificationBuilder.setProgress(100, updateProgress, false);
                        _notificationBuilder.setContentText("下载进度: " + updateProgress + "%");
                        _notificationManager.notify(_NOTIFY_ID, _notificationBuilder.build());
                    }
                    else
                    {
                        // At 100 the bar is removed and the entry becomes dismissible by tapping;
                        // the completion message that follows cancels it anyway.
                        _notificationBuilder.setAutoCancel(true);
                        _notificationBuilder.setProgress(0, 0, false);
                        _notificationBuilder.setContentText("下载已完成");
                        _notificationManager.notify(_NOTIFY_ID, _notificationBuilder.build());
                        stopSelf();
                    }
                    break;
                // Sent after a failed or canceled download and by
                // DownloadBinder.cancelNotification.
                case MSG_CANCEL_NOTIFICATION:
                    _notificationManager.cancel(_NOTIFY_ID);
                default:
                    break;
            }
        }
    };

    /**
     * got binder object when service bind success
     *
     * @param intent intent include arguments, etc..
     *
     * @return IBinder
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // The save path depends on the URL, so binding has to happen before DownloadBinder.start.
        _downloadUrl = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_URL);
        _saveFileDir = _SAVE_FILE_PATH;
        _saveFileName = _saveFileDir + File.separator + getSaveFileName(_downloadUrl);
        // Kept for setupNotification, which relaunches this activity when the notification is
        // tapped.
        _activityClassName = intent.getStringExtra(BUNDLE_KEY_ACTIVITY_CLASS_NAME);
        return _binder;
    }

    /**
     * called when service created first time
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The binder is created once here, and every onBind returns this same object.
        _binder = new DownloadBinder();
        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stopForeground(true);
    }

    /**
     * install apk
     */
    private void installAPK()
    {
        // Does nothing if the file is missing; NEW_TASK is needed because the activity is started
        // from a service context rather than an activity.
        File app = new File(_saveFileName);
        if (app.exists())
        {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(app), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    /**
     * generate save file name
     *
     * @param downloadUrl download url
     *
     * @return file name
     */
    private String getSaveFileName(String downloadUrl)
    {
        // Keeps the last '/' and everything after it, so a/b/game.apk gives /game.apk; a null or
        // empty URL gives an empty name, and the path is then the folder itself.
        return downloadUrl != null && !StringUtils.isEmpty(downloadUrl)
                ? downloadUrl.substring(downloadUrl.lastIndexOf("/"))
                : "";
    }

    /**
     * create the download progress notification from the app info
     */
    private void setupNotification()
    {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int appIconResId = applicationInfo.icon;

        Resources res = getResources();
        // Looks up the host's app_name string by name at run time; 0 means it was not found, and
        // the title then keeps only the fixed label.
        int appNameResId = res.getIdentifier("app_name", "string", getPackageName());
        String appContent = "最新版本";

        if (appNameResId != 0)
        {
            String appLabel = res.getText(appNameResId).toString();
            appContent = appLabel + " " + appContent;
        }

        _notificationBuilder = new NotificationCompat.Builder(this);
        // Ongoing stops the user from swiping the entry away while the download runs; the bar
        // starts at 0 of 100.
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(appContent);
        _notificationBuilder.setContentText("下载进度");
        _notificationBuilder.setProgress(100, 0, false);
        _notificationBuilder.setSmallIcon(appIconResId);

        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification launches the host activity named in the bind intent the way the
        // launcher would; FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent with request
        // code 0.
        resultIntent.setClassName(this, _activityClassName);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        _notificationBuilder.setContentIntent(contentIntent);

        _notification = _notificationBuilder.build();
        _notificationManager.notify(_NOTIFY_ID, _notification);
    }

    /**
     * do download task
     *
     * @param saveFile file the download is written to
     * @return count of total write byte
     * @throws Exception on a 404 response, an I/O failure or a cancel
     */
    public long downloadFile(File saveFile) throws Exception
    {
        // progress percent
        int downloadCount = 0;
        int currentSize = 0;
        // total write byte
        long totalSize = 0;
        int updateTotalSize = 0;

        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            // Runs on the worker thread from startDownload; each call opens a fresh connection and
            // overwrites the file from its start, since append is false.
            URL url = new URL(_downloadUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (currentSize > 0)
            {
                httpURLConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(20000);
            // HttpURLConnection returns -1 here when the server sends no length.
            updateTotalSize = httpURLConnection.getContentLength();
            // Only 404 is turned into an exception here; other error codes fail later at
            // getInputStream, which throws for them.
            if (httpURLConnection.getResponseCode() == 404)
            {
                throw new Exception("fail!");
            }
            inputStream = httpURLConnection.getInputStream();
            fileOutputStream = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[1024];
            int readSize;
            Message msg;
            while ((readSize = inputStream.read(buffer)) > 0)
            {
                // The flag is checked once per read, so a cancel takes effect after the next
                // buffer arrives, and the partly written file stays on disk.
                if (_canceled)
                {
                    throw new Exception("canceled!");
                }
                fileOutputStream.write(buffer, 0, readSize);
                totalSize += readSize;
                // The counter rises by at most one per buffer. The first buffer always sets it to
                // 1, and after that it rises when the whole percent is at least one above it. With
                // 200000 bytes expected, after 4096 bytes 409600/200000 = 2, and 2 - 1 >= 1 raises
                // it to 2, so the reported value trails the real percent by one.
                if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 1 >= downloadCount)
                {
                    downloadCount += 1;
                    _downloadProgress = downloadCount;
                    msg = _handler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_PROGRESS_UPDATE;
                    msg.arg1 = downloadCount;
                    // The notification update goes through _handler, but the callback below runs
                    // directly on this worker thread.
                    _handler.sendMessage(msg);

                    if (_callback != null)
                    {
                        _callback.onUpdate(_downloadProgress);
                    }
                }
            }
            // Reached only when the stream ends with no cancel and no error; the handler then does
            // the installation.
            _handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
        }
        finally
        {
            // Runs on success and on failure alike, so the connection and file are released before
            // the catch in startDownload runs.
            if (httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
        }
        return totalSize;
    }

    /**
     * start the download task
     */
    private void startDownload()
    {
        // Reset here so that a cancel from an earlier run does not stop the new one at its first
        // buffer.
        _canceled = false;
        Runnable downloadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // create directory
                File fileDir = new File(_saveFileDir);
                if (!fileDir.exists())
                {
                    // Creates the whole folder chain; if that fails, the FileOutputStream in
                    // downloadFile throws and the catch below reports it.
                    fileDir.mkdirs();
                }

                File saveFile = new File(_saveFileName);

                try
                {
                    downloadFile(saveFile);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // a failed or canceled download ends as a finished one does, without the install
                    _handler.sendEmptyMessage(MSG_CANCEL_NOTIFICATION);
                    if (_callback != null)
                    {
                        _callback.onFinish();
                    }
                }
            }
        };
        // The thread is kept so that DownloadBinder.start can tell whether a download is still
        // running.
        _downloadThread = new Thread(downloadRunnable);
        _downloadThread.start();
    }

    /** inner binder class which used to control service */
    public class DownloadBinder extends Binder
    {
        public void start()
        {
            // Starts a download unless the previous download thread is still alive; the
            // notification is built on the caller's thread before the launching thread starts.
            if (_downloadThread == null || !_downloadThread.isAlive())
            {
                // Reset so that getProgress does not report the previous run's value.
                _downloadProgress = 0;
                setupNotification();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        GHDownloadApkService.this.startDownload();
                    }
                }.start();
            }
        }

        public int getProgress()
        {
            // Last counter value sent by downloadFile, which is 0 before the first buffer.
            return _downloadProgress;
        }

        public boolean isCanceled()
        {
            return _canceled;
        }

        public void cancel()
        {
            // Only sets the flag; downloadFile notices it at its next buffer, and the catch in
            // startDownload then clears the notification and calls onFinish.
            _canceled = true;
        }

        public void cancelNotification()
        {
            _handler.sendEmptyMessage(MSG_CANCEL_NOTIFICATION);
        }

        public void addCallback(IDownloadProgress callback)
        {
            // Holds a single callback, so a later call replaces the earlier one.
            _callback = callback;
        }
    }
}
