package app.useragent;

/**
 * Provides the user agent built from the registered library versions.
 */
public interface UserAgentProvider {
  String getUserAgent();
}
