/*
 * Shows a reminder notification for a Unity game only while no Unity activity is current.
 * startTimerNotification saves the image name, title, text and a "lastGame" time to the
 * "SlotNotificationData" preferences, then sets an alarm that broadcasts back to this receiver.
 * onReceive reads those values and posts notification id 1; on a screen-unlock broadcast it posts
 * only if 24 hours have passed since the stored time. clearTimerNotification removes notification
 * id 1 and cancels that alarm.
 */
package mobi.lanbeno;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Date;

public class NotificationReciever extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context c, Intent intent) 
	{	
		// A non-null current activity means the game is running, so no notification is posted.
		Activity _act = UnityPlayer.currentActivity;
		if( _act != null )
			return;
		SharedPreferences savedData = c.getSharedPreferences("SlotNotificationData", Context.MODE_PRIVATE);
		
		String image = savedData.getString("image", "");
		String titleText = savedData.getString("titleText", "");
		String text = savedData.getString("text", "");
		
		if( Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ) 
		{
			Date curDate = new Date();
			long curMiliSecond = curDate.getTime();
			// With no stored time this defaults to now, so the equality check below treats the
			// unlock as a first one and only records the time.
			long oldMiliSecond = savedData.getLong("lastGame", curMiliSecond);
			
			if( oldMiliSecond == curMiliSecond )
			{
				SharedPreferences.Editor editor = savedData.edit();
				editor.putLong("lastGame", curDate.getTime());
				editor.commit();
				return;
			}
			
			// Only notify if at least 24 hours have passed since the last game
			long hours = (curMiliSecond-oldMiliSecond)/(1000*60*60);
			if(hours < 24)
			{
				return;
			}
			
			// The 24-hour window restarts only when a notification is about to be shown.
			SharedPreferences.Editor editor = savedData.edit();
			editor.putLong("lastGame", curDate.getTime());
			editor.commit();
		}
			
		// 0 means no drawable has the saved name, and then nothing is posted.
		int img_id = c.getResources().getIdentifier(image, "drawable", c.getPackageName());
		if( img_id != 0 )
		{
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notif = new Notification(img_id, text, System.currentTimeMillis());
			Intent gameIntent = new Intent(c, UnityPlayerNativeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, gameIntent, PendingIntent.FLAG_ONE_SHOT);
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.setLatestEventInfo(c, titleText, text, pendingIntent);
			notif.defaults = Notification.DEFAULT_ALL;
			// The fixed id 1 replaces any earlier notification and matches cancel(1) in
			// clearTimerNotification.
			notificationManager.notify(1, notif);
		}
	}
	
	public void startTimerNotification(String image, String titleText, String text, int second, Context cont) 
	{               
		SharedPreferences savedData = cont.getSharedPreferences("SlotNotificationData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedData.edit();
		
		editor.putString("image", image);
		editor.putString("titleText", titleText);
		editor.putString("text", text);
		
		Date curDate = new Date();
		long curMiliSecond = curDate.getTime();	
		editor.putLong("lastGame", curMiliSecond);
		
		editor.commit();
						
        AlarmManager alarmManager = (AlarmManager)cont.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(cont, NotificationReciever.class);        
        // Request code 0 and the same explicit intent let clearTimerNotification build an equal
        // PendingIntent to cancel.
        PendingIntent sender = PendingIntent.getBroadcast(cont, 0, intent, 0);
                
        long firstTime = SystemClock.elapsedRealtime();        
        // For example, second=3600 puts the alarm one hour past the current time since boot; 1000L
        // keeps the product in long.
        firstTime += second*1000L;
        
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 0L, sender);
     }
	
	public void clearTimerNotification(Context cont)
	{
		NotificationManager notificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		
		Activity _act = UnityPlayer.currentActivity;
		// The alarm service and PendingIntent come from the Unity activity, not from cont.
		AlarmManager alarmManager = (AlarmManager)_act.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(_act, NotificationReciever.class);        
        PendingIntent sender = PendingIntent.getBroadcast(_act, 0, intent, 0);
        alarmManager.cancel(sender);
	}
}
