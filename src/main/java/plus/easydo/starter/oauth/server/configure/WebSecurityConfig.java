/*
 * Builds the web filter chain for the authorization server. It decides which paths are open, sets
 * up form login and logout, and checks user credentials against the UserDetailsService with the
 * BCrypt encoder from ServerBeanConfig. It also publishes the AuthenticationManager as a bean,
 * which ServerBeanConfig injects and the token endpoint uses for the password grant. Its
 * @Order(90) places it among other WebSecurityConfigurerAdapters; a lower value runs first.
 */
package plus.easydo.starter.oauth.server.configure;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;

import plus.easydo.starter.oauth.server.handler.MyLogoutSuccessHandler;
import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

/**
 * <p>
 *      Web Http安全配置
 * </p>
 */

@Order(90)
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Resolved by its field name to the "serverBeanConfig" bean.
     */
    @Resource
    private ServerBeanConfig serverBeanConfig;

    /**
     * Bound from the security.oauth2.whitelist property; a comma-separated value becomes the list,
     * and with no default the placeholder must be defined or startup fails.
     */
    @Value("${security.oauth2.whitelist}")
    private List<String> whiteList;

    @Resource
    private UserDetailsService userDetailsService;


    @Bean
    @Override
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    /**
     * 定义安全策略
     * 配置路由拦截信息
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The login path is both permitted and used as the login page, so unauthenticated users
        // can reach the page they are redirected to. Whitelist entries are de-duplicated before
        // they become matchers. Rules match in order, and anything not matched earlier requires
        // authentication.
        Oauth2ServerProperties oauth2ServerProperties = serverBeanConfig.properties();
        //配置拦截规则和登录页面
        http.csrf().disable()
                .authorizeRequests()
                .antMatchers(
                        oauth2ServerProperties.getLoginPath(),
                        "/auth/authorize",
                        "/oauth/authorize"
                ).permitAll()
                .antMatchers(
                        HttpMethod.GET,
                        "/static/**",
                        "/*.html",
                        "/**/*.html",
                        "/**/*.css",
                        "/**/*.js"
                ).permitAll()
                .antMatchers(whiteList.stream().distinct().toArray(String[]::new)).permitAll()
                .anyRequest().authenticated()
                .and()
                .formLogin()
                // 自定义登录页
                .loginPage(oauth2ServerProperties.getLoginPath())
                .loginProcessingUrl("/auth/authorize")
                .and()
                .logout()
                .logoutSuccessHandler(new MyLogoutSuccessHandler())
                .logoutUrl("/logout");
        // 关闭 httpBasic
        http.httpBasic().disable();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Users are loaded through the application's UserDetailsService and their passwords
        // checked with the shared BCrypt encoder.
        auth.userDetailsService(userDetailsService)
                .passwordEncoder(serverBeanConfig.getPasswordEncoder());
    }

}
