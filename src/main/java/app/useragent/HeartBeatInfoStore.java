/*
 * Lazily created process-wide holder of a set of library versions, reached through double-checked
 * locking on a volatile field. getLibraryVersions returns a read-only view of the live set, taken
 * while holding the set's own lock.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HeartBeatInfoStore {
  private static volatile HeartBeatInfoStore instance;

  private final Set<LibraryVersion> libraryVersions = new HashSet<>();

  HeartBeatInfoStore() {}

  public static HeartBeatInfoStore getInstance() {
    HeartBeatInfoStore result = instance;
    if (result == null) {
      synchronized (HeartBeatInfoStore.class) {
        result = instance;
        if (result == null) {
          instance = result = new HeartBeatInfoStore();
        }
      }
    }
    return result;
  }

  Set<LibraryVersion> getLibraryVersions() {
    synchronized (libraryVersions) {
      return Collections.unmodifiableSet(libraryVersions);
    }
  }
}
