package cn.telmeren.game.libElixir.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogHelper
{
    /**
     * builder of a dialog with the message and two buttons; the caller sets the rest and shows it
     */
    public static AlertDialog.Builder getConfirmDialog(Activity activity, String message, String positiveText, String negativeText,
                                                       DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositive);
        builder.setNegativeButton(negativeText, onNegative);
        return builder;
    }

    /**
     * wait dialog with the message, not shown yet
     */
    public static ProgressDialog getWaitDialog(Activity activity, String message)
    {
        ProgressDialog waitDialog = new ProgressDialog(activity);
        waitDialog.setMessage(message);
        return waitDialog;
    }
}
