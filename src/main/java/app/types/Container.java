/*
 * Interface exposing a list of entries, an enabled flag and a Value.
 */
package app.types;

import java.util.List;

public interface Container {
    List getEntries();

    boolean isEnabled();

    Value getValue();
}
