/*
 * Checks under Robolectric that creating, starting and resuming MainActivity leaves
 * UnityPlayer.currentActivity pointing at that same activity instance.
 */
package jp.obririx.unity;

import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsAsUnitysCurrentActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
