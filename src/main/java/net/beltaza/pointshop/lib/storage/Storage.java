package net.beltaza.pointshop.lib.storage;

import java.util.Map;

/**
 * Records by namespace and key, each a map of text fields. Called from the
 * save thread and the main thread.
 */
public interface Storage {

    /** Every record of the namespace: key to fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Changes the record in memory; {@link #flush} writes it. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Writes the changed namespaces. */
    void flush();

    /** Flushes, then lets go. */
    void close();
}
