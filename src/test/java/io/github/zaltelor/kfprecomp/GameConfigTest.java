/*
 * Tests GameConfig's reading and rewriting of kfp.toml in the app's external files directory:
 * typed reads with defaults, edits that keep comments, blank lines and unknown lines, keys added
 * to an existing or a new section, and a round trip through save and a fresh GameConfig. A second
 * test writes Latin-1 bytes to check that lines which are not valid UTF-8 come back unchanged.
 */
package io.github.zaltelor.kfprecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getExternalFilesDir(null), "kfp.toml");

    @Test
    public void editsKeepOtherLinesAndSurviveASave() throws IOException {
        Files.write(file.toPath(), List.of("# settings", "[gpu]", "scale = 2.0 # note",
                "driver = 'vulkan'", "", "[ui]", "fullscreen = yes"));
        GameConfig config = new GameConfig(context);
        assertEquals(2.0, config.getDouble("gpu.scale", 1.0), 0);
        assertEquals("vulkan", config.get("gpu.driver", null));
        assertFalse("a malformed boolean reads as false", config.getBool("ui.fullscreen", true));

        // The value holds an apostrophe, which the saved file below shows as 'its gl': the quote
        // is dropped inside the single-quoted string.
        config.setString("gpu.driver", "it's gl");
        config.setRaw("ui.fullscreen", "true");
        config.setRaw("gpu.vsync", "false");
        config.setRaw("audio.volume", "0.5");
        config.save();

        // A key new to an existing section goes right under its header, as vsync does before
        // scale; a new section is appended after a blank line; the inline comment on scale
        // survives.
        assertEquals(List.of("# settings", "[gpu]", "vsync = false", "scale = 2.0 # note",
                "driver = 'its gl'", "", "[ui]", "fullscreen = true", "", "[audio]",
                "volume = 0.5"), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        GameConfig reread = new GameConfig(context);
        assertEquals("its gl", reread.get("gpu.driver", null));
        assertEquals(0.5, reread.getDouble("audio.volume", 1.0), 0);
    }

    @Test
    public void aFileWithBytesThatAreNotUtf8KeepsItsLinesOnSave() throws IOException {
        // The é is written as a single Latin-1 byte, which is not valid UTF-8.
        Files.write(file.toPath(), "# caf\u00e9\n[gpu]\ndriver = 'gl'\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        GameConfig config = new GameConfig(context);
        assertEquals("gl", config.get("gpu.driver", null));
        config.setRaw("gpu.scale", "2.0");
        config.save();

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(List.of("[gpu]", "scale = 2.0", "driver = 'gl'"), lines.subList(1, 4));
    }
}
