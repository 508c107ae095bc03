package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
	public void theAppsAlarmNotifiesOnceOfANewPostInOneOfThreeFavourites() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		theme topics = Robolectric.buildActivity(theme.class,
				Screens.tapIndexRow(Screens.index("Люк", "tatooine", "Люк"), 1)).setup().get();
		Screens.loaded(topics);
		ListView list = (ListView) topics.findViewById(R.id.themelist);
		for (int row = 1; row <= 3; row++) {
			Screens.quickAction(list, row, "Избранное");
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		final ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		alarm.operation.send();
		// A condition that is always true only waits for the background tasks to finish and the
		// main looper to drain.
		Screens.waitFor(() -> true);
		assertEquals("nothing is new since they were saved", 0, notifications.size());

		MESSAGE reply = Robolectric.buildActivity(MESSAGE.class, new Intent()
				.putExtra("link", "http://jediru.net/viewtopic.php?id=2")
				.putExtra("map", topics.getIntent().getSerializableExtra("map"))).setup().get();
		((EditText) reply.findViewById(R.id.messagetext)).setText("Приду.");
		reply.findViewById(R.id.sendmessage).performClick();
		// The reply raises topic 2 to 6 posts while topics 1 and 3 stay at 1, so exactly one
		// notification follows, naming that topic.
		alarm.operation.send();
		Screens.waitFor(() -> notifications.size() > 0);

		assertEquals(1, notifications.size());
		Notification posted = notifications.getAllNotifications().get(0);
		assertEquals("Новое сообщение на форуме!", posted.tickerText.toString());
		assertEquals(" Тренировки по средам", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		TodoDbAdapter db = new TodoDbAdapter(app).open();
		assertEquals(1, db.getpo("http://jediru.net/viewtopic.php?id=1"));
		assertEquals(6, db.getpo("http://jediru.net/viewtopic.php?id=2"));
		assertEquals(1, db.getpo("http://jediru.net/viewtopic.php?id=3"));
		db.close();
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		JediClientActivity opened = Robolectric.buildActivity(JediClientActivity.class, tap).setup().get();
		Intent topic = shadowOf(opened).getNextStartedActivity();
		assertEquals(forum.class.getName(), topic.getComponent().getClassName());
		// Tapping the notification goes through the index, which forwards straight to the topic
		// with &p=1 added to its link.
		assertEquals("http://jediru.net/viewtopic.php?id=2&p=1", topic.getStringExtra("link"));
		assertEquals("Тренировки по средам", topic.getStringExtra("title"));

		// The stored count for topic 2 already matches the forum, so this third firing must post
		// nothing new.
		alarm.operation.send();
		Screens.waitFor(() -> true);
		assertEquals("nothing grew, nothing is posted", 1, notifications.size());
	}
}
