package app.favorites.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.core.AppSession;
import app.net.ToastHelper;

import com.w38s.R;

/**
 * Downloads a file a page offers into the public Downloads folder through the system
 * DownloadManager, which shows the progress and the finished file in a notification.
 */
public class FileDownloader {

    private final Activity activity;
    private final String url;
    private final String fileName;

    public FileDownloader(Activity activity, String url, String fileName) {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Hands the download to the system. Links to the app's server are signed for the account; a
     * missing file name is taken from the link.
     */
    public void start() {
        String link = AppSession.getInstance(activity).signUrl(url);
        String name = fileName == null || fileName.trim().isEmpty()
                ? URLUtil.guessFileName(url, null, null) : fileName.trim();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link))
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            ToastHelper.make(activity, activity.getString(R.string.downloading_web, name),
                    Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Not an http(s) link, or no storage to save into.
            MessageHelper.show(activity, activity.getString(R.string.download_failed_web, name), false);
        }
    }
}
