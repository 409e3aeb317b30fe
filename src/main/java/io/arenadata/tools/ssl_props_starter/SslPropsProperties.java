/*
 * Binds the ssl.props.* settings through its constructor into an immutable holder whose values are
 * exposed by Lombok-generated getters; SslPropsAutoConfiguration registers it.
 */
package io.arenadata.tools.ssl_props_starter;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;

@Data
@ConfigurationProperties(prefix = "ssl.props")
public final class SslPropsProperties {

    /**
     * These Boolean fields stay null when unset; the defaults of true for enabled and false for
     * override exist only in SslPropsEnvironmentPostProcessor, which reads the environment
     * directly rather than this object.
     */
    private final Boolean enabled;
    private final Boolean override;
    private final String bundle; // имя бандла из spring.ssl.bundle.jks.*

    private final String trustStore;
    private final String keyStore;

    private final String trustStorePassword;
    private final String trustStoreType;
    private final String keyStorePassword;
    private final String keyStoreType;

    /**
     * Spring fills each parameter from the ssl.props key of the same name, so the parameter names
     * are what users write in configuration.
     */
    @ConstructorBinding
    public SslPropsProperties(Boolean enabled,
                              Boolean override,
                              String bundle,
                              String trustStore,
                              String keyStore,
                              String trustStorePassword,
                              String trustStoreType,
                              String keyStorePassword,
                              String keyStoreType) {
        this.enabled = enabled;
        this.override = override;
        this.bundle = bundle;
        this.trustStore = trustStore;
        this.keyStore = keyStore;
        this.trustStorePassword = trustStorePassword;
        this.trustStoreType = trustStoreType;
        this.keyStorePassword = keyStorePassword;
        this.keyStoreType = keyStoreType;
    }
}
