// Stand-in for org.vosk.android.StorageService of com.alphacephei:vosk-android, which no Maven
// registry serves. Only the member the app calls: unpack() copies a model folder from the app's
// assets to its files storage (skipped when the stored copy has the same "uuid" file) and loads it
// as an org.vosk.Model (from the served com.alphacephei:vosk jar), off the main thread; the
// callbacks run on the main thread.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                String path = sync(context, sourcePath, targetPath);
                Model model = new Model(path);
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException e) {
                main.post(() -> errorCallback.onComplete(e));
            } catch (Throwable t) {
                IOException e = new IOException("Failed to load model " + sourcePath, t);
                main.post(() -> errorCallback.onComplete(e));
            }
        });
    }

    /** Copies assets/sourcePath to files/targetPath unless the same uuid is there; returns the folder. */
    public static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        AssetManager assets = context.getAssets();
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File target = new File(base, targetPath);
        String sourceUuid = readAsset(assets, sourcePath + "/uuid");
        File uuidFile = new File(target, "uuid");
        if (uuidFile.exists()
                && new String(Files.readAllBytes(uuidFile.toPath()), StandardCharsets.UTF_8).equals(sourceUuid)) {
            return target.getAbsolutePath();
        }
        deleteRecursively(target);
        copyAssets(assets, sourcePath, target);
        return target.getAbsolutePath();
    }

    private static String readAsset(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void copyAssets(AssetManager assets, String assetPath, File target) throws IOException {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
        for (String child : children) {
            copyAssets(assets, assetPath + "/" + child, new File(target, child));
        }
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }
}
