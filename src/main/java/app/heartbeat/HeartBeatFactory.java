/*
 * Singleton factory that the component container calls to build the heart beat provider: create
 * takes the Context dependency from the container and wraps it in a new HeartBeatController.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartBeatFactory implements ComponentFactory {
  private static final HeartBeatFactory instance = new HeartBeatFactory();

  @Override
  public Object create(ComponentContainer container) {
    return new HeartBeatController(container.get(Context.class));
  }

  private HeartBeatFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }
}
