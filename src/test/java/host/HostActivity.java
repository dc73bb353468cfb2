package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric recreates an activity with the intent it was first built with; Android recreates it
 * with (a copy of) its current intent, what setIntent gave it, so this one hands that on first.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @Override
    @Implementation
    protected void recreate() {
        Object controller = ReflectionHelpers.getField(this, "controller");
        if (controller != null) {
            ReflectionHelpers.setField(controller, "intent", new Intent(realActivity.getIntent()));
        }
        super.recreate();
    }
}
