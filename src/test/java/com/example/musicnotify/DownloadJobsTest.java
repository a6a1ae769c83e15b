/*
 * Drives the download jobs of MusicNotify end to end against a local HTTP server. Each test
 * enqueues through the module's JavaScript entry points, polls downloadQuery until the worker
 * thread has moved on, and checks status, paths and the bytes on disk. The server serves fixed
 * random content and answers Range with 206 except under /whole/. It also returns 404 for
 * missing.bin and paces the big file so that pause and remove land mid-transfer. ModuleTest
 * supplies the module and call(), and each test gets a fresh server on its own port.
 */
package com.example.musicnotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class DownloadJobsTest extends ModuleTest {

	/**
	 * Fixed seeds make both bodies the same on every run, so saved files can be compared byte for
	 * byte.
	 */
	private static final byte[] SMALL = bytes(100_000, 1);
	private static final byte[] BIG = bytes(4_000_000, 2);

	private HttpServer server;
	private String base;
	/**
	 * Written by the server thread and read by the test thread, hence volatile; it is set only
	 * when a Range header arrives outside /whole/.
	 */
	private volatile String lastRange;

	private static byte[] bytes(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** A local server that honours Range, except under /whole/, and sends the big file slowly, so a pause lands mid-way. */
	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] data = path.endsWith("big.bin") ? BIG : path.endsWith("missing.bin") ? null : SMALL;
			if (data == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String range = path.startsWith("/whole/") ? null : exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				lastRange = range;
				// Takes the start offset: bytes=65536- gives 65536, answered with Content-Range
				// bytes 65536-3999999/4000000 and 3934464 body bytes.
				from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				// Sends 64 KiB chunks; the big file's 10 ms sleep per chunk stretches its 62
				// chunks to over 600 ms.
				for (int i = from; i < data.length; i += 65536) {
					out.write(data, i, Math.min(65536, data.length - i));
					out.flush();
					if (data == BIG) Thread.sleep(10);
				}
			} catch (Exception closedByTheClient) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String enqueue(String params) throws Exception {
		return call("downloadEnqueue", params).last().getString("id");
	}

	private JSONArray query(String params) throws Exception {
		return call("downloadQuery", params).last().getJSONArray("data");
	}

	private JSONObject task(String id) throws Exception {
		return query("{ids: ['" + id + "']}").getJSONObject(0);
	}

	private void started(String id) throws Exception {
		// Polls up to 500 times at 10 ms, about five seconds, until bytes have arrived; on timeout
		// it returns silently, and the caller's assertions fail instead.
		for (int i = 0; i < 500 && task(id).getLong("finishSize") == 0; i++) Thread.sleep(10);
	}

	/** Waits until the worker thread has finished or failed the task. */
	private JSONObject done(String id) throws Exception {
		// Any status at or above STATUS_SUCCESSFUL ends the wait, so a failed task ends it too;
		// the wait gives up after about ten seconds.
		for (int i = 0; i < 500 && task(id).getInt("status") < DownloadHelper.STATUS_SUCCESSFUL; i++) Thread.sleep(20);
		return task(id);
	}

	private File downloads() {
		return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	@Test
	public void enqueueDownloadsTheFile() throws Exception {
		// A snapshot of live threads, so only threads created by this download are checked.
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		String id = enqueue("{url: '" + base + "small.bin', title: 'one.bin'}");

		JSONObject task = done(id);
		// The worker's thread ends once its download has run.
		Thread.sleep(200);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A new thread still alive under the default executor name pool-… means the worker's
			// thread did not end.
			assertTrue(thread.getName(), threads.contains(thread) || !thread.getName().startsWith("pool-"));
		}

		assertEquals(DownloadHelper.STATUS_SUCCESSFUL, task.getInt("status"));
		assertEquals(100, task.getInt("progress"));
		assertEquals(new File(downloads(), "one.bin").getAbsolutePath(), task.getString("savePath"));
		assertArrayEquals(SMALL, Files.readAllBytes(new File(task.getString("savePath")).toPath()));
	}

	@Test
	public void pauseThenResumeFinishesWithTheRightBytes() throws Exception {
		String id = enqueue("{url: '" + base + "big.bin'}");
		started(id);

		assertEquals("已暂停", call("downloadPause", "{id: '" + id + "'}").last().getString("msg"));
		Thread.sleep(200);
		assertEquals(DownloadHelper.STATUS_PAUSED, task(id).getInt("status"));
		// The partial file is shorter than the body, which shows the pause stopped the transfer
		// midway.
		assertTrue(new File(task(id).getString("savePath")).length() < BIG.length);
		assertEquals("已恢复", call("downloadResume", "{id: '" + id + "'}").last().getString("msg"));

		assertEquals(DownloadHelper.STATUS_SUCCESSFUL, done(id).getInt("status"));
		// The resumed request asked from a non-zero offset, so the bytes already saved were kept
		// rather than fetched again.
		assertTrue(lastRange.matches("bytes=[1-9]\\d*-"));
		assertArrayEquals(BIG, Files.readAllBytes(new File(task(id).getString("savePath")).toPath()));
		// An unknown id is answered with status false, not with an error.
		assertFalse(call("downloadPause", "{id: 'unknown'}").last().getBoolean("status"));
	}

	@Test
	public void resumeRightAfterPauseOrFromAServerThatIgnoresRangeGivesTheRightBytes() throws Exception {
		// The second URL sends 200 with the whole body despite Range, and the file must still come
		// out exactly as BIG.
		for (String url : new String[] { base + "big.bin", base + "whole/big.bin" }) {
			String id = enqueue("{url: '" + url + "'}");
			started(id);
			// The wake lock taken for the first run; after pause, resume and completion it must no
			// longer be held.
			PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
			// Pause and resume come back to back, without waiting for the first worker to stop.
			call("downloadPause", "{id: '" + id + "'}");
			call("downloadResume", "{id: '" + id + "'}");

			JSONObject task = done(id);
			assertEquals(DownloadHelper.STATUS_SUCCESSFUL, task.getInt("status"));
			assertEquals(BIG.length, task.getLong("totalSize"));
			assertArrayEquals(BIG, Files.readAllBytes(new File(task.getString("savePath")).toPath()));
			assertFalse(first.isHeld());
		}
	}

	@Test
	public void aRunningTaskStaysRemoved() throws Exception {
		String id = enqueue("{url: '" + base + "big.bin'}");
		started(id);

		call("downloadRemove", "{ids: ['" + id + "']}");
		// Gives the removed task's worker time to stop and write back; the list must still be
		// empty after that.
		Thread.sleep(300);

		assertEquals(0, query("{}").length());
	}

	@Test
	public void removeWithDeleteFilesDeletesTheFileAndTheEntry() throws Exception {
		String id = enqueue("{url: '" + base + "small.bin'}");
		File file = new File(done(id).getString("savePath"));

		assertEquals(1, call("downloadRemove", "{ids: ['" + id + "'], deleteFiles: true}").last().getInt("number"));
		assertFalse(file.exists());
		assertEquals(0, query("{}").length());
		// -1 is the answer when none of the given ids is known.
		assertEquals(-1, call("downloadRemove", "{ids: ['unknown']}").last().getInt("number"));
	}

	@Test
	public void openStartsAViewerOnAContentUri() throws Exception {
		String id = enqueue("{url: '" + base + "small.bin', title: 'one.mp3'}");
		done(id);

		assertEquals("已打开", call("downloadOpen", "{id: '" + id + "'}").last().getString("msg"));
		// The viewer gets a content URI under the module's provider authority, with a type taken
		// from the .mp3 title.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.example.musicnotify.provider", view.getData().getAuthority());
		assertEquals("audio/mpeg", view.getType());
		assertEquals("文件不存在", call("downloadOpen", "{id: 'unknown'}").last().getString("msg"));
	}

	@Test
	public void shareUriGivesThePathAndItsType() throws Exception {
		String id = enqueue("{url: '" + base + "small.bin', title: 'cover.JPG'}");
		String path = done(id).getString("savePath");

		JSONObject reply = call("downloadShareUri", "{id: '" + id + "'}").last();

		assertEquals(path, reply.getString("uri"));
		// The upper-case .JPG still maps to image/jpeg.
		assertEquals("image/jpeg", reply.getString("mimeType"));
	}

	@Test
	public void exportCopiesTheFileToThePickedPlaceOrReportsCancel() throws Exception {
		String id = enqueue("{url: '" + base + "small.bin'}");
		done(id);
		File target = new File(activity.getCacheDir(), "exported.bin");

		Call export = call("downloadExport", "{id: '" + id + "'}");
		// Answers the create-document picker with a file URI in the cache directory.
		pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Uri.fromFile(target));
		assertEquals("已导出", export.last().getString("msg"));
		assertArrayEquals(SMALL, Files.readAllBytes(target.toPath()));

		Call cancelled = call("downloadExport", "{id: '" + id + "'}");
		// A cancel replies on the same Call with the cancel message.
		pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
		assertEquals("用户取消", cancelled.last().getString("msg"));
	}

	@Test
	public void savePathsAreResolvedOrRefused() throws Exception {
		assertEquals(new File(activity.getFilesDir(), "dl/a.bin").getAbsolutePath(),
				task(enqueue("{url: '" + base + "small.bin', savePath: 'fs://dl/a.bin'}")).getString("savePath"));
		assertEquals(new File(downloads(), "b.bin").getAbsolutePath(),
				task(enqueue("{url: '" + base + "small.bin', savePath: 'b.bin'}")).getString("savePath"));
		assertEquals(new File(downloads(), "t.bin").getAbsolutePath(),
				task(enqueue("{url: '" + base + "small.bin', savePath: '  ', title: 't.bin'}")).getString("savePath"));

		// Each path that climbs out with .. is refused, whatever its form.
		String[] refused = { "/storage/emulated/0/../../data/x.bin", "fs://../../x.bin", "../x.bin" };
		for (String path : refused) {
			Call call = call("downloadEnqueue", "{url: '" + base + "small.bin', savePath: '" + path + "'}");
			assertEquals("下载任务创建失败: 无效的保存路径", call.errors.get(0).getString("msg"));
		}
		assertEquals("下载任务创建失败: 缺少参数: url", call("downloadEnqueue", "{}").errors.get(0).getString("msg"));
	}

	@Test
	public void namesComeFromTheUrlAndAreNumberedWhenTaken() throws Exception {
		// The name is URL-decoded and the query string dropped: a%20b.bin?x=1 becomes a b.bin.
		String first = enqueue("{url: '" + base + "a%20b.bin?x=1'}");
		assertEquals("a b.bin", done(first).getString("title"));
		String second = enqueue("{url: '" + base + "a%20b.bin'}");
		// That name is now taken, so the second download is numbered a b(1).bin.
		assertEquals(new File(downloads(), "a b(1).bin").getAbsolutePath(), task(second).getString("savePath"));
		// A URL with no file name falls back to downloaded_file.
		assertEquals("downloaded_file", task(enqueue("{url: '" + base + "'}")).getString("title"));
	}

	@Test
	public void anHttpErrorFailsTheTaskWithTheReason() throws Exception {
		// The 404 from missing.bin fails the task, and the reason carries the code.
		JSONObject task = done(enqueue("{url: '" + base + "missing.bin'}"));

		assertEquals(DownloadHelper.STATUS_FAILED, task.getInt("status"));
		assertEquals("HTTP错误: 404", task.getString("reason"));
	}

	@Test
	public void aTaskStoredAsRunningComesBackPausedAndResumes() throws Exception {
		String path = new File(downloads(), "kept.bin").getAbsolutePath();
		// A task stored under its id with running status, as if the process had died during the
		// download.
		JSONObject stored = new JSONObject().put("old", new JSONObject().put("id", "old").put("status", DownloadHelper.STATUS_RUNNING)
				.put("url", base + "small.bin").put("savePath", path).put("title", "kept.bin").put("allowResume", true));
		// commit writes synchronously, so the module created next reads this state.
		activity.getSharedPreferences("download_tasks", Context.MODE_PRIVATE).edit().putString("tasks", stored.toString()).commit();
		// The new module loads the stored tasks, and the task stored as running is reported as
		// paused.
		module = new MusicNotify(new UZWebView(activity));

		assertEquals(DownloadHelper.STATUS_PAUSED, task("old").getInt("status"));
		call("downloadResume", "{id: 'old'}");
		assertEquals(DownloadHelper.STATUS_SUCCESSFUL, done("old").getInt("status"));
		assertArrayEquals(SMALL, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void queryFiltersByIdsThenByStatus() throws Exception {
		String good = enqueue("{url: '" + base + "small.bin'}");
		String bad = enqueue("{url: '" + base + "missing.bin'}");
		done(good);
		done(bad);

		// With both ids given, status 3 keeps only the successful task; the test takes 3 as
		// successful and 4 as failed.
		JSONArray both = query("{ids: ['" + good + "', '" + bad + "'], status: 3}");
		assertEquals(1, both.length());
		assertEquals(good, both.getJSONObject(0).getString("id"));
		assertEquals(bad, query("{status: 4}").getJSONObject(0).getString("id"));
		assertEquals(2, query("{}").length());
	}
}
