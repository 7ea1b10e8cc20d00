package events;

/**
 * Adding, removing or reordering constants changes their ordinal() values.
 */
public enum AppEvent {

  /**
   * Indicates that the user has opted in.
   */
  USER_OPTED_IN,

  /**
   * Indicates that the user has opted out.
   */
  USER_OPTED_OUT,

  /**
   * Triggered when the core features have started.
   */
  CORE_FEATURES_STARTED,

  /**
   * Indicates that the device has been activated.
   */
  DEVICE_ACTIVATED,

  /**
   * The onCreate callback.
   */
  ON_CREATE,

  /**
   * Indicates that a menu item has been selected.
   */
  ON_MENU_ITEM_SELECTED,

  /**
   * The onResume callback.
   */
  ON_RESUME,

  /**
   * Indicates that the core features need to be restarted.
   */
  CORE_FEATURE_RESTART_REQUIRED
}
