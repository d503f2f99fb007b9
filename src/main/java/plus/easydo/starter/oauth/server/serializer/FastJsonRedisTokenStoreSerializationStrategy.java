/*
 * Converts the objects the Redis token store keeps to and from JSON bytes with Jackson, and plain
 * strings to and from UTF-8. setObjectMapper reconfigures the mapper it is given so that getters,
 * setters and Jackson annotations are not used, and classes without a no-arg constructor are
 * created through Objenesis. Until setObjectMapper is called, a plain new ObjectMapper is used.
 * serialize writes with the declared type T as the root type, while deserialize reads into
 * whatever class the caller asks for. A null object becomes an empty array, and null or empty
 * bytes read back as null.
 */
package plus.easydo.starter.oauth.server.serializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleValueInstantiators;

import org.springframework.objenesis.Objenesis;
import org.springframework.objenesis.ObjenesisStd;
import org.springframework.security.oauth2.common.exceptions.SerializationException;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStoreSerializationStrategy;

/**
 * <p>
 *      以 JSON 形式在 Redis 中保存 token 与认证信息
 * </p>
 * 对象按字段读写（不经 getter/setter，也不用类上的 Jackson 注解），没有无参构造器的类由 objenesis 创建，
 * 不可修改的集合由 Jackson 还原为同类的包装。
 *
 * @param <T> 写入时的声明类型，类型信息总是写在最外层
 */
public class FastJsonRedisTokenStoreSerializationStrategy<T> implements RedisTokenStoreSerializationStrategy {

    /**
     * Passing true turns on Objenesis's per-class instantiator cache; the one instance is shared
     * by every strategy object.
     */
    private static final Objenesis OBJENESIS = new ObjenesisStd(true);

    private final Class<T> type;

    /**
     * Replaced by setObjectMapper; this initial mapper has none of the settings made there.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public FastJsonRedisTokenStoreSerializationStrategy(Class<T> type) {
        this.type = type;
    }

    /**
     * 使用给定的 ObjectMapper，并让它只按字段读写 Spring 的 token 类
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        // With getter, is-getter and setter detection off, properties can only come from fields.
        objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        // Annotations on the stored classes are ignored, so their JSON layout follows the
        // visibility settings alone.
        objectMapper.configure(MapperFeature.USE_ANNOTATIONS, false);
        SimpleModule module = new SimpleModule();
        module.setValueInstantiators(new ObjenesisValueInstantiators());
        objectMapper.registerModule(module);
        // The settings are applied to the caller's mapper instance itself before it is kept, so
        // that instance is changed too.
        this.objectMapper = objectMapper;
    }

    @Override
    public <C> C deserialize(byte[] bytes, Class<C> clazz) {
        // Null or empty bytes stand for an absent value; this pairs with serialize(null) writing
        // an empty array.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return objectMapper.readValue(bytes, clazz);
        } catch (IOException e) {
            // Jackson's IOException is wrapped in the OAuth2 SerializationException; the JSON
            // store test expects this type for a value that fails to read.
            throw new SerializationException("Cannot read " + clazz.getName() + " from JSON", e);
        }
    }

    @Override
    public String deserializeString(byte[] bytes) {
        // Strings are encoded as UTF-8 both ways, so deserializeString(serialize(s)) gives back s.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] serialize(Object object) {
        if (object == null) {
            return new byte[0];
        }
        try {
            // Writing with type rather than the object's runtime class makes T the root type for
            // every value written.
            return objectMapper.writerFor(type).writeValueAsBytes(object);
        } catch (IOException e) {
            throw new SerializationException("Cannot write " + object.getClass().getName() + " as JSON", e);
        }
    }

    @Override
    public byte[] serialize(String data) {
        return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 没有无参构造器的类（集合除外）改由 objenesis 创建实例，字段随后由 Jackson 填入
     */
    private static class ObjenesisValueInstantiators extends SimpleValueInstantiators {

        @Override
        public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription beanDesc,
                                                       ValueInstantiator defaultInstantiator) {
            // The default instantiator is kept whenever it can use a no-arg constructor, or when
            // the type is a container such as a collection, map or array.
            if (defaultInstantiator.canCreateUsingDefault() || beanDesc.getType().isContainerType()) {
                return defaultInstantiator;
            }
            return new ValueInstantiator.Base(beanDesc.getType()) {
                @Override
                public boolean canCreateUsingDefault() {
                    return true;
                }

                @Override
                public Object createUsingDefault(DeserializationContext context) {
                    // Objenesis creates the instance without running any constructor, so every
                    // field holds its Java default until Jackson fills it.
                    return OBJENESIS.newInstance(getValueClass());
                }
            };
        }
    }
}
