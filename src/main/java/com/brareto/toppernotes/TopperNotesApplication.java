/*
 * Application subclass that adds nothing beyond the platform's default start-up.
 */
package com.brareto.toppernotes;

import android.app.Application;

public class TopperNotesApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
