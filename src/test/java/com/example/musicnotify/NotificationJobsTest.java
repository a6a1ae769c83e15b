/*
 * Checks the notification side of MusicNotify under Robolectric. open() plays Android's part by
 * starting the service the module asked for; shown() and shownSmall() then inflate the posted big
 * and small views and read their texts, buttons and cover. Taps go through the views' click
 * handlers or straight to the receiver, and replies are read from the Call of the open that
 * started the session. Native graphics mode gives real bitmaps, so covers can be decoded, scaled
 * and read pixel by pixel.
 */
package com.example.musicnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uzmap.pkg.LauncherUI;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationJobsTest extends ModuleTest {

	/**
	 * The service instance started by the last open().
	 */
	private MusicForegroundService service;

	private View shownSmall() {
		// The small layout, where the previous and close buttons are tapped.
		return shadowOf(manager()).getNotification(MusicNotify.NOTIFICATION_ID).contentView.apply(activity, null);
	}

	private String text(View view, String name) {
		return ((TextView) find(view, name)).getText().toString();
	}

	private boolean showsPause(View view) {
		// Both buttons are checked, so a layout that shows both or neither does not pass.
		return find(view, "pauseButton2").getVisibility() == View.VISIBLE
				&& find(view, "playButton2").getVisibility() == View.GONE;
	}

	/** jsmethod_open, then Android runs the service it started, which shows the notification. */
	private Call open(String params) throws Exception {
		Call open = call("open", params);
		// The module only asks for a start; the test builds the service and runs it with that
		// intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(MusicForegroundService.class, started).create().startCommand(0, 1).get();
		return open;
	}

	/** A tap on a button of the shown notification: Android sends its PendingIntent. */
	private void tap(View view, String name) {
		// idle lets the resulting delivery reach the receiver before the test reads replies.
		find(view, name).performClick();
		idle();
	}

	@Test
	public void openShowsTheSongAndPutsTheServiceInTheForeground() throws Exception {
		Call open = open("{musicName: '晴天', singerName: '周杰伦'}");

		assertEquals("success", open.last().getString("state"));
		View view = shown();
		assertEquals("晴天", text(view, "song_name"));
		assertEquals("周杰伦", text(view, "auth_name"));
		assertFalse(showsPause(view));
		// The same notification object the module holds is the one shown in the foreground.
		assertSame(module.getNotification(), shadowOf(service).getLastForegroundNotification());
		assertEquals(MusicNotify.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
	}

	@Test
	public void updateInfoShowsTheNewSongAndItsCover() throws Exception {
		open("{musicName: 'A', singerName: 'SA'}");
		File cover = new File(activity.getCacheDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			// A 300 by 300 PNG, so the 200-pixel width checked below shows that the cover was
			// scaled.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Call update = call("updateInfo", "{musicName: 'B', singerName: 'SB', file: '" + cover + "'}");

		assertEquals("success", update.last().getString("state"));
		assertEquals("B", text(shown(), "song_name"));
		assertEquals("SB", text(shown(), "auth_name"));
		// The cover arrives later than the reply, so this polls up to 200 times at 20 ms and
		// re-inflates the view each time.
		for (int i = 0; i < 200 && !(((ImageView) find(shown(), "song_file")).getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(20);
			idle();
		}
		BitmapDrawable shownCover = (BitmapDrawable) ((ImageView) find(shown(), "song_file")).getDrawable();
		assertEquals(200, shownCover.getBitmap().getWidth());
	}

	@Test
	public void setPlayAndSetPauseSwapTheButtons() throws Exception {
		open("{musicName: 'A'}");

		assertEquals("playing", call("setPlay", "{}").last().getString("state"));
		assertTrue(showsPause(shown()));
		assertEquals("paused", call("setPause", "{}").last().getString("state"));
		assertFalse(showsPause(shown()));
	}

	@Test
	public void closeRemovesTheNotificationAndStopsTheService() throws Exception {
		open("{musicName: 'A'}");

		assertEquals("closed", call("close", "{}").last().getString("state"));
		assertNull(shown());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MusicForegroundService.class.getName(), stopped.getComponent().getClassName());
		assertNull(MusicNotify.instance);
	}

	@Test
	public void nextAndPreviousTapsMoveThePlaylistAndAreReported() throws Exception {
		Call open = open("{musicName: 'A'}");
		// Three entries with empty URLs, so the index moves without any playback.
		call("setPlaylist", "{list: [{name: 'A', playurl: ''}, {name: 'B', playurl: ''}, {name: 'C', playurl: ''}]}");

		tap(shown(), "rightButton2");
		// Kept now because the next taps add later replies to the same Call.
		JSONObject next = open.last();
		tap(shownSmall(), "leftButton");
		// From index 1, previous gives 0 and then wraps to 2, the last entry.
		tap(shownSmall(), "leftButton");

		assertEquals("nextClick", next.getString("state"));
		assertEquals(1, next.getInt("index"));
		assertEquals("preClick", open.last().getString("state"));
		assertEquals(2, open.last().getInt("index"));
	}

	@Test
	public void closeAndOpenAppTapsAreReported() throws Exception {
		Call open = open("{musicName: 'A', wakeUpApp: true}");

		// With wakeUpApp set, the body tap starts the launcher activity, and so does the open-app
		// action.
		tap(shown(), "notifybigbox");
		assertEquals(LauncherUI.class.getName(), nextStartedActivity());
		receive(MusicNotify.ACTION_OPEN_APP);
		assertEquals("openApp", open.last().getString("state"));
		assertEquals(LauncherUI.class.getName(), nextStartedActivity());
		// closeButton reports closeClick on the open Call and removes the notification.
		tap(shownSmall(), "closeButton");
		assertEquals("closeClick", open.last().getString("state"));
		assertNull(shown());
	}

	@Test
	public void openAppTapWithoutWakeUpAppIsOnlyReported() throws Exception {
		Call open = open("{musicName: 'A'}");

		receive(MusicNotify.ACTION_OPEN_APP);

		assertEquals("openApp", open.last().getString("state"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private String nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void openAnswersNoPermissionsWhenNotificationsAreOff() throws Exception {
		// With notifications off, open replies noPermissions, posts nothing and starts no service.
		shadowOf(manager()).setNotificationsEnabled(false);

		Call open = call("open", "{musicName: 'A'}");

		assertEquals("noPermissions", open.last().getString("state"));
		assertNull(shown());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void tapsAfterCloseNeitherActNorReport() throws Exception {
		Call open = open("{musicName: 'A'}");
		call("setPlaylist", "{list: [{name: 'A', playurl: ''}, {name: 'B', playurl: ''}]}");
		call("close", "{}");
		// Counted after close, so any reply caused by the tap would show up.
		int replies = open.replies.size();

		receive(MusicNotify.ACTION_NEXT_SONG);

		assertEquals(replies, open.replies.size());
		// The next action after close leaves the index at 0.
		assertEquals(0, call("getCurrentIndex", "{}").last().getInt("index"));
	}

	@Test
	public void serviceStopsItselfWithoutANotification() {
		// No open() ran, and clearStatics leaves instance null, so the service finds no
		// notification.
		MusicForegroundService service = Robolectric.buildService(MusicForegroundService.class).create()
				.startCommand(0, 1).get();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void roundCoverHasTheAskedSizeAndTransparentCorners() {
		Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);

		// A 400 by 300 source comes out 200 by 200; the corner pixel at 0,0 is transparent, the
		// centre keeps the source colour, and a null source gives null.
		Bitmap round = MusicNotify.getRoundBitmapByShader(source, 200, 200, 40, 0);

		assertEquals(200, round.getWidth());
		assertEquals(200, round.getHeight());
		assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
		assertEquals(Color.RED, round.getPixel(100, 100));
		assertNull(MusicNotify.getRoundBitmapByShader(null, 200, 200, 40, 0));
	}
}
