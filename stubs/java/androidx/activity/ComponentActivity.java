// Stand-in for the activity base class of a library that no registry serves: it registers
// activity-result contracts and hands each result to its callback.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.a_2;
import androidx.activity.result.b_2;
import androidx.activity.result.c_2;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity implements b_2 {
  private final List<c.a_2> contracts = new ArrayList<>();
  private final List<a_2> callbacks = new ArrayList<>();

  /** The request code of a registration is its index. */
  @Override
  public c_2 A(c.a_2 contract, a_2 callback) {
    final int requestCode = contracts.size();
    contracts.add(contract);
    callbacks.add(callback);
    return input -> startActivityForResult(contract.createIntent(this, input), requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode >= 0 && requestCode < callbacks.size()) {
      callbacks.get(requestCode).a(contracts.get(requestCode).parseResult(resultCode, data));
    }
  }
}
