/*
 * Tests KfpActivity's boot and quit handling under Robolectric, sharing the "setup" prefs with
 * SetupActivity. Time is driven by idling the main looper, so delayed work runs only when the test
 * moves the clock forward.
 */
package io.github.zaltelor.kfprecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KfpActivityTest {
    private final Context context = GameBuilderTest.withNativeDir();
    private final SharedPreferences prefs =
            context.getSharedPreferences(SetupActivity.PREFS, Context.MODE_MULTI_PROCESS);

    @Test
    public void bootOpensTheDiscAndClearsBootPendingAfter15Seconds() throws IOException {
        File disc = new File(context.getCacheDir(), "kfp.iso");
        // Sixteen zero bytes are enough, since this test checks only that the disc is opened and
        // passed on, not read.
        Files.write(disc.toPath(), new byte[16]);
        GameConfig config = new GameConfig(context);
        config.setRaw("ui.fullscreen", "false");
        config.save();
        prefs.edit().putBoolean(SetupActivity.BOOT_PENDING, true).commit();
        KfpActivity game = Robolectric.buildActivity(KfpActivity.class,
                new Intent().setData(Uri.fromFile(disc))).setup().get();
        // The stand-in SDL engine reports the library it could not load.
        assertTrue(SetupActivityTest.find(game.getWindow().getDecorView(),
                "An error occurred while loading the libraries") != null);

        String[] args = game.getArguments();
        // The disc reaches the game as an open descriptor under /proc/self/fd rather than as its
        // URI.
        assertTrue(args[0], args[0].startsWith("--title.game_root=/proc/self/fd/"));
        // Fullscreen comes from the saved config; gpu.driver is vulkan although the config never
        // set it.
        assertArrayEquals(new String[]{"--ui.fullscreen=false", "--gpu.driver=vulkan"},
                new String[]{args[2], args[3]});
        // At 14 seconds the flag is still set; at 16 it is cleared, so the clearing is scheduled
        // between those two times after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(prefs.getBoolean(SetupActivity.BOOT_PENDING, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean(SetupActivity.BOOT_PENDING, false));
    }

    @Test
    public void quitRequestReturnsToSetup() throws IOException {
        KfpActivity game = Robolectric.buildActivity(KfpActivity.class).setup().get();
        File quit = new File(context.getExternalFilesDir(null), "quit_request");
        assertTrue(quit.createNewFile());
        // 300 ms of looper time is enough for the activity to notice the file, delete it and start
        // setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(quit.exists());
        Intent setup = shadowOf(game).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra(KfpActivity.EXTRA_QUIT, false));
    }
}
