package ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.NestedScrollingParent3;

/**
 * Abstract ConstraintLayout base that declares NestedScrollingParent3, leaving the
 * nested-scrolling callbacks to subclasses; DEFAULT_FLAGS is a static constant fixed at 0.
 */
public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    protected BaseConstraintLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
