// Stand-in for Minecraft's NbtCompound (class_2487): named values and nested compounds. It is
// Serializable so that the save folder can hold it.
package net.minecraft;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements Serializable {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private <T> T get(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        // Only a value of the exact class asked for is returned, so a stored int read through
        // method_10537 gives 0 here, where Minecraft's compound converts any stored number.
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    /** Deep copy. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, value instanceof class_2487 nested ? nested.method_10553() : value));
        return copy;
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    /** An absent compound reads as a new empty one. */
    public class_2487 method_10562(String key) {
        return get(key, class_2487.class, new class_2487());
    }

    public Set<String> method_10541() {
        return values.keySet();
    }

    public int method_10550(String key) {
        return get(key, Integer.class, 0);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public long method_10537(String key) {
        return get(key, Long.class, 0L);
    }

    public void method_10544(String key, long value) {
        values.put(key, value);
    }

    public String method_10558(String key) {
        return get(key, String.class, "");
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10566(String key, class_2487 value) {
        values.put(key, value);
    }

    /**
     * The UUID object itself is stored and checked here, where Minecraft's compound stores a UUID
     * as an array of four ints.
     */
    public boolean method_25928(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID method_25926(String key) {
        return get(key, UUID.class, null);
    }

    public void putUuid(String key, UUID value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return get(key, Double.class, 0.0);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
