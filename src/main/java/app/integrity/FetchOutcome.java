package app.integrity;

/**
 * Raw transport outcome of one signed GET, before parsing: Response, Failure (no usable
 * response) or Unauthorized (HTTP 401).
 */
public sealed interface FetchOutcome permits Response, Failure, Unauthorized {
}
