/*
 * Runs the game's SDL activity. It loads the built game library when GameBuilder has produced one,
 * and otherwise the packaged libkfp. It passes command-line arguments that point the game at
 * either a disc opened from the launch intent or the installed game directory. While running, it
 * polls for a quit_request file every 250 ms. When the file appears, it relaunches SetupActivity
 * in a fresh task and kills its own process. It also clears the "boot_pending" setup flag after 15
 * seconds.
 */
package io.github.zaltelor.kfprecomp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

public class KfpActivity extends SDLActivity {
    static final String EXTRA_QUIT = "from_quit";

    /**
     * Static, so the disc is opened only once per process and the descriptor stays open across
     * activity recreation. getArguments refers to it through /proc/self/fd.
     */
    private static ParcelFileDescriptor sDisc;

    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL3", "kfp"};
    }

    private static final String QUIT_FILE = "quit_request";
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (sDisc == null && getIntent().getData() != null) {
            try {
                sDisc = getContentResolver().openFileDescriptor(getIntent().getData(), "r");
            } catch (IOException | RuntimeException e) {
                sDisc = null; // fall back to the installed $/game
            }
        }
        // Any quit_request left from before is stale.
        File quit = new File(getExternalFilesDir(null), QUIT_FILE);
        // Removed before super.onCreate starts the game, so a leftover file is not taken as a new
        // request.
        quit.delete();
        super.onCreate(savedInstanceState);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (quit.exists()) {
                    quit.delete();
                    quitToApp();
                } else {
                    // The Runnable re-posts itself until the file shows up.
                    mHandler.postDelayed(this, 250);
                }
            }
        }, 250);

        // Clear the boot_pending flag once boot has run for 15 seconds.
        mHandler.postDelayed(() ->
                getSharedPreferences(SetupActivity.PREFS, MODE_MULTI_PROCESS).edit()
                        .putBoolean(SetupActivity.BOOT_PENDING, false).apply(), 15000);
    }

    private void quitToApp() {
        // Restart SetupActivity in a fresh task, then end this process.
        Intent app = new Intent(this, SetupActivity.class);
        app.putExtra(EXTRA_QUIT, true);
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(app);
        // The delay gives startActivity time to be dispatched before killProcess ends this
        // process.
        mHandler.postDelayed(() ->
                android.os.Process.killProcess(android.os.Process.myPid()), 400);
    }

    @Override
    public void loadLibraries() {
        System.loadLibrary("SDL3");
        // Prefer the built game library when present.
        File precomp = GameBuilder.gameLibrary(this);
        // System.load needs an absolute file path, while loadLibrary resolves the name against the
        // APK's native library directory.
        if (precomp.exists()) System.load(precomp.getAbsolutePath());
        else System.loadLibrary("kfp");
    }

    @Override
    protected String getMainSharedObject() {
        File precomp = GameBuilder.gameLibrary(this);
        // Uses the same existence check as loadLibraries, so SDL looks for the entry point in the
        // library that was actually loaded.
        if (precomp.exists()) return precomp.getAbsolutePath();
        return getApplicationInfo().nativeLibraryDir + "/libkfp.so";
    }

    @Override
    protected String[] getArguments() {
        File ext = getExternalFilesDir(null);
        // --title.game_root=/proc/self/fd/N   when a disc was opened from the intent
        // --title.game_root=<$/game>          otherwise
        return new String[]{
                "--title.game_root=" + (sDisc != null ? "/proc/self/fd/" + sDisc.getFd()
                        : new File(ext, "game").getAbsolutePath()),
                "--app.root=" + ext.getAbsolutePath(),
                "--ui.fullscreen=" + new GameConfig(this).getBool("ui.fullscreen", true),
                "--gpu.driver=vulkan",
        };
    }
}
