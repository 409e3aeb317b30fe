package io.arenadata.tools.example;

import io.arenadata.tools.ssl_props_starter.SslPropsProperties;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Stands for a user's application: it starts with the starter on its class path, then prints the
 * javax.net.ssl.* system properties and the injected SslPropsProperties bean.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner printSslProperties(SslPropsProperties properties) {
        return args -> {
            System.getProperties().stringPropertyNames().stream()
                    .filter(key -> key.startsWith("javax.net.ssl."))
                    .sorted()
                    .forEach(key -> System.out.println(key + "=" + System.getProperty(key)));
            System.out.println(properties);
        };
    }
}
