/*
 * Checks two EthersUtils helpers against web3j's own signing code. hashPersonalMessage must decode
 * its 0x-hex argument to bytes and hash them like Sign.getEthereumMessageHash, and concatSig must
 * join r, s and v, in that order, into one 0x-prefixed hex string.
 */
package com.solvetra.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

class EthersUtilsTest {

    @Test
    void hashPersonalMessageHashesTheDecodedBytesWithTheEip191Prefix() {
        String message = "0x48656c6c6f2c20776f726c6421";

        assertArrayEquals(Sign.getEthereumMessageHash(Numeric.hexStringToByteArray(message)),
                EthersUtils.hashPersonalMessage(message));
    }

    @Test
    void concatSigJoinsRSAndVIntoHex() {
        ECKeyPair key = ECKeyPair.create(BigInteger.valueOf(0x5ec12e7L));
        Sign.SignatureData signature = Sign.signPrefixedMessage("hello".getBytes(StandardCharsets.UTF_8), key);

        String joined = EthersUtils.concatSig(signature);

        assertEquals("0x" + Numeric.toHexStringNoPrefix(signature.getR())
                + Numeric.toHexStringNoPrefix(signature.getS())
                + Numeric.toHexStringNoPrefix(signature.getV()), joined);
        // 130 hex digits are 65 bytes: 32 for r, 32 for s and 1 for v, so r and s must keep their
        // full 32-byte width.
        assertEquals(130, joined.length() - 2);
    }
}
