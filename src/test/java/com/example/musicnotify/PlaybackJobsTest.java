/*
 * Drives the MusicNotify module's playback calls through ModuleTest's call helper and checks the
 * replies, getPlaybackInfo, the notification's big view and the audio-focus requests that
 * Robolectric's AudioManager shadow records. Setup registers three sources with the MediaPlayer
 * shadow and keeps the open call, whose later replies carry the complete and click events.
 * Positions and track ends are driven by advance, so the numbers asserted below follow from the
 * lengths registered in setup.
 */
package com.example.musicnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlaybackJobsTest extends ModuleTest {

	private static final String A = "file:///music/a.mp3";
	private static final String B = "file:///music/b.mp3";
	private static final String C = "file:///music/c.mp3";

	/**
	 * Kept from setup because later events such as complete, playClick and pauseClick arrive as
	 * its last reply.
	 */
	private Call open;

	/** The sources the stand-in device can play, with their lengths; the notification is open. */
	@Before
	public void openWithSources() throws Exception {
		open = call("open", "{musicName: 'A'}");
		String[] urls = { A, B, C };
		// C lasts only 3000 ms so tests can run it past its end, and A's 180000 ms gives round
		// progress figures.
		int[] lengths = { 180000, 200000, 3000 };
		for (int i = 0; i < urls.length; i++) {
			// MediaInfo's second argument is the preparation delay, 0 so each source is ready at
			// once; a URL not listed here has no media info.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(urls[i])),
					new ShadowMediaPlayer.MediaInfo(lengths[i], 0));
		}
	}

	/**
	 * The last reply of getPlaybackInfo, asked for afresh each time because the state changes
	 * between calls.
	 */
	private JSONObject info() throws Exception {
		return call("getPlaybackInfo", "{}").last();
	}

	private Call play(String url) throws Exception {
		// Builds the JSON with single quotes and an unquoted key, which org.json's lenient parser
		// accepts.
		return call("playAudio", "{url: '" + url + "'}");
	}

	private void playlist(int mode, int index) throws Exception {
		// Three entries in the order A, B, C, so index 0 is A and index 2 is C.
		call("setPlaylist", "{list: [{name: 'A', playurl: '" + A + "'}, {name: 'B', playurl: '" + B + "'}, {name: 'C', playurl: '"
				+ C + "'}], mode: " + mode + ", index: " + index + "}");
	}

	/**
	 * The shadow keeps only the most recent request, so each new focus request replaces the one
	 * read here.
	 */
	private ShadowAudioManager.AudioFocusRequest focusRequest() {
		return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
	}

	private AudioManager.OnAudioFocusChangeListener focusListener() {
		return focusRequest().listener;
	}

	@Test
	public void playAudioPlaysAndReportsItsPosition() throws Exception {
		assertEquals("开始播放", play(A).last().getString("msg"));

		// The position must then be just under or at 45000, as the window checked below allows.
		advance(45000);

		JSONObject info = info();
		assertTrue(info.getBoolean("isPlaying"));
		assertEquals(180000, info.getInt("duration"));
		assertTrue(info.getInt("position") > 44000 && info.getInt("position") <= 45000);
		assertEquals(A, info.getString("currentUrl"));
	}

	@Test
	public void pauseAudioKeepsThePositionAndShowsItsProgress() throws Exception {
		play(A);
		advance(45000);

		Call pause = call("pauseAudio", "{}");

		assertEquals("已暂停", pause.last().getString("msg"));
		assertEquals(45000, pause.last().getInt("position"));
		assertFalse(info().getBoolean("isPlaying"));
		// Inflates the big view from the posted notification to inspect its widgets.
		View view = module.getNotification().bigContentView.apply(activity, null);
		// 45000 of 180000 ms is 25 percent, the value the progress bar must show.
		assertEquals(25, ((ProgressBar) find(view, "notify_progress")).getProgress());
		assertEquals(View.VISIBLE, find(view, "playButton2").getVisibility());
	}

	@Test
	public void seekToIsClampedIntoTheTrack() throws Exception {
		// Before anything plays there is nothing to seek, so the reply is the failure message.
		assertEquals("跳转失败", call("seekTo", "{position: 1000}").last().getString("msg"));
		play(A);

		assertEquals(60000, call("seekTo", "{position: 60000}").last().getInt("position"));
		// Out-of-range targets clamp: -500 becomes 0 and 999999 becomes A's length of 180000.
		assertEquals(0, call("seekTo", "{position: -500}").last().getInt("position"));
		assertEquals(180000, call("seekTo", "{position: 999999}").last().getInt("position"));
	}

	@Test
	public void anUnknownSourceAnswersPlayFailed() throws Exception {
		// This URL has no media info registered in setup, so the player cannot load it and the
		// reply has status false.
		JSONObject reply = play("file:///music/missing.mp3").last();

		assertFalse(reply.getBoolean("status"));
		assertEquals("播放失败", reply.getString("msg"));
	}

	@Test
	public void equalizerPresetsAreSetOnThePlayersEqualizer() throws Exception {
		play(A);

		// Enabling needs the player's audio session, which exists once A plays.
		assertTrue(call("setEqEnabled", "{enabled: true}").last().getBoolean("hasAudioSession"));
		call("setEqPreset", "{preset: 2}");
		// Preset 13 must not take effect, leaving preset 2 in force, as the band level and
		// eqPreset checks below show.
		call("setEqPreset", "{preset: 13}");

		// Reads the module's private equalizer field to check the level actually applied to band
		// 0.
		Field field = MusicNotify.class.getDeclaredField("equalizer");
		field.setAccessible(true);
		Equalizer equalizer = (Equalizer) field.get(module);
		short[] range = equalizer.getBandLevelRange();
		assertTrue(equalizer.getEnabled());
		// The expected level is 6000 clamped into the band-level range; with a range of -1500 to
		// 1500 it would be 1500.
		assertEquals(Math.max(range[0], Math.min(6000, range[1])), equalizer.getBandLevel((short) 0));
		assertEquals(2, info().getInt("eqPreset"));
		// A preset of 0 must also leave eqPreset at 2.
		call("setEqPreset", "{preset: 0}");
		assertEquals(2, info().getInt("eqPreset"));
	}

	@Test
	public void aTrackThatEndsReportsCompleteAndMovesOn() throws Exception {
		// Mode 1 with index 2 starts on C, the last entry.
		playlist(1, 2);
		play(C);
		ShadowAudioManager.AudioFocusRequest first = focusRequest();

		// 3500 ms passes C's 3000 ms end, so the list wraps to index 0.
		advance(3500);

		// Moving on to A asks for focus again, giving a new request that reuses the same listener.
		assertNotSame(first, focusRequest());
		assertSame(first.listener, focusListener());
		assertEquals("complete", open.last().getString("action"));
		assertEquals(0, open.last().getInt("index"));
		assertEquals(A, info().getString("currentUrl"));
		assertTrue(info().getBoolean("isPlaying"));
	}

	@Test
	public void playbackGoesOnWithoutANotification() throws Exception {
		call("close", "{}");
		// With the notification closed, the same wrap from C to A must still happen.
		playlist(1, 2);
		play(C);

		advance(1000);
		assertTrue(info().getBoolean("isPlaying"));
		assertTrue(info().getInt("position") > 0);
		// 1000 plus 2500 is 3500 ms, past C's 3000 ms end.
		advance(2500);

		assertEquals(A, info().getString("currentUrl"));
		assertTrue(info().getBoolean("isPlaying"));
	}

	@Test
	public void playAndPauseTapsToggleAndPausePlayback() throws Exception {
		play(A);

		// The first tap pauses and the second resumes; each tap is reported on the open call.
		receive(MusicNotify.ACTION_PLAY_SONG);
		assertFalse(info().getBoolean("isPlaying"));
		receive(MusicNotify.ACTION_PLAY_SONG);
		assertTrue(info().getBoolean("isPlaying"));
		assertEquals("playClick", open.last().getString("state"));
		receive(MusicNotify.ACTION_PAUSE_SONG);
		assertFalse(info().getBoolean("isPlaying"));
		assertEquals("pauseClick", open.last().getString("state"));
	}

	@Test
	public void refusedAudioFocusLeavesTheTrack() throws Exception {
		play(A);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Only the next focus request is refused, so play(B) gets the focus error and the module
		// stays on A, still playing.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

		assertEquals("无法获取音频焦点", play(B).last().getString("msg"));
		assertEquals(A, info().getString("currentUrl"));
		assertTrue(info().getBoolean("isPlaying"));
	}

	@Test
	public void focusLossPausesAndGainResumes() throws Exception {
		play(A);
		advance(1000);

		// Calls the module's listener directly as the system would; a transient loss pauses and a
		// later gain resumes.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(info().getBoolean("isPlaying"));
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(info().getBoolean("isPlaying"));
	}

	@Test
	public void listLoopWrapsBothWays() throws Exception {
		// Mode 1 from index 2: next wraps forward to 0, then two prev steps wrap back to 2 and
		// then to 1.
		playlist(1, 2);

		assertEquals(0, call("next", "{}").last().getInt("index"));
		assertEquals(A, info().getString("currentUrl"));
		assertEquals(2, call("prev", "{}").last().getInt("index"));
		assertEquals(1, call("prev", "{}").last().getInt("index"));
		assertEquals(B, info().getString("currentUrl"));
	}

	@Test
	public void singleLoopReplaysTheSameEntryLooping() throws Exception {
		// Mode 2 keeps next on index 1.
		playlist(2, 1);

		assertEquals(1, call("next", "{}").last().getInt("index"));
		// 450000 ms is more than twice B's 200000 ms, so B must have restarted and still be
		// playing.
		advance(450000);

		JSONObject info = info();
		assertEquals(B, info.getString("currentUrl"));
		assertTrue(info.getBoolean("isPlaying"));
		assertEquals(1, info.getInt("index"));
	}

	@Test
	public void randomMovesToAnotherIndex() throws Exception {
		// Mode 3 from index 0: next must leave 0, and prev must not land on the index next chose.
		playlist(3, 0);

		int index = call("next", "{}").last().getInt("index");

		assertNotEquals(0, index);
		assertNotEquals(index, call("prev", "{}").last().getInt("index"));
	}

	@Test
	public void anEntryWithoutPlayurlMovesTheIndexButPlaysNothing() throws Exception {
		// The second entry has an empty playurl, and neither mode nor index is given.
		call("setPlaylist", "{list: [{name: 'A', playurl: '" + A + "'}, {name: 'X', playurl: ''}]}");
		play(A);

		// next advances to index 1, but with nothing to play there currentUrl stays A.
		assertEquals(1, call("next", "{}").last().getInt("index"));
		assertEquals(A, info().getString("currentUrl"));
	}
}
