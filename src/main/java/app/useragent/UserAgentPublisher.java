/*
 * Produces the user agent string. The versions received from the container are formatted once, at
 * construction. Each getUserAgent call then appends whatever versions the shared
 * HeartBeatInfoStore holds at that moment.
 */
package app.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds the user agent string from the registered library versions.
 */
public class UserAgentPublisher implements UserAgentProvider {

  private final String userAgent;
  private final HeartBeatInfoStore infoStore;

  UserAgentPublisher(
      Set<LibraryVersion> libraryVersions, HeartBeatInfoStore infoStore) {
    this.userAgent = formatInfos(libraryVersions);
    this.infoStore = infoStore;
  }

  public static Component<UserAgentProvider> getComponent() {
    return Component.builder(UserAgentProvider.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(UserAgentFactory.getInstance())
        .build();
  }

  /**
   * Joins entries as name/version, separated by single spaces with none trailing: {a/1, b/2} gives
   * "a/1 b/2" and an empty set gives "". Order follows the set's iterator.
   */
  private static String formatInfos(Set<LibraryVersion> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraryVersions.iterator();

    while (iterator.hasNext()) {
      LibraryVersion libraryVersion = iterator.next();

      builder.append(libraryVersion.getName());
      builder.append('/');
      builder.append(libraryVersion.getVersion());

      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> registeredVersions = infoStore.getLibraryVersions();
    // With nothing in the store, the cached string is returned as is, so no separating space is
    // added.
    if (registeredVersions.isEmpty()) {
      return this.userAgent;
    }
    return this.userAgent + ' ' + formatInfos(registeredVersions);
  }
}
