// Stand-in for the Designspace core's element id: a long value, compared by value.
package at.jku.isse.designspace.sdk.core.model;

public final class Id {

    private final long value;

    public Id(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && ((Id) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
