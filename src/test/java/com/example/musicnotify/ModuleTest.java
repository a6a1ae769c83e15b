/*
 * Base for the module tests. Before each test a launcher activity is set up and MusicNotify is
 * built on it, and afterwards the module's static state is cleared so the next test starts fresh.
 * Tests call JavaScript methods by name through call(), read the posted notification through
 * shown() and find(), and play the user's and Android's parts with pick() and receive().
 */
package com.example.musicnotify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.uzmap.pkg.LauncherUI;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Creates the module on the launcher activity as the engine does, and calls it by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTest {

	protected LauncherUI activity;
	protected MusicNotify module;

	@Before
	public void createModule() {
		activity = Robolectric.buildActivity(LauncherUI.class).setup().get();
		module = new MusicNotify(new UZWebView(activity));
	}

	@After
	public void clearStatics() {
		// MusicForegroundService reads instance, so a module left over from one test would
		// otherwise feed the next one.
		MusicNotify.instance = null;
		MusicNotify.moduleContext = null;
		MusicNotify.wakeApp = false;
	}

	/** One call from JavaScript; keeps every reply, later ones (taps, completion) included. */
	protected static class Call extends UZModuleContext {
		/**
		 * Neither override calls super, so replies stay in these lists and go nowhere else.
		 */
		final List<JSONObject> replies = new ArrayList<>();
		final List<JSONObject> errors = new ArrayList<>();

		Call(String name, String params, LauncherUI activity) throws Exception {
			super(name, new JSONObject(params), activity);
		}

		@Override
		public void success(JSONObject ret, boolean delete) {
			replies.add(ret);
		}

		@Override
		public void error(JSONObject err, boolean delete) {
			errors.add(err);
		}

		JSONObject last() {
			// Throws when the call has not replied yet.
			return replies.get(replies.size() - 1);
		}
	}

	protected Call call(String name, String params) throws Exception {
		Call call = new Call(name, params, activity);
		MusicNotify.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, call);
		// Runs what the method posted to the main thread before the test looks at the result.
		idle();
		return call;
	}

	protected NotificationManager manager() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The big view of the shown notification, as the system would draw it; null when none is shown. */
	protected View shown() {
		Notification notification = shadowOf(manager()).getNotification(MusicNotify.NOTIFICATION_ID);
		// Each call inflates a fresh copy, so a view read earlier does not follow later updates.
		return notification == null ? null : notification.bigContentView.apply(activity, null);
	}

	protected View find(View view, String name) {
		return view.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** The user answers the pending picker, which asks for this action; picked is null on cancel. */
	protected void pick(String action, int resultCode, Uri picked) {
		ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
		// Fails the test when the pending request asks for a different action; with nothing
		// pending this line throws.
		assertEquals(action, pending.intent.getAction());
		shadowOf(activity).receiveResult(pending.intent, resultCode, picked == null ? null : new Intent().setData(picked));
	}

	/** A notification button's action, as Android delivers it to the receiver. */
	protected void receive(String action) {
		// Calls the receiver directly on this thread with no package set, skipping broadcast
		// delivery.
		new MusicNotify.MusicNotificationReceiver().onReceive(activity, new Intent(action));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void advance(long ms) {
		// Moves simulated time forward and runs whatever falls due, without any real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
