/*
 * Deferred task that manages the video overlay of a VideoOverlayController, chosen by kind. Kind 0
 * forgets the last frame and hides the overlay. Kind 1 creates or reuses the overlay TextureView,
 * reapplies the last frame's layout and returns a VideoPreviewTarget for it. Any other kind
 * forgets the frame, detaches and drops the view, then hides. Only kind 1 returns something other
 * than Unit.
 */
package app.rtc;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TextureViewTask extends Lambda implements Function0 {
    public final int kind;
    public final VideoOverlayController controller;

    public TextureViewTask(VideoOverlayController videoOverlayController, int i) {
        super(0);
        this.kind = i;
        this.controller = videoOverlayController;
    }

    @Override
    public final Object invoke() {
        Unit dispatch = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                dispatch();
                return dispatch;
            case 1:
                VideoOverlayController videoOverlayController = this.controller;
                TextureView view = videoOverlayController.ensureOverlayView();
                VideoPreviewFrame videoPreviewFrame = videoOverlayController.lastFrame;
                if (videoPreviewFrame != null) {
                    // Layout is reapplied only when a frame was recorded earlier; otherwise the
                    // view keeps the layout that ensureOverlayView gave it.
                    VideoOverlayController.applyFrameLayout(videoOverlayController, videoPreviewFrame);
                }
                return new VideoPreviewTarget(view);
            default:
                dispatch();
                return dispatch;
        }
    }

    public final void dispatch() {
        int i = this.kind;
        VideoOverlayController videoOverlayController = this.controller;
        switch (i) {
            case 0:
                // Clearing lastFrame means a later kind 1 call has no frame layout to reapply.
                videoOverlayController.lastFrame = null;
                videoOverlayController.hideOverlay();
                return;
            default:
                videoOverlayController.lastFrame = null;
                View overlay = videoOverlayController.overlayView;
                if (overlay != null) {
                    ViewParent parent = overlay.getParent();
                    ViewGroup viewGroup = videoOverlayController.container;
                    // The view is removed only if its parent is this controller's container. A
                    // view attached elsewhere, or not attached at all, is left in place, but the
                    // reference is dropped in every case.
                    if (parent == viewGroup) {
                        viewGroup.removeView(overlay);
                    }
                }
                videoOverlayController.overlayView = null;
                videoOverlayController.hideOverlay();
                return;
        }
    }
}
