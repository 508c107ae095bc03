package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RepeatingAlarmServiceTest extends WithForum {
	@Test
	public void theAppsAlarmNotifiesOfNewPostsInFavouritesOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TodoDbAdapter db = new TodoDbAdapter(app).open();
		db.createTodo("Правила форума", "http://jediru.net/viewtopic.php?id=1", 1);
		db.createTodo("Тренировки по средам", "http://jediru.net/viewtopic.php?id=2", 3);
		db.close();
		Screens.index("Люк", "tatooine", "Люк");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		final ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		alarm.operation.send();
		Screens.waitFor(() -> notifications.size() > 0);

		assertEquals(1, notifications.size());
		Notification posted = notifications.getAllNotifications().get(0);
		assertEquals("Новое сообщение на форуме!", posted.tickerText.toString());
		assertEquals(" Тренировки по средам", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		db.open();
		assertEquals(5, db.getpo("http://jediru.net/viewtopic.php?id=2"));
		assertEquals(1, db.getpo("http://jediru.net/viewtopic.php?id=1"));
		db.close();
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		JediClientActivity opened = Robolectric.buildActivity(JediClientActivity.class, tap).setup().get();
		Intent topic = shadowOf(opened).getNextStartedActivity();
		assertEquals(forum.class.getName(), topic.getComponent().getClassName());
		assertEquals("http://jediru.net/viewtopic.php?id=2&p=1", topic.getStringExtra("link"));
		assertEquals("Тренировки по средам", topic.getStringExtra("title"));

		alarm.operation.send();
		Screens.waitFor(() -> true);
		assertEquals("nothing grew, nothing is posted", 1, notifications.size());
	}
}
