/*
 * The start command (see README): the host's part only. It launches `InstallActivity` in
 * Robolectric as Android's launcher would, lets the install worker and the main loop run until the
 * screen settles, prints what the screen shows, and follows each activity it starts. It asserts
 * nothing; the tests reuse its `launch` and `settle`.
 */
package com.norlania.mu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public final class RunApp
{
    @Test
    public void run() throws Exception
    {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), InstallActivity.class.getName()));
        for (Intent next; activity != null; activity = next == null ? null : launch(next))
        {
            System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
            {
                System.out.println("-- dialog");
                print(dialog.getWindow().getDecorView());
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Creates, starts and resumes the activity that `intent` names, then lets the app settle. */
    static Activity launch(Intent intent) throws Exception
    {
        Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Waits for the tasks queued on `InstallActivity`'s single worker thread, then runs what they
     * posted to the main looper.
     */
    static void settle() throws Exception
    {
        Field work = InstallActivity.class.getDeclaredField("WORK");
        work.setAccessible(true);
        ((ExecutorService) work.get(null)).submit(() -> {}).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view)
    {
        String hidden = view.isShown() ? "" : " (hidden)";
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println((view instanceof Button ? "button: " : "text: ")
                + ((TextView) view).getText() + hidden);
        else if (view instanceof ProgressBar)
            System.out.println("progress: " + ((ProgressBar) view).getProgress() + "%" + hidden);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
