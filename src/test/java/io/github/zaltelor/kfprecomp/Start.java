/*
 * Drives SetupActivity and then KfpActivity, printing each screen as a flat list of its leaf
 * views. The disc is given to the document picker's result as a file URI, the build thread is
 * waited on by polling the Build button's enabled state, the Play intent is passed to a new
 * KfpActivity, and a quit_request file makes that activity start setup again with the quit extra.
 */
package io.github.zaltelor.kfprecomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and walks through it as a person would,
 * printing each screen: pick the disc image given as -Ddisc (or a made one), build, play, quit.
 * Run with: mvn -q test -Dtest=Start [-Ddisc=/path/to/image.iso]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof CheckBox) {
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] "
                    + ((CheckBox) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  (" + ((Button) view).getText()
                    + (view.isEnabled() ? ")" : ", disabled)"));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // An empty field prints its hint instead.
            System.out.println("  [" + (edit.length() > 0 ? edit.getText() : edit.getHint()) + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }

    @Test
    public void run() throws Exception {
        Context context = GameBuilderTest.withNativeDir();
        String path = System.getProperty("disc");
        File disc = path != null ? new File(path)
                : DiscReaderTest.makeImage(new File(context.getCacheDir(), "made.iso"), 0,
                        new String[]{"default.xex"}, new byte[][]{"XEX2".getBytes()});
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        print("start", setup);

        SetupActivityTest.find(setup, "Choose disc image").performClick();
        Intent pick = shadowOf(setup).getNextStartedActivityForResult().intent;
        System.out.println("-> " + pick.getAction() + ", answered with " + disc);
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(disc)));

        TextView build = SetupActivityTest.find(setup, "Build");
        build.performClick();
        // Found by its first text, "Not built yet.", so this expects a game that is not yet built;
        // the same view then carries each progress line.
        TextView status = SetupActivityTest.find(setup, "Not built yet.");
        String shown = "";
        // Waits up to 6000 × 10 ms = 60 s and prints the first line of each new status, which
        // leaves out the log tail of a failure.
        for (int i = 0; i < 6000 && !build.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("  progress: " + shown.split("\n")[0]);
            }
        }
        print("after the build", setup);

        SetupActivityTest.find(setup, "Play").performClick();
        Intent play = shadowOf(setup).getNextStartedActivity();
        System.out.println("-> " + play);
        Activity game = Robolectric.buildActivity(KfpActivity.class, play).setup().get();
        print("game", game);
        System.out.println("  arguments: " + String.join(" ", ((KfpActivity) game).getArguments()));

        // The quit_request file is the signal that the running KfpActivity looks for.
        new File(context.getExternalFilesDir(null), "quit_request").createNewFile();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent back = shadowOf(game).getNextStartedActivity();
        System.out.println("-> " + back + " " + back.getExtras());
        // The quit extra in back keeps SetupActivity from going straight to the game, so the setup
        // screen is printed.
        print("after quitting", Robolectric.buildActivity(SetupActivity.class, back).setup().get());
    }
}
