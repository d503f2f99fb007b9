/*
 * Declares the beans the authorization server runs on and exposes them through getters for
 * AuthorizationServerAutoConfiguration and WebSecurityConfig. The beans made by its own @Bean
 * methods are injected back into its @Resource fields, so the getters hand out the
 * container-managed instances, not fresh objects. The authentication manager is the one defined in
 * WebSecurityConfig. Tokens are issued by DefaultTokenServices over a Redis token store whose key
 * prefix, validity periods and serializer all come from Oauth2ServerProperties.
 */
package plus.easydo.starter.oauth.server.configure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.error.WebResponseExceptionTranslator;
import org.springframework.security.oauth2.provider.token.AccessTokenConverter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStore;

import plus.easydo.starter.oauth.core.config.SecurityBeanConfig;
import plus.easydo.starter.oauth.server.exception.CustomizeOauth2WebResponseExceptionTranslator;
import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;
import plus.easydo.starter.oauth.server.serializer.FastJsonRedisTokenStoreSerializationStrategy;
import plus.easydo.starter.oauth.server.service.CustomizeAuthorizationCodeServices;
import plus.easydo.starter.oauth.server.service.CustomizeDefaultUserAuthenticationConverter;

/**
 * This bean name is what AuthorizationServerAutoConfiguration and WebSecurityConfig use to inject
 * this class.
 */
@Configuration("serverBeanConfig")
@EnableConfigurationProperties(Oauth2ServerProperties.class)
public class ServerBeanConfig implements SecurityBeanConfig<Oauth2ServerProperties> {

    @Resource
    Oauth2ServerProperties oauth2ServerProperties;

    /**
     * Receives the bean built by authorizationServerTokenServices below, configured with the store
     * and validity settings.
     */
    @Resource
    AuthorizationServerTokenServices authorizationServerTokenServices;

    @Resource
    WebResponseExceptionTranslator<OAuth2Exception> webResponseExceptionTranslator;

    @Resource
    private DataSource dataSource;
    @Resource
    private PasswordEncoder passwordEncoder;
    @Resource
    private AuthenticationManager authenticationManager;
    @Resource
    private JdbcClientDetailsService jdbcClientDetailsService;
    @Resource
    private AuthorizationCodeServices authorizationCodeServices;
    @Resource
    private AccessTokenConverter accessTokenConverter;

    /**
     * Satisfies the SecurityBeanConfig contract with the JDBC-backed service used by the client
     * details configurer.
     */
    @Override
    public JdbcClientDetailsService getClientDetailsService() {
        return this.jdbcClientDetailsService;
    }

    public AuthorizationServerTokenServices getAuthorizationServerTokenServices() {
        return this.authorizationServerTokenServices;
    }

    public PasswordEncoder getPasswordEncoder() {
        return this.passwordEncoder;
    }

    @Override
    public Oauth2ServerProperties properties() {
        return this.oauth2ServerProperties;
    }

    /**
     * WebSecurityConfig checks user passwords with this encoder through getPasswordEncoder, so
     * stored user passwords must be BCrypt hashes.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public JdbcClientDetailsService jdbcClientDetailsService() {
        return new JdbcClientDetailsService(dataSource);
    }

    /**
     * Both parameters are resolved from the container; the token store is the Redis store declared
     * below.
     */
    @Bean
    public AuthorizationServerTokenServices authorizationServerTokenServices(ClientDetailsService clientDetailsService,
                                                                             TokenStore tokenStore) {
        DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
        // With a client details service set, DefaultTokenServices uses a client's own validity
        // values when its record has them and falls back to the defaults set below otherwise.
        defaultTokenServices.setClientDetailsService(clientDetailsService);
        // 支持刷新
        defaultTokenServices.setSupportRefreshToken(true);
        // token存储
        defaultTokenServices.setTokenStore(tokenStore);
        // Values are in seconds; for example 7200 makes an access token expire two hours after it
        // is issued.
        defaultTokenServices.setAccessTokenValiditySeconds(oauth2ServerProperties.getAccessTokenValiditySeconds());
        defaultTokenServices.setRefreshTokenValiditySeconds(oauth2ServerProperties.getRefreshTokenValiditySeconds());
        return defaultTokenServices;
    }

    @Bean
    public AuthorizationCodeServices authorizationCodeServices() {
        return new CustomizeAuthorizationCodeServices();
    }


    @Bean
    public AccessTokenConverter accessTokenConverter() {
        // The user part of each token's map is converted by
        // CustomizeDefaultUserAuthenticationConverter, which is given the server properties.
        DefaultAccessTokenConverter defaultAccessTokenConverter = new DefaultAccessTokenConverter();
        DefaultUserAuthenticationConverter customizeUserTokenConverter =
                new CustomizeDefaultUserAuthenticationConverter(oauth2ServerProperties);
        defaultAccessTokenConverter.setUserTokenConverter(customizeUserTokenConverter);
        return defaultAccessTokenConverter;
    }

    @Bean
    public TokenStore tokenStore(LettuceConnectionFactory lettuceConnectionFactory) {
        // All keys this store writes to Redis begin with the configured prefix, which keeps them
        // apart from other data in the same Redis database.
        RedisTokenStore tokenStore = new RedisTokenStore(lettuceConnectionFactory);
        tokenStore.setPrefix(oauth2ServerProperties.getOathTokenPrefix());
        // When the flag is off, the store keeps its own default serialization strategy.
        if (oauth2ServerProperties.isEnableFastJsonSerializer()) {
            FastJsonRedisTokenStoreSerializationStrategy<Object> fastJsonRedisSerializer
                    = new FastJsonRedisTokenStoreSerializationStrategy<>(Object.class);
            ObjectMapper objectMapper = new ObjectMapper();
            // Fields of any visibility are serialized. Non-final types get type information in a
            // wrapper array, so stored objects read back as their concrete classes. Only JDK collections
            // and dates, Spring Security classes and the application's UserDetails may be named there.
            objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
            objectMapper.activateDefaultTyping(
                    BasicPolymorphicTypeValidator.builder().allowIfSubType("java.util.")
                            .allowIfSubType("org.springframework.security.").allowIfSubType(UserDetails.class).build(),
                    ObjectMapper.DefaultTyping.NON_FINAL,
                    JsonTypeInfo.As.WRAPPER_ARRAY);
            fastJsonRedisSerializer.setObjectMapper(objectMapper);
            // 连接工厂尚未初始化时才初始化
            if (lettuceConnectionFactory.getNativeClient() == null) {
                lettuceConnectionFactory.afterPropertiesSet();
            }
            // Because the strategy changes only when the flag is set, switching the flag changes
            // the stored format, and token entries written in the other format may not read back.
            tokenStore.setSerializationStrategy(fastJsonRedisSerializer);
        }
        return tokenStore;
    }

    /**
     * The endpoints configuration installs this translator to shape OAuth2 error responses.
     */
    @Bean
    public WebResponseExceptionTranslator<OAuth2Exception> webResponseExceptionTranslator() {
        return new CustomizeOauth2WebResponseExceptionTranslator();
    }

    public AuthenticationManager getAuthenticationManager() {
        return this.authenticationManager;
    }

    public AuthorizationCodeServices getAuthorizationCodeServices() {
        return this.authorizationCodeServices;
    }

    public AccessTokenConverter getAccessTokenConverter() {
        return this.accessTokenConverter;
    }

    public WebResponseExceptionTranslator<OAuth2Exception> getWebResponseExceptionTranslator() {
        return this.webResponseExceptionTranslator;
    }
}
