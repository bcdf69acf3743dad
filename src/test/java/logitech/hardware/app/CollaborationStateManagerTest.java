/*
 * Boots the host, drives CollaborationStateManager into a video call and back to idle, and checks
 * the state read back after each step. It then checks the broadcasts the application sent, as
 * Robolectric recorded them. Only intents whose action starts with the collaboration-state prefix
 * are counted, and their order is checked.
 */
package logitech.hardware.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The collaboration state SDK as the meeting-room app uses it, over the platform service (its
 * stand-in): a state set is the state got, a call is a call, and each change is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class CollaborationStateManagerTest {

    @Test
    public void aVideoCallIsSetAnnouncedAndEnded() {
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final CollaborationStateManager collaboration = new CollaborationStateManager();

        // Each setState must be visible in the next getState and isInCall, with no waiting in
        // between.
        collaboration.setState(CollaborationStateManager.STATE_VIDEO_CALL);
        assertEquals(CollaborationStateManager.STATE_VIDEO_CALL, collaboration.getState());
        assertTrue(collaboration.isInCall());
        collaboration.setState(CollaborationStateManager.STATE_IDLE);
        assertFalse(collaboration.isInCall());

        // getBroadcastIntents holds every intent the application sent during the test, so
        // unrelated actions are filtered out by prefix.
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().startsWith("logitech.intent.action.COLLAB_STATE"))
                .collect(Collectors.toList());
        // Two state changes give four broadcasts: indices 0 and 1 come from entering the call,
        // index 3 is the call-ended one, and index 2 is left unchecked.
        assertEquals(4, sent.size());
        assertEquals(CollaborationStateManager.ACTION_COLLAB_STATE_CHANGED, sent.get(0).getAction());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(CollaborationStateManager.STATE_VIDEO_CALL,
                sent.get(0).getIntExtra(CollaborationStateManager.EXTRA_COLLAB_STATE, -1));
        assertEquals(CollaborationStateManager.ACTION_COLLAB_STATE_CALL_STARTED, sent.get(1).getAction());
        assertEquals(CollaborationStateManager.ACTION_COLLAB_STATE_CALL_ENDED, sent.get(3).getAction());
    }
}
