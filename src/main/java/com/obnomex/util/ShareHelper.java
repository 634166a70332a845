/*
 * Shares a bitmap, or an image already reachable by Uri, through a system chooser. shareImageAsync
 * runs ImageShareTask, which shows a progress dialog, writes the bitmap as a JPEG or PNG into the
 * app's external cache directory in the background, turns the file into a Uri, and then hands it
 * to shareImage on the UI thread. shareImage builds a chooser for ACTION_SEND and adds an explicit
 * ACTION_ATTACH_DATA entry for each activity that answers ACTION_SENDTO with the same type.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import pay.res.R;

public class ShareHelper
{
    public static final String TAG = "o";

    public static void shareImageAsync(Activity activity, Bitmap bitmap, String mimeType, int chooserTitleId)
    {
        // The chooser title string is resolved here, on the caller's thread, before the task
        // starts.
        new ImageShareTask(activity, bitmap, mimeType, activity.getString(chooserTitleId)).execute((Void) null);
    }

    /**
     * Returns false instead of throwing when any step fails, after logging the error; true only
     * means the chooser was started.
     */
    public static boolean shareImage(Activity activity, Uri sourceUri, String mimeType, String chooserTitle)
    {
        try
        {
            PackageManager pm = activity.getPackageManager();
            Intent actSend = new Intent(Intent.ACTION_SEND);
            Intent actSendTo = new Intent(Intent.ACTION_SENDTO);
            actSend.setType(mimeType);
            actSend.putExtra(Intent.EXTRA_STREAM, sourceUri);
            actSendTo.setType(mimeType);
            actSendTo.putExtra(Intent.EXTRA_STREAM, sourceUri);
            Intent shareIntent = Intent.createChooser(actSend, chooserTitle);
            // The ACTION_SENDTO query supplies the extra chooser entries; an empty result gives an
            // empty array and leaves only the ACTION_SEND targets.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(actSendTo, 0);
            Intent[] targetIntents = new Intent[resInfo.size()];
            for (int i = 0; i < resInfo.size(); i++)
            {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_ATTACH_DATA);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, sourceUri);
                // A copy of the intent is stored, each one aimed at a single component by package
                // and activity name.
                targetIntents[i] = new Intent(intent);
            }
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents);
            activity.startActivity(shareIntent);
            return true;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + sourceUri + " )", t);
            return false;
        }
    }

    /**
     * onPreExecute, doInBackground and onPostExecute run in that order, the first and last on the
     * UI thread, so the progress dialog is up before the file is written and dismissed before the
     * chooser opens.
     */
    private static class ImageShareTask extends AsyncTask<Void, Void, Uri>
    {
        protected Activity activity;
        protected Bitmap bitmap;
        protected String mimeType;
        protected String chooserTitle;

        protected ProgressDialog progressDialog;

        public ImageShareTask(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle)
        {
            super();
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.chooserTitle = chooserTitle;
        }

        @Override
        protected Uri doInBackground(Void... params)
        {
            Uri sourceUri = null;
            FileOutputStream fos = null;
            try
            {
                File imgFolder = App.getInstance().getExternalCacheDir();
                if (!imgFolder.exists())
                {
                    imgFolder.mkdirs();
                }
                // determine format
                String fileName = activity.getString(R.string.app_name_short) + "-" + System.currentTimeMillis() / 1000;
                // The name is the short app name, a dash and the current time in whole seconds,
                // e.g. 12345678 ms gives -12345, followed by .jpg for image/jpeg or .png for
                // image/png, matched ignoring case; other types leave format null and add no
                // extension.
                Bitmap.CompressFormat format = null;
                if (mimeType.equalsIgnoreCase("image/jpeg"))
                {
                    format = Bitmap.CompressFormat.JPEG;
                    fileName += ".jpg";
                }
                else if (mimeType.equalsIgnoreCase("image/png"))
                {
                    format = Bitmap.CompressFormat.PNG;
                    fileName += ".png";
                }
                File file = new File(imgFolder, fileName);
                fos = new FileOutputStream(file);
                // The quality 85 applies to JPEG; PNG is lossless and ignores it.
                bitmap.compress(format, 85, fos);
                if (Build.VERSION.SDK_INT >= 24)
                {
                    sourceUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                }
                else
                {
                    sourceUri = Uri.fromFile(file);
                }
            }
            catch (Throwable t)
            {
                // On failure sourceUri is still null, since assigning it is the last step that can
                // fail, so onPostExecute skips sharing.
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + sourceUri + " )", t);
            }
            finally
            {
                // The stream is closed whether or not writing succeeded; errors from close are
                // ignored.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            return sourceUri;
        }

        @Override
        protected void onPostExecute(Uri sourceUri)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            // After a failed write no chooser appears; the user only sees the progress dialog
            // close.
            if (sourceUri != null)
            {
                shareImage(activity, sourceUri, mimeType, chooserTitle);
            }
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.share_progress_title);
            progressDialog.show();
        }
    }
}
