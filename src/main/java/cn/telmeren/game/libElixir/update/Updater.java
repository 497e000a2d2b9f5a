/*
 * Shows an update prompt described by a Base64-encoded JSON object and, once the user accepts, has
 * GHDownloadApkService download and install the package. process decodes the title, content and
 * url and shows a non-cancelable confirm dialog. Declining calls onCancel, and accepting calls
 * doWork. doWork starts and binds the service, and once connected shows a progress dialog and
 * starts the download with a ProgressCallback that forwards progress to that dialog and the
 * download's end to the IUpdateResult. The dialogs, connection and binder sit in static fields
 * shared by every instance, and dismiss unbinds, stops the service and clears them.
 */
package cn.telmeren.game.libElixir.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import cn.telmeren.game.libElixir.interf.IDownloadProgress;
import cn.telmeren.game.libElixir.interf.IUpdateResult;
import cn.telmeren.game.libElixir.service.GHDownloadApkService;
import cn.telmeren.game.libElixir.util.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater
{
    /** update info key:url */
    private static final String UPDATE_KEY_URL = "url";

    /** update info key:title */
    private static final String UPDATE_KEY_TITLE = "title";

    /** update info key:content */
    private static final String UPDATE_KEY_CONTENT = "content";

    /** reference to the update dialog that is currently displayed */
    private static AlertDialog _SHOWING_DIALOG = null;

    /** reference to the wait dialog that is currently displayed */
    private static ProgressDialog _WAIT_DIALOG = null;

    /** reference to service connection object */
    private static ServiceConnection _DOWNLOAD_SERVICE_CONN = null;

    /** reference to download service binder */
    private static GHDownloadApkService.DownloadBinder _DOWNLOAD_SERVICE_BINDER = null;

    /**
     * Optional; every use checks it for null first.
     */
    private IUpdateResult _UpdateResultCallback = null;

    public Updater(IUpdateResult resultCallback)
    {
        this._UpdateResultCallback = resultCallback;
    }

    public void dismiss(Context context)
    {
        if (_DOWNLOAD_SERVICE_CONN != null)
        {
            // The service was both started and bound, so it ends only after it is unbound and
            // stopped. Clearing the binder below makes the next doWork bind again instead of
            // reusing it.
            context.unbindService(_DOWNLOAD_SERVICE_CONN);
            context.stopService(new Intent(context, GHDownloadApkService.class));
            _DOWNLOAD_SERVICE_CONN = null;
        }

        if (_SHOWING_DIALOG != null)
        {
            _SHOWING_DIALOG.dismiss();
            _SHOWING_DIALOG = null;
        }

        if (_WAIT_DIALOG != null)
        {
            _WAIT_DIALOG.dismiss();
            _WAIT_DIALOG = null;
        }

        if (_DOWNLOAD_SERVICE_BINDER != null)
        {
            _DOWNLOAD_SERVICE_BINDER = null;
        }
    }

    public void process(Activity hostActivity, String base64Info)
    {
        String updateInfo;
        JSONObject jsonObject;
        try
        {
            // Expects the Base64 of a JSON object with string fields title, content and url; bad
            // JSON or a missing field raises JSONException, which is reported as onCancel.
            updateInfo = new String(Base64.decode(base64Info.getBytes(), Base64.DEFAULT));
            JSONTokener jsonTokener = new JSONTokener(updateInfo);
            jsonObject = (JSONObject) jsonTokener.nextValue();

            String title = jsonObject.getString(UPDATE_KEY_TITLE);
            String content = jsonObject.getString(UPDATE_KEY_CONTENT);
            String downloadUrl = jsonObject.getString(UPDATE_KEY_URL);

            process(hostActivity, title, content, downloadUrl);
        }
        catch (JSONException ex)
        {
            if (_UpdateResultCallback != null)
            {
                _UpdateResultCallback.onCancel();
            }
        }
    }

    private void process(final Activity hostActivity, String updateTitle, String updateContent, final String downloadUrl)
    {
        // The positive button starts the download, and the negative one declines the update.
        AlertDialog.Builder dialogBuilder = DialogHelper.getConfirmDialog(hostActivity, updateContent, "立即下载", "稍后", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Updater.this.doWork(hostActivity, downloadUrl);
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Updater.this.doCancel();
            }
        });

        dialogBuilder.setTitle(updateTitle);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialogBuilder.setCancelable(false);

        // Held statically so that doCancel, doWork and dismiss can close it.
        _SHOWING_DIALOG = dialogBuilder.show();
    }

    private void doCancel()
    {
        _SHOWING_DIALOG.dismiss();
        _SHOWING_DIALOG = null;
        if (_UpdateResultCallback != null)
        {
            _UpdateResultCallback.onCancel();
        }
    }

    private void doWork(final Activity hostActivity, final String downloadUrl)
    {
        _SHOWING_DIALOG.dismiss();
        _SHOWING_DIALOG = null;

        // A binder kept from an earlier bind is reused, so the download restarts without rebinding
        // and without showing the wait dialog.
        if (_DOWNLOAD_SERVICE_BINDER != null)
        {
            _DOWNLOAD_SERVICE_BINDER.start();
        }
        else
        {
            _DOWNLOAD_SERVICE_CONN = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service)
                {
                    showWait(hostActivity);

                    // The cast holds because the service returns its DownloadBinder from onBind
                    // and runs in this same process.
                    _DOWNLOAD_SERVICE_BINDER = (GHDownloadApkService.DownloadBinder) service;
                    _DOWNLOAD_SERVICE_BINDER.addCallback(new ProgressCallback());
                    _DOWNLOAD_SERVICE_BINDER.start();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name)
                {
                }
            };

            Intent intent = new Intent(hostActivity, GHDownloadApkService.class);

            intent.putExtra(GHDownloadApkService.BUNDLE_KEY_ACTIVITY_CLASS_NAME, hostActivity.getClass().getName());
            intent.putExtra(GHDownloadApkService.BUNDLE_KEY_DOWNLOAD_URL, downloadUrl);

            // The service is started before it is bound so that it stays alive after the client
            // unbinds, until dismiss stops it.
            hostActivity.startService(intent);
            hostActivity.bindService(intent, _DOWNLOAD_SERVICE_CONN, Context.BIND_AUTO_CREATE);
        }
    }

    private void showWait(Activity hostActivity)
    {
        // Builds a new dialog only when none is showing, so a repeated connection does not stack
        // dialogs.
        if (_WAIT_DIALOG == null || !_WAIT_DIALOG.isShowing())
        {
            _WAIT_DIALOG = DialogHelper.getWaitDialog(hostActivity, "正在拼命下载 ...");
            _WAIT_DIALOG.setCancelable(false);
            // The range 0 to 100 matches the counter that downloadFile reports.
            _WAIT_DIALOG.setMax(100);
            _WAIT_DIALOG.setProgress(0);
            _WAIT_DIALOG.setIndeterminate(false);
            _WAIT_DIALOG.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _WAIT_DIALOG.show();
        }
    }

    private class ProgressCallback implements IDownloadProgress
    {
        @Override
        public void onUpdate(Object progress)
        {
            // Called on the download worker thread with the boxed counter from downloadFile; it is
            // ignored once the dialog has gone.
            if (_WAIT_DIALOG != null && _WAIT_DIALOG.isShowing())
            {
                _WAIT_DIALOG.setProgress((Integer) progress);
            }
        }

        @Override
        public void onFinish()
        {
            // Fires after a successful install request and also after a failed or canceled
            // download, so it does not by itself mean the update was installed.
            if (_UpdateResultCallback != null)
            {
                _UpdateResultCallback.onFinish();
            }
        }
    }
}
