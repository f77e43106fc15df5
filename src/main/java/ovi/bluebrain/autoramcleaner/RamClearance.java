/*
 * Runs a one-shot memory cleanup with timed dialogs, then closes itself. onCreate shows a progress
 * dialog with an animation and takes a baseline memory reading. It then deletes the app's cache
 * directory and asks the system to kill background processes of non-system apps other than this
 * one. A handler runs three steps: a fresh reading at 3 s, a swap to the stats dialog at 5 s, and
 * closing plus an interstitial ad at 9 s. Shared preferences hold a launch counter and a
 * doneRating flag that control a periodic rating prompt.
 */
package ovi.bluebrain.autoramcleaner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.List;

public class RamClearance extends Activity {

	private RamClearance ramClearance;
	TextView tvRamCleared, tvPhoneSpeed, tvBatteryBurden, tvValRamCleared,
	tvValPhoneSpeed, tvValBatteryBurden, tvRamUsage;
	TextView tvTotalRam;
	Dialog dialog, ramDialog;
	AlertDialog ratingDialog;
	private Boolean firstTime = null;
	AdView adView;

	/**
	 * Megabyte figures that every calculateRam call rewrites.
	 */
	double totalMemory, availMemory, usedMemory;
	double itotoalMemory, iavailMemory, iusedMemory;
	/**
	 * Truncated integer percentages; after calculateRam, percFreeMemory is always 100 minus
	 * percUsedMemory.
	 */
	int percUsedMemory, percFreeMemory;

	/**
	 * Baseline free percentage, set once in onCreate and subtracted in every later stats reading.
	 */
	int ipercFreeMemory;
	
	ImageView animImage;
	AnimationDrawable ramAnimation;
	ProgressBar pb;
	
	AdRequest adRequest,adRequestBanner;
	InterstitialAd interstitial;
	
	SharedPreferences app_preferences;
	SharedPreferences.Editor ratingEditor;
	
	boolean doneRating;
	
    Handler handler,adHandler;
    
