/*
 * A Robolectric harness that replays a semicolon-separated script against a real
 * AudioCacheService. Robolectric only records startService calls, so settle() creates each named
 * service once, keeps it in services and calls its onStartCommand itself. The same loop idles the
 * main looper, so broadcasts and AsyncTask results get delivered. After each command, settle()
 * runs and one state line is printed for every URI named so far, read through the bound service.
 */
package com.torvevio.chebnasro2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the audio cache service: starts and binds AudioCacheService, hands each
 * intent passed to startService to the one instance of the service it names, and runs the commands
 * of -Dcommands="...", printing what the service broadcasts and the state of each URI named.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    static final String ACTION = "com.torvevio.chebnasro2019.AudioCache.action.";
    static final String BROADCAST = "com.torvevio.chebnasro2019.AudioCache.broadcast.";
    static final String EXTRA = "com.torvevio.chebnasro2019.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a class name to the single instance created for it; every later start of that class
     * reuses that instance.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    /** Every AudioCache.broadcast.* received, in order. */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Insertion-ordered, so the state lines come out in the order the URIs were first named.
     */
    private final Set<String> uris = new LinkedHashSet<String>();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network in place when the test begins, kept so that online(true) can restore it.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Counts starts across all services, so each onStartCommand gets a distinct id.
     */
    private int startId;

    /** Starts AudioCacheService with the START action, listens to its broadcasts and binds to it. */
    AudioCacheService start()
    {
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these service broadcasts, not those of the downloader, loader or
        // saver.
        for(String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED", "CANCELLED", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + name);
        // Needed because the broadcasts here carry the DEFAULT category, and a filter must list
        // every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
                StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
                // Extras are sorted by key so the printed line comes out in the same order every
                // run. The EXTRA prefix is cut off, so every extra key is expected to start with
                // it.
                for(String key : new TreeSet<String>(intent.getExtras().keySet()))
                    line.append(' ').append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        }, filter);
        // settle() must run before the lookup below, because the instance exists only once
        // settle() has handed it the START intent.
        app.startService(intent("START"));
        settle();
        // onBind is called directly on the stored instance, and the cast holds because the
        // service's binder is an AudioCacheBinder.
        return ((AudioCacheBinder) services.get(AudioCacheService.class.getName()).onBind(intent("BIND"))).getService();
    }

    Intent intent(String action)
    {
        return new Intent(ACTION + action).setClass(app, AudioCacheService.class);
    }

    /**
     * Delivers broadcasts, background results and started services until nothing new has come for
     * about a second.
     */
    void settle()
    {
        // The loop ends after one second with no work, and any work restarts the clock. Example:
        // work at 0 ms and again at 300 ms ends the loop near 1300 ms.
        long quietSince = System.currentTimeMillis();
        while(System.currentTimeMillis() - quietSince < 1000)
        {
            // Checked before idling, so messages that were already queued count as work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Each started service delivered sets busy, since its command can post new messages or
            // starts that the next round must handle.
            for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
            {
                String name = intent.getComponent().getClassName();
                if(!services.containsKey(name))
                {
                    try
                    {
                        // Created once per class with create(), so its onCreate runs before its
                        // first onStartCommand.
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                    } catch(ClassNotFoundException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
                services.get(name).onStartCommand(intent, 0, ++startId);
            }
            if(busy)
                quietSince = System.currentTimeMillis();
            else
            {
                try
                {
                    // The pause gives background threads, such as the downloader's, time to post
                    // their results before the next check.
                    Thread.sleep(20);
                } catch(InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Sets the device's network on or off. */
    void online(boolean on)
    {
        // null means there is no active network, which ConnectivityChecker reports as not
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    void run(AudioCacheService service, String command)
    {
        // The first word is the command, the second its argument, and later words such as
        // overwrite or autoplay act as flags.
        String[] words = command.trim().split("\\s+");
        String arg = words.length > 1 ? words[1] : null;
        if(words[0].equals("DOWNLOAD") || words[0].equals("DELETE") || words[0].equals("CANCEL"))
            uris.add(arg);
        List<String> flags = Arrays.asList(words);
        switch(words[0])
        {
            case "DOWNLOAD":
                app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", arg)
                        .putExtra(EXTRA + "OVERWRITE", flags.contains("overwrite"))
                        .putExtra(EXTRA + "AUTOPLAY", flags.contains("autoplay")));
                break;
            case "DELETE":
                app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", arg));
                break;
            case "SAVE_CACHE":
            case "LOAD_CACHE":
                Intent intent = intent(words[0]);
                // Without an argument, the intent carries no FILENAME extra.
                if(arg != null)
                    intent.putExtra(EXTRA + "FILENAME", arg);
                app.startService(intent);
                break;
            case "SWITCH":
                // SWITCH and CANCEL call the bound service directly instead of sending an intent.
                service.switchFile(arg);
                break;
            case "CANCEL":
                service.cancelDownload(arg);
                break;
            case "OFFLINE":
            case "ONLINE":
                online(words[0].equals("ONLINE"));
                break;
            case "STOP":
                // onDestroy is called on the instance directly. The instance stays in services, so
                // later commands reach the same object.
                service.onDestroy();
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
        // Each command waits for settle(), so the state printed below includes the effects of the
        // broadcasts it caused.
        settle();
        for(String uri : uris)
        {
            // When no regular file exists at the path, for example before a download or after a
            // delete, the line prints "no file".
            File file = new File(service.getPath(uri));
            System.out.println("  " + uri + ": " + service.getStatus(uri) + ", path " + service.getPath(uri)
                    + ", flagged " + service.isCached(uri) + ", " + (file.isFile() ? file.length() + " bytes" : "no file"));
        }
    }

    @Test
    public void example()
    {
        AudioCacheService service = start();
        // Without -Dcommands, only start runs, printing just the broadcasts that start causes.
        String commands = System.getProperty("commands", "");
        for(String command : commands.split(";"))
        {
            // Blank pieces, such as the one after a trailing semicolon, are skipped.
            if(command.trim().length() > 0)
            {
                System.out.println("> " + command.trim());
                run(service, command);
            }
        }
    }
}
