/*
 * Exercises the starter end to end by booting a non-web SpringApplication from command-line
 * arguments, then reading the javax.net.ssl.* system properties left behind. Before each test the
 * seven keys are saved and cleared. After each test they are restored, or cleared if they were
 * absent, so values never leak between tests. run closes the context before returning the bound
 * SslPropsProperties, so the assertions rely on the system properties outliving the context.
 */
package io.arenadata.tools.ssl_props_starter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts a real SpringApplication, so the starter runs as Boot registers it. Each test leaves the
 * javax.net.ssl.* system properties as it found them.
 */
class SslPropsStarterTest {

    /**
     * Suffixes after "javax.net.ssl."; saving, restoring and the disabled check cover only these
     * seven.
     */
    private static final String[] KEYS = {"trustStore", "trustStorePassword", "trustStoreType",
            "keyStore", "keyStorePassword", "keyStoreType", "keyPassword"};

    /**
     * A null value means the property was absent before the test, so restoring clears it rather
     * than setting it.
     */
    private final Map<String, String> saved = new HashMap<>();

    /**
     * Empty on purpose: SslPropsProperties comes from what Boot registers, not from this class.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }

    @BeforeEach
    void clearSslProperties() {
        for (String key : KEYS) {
            saved.put(key, ssl(key));
            System.clearProperty("javax.net.ssl." + key);
        }
    }

    @AfterEach
    void restoreSslProperties() {
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty("javax.net.ssl." + key);
            } else {
                System.setProperty("javax.net.ssl." + key, value);
            }
        });
    }

    private static SslPropsProperties run(String... args) {
        SpringApplication app = new SpringApplication(App.class);
        // NONE keeps each run from starting a web server.
        app.setWebApplicationType(WebApplicationType.NONE);
        // Closing the context does not undo the system properties, and the returned bean stays
        // readable as a plain object.
        try (ConfigurableApplicationContext context = app.run(args)) {
            return context.getBean(SslPropsProperties.class);
        }
    }

    private static String ssl(String key) {
        return System.getProperty("javax.net.ssl." + key);
    }

    @Test
    void storeSettingsFromConfigFileAndArgumentsBecomeSystemProperties() {
        String testClass = "io/arenadata/tools/ssl_props_starter/SslPropsStarterTest.class";
        // ssl-props-test.properties holds the camelCase ssl.props.keyStorePassword.
        run("--spring.config.name=ssl-props-test", "--ssl.props.trust-store=classpath:" + testClass);

        assertThat(ssl("keyStorePassword")).isEqualTo("secret");
        // The classpath: location resolves to a real file path, and the compiled test class serves
        // as that existing file.
        assertThat(ssl("trustStore")).endsWith("/target/test-classes/" + testClass);
        assertThat(new File(ssl("trustStore"))).isFile();
    }

    @Test
    void bundleValuesWinOverSslProps() {
        run("--ssl.props.bundle=srv", "--spring.ssl.bundle.jks.srv.truststore.location=/b.jks",
                "--spring.ssl.bundle.jks.srv.truststore.type=JKS", "--spring.ssl.bundle.jks.srv.keystore.password=kp",
                "--ssl.props.trust-store=/a.jks", "--ssl.props.key-store=/k.jks");

        // Bundle srv supplies /b.jks, which replaces the /a.jks given in ssl.props.
        assertThat(ssl("trustStore")).isEqualTo("/b.jks");
        assertThat(ssl("trustStoreType")).isEqualTo("JKS");
        assertThat(ssl("keyStorePassword")).isEqualTo("kp");
        // The bundle sets no keystore location, so ssl.props key-store still applies.
        assertThat(ssl("keyStore")).isEqualTo("/k.jks");
    }

    @Test
    void jvmPropertyIsKeptUnlessOverride() {
        System.setProperty("javax.net.ssl.trustStore", "/jvm.jks");
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        run("--ssl.props.trust-store=/app.jks");
        // Without override, the preset /jvm.jks wins over /app.jks.
        assertThat(ssl("trustStore")).isEqualTo("/jvm.jks");

        run("--ssl.props.trust-store=/app.jks", "--ssl.props.override=true");
        assertThat(ssl("trustStore")).isEqualTo("/app.jks");
        // With override, the unconfigured keyStoreType is cleared: the PKCS12 set before the run
        // becomes null.
        assertThat(ssl("keyStoreType")).isNull();
    }

    @Test
    void disabledSetsNothing() {
        run("--ssl.props.enabled=false", "--ssl.props.trust-store=/app.jks", "--ssl.props.keyPassword=x");

        assertThat(Stream.of(KEYS).map(SslPropsStarterTest::ssl)).containsOnlyNulls();
    }

    @Test
    void propertiesBeanIsBound() {
        SslPropsProperties properties = run("--ssl.props.trust-store=/t.jks", "--ssl.props.keyStoreType=PKCS12",
                "--ssl.props.override=true");

        assertThat(properties.getTrustStore()).isEqualTo("/t.jks");
        assertThat(properties.getKeyStoreType()).isEqualTo("PKCS12");
        assertThat(properties.getOverride()).isTrue();
        // Unset enabled binds as null, not false.
        assertThat(properties.getEnabled()).isNull();
    }

    @Test
    void kebabCaseWinsPrefixesAreResolvedAndBlankIsSkipped() {
        run("--ssl.props.trustStore=/camel.jks", "--ssl.props.trust-store=file:/kebab.jks",
                "--ssl.props.key-store=classpath:/ssl-props-test.properties",
                "--ssl.props.keyStoreType=PKCS12", "--ssl.props.key-store-type=", "--ssl.props.key-password= ");

        // Both spellings are given, and kebab-case wins with the file: prefix stripped.
        assertThat(ssl("trustStore")).isEqualTo("/kebab.jks");
        assertThat(new File(ssl("keyStore"))).isFile();
        // The empty key-store-type does not replace the camelCase PKCS12.
        assertThat(ssl("keyStoreType")).isEqualTo("PKCS12");
        // The whitespace-only key-password is skipped.
        assertThat(ssl("keyPassword")).isNull();
    }
}
