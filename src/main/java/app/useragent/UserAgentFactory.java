/*
 * Singleton factory that the component container calls to build the user agent provider, passing
 * it the container's set of LibraryVersion values and the shared HeartBeatInfoStore.
 */
package app.useragent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class UserAgentFactory implements ComponentFactory {
  private static final UserAgentFactory instance = new UserAgentFactory();

  @Override
  public Object create(ComponentContainer container) {
    return new UserAgentPublisher(
        container.setOf(LibraryVersion.class), HeartBeatInfoStore.getInstance()
        );
  }

  private UserAgentFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }
}
