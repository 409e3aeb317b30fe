/*
 * Spring configuration whose only effect is registering SslPropsProperties as a bound
 * configuration-properties bean.
 */
package io.arenadata.tools.ssl_props_starter;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SslPropsProperties.class)
public class SslPropsAutoConfiguration {
}
