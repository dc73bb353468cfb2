package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command: mvn -q test -Dtest=StartApp. Starts the app from its launcher intent, as it
 * is (the launch signature gate in force), and prints what the screen shows. A build not signed
 * by the maker ends at the gate. Its name keeps it out of the normal test run.
 */
@RunWith(HostRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.start().get();
        for (String line : AppHost.screen(activity)) {
            System.out.println(line);
        }
    }
}
