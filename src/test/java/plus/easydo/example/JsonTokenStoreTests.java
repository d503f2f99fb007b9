/*
 * Runs the application with JSON token storage turned on and a random key prefix, then inspects
 * Redis directly. A token issued by the password grant must be stored as a JSON array that names
 * OAuth2Authentication, and it must read back for a repeated grant, check_token and refresh. A
 * hand-written entry naming a class outside the allowed ones must fail to read with
 * SerializationException.
 */
package plus.easydo.example;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static plus.easydo.example.AuthorizationServerTests.ADMIN;
import static plus.easydo.example.AuthorizationServerTests.token;

import com.jayway.jsonpath.JsonPath;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.oauth2.common.exceptions.SerializationException;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.test.web.servlet.MockMvc;

import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

/**
 * Tokens kept in Redis as JSON, with the flag on and a prefix of this context's own.
 */
@SpringBootTest(properties = {"security.oauth2.enable-fast-json-serializer=true",
        "security.oauth2.oath-token-prefix=json:${random.uuid}:"})
@AutoConfigureMockMvc
class JsonTokenStoreTests {

    @Resource
    MockMvc mvc;

    @Resource
    StringRedisTemplate redis;

    @Resource
    Oauth2ServerProperties properties;

    @Resource
    TokenStore tokenStore;

    @Test
    void tokensAreStoredAsJsonAndReadBack() throws Exception {
        String first = token(mvc, post("/oauth/token"), "web", ADMIN).andReturn().getResponse().getContentAsString();
        String accessToken = JsonPath.read(first, "$.access_token");
        // A second grant for the same user and client must return the same access token, which is
        // only possible if the stored JSON was read back.
        token(mvc, post("/oauth/token"), "web", ADMIN).andExpect(jsonPath("$.access_token").value(accessToken));
        // The authentication for a token sits under prefix + "auth:" + the token value.
        String stored = redis.opsForValue().get(properties.getOathTokenPrefix() + "auth:" + accessToken);
        // The leading array element is the class name of the type wrapper written for the root
        // type.
        assertTrue(stored.startsWith("[\"org.springframework.security.oauth2.provider.OAuth2Authentication\""));

        mvc.perform(post("/oauth/check_token").param("token", accessToken))
                .andExpect(jsonPath("$.principal.username").value("admin"));
        token(mvc, post("/oauth/token"), "web", "grant_type", "refresh_token",
                "refresh_token", JsonPath.read(first, "$.refresh_token"))
                .andExpect(status().isOk());
    }

    @Test
    void storedClassesOutsideTheAllowedOnesAreNotRead() {
        // A hand-written access token under key access:x whose additionalInformation map holds an
        // ExampleApplication instance.
        redis.opsForValue().set(properties.getOathTokenPrefix() + "access:x", "[\"org.springframework.security.oauth2"
                + ".common.DefaultOAuth2AccessToken\",{\"value\":\"x\",\"additionalInformation\":[\"java.util.HashMap\","
                + "{\"app\":[\"plus.easydo.example.ExampleApplication\",{}]}]}]");
        // Reading the token must fail with SerializationException rather than create that class.
        assertThrows(SerializationException.class, () -> tokenStore.readAccessToken("x"));
    }
}
