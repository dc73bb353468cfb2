package actions;

/**
 * Base of the answer to a request to start a background action: DefaultDeniedAction.INSTANCE when
 * it started, a DeniedAction with the error class and reason when it was refused.
 */
public abstract class ActionRef {
}
