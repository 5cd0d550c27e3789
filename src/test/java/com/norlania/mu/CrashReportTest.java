/*
 * Checks, under Robolectric, how CrashReport turns the process exits recorded by the
 * ActivityManager into a report that is handed out once, and how its uncaught-exception handler
 * passes crashes on to the handler that was already set. The exit helper queues a built
 * ApplicationExitInfo on the shadow ActivityManager, and each test then calls take, which returns
 * null when there is nothing to report. The handler test saves the process-wide default handler
 * first and restores it afterwards, because install replaces it for every thread.
 */
package com.norlania.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/** The rules of `CrashReport.take` and `install`. */
@RunWith(RobolectricTestRunner.class)
public final class CrashReportTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every exit reports a PSS of 262144 kilobytes, which the report shows as 256 MB (262144 /
     * 1024).
     */
    private void exit(int reason, int status, long timestamp)
    {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setStatus(status).setPss(262144).setTimestamp(timestamp)
                .build());
    }

    @Test
    public void lifecycleExitsAndALoneSigkillAreNotReported()
    {
        // With no exits recorded, take returns null.
        assertNull(CrashReport.take(app));
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 0, 1);
        exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, 2);
        // A user-requested stop, a self exit and a SIGKILL on its own all count as ordinary ends,
        // so take still returns null.
        exit(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL, 3);
        assertNull(CrashReport.take(app));
    }

    @Test
    public void failingExitsAreReportedOnce()
    {
        // A native crash with status 11 must appear with its reason, its status and its memory.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 5);
        String report = CrashReport.take(app);
        assertTrue(report, report.startsWith("Modelo: "));
        assertTrue(report, report.contains("Cierre del sistema: error nativo (estado 11, memoria 256 MB)"));
        // A second take returns null, so the same exit is reported only once.
        assertNull(CrashReport.take(app));
    }

    @Test
    public void installingTwiceRecordsAndHandsOnACrashOnce()
    {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try
        {
            List<Throwable> handedOn = new ArrayList<>();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
            CrashReport.install(app);
            // Installing a second time must not wrap the handler again, or the crash would be
            // passed on twice and handedOn would hold two entries.
            CrashReport.install(app);
            Error crash = new Error("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
        }
        finally
        {
            // Puts the saved handler back so that later tests do not run behind CrashReport's
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
