/*
 * Tests SetupActivity's start decision and its screen through Robolectric: each test builds the
 * activity, finds views by their leading text, clicks them and checks the prefs, the status text
 * and the intents the activity started. Discs are images made by DiscReaderTest.makeImage and
 * passed as file URIs. The find helpers are also used by KfpActivityTest and Start.
 */
package io.github.zaltelor.kfprecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Context context = GameBuilderTest.withNativeDir();
    private final SharedPreferences prefs =
            context.getSharedPreferences(SetupActivity.PREFS, Context.MODE_MULTI_PROCESS);

    /** The first view under root whose text starts with the given text. */
    static TextView find(View root, String text) {
        // A prefix match, so "Build" can match before "Build failed: " does; the depth-first order
        // makes the first such view in the layout win.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Activity start(Intent intent) {
        // setup() runs the activity through onCreate to resumed, so a start that skips to the game
        // is already finishing when this returns.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    private Uri madeDisc() throws IOException {
        File image = DiscReaderTest.makeImage(new File(context.getCacheDir(), "kfp.iso"), 0,
                new String[]{"default.xex"}, new byte[][]{"XEX2".getBytes()});
        return Uri.fromFile(image);
    }

    @Test
    public void pickingADiscKeepsItsUri() throws IOException {
        Activity activity = start(null);
        find(activity, "Choose disc image").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri disc = madeDisc();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(disc));
        assertEquals(disc.toString(), prefs.getString(SetupActivity.DISC, null));
        // The label shows only the last path segment of the file URI.
        assertTrue(find(activity, "Disc: kfp.iso") != null);
    }

    @Test
    public void buildWithoutADiscSaysSo() {
        Activity activity = start(null);
        find(activity, "Build").performClick();
        assertTrue(find(activity, "Choose a disc image before building.") != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buildRunsUntilTheStandInRecompilerAndShowsTheFailure() throws Exception {
        prefs.edit().putString(SetupActivity.DISC, madeDisc().toString()).commit();
        Activity activity = start(null);
        TextView build = find(activity, "Build");
        build.performClick();
        // Waits up to 200 × 50 ms = 10 s; idling the main looper runs the posted progress and end
        // callbacks, and Build turning enabled again marks the end.
        for (int i = 0; i < 200 && !build.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(build.isEnabled());
        TextView status = find(activity, "Build failed: ");
        assertTrue(status.getText().toString().contains("librexglue_cli.so"));
        // The address field starts empty, so the build unpacked the bundled toolchain.
        assertTrue(new File(context.getFilesDir(), "toolchain/VERSION").exists());
        assertTrue(new File(context.getFilesDir(), "build/game/default.xex").exists());
    }

    @Test
    public void playStartsTheGameWithTheDisc() throws IOException {
        Uri disc = madeDisc();
        prefs.edit().putString(SetupActivity.DISC, disc.toString()).commit();
        Activity activity = start(null);
        find(activity, "Play").performClick();
        assertTrue(prefs.getBoolean(SetupActivity.BOOT_PENDING, false));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(KfpActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(disc, game.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startGoesStraightToTheGameOnlyWhenItIsCurrentAndLastBootWentWell()
            throws Exception {
        // A stamp of "1" does not match the package's last update time, so the library counts as
        // stale.
        Files.write(GameBuilder.gameLibrary(context).toPath(), new byte[1]);
        File stamp = new File(context.getFilesDir(), GameBuilder.GAME_LIBRARY + ".stamp");
        Files.write(stamp.toPath(), "1".getBytes());
        assertTrue("a stale stamp shows setup", find(start(null), "Play") != null);

        long installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        // Once the stamp equals lastUpdateTime the library is current, leaving only the quit extra
        // and boot_pending to keep setup on screen.
        Files.write(stamp.toPath(), Long.toString(installed).getBytes());
        Intent quit = new Intent().putExtra(KfpActivity.EXTRA_QUIT, true);
        assertTrue("after a quit", find(start(quit), "Play") != null);
        prefs.edit().putBoolean(SetupActivity.BOOT_PENDING, true).commit();
        assertTrue("after a boot that did not finish", find(start(null), "Play") != null);

        prefs.edit().putBoolean(SetupActivity.BOOT_PENDING, false).commit();
        Activity activity = start(null);
        // With all three conditions met, setup builds no screen and finishes after starting
        // KfpActivity.
        assertTrue(activity.isFinishing());
        assertEquals(KfpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
