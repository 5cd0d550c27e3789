/*
 * Records uncaught Java crashes to a private file and reports them, plus abnormal process exits
 * recorded by the system, on the next start. `install` chains a `Handler` in front of the existing
 * default uncaught-exception handler; the `Handler` writes the stack trace to `FILE` before
 * passing the crash on. `take` later reads and deletes that file, appends exit records newer than
 * a timestamp kept in shared preferences, and prefixes a device header. `show` then presents the
 * text in a blocking dialog and hands control back through a callback.
 */
package com.norlania.mu;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.OsConstants;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

final class CrashReport
{
    /**
     * Name of the file under the app's private files directory; the `Handler` writes it and `take`
     * reads and deletes it.
     */
    private static final String FILE = "crash.txt";

    private CrashReport() {}

    /** Persist an uncaught Java crash so it can be shown on the next start. */
    static void install(Context ctx)
    {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, every call would wrap the previous `Handler` in a new one, and each
        // crash would be written and forwarded once per layer.
        if (old instanceof Handler) return;  // already installed
        // The application context is kept so the process-wide handler does not hold on to the
        // calling activity.
        Thread.setDefaultUncaughtExceptionHandler(new Handler(ctx.getApplicationContext(), old));
    }

    /** Collect and clear any pending crash report. */
    static String take(Context ctx)
    {
        // Collects both the Java crash file and the system exit lines; whether it is still empty
        // also decides the bare-SIGKILL rule and the null return.
        StringBuilder out = new StringBuilder();
        File log = new File(ctx.getFilesDir(), FILE);
        if (log.isFile())
        {
            try { out.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
            // The file is deleted even if reading it failed, so a stored report is offered at most
            // once.
            log.delete();
        }
        // Native crashes and low-memory/ANR kills never run the Java handler:
        // read the system's own exit record (Android 11+) instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try
        {
            SharedPreferences prefs = ctx.getSharedPreferences("crash", Context.MODE_PRIVATE);
            // Timestamp of the newest exit record already handled; it is 0 on first use, so every
            // returned record counts as new.
            long seen = prefs.getLong("lastExit", 0);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Package name with pid 0 and a limit of 5 asks for up to five recent exit records of
            // this app, from any process.
            List<ApplicationExitInfo> exits =
                am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
            long newest = seen;
            for (ApplicationExitInfo exit : exits)
            {
                if (exit.getTimestamp() <= seen) continue;  // old news
                // Skipped lifecycle exits still advance `newest`, so they are not examined again
                // on later starts.
                newest = Math.max(newest, exit.getTimestamp());
                int reason = exit.getReason();
                // Normal lifecycle exits are not reported.
                if (reason == ApplicationExitInfo.REASON_EXIT_SELF
                    || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                    || reason == ApplicationExitInfo.REASON_USER_STOPPED
                    || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                    || reason == ApplicationExitInfo.REASON_OTHER) continue;
                // A bare SIGKILL is only reported alongside another failure.
                if (reason == ApplicationExitInfo.REASON_SIGNALED && out.length() == 0
                    && exit.getStatus() == OsConstants.SIGKILL) continue;
                // Pss is given in kilobytes; for example, 262144 divided by 1024 is reported as
                // 256 MB.
                out.append("\nCierre del sistema: ")
                   .append(reason(reason))
                   .append(" (estado ").append(exit.getStatus())
                   .append(", memoria ").append(exit.getPss() / 1024).append(" MB)");
                CharSequence desc = exit.getDescription();
                if (desc != null) out.append(" - ").append(desc);
                out.append('\n');
            }
            // The stored timestamp is written only when a newer record was seen; `apply` saves it
            // asynchronously.
            if (newest != seen) prefs.edit().putLong("lastExit", newest).apply();
        }
        catch (Exception ignored) {}
        // Null tells the caller there is nothing to show.
        if (out.length() == 0) return null;
        // The header is added only when there is something to report.
        out.insert(0, "Modelo: " + Build.MANUFACTURER + " " + Build.MODEL
            + " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
            + ") | App " + versionName(ctx) + "\n\n");
        return out.toString();
    }

    /**
     * Turns a reason code into a short label; codes not listed fall back to the number itself.
     */
    private static String reason(int code)
    {
        switch (code)
        {
            case ApplicationExitInfo.REASON_ANR: return "no responde (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "fallo al iniciar";
            case ApplicationExitInfo.REASON_CRASH: return "error de Java";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "error nativo";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependencia cerrada";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "uso excesivo de recursos";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "falta de memoria";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "cambio de permisos";
            case ApplicationExitInfo.REASON_SIGNALED: return "senal del sistema";
            default: return "motivo " + code;
        }
    }

    private static String versionName(Context ctx)
    {
        // Any lookup failure shows "?" so the header can always be built.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * Show the report in a selectable, scrollable dialog with a clipboard copy
     * button; next runs after either button.
     */
    static void show(Activity a, String report, Runnable next)
    {
        TextView body = new TextView(a);
        body.setText(report);
        body.setTextIsSelectable(true);
        body.setTextSize(12);
        // Converts 16 dp to pixels for the current screen; at density 2.0 this gives 32 px of
        // padding on each side.
        int pad = Math.round(16 * a.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(body);
        // Because the dialog cannot be cancelled, `next` runs only after one of the two buttons is
        // pressed.
        new AlertDialog.Builder(a)
            .setTitle("La app se cerro por un error")
            .setMessage("Mandale una captura de esto a soporte de Assassins Mu.")
            .setView(scroll)
            .setCancelable(false)
            .setNeutralButton("Copiar", (d, w) -> {
                ClipboardManager cm =
                    (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // If no clipboard service is available, the copy is skipped, but `next` still
                // runs.
                if (cm != null) cm.setPrimaryClip(
                    ClipData.newPlainText("Assassins Mu", report));
                next.run();
            })
            .setPositiveButton("Continuar", (d, w) -> next.run())
            .show();
    }

    /**
     * Writes the crash text and then forwards the same thread and throwable to the handler that
     * was in place before `install`.
     */
    private static final class Handler implements Thread.UncaughtExceptionHandler
    {
        final Context ctx;
        final Thread.UncaughtExceptionHandler previous;

        Handler(Context ctx, Thread.UncaughtExceptionHandler previous)
        {
            this.ctx = ctx;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error)
        {
            try
            {
                StringWriter text = new StringWriter();
                text.write("Error de Java en el hilo " + thread.getName() + "\n");
                error.printStackTrace(new PrintWriter(text));
                // The stream is opened without append, so it replaces any earlier report that
                // `take` has not yet collected.
                try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE)))
                {
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (Throwable ignored) {}  // never mask the crash itself
            // Forwarding hands the crash on to the earlier default handler. If there was none,
            // nothing further is run here.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }
}
