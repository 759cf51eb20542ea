package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Records heart beats per tag and globally, and reports which of them were due.
 */
public class HeartBeatController implements HeartBeatInfo {

  private HeartBeatStorage storage;

  HeartBeatController(Context context) {
    this.storage = HeartBeatStorage.getInstance(context);
  }

  /**
   * Builds the component that provides {@link HeartBeatInfo}.
   */
  public static Component<HeartBeatInfo> getComponent() {
    return Component
        .builder(HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .factory(HeartBeatFactory.getInstance())
        .build();
  }

  /**
   * Records a heart beat for the given tag and a global one, each only if the last one of its kind
   * is at least 24 hours old.
   *
   * @param tag a string value that identifies the caller.
   * @return one of the defined heart beat codes in {@link HeartBeatResult}.
   */
  @Override
  public HeartBeatResult checkHeartBeat(String tag) {
    long now = System.currentTimeMillis();
    boolean sdkConditionMet = storage.recordHeartBeat(tag, now);
    boolean globalConditionMet = storage.isGlobalHeartBeat(now);
    if (sdkConditionMet && globalConditionMet) {
      return HeartBeatResult.COMBINED;
    } else if (globalConditionMet) {
      return HeartBeatResult.GLOBAL;
    } else if (sdkConditionMet) {
      return HeartBeatResult.SDK;
    } else {
      return HeartBeatResult.NONE;
    }
  }
}
