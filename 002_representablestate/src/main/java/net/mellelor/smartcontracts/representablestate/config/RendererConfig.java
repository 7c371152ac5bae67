/*
 * Creates the XML renderer, bound to the ethereum.rpc-url property, and the XML validator over a
 * fixed list of schema paths.
 */
package net.mellelor.smartcontracts.representablestate.config;

import net.mellelor.smartcontracts.representablestate.xml.EvmXmlRenderer;
import net.mellelor.smartcontracts.representablestate.xml.EvmXmlValidator;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.xml.sax.SAXException;

@Configuration
public class RendererConfig {

    /**
     * Read under the key ethereum.rpc-url, which is separate from the ethereum.rpcUrl key that
     * Web3jConfig reads, so the renderer holds its own URL rather than using the shared Web3j
     * bean.
     */
    @Value("${ethereum.rpc-url}") private String rpcUrl;

    @Bean
    public EvmXmlRenderer evmXmlRenderer() {
        return new EvmXmlRenderer(rpcUrl);
    }

    @Bean
    public EvmXmlValidator evmXmlValidator() throws SAXException {
        // The first argument is the bindings schema; the business schemas passed alongside it
        // follow.
        return new EvmXmlValidator(
                "xsd/evmstate-bindings.xsd",
                "xsd/business/contract-root.xsd", "xsd/business/fpml-demo.xsd"
        );
    }
}
