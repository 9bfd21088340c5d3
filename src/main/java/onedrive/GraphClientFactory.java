/*
 * Builds a new Graph client that signs every request with the bearer token it is given, and each
 * call returns a separate client.
 */
package onedrive;

import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.authentication.BaseBearerTokenAuthenticationProvider;

public abstract class GraphClientFactory {
    public static GraphServiceClient createClient(String accessToken) {
        AccessTokenProvider authProvider = new AccessTokenProvider(accessToken);
        BaseBearerTokenAuthenticationProvider httpProvider = new BaseBearerTokenAuthenticationProvider(authProvider);

        return new GraphServiceClient(httpProvider);
    }
}
