/*
 * Exposes script-callable jsmethod_ entry points that drive a native MediaPlayer, a custom
 * two-layout notification and a JSON playlist, plus thin pass-throughs to download, user-info and
 * file-picker helpers. jsmethod_open builds the RemoteViews, the Notification and its click
 * PendingIntents, and starts the foreground service. Later calls change those views and re-post
 * the same notification under NOTIFICATION_ID. Playback goes through playAudioInternal, whose
 * listeners keep isPlaying, position and duration current, run a main-thread progress loop and
 * advance the playlist via autoNext when a track completes. Notification buttons arrive as
 * broadcasts at the nested receiver, which reaches the live module only through the static
 * instance that jsmethod_open sets and cleanup clears.
 */
package com.example.musicnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.uzmap.pkg.LauncherUI;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicNotify extends UZModule {

	private static final boolean DEBUG = true;

	private static final String TAG = "MusicNotify";

	/**
	 * Set by jsmethod_open and nulled by cleanup; the broadcast receiver has no other route to the
	 * module, so notification buttons leave playback alone before open and after close.
	 */
	public static MusicNotify instance;

	/**
	 * One fixed id is used for every notify and cancel call, so each re-post replaces the single
	 * notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 19890305;
	/** 图片圆角半径 **/
	private int fileBorderRadius = 0;

	/**
	 * Action strings for the broadcast intents; setupClickEvents addresses the first five to
	 * MusicNotificationReceiver, whose switch matches on these same constants.
	 */
	public static final String ACTION_PRE_SONG = "action.presong";
	public static final String ACTION_NEXT_SONG = "action.nextsong";
	public static final String ACTION_CLOSE_SONG = "action.closesong";
	public static final String ACTION_PLAY_SONG = "action.playsong";
	public static final String ACTION_PAUSE_SONG = "action.pausesong";
	public static final String ACTION_OPEN_APP = "action.otherer";

	/**
	 * Created in jsmethod_open and handed to the builder in createNotification; later setters
	 * change these views and then call notify with the existing notification object.
	 */
	private RemoteViews bigView;// 通知栏大布局
	private RemoteViews normalView;// 通知栏小布局
	private Notification notification;
	private Notification.Builder builder;

	/**
	 * Resolved once, on the first jsmethod_open, and used as the notification title.
	 */
	private String appName = "";
	/**
	 * Static so the receiver can read it; set from the wakeUpApp option in jsmethod_open and reset
	 * by cleanup.
	 */
	public static boolean wakeApp = false;// 点击通知栏是否唤醒应用
	private boolean clickOpenApp = false;// wakeUpApp 参数

	/**
	 * Static; jsmethod_open changes it only when the caller passes the key, and cleanup resets it
	 * to false.
	 */
	public static boolean clickPlayOrPauseButtonToChangeStatus = false; // 点击播放或暂停按钮是否更换状态
	private NotificationManager notificationManager;
	/**
	 * Written by the image-loader thread and read on the main thread by the handler callback; the
	 * handler message only signals that a new bitmap is ready.
	 */
	private Bitmap coverBitmap; // 专辑封面

	/**
	 * Callback of the most recent jsmethod_open; completion and receiver button events are
	 * reported through it, so they go to whichever open call came last.
	 */
	public static UZModuleContext moduleContext;
	/**
	 * Created by initHandler in jsmethod_open. setFile posts message 1 to it, so setFile needs
	 * open to have run first; otherwise the loader thread throws into its own catch and the cover
	 * is dropped.
	 */
	private Handler handler;
	
	// ========== MediaPlayer 相关变量 ==========
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the current player's audio session in initAudioEffects and released whenever the
     * player is replaced or stopped.
     */
    private Equalizer equalizer;
    /**
     * Zero-based index into EQ_PRESETS; the JS side uses one-based numbers, so every reply and
     * every replay passes currentEqPreset + 1.
     */
    private int currentEqPreset = 0;
    private boolean eqEnabled = false;
    /**
     * False from player creation until onPrepared; it guards seek, equalizer and receiver toggles,
     * which MediaPlayer rejects in the unprepared state.
     */
    private boolean isPrepared = false;
    private boolean isPlaying = false;
    /**
     * Milliseconds, refreshed by the progress loop, pause and seek; the focus-gain handler also
     * reads a value above 0 as a sign that the track had started.
     */
    private int currentPosition = 0;
    private int duration = 0;
    private String currentUrl;
    /**
     * Bound to the main looper so the progress runnable runs on the UI thread whatever thread
     * calls startProgressUpdates.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The single live progress loop; start and stop both go through removeCallbacks on this field,
     * so at most one loop is scheduled.
     */
    private Runnable progressUpdater;
    
    /**
     * Polling period of the progress loop; notification redraws are throttled separately by
     * NOTIFY_PROGRESS_INTERVAL.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 300; // UI 进度更新间隔（毫秒）
    
    // ========== 播放列表相关 ==========
    private JSONArray playlist = null;
    /**
     * Not checked against the list length when set from JS; list-loop stepping wraps it back into
     * range, while single-loop mode reads it as given.
     */
    private int playlistIndex = 0;
    /**
     * Any value other than 2 or 3 falls through to list-loop stepping in autoNext and autoPrev.
     */
    private int playMode = 1; // 1: 列表循环, 2: 单曲循环, 3: 随机播放
    
    // ========== 通知栏进度更新频率控制 ==========
    private static final int NOTIFY_PROGRESS_INTERVAL = 1000; // 通知栏进度更新间隔（ms）
    /**
     * Wall-clock time of the last throttled progress redraw; it starts at 0, so the first tick
     * always redraws.
     */
    private long lastNotifyUpdate = 0;
    
	/**
	 * Builds the audio manager and focus listener at once; if getContext is null here,
	 * requestAudioFocus retries initAudioManager later.
	 */
	public MusicNotify(UZWebView webView) {
		super(webView);
		initAudioManager();
	}

    private DownloadHelper downloadHelper;
    private UserHelper userHelper;

    /**
     * Helpers are created on first use; jsmethod_close drops the download helper, so the next
     * download call builds a fresh one.
     */
    private DownloadHelper ensureDownloadHelper() {
        if (downloadHelper == null) downloadHelper = new DownloadHelper(getContext());
        return downloadHelper;
    }
    
    private UserHelper ensureUserHelper() {
        if (userHelper == null) userHelper = new UserHelper(getContext());
        return userHelper;
    }

    public void jsmethod_setUserInfo(final UZModuleContext moduleContext) {
        ensureUserHelper().setUserInfo(moduleContext);
    }

    public void jsmethod_getUserInfo(final UZModuleContext moduleContext) {
        ensureUserHelper().getUserInfo(moduleContext);
    }
    
    /**
     * Null before jsmethod_open and after cleanup.
     */
    public Notification getNotification() {
	    return notification;
	}
	
    /**
     * Replaces the list, index and mode without touching the current player; tracks from the new
     * list start only through next, prev or a completion.
     */
    @SuppressWarnings("unused")
	public void jsmethod_setPlaylist(final UZModuleContext moduleContext) {
	    try {
	        // optJSONArray returns null when "list" is missing or not an array, which makes
	        // autoNext and autoPrev return at once.
	        playlist = moduleContext.optJSONArray("list");
	        playlistIndex = moduleContext.optInt("index", 0);
	        playMode = moduleContext.optInt("mode", 1);
	        
	        JSONObject ret = new JSONObject();
	        ret.put("status", true);
	        ret.put("index", playlistIndex);
	        ret.put("mode", playMode);
	        moduleContext.success(ret, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
    
    public void jsmethod_getCurrentIndex(final UZModuleContext moduleContext) {
	    try {
	        JSONObject ret = new JSONObject();
	        ret.put("status", true);
	        ret.put("index", playlistIndex);
	        moduleContext.success(ret, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * autoNext runs first, so the reported index is the new one; in single-loop mode next replays
	 * the same track instead of advancing, and with an empty list the index is unchanged.
	 */
	public void jsmethod_next(final UZModuleContext moduleContext) {
	    autoNext();
	    try {
	        JSONObject ret = new JSONObject();
	        ret.put("status", true);
	        ret.put("index", playlistIndex);
	        moduleContext.success(ret, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * autoPrev has no single-loop branch, so in mode 2 prev steps backward exactly as in list
	 * loop.
	 */
	public void jsmethod_prev(final UZModuleContext moduleContext) {
	    autoPrev();
	    try {
	        JSONObject ret = new JSONObject();
	        ret.put("status", true);
	        ret.put("index", playlistIndex);
	        moduleContext.success(ret, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
     * 自动下一首（无错误提示）
     */
    private void autoNext() {
        // With no list, completion and the next and previous buttons leave playback as it is.
        if (playlist == null || playlist.length() == 0) {
            return;
        }
        
        // Mode 2 replays the same index with looping on, so the player repeats the track itself
        // and onCompletion does not fire for it again.
        if (playMode == 2) { // 单曲循环
            try {
                JSONObject current = playlist.getJSONObject(playlistIndex);
                String url = current.optString("playurl");
                if (!url.isEmpty()) {
                    // The stored preset is zero-based, so adding 1 turns it back into the 1..12
                    // form that playAudioInternal expects.
                    playAudioInternal(url, currentEqPreset + 1, true, 0);
                    // 更新通知栏信息
                    updateNotificationInfo(current);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        
        // With a single item the index stays put and that item plays again.
        if (playMode == 3) { // 随机播放
            if (playlist.length() > 1) {
                int newIndex;
                int maxTry = 10;
                int tryCount = 0;
                // Draws until the index differs from the current one and gives up after 10 draws
                // so the loop always ends; with 2 items each draw repeats the current index with
                // probability 1/2, so all 10 do with probability 1/1024 and the same track plays
                // again.
                do {
                    newIndex = (int) (Math.random() * playlist.length());
                    tryCount++;
                } while (newIndex == playlistIndex && tryCount < maxTry);
                playlistIndex = newIndex;
            }
        } else { // 列表循环（默认）
            // Wraps forward: on a 3-item list index 2 steps to 3, which resets to 0.
            playlistIndex++;
            if (playlistIndex >= playlist.length()) {
                playlistIndex = 0;
            }
        }
        
        // Shuffle and list loop both play without looping; an empty playurl leaves the index moved
        // but starts nothing.
        try {
            JSONObject next = playlist.getJSONObject(playlistIndex);
            String url = next.optString("playurl");
            if (!url.isEmpty()) {
                playAudioInternal(url, currentEqPreset + 1, false, 0);
                updateNotificationInfo(next);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 自动上一首（无错误提示）
     */
    private void autoPrev() {
        if (playlist == null || playlist.length() == 0) {
            return;
        }
        
        if (playMode == 3) { // 随机播放
            if (playlist.length() > 1) {
                int newIndex;
                int maxTry = 10;
                int tryCount = 0;
                do {
                    newIndex = (int) (Math.random() * playlist.length());
                    tryCount++;
                } while (newIndex == playlistIndex && tryCount < maxTry);
                playlistIndex = newIndex;
            }
        } else { // 列表循环（默认）
            // Wraps backward: index 0 on a 3-item list becomes 2.
            playlistIndex--;
            if (playlistIndex < 0) {
                playlistIndex = playlist.length() - 1;
            }
        }
        
        try {
            JSONObject prev = playlist.getJSONObject(playlistIndex);
            String url = prev.optString("playurl");
            if (!url.isEmpty()) {
                playAudioInternal(url, currentEqPreset + 1, false, 0);
                updateNotificationInfo(prev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * 更新通知栏信息
     */
    private void updateNotificationInfo(JSONObject song) {
        // Only the title and the cover change here; the singer text set by open or updateInfo
        // stays. Any exception, such as views not built yet, is caught and printed.
        try {
            String musicName = song.optString("name", "未知音乐");
            String file = song.optString("pic", "");
            
            int nameId = getResourceId("song_name", "id");
            if (nameId != 0) {
                normalView.setTextViewText(nameId, musicName);
                bigView.setTextViewText(nameId, musicName);
            }
            
            if (!file.isEmpty()) {
                String lowerFile = file.toLowerCase();
                if (lowerFile.startsWith("fs://") || lowerFile.startsWith("widget://")) {
                    file = convertFilePath(file);
                }
                setFile(file);
            }
            
            // This re-post carries the new title at once; the cover arrives later in a second
            // notify from the handler.
            if (notificationManager != null && notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
    /**
     * Thin delegates that create the download helper on first use and pass the call context
     * straight through.
     */
    public void jsmethod_downloadEnqueue(final UZModuleContext moduleContext) { ensureDownloadHelper().enqueue(moduleContext); }

    public void jsmethod_downloadQuery(final UZModuleContext moduleContext) { ensureDownloadHelper().query(moduleContext); }

    public void jsmethod_downloadPause(final UZModuleContext moduleContext) { ensureDownloadHelper().pause(moduleContext); }

    public void jsmethod_downloadResume(final UZModuleContext moduleContext) { ensureDownloadHelper().resume(moduleContext); }

    public void jsmethod_downloadRemove(final UZModuleContext moduleContext) { ensureDownloadHelper().remove(moduleContext); }

    public void jsmethod_downloadOpen(final UZModuleContext moduleContext) { ensureDownloadHelper().openDownloadedFile(moduleContext); }

    public void jsmethod_downloadShareUri(final UZModuleContext moduleContext) { ensureDownloadHelper().getShareUri(moduleContext); }

    /**
     * The helper builds the export intent and onActivityResult hands the reply back to it under
     * REQ_EXPORT; a null intent means nothing is launched.
     */
    public void jsmethod_downloadExport(final UZModuleContext moduleContext) {
        Intent intent = ensureDownloadHelper().buildExportIntent(moduleContext);
        if (intent != null) startActivityForResult(intent, DownloadHelper.REQ_EXPORT);
    }
    
    
    	// ========== 文件选择 ==========
	private SelectFileHelper selectFileHelper;
	/**
	 * Holds the pending picker call; a second openFile before the first result replaces both it
	 * and the helper callback, so only the newest caller is answered.
	 */
	private UZModuleContext fileCallback;

	public void jsmethod_openFile(final UZModuleContext moduleContext) {
	    this.fileCallback = moduleContext;
	    
	    if (selectFileHelper == null) {
	        selectFileHelper = new SelectFileHelper(getContext());
	    }
	    
	    // Three outcomes: a path gives status true; a null or empty message or the cancel text
	    // gives status false with an empty path; any other message is reported as an error.
	    selectFileHelper.setCallback(new SelectFileHelper.Callback() {
	        @Override
	        public void onResult(boolean success, String path, String msg) {
	            try {
	                if (fileCallback == null) return;
	                
	                try {
	                    if (success) {
	                        JSONObject ret = new JSONObject();
	                        ret.put("status", true);
	                        ret.put("path", path);
	                        fileCallback.success(ret, false);
	                    } else if (msg == null || msg.isEmpty() || "用户取消".equals(msg)) {
	                        JSONObject ret = new JSONObject();
	                        ret.put("status", false);
	                        ret.put("path", "");
	                        fileCallback.success(ret, false);
	                    } else {
	                        JSONObject err = new JSONObject();
	                        err.put("msg", msg);
	                        fileCallback.error(err, false);
	                    }
	                    // Cleared so a late duplicate result falls through the null check above.
	                    fileCallback = null;
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            } finally {
	                // 无论结果如何都释放文件选择器
	                selectFileHelper = null;
	            }
	        }
	    });
	    
	    // The request code comes from the helper, so onActivityResult can route the reply back to
	    // it.
	    startActivityForResult(selectFileHelper.buildIntent(), selectFileHelper.getRequestCode());
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file picker gets the result first. A code it consumes never reaches the download
        // helper, which handles REQ_EXPORT.
        if (selectFileHelper != null && selectFileHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (downloadHelper != null) {
            downloadHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Must run before the notification setters, since they work on the views and manager created
	 * here; calling it again rebuilds views and notification from scratch but leaves the player
	 * running.
	 */
	public void jsmethod_open(final UZModuleContext moduleContext) {
		MusicNotify.moduleContext = moduleContext;
		instance = this;

		try {
			String musicName = moduleContext.optString("musicName", "未知音乐");
			String singerName = moduleContext.optString("singerName", "未知歌手");
			String file = moduleContext.optString("file", "");
			// Both flags get the same value; wakeApp is the static copy that the receiver reads.
			wakeApp = clickOpenApp = moduleContext.optBoolean("wakeUpApp", false);

			// Checked as a string first, so a missing key keeps the previous value instead of
			// resetting it to false.
			if (!moduleContext.optString("clickPlayOrPauseButtonToChangeStatus", "").isEmpty())
				clickPlayOrPauseButtonToChangeStatus = moduleContext.optBoolean("clickPlayOrPauseButtonToChangeStatus",
						false);

			if (!moduleContext.optString("fileBorderRadius", "").isEmpty())
				fileBorderRadius = moduleContext.optInt("fileBorderRadius", 0);

			if (appName.isEmpty()) {
				appName = getAppName(moduleContext.getContext());
			}

			// Answers with a success reply whose state is noPermissions rather than an error, so
			// callers must check the state field.
			if (!checkNotificationPermission(moduleContext.getContext())) {
				JSONObject ret = new JSONObject();
				ret.put("state", "noPermissions");
				moduleContext.success(ret, false);
				return;
			}

			notificationManager = (NotificationManager) moduleContext.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The handler must exist before setFile, further down, posts to it.
			initHandler();

			int smallLayout = getResourceId("layout_small_view", "layout");
			int bigLayout = getResourceId("layout_big_view", "layout");

			// Layouts are looked up by name in the host app's resources; unless both exist, no
			// notification is built.
			if (smallLayout == 0 || bigLayout == 0) {
				JSONObject err = new JSONObject();
				err.put("state", "layout_not_found");
				moduleContext.error(err, false);
				return;
			}

			String packageName = moduleContext.getContext().getPackageName();
			normalView = new RemoteViews(packageName, smallLayout);
			bigView = new RemoteViews(packageName, bigLayout);

			int nameResId = getResourceId("song_name", "id");
			int authResId = getResourceId("auth_name", "id");

			if (nameResId != 0) {
				normalView.setTextViewText(nameResId, musicName);
				bigView.setTextViewText(nameResId, musicName);
			}
			if (authResId != 0) {
				normalView.setTextViewText(authResId, singerName);
				bigView.setTextViewText(authResId, singerName);
			}

			// Starts in the paused look: play button shown, pause button hidden.
			setButtonState(true);

			// createNotification needs both views, and notificationManager for the channel, so it
			// runs after they are set.
			createNotification(moduleContext.getContext());
			setupClickEvents(moduleContext.getContext());

			Context ctx = moduleContext.getContext();
			Intent intent = new Intent(ctx, MusicForegroundService.class);
			// From API 26 a service started from the background must go through
			// startForegroundService, and that service must then call startForeground.
			if (Build.VERSION.SDK_INT >= 26) {
				ctx.startForegroundService(intent);
			} else {
				ctx.startService(intent);
			}

			// Cover loading is asynchronous, so the success reply below can arrive before the
			// image appears.
			if (!file.isEmpty()) {
				String lowerFile = file.toLowerCase();
				if (lowerFile.startsWith("fs://") || lowerFile.startsWith("widget://")) {
					file = convertFilePath(file);
				}
				setFile(file);
			}

			JSONObject ret = new JSONObject();
			ret.put("state", "success");
			moduleContext.success(ret, false);

		} catch (Exception e) {
			logError(TAG, "open方法异常: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	// ========== MediaPlayer 音频播放方法 ==========
    
    /**
     * 播放音频
     */
    @SuppressWarnings("unused")
	public void jsmethod_playAudio(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        int loop = moduleContext.optInt("loop", 0);
        int position = moduleContext.optInt("position", 0);
        // The default keeps the current preset; values outside 1..12 leave the preset unchanged in
        // onPrepared.
        int eqPreset = moduleContext.optInt("eqPreset", currentEqPreset + 1);
        
        JSONObject ret = new JSONObject();
        
        try {
            // A refused focus request answers status false without touching the current player.
            if (!requestAudioFocus()) {
                ret.put("status", false);
                ret.put("msg", "无法获取音频焦点");
                moduleContext.success(ret, true);
                return;
            }
            
            // true only means preparation was queued; decoding errors surface later through
            // onError, not in this reply.
            boolean success = playAudioInternal(url, eqPreset, loop == 1, position);
            
            if (success) {
                ret.put("status", true);
                ret.put("msg", "开始播放");
                ret.put("eqEnabled", eqEnabled);
                ret.put("eqPreset", currentEqPreset + 1);
                ret.put("useNativePlayer", true);
            } else {
                ret.put("status", false);
                ret.put("msg", "播放失败");
                ret.put("useNativePlayer", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The reply is sent even after an exception, possibly with a partly filled object.
        moduleContext.success(ret, true);
    }
    
    /**
     * 暂停音频
     */
    @SuppressWarnings("unused")
	public void jsmethod_pauseAudio(final UZModuleContext moduleContext) {
        pauseAudioInternal();
        // Replies with the position saved by pauseAudioInternal; if nothing was playing it is the
        // last known position.
        success(moduleContext, "已暂停", "position", currentPosition);
    }
    
    /**
     * 设置音效开关
     */
    @SuppressWarnings("unused")
	public void jsmethod_setEqEnabled(final UZModuleContext moduleContext) {
        // The flag is stored even with no player, so the next initAudioEffects applies it;
        // hasAudioSession reports whether a prepared player exists.
        boolean enabled = moduleContext.optBoolean("enabled", false);
        setEqEnabledInternal(enabled);
        success(moduleContext, enabled ? "音效已开启" : "音效已关闭", "hasAudioSession", isPrepared);
    }
    
    /**
     * 设置音效模式
     */
    @SuppressWarnings("unused")
	public void jsmethod_setEqPreset(final UZModuleContext moduleContext) {
        // Presets 1..12 map to EQ_PRESETS rows 0..11; while the equalizer is off the choice is
        // only stored and is applied when it is switched on.
        int preset = moduleContext.optInt("preset", 1);
        setEqPresetInternal(preset);
        success(moduleContext, "音效模式已切换", "hasAudioSession", isPrepared);
    }
    
    /**
     * 获取播放信息
     */
    @SuppressWarnings("unused")
	public void jsmethod_getPlaybackInfo(final UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("isPlaying", isPlaying);
            // This is the value cached by the progress loop, so it can trail the player by up to
            // PROGRESS_UPDATE_INTERVAL ms.
            ret.put("position", currentPosition);
            ret.put("duration", duration);
            ret.put("currentUrl", currentUrl);
            ret.put("eqEnabled", eqEnabled);
            ret.put("eqPreset", currentEqPreset + 1);
            ret.put("index", playlistIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }
    
    /**
     * 跳转到指定位置
     */
    @SuppressWarnings("unused")
	public void jsmethod_seekTo(final UZModuleContext moduleContext) {
        int position = moduleContext.optInt("position", 0);
        // The target is clamped to 0..duration; the call reports failure while no prepared player
        // exists.
        boolean success = seekToInternal(position);
        success(moduleContext, success ? "跳转成功" : "跳转失败", "position", currentPosition);
    }
	
    /**
     * Changes only the notification look and the isPlaying flag; the player itself is not started.
     */
    public void jsmethod_setPlay(final UZModuleContext moduleContext) {
		try {
			setButtonState(false);

			if (notificationManager != null && notification != null) {
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
			isPlaying = true;

			JSONObject ret = new JSONObject();
			ret.put("state", "playing");
			moduleContext.success(ret, false);
		} catch (Exception e) {
			logError(TAG, "setPlay失败: " + e.getMessage());
		}
	}

	/**
	 * Mirror of setPlay: shows the play button and clears isPlaying without pausing the player.
	 */
	public void jsmethod_setPause(final UZModuleContext moduleContext) {
		try {
			setButtonState(true);

			if (notificationManager != null && notification != null) {
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
			isPlaying = false;

			JSONObject ret = new JSONObject();
			ret.put("state", "paused");
			moduleContext.success(ret, false);
		} catch (Exception e) {
			logError(TAG, "setPause失败: " + e.getMessage());
		}
	}

	/**
	 * Needs jsmethod_open first, because the views are used without a null check; a null view
	 * throws into the catch and no reply is sent.
	 */
	public void jsmethod_updateInfo(final UZModuleContext moduleContext) {
		try {
			String musicName = moduleContext.optString("musicName", "未知音乐");
			String singerName = moduleContext.optString("singerName", "未知歌手");
			String file = moduleContext.optString("file", "");

			int nameResId = getResourceId("song_name", "id");
			int authResId = getResourceId("auth_name", "id");

			if (nameResId != 0) {
				normalView.setTextViewText(nameResId, musicName);
				bigView.setTextViewText(nameResId, musicName);
			}

			if (authResId != 0) {
				normalView.setTextViewText(authResId, singerName);
				bigView.setTextViewText(authResId, singerName);
			}

			// The text is re-posted at once; the new cover follows in a separate notify from the
			// handler.
			if (notificationManager != null && notification != null) {
				notificationManager.notify(NOTIFICATION_ID, notification);
			}

			if (!file.isEmpty()) {
				String lowerFile = file.toLowerCase();
				if (lowerFile.startsWith("fs://") || lowerFile.startsWith("widget://")) {
					file = convertFilePath(file);
				}
				setFile(file);
			}

			JSONObject ret = new JSONObject();
			ret.put("state", "success");
			moduleContext.success(ret, false);
		} catch (Exception e) {
			logError(TAG, "updateInfo方法异常: " + e.getMessage());
		}
	}

	/**
	 * Teardown order: stop the service, cancel the notification, release the player, then cleanup
	 * clears the static instance and context, so receiver clicks no longer reach this module.
	 */
	public void jsmethod_close(final UZModuleContext moduleContext) {
		try {
			Context ctx = getContext();
			if (ctx != null) {
				Intent intent = new Intent(ctx, MusicForegroundService.class);
				ctx.stopService(intent);
			}
			if (notificationManager != null) {
				notificationManager.cancel(NOTIFICATION_ID);
				// With the manager nulled, later notify calls are skipped until open runs again.
				notificationManager = null;
			}
			
			// ========== 清理播放器资源 ==========
            stopAudioInternal();
            
            // ========== 清理下载相关资源 ==========
            if (downloadHelper != null) {
                downloadHelper = null;
            }
			
			cleanup();

			JSONObject ret = new JSONObject();
			ret.put("state", "closed");
			moduleContext.success(ret, false);
		} catch (Exception e) {
			logError(TAG, "关闭通知失败: " + e.getMessage());
		}
	}
	
	// ========== MediaPlayer 音频播放方法 ==========
    
    /**
     * 播放音频（使用原生 MediaPlayer）
     */
    private boolean playAudioInternal(String url, int eqPreset, boolean loop, int position) {
        // Each call discards the old player and prepares a new one asynchronously; true only means
        // the source was set and preparation was queued. The flags are reset so nothing reads a
        // stale position or duration before onPrepared.
        try {
            stopProgressUpdates();
            
            // 释放旧的 MediaPlayer
            if (mediaPlayer != null) {
                // The player is released before releaseAudioEffects, which also clears isPrepared.
                mediaPlayer.release();
                releaseAudioEffects();
            }
            
            mediaPlayer = new MediaPlayer();
            currentUrl = url;
            isPrepared = false;
            isPlaying = false;
            currentPosition = 0;
            duration = 0;
            
            UZAppActivity activity = getContext();
            if (activity == null) return false;
            // Each track asks for audio focus: onCompletion gives it up before autoNext starts the
            // next one. jsmethod_playAudio has asked already, so that it can answer a refusal.
            requestAudioFocus();
            
            // 设置数据源
            mediaPlayer.setDataSource(activity, Uri.parse(url));
            // Looping is chosen per track; autoNext passes true only in single-loop mode.
            mediaPlayer.setLooping(loop);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs in the background, and its outcome is delivered to the listeners
            // set below.
            mediaPlayer.prepareAsync();
            
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepared = true;
                    duration = mp.getDuration();
                    
                    // 设置均衡器预设
                    if (eqPreset >= 1 && eqPreset <= 12) {
                        // Callers give presets one-based: 3 selects EQ_PRESETS[2], while anything
                        // outside 1..12 keeps the previous preset.
                        currentEqPreset = eqPreset - 1;
                    }
                    
                    // 跳转到指定位置
                    if (position > 0 && position < duration) {
                        // Only positions strictly inside the track are honoured; position 5000 on
                        // a 4000 ms track starts at 0.
                        mp.seekTo(position);
                        currentPosition = position;
                    }
                    
                    // Needs isPrepared to be true already and uses this player's session id, so it
                    // runs after the flags above.
                    initAudioEffects();
                    
                    // 进度条初始为0
                    updateNotificationProgress(0, duration);
                    
                    mp.start();
                    isPlaying = true;
                    
                    startProgressUpdates();
                    
                    // 更新通知栏为播放状态
                    setButtonState(false);
                    if (notificationManager != null && notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            });
            
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (mp != null && isPrepared) {
                        // Reads where the seek actually landed, which can differ from the
                        // requested position.
                        currentPosition = mp.getCurrentPosition();
                    }
                }
            });
            
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // notifyCompletion runs after autoNext, so the reported index is that of the
                    // track now starting, not the one that ended.
                    isPlaying = false;
                    stopProgressUpdates();
                    releaseAudioFocus();
                    
                    // 更新通知栏为暂停状态
                    setButtonState(true);
                    if (notificationManager != null && notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                    
                    // 自动播放下一首（无错误提示）
                    autoNext();
                    
                    // 通知 JS 层播放完成
                    notifyCompletion();
                }
            });
            
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer also call onCompletion, which then takes
                    // the auto-next path.
                    isPlaying = false;
                    stopProgressUpdates();
                    releaseAudioFocus();
                    return false;
                }
            });
            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    // 通知 JS 层播放完成
	private void notifyCompletion() {
	    // Reports through the static context of the last open; nothing is sent if open never ran
	    // or close has cleared it.
	    if (moduleContext != null) {
	        try {
	            JSONObject ret = new JSONObject();
	            ret.put("action", "complete");
	            ret.put("index", playlistIndex);
	            moduleContext.success(ret, false);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	}
    
    /**
     * 暂停音频
     */
    private void pauseAudioInternal() {
        // Does nothing unless the player is actively playing, so a second pause keeps the first
        // saved position.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            stopProgressUpdates();
            
            // 保存暂停位置
            if (isPrepared) {
                try {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    // 暂停时更新进度显示
                    updateNotificationProgress(currentPosition, duration);
                } catch (IllegalStateException e) {
                    // 忽略
                }
            }
            
            // 更新通知栏为暂停状态
            setButtonState(true);
            if (notificationManager != null && notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }
    
    /**
     * 停止音频
     */
    private void stopAudioInternal() {
        if (mediaPlayer != null) {
            // The flags and audio focus are cleared only when a player existed.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            isPrepared = false;
            stopProgressUpdates();
            releaseAudioEffects();
            releaseAudioFocus();
        }
    }
    
    /**
     * 跳转到指定位置
     */
    private boolean seekToInternal(int position) {
        // Example: with duration 4000, a request of 5000 becomes 4000 and -1 becomes 0;
        // currentPosition takes the target at once and onSeekComplete later corrects it.
        if (mediaPlayer != null && isPrepared) {
            if (position < 0) position = 0;
            if (position > duration) position = duration;
            mediaPlayer.seekTo(position);
            currentPosition = position;
            return true;
        }
        return false;
    }
    
    /**
     * 更新通知栏进度
     */
    private void updateNotificationProgress(int current, int total) {
    	// Does nothing until open has created the big view.
    	if (bigView == null) return;
    	try {
				int progressId = getResourceId("notify_progress", "id");
				
				if (progressId != 0) {
					int progress = 0;
					if (total > 0) {
						// The percentage is computed in double so current * 100 cannot overflow
						// int; 90000 of 240000 ms gives 37.
						progress = (int) ((double) current * 100 / total);
					}
					// Clamps out-of-range values, such as a position past a stale duration.
					progress = Math.max(0, Math.min(100, progress));
					
					bigView.setProgressBar(progressId, 100, progress, false);
					
					// 更新通知
					if (notificationManager != null && notification != null) {
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
    }
    
    /**
     * 初始化音频效果（均衡器）
     */
    private void initAudioEffects() {
        if (mediaPlayer == null || !isPrepared) return;
        
        try {
            int sessionId = mediaPlayer.getAudioSessionId();
            
            // 初始化均衡器
            equalizer = new Equalizer(0, sessionId);
            // Each new player needs a new equalizer, so the enabled state and preset are restored
            // here from the stored fields.
            equalizer.setEnabled(eqEnabled);
            applyEqPreset();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 应用均衡器预设
     */
    private void applyEqPreset() {
        // Returns silently until an equalizer exists or when the index is outside the table.
        if (equalizer == null || currentEqPreset < 0 || currentEqPreset >= EQ_PRESETS.length) {
            return;
        }
        int[] levels = EQ_PRESETS[currentEqPreset];
        short bands = equalizer.getNumberOfBands();
        short[] range = equalizer.getBandLevelRange();
        
        // Uses as many bands as both the device and the preset have; a 5-band device takes the
        // first five levels.
        int count = Math.min(bands, levels.length);
        for (short i = 0; i < count; i++) {
            int level = levels[i];
            // Levels are millibels, each clamped to the device range; with a range topping out at
            // 1500, a level of 6000 becomes 1500.
            if (level < range[0]) level = range[0];
            if (level > range[1]) level = range[1];
            equalizer.setBandLevel(i, (short) level);
        }
    }
    
    /**
     * 设置音效开关
     */
    private void setEqEnabledInternal(boolean enabled) {
        // Stored first, so a later initAudioEffects picks it up even when no equalizer exists yet.
        eqEnabled = enabled;
        if (isPrepared && equalizer != null) {
            equalizer.setEnabled(enabled);
            if (enabled) {
                applyEqPreset();
            }
        }
    }
    
    /**
     * 设置音效预设
     */
    private boolean setEqPresetInternal(int preset) {
        if (preset >= 1 && preset <= 12) {
            currentEqPreset = preset - 1;
            // With the equalizer off the preset is only stored; setEqEnabledInternal applies it
            // when it is switched on.
            if (isPrepared && eqEnabled) {
                applyEqPreset();
            }
            return true;
        }
        return false;
    }
    
    /**
     * 释放音频效果
     */
    private void releaseAudioEffects() {
        // Release errors are ignored; the fields are reset either way, isPrepared included.
        try {
            if (equalizer != null) equalizer.release();
        } catch (Exception e) {}
        equalizer = null;
        isPrepared = false;
    }
    
    // 均衡器预设
    private static final int[][] EQ_PRESETS = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {6000, 5000, 3000, 1000, 0, -1000, -2000, -3000, -4000, -5000},
        {-2000, -1000, 0, 2000, 4000, 5000, 4000, 2000, 0, -1000},
        {1000, 0, 1000, 2000, 1000, 0, 1000, 2000, 1000, 0},
        {2000, 1500, 1000, 500, 0, 500, 1000, 1500, 1000, 500},
        {4000, 3000, 1000, 0, -1000, 0, 1000, 3000, 4000, 3000},
        {3000, 2000, 1000, 0, -1000, 0, 1000, 3000, 5000, 3000},
        {1000, 500, 0, -500, -1000, -500, 0, 500, 1000, 1500},
        {0, 1000, 2000, 1500, 1000, 500, 0, -500, -1000, -1500},
        {-1000, 0, 1000, 2000, 1500, 1000, 500, 0, -500, -1000},
        {5000, 4000, 2000, 0, -2000, 0, 2000, 3000, 4000, 3000},
        {2000, 0, 2000, 0, 2000, 0, 2000, 0, 2000, 0}
    };
    
    /**
     * 启动进度更新
     */
    private void startProgressUpdates() {
        // Stopping first keeps at most one loop queued.
        stopProgressUpdates();
        
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // When this check fails the runnable does not re-post itself, which ends the loop.
                if (mediaPlayer != null && isPlaying && isPrepared) {
                    try {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        long now = System.currentTimeMillis();
                        
                        // 限制通知栏的更新频率
                        if (now - lastNotifyUpdate >= NOTIFY_PROGRESS_INTERVAL) {
                            // With 300 ms ticks and a 1000 ms limit, the notification is redrawn
                            // about every fourth tick.
                            updateNotificationProgress(currentPosition, duration);
                            lastNotifyUpdate = now;
                        }
                        
                        // Re-posts itself; removeCallbacks in stopProgressUpdates is what cancels
                        // a pending tick.
                        uiHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                    } catch (IllegalStateException e) {
                        stopProgressUpdates();
                    }
                }
            }
        };
        // The first tick runs promptly on the main thread.
        uiHandler.post(progressUpdater);
    }
    
    /**
     * 停止进度更新
     */
    private void stopProgressUpdates() {
        if (progressUpdater != null) {
            uiHandler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
    }
    
    // ========== 音频焦点管理 ==========
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    
    private void initAudioManager() {
        Context context = getContext();
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // 重新获得焦点，恢复音量并恢复播放
                            if (mediaPlayer != null) {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                            // Resumes only a player that had made progress, so a focus gain never
                            // starts a track that never ran.
                            if (mediaPlayer != null && !isPlaying && currentPosition > 0) {
                                mediaPlayer.start();
                                isPlaying = true;
                                startProgressUpdates();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // 失去焦点，暂停播放
                            if (mediaPlayer != null && isPlaying) {
                                mediaPlayer.pause();
                                isPlaying = false;
                                stopProgressUpdates();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // 临时失去焦点，降低音量
                            if (mediaPlayer != null && isPlaying) {
                                // Ducks to 10% volume; the GAIN case restores full volume.
                                mediaPlayer.setVolume(0.1f, 0.1f);
                            }
                            break;
                    }
                }
            };
        }
    }
    
    /**
     * Retries the lazy setup for the case where the constructor had no context, then uses the
     * stream-based focus request with the same listener object every time.
     */
    private boolean requestAudioFocus() {
        if (audioManager == null) {
            initAudioManager();
        }
        if (audioManager == null) return false;
        
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    private void releaseAudioFocus() {
        if (audioManager != null && audioFocusChangeListener != null) {
            // The request is identified by the listener it was made with, so the same listener
            // object must be passed here.
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }
    
    private void success(UZModuleContext uzContext, String msg) {
        success(uzContext, msg, null, null);
    }

	
	/**
	 * The extra key is added only when both key and value are non-null; a pause reply carries
	 * position, an EQ reply hasAudioSession.
	 */
	private void success(UZModuleContext uzContext, String msg, String key, Object value) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            ret.put("msg", msg);
            if (key != null && value != null) {
                ret.put(key, value);
            }
            uzContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	private String convertFilePath(String filePath) {
		if (filePath == null || filePath.isEmpty())
			return filePath;
		String lowerPath = filePath.toLowerCase();
		if (lowerPath.startsWith("widget://")) {
			try {
				String relativePath = filePath.substring(9);
				while (relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				return "file:///android_asset/widget/" + relativePath;
			} catch (Exception e) {
				return filePath;
			}
		}
		if (lowerPath.startsWith("fs://")) {
			try {
				String relativePath = filePath.substring(5);
				while (relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				Context context = getContext();
				if (context != null) {
					File filesDir = context.getFilesDir();
					File targetFile = new File(filesDir, relativePath);
					return targetFile.getAbsolutePath();
				}
			} catch (Exception e) {
				return filePath;
			}
		}
		return filePath;
	}

	/**
	 * Loading runs on its own thread because it may do network I/O, and the result goes to the
	 * main-thread handler as message 1; when calls overlap, whichever thread finishes last sets
	 * the cover.
	 */
	public void setFile(final String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (Thread.interrupted())
					return;
				try {
					Bitmap bitmap = null;
					if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
						bitmap = loadNetworkImage(filePath);
					} else if (filePath.startsWith("file:///android_asset/")) {
						bitmap = loadAssetImage(filePath);
					} else {
						bitmap = loadLocalImage(filePath);
					}
					if (bitmap != null) {
						coverBitmap = bitmap;
						// Only the signal crosses threads; the bitmap itself travels through the
						// coverBitmap field.
						Message message = handler.obtainMessage();
						message.what = 1;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "MusicNotify-ImageLoader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Any status other than 200 returns null, as does any exception, which is only logged.
	 */
	private Bitmap loadNetworkImage(String url) {
		java.net.HttpURLConnection connection = null;
		java.io.InputStream inputStream = null;
		java.io.BufferedInputStream bufferedInputStream = null;
		try {
			java.net.URL imageUrl = new java.net.URL(url);
			connection = (java.net.HttpURLConnection) imageUrl.openConnection();
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("User-Agent", "MusicNotify Module");
			connection.connect();
			if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
				int contentLength = connection.getContentLength();
				inputStream = connection.getInputStream();
				if (contentLength > 0) {
					// The buffer is at most 8 KB, smaller only when the server declares a smaller
					// body.
					bufferedInputStream = new java.io.BufferedInputStream(inputStream,
							Math.min(contentLength, 8192));
				} else {
					bufferedInputStream = new java.io.BufferedInputStream(inputStream, 8192);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and height in 16-bit colour to limit memory; the result is
				// scaled again to 200x200 later.
				options.inSampleSize = 2;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				return BitmapFactory.decodeStream(bufferedInputStream, null, options);
			}
		} catch (Exception e) {
			logError(TAG, "网络图片加载异常: " + e.getMessage());
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Reads through the static moduleContext, so it returns null when no open is active.
	 */
	private Bitmap loadAssetImage(String assetPath) {
		java.io.InputStream inputStream = null;
		try {
			if (moduleContext != null && moduleContext.getContext() != null) {
				android.content.res.AssetManager assets = moduleContext.getContext().getAssets();
				String relativePath = assetPath.substring("file:///android_asset/".length());
				if (relativePath.isEmpty())
					return null;
				inputStream = assets.open(relativePath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				return BitmapFactory.decodeStream(inputStream, null, options);
			}
		} catch (Exception e) {
			logError(TAG, "assets图片加载异常: " + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	private Bitmap loadLocalImage(String filePath) {
		File imgFile = new File(filePath);
		if (!imgFile.exists()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size grows with the file size; see calculateInSampleSize.
			options.inSampleSize = calculateInSampleSize(imgFile.length());
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			logError(TAG, "本地图片加载异常: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * true shows play and hides pause; ids ending in 2 belong to the big layout. The change
	 * becomes visible only when the caller re-posts the notification.
	 */
	private void setButtonState(boolean playButtonVisible) {
		if (normalView == null || bigView == null) return;
		int playButtonId = getResourceId("playButton", "id");
		int pauseButtonId = getResourceId("pauseButton", "id");
		int playButtonId2 = getResourceId("playButton2", "id");
		int pauseButtonId2 = getResourceId("pauseButton2", "id");
		if (playButtonId != 0) {
			normalView.setViewVisibility(playButtonId, playButtonVisible ? View.VISIBLE : View.GONE);
			normalView.setViewVisibility(pauseButtonId, playButtonVisible ? View.GONE : View.VISIBLE);
		}
		if (playButtonId2 != 0) {
			bigView.setViewVisibility(playButtonId2, playButtonVisible ? View.VISIBLE : View.GONE);
			bigView.setViewVisibility(pauseButtonId2, playButtonVisible ? View.GONE : View.VISIBLE);
		}
	}

	private void setupClickEvents(Context context) {
		try {
			Intent intentPre = new Intent(ACTION_PRE_SONG);
			Intent intentNext = new Intent(ACTION_NEXT_SONG);
			Intent intentClose = new Intent(ACTION_CLOSE_SONG);
			Intent intentPlay = new Intent(ACTION_PLAY_SONG);
			Intent intentPause = new Intent(ACTION_PAUSE_SONG);
			Intent intentOpenApp = new Intent(context, LauncherUI.class);

			// The explicit class lets the nested receiver get these broadcasts without matching an
			// intent filter.
			intentPre.setClass(context, MusicNotificationReceiver.class);
			intentNext.setClass(context, MusicNotificationReceiver.class);
			intentClose.setClass(context, MusicNotificationReceiver.class);
			intentPlay.setClass(context, MusicNotificationReceiver.class);
			intentPause.setClass(context, MusicNotificationReceiver.class);

			String packageName = context.getPackageName();
			intentPre.setPackage(packageName);
			intentNext.setPackage(packageName);
			intentClose.setPackage(packageName);
			intentPlay.setPackage(packageName);
			intentPause.setPackage(packageName);

			intentOpenApp.setAction(Intent.ACTION_MAIN);
			intentOpenApp.addCategory(Intent.CATEGORY_LAUNCHER);
			intentOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentOpenApp.putExtra("fromNotification", true);
			intentOpenApp.putExtra("timestamp", System.currentTimeMillis());

			// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent;
			// FLAG_IMMUTABLE is added from API 23, and from API 31 the mutability must be stated.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}

			// Distinct request codes 100 to 105 keep each PendingIntent a separate entry.
			PendingIntent pendingPre = PendingIntent.getBroadcast(context, 100, intentPre, flags);
			PendingIntent pendingNext = PendingIntent.getBroadcast(context, 101, intentNext, flags);
			PendingIntent pendingClose = PendingIntent.getBroadcast(context, 102, intentClose, flags);
			PendingIntent pendingPlay = PendingIntent.getBroadcast(context, 103, intentPlay, flags);
			PendingIntent pendingPause = PendingIntent.getBroadcast(context, 104, intentPause, flags);
			PendingIntent pendingOpenApp = PendingIntent.getActivity(context, 105, intentOpenApp, flags);

			setViewClickEvents(normalView, pendingPre, pendingNext, pendingClose, pendingPlay, pendingPause,
					pendingOpenApp);
			setViewClickEvents(bigView, pendingPre, pendingNext, pendingClose, pendingPlay, pendingPause,
					pendingOpenApp);

		} catch (Exception e) {
			logError(TAG, "设置点击事件失败: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void setViewClickEvents(RemoteViews view, PendingIntent preIntent, PendingIntent nextIntent,
			PendingIntent closeIntent, PendingIntent playIntent, PendingIntent pauseIntent, PendingIntent openAppIntent) {
		// The two layouts use different id names; the view is told apart by reference comparison
		// with the fields.
		int openAppId = getResourceId(view == normalView ? "notifysmallbox" : "notifybigbox", "id");
		if (openAppId != 0)
			view.setOnClickPendingIntent(openAppId, openAppIntent);

		// Two candidate ids per action, so a layout may use either name; names it lacks resolve to
		// 0 and are skipped.
		int[] preIds = { getResourceId("leftClick", "id"), getResourceId("leftButton", "id") };
		if (view == bigView)
			preIds = new int[] { getResourceId("leftClick2", "id"), getResourceId("leftButton2", "id") };
		for (int id : preIds) {
			if (id != 0)
				view.setOnClickPendingIntent(id, preIntent);
		}

		int[] nextIds = { getResourceId("rightClick", "id"), getResourceId("rightButton", "id") };
		if (view == bigView)
			nextIds = new int[] { getResourceId("rightClick2", "id"), getResourceId("rightButton2", "id") };
		for (int id : nextIds) {
			if (id != 0)
				view.setOnClickPendingIntent(id, nextIntent);
		}

		int[] closeIds = { getResourceId("closeBtn", "id"), getResourceId("closeButton", "id") };
		if (view == bigView)
			closeIds = new int[] { getResourceId("closeBtn2", "id"), getResourceId("closeButton2", "id") };
		for (int id : closeIds) {
			if (id != 0)
				view.setOnClickPendingIntent(id, closeIntent);
		}

		int[] playIds = { getResourceId("playBtn", "id"), getResourceId("playButton", "id") };
		if (view == bigView)
			playIds = new int[] { getResourceId("playBtn2", "id"), getResourceId("playButton2", "id") };
		for (int id : playIds) {
			if (id != 0)
				view.setOnClickPendingIntent(id, playIntent);
		}

		int[] pauseIds = { getResourceId("pauseBtn", "id"), getResourceId("pauseButton", "id") };
		if (view == bigView)
			pauseIds = new int[] { getResourceId("pauseBtn2", "id"), getResourceId("pauseButton2", "id") };
		for (int id : pauseIds) {
			if (id != 0)
				view.setOnClickPendingIntent(id, pauseIntent);
		}
	}

	/**
	 * Builds an ongoing, public notification from the two custom views; returns without building
	 * when context is null.
	 */
	private void createNotification(Context context) {
		if (context == null)
			return;

		// The constructor without a channel id is used on all versions; the channel id is attached
		// separately on API 26 and above.
		builder = new Notification.Builder(context);
		builder.setContentTitle(appName).setSmallIcon(context.getApplicationInfo().icon).setOngoing(true)
				.setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_HIGH);

		// Custom big views need API 24; older versions show only the small layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setCustomContentView(normalView).setCustomBigContentView(bigView);
		} else {
			builder.setContent(normalView);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String packageName = context.getPackageName();

			// The channel id is the package name; creating a channel that already exists does not
			// change its importance.
			NotificationChannel channel = new NotificationChannel(packageName, "通知",
					NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("no sound");
			// On API 26 and above the channel, not the builder, decides sound, lights and
			// vibration, so all three are turned off here.
			channel.setSound(null, null);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
			builder.setChannelId(packageName);
		}

		notification = builder.build();
	}

	/**
	 * Prepares a looper on the calling thread if it has none, but the handler itself is bound to
	 * the main looper, so message 1 is handled on the UI thread.
	 */
	private void initHandler() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 1 && coverBitmap != null) {
					try {
						// Scales the cover to 200x200 px with the configured corner radius and no
						// border, stretching images that are not square.
						Bitmap roundBitmap = getRoundBitmapByShader(coverBitmap, 200, 200, fileBorderRadius, 0);

						int fileResId = getResourceId("song_file", "id");
						if (fileResId != 0 && roundBitmap != null) {
							normalView.setImageViewBitmap(fileResId, roundBitmap);
							bigView.setImageViewBitmap(fileResId, roundBitmap);

							if (notificationManager != null && notification != null) {
								notificationManager.notify(NOTIFICATION_ID, notification);
							}
						}
					} catch (Exception e) {
						logError(TAG, "处理图片失败: " + e.getMessage());
					}
				}
				return false;
			}
		});
	}

	/**
	 * Falls back to a fixed label when there is no context or the lookup fails.
	 */
	private String getAppName(Context context) {
		if (context == null)
			return "音乐播放器";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			return pm.getApplicationLabel(info).toString();
		} catch (Exception e) {
			return "音乐播放器";
		}
	}

	/**
	 * Looks names up in the host app's package; 0 means not found, and every caller treats 0 as
	 * skip.
	 */
	private int getResourceId(String name, String type) {
		try {
			Context context = getContext();
			if (context == null)
				return 0;
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Below API 19 notifications are assumed enabled.
	 */
	private boolean checkNotificationPermission(Context context) {
		if (context == null)
			return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			return manager != null && manager.areNotificationsEnabled();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		}
		return true;
	}

	/**
	 * Draws the bitmap through a scaling shader into a rounded rectangle; a 400x300 source drawn
	 * into 200x200 scales by 0.5 and 0.667, so the aspect ratio is not kept.
	 */
	public static Bitmap getRoundBitmapByShader(Bitmap bitmap, int outWidth, int outHeight, int cornerRadius,
			int borderWidth) {
		if (bitmap == null || bitmap.isRecycled())
			return null;
		try {
			int bitmapHeight = bitmap.getHeight();
			float widthScale = outWidth * 1f / bitmap.getWidth();
			float heightScale = outHeight * 1f / bitmapHeight;
			Matrix matrix = new Matrix();
			matrix.setScale(widthScale, heightScale);
			Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			// The rectangle is inset by borderWidth so the stroked border fits inside the output.
			RectF rect = new RectF(borderWidth, borderWidth, outWidth - borderWidth, outHeight - borderWidth);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
			if (borderWidth > 0) {
				Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setColor(Color.GREEN);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(borderWidth);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
			}
			return output;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Cancels only the notification; the player and the service keep running.
	 */
	public static void closeNotification() {
		if (instance != null && instance.notificationManager != null) {
			instance.notificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * Runs on the main thread for each broadcast and reaches the module only through the static
	 * instance, wakeApp and moduleContext.
	 */
	public static class MusicNotificationReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent == null || intent.getAction() == null) {
	            return;
	        }

	        String action = intent.getAction();

	        try {
	            JSONObject ret = new JSONObject();
	            String name = "";

	            // Every action replies through the static moduleContext; unknown actions reply
	            // with an empty object.
	            switch (action) {
	                // Close only cancels the notification and reports closeClick; stopping
	                // playback is left to the JS side.
	                case ACTION_CLOSE_SONG:
	                    closeNotification();
	                    name = "close";
	                    ret.put("action", name);
	                    ret.put("state", "closeClick");
	                    break;

	                // The play button toggles the native player and does not read
	                // clickPlayOrPauseButtonToChangeStatus; without a prepared player only the
	                // event is reported.
	                case ACTION_PLAY_SONG:
	                    // 播放按钮点击：切换播放/暂停状态
	                    if (instance != null && instance.mediaPlayer != null && instance.isPrepared) {
	                        if (instance.isPlaying) {
	                            // 当前播放中，点击暂停
	                            instance.mediaPlayer.pause();
	                            instance.isPlaying = false;
	                            instance.stopProgressUpdates();
	                            instance.setButtonState(true); // true = 显示播放按钮
	                        } else {
	                            // 当前暂停中，点击播放
	                            instance.mediaPlayer.start();
	                            instance.isPlaying = true;
	                            instance.startProgressUpdates();
	                            instance.setButtonState(false); // false = 显示暂停按钮
	                        }
	                        
	                        // 更新通知栏
	                        if (instance.notificationManager != null && instance.notification != null) {
	                            instance.notificationManager.notify(NOTIFICATION_ID, instance.notification);
	                        }
	                    }
	                    name = "play";
	                    ret.put("action", name);
	                    ret.put("state", "playClick");
	                    break;

	                case ACTION_PAUSE_SONG:
	                    // 暂停按钮点击：暂停播放
	                    if (instance != null && instance.mediaPlayer != null && instance.isPlaying) {
	                        instance.mediaPlayer.pause();
	                        instance.isPlaying = false;
	                        instance.stopProgressUpdates();
	                        instance.setButtonState(true); // true = 显示播放按钮（表示可以点击播放）
	                        
	                        // 更新通知栏
	                        if (instance.notificationManager != null && instance.notification != null) {
	                            instance.notificationManager.notify(NOTIFICATION_ID, instance.notification);
	                        }
	                    }
	                    name = "pause";
	                    ret.put("action", name);
	                    ret.put("state", "pauseClick");
	                    break;

	                case ACTION_PRE_SONG:
	                    if (instance != null) {
	                        instance.autoPrev();
	                    }
	                    name = "previous";
	                    ret.put("action", name);
	                    ret.put("state", "preClick");
	                    // Read after autoPrev, so this is the new position; 0 when no module is
	                    // live.
	                    ret.put("index", instance != null ? instance.playlistIndex : 0);
	                    break;

	                case ACTION_NEXT_SONG:
	                    if (instance != null) {
	                        instance.autoNext();
	                    }
	                    name = "next";
	                    ret.put("action", name);
	                    ret.put("state", "nextClick");
	                    ret.put("index", instance != null ? instance.playlistIndex : 0);
	                    break;

	                case ACTION_OPEN_APP:
	                    if (wakeApp) {
	                        wakeUpApp(context);
	                    }
	                    name = "openApp";
	                    ret.put("action", name);
	                    ret.put("state", "openApp");
	                    break;

	                default:
	                    break;
	            }

	            if (moduleContext != null) {
	                moduleContext.success(ret, false);
	            }

	        } catch (Exception e) {
	            logError(TAG, "处理按钮点击异常: " + e.getMessage());
	        }
	    }

		/**
		 * Uses the launch intent of the app's own package; nothing happens if there is none, and
		 * any failure is swallowed.
		 */
		private void wakeUpApp(Context context) {
			try {
				Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				if (launchIntent != null) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(launchIntent);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Clears the statics shared with the receiver and drops the views and notification, so open
	 * must run again before any notification setter; the cover bitmap is recycled here.
	 */
	private void cleanup() {
		moduleContext = null;
		instance = null;
		wakeApp = false;
		clickPlayOrPauseButtonToChangeStatus = false;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (coverBitmap != null && !coverBitmap.isRecycled()) {
			coverBitmap.recycle();
			coverBitmap = null;
		}

		normalView = null;
		bigView = null;
		notification = null;
		builder = null;
	}

	private static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	private static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	private static void logWarn(String tag, String message) {
		Log.w(tag, message);
	}

	/**
	 * Thresholds go by file size, not pixel size; a 3 MB file asks for 1/3 width and height, which
	 * the decoder may round down to a power of two.
	 */
	private int calculateInSampleSize(long fileSize) {
		if (fileSize > 5 * 1024 * 1024)
			return 4;
		if (fileSize > 2 * 1024 * 1024)
			return 3;
		if (fileSize > 1 * 1024 * 1024)
			return 2;
		return 1;
	}
}
