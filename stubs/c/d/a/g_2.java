// Stand-in for the maker's metrics client (c.d.a, not served): records into m's memory under its tags.
package c.d.a;

public final class g_2 {
    private final String tags;

    g_2(String tags) {
        this.tags = tags;
    }

    /** Adds to a counter. */
    public void a(String action, int value) {
        m.count(tags + " " + action, value);
    }

    /** Records a value; with q.NONE the last value is kept. */
    public void a(String action, double value, q aggregation) {
        m.value(tags + " " + action, value);
    }
}
