package app.support;

import androidx.activity.result.b_2;
import androidx.activity.result.c_2;

/**
 * Pairs one registration with a callback that can be swapped before each launch.
 */
public class ResultLauncher {
  private final c_2 launcher;
  private ResultCallback callback;

  /**
   * The callback is stored before registering, so dispatchResult sees it for any result.
   */
  private ResultLauncher(b_2 registry, c.a_2 contract, ResultCallback callback) {
    this.callback = callback;
    c_2 l = registry.A(contract, this::dispatchResult);
    launcher = l;
  }

  /**
   * Results that arrive while no callback is set are dropped.
   */
  private void dispatchResult(Object result) {
    if (callback != null) {
      callback.onResult(result);
    }
  }

  public static ResultLauncher create(b_2 registry) {
    return ResultLauncher.createWithContract(registry, new c.c_2());
  }

  public static ResultLauncher createWithContract(b_2 registry, c.a_2 contract) {
    return ResultLauncher.createWithCallback(registry, contract, null);
  }

  public static ResultLauncher createWithCallback(b_2 registry, c.a_2 contract, ResultCallback resultCallback) {
    return new ResultLauncher(registry, contract, resultCallback);
  }

  /**
   * A non-null callback replaces the stored one for this and all later results; null keeps the
   * current one.
   */
  public void deliver(Object data, ResultCallback callback) {
    if (callback != null) {
      this.callback = callback;
    }
    launcher.a(data);
  }

  public interface ResultCallback {
    void onResult(Object data);
  }
}
