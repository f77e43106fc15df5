/*
 * Runs the app end to end under Robolectric and prints what it sees instead of asserting. It
 * borrows the memory setter from RamClearanceTest and the broadcast helper from
 * ScreenReceiverTest. Time moves only through the main looper's idleFor, so the 5 s and 4 s steps
 * land after the stats step and after the close, which RamClearanceTest places at those times.
 */
package ovi.bluebrain.autoramcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens RamClearance as the launcher does on Robolectric's phone, with 2048 of 4096 Mb
 * free, 2560 by the 3 s reading, and prints what it shows; then turns the screen off and on, at once
 * and 15 minutes later, and prints what was started. Run with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Set before setup so that the first reading sees 2048 of 4096 Mb free, which
		// RamClearanceTest expects to show as 50%.
		RamClearanceTest.setMemory(activityManager, 2048);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("the launcher opens " + launch.getComponent().getClassName());
		RamClearance activity = Robolectric.buildActivity(RamClearance.class, launch).setup().get();
		// Raised only after setup, so the later reading sees 512 Mb more free than the first one
		// did.
		RamClearanceTest.setMemory(activityManager, 2560);
		print(activity.dialog, activity.tvTotalRam);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		print(activity.ramDialog, activity.tvRamCleared, activity.tvValRamCleared, activity.tvPhoneSpeed,
				activity.tvValPhoneSpeed, activity.tvBatteryBurden, activity.tvValBatteryBurden);

		// Together with the 5 s before it this makes 9 s, past the point where RamClearanceTest
		// expects the activity to be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		System.out.println("9 s: activity finishing: " + activity.isFinishing());

		// The SCREEN_OFF broadcast stores the off time, and the SCREEN_ON right after it is the
		// case that starts nothing.
		ScreenReceiverTest.screen(app, Intent.ACTION_SCREEN_OFF);
		printStarted("screen off, on at once", ScreenReceiverTest.screen(app, Intent.ACTION_SCREEN_ON));
		ScreenReceiverTest.screen(app, Intent.ACTION_SCREEN_OFF);
		SharedPreferences pref = app.getSharedPreferences(ScreenReceiver.ramPref, Context.MODE_PRIVATE);
		// Moves the stored off time back 900000 ms (15 minutes) instead of waiting, so the next
		// SCREEN_ON is seen as 15 minutes after the screen went off.
		pref.edit().putLong("offTime", pref.getLong("offTime", 0) - 900000).commit();
		printStarted("screen off 15 min back, on", ScreenReceiverTest.screen(app, Intent.ACTION_SCREEN_ON));
	}

	static void printStarted(String what, Intent started) {
		// A null from getNextStartedActivity means the broadcast started no activity.
		System.out.println(what + ": started " + (started == null ? "nothing" : started));
	}

	static void print(Dialog dialog, TextView... texts) {
		System.out.print("[" + shadowOf(dialog).getTitle() + "] showing: " + dialog.isShowing());
		for (TextView text : texts)
			System.out.print(" | " + text.getText());
		System.out.println();
	}
}
