/*
 * Downloads files over HTTP and keeps each task's state in two places: an in-memory map, and one
 * JSON string in private SharedPreferences keyed by task id. Every public method takes a module
 * context that carries the parameters. Each first loads any stored paused or failed tasks, then
 * answers through that context's success or error callback. enqueue resolves a save path, stores
 * the task and starts a DownloadTask, whose worker thread streams the response to disk, can resume
 * with a Range header, and saves progress about once a second. Later calls pause, resume, remove
 * or query tasks, or act on a finished file by opening it, returning its path, or exporting it
 * through ACTION_CREATE_DOCUMENT. An export must be finished by passing the REQ_EXPORT result to
 * onActivityResult.
 */
package com.example.musicnotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * Preferences file and key that hold one JSON object mapping each task id to the fields that
     * toJson writes.
     */
    private static final String PREF_NAME = "download_tasks";
    private static final String KEY_TASKS = "tasks";
    
    private final Context context;
    /**
     * Holds only tasks created in this process or restored as paused or failed. Finished and
     * pending tasks from earlier runs are reached through the stored JSON instead.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Set before loading, so a load that throws part-way is not retried and keeps whatever tasks
     * were added before the failure.
     */
    private boolean storageLoaded = false;
    
    /**
     * These codes are written into the stored JSON and compared against the status filter in
     * query.
     */
    public static final int STATUS_PENDING = 0;   // 等待中
    public static final int STATUS_RUNNING = 1;   // 下载中
    public static final int STATUS_PAUSED = 2;    // 已暂停
    public static final int STATUS_SUCCESSFUL = 3; // 已完成
    public static final int STATUS_FAILED = 4;    // 已失败
    
    // 导出相关
    public static final int REQ_EXPORT = 2001;
    /**
     * Pending export, set by buildExportIntent and cleared by onActivityResult. A second build
     * before the result arrives replaces the first callback and path.
     */
    private UZModuleContext exportCallback;
    private String exportSourcePath;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    // 加载未完成的下载任务
    private void ensureStorageLoaded() {
        if (storageLoaded) return;
        storageLoaded = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // When nothing has been stored yet, "{}" yields an empty object and no tasks.
            JSONObject json = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String id = it.next();
                JSONObject t = json.getJSONObject(id);
                int status = t.optInt("status", STATUS_PENDING);
                // A task stored as running was cut off when its process ended, so it comes back as
                // paused and needs resume to continue.
                if (status == STATUS_RUNNING) status = STATUS_PAUSED;
                // Pending and successful entries stay out of memory. query and findSuccessfulPath
                // read them from storage.
                if (status == STATUS_PAUSED || status == STATUS_FAILED) {
                    DownloadInfo info = new DownloadInfo(
                        id, t.optString("url", ""),
                        t.optString("savePath", ""),
                        t.optString("title", "")
                    );
                    info.status = status;
                    info.totalSize = t.optLong("totalSize", 0);
                    info.finishSize = t.optLong("finishSize", 0);
                    info.progress = t.optInt("progress", 0);
                    info.mimeType = t.optString("mimeType", "");
                    info.reason = t.optString("reason", "");
                    info.allowResume = t.optBoolean("allowResume", false);
                    // Restored tasks are idle. No worker starts until resume is called.
                    tasks.put(id, new DownloadTask(context, info));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "加载任务失败", e);
        }
    }

    // 创建下载任务
    public void enqueue(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            String url = mContext.optString("url", "");
            // The thrown message reaches the caller through err in the catch below.
            if (url.isEmpty()) throw new Exception("缺少参数: url");
            
            String rawSavePath = mContext.optString("savePath", "");
            // With no savePath, the title also becomes the file name in the default directory.
            String title = mContext.optString("title", fileNameFromUrl(url));
            // Throws IllegalArgumentException for a path that escapes its base or contains "..",
            // which is reported as a creation failure.
            String finalPath = processSavePath(rawSavePath, title);
            
            String id = UUID.randomUUID().toString();
            DownloadInfo info = new DownloadInfo(id, url, finalPath, title);
            // New tasks resume by default, while a restored entry without the field defaults to
            // false.
            info.allowResume = mContext.optBoolean("allowResume", true);
            info.mimeType = mContext.optString("mimeType", "");
            // Stored with status pending. The stored entry changes only when the worker or pause
            // saves it again.
            saveTask(info);
            
            DownloadTask task = new DownloadTask(context, info);
            tasks.put(id, task);
            // start hands the download to its own thread, so the id is returned at once.
            task.start();
            
            JSONObject result = new JSONObject();
            result.put("id", id);
            mContext.success(result, false);
        } catch (Exception e) {
            err(mContext, "下载任务创建失败: " + e.getMessage());
        }
    }

    // 查询下载
    public void query(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            JSONArray list = new JSONArray();
            // In-memory tasks are listed first, so their live state wins over a stored copy with
            // the same id.
            for (DownloadTask task : tasks.values()) {
                list.put(toJson(task.info));
            }
            
            // 从本地缓存补充内存中没有的任务
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Stored entries not yet listed, such as finished or pending tasks, are added exactly
            // as stored.
            JSONObject stored = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
            Iterator<String> it = stored.keys();
            while (it.hasNext()) {
                String id = it.next();
                boolean found = false;
                // A linear scan of the list for each stored id, so the cost grows with the product
                // of both counts.
                for (int i = 0; i < list.length(); i++) {
                    if (id.equals(list.getJSONObject(i).optString("id"))) { found = true; break; }
                }
                if (!found) list.put(stored.getJSONObject(id));
            }
            
            // 按id过滤
            JSONArray idsFilter = mContext.optJSONArray("ids");
            // The filters apply in order, ids then status. An absent ids array or a status of -1
            // means no filtering.
            if (idsFilter != null) {
                Set<String> idSet = new HashSet<>();
                for (int i = 0; i < idsFilter.length(); i++) idSet.add(idsFilter.optString(i));
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Requested ids that match no task are simply left out.
                    if (idSet.contains(item.optString("id"))) filtered.put(item);
                }
                list = filtered;
            }
            // 按状态过滤
            int statusFilter = mContext.optInt("status", -1);
            if (statusFilter != -1) {
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (item.optInt("status", -1) == statusFilter) filtered.put(item);
                }
                list = filtered;
            }
            
            JSONObject result = new JSONObject();
            result.put("data", list);
            mContext.success(result, false);
        } catch (Exception e) {
            err(mContext, "查询失败: " + e.getMessage());
        }
    }

    public void pause(UZModuleContext mContext) {
        ensureStorageLoaded();
        // A missing id becomes "", which matches no task.
        DownloadTask task = tasks.get(mContext.optString("id", ""));
        try {
            JSONObject result = new JSONObject();
            if (task != null) {
                // pause acts only on a running task, but the reply reports true for any existing
                // task.
                task.pause();
                result.put("status", true);
                result.put("msg", "已暂停");
            } else {
                result.put("status", false);
                result.put("msg", "任务不存在");
            }
            mContext.success(result, false);
        } catch (Exception e) {}
    }

    public void resume(UZModuleContext mContext) {
        ensureStorageLoaded();
        DownloadTask task = tasks.get(mContext.optString("id", ""));
        try {
            JSONObject result = new JSONObject();
            if (task != null) {
                // resume acts only on a paused or failed task, yet the reply reports true for any
                // existing task.
                task.resume();
                result.put("status", true);
                result.put("msg", "已恢复");
            } else {
                result.put("status", false);
                result.put("msg", "任务不存在");
            }
            mContext.success(result, false);
        } catch (Exception e) {}
    }
    
    // 删除下载任务
    public void remove(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            JSONArray ids = mContext.optJSONArray("ids");
            if (ids == null) throw new Exception("缺少参数: ids");
            boolean deleteFiles = mContext.optBoolean("deleteFiles", false);
            
            int removed = 0;
            // Workers save under the same lock, so none writes a removed task back or undoes this.
            synchronized (DownloadHelper.class) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                JSONObject store = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
            
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i);
                    // The task leaves memory even when its id is not in storage.
                    DownloadTask task = tasks.remove(id);
                    // cancel disconnects and interrupts the worker. The worker's saveTask checks
                    // isCanceled under this same lock, so the entry is not written back.
                    if (task != null) task.cancel();
                    // Only ids found in storage are counted. enqueue stores a task before adding
                    // it to the map.
                    if (store.has(id)) {
                        // 删除文件
                        if (deleteFiles) {
                            String path = store.getJSONObject(id).optString("savePath", "");
                            if (!path.isEmpty()) {
                                File file = new File(path);
                                // The result of delete is ignored, so a file that cannot be
                                // removed still counts the task as removed.
                                if (file.exists()) file.delete();
                            }
                        }
                        store.remove(id);
                        removed++;
                    }
                }
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so later reads under the lock see the removal.
                prefs.edit().putString(KEY_TASKS, store.toString()).apply();
            }
            JSONObject result = new JSONObject();
            // Reports -1 instead of 0 when nothing matched. For example, ids ["x"] with no stored
            // x gives -1.
            result.put("number", removed > 0 ? removed : -1);
            mContext.success(result, false);
        } catch (Exception e) {
            err(mContext, "删除失败: " + e.getMessage());
        }
    }
    
    // 用外部应用打开已下载文件
    public void openDownloadedFile(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            // Returns null unless the task's status is successful, so an unfinished task is
            // reported as missing.
            String path = findSuccessfulPath(mContext.optString("id", ""));
            JSONObject result = new JSONObject();
            if (path == null || !new File(path).exists()) {
                result.put("status", false); result.put("msg", "文件不存在");
                mContext.success(result, false); return;
            }
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 24, file URIs passed to other apps throw. A content URI is taken from a
            // FileProvider whose authority is the package name plus ".provider", and that provider
            // must be declared for the app.
            Uri uri = (Build.VERSION.SDK_INT >= 24)
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
                : Uri.fromFile(file);
            // Lets the receiving app read the content URI for as long as it handles this intent.
            if (Build.VERSION.SDK_INT >= 24) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, mimeType(path));
            // NEW_TASK is needed because this context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Throws when no installed app handles the type. That case is reported as status
                // false, not as an error.
                context.startActivity(intent);
                result.put("status", true); result.put("msg", "已打开");
            } catch (Exception ex) {
                result.put("status", false); result.put("msg", "没有应用可打开");
            }
            mContext.success(result, false);
        } catch (Exception e) {
            err(mContext, "打开失败: " + e.getMessage());
        }
    }
    
    // 获取用于分享的文件路径
    public void getShareUri(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            String path = findSuccessfulPath(mContext.optString("id", ""));
            JSONObject result = new JSONObject();
            if (path == null || !new File(path).exists()) {
                result.put("status", false); result.put("msg", "文件不存在");
                mContext.success(result, false); return;
            }
            // The "uri" key carries a plain file path, not a content URI.
            result.put("status", true); result.put("uri", path); result.put("mimeType", mimeType(path));
            mContext.success(result, false);
        } catch (Exception e) {
            err(mContext, "获取分享路径失败: " + e.getMessage());
        }
    }
    
    // 导出到用户选择的位置
    public Intent buildExportIntent(UZModuleContext mContext) {
        ensureStorageLoaded();
        try {
            String path = findSuccessfulPath(mContext.optString("id", ""));
            if (path == null || !new File(path).exists()) {
                JSONObject result = new JSONObject();
                result.put("status", false); result.put("msg", "文件不存在");
                mContext.success(result, false); return null;
            }
            // Kept so onActivityResult can reply later. The caller must start the returned intent
            // with request code REQ_EXPORT.
            this.exportCallback = mContext;
            this.exportSourcePath = path;
            // The user picks the destination, and the result carries a content URI to write to.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType(path));
            // The source file's name is offered as the default name for the new document.
            intent.putExtra(Intent.EXTRA_TITLE, new File(path).getName());
            return intent;
        } catch (Exception e) {
            err(mContext, "导出失败: " + e.getMessage());
            return null;
        }
    }
    
    // 处理导出结果
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller route other request codes elsewhere.
        if (requestCode != REQ_EXPORT) return false;
        // The code is still consumed when no export is pending, for example after an earlier
        // result already answered it.
        if (exportCallback == null) return true;
        UZModuleContext mc = exportCallback;
        // Both fields are cleared before the copy, so a repeated result cannot reply twice.
        exportCallback = null;
        String src = exportSourcePath;
        exportSourcePath = null;
        try {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                // The source file is copied through the content resolver, because the chosen
                // destination is a content URI, not a path.
                try (FileInputStream fis = new FileInputStream(src);
                     OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new IOException("无法写入目标");
                    // With an 8 KB buffer, read returns 0 only on a zero-length buffer, so the ">
                    // 0" test stops at end of file like "!= -1" would.
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
                    os.flush();
                }
                JSONObject res = new JSONObject();
                res.put("status", true); res.put("uri", uri.toString()); res.put("msg", "已导出");
                mc.success(res, false);
            } else {
                JSONObject res = new JSONObject();
                res.put("status", false); res.put("msg", "用户取消");
                mc.success(res, false);
            }
        } catch (Exception e) {
            try { JSONObject err = new JSONObject(); err.put("msg", "导出失败: " + e.getMessage()); mc.error(err, false); } catch (JSONException ignored) {}
        }
        return true;
    }
    
    private String findSuccessfulPath(String id) {
        // Memory is checked first, because a running or just-finished task may be newer than its
        // stored copy.
        DownloadTask t = tasks.get(id);
        if (t != null && t.info.status == STATUS_SUCCESSFUL) return t.info.savePath;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
            // A stored entry counts only if it was saved as successful.
            if (json.has(id) && json.getJSONObject(id).optInt("status") == STATUS_SUCCESSFUL) return json.getJSONObject(id).optString("savePath", "");
        } catch (Exception ignored) {}
        return null;
    }
    
    /**
     * The whole task map lives in one preferences string, so each save reads, updates one entry
     * and rewrites it all, under a lock that every such rewrite takes.
     */
    private void saveTask(DownloadInfo info) {
        try {
            synchronized (DownloadHelper.class) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                JSONObject json = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
                // Replaces only this id's entry and leaves the others as they were read.
                json.put(info.id, toJson(info));
                prefs.edit().putString(KEY_TASKS, json.toString()).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "保存失败", e);
        }
    }
    
    // 将下载信息转换为 JSON
    private JSONObject toJson(DownloadInfo info) throws JSONException {
        // Writes the same fields as DownloadTask.toJson. headers is not stored, so restored tasks
        // have none.
        JSONObject j = new JSONObject();
        j.put("id", info.id); j.put("status", info.status); j.put("url", info.url);
        j.put("savePath", info.savePath); j.put("title", info.title);
        j.put("totalSize", info.totalSize); j.put("finishSize", info.finishSize);
        j.put("progress", info.progress);
        j.put("mimeType", info.mimeType != null ? info.mimeType : "");
        j.put("reason", info.reason != null ? info.reason : "");
        j.put("allowResume", info.allowResume);
        return j;
    }
    
    /**
     * Sends {msg} through the error callback. If the JSON cannot be built, no callback is sent.
     */
    static void err(UZModuleContext mContext, String msg) {
        try { JSONObject e = new JSONObject(); e.put("msg", msg); mContext.error(e, false); } catch (JSONException ignored) {}
    }
    
    private String processSavePath(String userPath, String title) {
        // A blank path falls back to the default directory, using the title as the file name.
        if (userPath == null || userPath.trim().isEmpty()) return defaultPath(title);
        if (userPath.startsWith("fs://")) {
            String rel = userPath.replace("fs://", "");
            while (rel.startsWith("/")) rel = rel.substring(1);
            File f = within(context.getFilesDir(), new File(context.getFilesDir(), rel));
            File p = f.getParentFile();
            // Missing parent folders are created here, before any download starts.
            if (p != null && !p.exists()) p.mkdirs();
            return f.getAbsolutePath();
        }
        // Absolute external paths are kept as given once every "/" or "\" segment is checked for
        // "..". They are not renamed, so an existing file at that path is reused.
        if (userPath.startsWith("/storage/") || userPath.startsWith("/sdcard/")) {
            for (String seg : userPath.split("[/\\\\]")) {
                if (seg.equals("..")) throw new IllegalArgumentException("无效的保存路径");
            }
            return userPath;
        }
        // Any other string is treated as a file name inside the default directory, for example
        // "song.mp3".
        return defaultPath(userPath);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the base path plus a separator
     * rejects the base itself and siblings such as "files2" next to "files".
     */
    private static File within(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String c = f.getCanonicalPath();
            if (c.startsWith(b + File.separator)) return f;
        } catch (IOException ignored) {}
        // An IOException while resolving paths also ends here as a rejection.
        throw new IllegalArgumentException("无效的保存路径");
    }
    
    private String defaultPath(String fileName) {
        // Uses the app-specific external Downloads folder, or the internal files folder when
        // external storage is unavailable.
        File d = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (d == null) d = context.getFilesDir();
        if (!d.exists()) d.mkdirs();
        // The requested name is checked on its own first, so a name that escapes the folder is
        // rejected before any renaming.
        within(d, new File(d, fileName));
        return within(d, unique(d, fileName)).getAbsolutePath();
    }
    
    /**
     * Appends a counter before the extension until the name is free. If "a.mp3" exists, the result
     * is "a(1).mp3", then "a(2).mp3". A name without a dot gives "file(1)".
     */
    private File unique(File dir, String name) {
        File f = new File(dir, name); int i = 1;
        while (f.exists()) {
            int dot = name.lastIndexOf('.');
            String n, ext;
            if (dot > -1) { ext = name.substring(dot); n = name.substring(0, dot); } else { n = name; ext = ""; }
            f = new File(dir, n + "(" + i + ")" + ext); i++;
        }
        return f;
    }
    
    private String fileNameFromUrl(String url) {
        // The query is cut off first, so a slash inside it does not count. The rest is decoded
        // before splitting, so an encoded slash also counts as a separator, and an encoded "?"
        // still ends the name. A missing or trailing slash gives "downloaded_file".
        // ".../a%20b.mp3?x=1" gives "a b.mp3".
        try { int q0 = url.indexOf('?'); String d = URLDecoder.decode(q0 == -1 ? url : url.substring(0, q0), "UTF-8"); int i = d.lastIndexOf('/');
            if (i == -1 || i >= d.length() - 1) return "downloaded_file";
            String n = d.substring(i + 1); int q = n.indexOf('?');
            if (q != -1) n = n.substring(0, q);
            return n;
        } catch (Exception e) { return "downloaded_file"; }
    }
    
    /**
     * The extension is taken after the last dot of the whole path, so "/a.b/file" yields "b/file"
     * and falls to the default. A leading or trailing dot gives no extension.
     */
    private String mimeType(String path) {
        int d = path.lastIndexOf('.');
        String ext = (d > 0 && d < path.length() - 1) ? path.substring(d + 1).toLowerCase() : "";
        switch (ext) {
            case "pdf": return "application/pdf";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "avi": return "video/x-msvideo";
            case "mov": return "video/quicktime";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "txt": return "text/plain";
            case "zip": return "application/zip";
            case "rar": return "application/x-rar-compressed";
            default: return "*/*";
        }
    }
    // 下载任务信息
    public static class DownloadInfo {
        String id, url, savePath, title;
        int status, progress;
        long totalSize, finishSize;
        String mimeType, reason;
        boolean allowResume;
        Map<String, String> headers;
        
        /**
         * Starts as pending with empty mimeType and reason, so toJson never writes null for these
         * two fields from here.
         */
        DownloadInfo(String id, String url, String savePath, String title) {
            this.id = id; this.url = url; this.savePath = savePath; this.title = title;
            this.status = STATUS_PENDING; this.mimeType = ""; this.reason = "";
        }
    }
    // 下载任务逻辑
    private static class DownloadTask {
        /**
         * Shared with the outer class, which reads status and savePath while the worker is writing
         * them.
         */
        private final DownloadInfo info;
        private final Context context;
        /**
         * Future of the latest run. start waits on the one it replaces.
         */
        private Future<?> future;
        /**
         * Volatile because pause and cancel set them on the caller's thread while the worker reads
         * them in its loop.
         */
        private volatile boolean isPaused, isCanceled;
        private PowerManager.WakeLock wakeLock;
        /**
         * Opened by the worker and disconnected from other threads by pause and cancel.
         */
        private HttpURLConnection connection;
        /**
         * Time of the last progress save. It persists across runs, so a resume may save on its
         * first chunk.
         */
        private long lastSaveTime = 0;
        /**
         * Run counter. A worker whose number no longer equals runs has been superseded and stops
         * writing status.
         */
        private volatile int runs;
        
        DownloadTask(Context context, DownloadInfo info) {
            this.context = context;
            this.info = info;
        }
        
        void start() {
            // Prevents a second worker while one run is active.
            if (info.status == STATUS_RUNNING) return;
            info.status = STATUS_RUNNING; isPaused = false; isCanceled = false;
            // Each start() is a new run. A worker of an earlier run that is still ending, after a
            // pause with a resume right behind it, leaves the status and the file to this one.
            final int run = ++runs;
            // Captured before the field is replaced, so the new worker can wait for the earlier
            // one.
            final Future<?> previous = future;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running with the screen off. The 30-minute
                // timeout lets it end on its own, and the app needs the WAKE_LOCK permission.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicDownload::WakelockTag");
                wakeLock.acquire(30*60*1000L);
            }
            // A local copy, so finally releases this run's lock even if a later start has replaced
            // the field.
            final PowerManager.WakeLock lock = wakeLock;
            // Every start(), including each resume, gets its own single-thread executor, shut down
            // once its download has run, so that its thread ends.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            future = exec.submit(() -> {
                // The earlier worker ends first, so one worker at a time writes the file and uses
                // the connection.
                try { if (previous != null) previous.get(); } catch (Exception ignored) {}
                // An exception counts as a failure only if nothing paused or canceled the task and
                // no later run has started.
                try { download(run); } catch (Exception e) {
                    Log.e(TAG, "下载错误: " + e.getMessage(), e);
                    // 暂停时断开连接引起的异常不算失败
                    if (!isCanceled && !isPaused && run == runs) { info.status = STATUS_FAILED; info.reason = e.getMessage(); saveTask(); }
                } finally {
                    // Always disconnects, whether the download ended, failed or was stopped.
                    closeConn();
                    if (lock != null && lock.isHeld()) lock.release();
                }
            });
            // shutdown lets the submitted task finish and then lets the thread end.
            exec.shutdown();
        }
        
        void pause() {
            if (info.status != STATUS_RUNNING) return;
            // The status is saved before disconnecting. The blocked read then throws, and start
            // ignores that exception because isPaused is set.
            isPaused = true; info.status = STATUS_PAUSED; saveTask(); closeConn();
        }
        
        /**
         * A failed task restarts here too, continuing from the partial file when allowResume is
         * set.
         */
        void resume() {
            if (info.status != STATUS_PAUSED && info.status != STATUS_FAILED) return;
            start();
        }
        
        void cancel() {
            // The failed status stays in memory only. remove deletes the stored entry, and
            // saveTask skips canceled tasks.
            isCanceled = true; info.status = STATUS_FAILED;
            if (connection != null) { try { connection.disconnect(); connection = null; } catch (Exception ignored) {} }
            // cancel(true) interrupts the worker thread if it is still running.
            if (future != null && !future.isDone()) future.cancel(true);
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
        
        private void download(int run) throws Exception {
            URL url = new URL(info.url);
            File f = new File(info.savePath);
            File p = f.getParentFile();
            // Creates the folders again, because a restored task's directory may have been removed
            // since it was saved.
            if (p != null && !p.exists()) p.mkdirs();
            long downloaded = 0;
            // The resume offset is the length of the partial file already on disk, or 0 when the
            // task does not resume. finishSize starts there so the loop's running total continues
            // from it.
            if (info.allowResume && f.exists()) downloaded = f.length();
            info.finishSize = downloaded;
            
            // Kept in the field so pause and cancel can disconnect it from another thread.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36");
            connection.setRequestProperty("Accept", "*/*");
            // Asks for an uncompressed body, so Content-Length matches the bytes written to the
            // file.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (info.headers != null) for (Map.Entry<String,String> e : info.headers.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
            // For example, 100 bytes on disk sends "bytes=100-".
            if (info.allowResume && downloaded > 0) connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            connection.connect();
            int code = connection.getResponseCode();
            // Any other code fails the run. For example, 416 for a range past the end of the file
            // counts as a failure.
            if (code != 200 && code != 206) throw new IOException("HTTP错误: " + code);
            // A server that ignores Range answers 200 with the whole file, which then replaces
            // the partial one instead of being appended to it.
            if (code == 200) info.finishSize = downloaded = 0;
            
            String cl = connection.getHeaderField("Content-Length");
            String cr = connection.getHeaderField("Content-Range");
            // For example, "bytes 100-999/1000" gives a total of 1000.
            if (cr != null && cr.contains("/")) info.totalSize = Long.parseLong(cr.split("/")[1]);
            else if (cl != null) {
                info.totalSize = Long.parseLong(cl);
                // For a resumed request, Content-Length counts only the remaining bytes. For
                // example, 900 remaining plus 100 on disk gives 1000.
                if (info.allowResume && downloaded > 0) info.totalSize += downloaded;
            } else info.totalSize = -1;
            
            String ct = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg".
            if (ct != null && !ct.isEmpty()) info.mimeType = ct.split(";")[0];
            
            // The file is appended only when resuming. Otherwise FileOutputStream truncates it.
            try (InputStream in = connection.getInputStream();
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f, info.allowResume && downloaded > 0), 512*1024)) {
                // Reads and buffered writes move up to 512 KB at a time.
                byte[] buf = new byte[512*1024];
                // total starts at finishSize, which is 0 after a 200 response.
                int len; long total = info.finishSize;
                // The flags are checked only after a read returns. pause() and cancel() also
                // disconnect, which makes a blocked read throw, and start() ignores that exception
                // while either flag is set or a later run has begun.
                while ((len = in.read(buf)) != -1 && !isPaused && !isCanceled && run == runs) {
                    out.write(buf, 0, len); total += len; info.finishSize = total;
                    // For example, 500 of 1000 bytes gives 50. The long product avoids overflow,
                    // and an unknown total of -1 leaves progress unchanged.
                    if (info.totalSize > 0) info.progress = (int)(total * 100 / info.totalSize);
                    long now = System.currentTimeMillis();
                    // Saves are throttled to about one per second, because each one rewrites the
                    // whole stored JSON.
                    if (now - lastSaveTime > 1000) { saveTask(); lastSaveTime = now; }
                }
                // Flushes whatever has been read, including a partial file left by a pause.
                out.flush();
                // A superseded run leaves status and file handling to the newer run.
                if (run != runs) return;
                // On success, finishSize is set to the reported total, so the stored numbers match
                // when the byte count differs.
                if (isPaused) info.status = STATUS_PAUSED;
                else if (isCanceled) { info.status = STATUS_FAILED; info.reason = "已取消"; f.delete(); }
                else { info.status = STATUS_SUCCESSFUL; info.progress = 100; if (info.totalSize > 0) info.finishSize = info.totalSize; }
                // Stores the final state. For a canceled task, saveTask returns without writing.
                saveTask();
            }
        }
        
        private void closeConn() { if (connection != null) { try { connection.disconnect(); } catch (Exception ignored) {} } }
        
        /**
         * Same read-modify-write as the outer saveTask, under the same lock, called from the
         * worker thread and from pause(). A task that remove() canceled is no longer saved.
         */
        private void saveTask() {
            try {
                synchronized (DownloadHelper.class) {
                    // Checked inside the lock, so once remove has run under the lock, this task's
                    // entry is never written back.
                    if (isCanceled) return;
                    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    JSONObject json = new JSONObject(prefs.getString(KEY_TASKS, "{}"));
                    json.put(info.id, toJson());
                    prefs.edit().putString(KEY_TASKS, json.toString()).apply();
                }
            } catch (Exception e) { Log.e(TAG, "保存失败", e); }
        }
        
        /**
         * Mirrors the outer toJson, because this static nested class cannot call that instance
         * method.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("id", info.id); j.put("status", info.status); j.put("url", info.url);
            j.put("savePath", info.savePath); j.put("title", info.title);
            j.put("totalSize", info.totalSize); j.put("finishSize", info.finishSize);
            j.put("progress", info.progress);
            j.put("mimeType", info.mimeType != null ? info.mimeType : "");
            j.put("reason", info.reason != null ? info.reason : "");
            j.put("allowResume", info.allowResume);
            return j;
        }
    }
}
