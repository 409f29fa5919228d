// Stand-in for Minecraft's Registry (class_2378): values by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new HashMap<>();

    public <V extends T> V register(class_2960 id, V value) {
        // A duplicate id silently replaces the earlier value here, while Minecraft's registry
        // rejects a key that is already registered.
        entries.put(id, value);
        return value;
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(entries.get(id));
    }
}
