/*
 * Keeps, per tag, the time of the last recorded heart beat in private shared preferences and
 * decides whether a new one is due. A single instance is created lazily, and its methods are
 * synchronized so the read and write in recordHeartBeat are not interleaved by another caller.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

class HeartBeatStorage {
  private static HeartBeatStorage instance;
  private final SharedPreferences preferences;

  private HeartBeatStorage(Context applicationContext) {
    preferences =
        applicationContext.getSharedPreferences(/* name= */ "FirebaseAppHeartBeat", Context.MODE_PRIVATE);
  }

  /**
   * Only the first call's context is used; later arguments are ignored.
   */
  static synchronized HeartBeatStorage getInstance(Context applicationContext) {
    if (instance == null) {
      instance = new HeartBeatStorage(applicationContext);
    }
    return instance;
  }

  synchronized boolean isGlobalHeartBeat(long millis) {
    return recordHeartBeat("fire-global", millis);
  }

  synchronized boolean recordHeartBeat(String heartBeatTag, long millis) {
    if (!preferences.contains(heartBeatTag)) {
      preferences.edit().putLong(heartBeatTag, millis).apply();
      return true;
    } else if (millis - preferences.getLong(heartBeatTag, -1) >= 86400000L) { // 24 hours
      preferences.edit().putLong(heartBeatTag, millis).apply();
      return true;
    }
    return false;
  }
}
