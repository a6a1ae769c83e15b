/*
 * Checks the module's user-info store and its openFile picker flow through ModuleTest's call
 * helper. User info set by one MusicNotify instance is read back by a new one, and each set
 * replaces the whole object. openFile starts a picker, and pick supplies the picker's result,
 * after which the openFile call must answer with the path of a copy, with a cancel, or with an
 * error.
 */
package com.example.musicnotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class UserAndFileJobsTest extends ModuleTest {

	@Test
	public void userInfoIsKeptReplacedAndOutlivesTheModule() throws Exception {
		assertTrue(call("setUserInfo", "{name: 'u1', age: 3}").last().getBoolean("status"));
		JSONObject kept = call("getUserInfo", "{}").last().getJSONObject("userInfo");
		assertEquals("u1", kept.getString("name"));
		assertEquals(3, kept.getInt("age"));

		// Replaces rather than merges: the exact string checked below has no age.
		call("setUserInfo", "{name: 'u2'}");
		// A fresh module on a new web view must still return the stored info.
		module = new MusicNotify(new UZWebView(activity));

		assertEquals("{\"name\":\"u2\"}", call("getUserInfo", "{}").last().getJSONObject("userInfo").toString());
	}

	@Test
	public void userInfoIsEmptyBeforeAnySet() throws Exception {
		JSONObject reply = call("getUserInfo", "{}").last();

		assertTrue(reply.getBoolean("status"));
		assertEquals(0, reply.getJSONObject("userInfo").length());
	}

	@Test
	public void openFileAnswersWithAReadableCopyOfThePickedFile() throws Exception {
		File picked = new File(activity.getFilesDir(), "song.lrc");
		// Known bytes let the copy be compared with the original byte for byte.
		Files.write(picked.toPath(), "[00:01]歌词".getBytes(StandardCharsets.UTF_8));
		Call openFile = call("openFile", "{}");

		pick(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Uri.fromFile(picked));

		assertTrue(openFile.last().getBoolean("status"));
		File copy = new File(openFile.last().getString("path"));
		assertEquals("song.lrc", copy.getName());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void openFileAnswersStatusFalseOnCancel() throws Exception {
		Call openFile = call("openFile", "{}");

		pick(Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null);

		assertFalse(openFile.last().getBoolean("status"));
		assertEquals("", openFile.last().getString("path"));
	}

	@Test
	public void openFileAnswersAnErrorForAnUnreadableFile() throws Exception {
		Call openFile = call("openFile", "{}");

		// gone.mp3 is never written, so reading it fails and the call answers only through error,
		// with no reply.
		pick(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Uri.fromFile(new File(activity.getFilesDir(), "gone.mp3")));

		assertTrue(openFile.replies.isEmpty());
		assertTrue(openFile.errors.get(0).getString("msg").startsWith("读取文件失败"));
	}
}
