/*
 * Binder that holds the foreground realtime service, so code that binds to it can reach the
 * service instance.
 */
package app.realtime;

import android.os.Binder;

import com.solmerel.isle.realtime.RealtimeForegroundService;

public final class ServiceBinder extends Binder {

    public final RealtimeForegroundService service;

    public ServiceBinder(RealtimeForegroundService realtimeForegroundService) {
        super();
        this.service = realtimeForegroundService;
    }
}
