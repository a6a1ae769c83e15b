/*
 * Lets the user pick any openable file and hands back a readable local copy. buildIntent gives the
 * picker intent, the caller starts it for result with getRequestCode, and then passes the result
 * to onActivityResult. That method copies the content into the cache directory and reports through
 * the callback set beforehand. With no callback set the result is dropped, though the request
 * still counts as handled.
 */
package com.example.musicnotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelectFileHelper {

    private static final int REQ_SELECT_FILE = 2002;

    public interface Callback {
        void onResult(boolean success, String path, String msg);
    }

    private final Context context;
    private Callback callback;

    public SelectFileHelper(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getRequestCode() {
        return REQ_SELECT_FILE;
    }

    // 系统文件选择器，任意可打开的文件
    public Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    // 只处理自己的请求码；选中的内容复制到缓存目录，回调可读的路径
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can pass them on; every own code
        // returns true, including cancelled and failed ones.
        if (requestCode != REQ_SELECT_FILE) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (callback != null) callback.onResult(false, null, "用户取消");
            return true;
        }
        Uri uri = data.getData();
        try {
            // A later pick with the same name overwrites the earlier copy, since FileOutputStream
            // truncates the target.
            File target = new File(context.getCacheDir(), displayName(uri));
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new IOException("无法读取文件");
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (callback != null) callback.onResult(true, target.getAbsolutePath(), null);
        } catch (Exception e) {
            if (callback != null) callback.onResult(false, null, "读取文件失败: " + e.getMessage());
        }
        return true;
    }

    private String displayName(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // getName keeps only the last segment of the name, so the copy lands directly in the
            // cache directory; a failing query falls through to the URI's last segment, and with
            // none the name is selected_file.
            if (c != null && c.moveToFirst() && c.getString(0) != null) return new File(c.getString(0)).getName();
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last != null ? new File(last).getName() : "selected_file";
    }
}
