/*
 * Tests two parts that the game calls. The first is the crash handler that
 * AndroidCrashActivity.Init installs: it logs a report to the Unity tag, records the throwable
 * with Crashlytics and passes it on to the default handler that was set before Init. The second is
 * AWSKinesisWrapper, which holds written records per stream in a directory until flush moves them
 * into files under delivered. The crash test replaces the process-wide default handler and
 * restores it in finally, so later tests keep their own handler.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvitia.android.scriptsuntoldsecrets.AndroidCrashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** The crash report and the event stream, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndEventStreamTest {
    /**
     * Gives each test an empty directory for the recorder's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the first Unity log line that contains the given text, so a crash report can be
     * found by its exception-type line.
     */
    private static Optional<String> crashLog(String part) {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).filter(msg -> msg.contains(part)).findFirst();
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedToCrashlytics() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AndroidCrashActivity crash = new AndroidCrashActivity();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        try {
            // Set before Init so that Init has an earlier handler to pass crashes on to; this one
            // only collects them.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            crash.Init();
            // Test1 and Test2 throw straight into the test rather than into the handler, so the
            // NullPointerException is kept and passed to the handler directly below.
            NullPointerException thrown = assertThrows(NullPointerException.class, crash::Test1);
            assertThrows(RuntimeException.class, crash::Test2);

            FirebaseCrashlytics crashlytics = mock(FirebaseCrashlytics.class);
            try (MockedStatic<FirebaseCrashlytics> service = mockStatic(FirebaseCrashlytics.class)) {
                service.when(FirebaseCrashlytics::getInstance).thenReturn(crashlytics);
                // Called on this thread while getInstance is mocked, so the recordException call
                // can be verified.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
            }
            verify(crashlytics).recordException(thrown);
            String report = crashLog("EXCEPTION TYPE:java.lang.NullPointerException").get();
            // The report holds the message on its own line and a stack frame line for Test1.
            assertTrue(report.contains("MESSAGE:测试崩溃\n"));
            assertTrue(report.contains("\ncom.syvitia.android.scriptsuntoldsecrets.AndroidCrashActivity.Test1("));

            // Test3 returns without throwing here, and its IllegalArgumentException arrives later,
            // so the test waits until the collecting handler holds two throwables.
            crash.Test3();
            AppJobsTest.idleUntil(() -> handedOn.size() == 2);
            assertTrue(crashLog("EXCEPTION TYPE:java.lang.IllegalArgumentException").isPresent());
            // Each crash then goes on to the handler that was there before Init.
            assertEquals(thrown, handedOn.get(0));
            assertTrue(handedOn.get(1) instanceof IllegalArgumentException);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void recordsAreKeptUntilFlushedOrPurged() throws Exception {
        File dir = folder.getRoot();
        // The region must be a known one; the last argument is the directory where records are
        // kept.
        AWSKinesisWrapper stream = new AWSKinesisWrapper("key-id", "secret", "us-east-1", "events", dir.getPath());
        stream.write("{\"event\":\"open\"}", "events");
        stream.write("{\"event\":\"read\"}", "events");
        // flush writes both records into delivered/events, one per line, in the order they were
        // written.
        stream.flush();
        File delivered = new File(dir, "delivered/events");
        assertEquals(List.of("{\"event\":\"open\"}", "{\"event\":\"read\"}"), Files.readAllLines(delivered.toPath()));

        stream.write("{\"event\":\"close\"}", "events");
        // purgeBuffer drops the record that has not been flushed, so the next flush adds nothing
        // and the file keeps two lines.
        stream.purgeBuffer();
        stream.flush();
        assertEquals(2, Files.readAllLines(delivered.toPath()).size());

        // A recorder made again on the same directory finds what was written before it.
        stream.write("{\"event\":\"quit\"}", "audit");
        // The audit record was written but not flushed by the first recorder; a new recorder on
        // the same directory flushes it, so pending records are kept in the directory.
        new AWSKinesisWrapper("key-id", "secret", "us-east-1", "events", dir.getPath()).flush();
        assertEquals(List.of("{\"event\":\"quit\"}"), Files.readAllLines(new File(dir, "delivered/audit").toPath()));
    }

    @Test
    public void unknownRegionThrowsFromTheConstructor() {
        // An unknown region name makes the constructor itself throw.
        assertThrows(IllegalArgumentException.class,
                () -> new AWSKinesisWrapper("key-id", "secret", "moon-1", "events", folder.getRoot().getPath()));
    }
}
