/*
 * Builds a comma-separated list of DNS resolvers in host:port form. Resolvers come first from the
 * active network's link properties and then from the net.dns1 to net.dns4 system properties. Each
 * source sits in its own try block, so if one fails the other is still read. The add helper
 * normalizes each address and drops duplicates while keeping insertion order. Two public resolvers
 * follow at most two discovered ones.
 */
package org.tordanex.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.LinkedHashSet;

final class NetworkDns {
    /**
     * Rejects anything not made only of hex digits, colons and dots before parsing. Addresses with
     * a percent-sign scope are dropped, and IPv6 is bracketed, so "2001:db8::1" becomes
     * "[2001:db8::1]:53".
     */
    private static void add(LinkedHashSet<String> output, String raw) {
        if (raw == null || raw.length() == 0 || !raw.matches("[0-9a-fA-F:.]+")) return;
        try {
            String normalized = InetAddress.getByName(raw).getHostAddress();
            if (normalized.indexOf('%') >= 0) return;
            output.add(normalized.indexOf(':') >= 0 ? "[" + normalized + "]:53" : normalized + ":53");
        } catch (Exception ignored) {}
    }

    static String servers(Context context) {
        LinkedHashSet<String> all = new LinkedHashSet<String>();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // On API 23 and later the active Network is queried through Modern; older releases
            // call getActiveLinkProperties by reflection.
            Object links = Build.VERSION.SDK_INT >= 23 ? Modern.links(manager) :
                    manager.getClass().getMethod("getActiveLinkProperties").invoke(manager);
            if (links != null) {
                Object value = links.getClass().getMethod("getDnsServers").invoke(links);
                if (value instanceof Iterable) {
                    for (Object item : (Iterable<?>) value) {
                        if (item instanceof InetAddress) add(all, ((InetAddress) item).getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            for (int i = 1; i <= 4; i++) add(all, (String) get.invoke(null, "net.dns" + i));
        } catch (Exception ignored) {}
        LinkedHashSet<String> selected = new LinkedHashSet<String>();
        // Keeps the first two discovered resolvers in order; a third or fourth is discarded.
        for (String value : all) if (selected.size() < 2) selected.add(value);
        // Cloudflare and Google are tried only after the network resolvers.
        add(selected, "1.1.1.1");
        add(selected, "8.8.8.8");
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (String value : selected) {
            if (count++ >= 6) break;
            if (result.length() > 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Holds the API 23 calls in a class reached only when SDK_INT is 23 or higher.
     */
    private static final class Modern {
        static Object links(ConnectivityManager manager) {
            return manager.getLinkProperties(manager.getActiveNetwork());
        }
    }

    private NetworkDns() {}
}
