package plus.easydo.starter.oauth.core.config;

import org.springframework.security.oauth2.provider.ClientDetailsService;

/**
 * <p>
 *      安全相关Bean的配置：客户端信息来源与配置属性
 * </p>
 *
 * @param <T> 配置属性类型
 */
public interface SecurityBeanConfig<T> {

    /**
     * 客户端信息的来源
     */
    ClientDetailsService getClientDetailsService();

    /**
     * 配置属性
     */
    T properties();
}
