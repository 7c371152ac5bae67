/*
 * Boots the Spring application, scanning this package tree for the configuration classes, and
 * answers GET on the root path with a fixed plain string that works as a simple liveness check.
 */
package net.mellelor.smartcontracts.representablestate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication(scanBasePackages = "net.mellelor.smartcontracts.representablestate")
@RestController
public class EvmXmlRendererApplication {

    @GetMapping("/")
    public String home() {
        return "XML Representable Contract State Renderer";
    }

    public static void main(final String[] args) {
        SpringApplication.run(EvmXmlRendererApplication.class, args);
    }
}
