package app.browser;

import com.ixnomex.dipitous.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import data.DailyRecords;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.sync.Mutex;

/** Single-argument function objects whose behaviour is chosen by type. */
public final class ActivityFunction implements Function1 {
  public final int type;

  public final Object receiver;

  public ActivityFunction(int i, Object obj) {
    this.type = i;
    this.receiver = obj;
  }

  public ActivityFunction(Mutex lock, Object waiter) {
    this.type = 4;
    this.receiver = lock;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.type) {
      case 0:
        ((MainActivity) this.receiver).setPullToRefreshAllowed((Boolean) obj);
        return Unit.INSTANCE;

      case 1: {
        androidx.activity.result.ActivityResultLauncher launcher = (androidx.activity.result.ActivityResultLauncher) this.receiver;
        return launcher.getContract();
      }

      case 2:
        // The collection itself prints as "(this Collection)", so a collection that contains
        // itself does not recurse endlessly.
        return obj == this.receiver ? "(this Collection)" : String.valueOf(obj);

      case 3: {
        // Keep only today's entry in each set-valued preference and store how many were kept.
        DailyRecords records = (DailyRecords) this.receiver;
        MutablePreferences preferences = (MutablePreferences) obj;
        Preferences.Key countKey = DailyRecords.COUNT_KEY;
        long j = 0L;
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) preferences.asMap()).entrySet()) {
          if (entry.getValue() instanceof Set) {
            Preferences.Key key = (Preferences.Key) entry.getKey();
            Set value = (Set) entry.getValue();
            String today = records.dateKey(System.currentTimeMillis());
            // A set holding today's key is replaced by a set of only that key. A set without it is
            // removed entirely.
            if (value.contains(today)) {
              Object[] elements = {today};
              HashSet set = new HashSet<>(1);
              Object element = elements[0];
              Objects.requireNonNull(element);
              // A one-element set cannot hold a duplicate, so this throw is never reached.
              if (!set.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
              }
              preferences.set(key, Collections.unmodifiableSet(set));
              j += 1L;
              continue;
            }
            preferences.remove(key);
          }
        }
        // When nothing was kept, the count key is removed rather than stored as 0. For example,
        // with three sets of which two hold today's key, two are rewritten, one is removed, and
        // the count is 2.
        if (j == 0L) {
          preferences.remove(countKey);
        } else {
          preferences.set(countKey, j);
        }
        return null;
      }

      default: {
        Mutex lock = (Mutex) this.receiver;
        lock.unlock(null);
        return Unit.INSTANCE;
      }
    }
  }
}
