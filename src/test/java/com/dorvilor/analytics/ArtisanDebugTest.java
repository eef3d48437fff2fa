package com.dorvilor.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/** Job 26: the SDK's log (its own class: the log file stays open for the whole process). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ArtisanDebugTest {

	@Test
	public void theLogGoesToLogcatAndOnceStorageIsEnabledToArtisanLogFile() throws Exception {
		ExampleHost host = new ExampleHost();
		try {
			host.startSdk(); // debug logs on: the service opens the log file
			ArtisanDebug.enableLogStorage();
			host.launch(ExampleActivity.class);

			String connected = "Artisan service CONNECTED to client.";
			assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("ArtisanService::Lifecycle") && l.msg.equals(connected)));
			String file = Files.readString(new File(host.application().getFilesDir(), "ArtisanLogFile.txt").toPath());
			assertTrue(file.contains(connected));
			assertFalse(file.contains("Artisan Service CREATED.")); // logged before storage was enabled
		} finally {
			host.close();
		}
	}
}
