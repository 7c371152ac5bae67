/*
 * Checks how AlienSnapshot reads a JSON-RPC reply. read wraps a result fragment in a full envelope
 * and parses it with the shared ObjectMapper.
 */
package org.web3j.protocol.core.methods.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.web3j.protocol.ObjectMapperFactory;

class AlienSnapshotTest {

    private static AlienSnapshot read(String result) throws Exception {
        return ObjectMapperFactory.getObjectMapper().readValue(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":" + result + "}", AlienSnapshot.class);
    }

    @Test
    void readsAReplyWithAddressesAndHashesInUxForm() throws Exception {
        // Covers a plain string, a list, a map keyed by address, and two levels of nested maps.
        AlienSnapshot.Snapshot snapshot = read("{"
                + "\"number\":42,"
                + "\"hash\":\"0xab12\","
                + "\"signers\":[\"0x01\",\"0x02\"],"
                + "\"nuggetAddress\":\"0x09\","
                + "\"tally\":{\"0x03\":7},"
                + "\"votes\":{\"0x04\":{\"candidate\":\"0x05\",\"voter\":\"0x04\",\"stake\":9}},"
                + "\"flowminerCurr\":{\"0x06\":{\"0x07\":{\"owner\":\"0x08\",\"name\":\"miner\",\"bandwidth\":3}}}"
                + "}").getSnapshot();

        assertEquals(BigInteger.valueOf(42), snapshot.getNumber());
        assertEquals("uxab12", snapshot.getHash());
        assertEquals(List.of("ux01", "ux02"), snapshot.getSigners());
        assertEquals("ux09", snapshot.getNuggetAddress());
        // Tally numbers are expected as BigInteger.
        assertEquals(Map.of("ux03", BigInteger.valueOf(7)), Map.copyOf(snapshot.getTally()));
        // The votes map is looked up by its 0x key, so its keys stay in 0x form while the
        // candidate field is rewritten.
        assertEquals("ux05", snapshot.getVotes().get("0x04").getCandidate());
        // Both key levels and owner are in ux form. The untyped bandwidth is expected as Integer
        // 3.
        assertEquals(Map.of("ux07", Map.of("owner", "ux08", "name", "miner", "bandwidth", 3)),
                snapshot.getFlowminerCurr().get("ux06"));
    }

    @Test
    void aNullResultGivesANullSnapshot() throws Exception {
        // A JSON null result gives a null snapshot.
        assertNull(read("null").getSnapshot());
    }
}
