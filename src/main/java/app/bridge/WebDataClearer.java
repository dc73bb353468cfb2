package app.bridge;

import collections.LambdaBase;
import core.Unit;
import functions.Callback;

public final class WebDataClearer extends LambdaBase implements Callback {
    public final int mode;
    public final WebSessionManager owner;

    public WebDataClearer(WebSessionManager owner, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        clear();
        return Unit.INSTANCE;
    }

    /**
     * Mode 0 clears history and mode 1 form data. Any other mode clears the cache, including disk
     * files because of the true argument.
     */
    public final void clear() {
        switch (mode) {
            case 0: {
                owner.webView.clearHistory();
                break;
            }
            case 1: {
                owner.webView.clearFormData();
                break;
            }
            default: {
                owner.webView.clearCache(true);
                break;
            }
        }
    }
}
