/*
 * Drives the service from the comma-separated steps property, one step at a time. After each step
 * the host is settled, so every broadcast the step causes is printed before the next step begins,
 * and the list is then cleared. URLs from DOWNLOAD and DELETE steps are kept in first-seen order,
 * without duplicates, for the closing report.
 */
package com.lordezo.kursi;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The README's run, not a test: mvn -q test -Dtest=ServiceRun -Dsteps=ACTION:value,... Starts and
 * binds AudioCacheService under Robolectric, runs each step (DOWNLOAD:url, DELETE:url,
 * SAVE_CACHE:name, LOAD_CACHE:name as the service's action intents, SWITCH:name through the
 * binder), prints every AudioCache broadcast that follows, then what the service says of each URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRun {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        // onBind is called on the host's own instance, so the binder's service is the same one
        // that receives the started intents.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) host.service.onBind(host.intent("START"))).getService();
        Set<String> urls = new LinkedHashSet<>();

        for (String step : System.getProperty("steps").split(",")) {
            // Splits at the first colon, so a URL keeps its own colons; a step with no colon makes
            // indexOf return -1, and substring then throws.
            String action = step.substring(0, step.indexOf(':'));
            String value = step.substring(step.indexOf(':') + 1);
            System.out.println("> " + step);

            if ("SWITCH".equals(action)) {
                service.switchToCache(value, false);
            } else if ("DOWNLOAD".equals(action) || "DELETE".equals(action)) {
                urls.add(value);
                host.app.startService(host.intent(action).putExtra(ServiceHost.EXTRA + "FROM_URI", value));
            } else {
                host.app.startService(host.intent(action).putExtra(ServiceHost.EXTRA + "FILENAME", value));
            }

            host.settle();

            for (Intent broadcast : host.broadcasts) {
                StringBuilder line = new StringBuilder(broadcast.getAction().substring(ServiceHost.BROADCAST.length()));
                Bundle extras = broadcast.getExtras();

                // Keys are sorted so each line comes out in a fixed order; each key loses the
                // EXTRA prefix by length, which assumes every extra carries that prefix.
                for (String key : new TreeSet<>(extras.keySet())) {
                    line.append(' ').append(key.substring(ServiceHost.EXTRA.length())).append('=').append(extras.get(key));
                }

                System.out.println(line);
            }

            host.broadcasts.clear();
        }

        for (String url : urls) {
            System.out.println(url + ": status=" + service.getItem(url).getStatus()
                    + " downloaded=" + service.isItemDownloaded(url) + " path=" + service.getItemPath(url));
        }

        host.close();
    }
}
