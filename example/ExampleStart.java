/*
 * The start: does the engine's part for this module under Robolectric, and Android's part for a
 * user, and no more. It starts the app's launcher activity, creates MusicNotify on it as the engine
 * does, and runs the steps of the JSON file named by -Dcalls (see README.md), printing every reply.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.musicnotify.MusicForegroundService;
import com.example.musicnotify.MusicNotify;
import com.uzmap.pkg.LauncherUI;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

	private LauncherUI activity;
	private MusicNotify module;
	/**
	 * Null until the first start intent arrives, and again after a stop; android() builds it
	 * lazily so that one instance takes every later start command.
	 */
	private ServiceController<MusicForegroundService> service;
	/**
	 * Counts start commands so each one gets a new id: 1, 2, 3 and so on.
	 */
	private int startId;
	/**
	 * Starts empty, so the first check always prints, even when it reads none.
	 */
	private String lastShown = "";
	/**
	 * Ids from success replies, in the order they came; call() puts them in place of $idN.
	 */
	private final List<String> ids = new ArrayList<>();

	@Test
	public void run() throws Exception {
		String file = System.getProperty("calls");
		JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		// setup() takes the activity through create, start and resume before the module is built
		// on it.
		activity = Robolectric.buildActivity(LauncherUI.class).setup().get();
		module = new MusicNotify(new UZWebView(activity));
		// A step may hold several keys, and they run in this fixed order: call, media, tap, pick,
		// wait. Media that a call needs must therefore come in an earlier step.
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			System.out.println("> " + step);
			if (step.has("call")) call(step.getString("call"), step.optJSONObject("params"));
			if (step.has("media")) media(step.getJSONObject("media"));
			if (step.has("tap")) tap(step.getString("tap"));
			if (step.has("pick")) pick(step.isNull("pick") ? null : step.getString("pick"));
			if (step.has("wait")) pass(step.getLong("wait"));
			// Runs what the step posted to the main thread before android() reports, so the
			// printed state reflects the step.
			shadowOf(Looper.getMainLooper()).idle();
			android();
		}
	}

	/** "$id1", "$id2"... in the parameters stand for the ids that earlier replies gave, in order. */
	private void call(String name, JSONObject params) throws Exception {
		String text = params != null ? params.toString() : "{}";
		// Counts down so that, with twelve ids, $id12 is replaced before $id1 could turn it into
		// the first id followed by 2.
		for (int k = ids.size(); k > 0; k--) text = text.replace("$id" + k, ids.get(k - 1));
		UZModuleContext context = new UZModuleContext(name, new JSONObject(text), activity) {
			@Override
			public void success(JSONObject ret, boolean delete) {
				super.success(ret, delete);
				// Any success reply with an id counts, including later replies to the same call,
				// so $idN numbers them across the whole run.
				if (ret.has("id")) ids.add(ret.optString("id"));
			}
		};
		// An unknown name has no jsmethod_ method and ends the run with NoSuchMethodException;
		// exceptions thrown inside the method arrive wrapped in InvocationTargetException.
		MusicNotify.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
	}

	/** The sources the stand-in device can play, each with its length in ms. */
	private void media(JSONObject sources) throws Exception {
		for (Iterator<String> it = sources.keys(); it.hasNext();) {
			String url = it.next();
			// Each key is a URL and its value the duration; the second MediaInfo argument, the
			// preparation delay, is 0 so prepare completes at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
					new ShadowMediaPlayer.MediaInfo(sources.getInt(url), 0));
		}
	}

	/** A tap on a notification button: Android delivers its action to the receiver. */
	private void tap(String button) {
		String[][] actions = { { "previous", MusicNotify.ACTION_PRE_SONG }, { "next", MusicNotify.ACTION_NEXT_SONG },
				{ "play", MusicNotify.ACTION_PLAY_SONG }, { "pause", MusicNotify.ACTION_PAUSE_SONG },
				{ "close", MusicNotify.ACTION_CLOSE_SONG }, { "openApp", MusicNotify.ACTION_OPEN_APP } };
		for (String[] a : actions) {
			if (a[0].equals(button)) {
				Context app = RuntimeEnvironment.getApplication();
				// The receiver is called directly rather than through broadcast delivery, so it
				// runs at once on this thread.
				new MusicNotify.MusicNotificationReceiver().onReceive(app, new Intent(a[1]).setPackage(app.getPackageName()));
				return;
			}
		}
		// An unknown name is reported and the run goes on.
		System.out.println("no such button: " + button);
	}

	/** The user answers the pending picker with a file (or a place to write), or cancels (null). */
	private void pick(String path) {
		// Takes the pending request off the queue, so each picker can be answered only once.
		ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
		if (pending == null) {
			System.out.println("no picker is pending");
			return;
		}
		// A relative path is made absolute against the working directory; on cancel,
		// RESULT_CANCELED goes with null data.
		Intent data = path == null ? null : new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile()));
		shadowOf(activity).receiveResult(pending.intent, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	/** Lets time pass for the player and the main thread, and real time for worker threads. */
	private void pass(long ms) throws InterruptedException {
		// Moves simulated time in steps of at most 100 ms, with 10 ms of real sleep for each. A
		// wait of 250 runs steps of 100, 100 and 50 and sleeps 30 ms in all, giving worker threads
		// time to post back between steps.
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
		}
	}

	/** Android's part: runs the service the module started or stopped, says what it launched and shows. */
	private void android() {
		Intent intent;
		// Drains every start queued since the last step, in order.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Built from the first intent only; later starts reuse the same instance, as Android
			// does for a running service.
			if (service == null) service = Robolectric.buildService(MusicForegroundService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
			// Read after the command, so it shows whether this start put the service in the
			// foreground.
			Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
			System.out.println("service: " + (shadowOf(service.get()).isStoppedBySelf() ? "stopped itself"
					: foreground != null ? "in the foreground with the notification" : "started"));
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			// destroy runs onDestroy, and clearing the field lets the next start build a new
			// instance.
			if (service != null) service.destroy();
			service = null;
			System.out.println("service: stopped");
		}
		// Drains launched activities so each one is printed only once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + intent);
		}
		String shown = shown();
		// Prints only on change, so steps that change nothing print no notification line.
		if (!shown.equals(lastShown)) System.out.println("notification: " + shown);
		lastShown = shown;
	}

	private String shown() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(MusicNotify.NOTIFICATION_ID);
		if (notification == null) return "none";
		// Inflates the big view, and the printed fields are read from this copy.
		View view = notification.bigContentView.apply(activity, null);
		// A visible pause button means the song is playing.
		boolean pause = view.findViewById(id("pauseButton2")).getVisibility() == View.VISIBLE;
		// A BitmapDrawable means a loaded cover, whose size is printed; anything else counts as
		// the placeholder.
		ImageView cover = view.findViewById(id("song_file"));
		return "song=" + ((TextView) view.findViewById(id("song_name"))).getText()
				+ " singer=" + ((TextView) view.findViewById(id("auth_name"))).getText()
				+ " button=" + (pause ? "pause" : "play")
				+ " progress=" + ((ProgressBar) view.findViewById(id("notify_progress"))).getProgress()
				+ " cover=" + (cover.getDrawable() instanceof BitmapDrawable
						? "picture " + cover.getDrawable().getIntrinsicWidth() + "x" + cover.getDrawable().getIntrinsicHeight()
						: "placeholder");
	}

	private int id(String name) {
		// Looks layout ids up by name in the app's own package; getIdentifier gives 0 for an
		// unknown name.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
