/*
 * A shared two-argument function that turns a payment action name and a map of extra fields into a
 * product-stability telemetry event. invoke merges fixed fields with the caller's map and sends
 * the result in the background; when TelemetryClient.instance is null, the event is dropped.
 */
package app.bridge;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import app.crash.Stability;
import app.crash.TelemetryClient;
import kotlin.jvm.functions.Function2;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PaymentEventAdapter extends FunctionReferenceImpl implements Function2 {
    public static final PaymentEventAdapter PAYMENT_TRACKER = new PaymentEventAdapter(2, EventTracker.class,
            "defaultWechatPaymentTracker", "defaultWechatPaymentTracker(Ljava/lang/String;Ljava/util/Map;)V", 1);

    public PaymentEventAdapter(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }

    @Override // app.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        Map map = (Map) obj2;
        TelemetryClient client = TelemetryClient.instance;
        if (client != null) {
            // MapsKt.plus lets keys in the caller's map replace the fixed fields; for example, a
            // map with its own platform entry overrides "android".
            client.sendInBackground(Stability.PRODUCT, "android.payment",
                    MapsKt.plus(MapsKt.mapOf(new Pair("feature", "payment"), new Pair("action", str),
                    new Pair("channel", "wechat"), new Pair("payment_mode", "app"),
                    new Pair("platform", "android"), new Pair("app_version", "0.6.1")), map));
        }
        return Unit.INSTANCE;
    }
}
