// Stand-in for the Designspace core's list property: a read view of a property whose value is a List.
package at.jku.isse.designspace.sdk.core.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListProperty<T> implements Iterable<T> {

    public List<T> value;

    ListProperty(List<T> value) {
        this.value = value;
    }

    public List<T> get() {
        return value;
    }

    public int size() {
        return value.size();
    }

    @Override
    public Iterator<T> iterator() {
        return value == null ? Collections.emptyIterator() : value.iterator();
    }
}
