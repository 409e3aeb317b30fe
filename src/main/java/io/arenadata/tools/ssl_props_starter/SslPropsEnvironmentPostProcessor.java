/*
 * Copies SSL trust-store and key-store settings from the Spring environment into the JVM's
 * javax.net.ssl system properties before the application context starts. postProcessEnvironment
 * gathers values into a map in two passes. First it reads ssl.props.* keys through bindBlock,
 * which tries both camelCase and kebab-case names. Then it reads an optional named
 * spring.ssl.bundle.jks bundle, whose non-blank values replace the earlier ones. Each gathered
 * value goes through resolveLocation, which turns file: and classpath: prefixes into plain
 * filesystem paths where it can, and is then written as a system property; the override flag
 * decides whether existing system properties are cleared and replaced or left as they are.
 */
package io.arenadata.tools.ssl_props_starter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Setter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.config.ConfigDataEnvironmentPostProcessor;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public class SslPropsEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /**
     * Runs early, right after the config data processor has loaded application.properties. The
     * order can be changed through the setter.
     */
    private static final int DEFAULT_ORDER = ConfigDataEnvironmentPostProcessor.ORDER + 1;
    private static final String PREFIX = "ssl.props";

    /**
     * Lombok generates setOrder, so this processor's position among environment post processors
     * can be changed; getOrder reports the current value.
     */
    @Setter
    private int order = DEFAULT_ORDER;

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        // A missing ssl.props.enabled counts as true, so the processor runs unless the property is
        // explicitly set to false.
        if (!env.getProperty(PREFIX + ".enabled", Boolean.class, true)) {
            return;
        }
        boolean override = env.getProperty(PREFIX + ".override", Boolean.class, false);
        // With override on, all seven SSL system properties are cleared first, so any key not
        // supplied below ends up unset rather than keeping an older value.
        if (override) {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
            System.clearProperty("javax.net.ssl.keyStoreType");
            System.clearProperty("javax.net.ssl.keyPassword");
        }
        Map<String, String> toSet = new HashMap<>();
        // 1) Значения из ssl.props.*
        bindBlock(env, toSet,
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType");
        bindBlock(env, toSet,
                "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType", "javax.net.ssl.keyPassword");

        // 2) Если указан бандл spring.ssl.bundle.jks.<name>, его заданные значения перекрывают ssl.props.*
        String bundle = env.getProperty(PREFIX + ".bundle");
        if (StringUtils.hasText(bundle)) {
            String base = "spring.ssl.bundle.jks." + bundle + ".";
            putIfPresent(env, toSet, base + "truststore.location", "javax.net.ssl.trustStore");
            putIfPresent(env, toSet, base + "truststore.password", "javax.net.ssl.trustStorePassword");
            putIfPresent(env, toSet, base + "truststore.type", "javax.net.ssl.trustStoreType");
            putIfPresent(env, toSet, base + "keystore.location", "javax.net.ssl.keyStore");
            putIfPresent(env, toSet, base + "keystore.password", "javax.net.ssl.keyStorePassword");
            putIfPresent(env, toSet, base + "keystore.type", "javax.net.ssl.keyStoreType");
            putIfPresent(env, toSet, base + "key.password", "javax.net.ssl.keyPassword");
        }

        // Применяем в System properties
        toSet.forEach((k, v) -> {
            if (!StringUtils.hasText(v)) {
                return;
            }
            // Without override, a system property that is already set, for example by
            // -Djavax.net.ssl.trustStore on the command line, is kept and the environment value is
            // dropped.
            if (!override && System.getProperty(k) != null) {
                return;
            }
            // resolveLocation is applied to every value, passwords and types included, not only to
            // store locations.
            System.setProperty(k, resolveLocation(v));
        });
    }

    private void bindBlock(Environment env, Map<String, String> map, String... keys) {
        for (String key : keys) {
            // For javax.net.ssl.trustStore the leaf is trustStore, so ssl.props.trustStore is read
            // and then ssl.props.trust-store; when both are set, the kebab-case value is put
            // second and wins.
            String leaf = key.substring(key.lastIndexOf('.') + 1);
            Stream.of(leaf, toKebabCase(leaf)).forEach(l -> putIfPresent(env, map, PREFIX + "." + l, key));
        }
    }

    /**
     * Inserts a dash before each uppercase letter except the first character and lowercases that
     * letter; for example, keyStorePassword becomes key-store-password.
     */
    private String toKebabCase(String leaf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < leaf.length(); i++) {
            char c = leaf.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Missing or blank values are skipped, so they never overwrite a value gathered earlier.
     */
    private void putIfPresent(Environment env, Map<String, String> map, String propKey, String sysKey) {
        String val = env.getProperty(propKey);
        if (StringUtils.hasText(val)) {
            map.put(sysKey, val);
        }
    }

    /**
     * file:/etc/ts.jks becomes /etc/ts.jks; values with no classpath: prefix are returned
     * unchanged.
     */
    private String resolveLocation(String value) {
        if (value.startsWith("file:")) {
            return value.substring("file:".length());
        }
        if (!value.startsWith("classpath:")) {
            return value;
        }
        // classpath:/certs/ts.jks is looked up as certs/ts.jks through the context class loader;
        // if no such resource is found, the original string is kept.
        String path = StringUtils.trimLeadingCharacter(value.substring("classpath:".length()), '/');
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) {
            return value;
        }
        try {
            String resolved = url.toURI().getPath();
            // ресурс внутри jar не имеет пути в файловой системе
            return resolved != null ? resolved : value;
        } catch (Exception ex) {
            // A URL that cannot be turned into a URI also falls back to the original string.
            return value;
        }
    }
}
