/*
 * Runs the app against the local content server, which serves the stubs/data folder, to check
 * chapter downloads, the update check made at launch and the update from the menu. Each test
 * starts the server after the base class has pointed the proxy at a closed port, so the server's
 * proxy settings win, and stops it afterwards, which clears them. server.requests records which
 * paths the app asked for.
 */
package com.brareto.toppernotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import example.toppernotes.ContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DownloadAndUpdateTest extends ActivityTestBase {
	private static final File SERVED = new File("stubs/data");
	private static final String[] THUMBNAILS = { "class9_maths_number_systems.png", "class9_maths_polynomials.png",
			"class10_science_light.png", "class10_science_electricity.png", "class10_science_magnetism.png" };
	private ContentServer server;

	@Before
	public void startContentServer() throws Exception {
		server = ContentServer.start(SERVED);
	}

	@After
	public void stopContentServer() {
		server.stop();
	}

	private void download(int subject, int chapter) throws Exception {
		launch();
		tap(R.id.listViewSubjects, subject);
		flip();
		tap(R.id.listViewChapters, chapter);
		// Being offered a download, rather than the chapter opening, shows that the chapter has no
		// zip in the chapters folder yet.
		assertEquals("Do you want to download this chapter?", shadowOfLatest().getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	private static ShadowAlertDialog shadowOfLatest() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadingChapterStoresItAndShowsArrow() throws Exception {
		download(0, 0);

		String zip = "class9_maths_number_systems.zip";
		assertArrayEquals(Files.readAllBytes(new File(SERVED, zip).toPath()),
				Files.readAllBytes(new File(chaptersFolder, zip).toPath()));
		// The stored zip must match the served bytes, and no file of the same name plus .temp may
		// be left behind.
		assertFalse(new File(chaptersFolder, zip + ".temp").exists());
		View row = list(R.id.listViewChapters).getChildAt(0);
		assertEquals(R.drawable.ic_arrow_next, arrowOf(row));
		assertEquals("100 %", ((TextView) row.findViewById(R.id.chapter_list_item_download_progress_text)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.chapter_list_item_frameLayoutDownloadProgress).getVisibility());

		tap(R.id.listViewChapters, 0); // a downloaded chapter opens instead of offering a download
		assertEquals("Number Systems", activity.getTitle());
	}

	@Test
	public void failedDownloadShowsErrorAndStaysDownloadable() throws Exception {
		// This test expects the download of the second subject's second chapter to fail, leaving
		// no zip and keeping the download arrow.
		download(1, 1);

		assertEquals("Error while downloading, Please try again.", shadowOfLatest().getMessage());
		assertFalse(new File(chaptersFolder, "class10_science_electricity.zip").exists());
		assertEquals(R.drawable.ic_download, arrowOf(list(R.id.listViewChapters).getChildAt(1)));
	}

	@Test
	public void updateCheckAtLaunchFetchesOnlyWhenServerIsNewer() throws Exception {
		// First pass: the stored subjects file equals the served one, so the launch may fetch only
		// that file and no thumbnail. Second pass: with it deleted the launch starts from the
		// bundled copy, and the served file must replace it and bring all five thumbnails.
		String served = read(new File(SERVED, SUBJECTS_FILE));
		Files.writeString(new File(chaptersFolder, SUBJECTS_FILE).toPath(), served);
		launch();
		settle();
		assertTrue(server.requests.toString(),
				server.requests.stream().allMatch(path -> path.equals("/data/" + SUBJECTS_FILE)));
		assertFalse(new File(chaptersFolder, THUMBNAILS[0]).exists());

		Files.delete(new File(chaptersFolder, SUBJECTS_FILE).toPath());
		launch();
		settle();
		assertEquals(served, read(new File(chaptersFolder, SUBJECTS_FILE)));
		for (String thumbnail : THUMBNAILS) {
			assertTrue(thumbnail, new File(chaptersFolder, thumbnail).exists());
		}
	}

	@Test
	public void updateContentFromMenuReportsUpdate() throws Exception {
		launch();
		settle();

		menu(R.id.menu_update_content);
		settle();

		assertEquals("Updated", shadowOfLatest().getTitle());
		assertEquals("Please relaunch this app to take reflect.", shadowOfLatest().getMessage());
		// The first dialog shown in the test is the progress dialog of the update, which must have
		// closed by now.
		ProgressDialog updating = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertFalse(updating.isShowing());
	}

	@Test
	public void updateRefusesNamesOutsideChaptersFolder() throws Exception {
		launch();
		settle();
		// UpdateAsync is built through the inner-class syntax and doInBackground runs on the test
		// thread; a list holding a name that climbs out of the folder still gives Updated for the
		// good name, the climbing name is never requested, and a list of that name alone gives
		// null.
		SubjectsManager.UpdateAsync update = new SubjectsManager(activity).new UpdateAsync(
				new String[] { "../x", "class10_science_magnetism.zip" });

		assertEquals("Updated", update.doInBackground());
		assertTrue(new File(chaptersFolder, "class10_science_magnetism.zip").exists());
		assertFalse(server.requests.toString(), server.requests.stream().anyMatch(path -> path.endsWith("/x")));
		assertNull(new SubjectsManager(activity).new UpdateAsync(new String[] { "../x" }).doInBackground());
	}
}
