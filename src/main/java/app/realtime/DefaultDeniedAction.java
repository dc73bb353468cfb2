/*
 * Stateless ActionRef shared through its one INSTANCE field.
 */
package app.realtime;

import actions.ActionRef;

public final class DefaultDeniedAction extends ActionRef {

    public static final DefaultDeniedAction INSTANCE = new DefaultDeniedAction();
}
