/*
 * Tests seed the default shared preferences with a read count and a last-read time, then drive
 * UserFeedbackManager and the home screen to check when the feedback prompt appears. Both tests
 * write the same two keys, "issue_read_count" and "last_issue_read_timestamp", so what a test
 * seeds decides what the manager counts next. The second test follows the whole answer path: a
 * rating, the message popup, and the monitoring call the fake backend records. It then relaunches
 * to check that the prompt stays hidden.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.views.overview.UserFeedbackView;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The home screen asks whether the user likes the app once reads of three days were counted. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackManagerTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). Seeded timestamps are two of
     * these before now, so the next read falls on a new day.
     */
    private static final long DAY = 86_400_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fake backend rule that the home screen launch needs; its recorded calls are read back by
     * name for the monitoring check.
     */
    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    /** Reads on two earlier days were counted, the last one two days ago. */
    private void readOnTwoEarlierDays() {
        // commit() writes synchronously, so a UserFeedbackManager constructed right after reads
        // the seeded values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("issue_read_count", 2)
                .putLong("last_issue_read_timestamp", System.currentTimeMillis() - 2 * DAY).commit();
    }

    /**
     * Depth-first search of the view tree for the first UserFeedbackView. It returns null when
     * none is found, which the last assertion relies on to show the prompt is gone.
     */
    private static UserFeedbackView feedbackPrompt(View view) {
        if (view instanceof UserFeedbackView) {
            return (UserFeedbackView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                UserFeedbackView found = feedbackPrompt(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void readsOfOneDayCountOnce() {
        // Seeds one counted day, two days back. Both increments below fall on the same new day, so
        // only one more day counts: 1 + 1 = 2, below the three days the prompt needs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("issue_read_count", 1)
                .putLong("last_issue_read_timestamp", System.currentTimeMillis() - 2 * DAY).commit();
        UserFeedbackManager manager = new UserFeedbackManager(context);
        manager.incrementReadCount();
        manager.incrementReadCount();
        // If each increment counted on its own, the count would be 1 + 2 = 3 and this would be
        // true.
        assertFalse(manager.isUserFeedbackAvailable());
    }

    @Test
    public void promptShowsOnceTheThirdDayIsCountedAndNotAfterAnAnswer() {
        // Two days are seeded here and today's read adds a third, reaching the threshold the class
        // comment names.
        readOnTwoEarlierDays();
        new UserFeedbackManager(context).incrementReadCount();
        MainActivity main = Phone.launchToHomeScreen();
        // Searches from the decor view, so the prompt is found wherever it sits in the home screen
        // layout.
        UserFeedbackView prompt = feedbackPrompt(main.getWindow().getDecorView());
        assertNotNull(prompt);

        // A low rating asks what is wrong and sends the answer to monitoring
        ((RatingBar) prompt.findViewById(R.id.rating_bar)).setRating(2);
        prompt.findViewById(R.id.validate_button).performClick();
        // The message popup appears asynchronously after the click, so the wait polls for up to 10
        // seconds until the tagged fragment has a view.
        View popup = Phone.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("user_message_fragment");
            return fragment == null ? null : fragment.getView();
        }, 10_000);
        ((EditText) popup.findViewById(R.id.message_edit_text)).setText("Pages load slowly");
        popup.findViewById(R.id.positive_button).performClick();
        // Polls the backend's monitoring calls for the one whose context is "user feedback"; other
        // monitoring calls may be recorded as well.
        Map<String, String> feedback = Phone.waitFor(() -> backend.calls("monitoring").stream()
                .filter(call -> "user feedback".equals(call.get("context"))).findFirst().orElse(null), 10_000);
        // The sent message is the typed text prefixed with "User feedback: ".
        assertEquals("User feedback: Pages load slowly", feedback.get("message"));

        // A fresh launch after the answer finds no prompt, although the read count still meets the
        // threshold.
        assertNull(feedbackPrompt(Phone.launchToHomeScreen().getWindow().getDecorView()));
    }
}
