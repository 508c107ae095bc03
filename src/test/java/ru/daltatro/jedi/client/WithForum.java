/*
 * Starts one ForumServer before a test class runs and stops it afterwards, so all tests in a class
 * share one seeded forum and whatever state they leave in it.
 */
package ru.daltatro.jedi.client;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.ForumServer;

/** A test class that talks to a freshly seeded forum stand-in of its own. */
abstract class WithForum {
	static ForumServer forum;

	@BeforeClass
	public static void startForum() throws Exception {
		forum = Screens.forum();
	}

	@AfterClass
	public static void stopForum() {
		forum.stop();
	}
}
