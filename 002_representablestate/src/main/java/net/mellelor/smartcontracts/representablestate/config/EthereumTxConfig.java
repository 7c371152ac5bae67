/*
 * Builds the signing beans only when ethereum.tx.enabled is exactly true. A key from configuration
 * becomes Credentials, which together with the shared Web3j client and a chain ID form a
 * RawTransactionManager that signs transactions locally before sending them.
 */
package net.mellelor.smartcontracts.representablestate.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;
import org.web3j.tx.gas.DefaultGasProvider;

/** Enables transaction signing & sending only when explicitly requested. */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "ethereum.tx.enabled", havingValue = "true")
public class EthereumTxConfig {

    @Bean
    Credentials credentials(@Value("${ethereum.sender.privateKey:}") final String pkHex) {
        String pk = pkHex.trim();
        if (pk.isBlank()) {
            throw new IllegalStateException("ethereum.sender.privateKey is required when ethereum.tx.enabled=true");
        }
        // Strips an optional 0x or 0X prefix, so a prefixed 66-character key and a bare
        // 64-character key pass the same length and hex check.
        if (pk.startsWith("0x") || pk.startsWith("0X")) pk = pk.substring(2);
        if (pk.length() != 64 || !pk.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid ethereum.sender.privateKey: must be 64 hex chars (optionally 0x-prefixed)");
        }
        return Credentials.create(pk); // no logging of secrets
    }

    @Bean
    TransactionManager txManager(final Web3j web3j,
                                 final Credentials credentials,
                                 @Value("${ethereum.chainId:1}") final long chainId) {
        // The chain ID comes from ethereum.chainId and defaults to 1; it is not read from the
        // node, so it must match the network behind the RPC URL.
        return new RawTransactionManager(web3j, credentials, chainId);
    }

    @Bean
    ContractGasProvider gasProvider() {
        return new DefaultGasProvider();
    }
}
