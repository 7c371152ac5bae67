/*
 * Once this configuration bean is initialised, installs a process-wide RxJava error handler that
 * logs errors no subscriber could receive, instead of leaving them to RxJava's default handling.
 */
package net.mellelor.smartcontracts.representablestate.config;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RxJavaConfig {
    private static final Logger log = LoggerFactory.getLogger(RxJavaConfig.class);

    @PostConstruct
    public void setupRxJavaErrorHandler() {
        // Replaces any handler set earlier, because RxJavaPlugins holds a single global handler.
        RxJavaPlugins.setErrorHandler(e -> {
            // Only an undeliverable error that wraps an IOException is lowered to a warning.
            if (e instanceof UndeliverableException && e.getCause() instanceof IOException) {
                // Usually a socket closed during shutdown; not actionable, so only a warning.
                log.warn("RxJava undeliverable IO exception during shutdown: {}", e.getMessage());
                return;
            }
            // All other errors are logged as errors.
            log.error("RxJava global error handler caught exception", e);
        });
    }
}
