/*
 * Immutable holder of one demo account's id, name, kind and opening amount, all set once in the
 * constructor.
 */
package unnamed;

public final class DemoAccountSeed {
    public final String id;
    public final String name;
    public final String kind;
    public final long opening;

    public DemoAccountSeed(String id, String name, String kind, long opening) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.opening = opening;
    }
}
