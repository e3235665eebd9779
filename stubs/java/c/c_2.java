// Stand-in for the start-an-activity contract of a library that no registry serves.
package c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class c_2 extends a_2 {
  @Override
  public Intent createIntent(Context context, Object input) {
    return (Intent) input;
  }

  /** The returned Intent, or null unless the activity answered RESULT_OK. */
  @Override
  public Object parseResult(int resultCode, Intent data) {
    return resultCode == Activity.RESULT_OK ? data : null;
  }
}
