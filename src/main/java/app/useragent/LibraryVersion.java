package app.useragent;

/**
 * A library's name and version, registered by whoever hosts the component.
 */
public class LibraryVersion {
  private final String name;
  private final String version;

  public LibraryVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
