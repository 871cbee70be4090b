/*
 * Checks what launching and browsing do to the stored subjects file and the screens: the bundled
 * file from the assets is copied on first run and replaces a stored one only when that one is
 * older, a tapped subject flips to its chapter rows, and back steps from chapters to subjects and
 * then ends the activity.
 */
package com.brareto.toppernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LaunchAndBrowseTest extends ActivityTestBase {
	/**
	 * Read from the source tree, relative to the working directory.
	 */
	private static final File BUNDLED = new File("src/main/assets/data/" + SUBJECTS_FILE);

	private void assertSubjects(String... names) {
		assertEquals(names.length, list(R.id.listViewSubjects).getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], list(R.id.listViewSubjects).getItemAtPosition(i));
		}
	}

	@Test
	public void firstRunCopiesBundledDataAndListsSubjects() throws Exception {
		launch();

		assertEquals(read(BUNDLED), read(new File(chaptersFolder, SUBJECTS_FILE)));
		assertEquals("Classes & Subjects", activity.getTitle());
		assertEquals(View.VISIBLE, list(R.id.listViewSubjects).getVisibility());
		assertSubjects("Class 9 Mathematics", "Class 10 Science");
	}

	@Test
	public void laterRunReplacesStoredSubjectsOnlyWhenBundledIsNewer() throws Exception {
		File stored = new File(chaptersFolder, SUBJECTS_FILE);
		// VERSION 0 is older than the bundled file, so launch overwrites it; VERSION 5 is newer,
		// so the next launch keeps it and lists its one subject.
		Files.writeString(stored.toPath(), "{\"VERSION\":0,\"SUBJECTS\":[]}");
		launch();
		assertEquals(read(BUNDLED), read(stored));

		String newer = "{\"VERSION\":5,\"SUBJECTS\":[{\"SUBJECT_TITLE\":\"Class 12 Physics\",\"CHAPTERS\":[]}]}";
		Files.writeString(stored.toPath(), newer);
		launch();
		assertEquals(newer, read(stored));
		assertSubjects("Class 12 Physics");
	}

	@Test
	public void openingSubjectFlipsToItsChapters() throws Exception {
		// A one-byte zip is enough for Light to count as downloaded, so it gets the next arrow;
		// Electricity has only its thumbnail, so it shows that image but keeps the download arrow,
		// while Light falls back to ic_launcher.
		Files.write(new File(chaptersFolder, "class10_science_light.zip").toPath(), new byte[] { 1 });
		Files.copy(new File("stubs/data/class10_science_electricity.png").toPath(),
				new File(chaptersFolder, "class10_science_electricity.png").toPath());
		launch();

		tap(R.id.listViewSubjects, 1);
		flip();

		assertEquals(View.GONE, list(R.id.listViewSubjects).getVisibility());
		assertEquals(View.VISIBLE, list(R.id.listViewChapters).getVisibility());
		assertEquals("Class 10 Science", activity.getTitle());
		View light = list(R.id.listViewChapters).getChildAt(0);
		View electricity = list(R.id.listViewChapters).getChildAt(1);
		assertEquals("Light", ((TextView) light.findViewById(R.id.chapter_list_item_title)).getText().toString());
		assertEquals("Reflection and refraction",
				((TextView) light.findViewById(R.id.chapter_list_item_desc)).getText().toString());
		assertEquals(R.drawable.ic_launcher, thumbOf(light));
		assertNotEquals(R.drawable.ic_launcher, thumbOf(electricity));
		assertEquals(R.drawable.ic_arrow_next, arrowOf(light));
		assertEquals(R.drawable.ic_download, arrowOf(electricity));
	}

	private static int thumbOf(View row) {
		// A thumbnail decoded from a file was made from no resource, so its id differs from
		// ic_launcher's.
		return shadowOf(((ImageView) row.findViewById(R.id.chapter_list_item_thumb)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void backGoesFromChaptersToSubjectsThenLeaves() throws Exception {
		launch();
		tap(R.id.listViewSubjects, 0);
		flip();

		back();
		assertEquals(View.VISIBLE, list(R.id.listViewSubjects).getVisibility());
		assertEquals(View.GONE, list(R.id.listViewChapters).getVisibility());
		assertEquals("Classes & Subjects", activity.getTitle());
		assertFalse(activity.isFinishing());

		// From the subjects list back has nowhere left to go and finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}
}