    Runnable ramClearanceRunnable;
    Runnable ramDialogRunnable;
    Runnable ramDialogFinishRunnable;
    Runnable adrunnable;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ram_clearance_parent);
		
		isFirstTime();

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.ram_clearance);
		dialog.setTitle("Ram Clearance");
		dialog.show();

		// These views belong to the dialog's layout, so they are looked up through dialog;
		// calculateRam writes to them on every reading.
		pb = (ProgressBar) dialog.findViewById(R.id.ramProgressBar);
		tvTotalRam = (TextView) dialog.findViewById(R.id.tvTotalRam);
		pb.setMax(100);

		// Cancelling closes the activity, and onDestroy then drops any pending timed steps.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		//rating dialog
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		doneRating = app_preferences.getBoolean("doneRating", false);
		
		//if user hasnt rated yet, show the rating dialog
		if(!doneRating)
			ratingAlertDialog();
		
		
		ImageView img = (ImageView) dialog.findViewById(R.id.iv_ramclearance);
		adView = (AdView) dialog.findViewById(R.id.adView);
		// The background is set first so that getBackground returns the AnimationDrawable started
		// in startClearingRam and stopped at the 5 s step.
		img.setBackgroundResource(R.drawable.screwanim);

		ramAnimation = (AnimationDrawable) img.getBackground();

		ramDialog = new Dialog(this);
		ramDialog.setContentView(R.layout.ram_toast);
		ramDialog.setTitle("Ram Clearance Stats");
		ramDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// These are looked up before the first calculateRam call, which writes to them; ramDialog
		// itself is shown only at the 5 s step.
		tvRamCleared = (TextView) ramDialog.findViewById(R.id.tv_memoryCleared);
		tvPhoneSpeed = (TextView) ramDialog.findViewById(R.id.tv_phoneSpeed);
		tvBatteryBurden= (TextView) ramDialog.findViewById(R.id.tv_batteryBurden);
		tvValRamCleared = (TextView) ramDialog.findViewById(R.id.tv_valMemoryCleared);
		tvValPhoneSpeed= (TextView) ramDialog.findViewById(R.id.tv_valPhoneSpeed);
		tvValBatteryBurden= (TextView) ramDialog.findViewById(R.id.tv_valBatteryBurden);

		// This first call runs while both baselines are still 0, so the stats text it sets holds
		// raw values until the 3 s refresh overwrites it.
		calculateRam();

		// The baseline is taken before the cleanup runs, so later readings show only what was freed
		// since this point.
		iavailMemory = availMemory;

		// For example, 66 % used gives a baseline of 34 % free.
		ipercFreeMemory = 100 - percUsedMemory;
		
		//only the banner is shown at start, interstitial shown later
		adRequestBanner = new AdRequest.Builder().build();
	    adView.loadAd(adRequestBanner);
	    
	    interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adHandler=new Handler(Looper.getMainLooper());
		// Shows the interstitial only if it has finished loading; otherwise nothing appears.
		adrunnable=new Runnable() {
            public void run() {
                if (interstitial.isLoaded())
     			   interstitial.show();
            }
        };
		// Loading starts here, giving the interstitial about 9 s to load before the close step
		// tries to show it.
		loadAd();
		//ram clearance initiates
		startClearingRam();
	}

	public void loadAd()
	{
		//init and load adRequest
		adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
	public void displayInterstitial()
	{
		// Posts to the main looper with a 1 ms delay, so the show attempt runs after the current
		// runnable, which has just called finish, returns.
		adHandler.postDelayed(adrunnable,1);
	}

	public void startClearingRam()
	{
		// Both cleanup calls run synchronously before any timer is posted, so the 3 s reading
		// reflects their effect.
		freeMemory();
		killProcesses();
		ramAnimation.start();
		// Created on the main thread from onCreate, so every posted step runs on the UI thread and
		// may touch views and dialogs.
		handler=new Handler();
		//delay of 3 seconds
		//has to use "post delayed" NOT "sleep"
		//or it will make the application hang
		ramClearanceRunnable=new Runnable() {
			
			@Override
			public void run() {
				calculateRam();
			}
		};
       handler.postDelayed(ramClearanceRunnable, 3000);
       
       //dismiss the stats dialog, close and show the interstitial
       ramDialogRunnable=new Runnable() {

			@Override
			public void run() {
				ramDialog.dismiss();
				finish();
				displayInterstitial();
			}
		};
       handler.postDelayed(ramDialogRunnable,9000);
       
       //stop the animation and show the stats dialog
       ramDialogFinishRunnable=new Runnable() {
			
			@Override
			public void run() {
				ramAnimation.stop();
				dialog.dismiss();
				ramDialog.show();
			}
		};
	   // Although it is posted last, this step fires at 5 s, between the 3 s refresh and the 9 s
	   // close, so the stats dialog stays up for about 4 s.
	   handler.postDelayed(ramDialogFinishRunnable, 5000);
	}

	public void freeMemory() {
		try {
			trimCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void calculateRam() {

		ActivityManager actManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

		actManager.getMemoryInfo(memInfo);

		// The division is done on longs, so bytes are truncated to whole megabytes before widening
		// to double; for example, 3221225472 bytes gives 3072.
		totalMemory = memInfo.totalMem / (1024 * 1024);

		availMemory = memInfo.availMem / (1024 * 1024);

		usedMemory = totalMemory - availMemory;

		// For example, 3072 total and 1024 available give 2048 used; 66.67 is truncated to 66 %
		// used and 34 % free.
		percUsedMemory = (int) ((usedMemory / totalMemory) * 100);
		percFreeMemory = 100 - percUsedMemory;

		// Each value is relative to the baseline. With a baseline of 900 MB available and 29 %
		// free, a reading of 1024 MB and 34 % free shows 124Mb, 5 times and (int)(40.8 − 29) =
		// 11%; a value goes negative if memory dropped.
		tvValRamCleared.setText(String.valueOf((int) (availMemory - iavailMemory)) +"Mb");
		tvValPhoneSpeed.setText(String.valueOf(percFreeMemory-ipercFreeMemory) +" times");
		tvValBatteryBurden.setText(String.valueOf((int)((percFreeMemory * 1.2) - ipercFreeMemory)) +"%" );
		tvTotalRam.setText(percUsedMemory + "%");
		pb.setProgress(percUsedMemory);
	}

	// trim cache
	public static void trimCache(Context context) {

		try {
			File dir = context.getCacheDir();

			// Only an existing directory is handed to deleteDir, which removes the cache directory
			// itself as well as its contents.
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the
	 * remaining entries in place; a plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));

				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	// kill process
	public void killProcesses() {
		// Flag 0 requests the basic ApplicationInfo for each installed app, which is enough for
		// the flag and package-name checks below.
		final PackageManager pm = getPackageManager();
		// get a list of installed apps.
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(0);

		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		String myPackage = getApplicationContext().getPackageName();

		for (ApplicationInfo packageInfo : packages) {

			// Skips system apps. This app is skipped as well so it keeps running.
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
				continue;
			if (packageInfo.packageName.equals(myPackage))
				continue;
			// The system kills only the processes of this package that are in the background;
			// foreground ones keep running.
			mActivityManager.killBackgroundProcesses(packageInfo.packageName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending steps so they do not touch dismissed dialogs or call finish again when the
		// activity closes early through back, cancel or rate, and closes the dialogs still showing
		// so no window outlives the activity.
		handler.removeCallbacks(ramDialogFinishRunnable);
		handler.removeCallbacks(ramDialogRunnable);
		handler.removeCallbacks(ramClearanceRunnable);
		dialog.dismiss();
		ramDialog.dismiss();
		if (ratingDialog != null)
			ratingDialog.dismiss();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	//to check for first function is being run
	private boolean isFirstTime() {

		// The preference is read at most once per instance and cached; the first run ever stores
		// false, so every later launch sees false.
		if (firstTime == null) {
			SharedPreferences mPreferences = this.getSharedPreferences(
					"first_time", Context.MODE_PRIVATE);
			firstTime = mPreferences.getBoolean("firstTime", true);
			if (firstTime) {

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("firstTime", false);
				editor.commit();
			}
		}
		return firstTime;
	}

	//rating should be displayed once in several instances of using this app
	//each instance being sepparated by RunEvery
	//counter increments by one each instance
	public void ratingAlertDialog() {
		try {
			ratingEditor = app_preferences.edit();
			// The counter counts launches made while doneRating is false. The prompt appears when
			// the counter is a nonzero multiple of 10: counter 10 is the 11th such launch, then
			// counter 20, and so on.
			int counter = app_preferences.getInt("counter", 0);
			int RunEvery = 10;

			if (counter != 0 && counter % RunEvery == 0) {

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.alertDialog_rating_title));
				alert.setIcon(R.drawable.logo);
				alert.setMessage("Please rate us 5 stars if you liked the app");
				alert.setPositiveButton(getString(R.string.alertDialog_rating_positiveButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Only dismisses the dialog, so the prompt returns ten launches
								// later.
								;
							}
						});
				alert.setNegativeButton(getString(R.string.alertDialog_rating_negativeButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// This button counts as rating: it stores doneRating so onCreate
								// skips the prompt from now on. It then opens the store page
								// through the market scheme and falls back to the web URL if no
								// app handles that scheme.
								finish();
								ratingEditor.putBoolean("doneRating", true);
								ratingEditor.commit();
								String appName = getApplicationContext()
										.getPackageName();
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ appName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ appName)));
								}
							}
						});
				ratingDialog = alert.show();

			}
			// Incremented whether or not the dialog was shown, so the spacing between prompts
			// stays fixed.
			ratingEditor.putInt("counter", counter + 1);
			ratingEditor.commit();
		} catch (Exception e) {

		}
	}
}
