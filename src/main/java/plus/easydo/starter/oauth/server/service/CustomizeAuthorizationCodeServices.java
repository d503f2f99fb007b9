/*
 * Keeps authorization codes in Redis. The base class makes a random code and calls store. When the
 * code is redeemed, it calls remove, which reads and deletes the key in one MULTI/EXEC, so each
 * code can be exchanged once even when several server instances share Redis. Values are
 * Java-serialized OAuth2Authentication objects stored under prefix + "code:" + code.
 */
package plus.easydo.starter.oauth.server.service;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.security.oauth2.common.util.SerializationUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.code.RandomValueAuthorizationCodeServices;

import plus.easydo.starter.oauth.server.properties.Oauth2ServerProperties;

/**
 * <p>
 *      授权码保存在 Redis 中（key 带配置的 token 前缀），每个授权码只能兑换一次，多实例共享
 * </p>
 */
public class CustomizeAuthorizationCodeServices extends RandomValueAuthorizationCodeServices {

    @Resource
    private RedisConnectionFactory redisConnectionFactory;

    @Resource
    private Oauth2ServerProperties oauth2ServerProperties;

    @Override
    protected void store(String code, OAuth2Authentication authentication) {
        // Try-with-resources closes the connection on every path, including when set throws.
        try (RedisConnection connection = redisConnectionFactory.getConnection()) {
            connection.set(key(code), SerializationUtils.serialize(authentication));
        }
    }

    /**
     * 读取并删除授权码，二者在同一个事务中完成
     */
    @Override
    protected OAuth2Authentication remove(String code) {
        byte[] key = key(code);
        try (RedisConnection connection = redisConnectionFactory.getConnection()) {
            // GET and DEL are queued and run together, so of two concurrent redemptions only one
            // sees the value; exec returns their replies in order, GET's value at index 0 and
            // DEL's count at index 1.
            connection.multi();
            connection.get(key);
            connection.del(key);
            List<Object> results = connection.exec();
            byte[] value = (byte[]) results.get(0);
            // Null means the code was unknown or already used; the base class then rejects it,
            // which the token endpoint reports as invalid_grant.
            return value == null ? null : SerializationUtils.deserialize(value);
        }
    }

    private byte[] key(String code) {
        return (oauth2ServerProperties.getOathTokenPrefix() + "code:" + code).getBytes(StandardCharsets.UTF_8);
    }
}
