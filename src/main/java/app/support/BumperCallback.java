/*
 * Forwards its stored context, bitmap and text, together with the a callback's list and flag, to
 * Bumper.onPermissionResult.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;

import com.xway.app.Bumper;

import java.util.List;

public final class BumperCallback implements f1.l_2 {
  public final Context context;
  public final Bitmap bitmap;
  public final String text;

  public BumperCallback(Context context, Bitmap bitmap, String text) {
    this.context = context;
    this.bitmap = bitmap;
    this.text = text;
  }

  @Override
  public final void a(List deniedPermissions, boolean grantedAll) {
    Bumper.onPermissionResult(this.context, this.bitmap, this.text, deniedPermissions, grantedAll);
  }

  /**
   * Passes itself and both arguments to f1.k_2.a.
   */
  @Override
  public void b(List list, boolean flag) {
    f1.k_2.a(this, list, flag);
  }
}
