/*
 * Creates the shared Web3j client from ethereum.rpcUrl, using a WebSocket transport for URLs that
 * start with ws and HTTP otherwise, and shuts the client down with the Spring context. On the
 * WebSocket transport, losing the connection ends the JVM, first through a normal exit and then
 * through a forced halt.
 */
package net.mellelor.smartcontracts.representablestate.config;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.websocket.WebSocketService;

@Configuration
public class Web3jConfig {

    private static final Logger logger = LoggerFactory.getLogger(Web3jConfig.class);

    @Value("${ethereum.rpcUrl}")
    private String rpcUrl;

    @Bean(destroyMethod = "shutdown")
    public Web3j web3j() throws Exception {
        // Fails context startup when the URL is empty, so no bean is created without a transport.
        if (rpcUrl == null || rpcUrl.isEmpty()) {
            throw new IllegalStateException("ethereum.rpcUrl must be set");
        }

        if (rpcUrl.startsWith("ws")) {
            logger.info("Initializing Web3j with WebSocketService at {}", rpcUrl);

            WebSocketService webSocketService = new WebSocketService(rpcUrl, true);

            try {
                // Connects eagerly, so a bad endpoint shows up as a ConnectException at startup
                // rather than on first use.
                webSocketService.connect(
                        message -> {
                            // Messages are not handled here
                        },
                        error -> logger.error("WebSocket error on {}: {}", rpcUrl, error.getMessage(), error),
                        () -> {
                            logger.error("WebSocket closed for {}. Exiting JVM so container can restart.", rpcUrl);
                            // Exit from separate threads; halt follows later in case exit does not finish.
                            new Thread(() -> {
                                try {
                                    // The halt with status 2 after ten seconds is the backstop if
                                    // exit hangs, for example in a shutdown hook, because halt
                                    // skips shutdown hooks.
                                    Thread.sleep(10_000);
                                } catch (InterruptedException e) {
                                }
                                logger.error("Calling runtime halt.");
                                Runtime.getRuntime().halt(2);
                            }, "halt-thread").start();

                            new Thread(() -> {
                                try {
                                    // The exit with status 1 after one second runs the shutdown
                                    // hooks; running it on its own thread lets the close callback
                                    // return first.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                logger.error("Calling runtime exit.");
                                Runtime.getRuntime().exit(1);
                            }, "exit-thread").start();
                        }
                );
            } catch (ConnectException e) {
                throw new IllegalStateException("Failed to connect to Ethereum WebSocket at " + rpcUrl, e);
            }

            return Web3j.build(webSocketService);

        } else {
            logger.info("Initializing Web3j with HttpService at {}", rpcUrl);
            HttpService httpService = new HttpService(rpcUrl);
            return Web3j.build(httpService);
        }
    }
}
