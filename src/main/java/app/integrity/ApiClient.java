package app.integrity;

/**
 * Runs one signed GET for an allow-listed path with the given access token.
 */
public interface ApiClient {

    FetchOutcome execute(ValidPath request, String token);
}
