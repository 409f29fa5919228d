// Stand-in for Minecraft's EntityType (class_1299): creates its entities, and finds a type by the
// "id" of a saved entity.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> BY_ID = new HashMap<>();

    private final class_2960 id;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(class_2960 id, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.factory = factory;
        BY_ID.put(id.toString(), this);
    }

    public T method_5883(class_1937 world) {
        return factory.apply(this, world);
    }

    public static class_2960 method_5890(class_1299<?> type) {
        return type.id;
    }

    /** An unknown "id" gives an empty Optional. */
    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        return Optional.ofNullable(BY_ID.get(nbt.method_10558("id"))).map(type -> {
            class_1297 entity = type.method_5883(world);
            entity.readNbt(nbt);
            return entity;
        });
    }
}
