/*
 * Builds the user part of the check_token answer: the default converter fills user_name and
 * authorities, and then the whole principal object is added under "principal".
 */
package plus.easydo.starter.oauth.server.service;

import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;

import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

/**
 * <p>
 *      check_token 返回的用户部分：除 user_name 与 authorities 外，还带上登录用户的详细信息 principal
 * </p>
 */
public class CustomizeDefaultUserAuthenticationConverter extends DefaultUserAuthenticationConverter {

    /**
     * @param oauth2ServerProperties 授权服务器配置
     */
    public CustomizeDefaultUserAuthenticationConverter(Oauth2ServerProperties oauth2ServerProperties) {
        super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ?> convertUserAuthentication(Authentication authentication) {
        // put only works because the map returned by the default converter can be modified; the
        // cast just widens its value type.
        Map<String, Object> response = (Map<String, Object>) super.convertUserAuthentication(authentication);
        // The principal is whatever the Authentication carries; for the example users it is the
        // UserDetails object, which the test reads back as principal.username.
        response.put("principal", authentication.getPrincipal());
        return response;
    }
}
