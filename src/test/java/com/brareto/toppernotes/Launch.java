/*
 * Starts whichever activity the app's launch intent names, as the launcher would, with the content
 * server serving stubs/data, then prints the title and every subject row instead of asserting.
 */
package com.brareto.toppernotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import example.toppernotes.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way the launcher does, with the content server's stand-in, and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		ContentServer server = ContentServer.start(new File("stubs/data"));
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// One second of main-looper time lets the screen settle before it is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println(activity.getTitle());
		ListView list = activity.findViewById(R.id.listViewSubjects);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// lets the update check that the launch started reach the content server
		for (int i = 0; i < 20; i++) {
			// The update check runs off the main thread in real time, so 20 sleeps of 100 ms give
			// it about two seconds while each idle delivers its results.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}
}
