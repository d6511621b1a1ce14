/*
 * Drives the whole build of the game library. ensureToolchain makes sure a compiler tree of the
 * expected version sits under files/toolchain, taken from the bundled asset or from a checksummed
 * download. build then pulls default.xex off the chosen disc image, unpacks the kit, runs the
 * recompiler, compiles every generated shard plus three hand-written sources in a thread pool, and
 * links them into a .so that is renamed into place. Every tool runs as a child process with the
 * app's native library dir on LD_LIBRARY_PATH, and its output is appended to the shared mLog that
 * log() returns. A stamp file beside the library holds the install's lastUpdateTime, so
 * isGameCurrent turns false after an app update; ensureToolchain must run before build because the
 * compile and link steps start the toolchain's llvm binary.
 */
package io.github.zaltelor.kfprecomp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns the disc image the user picked into libkfpgame.so, using an LLVM
 * toolchain that is unpacked from the APK or downloaded: recompile the game's
 * code into C++ with rexglue, compile that against the SDK kit, link a
 * shared library, and leave it in our private files dir.
 *
 * Progress is reported to the Listener; call on a background thread
 * (everything here blocks).
 */
final class GameBuilder {

    /**
     * Called from the build thread and from the pool's compile threads, so an implementation may
     * see concurrent calls. Callers pass 0 as total for steps with no count.
     */
    interface Listener {
        void onProgress(String step, int done, int total);
    }

    /**
     * Android API level appended to the clang target, giving aarch64-none-linux-android33.
     */
    private static final String API = "33";

    private final Context mContext;
    private final Listener mListener;
    private final File mFiles;
    private final File mToolchain;
    private final File mWork;
    private final File mKit;
    /**
     * Holds the shipped .so files: the recompiler that is started directly and the libraries the
     * linker finds through -L.
     */
    private final String mNativeDir;
    /**
     * Shared by the build thread and the compile threads. exec appends to it under a lock on this
     * object and stops adding once it passes 256 KiB.
     */
    private final StringBuilder mLog = new StringBuilder();

    GameBuilder(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mFiles = context.getFilesDir();
        mToolchain = new File(mFiles, "toolchain");
        mWork = new File(mFiles, "build");
        mKit = new File(mWork, "kit");
        mNativeDir = context.getApplicationInfo().nativeLibraryDir;
    }

    static final String GAME_LIBRARY = "libkfpgame.so";

    /**
     * The finished library's path, which build renames into and isGameCurrent checks.
     */
    static File gameLibrary(Context context) {
        return new File(context.getFilesDir(), GAME_LIBRARY);
    }

    /**
     * The built library is tied to the app install it was made with; this
     * stamp file records that install's last update time.
     */
    private static File stampFile(Context context) {
        return new File(context.getFilesDir(), GAME_LIBRARY + ".stamp");
    }

