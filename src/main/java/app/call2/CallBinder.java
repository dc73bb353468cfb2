/*
 * A Binder subclass that adds no members of its own.
 */
package app.call2;

import android.os.Binder;

public final class CallBinder extends Binder {}
