/*
 * Checks that a ResultLauncher made for an activity starts each given intent for a result and
 * hands that result only to the callback passed with the same launch, not to the callbacks of
 * earlier launches.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.stacks.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultLauncherTest {
  @Test
  public void launchStartsActivityAndResultReachesCurrentCallback() {
    // An activity registers for results before it is started.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    ResultLauncher launcher = ResultLauncher.create(controller.get());
    MainActivity activity = controller.start().resume().get();
    List<Object> first = new ArrayList<>();
    List<Object> second = new ArrayList<>();

    launcher.deliver(new Intent("pick"), first::add);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("pick", started.intent.getAction());
    Intent data = new Intent("picked");
    // The shadow answers the intent that was started, which is how the result reaches the
    // launcher.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    assertEquals(1, first.size());
    // The callback receives the ActivityResult itself, which carries the very Intent that was sent
    // back.
    assertSame(data, ((ActivityResult) first.get(0)).getData());

    launcher.deliver(new Intent("pick"), second::add);
    started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
    // first still holds one result, so the second launch's cancelled result went only to second.
    assertEquals(1, first.size());
    assertEquals(1, second.size());
    assertEquals(Activity.RESULT_CANCELED, ((ActivityResult) second.get(0)).getResultCode());
  }
}
