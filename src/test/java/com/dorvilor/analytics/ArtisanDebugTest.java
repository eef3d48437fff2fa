/*
 * Checks the SDK's debug log: a message logged after enableLogStorage must appear both in
 * Robolectric's captured logcat and in ArtisanLogFile.txt in the files directory, while earlier
 * messages stay out of the file. The order matters: startSdk logs the creation message before
 * storage is enabled, and launching the activity then logs the connection.
 */
package com.dorvilor.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Job 26: the SDK's log (its own class: the log file stays open for the whole process). */
public class ArtisanDebugTest extends WithExampleHost {

	@Test
	public void theLogGoesToLogcatAndOnceStorageIsEnabledToArtisanLogFile() throws Exception {
		host.startSdk(); // debug logs on: the service opens the log file
		ArtisanDebug.enableLogStorage();
		host.launch(ExampleActivity.class);

		String connected = "Artisan service CONNECTED to client.";
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("ArtisanService::Lifecycle") && l.msg.equals(connected)));
		String file = Files.readString(new File(host.application().getFilesDir(), "ArtisanLogFile.txt").toPath());
		assertTrue(file.contains(connected));
		assertFalse(file.contains("Artisan Service CREATED.")); // logged before storage was enabled
	}

	/** Issue 24, find 37: closing the log when no file is open does nothing. */
	@Test
	public void closingTheLogWithNoFileOpenDoesNothing() {
		// Two calls in a row must both return without throwing.
		ArtisanDebug.close();
		ArtisanDebug.close(); // no file open now
	}
}
