/*
 * Runs the plug-in's whole round trip as the game would, printing each outcome instead of
 * asserting. It schedules a 10 s notification and closes the game, lets the alarm post it, and
 * delivers an install referrer. It then reads that referrer back with the game open and clears
 * everything.
 */
package mobi.lanbeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import com.unity3d.player.*;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Plays the Unity game's part; prints what each step gave. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		ShadowAlarmManager.setAutoSchedule(true);
		// The chained assignment marks the game as open and keeps the activity for later calls.
		Activity game = UnityPlayer.currentActivity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		ShadowNotificationManager notifications = shadowOf(game.getSystemService(NotificationManager.class));
		NotificationReciever plugin = new NotificationReciever();
		plugin.startTimerNotification("app_icon", "Daily bonus", "Your free spins are waiting", 10, game);
		// The game is closed first, since the receiver posts nothing while currentActivity is set.
		UnityPlayer.currentActivity = null;
		System.out.println("game: notification set for 10 s, game closed");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Notification n = notifications.getNotification(1);
		System.out.println("android: alarm fired, posted \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");

		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dstore"));
		shadowOf(Looper.getMainLooper()).idle();
		// Reopened so getReferrer finds a current activity.
		UnityPlayer.currentActivity = game;
		System.out.println("game: getReferrer() = \"" + ReferrerReceiver.getReferrer() + "\"");

		plugin.clearTimerNotification(game);
		System.out.println("game: cleared; notifications left: " + notifications.size() + ", alarms left: "
				+ shadowOf(game.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}
}
