/*
 * Answers a finished logout with status 200 and a fixed JSON body, not the redirect a logout would
 * otherwise get.
 */
package plus.easydo.starter.oauth.server.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * <p>
 *      退出成功：返回 200 与 JSON，不重定向
 * </p>
 */
public class MyLogoutSuccessHandler implements LogoutSuccessHandler {

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                                Authentication authentication) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The body is a literal string, not built by a JSON library; clients read $.code as the
        // number 200 and message as a plain text.
        response.getWriter().write("{\"code\":200,\"message\":\"logout success\"}");
    }
}
