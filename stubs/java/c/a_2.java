// Stand-in for an activity-result contract of a library that no registry serves.
package c;

import android.content.Context;
import android.content.Intent;

public abstract class a_2 {
  public abstract Intent createIntent(Context context, Object input);

  public abstract Object parseResult(int resultCode, Intent data);
}
