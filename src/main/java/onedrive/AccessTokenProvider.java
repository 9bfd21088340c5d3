package onedrive;

import com.microsoft.kiota.authentication.AllowedHostsValidator;

import java.net.URI;
import java.util.Map;

/**
 * Hands the Graph client the one access token it was built with, for every host.
 */
public class AccessTokenProvider implements com.microsoft.kiota.authentication.AccessTokenProvider {
    private final String accessToken;
    private final AllowedHostsValidator hostsValidator = new AllowedHostsValidator();

    public AccessTokenProvider(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getAuthorizationToken(URI uri, Map<String, Object> additionalAuthenticationContext) {
        return accessToken;
    }

    @Override
    public AllowedHostsValidator getAllowedHostsValidator() {
        return hostsValidator;
    }
}
