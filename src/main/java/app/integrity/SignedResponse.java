package app.integrity;

/**
 * Outcome of one signed GET as handed to the page: SuccessResult, Discarded (the session changed
 * meanwhile) or ErrorResult.
 */
public sealed interface SignedResponse permits SuccessResult, Discarded, ErrorResult {
}
