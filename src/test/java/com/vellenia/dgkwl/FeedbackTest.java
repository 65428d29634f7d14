/*
 * Tests the feedback screen opened from the thermometer screen's drawer. It covers sending
 * questions to the server, listing them with their replies, ignoring blank input and sending the
 * user to login when the session has expired. The list loads asynchronously, so each check waits
 * with waitFor on the adapter or on the OkHttp client's running calls.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenia.dgkwl.activity.FadebackActivity;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.net.NetClient;
import com.vellenia.net.util.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.OkHttpClient;

/** The feedback screen. */
public class FeedbackTest extends AppTestBase {

    private Activity openFromDrawer() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_feedback_ll).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The drawer must start FadebackActivity; building it from the captured intent then makes
        // it behave as launched.
        assertEquals(FadebackActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FadebackActivity.class, started).setup().get();
    }

    private static void send(Activity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.fadeContent)).setText(text);
        feedback.findViewById(R.id.fadeSubmitBt).performClick();
    }

    /** Row text as the list shows it: question, reply, time. */
    private static String row(ListView list, int position, View recycled) {
        // A non-null recycled view makes the adapter reuse it, as a scrolling list would. The time
        // is compared by length only, since its value depends on when the test runs.
        View row = list.getAdapter().getView(position, recycled, list);
        return ((TextView) row.findViewById(R.id.questions)).getText() + "|" + ((TextView) row.findViewById(R.id.reback)).getText()
                + "|" + ((TextView) row.findViewById(R.id.timeText)).getText().length();
    }

    @Test
    public void sentQuestionsAreListedWithTheirReplies() {
        bluetoothReady();
        String phone = newPhone();
        login(phone, "pw123456");
        Activity feedback = openFromDrawer();
        ListView list = feedback.findViewById(R.id.historyFadeListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        // Leading and trailing spaces are expected to be trimmed in the listed question.
        send(feedback, " How often should I measure? ");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The reply is added before the second send, so the list reload after that send carries
        // it.
        server.answerFeedback(phone, "Twice a day.");
        send(feedback, "Can two people share it?");
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals(2, server.feedbackCount(phone));
        assertEquals("", ((EditText) feedback.findViewById(R.id.fadeContent)).getText().toString());
        View answered = list.getAdapter().getView(1, null, list);
        // The newest question is listed first and numbering runs from the top, so position 1 holds
        // the first question as "2.", with its reply and a 19-character time.
        assertEquals("2.How often should I measure?|Twice a day.|19", row(list, 1, null));
        // An unanswered question shown in a recycled row of an answered one shows no reply.
        assertEquals("1.Can two people share it?||19", row(list, 0, answered));
    }

    @Test
    public void blankQuestionIsNotSentAndExpiredSessionOpensLogin() {
        bluetoothReady();
        // The session expires on the server only; the local cookie stays until a request is
        // refused.
        server.expireSession(login(newPhone(), "pw123456"));
        Activity feedback = openFromDrawer();
        OkHttpClient client = ReflectionHelpers.getStaticField(NetClient.class, "CLIENT");

        send(feedback, "   ");
        // A blank question starts no request, so once the client is idle no screen should have
        // been started.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        assertNull(shadowOf(feedback).getNextStartedActivity());

        send(feedback, "Why was I logged out?");
        waitFor(() -> shadowOf(feedback).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SessionUtil.hasCookie());
    }
}
