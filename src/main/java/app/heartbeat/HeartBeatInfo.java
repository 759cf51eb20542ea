package app.heartbeat;

/**
 * Reports which heart beats were recorded for a tag.
 */
public interface HeartBeatInfo {

  /**
   * Returns the heart beat code for a particular tag.
   */
  HeartBeatResult checkHeartBeat(String tag);

  /** Represents potential results of a heart beat check. */
  enum HeartBeatResult {

    /** No heart beat was recorded. */
    NONE(0),

    /** A heart beat was recorded for the given tag only. */
    SDK(1),

    /** Only the global heart beat was recorded. */
    GLOBAL(2),

    /** Both the tag's and the global heart beat were recorded. */
    COMBINED(3);

    private final int code;

    private HeartBeatResult(int code) {
      this.code = code;
    }

    /** Returns the numeric code of this result. */
    public int getCode() {
      return code;
    }
  }
}
