/*
 * Places a TextureView over a region of a WebView, where the region is given in the page's
 * viewport units. applyFrameLayout scales the frame to the anchor's pixel size and shifts it by
 * the anchor's window offset from the container. It then sizes the view from ensureOverlayView, or
 * calls hideOverlay when the area is empty. visibilityListener receives true on each show and
 * false on each hide. runOnMainThread lets other threads run such view work on the main thread and
 * wait up to two seconds for its result.
 */
package app.rtc;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


import app.crash3.CrashUtils;


import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class VideoOverlayController {
    public final FrameLayout container;
    public final View anchorView;
    public final Function1 visibilityListener;
    public final Handler mainHandler;
    /**
     * Created by ensureOverlayView on first use and reused afterwards.
     */
    public TextureView overlayView;
    public VideoPreviewFrame lastFrame;

    public VideoOverlayController(FrameLayout container, WebView anchorView, Function1 visibilityListener) {
        Handler handler = new Handler(Looper.getMainLooper());
        this.container = container;
        this.anchorView = anchorView;
        this.visibilityListener = visibilityListener;
        this.mainHandler = handler;
    }

    /**
     * Touches views, so Android requires it to run on the main thread.
     */
    public static final void applyFrameLayout(VideoOverlayController controller, VideoPreviewFrame frame) {
        View anchor = controller.anchorView;
        int width = anchor.getWidth();
        int height = anchor.getHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int anchorX = location[0];
        location = new int[2];
        anchor.getLocationInWindow(location);
        int anchorY = location[1];
        location = new int[2];
        FrameLayout container = controller.container;
        container.getLocationInWindow(location);
        int containerX = location[0];
        location = new int[2];
        container.getLocationInWindow(location);
        int containerY = location[1];
        Rect rect;
        if (frame.isValid() && width > 0 && height > 0) {
            // Viewport-to-pixel ratios: e.g. an anchor 1080 px wide over a 360-unit viewport gives
            // scaleX 3, so frame.x 10 maps to 30 px plus the anchor-minus-container offset.
            float scaleX = (float) width / (float) frame.viewportWidth;
            float scaleY = (float) height / (float) frame.viewportHeight;
            int left = CrashUtils.roundToInt((float) frame.x * scaleX + (float) (anchorX - containerX));
            int top = CrashUtils.roundToInt((float) frame.y * scaleY + (float) (anchorY - containerY));
            // right and bottom are built from the rounded left and top, so the size is the scaled
            // frame size, rounded once.
            int right = CrashUtils.roundToInt((float) frame.width * scaleX + (float) left);
            int bottom = CrashUtils.roundToInt((float) frame.height * scaleY + (float) top);
            // An area under one pixel on either axis hides the overlay rather than showing a
            // sliver.
            if (right - left >= 1 && bottom - top >= 1) {
                rect = new Rect(left, top, right, bottom);
            } else {
                rect = null;
            }
        } else {
            rect = null;
        }

        if (rect == null) {
            controller.hideOverlay();
        } else {
            TextureView view = controller.ensureOverlayView();
            ViewGroup.LayoutParams current = view.getLayoutParams();
            FrameLayout.LayoutParams params;
            if (current instanceof FrameLayout.LayoutParams) {
                params = (FrameLayout.LayoutParams) current;
            } else {
                params = null;
            }

            if (params == null) {
                params = new FrameLayout.LayoutParams(1, 1);
            }

            int rectWidth = rect.width();
            params.width = rectWidth < 1 ? 1 : rectWidth;
            int rectHeight = rect.height();
            params.height = rectHeight >= 1 ? rectHeight : 1;
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            view.setLayoutParams(params);
            // 0 is VISIBLE; hideOverlay uses 4 (INVISIBLE) for the view and 8 (GONE) for the
            // container.
            view.setVisibility(0);
            container.setVisibility(0);
            container.bringToFront();
            anchor.bringToFront();
            Function1 listener = controller.visibilityListener;
            if (listener != null) {
                listener.invoke(Boolean.TRUE);
            }
        }
    }

    public final TextureView ensureOverlayView() {
        TextureView view = this.overlayView;
        if (view != null) {
            return view;
        }

        FrameLayout container = this.container;
        view = new TextureView(container.getContext());
        view.setClickable(false);
        view.setFocusable(false);
        // Starts invisible at 1x1 px until applyFrameLayout gives it a real size and position.
        view.setVisibility(4);
        container.addView(view, new FrameLayout.LayoutParams(1, 1));
        this.overlayView = view;
        return view;
    }

    public final void hideOverlay() {
        TextureView view = this.overlayView;
        if (view != null) {
            view.setVisibility(4);
        }

        this.container.setVisibility(8);
        Function1 listener = this.visibilityListener;
        if (listener != null) {
            listener.invoke(Boolean.FALSE);
        }
    }

    /**
     * Runs block on the main thread and returns its value or rethrows its failure. On the main
     * thread it runs inline, because posting and then waiting there would block on itself. From
     * any other thread the caller waits up to 2000 ms; on timeout it throws IllegalStateException,
     * and the posted block may still run later.
     */
    public final Object runOnMainThread(Function0 block) {
        try {
            if (CrashUtils.equalsNullSafe(Looper.myLooper(), Looper.getMainLooper())) {
                return block.invoke();
            }

            AtomicReference reference = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);
            // The main thread stores the block's value, or its failure, then frees the waiting caller.
            Runnable task = () -> {
                Object value;
                try {
                    value = block.invoke();
                } catch (Throwable failure) {
                    value = CrashUtils.toFailure(failure);
                }
                reference.set(new Outcome(value));
                latch.countDown();
            };
            this.mainHandler.post(task);
            if (!latch.await(2000L, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("native_rtc_video_overlay_main_thread_timeout".toString());
            }

            // The task stores its Outcome before countDown, so after a successful await this is
            // not null.
            Object result = reference.get();
            Object value = ((Outcome) result).value;
            // A failure captured on the main thread is rethrown here in the calling thread.
            CrashUtils.throwOnFailure(value);
            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable unwrapped, including the checked InterruptedException from await.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
