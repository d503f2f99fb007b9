/*
 * Drives the example application through its whole security filter chain with MockMvc. The tests
 * cover the password, refresh, client-credentials and authorization-code grants, error
 * translation, check_token, logout and access to open and protected paths. Each context gets a
 * random Redis key prefix, so stored codes and tokens never collide with other runs. The static
 * token helper, which the JSON store tests also use, adds client credentials and name/value
 * parameters. adminToken fetches a password-grant token for admin through client "web" and
 * extracts one JSON field.
 */
package plus.easydo.example;

import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The example application with the starter, through the whole security filter chain.
 */
@SpringBootTest(properties = "security.oauth2.oath-token-prefix=test:${random.uuid}:")
@AutoConfigureMockMvc
class AuthorizationServerTests {

    /**
     * The same redirect_uri must be sent when redeeming a code as in the authorize request, so
     * both steps use this constant.
     */
    static final String REDIRECT = "http://localhost:8081/callback";

    /**
     * Name/value pairs are flattened into one array: even indexes hold names and odd indexes hold
     * values.
     */
    static final String[] ADMIN = {"grant_type", "password", "username", "admin", "password", "admin123"};

    @Resource
    MockMvc mvc;

    /**
     * Calls the token endpoint as the given client, whose secret is its id with "-secret".
     */
    static ResultActions token(MockMvc mvc, MockHttpServletRequestBuilder request, String client, String... params)
            throws Exception {
        // The secret follows the convention of the client id plus "-secret", so client "web" sends
        // "web-secret".
        request.param("client_id", client).param("client_secret", client + "-secret");
        // The loop steps by two; ADMIN yields grant_type=password, username=admin and password set
        // to its value, while an odd-length array would index past its end.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    String adminToken(String field) throws Exception {
        // field is a JsonPath expression such as $.access_token, read from the body of a 200
        // response.
        return JsonPath.read(token(mvc, post("/oauth/token"), "web", ADMIN).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), field);
    }

    @Test
    void passwordGrantByPostAndGet() throws Exception {
        adminToken("$.access_token");
        // A GET to the token endpoint is also expected to issue a token.
        token(mvc, get("/oauth/token"), "web", "grant_type", "password", "username", "user", "password", "user123")
                .andExpect(jsonPath("$.access_token").isNotEmpty());
    }

    @Test
    void wrongPasswordIsAnsweredThroughTheTranslator() throws Exception {
        // The JSON code "400" comes from the exception translator, added beside the standard error
        // field.
        token(mvc, post("/oauth/token"), "web", "grant_type", "password", "username", "admin", "password", "wrong")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("invalid_grant"))
                .andExpect(jsonPath("$.code").value("400"));
    }

    @Test
    void refreshGrant() throws Exception {
        token(mvc, post("/oauth/token"), "web", "grant_type", "refresh_token",
                "refresh_token", adminToken("$.refresh_token"))
                .andExpect(jsonPath("$.access_token").isNotEmpty());
    }

    @Test
    void clientCredentialsWithTheClientsOwnValidity() throws Exception {
        // An expires_in of at most 600 shows that client "app" gets its own validity rather than
        // the 3600-second default.
        token(mvc, post("/oauth/token"), "app", "grant_type", "client_credentials")
                .andExpect(jsonPath("$.expires_in", lessThanOrEqualTo(600)));
        // A wrong secret is rejected during client authentication with 401, before any grant is
        // processed.
        mvc.perform(post("/oauth/token").param("grant_type", "client_credentials")
                        .param("client_id", "app").param("client_secret", "wrong"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void authorizationCodeIsRedeemedOnce() throws Exception {
        // One session is shared across all steps, so the saved authorize request and the login
        // carry over between them.
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequestBuilder authorize = get("/oauth/authorize").session(session)
                .param("response_type", "code").param("client_id", "web").param("redirect_uri", REDIRECT);
        // Without a login, the authorize request is sent to the login page.
        mvc.perform(authorize).andExpect(redirectedUrl("http://localhost/login.html"));
        mvc.perform(post("/auth/authorize").session(session).param("username", "user").param("password", "user123"))
                .andExpect(status().isFound());
        // After login, the same authorize request reaches the approval page instead of the login
        // page.
        mvc.perform(authorize).andExpect(forwardedUrl("/oauth/approval"));
        String location = mvc.perform(post("/oauth/authorize").session(session)
                .param("user_oauth_approval", "true").param("scope.all", "true")).andReturn().getResponse().getRedirectedUrl();
        // split("code=")[1] takes everything after code=, which assumes code is the last
        // parameter; for example, callback?code=Ab12 gives Ab12.
        String[] redeem = {"grant_type", "authorization_code", "code", location.split("code=")[1], "redirect_uri", REDIRECT};
        token(mvc, post("/oauth/token"), "web", redeem).andExpect(status().isOk());
        // The second exchange fails because remove already deleted the code's key.
        token(mvc, post("/oauth/token"), "web", redeem).andExpect(jsonPath("$.error").value("invalid_grant"));
    }

    @Test
    void checkTokenCarriesThePrincipal() throws Exception {
        mvc.perform(post("/oauth/check_token").param("token", adminToken("$.access_token")))
                .andExpect(jsonPath("$.user_name").value("admin"))
                .andExpect(jsonPath("$.principal.username").value("admin"));
    }

    @Test
    void logoutAnswersWithJson() throws Exception {
        mvc.perform(post("/logout")).andExpect(status().isOk()).andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void whitelistAndStaticFilesAreOpenOtherPathsNeedLogin() throws Exception {
        // The whitelisted endpoint and the static login page are open, while any other path
        // redirects to login.
        mvc.perform(get("/public/ping")).andExpect(content().string("pong"));
        mvc.perform(get("/login.html")).andExpect(status().isOk());
        mvc.perform(get("/private")).andExpect(redirectedUrl("http://localhost/login.html"));
    }
}
