/*
 * Opens the RAM cleanup screen when the screen turns on after being off for at least 15 minutes.
 * On screen-off, the timestamp is committed to the "ramPref" preferences. On screen-on, that
 * stored value is read back and compared with the current time, so the check does not depend on
 * the receiver's fields lasting between broadcasts.
 */
package ovi.bluebrain.autoramcleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenReceiver extends BroadcastReceiver 
{
	
	public static final String ramPref="ramPref";
	long screenOffTime,screenOnTime;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		SharedPreferences.Editor editor;
		SharedPreferences pref=context.getSharedPreferences(ramPref, Context.MODE_PRIVATE);
		screenOffTime=pref.getLong("offTime", 0);
		
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
          // handle Screen On
        	screenOnTime=System.currentTimeMillis();
        	// 900000 ms is 15 minutes. If no offTime was ever stored, the default of 0 makes the
        	// gap huge, so the activity launches.
        	if((screenOnTime-screenOffTime)>=900000)
        	{
	        	Intent ramIntent = new Intent(context, RamClearance.class);
	            // The flag is required when an activity is started from a receiver's non-activity
	            // context.
	            ramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(ramIntent);
        	}
        } 
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            // handle Screen Off
            screenOffTime=System.currentTimeMillis();
            editor=context.getSharedPreferences(ramPref, Context.MODE_PRIVATE).edit();
            editor.putLong("offTime", screenOffTime);
            // commit writes synchronously, so the timestamp is stored before onReceive returns.
            editor.commit();
        }
	}

}
