/*
 * Registers one ScreenReceiver for both screen actions when the process starts, so it hears every
 * screen change for as long as the process lives.
 */
package ovi.bluebrain.autoramcleaner;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Starts the screen watch once per process. SCREEN_ON and SCREEN_OFF reach only a receiver
 * registered at run time, never one declared in the manifest.
 */
public class AutoRamCleanerApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenReceiver(), filter);
	}
}
