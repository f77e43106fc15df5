/*
 * Checks the cleaning activity against Robolectric's fake memory, package and preference state.
 * Every test opens RamClearance with 2048 of 4096 Mb free and one installed system package. Later
 * steps are posted to the main looper and move forward only through idleFor, so each time check
 * must idle first. Ad behaviour is read from the stub InterstitialAd, whose isLoaded goes true on
 * loadAd and back to false on show.
 */
package ovi.bluebrain.autoramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The cleaning run, its stats and close, the cancel and the rating prompt, opened as the launcher
 * opens RamClearance.
 */
@RunWith(RobolectricTestRunner.class)
public class RamClearanceTest {

	/**
	 * MemoryInfo counts bytes, so Mb values are multiplied by this.
	 */
	static final long MB = 1024 * 1024;

	Application app;
	ActivityManager activityManager;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		setMemory(activityManager, 2048);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
	}

	/**
	 * The total stays fixed at 4096 Mb and only the free amount changes. It is static so that
	 * Launch can share it.
	 */
	static void setMemory(ActivityManager activityManager, long availMb) {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		memInfo.totalMem = 4096 * MB;
		memInfo.availMem = availMb * MB;
		shadowOf(activityManager).setMemoryInfo(memInfo);
	}

	void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Opens the activity without the launcher intent, for tests that don't depend on how it is
	 * started.
	 */
	RamClearance open() {
		return Robolectric.buildActivity(RamClearance.class).setup().get();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void cleaningRunShowsUsedRamClearsCacheAndKillsOtherApps() throws Exception {
		install("com.example.user", 0);
		File cache = app.getCacheDir();
		assertTrue(new File(cache, "old").createNewFile());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest's launcher entry resolves to RamClearance.
		assertEquals(RamClearance.class.getName(), launch.getComponent().getClassName());
		RamClearance activity = Robolectric.buildActivity(RamClearance.class, launch).setup().get();

		assertTrue(activity.dialog.isShowing());
		assertEquals("Ram Clearance", shadowOf(activity.dialog).getTitle());
		assertEquals("50%", activity.tvTotalRam.getText().toString());
		assertEquals(50, activity.pb.getProgress());
		assertTrue(activity.ramAnimation.isRunning());
		// The cache directory itself is gone, not just the file "old".
		assertFalse(cache.exists());
		// Robolectric records the last package given to killBackgroundProcesses. Only the user
		// package appears here, so the system package was passed over.
		assertEquals("com.example.user", shadowOf(activityManager).getBackgroundPackage());
	}

	@Test
	public void killSkipsSystemAppsAndItself() {
		open();

		// Only the system package and the app itself are installed here, so nothing reaches
		// killBackgroundProcesses and the record stays null.
		assertNull(shadowOf(activityManager).getBackgroundPackage());
	}

	@Test
	public void statsShowWhatWasFreedThenTheActivityClosesWithTheInterstitial() {
		RamClearance activity = open();
		// Raising free memory after opening makes the 5 s reading 2560 - 2048 = 512 Mb freed.
		setMemory(activityManager, 2560);

		idleFor(5000);
		assertFalse(activity.dialog.isShowing());
		assertTrue(activity.ramDialog.isShowing());
		assertEquals("Ram Clearance Stats", shadowOf(activity.ramDialog).getTitle());
		assertFalse(activity.ramAnimation.isRunning());
		assertEquals("512Mb", activity.tvValRamCleared.getText().toString());
		assertEquals("13 times", activity.tvValPhoneSpeed.getText().toString());
		assertEquals("25%", activity.tvValBatteryBurden.getText().toString());
		assertFalse(activity.isFinishing());

		idleFor(4000);
		// At 9 s in all the activity closes, and the interstitial is no longer loaded, which in
		// the stub means show was called.
		assertTrue(activity.isFinishing());
		assertFalse(activity.ramDialog.isShowing());
		assertFalse(activity.interstitial.isLoaded());
	}

	@Test
	public void cancelOnEitherDialogClosesAndDropsThePendingSteps() {
		ActivityController<RamClearance> controller = Robolectric.buildActivity(RamClearance.class).setup();
		RamClearance activity = controller.get();
		activity.dialog.cancel();
		// idleFor(0) runs the work already posted without moving the clock.
		idleFor(0);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, 10 s pass without the stats dialog appearing. The interstitial stays
		// loaded, so show was never called.
		idleFor(10000);
		assertFalse(activity.ramDialog.isShowing());
		assertTrue(activity.interstitial.isLoaded());

		RamClearance other = open();
		idleFor(5000);
		other.ramDialog.cancel();
		idleFor(0);
		assertTrue(other.isFinishing());
	}

	@Test
	public void ratingPromptOnTheTenthCountRecordsTheRatingAndOpensTheMarket() {
		// A stored count of 10 brings the prompt, and opening raises the count to 11.
		prefs.edit().putInt("counter", 10).commit();
		RamClearance activity = open();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(11, prefs.getInt("counter", 0));
		// The negative button is the one that rates here: it records doneRating and opens the
		// listing.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(0);

		assertTrue(activity.isFinishing());
		assertTrue(prefs.getBoolean("doneRating", false));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=ovi.bluebrain.autoramcleaner", market.getDataString());
	}

	@Test
	public void ratingPromptOnlyEveryTenLaunchesUntilRated() {
		open();
		// Robolectric resets shown dialogs between tests, so null means no prompt in this test. A
		// missing count gives no prompt and becomes 1.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, prefs.getInt("counter", 0));

		// A count of 9 gives no prompt and becomes 10.
		prefs.edit().putInt("counter", 9).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With doneRating set, even a count of 10 gives no prompt, and the count is not raised.
		prefs.edit().putBoolean("doneRating", true).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(10, prefs.getInt("counter", 0));
	}

	@Test
	public void rateFallsBackToTheWebListingWithoutAMarketApp() {
		String web = "http://play.google.com/store/apps/details?id=ovi.bluebrain.autoramcleaner";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		// checkActivities(true) makes startActivity throw for intents that nothing resolves. Only
		// the web URL resolves, so the market intent fails and the web listing is started instead.
		shadowOf(app).checkActivities(true);
		// 20 is another multiple of ten, so the prompt appears.
		prefs.edit().putInt("counter", 20).commit();
		open();

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(0);

		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}
}
