/*
 * Stand-in for the SDL engine's SDLActivity, which is an outside engine and is not rebuilt here.
 * It has only the members that KfpActivity overrides or calls. Like SDL, onCreate loads the
 * libraries the subclass names; a library that cannot load is reported on screen and in the log.
 * When they load, it reports the entry library and arguments SDL would start the game with.
 * There is no engine and no rendering.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
    }

    protected String getMainSharedObject() {
        return getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String report;
        try {
            loadLibraries();
            report = "SDL stand-in: would start " + getMainSharedObject() + " with "
                    + String.join(" ", getArguments());
            Log.i(TAG, report);
        } catch (UnsatisfiedLinkError e) {
            report = "An error occurred while loading the libraries: " + e.getMessage();
            Log.e(TAG, report, e);
        }
        TextView text = new TextView(this);
        text.setText(report);
        setContentView(text);
    }
}
