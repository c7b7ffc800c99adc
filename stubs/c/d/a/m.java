// Stand-in for the maker's metrics client (c.d.a, not served): counters and values are kept in
// memory and written to the log on flush, with the endpoint set in "tpmonitoring.endpoint".
package c.d.a;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class m {
    private static final String TAG = "tpmonitoring";
    private static final Map<String, Long> counters = new LinkedHashMap<>();
    private static final Map<String, Double> values = new LinkedHashMap<>();
    private static String clientTags = "";
    private static long flushTime;

    private m() {
    }

    /** Sets the service, instance and host that every metric is tagged with. */
    public static synchronized void a(String service, String instance, String host) {
        clientTags = "service=" + service + ",instance=" + instance + ",host=" + host;
    }

    /** A monitor whose metrics carry these tags ("k=v,k=v"). */
    public static synchronized j_2 a(String tags) {
        return new j_2(clientTags + "," + tags);
    }

    public static void c(String message) {
        Log.i(TAG, message);
    }

    /** Stamps the pending metrics with this time in seconds. */
    public static synchronized void a(long timeSeconds) {
        flushTime = timeSeconds;
    }

    /** Logs the pending metrics and forgets them. */
    public static synchronized void b() {
        String endpoint = System.getProperty("tpmonitoring.endpoint", "");
        for (Map.Entry<String, Long> counter : counters.entrySet())
            Log.i(TAG, endpoint + " " + flushTime + " count " + counter.getKey() + "=" + counter.getValue());
        for (Map.Entry<String, Double> value : values.entrySet())
            Log.i(TAG, endpoint + " " + flushTime + " value " + value.getKey() + "=" + value.getValue());
        counters.clear();
        values.clear();
    }

    static synchronized void count(String key, int value) {
        Long sum = counters.get(key);
        counters.put(key, (sum == null ? 0L : sum) + value);
    }

    static synchronized void value(String key, double value) {
        values.put(key, value);
    }
}
