/*
 * Hashes hex data with the Ethereum signed-message prefix, and packs a web3j signature into one
 * hex string.
 */
package com.solvetra.adapter

import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object EthersUtils {
    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        val dataBytes = Numeric.hexStringToByteArray(data)
        // The length is the decoded byte count, not the hex character count; "0xabcd" gives 2.
        val prefix = "\u0019Ethereum Signed Message:\n${dataBytes.size}"
        val prefixBytes = prefix.toByteArray(charset = Charsets.UTF_8)
        val resultBytes = prefixBytes + dataBytes
        return Hash.sha3(resultBytes)
    }

    @JvmStatic
    fun concatSig(data: Sign.SignatureData): String {
        val vInt = Numeric.toBigInt(data.v).toInt()
        // r and s are left-padded to 64 hex digits (32 bytes), so v always starts at digit 128.
        val r = Numeric.toHexStringNoPrefixZeroPadded(
            Numeric.toBigInt(data.r),
            64
        )
        val s = Numeric.toHexStringNoPrefixZeroPadded(
            Numeric.toBigInt(data.s),
            64
        )
        // v gets no padding: 27 becomes "1b", but a value below 16 gives a single digit.
        val v = Integer.toHexString(vInt)
        return Numeric.prependHexPrefix(r + s + v)

    }
}
