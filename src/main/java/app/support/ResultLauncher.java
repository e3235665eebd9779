/*
 * Wraps an androidx ActivityResultLauncher so each result reaches a swappable ResultCallback.
 * Registration happens in the constructor. Because androidx requires registerForActivityResult
 * before the caller is started, create must run during setup, for example in onCreate. deliver
 * then launches the request.
 */
package app.support;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public class ResultLauncher {
  private final ActivityResultLauncher launcher;
  private ResultCallback callback;

  private ResultLauncher(ActivityResultCaller registry, ActivityResultContract contract, ResultCallback callback) {
    this.callback = callback;
    // The method reference reads the callback field when a result arrives, so a later deliver that
    // swaps the callback still takes effect.
    launcher = registry.registerForActivityResult(contract, this::dispatchResult);
  }

  private void dispatchResult(Object result) {
    // With no callback set, the result is dropped.
    if (callback != null) {
      callback.onResult(result);
    }
  }

  public static ResultLauncher create(ActivityResultCaller registry) {
    // Uses StartActivityForResult, so data passed to deliver should be an Intent.
    return ResultLauncher.createWithContract(registry, new ActivityResultContracts.StartActivityForResult());
  }

  public static ResultLauncher createWithContract(ActivityResultCaller registry, ActivityResultContract contract) {
    return ResultLauncher.createWithCallback(registry, contract, null);
  }

  public static ResultLauncher createWithCallback(ActivityResultCaller registry, ActivityResultContract contract, ResultCallback resultCallback) {
    return new ResultLauncher(registry, contract, resultCallback);
  }

  /**
   * A null callback keeps the current one. A non-null callback replaces it for this result and for
   * later ones.
   */
  public void deliver(Object data, ResultCallback callback) {
    if (callback != null) {
      this.callback = callback;
    }
    launcher.launch(data);
  }

  public interface ResultCallback {
    void onResult(Object data);
  }
}
