/*
 * Robolectric tests that drive NotificationReciever and ReferrerReceiver as Android and the game
 * would, then check the stored preferences, alarms and notifications. Timer tests first save
 * content with startTimerNotification, which also schedules a wake-up alarm. The alarm, an
 * explicit broadcast or a screen unlock then makes the receiver post notification 1 from that
 * saved content. Whether the game counts as open is read from the static
 * UnityPlayer.currentActivity, which openGame sets and closeGame clears after every test.
 */
package mobi.lanbeno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.os.SystemClock;
import com.unity3d.player.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * Slack in milliseconds: a lastGame written during the test must be newer than one hour ago.
	 */
	private static final long HOUR = 3600000L;
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences saved = app.getSharedPreferences("SlotNotificationData", 0);
	private final SharedPreferences referrer = app.getSharedPreferences("ReferralParamsFile", 0);
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	@After
	public void closeGame() {
		// currentActivity is static and outlives the test, so it is cleared here or the next test
		// would see the game as open.
		UnityPlayer.currentActivity = null;
	}

	private void openGame() {
		UnityPlayer.currentActivity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
	}

	private void deliver(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper runs onReceive before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void saveContent(String image, long lastGame) {
		// commit writes synchronously, so the receiver reads these values at once.
		saved.edit().putString("image", image).putString("titleText", "Come back").putString("text", "Free spins")
				.putLong("lastGame", lastGame).commit();
	}

	private void assertPosted() {
		Notification n = notifications.getNotification(1);
		// The posted icon must be the resource id that the saved drawable name resolves to.
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", "mobi.lanbeno"), n.icon);
		assertEquals("Come back|Free spins|Free spins", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.tickerText);
		// Masked because other flags may be set as well.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_ALL, n.defaults);
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void startTimerNotificationSavesContentAndSetsWakeUpAlarm() {
		int thirtyDays = 30 * 24 * 3600;
		new NotificationReciever().startTimerNotification("app_icon", "Come back", "Free spins", thirtyDays, app);

		assertEquals("app_icon|Come back|Free spins", saved.getString("image", "") + "|"
				+ saved.getString("titleText", "") + "|" + saved.getString("text", ""));
		assertTrue(saved.getLong("lastGame", 0) > System.currentTimeMillis() - HOUR);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 30 days is 2,592,000 s, and times 1000L gives 2,592,000,000 ms, past int's
		// 2,147,483,647, so the product must be a long. Robolectric's clock does not move on its
		// own, so the trigger time matches exactly.
		assertEquals(SystemClock.elapsedRealtime() + thirtyDays * 1000L, alarm.triggerAtTime);
		ShadowPendingIntent sender = shadowOf(alarm.operation);
		assertTrue(sender.isBroadcastIntent());
		assertEquals(NotificationReciever.class.getName(), sender.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firedAlarmPostsTheSavedNotification() {
		ShadowAlarmManager.setAutoSchedule(true);
		new NotificationReciever().startTimerNotification("app_icon", "Come back", "Free spins", 60, app);
		// Auto-schedule fires the alarm as the clock passes it, and 61 s passes the 60 s trigger.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertPosted();
	}

	@Test
	public void nothingPostedWhileGameIsOpenOrForAnUnknownDrawable() {
		saveContent("app_icon", 0);
		openGame();
		// An explicit intent to the receiver stands for a fired alarm.
		deliver(new Intent(app, NotificationReciever.class));
		closeGame();
		saveContent("no_such_icon", 0);
		deliver(new Intent(app, NotificationReciever.class));

		assertEquals(0, notifications.size());
	}

	@Test
	public void unlockAfterADayPostsAndRestartsTheWait() {
		// Exactly 24 hours since lastGame counts as a day, so the unlock posts.
		saveContent("app_icon", System.currentTimeMillis() - 24 * HOUR);
		deliver(new Intent(Intent.ACTION_USER_PRESENT));

		assertPosted();
		assertTrue(saved.getLong("lastGame", 0) > System.currentTimeMillis() - HOUR);
	}

	@Test
	public void firstUnlockOnlyRecordsAndAnUnlockWithinADayPostsNothing() {
		saveContent("app_icon", 0);
		// With no lastGame at all, the unlock only records the time.
		saved.edit().remove("lastGame").commit();
		deliver(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(saved.getLong("lastGame", 0) > System.currentTimeMillis() - HOUR);

		// One minute short of a day: the unlock leaves lastGame as it was and posts nothing.
		long lastGame = System.currentTimeMillis() - 24 * HOUR + 60000;
		saved.edit().putLong("lastGame", lastGame).commit();
		deliver(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(lastGame, saved.getLong("lastGame", 0));
		assertEquals(0, notifications.size());
	}

	@Test
	public void clearTimerNotificationCancelsNotificationAndAlarm() {
		NotificationReciever receiver = new NotificationReciever();
		receiver.startTimerNotification("app_icon", "Come back", "Free spins", 60, app);
		deliver(new Intent(app, NotificationReciever.class));
		assertEquals(1, notifications.size());

		openGame();
		receiver.clearTimerNotification(UnityPlayer.currentActivity);
		assertEquals(0, notifications.size());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void installReferrerIsStoredDecoded() {
		deliver(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source%3Dstore%26x%3Dy"));

		assertEquals("utm_source=store&x=y", referrer.getString("ReferrerKey", null));
	}

	@Test
	public void emptyMissingOrBadReferrerKeepsTheStoredOne() {
		referrer.edit().putString("ReferrerKey", "utm_source=store").commit();
		deliver(new Intent(INSTALL_REFERRER).putExtra("referrer", ""));
		deliver(new Intent(INSTALL_REFERRER));
		// An incomplete percent escape that cannot be decoded.
		deliver(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm%3"));

		assertEquals("utm_source=store", referrer.getString("ReferrerKey", null));
	}

	@Test
	public void getReferrerGivesTheStoredValueOrEmpty() {
		// getReferrer takes no context, so the game is opened to set UnityPlayer.currentActivity.
		// Nothing is stored yet, so it gives the empty string.
		openGame();
		assertEquals("", ReferrerReceiver.getReferrer());

		ReferrerReceiver.storeReferrer(app, "utm_source=store");
		assertEquals("utm_source=store", ReferrerReceiver.getReferrer());
	}
}
