package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** An intent with session_id takes the page to the chat, or its call, once the page is ready. */
public class SessionDeepLinkTest extends ShellTestBase {
    private static final String INVITE = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void sessionIntentNavigatesOnceThePageIsReady() throws Exception {
        // The page is still loading: the link waits on the intent.
        client().onPageStarted(webView, "https://webapp.example/app", null);
        deliver(new Intent(activity, activity.getClass()).putExtra("session_id", "chat_7"));
        assertTrue(sent.stream().noneMatch(s -> s.contains("__nativeNavigateTo")));

        page("https://webapp.example/app");
        collect();
        assertEquals(1, sent.stream().filter(s -> s.contains("__nativeNavigateTo('/app/chats/chat_7')")).count());

        sent.clear();
        // From an incoming call: to the call screen with the invite.
        deliver(new Intent(activity, activity.getClass()).putExtra("session_id", "chat_7")
                .putExtra("from_incoming_call", true).putExtra("invite_id", INVITE));
        assertTrue(sent.stream().anyMatch(s -> s.contains("__nativeNavigateTo('/app/chats/chat_7/call?invite_id=" + INVITE + "')")));

        sent.clear();
        // An id that could break out of the script goes nowhere.
        deliver(new Intent(activity, activity.getClass()).putExtra("session_id", "x');alert(1);//"));
        assertTrue(sent.stream().noneMatch(s -> s.contains("__nativeNavigateTo")));
    }

    private void deliver(Intent intent) throws Exception {
        controller.newIntent(intent);
        idle(10);
    }
}
