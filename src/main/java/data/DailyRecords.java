package data;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.time.Instant;
import java.time.ZoneId;

/** Day-keyed records kept in preferences: each set holds date keys, and COUNT_KEY how many sets were kept. */
public final class DailyRecords {
  public static final Preferences.Key<Long> COUNT_KEY = PreferencesKeys.longKey("daily_count");

  /** The local date of the given time, as yyyy-MM-dd. */
  public String dateKey(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
  }
}
