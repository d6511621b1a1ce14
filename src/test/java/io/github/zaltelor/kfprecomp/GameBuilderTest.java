/*
 * Tests GameBuilder's two stages under Robolectric with the application context: ensureToolchain,
 * which unpacks the bundled compiler or downloads one from an address, and build, which reads
 * default.xex from a disc descriptor, unpacks the SDK files and then recompiles. Each test records
 * the step names the builder reports through its listener, so the order of stages can be checked.
 * Files land in the toolchain and build folders under the app's files directory.
 */
package io.github.zaltelor.kfprecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameBuilderTest {
    private final Context context = withNativeDir();
    /**
     * The listener keeps only the step name and ignores the counts; the list is synchronized so
     * adds and reads from different threads stay consistent.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<>());
    private final GameBuilder builder =
            new GameBuilder(context, (step, done, total) -> steps.add(step));

    /**
     * Robolectric leaves nativeLibraryDir unset, where a device names the APK's lib folder; here
     * that folder is empty, since the recompiler and engine libraries are outside parts.
     */
    static Context withNativeDir() {
        Context context = RuntimeEnvironment.getApplication();
        // A lib folder next to the files directory, made empty so any native library lookup in it
        // finds nothing.
        File lib = new File(context.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        context.getApplicationInfo().nativeLibraryDir = lib.getPath();
        return context;
    }
    /**
     * Declared after context, which the field initializers above have already set when this one
     * runs.
     */
    private final File toolchain = new File(context.getFilesDir(), "toolchain");

    @Test
    public void bundledToolchainIsUnpackedOnce() throws IOException {
        builder.ensureToolchain(null);
        assertEquals("standin-1", new String(Files.readAllBytes(
                new File(toolchain, "VERSION").toPath()), StandardCharsets.UTF_8));
        File llvm = new File(toolchain, "bin/llvm");
        assertTrue(llvm.canExecute());
        llvm.delete();
        // VERSION already marks the toolchain as current, so the second call leaves the tree alone
        // and the deleted file stays gone.
        builder.ensureToolchain(null);
        assertFalse("a current toolchain is left alone", llvm.exists());
    }

    @Test
    public void damagedDownloadIsRejected() throws IOException {
        // Port 0 takes any free port; the real one is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/toolchain.zip", exchange -> {
            byte[] body = "not the toolchain".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/toolchain.zip";
            IOException e = assertThrows(IOException.class, () -> builder.ensureToolchain(url));
            assertTrue(e.getMessage(), e.getMessage().startsWith("the compiler download is damaged"));
            // A failed download leaves neither the partial file nor a VERSION, so a later call
            // starts over.
            assertFalse(new File(context.getFilesDir(), "toolchain.zip.part").exists());
            assertFalse(new File(toolchain, "VERSION").exists());
        } finally {
            server.stop(0);
        }
    }

    private ParcelFileDescriptor disc(String name, byte[] data) throws IOException {
        // Every call writes to the same disc.iso in the cache directory, with a single file at
        // sector 40.
        File image = DiscReaderTest.makeImage(new File(context.getCacheDir(), "disc.iso"), 0,
                new String[]{name}, new byte[][]{data});
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Test
    public void buildExtractsTheXexAndUnpacksTheKitBeforeCodegen() throws Exception {
        byte[] xex = "XEX2 game code".getBytes(StandardCharsets.US_ASCII);
        // The toolchain must be in place before build gets past the SDK step to the recompile
        // stage.
        builder.ensureToolchain(null);
        IOException e = assertThrows(IOException.class,
                () -> builder.build(disc("default.xex", xex)));
        // The recompiler is an outside part that this machine does not have.
        assertTrue(e.getMessage(), e.getMessage().contains("librexglue_cli.so"));
        File work = new File(context.getFilesDir(), "build");
        // The extracted xex and the unpacked kit files are left in the build folder even though
        // the build throws afterwards.
        assertArrayEquals(xex, Files.readAllBytes(new File(work, "game/default.xex").toPath()));
        assertTrue(new File(work, "kfp_manifest.toml").isFile());
        assertTrue(new File(work, "src/kfp_menu.cpp").isFile());
        assertEquals(List.of("Reading default.xex from the disc", "Unpacking the SDK",
                "Recompiling the game code"), steps);
    }

    @Test
    public void discWithoutTheXexFails() throws IOException {
        // No toolchain is set up here; the build fails at the disc lookup, before any later stage.
        IOException e = assertThrows(IOException.class,
                () -> builder.build(disc("other.xex", new byte[16])));
        assertEquals("default.xex is not on the disc image", e.getMessage());
    }
}
