// Stand-in for the maker's metrics client (c.d.a, not served): a monitor with its tags.
package c.d.a;

public final class j_2 {
    private final String tags;

    j_2(String tags) {
        this.tags = tags;
    }

    /** A metric group with this monitor's tags plus these ("k=v,k=v"). */
    public g_2 a(String query) {
        return new g_2(tags + "," + query);
    }
}
