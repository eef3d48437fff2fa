// Base of the tests and the runner that play the example app (not part of the SDK).
package com.dorvilor.example;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** One {@link ExampleHost} per test method, closed after it; the application is created once the stand-in runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class WithExampleHost {

	/**
	 * Replaced before every test method, so no state held by one host carries into the next test;
	 * subclasses may use it only between openHost and closeHost.
	 */
	protected ExampleHost host;

	@Before
	public void openHost() throws IOException {
		host = new ExampleHost();
	}

	@After
	public void closeHost() {
		// Runs after every test method, also one whose assertions failed, so each host opened in
		// openHost is closed once.
		host.close();
	}
}
