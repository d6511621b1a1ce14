/*
 * The app's start. When the built game library is current and the last boot neither quit to here
 * nor ended early (boot_pending still set), it goes straight to KfpActivity. Otherwise it shows the
 * setup screen, built in code: pick the disc image, change the kfp.toml settings the game reads,
 * build the game library with GameBuilder on a background thread while its progress is shown, and
 * play. The disc URI, the compiler download address and boot_pending live in the "setup" prefs,
 * which KfpActivity's own process reads too.
 */
package io.github.zaltelor.kfprecomp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

public class SetupActivity extends Activity {
    /**
     * The prefs name and these keys are package-visible, and the tests open the same prefs with
     * them.
     */
    static final String PREFS = "setup";
    static final String DISC = "disc";
    static final String BOOT_PENDING = "boot_pending";
    static final String TOOLCHAIN_URL = "toolchain_url";
    /**
     * Request code for the document picker; onActivityResult ignores results that carry any other
     * code.
     */
    static final int PICK_DISC = 1;

    private SharedPreferences mPrefs;
    /**
     * Created only when the setup screen is shown, so it stays null when onCreate goes straight to
     * play().
     */
    private GameConfig mConfig;
    private TextView mDisc;
    private EditText mUrl;
    private Button mBuild;
    private Button mPlay;
    private ProgressBar mProgress;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(PREFS, MODE_MULTI_PROCESS);
        boolean fromQuit = getIntent().getBooleanExtra(KfpActivity.EXTRA_QUIT, false);
        // boot_pending still set means the last boot ended before KfpActivity cleared it.
        if (!fromQuit && !mPrefs.getBoolean(BOOT_PENDING, false)
                && GameBuilder.isGameCurrent(this)) {
            // play() uses only mPrefs, so it is safe to call here before any view or mConfig
            // exists; the return keeps the layout from being built at all.
            play();
            return;
        }
        mConfig = new GameConfig(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, for example 32 px on a screen with density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        mDisc = new TextView(this);
        layout.addView(mDisc);
        Button pick = new Button(this);
        pick.setText("Choose disc image");
        pick.setOnClickListener(v -> pickDisc());
        layout.addView(pick);

        CheckBox fullscreen = new CheckBox(this);
        fullscreen.setText("Fullscreen");
        // A missing ui.fullscreen key shows as checked.
        fullscreen.setChecked(mConfig.getBool("ui.fullscreen", true));
        fullscreen.setOnCheckedChangeListener((v, checked) -> {
            // Each toggle writes and saves the whole file at once, so the game sees the change
            // without a separate save step.
            mConfig.setRaw("ui.fullscreen", Boolean.toString(checked));
            mConfig.save();
        });
        layout.addView(fullscreen);

        mUrl = new EditText(this);
        mUrl.setSingleLine(true);
        mUrl.setHint("Compiler download address (empty: the bundled one)");
        // An empty saved address leaves the field blank, which build() later turns into null.
        mUrl.setText(mPrefs.getString(TOOLCHAIN_URL, ""));
        layout.addView(mUrl);

        mBuild = new Button(this);
        mBuild.setText("Build");
        mBuild.setOnClickListener(v -> build());
        layout.addView(mBuild);
        // The horizontal style is what lets setMax and setProgress in showProgress draw a filled
        // bar.
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(mProgress);
        mStatus = new TextView(this);
        // Read once at creation; after a build the status shows the last progress step or the
        // failure text instead.
        mStatus.setText(GameBuilder.isGameCurrent(this) ? "The game is built." : "Not built yet.");
        layout.addView(mStatus);

        mPlay = new Button(this);
        mPlay.setText("Play");
        mPlay.setOnClickListener(v -> play());
        layout.addView(mPlay);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        showDisc();
    }

    private void showDisc() {
        String disc = mPrefs.getString(DISC, null);
        // For a file URI ending in kfp.iso the label reads "Disc: kfp.iso"; a content URI shows
        // its last segment as it stands.
        mDisc.setText(disc == null ? "No disc image chosen."
                : "Disc: " + Uri.parse(disc).getLastPathSegment());
    }

    private void pickDisc() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        startActivityForResult(pick, PICK_DISC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI returns early, so the disc already saved
        // stays in place.
        if (requestCode != PICK_DISC || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri disc = data.getData();
        // Kept across restarts, and for KfpActivity, which opens the disc in its own process.
        getContentResolver().takePersistableUriPermission(disc,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // apply() updates the in-memory prefs at once, so showDisc below already reads the new
        // URI.
        mPrefs.edit().putString(DISC, disc.toString()).apply();
        showDisc();
    }

    private void build() {
        String disc = mPrefs.getString(DISC, null);
        if (disc == null) {
            mStatus.setText("Choose a disc image before building.");
            return;
        }
        // The trimmed address is saved even when empty; an empty one is passed on as null, and the
        // hint describes that case as the bundled compiler.
        String url = mUrl.getText().toString().trim();
        mPrefs.edit().putString(TOOLCHAIN_URL, url).apply();
        // Both buttons stay off until the UI callback at the end of the thread turns them back on,
        // on success or failure, so no second build or Play can start meanwhile.
        mBuild.setEnabled(false);
        mPlay.setEnabled(false);
        GameBuilder builder = new GameBuilder(this, (step, done, total) ->
                runOnUiThread(() -> showProgress(step, done, total)));
        new Thread(() -> {
            String failure = null;
            // The disc is opened before the toolchain step, and try-with-resources closes the
            // descriptor after build returns or throws.
            try (ParcelFileDescriptor in = getContentResolver().openFileDescriptor(
                    Uri.parse(disc), "r")) {
                builder.ensureToolchain(url.isEmpty() ? null : url);
                builder.build(in);
            } catch (IOException | InterruptedException | RuntimeException e) {
                // The message is followed by a tail of the builder's log cut by GameBuilder.tail
                // with a limit of 3000, so the log's end shows on screen.
                failure = "Build failed: " + e.getMessage() + "\n\n"
                        + GameBuilder.tail(builder.log(), 3000);
            }
            // An effectively final copy, since the lambda cannot capture failure, which is
            // assigned twice.
            String result = failure;
            runOnUiThread(() -> {
                // On success the status keeps the last progress text the builder sent.
                if (result != null) {
                    mStatus.setText(result);
                }
                mBuild.setEnabled(true);
                mPlay.setEnabled(true);
            });
        }, "build").start();
    }

    private void showProgress(String step, int done, int total) {
        // For step "Unpacking" with 3 of 10 the text is "Unpacking (3 of 10)" and the bar is at 3
        // of 10; with total 0 only the step shows and the bar spins.
        mStatus.setText(total > 0 ? step + " (" + done + " of " + total + ")" : step);
        mProgress.setIndeterminate(total <= 0);
        // Keeps the maximum at 1 or more when total is zero or negative.
        mProgress.setMax(Math.max(total, 1));
        mProgress.setProgress(done);
    }

    private void play() {
        // commit() writes synchronously, so the flag is stored before KfpActivity starts in its
        // own process and reads it.
        mPrefs.edit().putBoolean(BOOT_PENDING, true).commit();
        Intent game = new Intent(this, KfpActivity.class);
        String disc = mPrefs.getString(DISC, null);
        // With no disc chosen, the game starts with an intent that has no data.
        if (disc != null) {
            game.setData(Uri.parse(disc));
        }
        startActivity(game);
        // Finishing removes setup from the back stack; the way back is the quit path, which starts
        // SetupActivity again.
        finish();
    }
}
