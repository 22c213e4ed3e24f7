/*
 * Static pass-through helpers, each wrapping a single platform or java.nio call, so callers such
 * as the clone service and the main activity can invoke them with plain arguments.
 */
package app.io;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dorbenia.webcloner.CloneService;
import com.dorbenia.webcloner.MainActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;

public abstract class AndroidCompat {

    public static void doNothing() {
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps the receiver from accepting broadcasts sent by other apps.
     */
    public static void registerServiceReceiver(CloneService service, BroadcastReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerActivityReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The channel id is fixed, so every call describes the same channel and only the visible name
     * varies; low importance posts without sound.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel("clone_channel", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void createSymlink(Path link, Path target, FileAttribute<?>[] attrs) throws IOException {
        Files.createSymbolicLink(link, target, attrs);
    }

    public static Path joinPaths(String[] parts) {
        return Paths.get("", parts);
    }

    /**
     * With an empty options array, Files.write creates the file, or truncates an existing one,
     * before writing.
     */
    public static void writeBytes(Path path, byte[] data, OpenOption[] opts) throws IOException {
        Files.write(path, data, opts);
    }
}
