/*
 * Sends real broadcasts through the receiver that the application registered and reads back which
 * activity, if any, each one started. SCREEN_OFF stores the time under offTime in the ramPref
 * preferences, and a later SCREEN_ON compares against it. Tests move that stored time back instead
 * of waiting.
 */
package ovi.bluebrain.autoramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen watch, as the application registers it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

	@Test
	public void screenOnFifteenMinutesAfterScreenOffOpensTheCleanerInANewTask() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences(ScreenReceiver.ramPref, Context.MODE_PRIVATE);
		// With no off time stored yet, the first SCREEN_ON opens the cleaner.
		assertOpensCleaner(screen(app, Intent.ACTION_SCREEN_ON));

		long before = System.currentTimeMillis();
		// SCREEN_OFF starts nothing and stores the current wall-clock time, bounded here by
		// readings taken before and after.
		assertNull(screen(app, Intent.ACTION_SCREEN_OFF));
		long offTime = pref.getLong("offTime", 0);
		assertTrue(offTime >= before && offTime <= System.currentTimeMillis());
		// A SCREEN_ON right after SCREEN_OFF is too soon and opens nothing.
		assertNull(screen(app, Intent.ACTION_SCREEN_ON));

		// 900000 ms is 15 minutes, the gap that this test shows is enough.
		pref.edit().putLong("offTime", offTime - 900000).commit();
		assertOpensCleaner(screen(app, Intent.ACTION_SCREEN_ON));
	}

	static Intent screen(Application app, String action) {
		app.sendBroadcast(new Intent(action));
		// The broadcast reaches the receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes the started intent off Robolectric's queue, so a later call sees only
		// newer starts. It returns null when nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	static void assertOpensCleaner(Intent started) {
		assertEquals(RamClearance.class.getName(), started.getComponent().getClassName());
		// A start from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since there is no
		// activity task to join.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
