/*
 * Turns exceptions from the OAuth2 endpoints into error responses: the default translator chooses
 * the status, error and error_description, and the HTTP status is then added to the JSON body as a
 * string under "code".
 */
package plus.easydo.starter.oauth.server.exception;

import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.error.DefaultWebResponseExceptionTranslator;

/**
 * <p>
 *      OAuth2 异常翻译：保留默认的状态码、error 与 error_description，并在响应体中加入 code（HTTP 状态码）
 * </p>
 */
public class CustomizeOauth2WebResponseExceptionTranslator extends DefaultWebResponseExceptionTranslator {

    @Override
    public ResponseEntity<OAuth2Exception> translate(Exception e) throws Exception {
        // The code is copied from the status the default translation chose, so a wrong password
        // answered with 400 invalid_grant gets code "400", as the tests expect.
        ResponseEntity<OAuth2Exception> response = super.translate(e);
        OAuth2Exception body = response.getBody();
        // If the default translation has no body, the response is returned unchanged.
        if (body != null) {
            body.addAdditionalInformation("code", String.valueOf(response.getStatusCodeValue()));
        }
        return response;
    }
}