    /**
     * Any failure from the package manager falls back to an empty string instead of throwing.
     */
    private static String installStamp(Context context) {
        try {
            return Long.toString(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).lastUpdateTime);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when both the library and the stamp exist and the stamp's trimmed text equals the
     * current install time. An unreadable stamp counts as out of date.
     */
    static boolean isGameCurrent(Context context) {
        File stamp = stampFile(context);
        if (!gameLibrary(context).exists() || !stamp.exists()) {
            return false;
        }
        try {
            return new String(Files.readAllBytes(stamp.toPath()),
                    StandardCharsets.UTF_8).trim().equals(installStamp(context));
        } catch (IOException e) {
            return false;
        }
    }

    String log() {
        return mLog.toString();
    }

    // --- toolchain download -------------------------------------------------

    private Properties toolchainInfo() throws IOException {
        // Supplies the version, url, size and sha256 keys that ensureToolchain reads.
        var props = new Properties();
        try (InputStream in = mContext.getAssets().open("toolchain.properties")) {
            props.load(in);
        }
        return props;
    }

    /** Whether the APK carries the toolchain as an asset. */
    private boolean hasBundledToolchain() {
        try {
            // Opening is only a probe; a missing asset surfaces as IOException, which maps to
            // false.
            InputStream in = mContext.getAssets().open("toolchain.zip");
            if (in != null) {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns at once when toolchain/VERSION already holds the expected version. Otherwise the old
     * tree is deleted and rebuilt, either from the bundled zip when url is null and the asset
     * exists, or from a download from url or the properties' url whose SHA-256 is checked. VERSION
     * is written last, so an interrupted unpack is redone on the next call.
     */
    void ensureToolchain(String url) throws IOException {
        Properties info = toolchainInfo();
        String version = info.getProperty("version");
        File stamp = new File(mToolchain, "VERSION");
        if (stamp.exists() && version.equals(readText(stamp).trim())) {
            return;
        }
        deleteTree(mToolchain);
        if (url == null && hasBundledToolchain()) {
            unzip(mContext.getAssets().open("toolchain.zip"), mToolchain,
                    "Unpacking the compiler");
            // Files written from a zip stream carry no executable bit, so the llvm binary is
            // marked runnable for its owner.
            new File(mToolchain, "bin/llvm").setExecutable(true, true);
            writeText(stamp, version);
            return;
        }
        String source = url != null ? url : info.getProperty("url");
        File archive = new File(mFiles, "toolchain.zip.part");
        // Expected size from the properties, 0 if absent; download uses it only for progress when
        // the server sends no length.
        long size = Long.parseLong(info.getProperty("size", "0"));
        download(source, archive, size);
        mListener.onProgress("Checking the compiler download", 0, 0);
        String digest = sha256(archive);
        // A missing sha256 property makes equalsIgnoreCase return false, so the archive is deleted
        // and rejected.
        if (!digest.equalsIgnoreCase(info.getProperty("sha256"))) {
            archive.delete();
            throw new IOException("the compiler download is damaged (checksum " + digest + ")");
        }
        unzip(new FileInputStream(archive), mToolchain, "Unpacking the compiler");
        archive.delete();
        new File(mToolchain, "bin/llvm").setExecutable(true, true);
        writeText(stamp, version);
    }

    /**
     * A non-200 response throws before the output file is opened. The body is streamed in 64 KiB
     * reads, with progress in whole MiB whenever more than 1 MiB has arrived since the last
     * report; for example, 3,200,000 bytes done reports 3.
     */
    private void download(String url, File output, long size) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("the compiler download failed (HTTP "
                    + conn.getResponseCode() + ")");
        }
        try {
            // Prefers the server's Content-Length and otherwise falls back to the expected size.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : size;
            long done = 0, reported = 0;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                    var out = new FileOutputStream(output)) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (done - reported > (1 << 20)) {
                        reported = done;
                        mListener.onProgress("Downloading the compiler", (int) (done >> 20),
                                (int) (total >> 20));
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    // --- the build ----------------------------------------------------------

    void build(ParcelFileDescriptor disc) throws IOException, InterruptedException {
        // Each step reads what the previous one wrote under files/build. That tree is wiped at the
        // start and again on success; on failure it is left as is until the next build. The first
        // failing step ends the build with an IOException.
        long started = System.nanoTime();
        deleteTree(mWork);
        File gameDir = new File(mWork, "game");
        if (!gameDir.mkdirs()) {
            throw new IOException("cannot make " + gameDir);
        }

        mListener.onProgress("Reading default.xex from the disc", 0, 0);
        // DiscReader reads through this stream's channel, so extraction has to finish inside this
        // try.
        try (var in = new FileInputStream(disc.getFileDescriptor())) {
            DiscReader reader = DiscReader.open(in.getChannel());
            // A disc with no recognised header and a disc without the file both end in the same
            // error.
            DiscReader.Entry xex = reader == null ? null : reader.find("default.xex");
            if (xex == null) {
                throw new IOException("default.xex is not on the disc image");
            }
            reader.extract(xex, new File(gameDir, "default.xex"));
        }

        mListener.onProgress("Unpacking the SDK", 0, 0);
        unzip(mContext.getAssets().open("kit.zip"), mKit, null);
        // The recompiler runs with mWork as its working dir and gets the manifest by relative
        // name, so the manifest and src tree are copied there next to game/.
        copy(new File(mKit, "kfp_manifest.toml"), new File(mWork, "kfp_manifest.toml"));
        copyTree(new File(mKit, "src"), new File(mWork, "src"));

        mListener.onProgress("Recompiling the game code", 0, 0);
        // Started directly from the native library dir, not through linker64.
        run(Arrays.asList(mNativeDir + "/librexglue_cli.so", "codegen", "kfp_manifest.toml"),
                mWork, true);
        // The extracted executable is deleted once code generation has used it.
        new File(gameDir, "default.xex").delete();

        // Sources to compile: emitted shards + ours.
        File generated = new File(mWork, "generated/default");
        List<String> sources = new ArrayList<>();
        String[] names = generated.list();
        if (names == null) {
            throw new IOException("the recompiler wrote no code");
        }
        // list() gives no fixed order, so sorting keeps the source, object and link order the same
        // from run to run.
        Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(".cpp")) {
                sources.add("generated/default/" + name);
            }
        }
        sources.add("src/main.cpp");
        sources.add("src/kfp_hooks.cpp");
        sources.add("src/kfp_menu.cpp");

        // Precompile the shared header once; the recompiled shards then
        // include it through -include-pch.
        File objDir = new File(mWork, "obj");
        objDir.mkdirs();
        // The total counts every source plus the header precompile.
        mListener.onProgress("Compiling", 0, sources.size() + 1);
        File pch = new File(objDir, "kfp_pch.h.pch");
        List<String> precompile = compileCommand();
        precompile.addAll(Arrays.asList("-x", "c++-header", "generated/default/kfp_pch.h",
                "-o", pch.getPath()));
        // Runs to completion before any shard is submitted, because those compiles read the .pch.
        run(precompile, mWork, false);

        // Compile shards in parallel; each just produces an object file.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors())));
        // Starts at 1 because the precompile above is already done. The pool above uses the core
        // count clamped to 1..8; for example, 6 cores give 6 threads and 12 give 8.
        AtomicInteger done = new AtomicInteger(1);
        List<Future<?>> futures = new ArrayList<>();
        List<String> objects = new ArrayList<>();
        for (String source : sources) {
            // objects is filled in source order here, not in completion order, so the link line
            // stays fixed.
            String object = new File(objDir, new File(source).getName() + ".o").getPath();
            objects.add(object);
            // Only files named kfp_recomp.* get the precompiled header. The other generated files
            // and the three src files compile without it.
            boolean usesPch = source.startsWith("generated/default/kfp_recomp.");
            futures.add(pool.submit(() -> {
                List<String> command = compileCommand();
                if (usesPch) {
                    command.addAll(Arrays.asList("-include-pch", pch.getPath()));
                }
                command.addAll(Arrays.asList("-c", source, "-o", object));
                run(command, mWork, false);
                // Reports can come from any pool thread and out of order.
                mListener.onProgress("Compiling", done.incrementAndGet(), sources.size() + 1);
                return null;
            }));
        }
        pool.shutdown();
        try {
            // Waits in submission order. The first failure found cancels the rest with shutdownNow
            // and rethrows the task's IOException, wrapping any other cause. An
            // InterruptedException from get also stops the pool, then propagates out of build.
            for (Future<?> f : futures) {
                f.get();
            }
        } catch (ExecutionException e) {
            pool.shutdownNow();
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            throw e;
        }

        mListener.onProgress("Linking", 0, 0);
        // Linked under a .part name and renamed only after the link succeeds, so gameLibrary never
        // names a half-written file.
        File output = new File(mFiles, GAME_LIBRARY + ".part");
        // The link line places crtbegin_so.o before all objects and libraries and crtend_so.o
        // after them.
        String crtDir = mToolchain + "/sysroot/usr/lib/aarch64-linux-android";
        // The tool name leads the arguments handed to runLlvm. max-page-size=16384 aligns segments
        // for 16 KiB pages.
        List<String> link = new ArrayList<>(Arrays.asList(
                "ld.lld", "-shared", "-z", "max-page-size=16384", "--build-id=sha1",
                "--gc-sections", "--no-undefined", "-soname", GAME_LIBRARY,
                "-o", output.getPath(), "--hash-style=gnu", "-z", "relro", "-z", "now",
                crtDir + "/crtbegin_so.o"));
        link.addAll(objects);
        link.addAll(Arrays.asList(
                mKit + "/lib/librexxenos.a", mKit + "/lib/libxxhash.a",
                "-L" + mNativeDir, "-lrexxam", "-lrexxbdm", "-lrexapp",
                "-lrexkernel", "-lrexppc", "-lrexbase", "-lc++_shared",
                mToolchain + "/lib/clang/21/lib/linux/libclang_rt.builtins-aarch64-android.a",
                "/apex/com.android.runtime/lib64/bionic/libm.so",
                "/apex/com.android.runtime/lib64/bionic/libdl.so",
                "/apex/com.android.runtime/lib64/bionic/libc.so",
                crtDir + "/crtend_so.o"));
        runLlvm(link, mWork);

        // The stamp is written only after this rename succeeds, so isGameCurrent pairs it only
        // with a library that linked.
        if (!output.renameTo(gameLibrary(mContext))) {
            throw new IOException("cannot move the game library into place");
        }
        Files.write(stampFile(mContext).toPath(),
                installStamp(mContext).getBytes(StandardCharsets.UTF_8));
        deleteTree(mWork);
        // Integer division truncates; for example, 95.7 s reports as 95.
        long seconds = (System.nanoTime() - started) / 1_000_000_000L;
        mLog.append("built in ").append(seconds).append(" s\n");
        mListener.onProgress("Built in " + seconds + " s", 1, 1);
    }

    /**
     * Returns a new mutable list on each call, so callers can append their own flags and the
     * parallel tasks never share one.
     */
    private List<String> compileCommand() {
        return new ArrayList<>(Arrays.asList(
                "clang++", "--target=aarch64-none-linux-android" + API,
                "--sysroot=" + mToolchain + "/sysroot",
                "-resource-dir=" + mToolchain + "/lib/clang/21",
                "-DIMGUI_USER_CONFIG=\"rex/ui/imgui_config.h\"",
                "-DREX_PHYSICAL_OFFSET_IN_CODE=0", "-DANDROID", "-DNDEBUG",
                "-I" + mWork, "-I" + mWork + "/src", "-I" + mWork + "/generated/default",
                "-I" + mKit + "/include/sdk", "-I" + mKit + "/include/gen",
                "-I" + mKit + "/include/imgui", "-I" + mKit + "/include/simde",
                "-I" + mKit + "/include/simde/simde", "-std=gnu++23", "-fPIC",
                "-O2", "-march=armv8.2-a", "-ffunction-sections", "-fdata-sections",
                "-funwind-tables", "-fstack-protector-strong", "-g0", "-w"));
    }

    /**
     * Starts the llvm binary as an argument of /system/bin/linker64 rather than executing the file
     * itself.
     */
    private void runLlvm(List<String> args, File dir) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("/system/bin/linker64");
        command.add(mToolchain + "/bin/llvm");
        command.addAll(args);
        exec(command, dir);
    }

    // With direct set the command runs as given; otherwise it runs through the
    // toolchain's llvm binary, started via linker64.
    private void run(List<String> args, File dir, boolean direct)
            throws IOException {
        try {
            if (direct) {
                exec(args, dir);
            } else {
                runLlvm(args, dir);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // code further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("the build was stopped");
        }
    }

    /**
     * Merges stderr into stdout and drains it fully before waitFor, so the child cannot stall on a
     * full pipe. The log gets the first four command words plus up to 64 KiB of output. A non-zero
     * exit throws with the last 1500 characters of that output.
     */
    private void exec(List<String> command, File dir) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Lets the tools find the shared libraries shipped in the app's native library dir.
        builder.environment().put("LD_LIBRARY_PATH", mNativeDir);
        // Sends the tools' temporary files to the app's cache dir.
        builder.environment().put("TMPDIR", mContext.getCacheDir().getPath());
        Process child = builder.start();
        StringBuilder out = new StringBuilder();
        try (var reader = new BufferedReader(new InputStreamReader(child.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines past the 64 KiB cap are still read, then discarded.
                if (out.length() < (1 << 16)) {
                    out.append(line).append('\n');
                }
            }
        }
        int status = child.waitFor();
        synchronized (mLog) {
            if (mLog.length() < (1 << 18)) {
                mLog.append("$ ")
                        .append(String.join(" ", command.subList(0, Math.min(command.size(), 4))))
                        .append(" ...\n").append(out);
            }
        }
        if (status != 0) {
            throw new IOException("step failed (exit " + status + "):\n" + tail(out.toString(), 1500));
        }
    }

    // --- helpers ------------------------------------------------------------

    private void unzip(InputStream in, File dir, String progress) throws IOException {
        // Each entry must resolve under the canonical target dir plus a separator, so a sibling
        // such as toolchain2 fails the prefix test. A null progress keeps it silent; otherwise a
        // report goes out every 200 files with total 0.
        dir.mkdirs();
        String root = dir.getCanonicalPath() + File.separator;
        try (var zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            int count = 0;
            byte[] buffer = new byte[1 << 16];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {   // zip-slip guard
                    throw new IOException("bad path in archive: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent dirs are made here because file entries may arrive without their
                // directory entries.
                target.getParentFile().mkdirs();
                try (var out = new FileOutputStream(target)) {
                    for (int read; (read = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
                if (progress != null && ++count % 200 == 0) {
                    mListener.onProgress(progress, count, 0);
                }
            }
        }
    }

    /**
     * Produces lowercase hex, two digits per byte, which is 64 characters for SHA-256.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1 << 16];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Depth-first, so children are removed before their directory, which delete refuses while it
     * is non-empty. Failures are ignored, and a missing path does nothing.
     */
    static void deleteTree(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        file.delete();
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
                var out = new FileOutputStream(target)) {
            byte[] buffer = new byte[1 << 16];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Recursive. A source that is not a readable directory yields an empty target dir.
     */
    private static void copyTree(File source, File target) throws IOException {
        target.mkdirs();
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                copyTree(child, new File(target, child.getName()));
            } else {
                copy(child, new File(target, child.getName()));
            }
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        try (var out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * For example, a 2000-character text with limit 1500 returns "..." followed by its last 1500
     * characters.
     */
    static String tail(String text, int limit) {
        return text.length() <= limit ? text : "..." + text.substring(text.length() - limit);
    }

    /** Whether this app was built debuggable. */
    static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
