/*
 * Holds the authorization server settings bound from keys under security.oauth2, with the field
 * defaults used when a key is absent. Spring Boot's relaxed binding maps a key such as
 * security.oauth2.oath-token-prefix onto the matching field, which is how the tests give each
 * context its own prefix. The other beans read the values through the getters.
 */
package plus.easydo.starter.oauth.server.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 *      授权服务器配置，前缀 security.oauth2
 * </p>
 */
@ConfigurationProperties(prefix = "security.oauth2")
public class Oauth2ServerProperties {

    /**
     * 登录页路径
     */
    private String loginPath = "/login.html";

    /**
     * 授权确认页路径
     */
    private String confirmAccessPath = "/oauth/confirm_access";

    /**
     * access_token 默认有效期（秒）
     */
    private int accessTokenValiditySeconds = 3600;

    /**
     * refresh_token 默认有效期（秒）
     */
    private int refreshTokenValiditySeconds = 86400;

    /**
     * Redis 中 token 与授权码的 key 前缀
     */
    private String oathTokenPrefix = "oauth:";

    /**
     * 是否以 JSON 形式在 Redis 中保存 token
     */
    private boolean enableFastJsonSerializer = false;

    public String getLoginPath() {
        return loginPath;
    }

    public void setLoginPath(String loginPath) {
        this.loginPath = loginPath;
    }

    public String getConfirmAccessPath() {
        return confirmAccessPath;
    }

    public void setConfirmAccessPath(String confirmAccessPath) {
        this.confirmAccessPath = confirmAccessPath;
    }

    public int getAccessTokenValiditySeconds() {
        return accessTokenValiditySeconds;
    }

    /**
     * The value is in seconds: the access default of 3600 is one hour, and the refresh default of
     * 86400 is one day.
     */
    public void setAccessTokenValiditySeconds(int accessTokenValiditySeconds) {
        this.accessTokenValiditySeconds = accessTokenValiditySeconds;
    }

    public int getRefreshTokenValiditySeconds() {
        return refreshTokenValiditySeconds;
    }

    public void setRefreshTokenValiditySeconds(int refreshTokenValiditySeconds) {
        this.refreshTokenValiditySeconds = refreshTokenValiditySeconds;
    }

    /**
     * Every Redis key built from this starts with the prefix; for example, the code services store
     * a code abc under prefix + "code:" + code, which is oauth:code:abc with the default, and
     * tests use a random prefix so separate runs never share keys.
     */
    public String getOathTokenPrefix() {
        return oathTokenPrefix;
    }

    public void setOathTokenPrefix(String oathTokenPrefix) {
        this.oathTokenPrefix = oathTokenPrefix;
    }

    /**
     * The JSON storage test turns this on and then finds the stored authentication as a JSON array
     * naming its class.
     */
    public boolean isEnableFastJsonSerializer() {
        return enableFastJsonSerializer;
    }

    public void setEnableFastJsonSerializer(boolean enableFastJsonSerializer) {
        this.enableFastJsonSerializer = enableFastJsonSerializer;
    }
}
