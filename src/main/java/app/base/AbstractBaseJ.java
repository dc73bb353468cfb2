package app.base;

import app.update.Analytics;

/**
 * Declares no members; subclasses inherit only what Analytics provides.
 */
public abstract class AbstractBaseJ extends Analytics {
}
