/*
 * Startup screen that prepares bundled game data and then launches `MuActivity`. `onCreate` builds
 * the status, progress and retry views, installs the crash handler and shows any stored crash
 * report before starting `prepare`. `prepare` does its asset and file work on a background
 * executor and posts progress, errors and the final launch back to the UI thread. Every UI
 * callback checks whether the activity is finishing or destroyed, because the work can outlive the
 * activity.
 */
package com.norlania.mu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Prepares the bundled game data if needed, then opens the game. */
public final class InstallActivity extends Activity
{
    /**
     * Static and single-threaded, so it is shared by every instance and runs tasks one at a time
     * in order. A retry, or `prepare` from a recreated activity, waits behind any unpack still
     * running.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private TextView status;
    private ProgressBar progress;
    private Button retry;

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(22), dp(28), dp(22));
        root.setBackgroundColor(Color.rgb(15, 22, 31));

        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Color.rgb(248, 229, 187));
        status.setTextSize(18);
        root.addView(status);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LinearLayout.LayoutParams progressLp =
            new LinearLayout.LayoutParams(dp(260), dp(20));
        progressLp.setMargins(0, dp(12), 0, 0);
        root.addView(progress, progressLp);

        retry = new Button(this);
        retry.setText("Reintentar");
        // Retry runs the whole preparation again, including the manifest and `ready` checks.
        retry.setOnClickListener(v -> prepare());
        root.addView(retry);
        setContentView(root);

        // Show any crash left from a previous run before preparing the data.
        CrashReport.install(this);
        String report = CrashReport.take(this);
        // When a report exists, preparation starts only after the user presses one of the dialog's
        // buttons.
        if (report != null) CrashReport.show(this, report, this::prepare);
        else prepare();
    }

    private int dp(int value)
    {
        // Converts dp to pixels; for example, 28 dp at density 2.5 rounds to 70 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void prepare()
    {
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setText("Preparando Assassins MU…");
        // The asset manager and target directory are captured on the UI thread for the background
        // task to use.
        AssetManager assets = getAssets();
        File clientDir = new File(getFilesDir(), "client");
        WORK.execute(() -> {
            try
            {
                Properties manifest = new Properties();
                try (InputStream input = assets.open("game-data.properties"))
                {
                    manifest.load(input);
                }
                catch (FileNotFoundException e)
                {
                    // No bundled data: open the game directly.
                    runOnUiThread(this::openGame);
                    // Returning here prevents the launch at the end of the task from being posted
                    // a second time.
                    return;
                }
                InstallData install = new InstallData(manifest);
                // `ready` lets an already-completed install skip unpacking entirely; otherwise the
                // archive is streamed through a 128 KiB buffer.
                if (!install.ready(clientDir)) try (InputStream data =
                    new BufferedInputStream(assets.open("game-data.ncedata", AssetManager.ACCESS_STREAMING), 128 * 1024))
                {
                    // Progress callbacks come from the worker thread, so each one is posted to the
                    // UI thread before the views are touched.
                    install.unpack(clientDir, data, percent -> runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed())
                        {
                            progress.setProgress(percent);
                            status.setText(
                                "Preparando archivos del juego… " + percent + "%");
                        }
                    }));
                }
                // Reached both after a successful unpack and when the data was already ready.
                runOnUiThread(this::openGame);
            }
            catch (IOException | SecurityException error)
            {
                // Manifest errors from `InstallData` also arrive here as `IOException` and lead to
                // the retry screen.
                Log.e("AssassinsMU", "Game data could not be prepared", error);
                runOnUiThread(() -> {
                    // Views of an activity that is finishing or destroyed are left untouched.
                    if (isFinishing() || isDestroyed()) return;
                    status.setText("No se pudieron preparar los archivos. "
                        + "Revisá el espacio libre y reintentá.");
                    progress.setVisibility(View.GONE);
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void openGame()
    {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, MuActivity.class));
        // Finishing removes this screen from the back stack once the game has started.
        finish();
    }

}
