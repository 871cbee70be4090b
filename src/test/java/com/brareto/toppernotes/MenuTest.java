/*
 * Drives each options-menu item and each entry of the More dialog, which the menu opens as a list,
 * and checks the screen, file or intent each produces. Intents are read back from Robolectric's
 * record of started activities rather than run, and dialogs through ShadowDialog and
 * ShadowAlertDialog, whose latest dialog is the one just shown.
 */
package com.brareto.toppernotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends ActivityTestBase {
	private ListView more() {
		menu(R.id.menu_more);
		return ShadowDialog.getLatestDialog().findViewById(R.id.moreListView);
	}

	private void more(int item) {
		// No row view is passed, only the position, which also serves as the id; idle then runs
		// whatever the click posted.
		more().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSubjectsListShown() {
		flip();
		assertEquals(View.VISIBLE, list(R.id.listViewSubjects).getVisibility());
		assertEquals(View.GONE, list(R.id.listViewChapters).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.partentLayoutChapter).getVisibility());
		assertEquals("Classes & Subjects", activity.getTitle());
	}

	@Test
	public void homeReturnsToSubjectsList() throws Exception {
		// A served zip for Light lets the second pass open the chapter itself, so Home is checked
		// from both the chapters list and the reading view.
		Files.copy(new File("stubs/data/class10_science_light.zip").toPath(),
				new File(chaptersFolder, "class10_science_light.zip").toPath());
		launch();
		tap(R.id.listViewSubjects, 1);
		flip();
		menu(R.id.menu_home);
		assertSubjectsListShown();

		openChapter(1, 0);
		menu(R.id.menu_home);
		assertSubjectsListShown();
	}

	@Test
	public void rateThisAppOpensStorePage() {
		launch();
		// With checkActivities on, starting an intent that no activity handles fails, so each
		// scheme needs a registered viewer; with only https known the web store page opens, and
		// once market is known too the market link is chosen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		handle("https");
		menu(R.id.menu_rate_this_app);
		assertEquals("https://play.google.com/store/apps/details?id=com.brareto.toppernotes",
				shadowOf(activity).getNextStartedActivity().getDataString());

		handle("market");
		menu(R.id.menu_rate_this_app);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.brareto.toppernotes", market.getDataString());
	}

	private void handle(String scheme) {
		ComponentName viewer = new ComponentName("example.viewer", "example.viewer." + scheme);
		// An implicit ACTION_VIEW intent matches only a filter with CATEGORY_DEFAULT and the
		// intent's scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void aboutShowsAboutViewFromMenuAndMore() {
		launch();
		menu(R.id.menu_about);
		assertAboutShown();
		// Position 3 is About, the fourth entry of More.
		more(3);
		assertAboutShown();
	}

	private void assertAboutShown() {
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Topper Notes", ((TextView) about.findViewById(R.id.aboutTextView1)).getText().toString());
		assertEquals(R.drawable.ic_company_logo,
				shadowOf(((ImageView) about.findViewById(R.id.aboutImgLogo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void moreOffersFourItems() {
		launch();
		ListView items = more();
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < items.getCount(); i++) {
			shown.add(items.getItemAtPosition(i));
		}
		assertArrayEquals(new Object[] { "Take Screenshots", "Feedback", "Reset App", "About" }, shown.toArray());
	}

	@Test
	public void takeScreenshotsSavesPngAndOffersToOpenIt() throws Exception {
		launch();
		more(0);

		List<File> shots = new ArrayList<File>();
		// The screenshot may land in the public DCIM folder or the app's own pictures folder;
		// either is accepted, but exactly one non-empty PNG must exist over both.
		for (File folder : new File[] { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) }) {
			File[] files = folder.listFiles((dir, name) -> name.startsWith("Screenshot_") && name.endsWith(".png"));
			for (int i = 0; files != null && i < files.length; i++) {
				shots.add(files[i]);
			}
		}
		assertEquals(1, shots.size());
		assertTrue(shots.get(0).length() > 0);
		assertEquals("Screenshot successfully taken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The positive button of the success dialog opens the saved file in an image viewer.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(shots.get(0)), view.getData());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void feedbackOpensMailChooser() {
		launch();
		more(1);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		assertEquals("feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void resetAppLeavesBundledDataOnly() throws Exception {
		Files.copy(new File("stubs/data/class10_science_light.zip").toPath(),
				new File(chaptersFolder, "class10_science_light.zip").toPath());
		launch();
		more(2);
		press(DialogInterface.BUTTON_POSITIVE);

		// After confirming, the copied zip is gone and only the subjects file is left, matching
		// the bundled one, while a dialog titled Reset stays open.
		assertArrayEquals(new String[] { SUBJECTS_FILE }, chaptersFolder.list());
		assertEquals(read(new File("src/main/assets/data/" + SUBJECTS_FILE)),
				read(new File(chaptersFolder, SUBJECTS_FILE)));
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reset.isShowing());
		assertEquals("Reset", shadowOf(reset).getTitle());
	}
}
