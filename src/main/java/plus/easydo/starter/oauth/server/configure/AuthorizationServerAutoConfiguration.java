/*
 * Sets up the Spring Security OAuth2 authorization server: where client details come from, how the
 * token endpoints behave, and who may call the token-key and check-token endpoints. It builds none
 * of its collaborators itself. Each one is fetched from ServerBeanConfig, and importing that class
 * along with WebSecurityConfig brings in their beans and filter chain. The framework calls the
 * three configure overrides during startup, so the injected ServerBeanConfig must already be
 * populated by then.
 */
package plus.easydo.starter.oauth.server.configure;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;

import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

/**
 * <p>
 *      基于Spring Security Oauth2.0的授权服务器
 * </p>
 */
@Configuration
@EnableAuthorizationServer
@AutoConfigureBefore(SecurityAutoConfiguration.class)
@Import({ServerBeanConfig.class, WebSecurityConfig.class})
@EnableConfigurationProperties(Oauth2ServerProperties.class)
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true, jsr250Enabled = true)
public class AuthorizationServerAutoConfiguration extends AuthorizationServerConfigurerAdapter {

    // Injected by the bean name "serverBeanConfig", which matches the name set on
    // ServerBeanConfig's @Configuration; renaming either side breaks this injection.
    @Resource(name = "serverBeanConfig")
    private ServerBeanConfig serverBeanConfig;

    /**
     * 配置客户端信息的来源，从jdbc读取，另外可以通过inMemory()来存储，通常在测试的时候可以使用
     */
    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        // Clients are looked up through the JDBC-backed service, so client ids, secrets, grant
        // types and scopes are read from the DataSource tables rather than held in memory.
        clients.withClientDetails(serverBeanConfig.getClientDetailsService());
    }

    /**
     * 这里配置了AuthenticationManager 这个是配置密码模式必须的bean
     * AuthorizationCodeServices ： 授权码服务，即 authorization_code 授权类型中的code
     * tokenServices 这个是配置token的服务
     */
    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        // The authentication manager turns on the password grant. The token services are the
        // Redis-backed DefaultTokenServices bean. GET is accepted on the token endpoint alongside
        // POST. The default /oauth/confirm_access page is remapped to the configured
        // confirm-access path.
        endpoints.exceptionTranslator(serverBeanConfig.getWebResponseExceptionTranslator())
                .accessTokenConverter(serverBeanConfig.getAccessTokenConverter())
                .authenticationManager(serverBeanConfig.getAuthenticationManager())
                .authorizationCodeServices(serverBeanConfig.getAuthorizationCodeServices())
                .tokenServices(serverBeanConfig.getAuthorizationServerTokenServices())
                .allowedTokenEndpointRequestMethods(HttpMethod.POST, HttpMethod.GET)
                .pathMapping("/oauth/confirm_access", serverBeanConfig.properties().getConfirmAccessPath());
    }


    /**
     * 相当于打开/oauth/check_token的访问权限
     */
    @Override
    public void configure(AuthorizationServerSecurityConfigurer security) {
        // Client secrets are checked with BCrypt, so stored client secrets must be BCrypt hashes.
        // Form authentication lets clients send client_id and client_secret as request parameters
        // instead of a Basic header.
        security.passwordEncoder(new BCryptPasswordEncoder())
                .tokenKeyAccess("permitAll()")
                .checkTokenAccess("permitAll()")
                .allowFormAuthenticationForClients();
    }

}
