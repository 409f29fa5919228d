// Stand-in for Minecraft's PersistentStateManager (class_26): one per world, each state kept in
// <world folder>/data/<id>.dat.
package net.minecraft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
    private final Path directory;
    private final Map<String, class_18> loaded = new HashMap<>();

    public class_26(Path directory) {
        this.directory = directory;
    }

    /** The loaded state, else the one read from disk, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> reader, Supplier<T> supplier, String id) {
        return (T) loaded.computeIfAbsent(id, key -> {
            Path file = directory.resolve(key + ".dat");
            if (!Files.exists(file)) {
                return supplier.get();
            }
            // A Java-serialized compound is read here, and a bad file throws, where Minecraft
            // reads compressed NBT, logs the error and falls back to a new state.
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                return reader.apply((class_2487) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        });
    }

    /** Writes the dirty states. */
    public void method_125() {
        loaded.forEach((id, state) -> {
            if (!state.isDirty()) {
                return;
            }
            try {
                Files.createDirectories(directory);
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(directory.resolve(id + ".dat")))) {
                    out.writeObject(state.method_75(new class_2487()));
                }
            } catch (IOException e) {
                // A failed write throws here, while Minecraft's save logs the error and goes on.
                throw new UncheckedIOException(e);
            }
            state.setDirty(false);
        });
    }
}
