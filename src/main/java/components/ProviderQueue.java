/*
 * Providers pile up in insertion order until the first get(), which builds instances from them and
 * clears the pending set; every later get returns that same set, all under the object's lock.
 */
package components;

import inject.ListenableValue;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

// A set of values whose providers are queued until the first get(), which makes them all.
public class ProviderQueue {
    public Set<Object> instances;
    public final Set<ListenableValue> pendingProviders = new LinkedHashSet<>();

    public synchronized Set<Object> get() {
        if (instances == null) {
            instances = new HashSet<>();
            // Equal values from different providers collapse into one entry, since instances is a
            // HashSet.
            for (ListenableValue provider : pendingProviders) instances.add(provider.get());
            pendingProviders.clear();
        }
        return instances;
    }
}
