/*
 * Shared base for the activity tests: each test gets the app's chapters folder and no reachable
 * content server, then calls launch to start TopperNotesActivity under Robolectric and drives it
 * through taps, menu items, key presses and dialog buttons. Android work that runs later is pushed
 * through by hand: flip advances the main looper's clock for screen animations, and settle drains
 * AsyncTasks and the main-thread callbacks they post.
 */
package com.brareto.toppernotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Starts TopperNotesActivity as Android does and drives its screens the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
	protected static final String SUBJECTS_FILE = "c4cbcf19-94e8-492b-bac2-2dae141aees9";
	protected File chaptersFolder;
	protected TopperNotesActivity activity;

	@Before
	public void noContentServer() throws IOException {
		// the update check at launch fails at once unless a test starts the content server
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket closes when the try block ends, so the proxy names a free loopback port
			// and plain-http connections are refused; a subclass @Before, which JUnit runs after
			// this one, can repoint the proxy at a live server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		chaptersFolder = RuntimeEnvironment.getApplication()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	protected void launch() {
		activity = Robolectric.buildActivity(TopperNotesActivity.class).setup().get();
	}

	protected String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Lets a screen flip (both halves of the turn) run to its end. */
	protected void flip() {
		// 20 steps of 50 ms advance the main looper's clock by one second in all.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits until every AsyncTask started so far, and those their results start, has finished. */
	protected void settle() throws InterruptedException {
		for (int round = 0; round < 4; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// The executor is serial, so this marker runs only after every task queued before it;
			// meanwhile idling the main looper lets those tasks' results be delivered, and those
			// may queue more tasks, which the next of the four rounds waits for.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			while (!done.await(10, TimeUnit.MILLISECONDS)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		flip();
	}

	protected void menu(int itemId) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** Presses a button of the dialog shown last. */
	protected void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable that a chapter row's arrow shows. */
	protected static int arrowOf(View row) {
		return shadowOf(row.findViewById(R.id.chapter_list_item_arrow).getBackground()).getCreatedFromResId();
	}

	protected ListView list(int id) {
		return activity.findViewById(id);
	}

	/** Opens a subject and then one of its chapters, and waits for the chapter to load. */
	protected void openChapter(int subject, int chapter) throws InterruptedException {
		tap(R.id.listViewSubjects, subject);
		flip();
		tap(R.id.listViewChapters, chapter);
		flip();
		settle();
	}

	protected void tap(int listId, int position) {
		ListView list = list(listId);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible rows only, so position 5 with first visible position 3 is
		// child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				position);
	}
}
