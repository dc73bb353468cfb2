// Stand-in for the Meizu push SDK's internal class com.meizu.cloud.pushsdk.b.a (its lambda body was folded
// into a project class, androidx.activity.p_2 kind 22): a plain stand-in that talks to no push service.
package com.meizu.cloud.pushsdk.b;

import android.content.Context;

/** Push SDK component: the folded lambda hands it the context to work with. */
public class a_2 {
    private Context context;

    /** Keeps the application context the component works with. */
    public static void a(a_2 component, Context context) {
        synchronized (component) {
            component.context = context.getApplicationContext();
        }
    }
}
