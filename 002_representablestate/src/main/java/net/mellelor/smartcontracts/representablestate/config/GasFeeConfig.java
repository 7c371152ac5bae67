/*
 * Supplies the primary EIP-1559 gas provider, which reads fee data from the node over the shared
 * Web3j client on each call. The priority fee is the node's suggestion raised to a configured
 * minimum. The max fee is twice the latest base fee plus that tip, clipped to a configured
 * ceiling, with fixed gwei fallbacks when the RPC fails. Chain ID and EIP-1559 support are probed
 * once at construction, and the gas limit is the configured default.
 */
package net.mellelor.smartcontracts.representablestate.config;

import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.tx.gas.ContractEIP1559GasProvider;

/**
 * Applies sane defaults for EIP-1559 fees:
 *  - tip (priority fee) floors at min (e.g., 60 gwei),
 *  - cap scales from base fee (x2 + tip),
 *  - hard cap via config if provided.
 */
@Configuration
@EnableConfigurationProperties(GasFeeProperties.class)
public class GasFeeConfig {
    private static final Logger logger = LoggerFactory.getLogger(GasFeeConfig.class);


    @Bean
    @Primary
    public ContractEIP1559GasProvider contractGasProvider(
            final Web3j web3j,
            final GasFeeProperties props) {

        return new FloorEip1559GasProvider(web3j, props);
    }

    static final class FloorEip1559GasProvider implements ContractEIP1559GasProvider {
        private static final Logger logger = LoggerFactory.getLogger(FloorEip1559GasProvider.class);

        private final Web3j web3j;
        private final GasFeeProperties props;
        private final long chainId;
        private final boolean eip1559;

        FloorEip1559GasProvider(final Web3j web3j, final GasFeeProperties props) {
            this.web3j = web3j;
            this.props = props;

            // If the chain ID call throws, the provider keeps 1, and the value never changes after
            // construction.
            long id = 1L;
            try { id = web3j.ethChainId().send().getChainId().longValue(); } catch (Exception ignore) {}
            this.chainId = id;

            // Starts true, so a failed block fetch still reports EIP-1559 support; only a
            // reachable latest block without a base fee makes it false.
            boolean eip = true;
            try {
                EthBlock.Block latest = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false)
                        .send().getBlock();
                eip = latest != null && latest.getBaseFeePerGas() != null;
            } catch (Exception ignore) {}
            this.eip1559 = eip;

            logger.info("Configured gas fee provider: chainId={}, properties={}", chainId, props);
        }

        @Override public long getChainId() { return chainId; }

        /**
         * False when the node's latest block had no base fee at construction.
         */
        public boolean isEIP1559Enabled() { return eip1559; }

        @Override
        public BigInteger getMaxPriorityFeePerGas() {
            // Example: a floor of 60 gwei and a suggestion of 2 gwei give 60 gwei, while a
            // suggestion of 80 gwei is returned unchanged.
            BigInteger floor = gwei(props.getMinPriorityFeeGwei());
            try {
                var resp = web3j.ethMaxPriorityFeePerGas().send();
                BigInteger suggested = resp.getMaxPriorityFeePerGas();
                if (suggested == null) return floor;
                return suggested.max(floor);
            } catch (IOException e) {
                // No suggestion available → return floor
                return floor;
            }
        }

        @Override
        public BigInteger getMaxFeePerGas() {
            // The tip is fetched first through its own RPC call, so each max-fee request queries
            // the node for both values.
            BigInteger tip = getMaxPriorityFeePerGas();

            try {
                // Try to read baseFee from latest block
                EthBlock.Block latest = web3j.ethGetBlockByNumber(
                        DefaultBlockParameterName.LATEST, false
                ).send().getBlock();

                BigInteger base = (latest != null && latest.getBaseFeePerGas() != null)
                        ? latest.getBaseFeePerGas()
                        : web3j.ethGasPrice().send().getGasPrice(); // no baseFee → legacy gas price

                // Example: a base of 30 gwei and a tip of 60 gwei give 120 gwei; a base of 700
                // gwei gives 1460 gwei, which a 1200 gwei ceiling clips to 1200.
                BigInteger cap = base.multiply(BigInteger.TWO).add(tip);

                long capGwei = props.getMaxFeeGwei();
                if (capGwei > 0) {
                    BigInteger hard = gwei(capGwei);
                    if (cap.compareTo(hard) > 0) cap = hard;
                }
                return cap;

            } catch (IOException e) {
                // RPC failure → use hard cap or fallback
                long hard = props.getMaxFeeGwei() > 0
                        ? props.getMaxFeeGwei()
                        : Math.max(props.getMinPriorityFeeGwei() * 2, 60); // at least 60 gwei
                // Only an IOException reaches this fallback. It uses the configured ceiling when
                // that is positive, and otherwise twice the tip floor but at least 60 gwei, so a
                // 60 gwei floor with no ceiling yields 120 gwei.
                return gwei(hard);
            }
        }

        /**
         * Every transaction gets limitDefault, because limit() ignores the per-function limits and
         * the transaction-aware overload below delegates here.
         */
        @Override public BigInteger getGasLimit() { return BigInteger.valueOf(props.limit()); }
        /**
         * The legacy gas price mirrors the EIP-1559 max fee, so it follows the same cap and the
         * same fallbacks.
         */
        @Override public BigInteger getGasPrice() { return getMaxFeePerGas(); }

        @Override
        public BigInteger getGasLimit(Transaction transaction) {
            return getGasLimit();
        }


        private static BigInteger gwei(final long g) {
            return BigInteger.valueOf(g).multiply(BigInteger.valueOf(1_000_000_000L));
        }
    }
}
