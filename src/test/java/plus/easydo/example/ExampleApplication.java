/*
 * Boots the host application that the tests run against. It supplies two in-memory users with
 * BCrypt-hashed passwords, plus a GET /public/ping endpoint answering "pong" that the tests expect
 * to reach without logging in.
 */
package plus.easydo.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *      示例应用：扮演使用本 starter 的宿主程序，提供用户来源和一个白名单内的接口
 * </p>
 */
@RestController
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 两个示例用户，密码以 BCrypt 保存
     */
    @Bean
    public UserDetailsService userDetailsService() {
        // Each encode call produces a salted hash; the raw passwords must stay equal to the ones
        // the tests send, or the login and grant tests fail.
        PasswordEncoder encoder = new BCryptPasswordEncoder();
        // roles() adds the ROLE_ prefix, so the authorities become ROLE_ADMIN and ROLE_USER.
        return new InMemoryUserDetailsManager(
                User.withUsername("admin").password(encoder.encode("admin123")).roles("ADMIN").build(),
                User.withUsername("user").password(encoder.encode("user123")).roles("USER").build());
    }

    /**
     * 白名单内的接口，无需登录
     */
    @GetMapping("/public/ping")
    public String ping() {
        // The test compares the body exactly with "pong".
        return "pong";
    }
}
