/*
 * Stand-in for the game client's activity. The game client (its engine and native code) is not
 * part of this code; this screen only says where it would run, so that `InstallActivity` has a
 * game to open.
 */
package com.norlania.mu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public final class MuActivity extends Activity
{
    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        TextView text = new TextView(this);
        text.setText("Aquí se ejecutaría el cliente del juego desde "
            + new File(getFilesDir(), "client"));
        setContentView(text);
    }
}
