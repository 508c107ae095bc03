package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JediClientActivityTest {

	@Test
	public void withoutCredentialsOpensLoginAndShowsTheErrorRowWhenTheForumIsUnreachable()
			throws Exception {
		Screens.proxyTo(Screens.deadPort());
		JediClientActivity index = Robolectric.buildActivity(JediClientActivity.class).setup().get();

		assertEquals(LOGIN.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		final ListView list = (ListView) index.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("Произошла ошибка!", ((Product) list.getAdapter().getItem(0)).forum);
	}
}
