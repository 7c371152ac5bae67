/*
 * Binds the ethereum.gas properties: a priority-fee floor and a max-fee ceiling in gwei, a default
 * gas limit, and optional per-function limits that fall back to that default.
 */
package net.mellelor.smartcontracts.representablestate.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ethereum.gas")
public class GasFeeProperties {
    /**
     * These defaults apply when a property is unset; a max fee of zero or less turns off the
     * ceiling in GasFeeConfig.
     */
    private long minPriorityFeeGwei = 60L;  // 10^9 wei
    private long maxFeeGwei = 1200L;        // hard cap
    private long limitDefault = 1_000_000L;
    /**
     * Boxed, so an unset limit stays null and limitFor can tell it apart from a configured value.
     */
    private Long limitFulfillDecryption;
    private Long limitFulfillVerification;
    private Long limitFulfillEncryptedHashedKeyGeneration;

    public long getMinPriorityFeeGwei() { return minPriorityFeeGwei; }
    public void setMinPriorityFeeGwei(long v) { this.minPriorityFeeGwei = v; }

    public long getMaxFeeGwei() { return maxFeeGwei; }
    public void setMaxFeeGwei(long v) { this.maxFeeGwei = v; }

    public long getLimitDefault() { return limitDefault; }
    public void setLimitDefault(long v) { this.limitDefault = v; }

    public Long getLimitFulfillDecryption() { return limitFulfillDecryption; }
    public void setLimitFulfillDecryption(Long v) { this.limitFulfillDecryption = v; }

    public Long getLimitFulfillVerification() { return limitFulfillVerification; }
    public void setLimitFulfillVerification(Long v) { this.limitFulfillVerification = v; }

    public Long getLimitFulfillEncryptedHashedKeyGeneration() { return limitFulfillEncryptedHashedKeyGeneration; }
    public void setLimitFulfillEncryptedHashedKeyGeneration(Long v) { this.limitFulfillEncryptedHashedKeyGeneration = v; }

    /**
     * Example: with limitDefault 1,000,000 and limitFulfillVerification 300,000,
     * fulfillVerification gives 300,000, fulfillDecryption with no override gives 1,000,000, and a
     * null or unknown name also gives the default.
     */
    public long limitFor(String fn) {
        if (fn == null) return limitDefault;
        switch (fn) {
            case "fulfillDecryption": return nvl(limitFulfillDecryption, limitDefault);
            case "fulfillVerification": return nvl(limitFulfillVerification, limitDefault);
            case "fulfillEncryptedHashedKeyGeneration": return nvl(limitFulfillEncryptedHashedKeyGeneration, limitDefault);
            default: return limitDefault;
        }
    }
    private static long nvl(Long v, long d) { return v == null ? d : v; }

    /**
     * Ignores the per-function overrides.
     */
    public long limit() {
        return limitDefault;
    }
}
