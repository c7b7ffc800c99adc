// Stand-in for the maker's metrics client (c.d.a, not served): how a value is aggregated.
package c.d.a;

public enum q {
    NONE
}
