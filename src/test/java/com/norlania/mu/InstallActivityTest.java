/*
 * Drives InstallActivity from start to finish under Robolectric. RunApp.launch creates and resumes
 * the activity and waits for its install worker. The tests then read the screen through the view
 * helper and check the files under filesDir/client. The cases are the first unpack, a later start
 * that skips unpacking, a failure followed by a retry, and a crash reported on the next start.
 * Each start replaces the default crash handler, so restoreHandler puts the saved one back after
 * every test.
 */
package com.norlania.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Jobs 3 to 7, driven through `InstallActivity` with the data in src/test/assets. */
@RunWith(RobolectricTestRunner.class)
public final class InstallActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The install target; assertInstalled and the failure test look at it directly.
     */
    private final File client = new File(app.getFilesDir(), "client");
    // Every start installs the process-wide crash handler; it is put back after each test.
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private Activity start() throws Exception
    {
        return RunApp.launch(new Intent(app, InstallActivity.class));
    }

    /** The status text, progress bar and retry button, in the order `onCreate` adds them. */
    private static View view(Activity activity, int index)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view is a single group whose children are read by position, so reordering
        // them in onCreate breaks every index used here.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static void assertOpensGame(Activity activity)
    {
        // getNextStartedActivity removes the intent it returns, so each call sees only starts that
        // have not been read yet.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuActivity.class.getName(), next.getComponent().getClassName());
        // After starting the game, InstallActivity must also finish itself.
        assertTrue(activity.isFinishing());
    }

    private void assertInstalled() throws Exception
    {
        // Uses InstallDataTest's list so that both tests check the same four files.
        for (String name : InstallDataTest.REQUIRED)
            assertTrue(name, new File(client, name).isFile());
        Properties manifest = new Properties();
        try (InputStream input = app.getAssets().open("game-data.properties"))
        {
            manifest.load(input);
        }
        // The .bundled-data marker must hold exactly the manifest id, since readString compares
        // the whole content of the file.
        assertEquals(manifest.getProperty("id"),
            Files.readString(new File(client, ".bundled-data").toPath()));
    }

    @Test
    public void firstStartUnpacksTheDataAndOpensTheGame() throws Exception
    {
        Activity activity = start();
        assertInstalled();
        // The progress bar ends at 100 and the status text shows the same percentage.
        assertEquals(100, ((ProgressBar) view(activity, 1)).getProgress());
        assertEquals("Preparando archivos del juego… 100%",
            ((TextView) view(activity, 0)).getText().toString());
        assertOpensGame(activity);
    }

    @Test
    public void laterStartOpensTheGameWithoutUnpacking() throws Exception
    {
        assertOpensGame(start());
        File enc = new File(client, "Data/Enc1.dat");
        // Overwrites a data file; if the second start unpacked again, the content would go back to
        // the packaged bytes and the last check would fail.
        Files.writeString(enc.toPath(), "kept");
        assertOpensGame(start());
        assertEquals("kept", Files.readString(enc.toPath()));
    }

    @Test
    public void failureShowsRetryWhichInstallsOnceFixed() throws Exception
    {
        // A plain file where the folder should be makes unpacking under it fail.
        assertTrue(client.createNewFile());  // a plain file where the data folder should be
        Activity activity = start();
        assertTrue(((TextView) view(activity, 0)).getText().toString()
            .startsWith("No se pudieron preparar los archivos."));
        // On failure the progress bar is hidden, the retry button is shown and the game is not
        // opened.
        assertEquals(View.GONE, view(activity, 1).getVisibility());
        assertEquals(View.VISIBLE, view(activity, 2).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the blocking file is removed, the click queues the install again on the worker, and
        // settle waits for it and runs what it posts to the main loop.
        assertTrue(client.delete());
        view(activity, 2).performClick();
        RunApp.settle();
        assertInstalled();
        assertOpensGame(activity);
    }

    @Test
    public void crashIsRecordedThenReportedOnceOnTheNextStart() throws Exception
    {
        List<Throwable> handedOn = new ArrayList<>();
        // Catches what CrashReport's handler passes on, so the thread's exception stops here.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        assertOpensGame(start());
        RuntimeException boom = new IllegalStateException("boom");
        // Thrown on a separate thread with a known name, so that the report can be checked for
        // that name.
        Thread thread = new Thread(() -> { throw boom; }, "game-loop");
        thread.start();
        thread.join();
        assertEquals(List.of(boom), handedOn);
        // The handler writes crash.txt in filesDir and still passes the error on.
        assertTrue(new File(app.getFilesDir(), "crash.txt").isFile());

        Activity second = start();
        // On the next start the report is shown in a dialog whose view is a ScrollView holding one
        // TextView.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String report = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0))
            .getText().toString();
        // The report carries the app's version line in the quoted form, the thread name and the
        // exception with its message.
        assertTrue(report, report.contains("| App 1.0\n"));
        assertTrue(report, report.contains("game-loop"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        // The data is prepared only once a button is pressed.
        assertNull(shadowOf(second).getNextStartedActivity());

        // The neutral button copies the report and lets the start go on. idle runs the click's
        // main-thread work, and settle then waits for the install the click queued.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RunApp.settle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertOpensGame(second);

        // A third start opens the game with no new dialog, because the crash was reported already;
        // the latest dialog is still the same instance.
        assertOpensGame(start());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
