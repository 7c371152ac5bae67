package net.mellelor.smartcontracts.representablestate.xml;

import static net.mellelor.smartcontracts.representablestate.TestChain.RPC_URL;
import static net.mellelor.smartcontracts.representablestate.TestChain.includePart;
import static net.mellelor.smartcontracts.representablestate.TestChain.integrity;
import static net.mellelor.smartcontracts.representablestate.TestChain.part;
import static net.mellelor.smartcontracts.representablestate.TestChain.setPart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.mellelor.smartcontracts.representablestate.TestChain;
import net.mellelor.smartcontracts.representablestate.demo.DemoInterestRateSwap;
import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The renderer's rules, on demo contracts deployed to the chain stand-in. */
class EvmXmlRendererTest {

    /**
     * Namespace declarations for hand-written include resources, which are not built with
     * TestChain.part.
     */
    private static final String XI = " xmlns:xi=\"http://www.w3.org/2001/XInclude\" xmlns:evmstate=\"urn:evm:state:1.0\"";
    /**
     * Gives an include the integrity attribute in the required form without computing it from any
     * text.
     */
    private static final String ANY_INTEGRITY = " evmstate:integrity=\"keccak256-0x" + "00".repeat(32) + "\"";

    private static final Map<String, String> SERVED = new HashMap<>();
    private static HttpServer server;
    private static String base;
    private static String testContract;
    private static EvmXmlRenderer renderer;

    @BeforeAll
    static void deploy() throws Exception {
        server = TestChain.serve(SERVED);
        base = TestChain.baseUrl(server);
        testContract = SmartContractDeployer.deploy(Path.of("examples", "TestContract.sol"));
        // Built after the server has started, because the gateway base needs the server's port.
        renderer = new EvmXmlRenderer(RPC_URL,
                EvmXmlRenderer.XIncludeOptions.builder().ipfsGatewayBase(base + "/ipfs/").build());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Returns only the message, so each test can compare the exact wording the renderer produces.
     */
    private static String failure(Class<? extends Throwable> type, Executable render) {
        return assertThrows(type, render).getMessage();
    }

    @Test
    void formatsRefuseWhatTheyDoNotKnow() throws Exception {
        setPart(testContract, 10, part("<count evmstate:call=\"count()(uint256)\" evmstate:format=\"roman\"/>"));
        setPart(testContract, 11, part("<data evmstate:call=\"data()(bytes)\"/>"));

        assertEquals("Unsupported BigInteger format: roman",
                failure(UnsupportedOperationException.class, () -> renderer.renderPart(testContract, BigInteger.valueOf(10))));
        // A bytes binding without a format attribute is also refused; the message then names no
        // format.
        assertEquals("Unsupported bytes format: ",
                failure(UnsupportedOperationException.class, () -> renderer.renderPart(testContract, BigInteger.valueOf(11))));
    }

    @Test
    void multiBindingWithoutTargetsWritesEachValueAsTheText() throws Exception {
        setPart(testContract, 12, part("<last evmstate:calls=\"minValue()(uint256);maxValue()(uint256)\"/>"));

        // Both calls write the element text in turn, so only the last value remains: maxValue, 99.
        assertTrue(renderer.renderPart(testContract, BigInteger.valueOf(12)).contains("<last>99</last>"));
    }

    @Test
    void tupleArrayRendersOneRowPerSettlementInOrder() throws Exception {
        String swap = SmartContractDeployer.deploy(Path.of("examples", "InterestRateSwapSettleToMarket.sol"));
        // Rendered before any settlement, so the array must come out as an empty settlements
        // element.
        String none = renderer.render(swap);
        DemoInterestRateSwap.updateInstrument(swap, BigInteger.valueOf(1_767_225_600L), BigInteger.valueOf(-250));
        DemoInterestRateSwap.updateInstrument(swap, BigInteger.valueOf(1_767_312_000L), BigInteger.valueOf(75_000));

        String two = renderer.render(swap);

        assertTrue(none.contains("<settlements/>"), none);
        // Rows follow the on-chain order of the settlements, and each tuple field becomes a child
        // element.
        assertTrue(two.contains("<settlements>"
                + "<settlement><settlementTime>2026-01-01T00:00:00Z</settlementTime><amount>-250</amount></settlement>"
                + "<settlement><settlementTime>2026-01-02T00:00:00Z</settlementTime><amount>75000</amount></settlement>"
                + "</settlements>"), two);
    }

    @Test
    void aPartAtABlockNeedsItsPartId() throws Exception {
        BigInteger block = TestChain.WEB3.ethBlockNumber().send().getBlockNumber();

        // The three-argument form renders the part as of the given block number.
        assertTrue(renderer.renderPart(testContract, block, BigInteger.ONE).contains("<values><value>1</value>"));
        assertEquals("Missing partId", failure(IllegalArgumentException.class, () -> renderer.renderPart(testContract, block, null)));
    }

    @Test
    void includesRefuseLoopsDepthOtherSchemesAndXPointers() throws Exception {
        // loop.xml includes itself. Part 20 fetches it with a matching digest, so the failure can
        // only come from the include inside it.
        String loop = "<loop" + XI + "><xi:include href=\"" + base + "/loop.xml\"" + ANY_INTEGRITY + "/></loop>";
        String deep = "<deep" + XI + "><xi:include href=\"" + base + "/loop.xml\"" + ANY_INTEGRITY + "/></deep>";
        SERVED.put("/loop.xml", loop);
        SERVED.put("/deep.xml", deep);
        setPart(testContract, 20, includePart("href=\"" + base + "/loop.xml\" evmstate:integrity=\"" + integrity(loop) + "\""));
        setPart(testContract, 21, includePart("href=\"" + base + "/deep.xml\" evmstate:integrity=\"" + integrity(deep) + "\""));
        setPart(testContract, 22, includePart("href=\"ftp://127.0.0.1/terms.xml\"" + ANY_INTEGRITY));
        // The xpointer attribute alone makes this include fail.
        setPart(testContract, 23, includePart("href=\"" + base + "/deep.xml\" xpointer=\"element(/1)\"" + ANY_INTEGRITY));
        // A depth of 1 allows the part's include of deep.xml but not the include inside deep.xml,
        // which would be a second level.
        EvmXmlRenderer shallow = new EvmXmlRenderer(RPC_URL, EvmXmlRenderer.XIncludeOptions.builder().maxDepth(1).build());

        assertTrue(failure(IllegalStateException.class, () -> renderer.renderPart(testContract, BigInteger.valueOf(20)))
                .startsWith("XInclude loop detected: " + base + "/loop.xml -> " + base + "/loop.xml"));
        assertEquals("XInclude maximum depth exceeded (1).",
                failure(IllegalStateException.class, () -> shallow.renderPart(testContract, BigInteger.valueOf(21))));
        assertTrue(failure(UnsupportedOperationException.class, () -> renderer.renderPart(testContract, BigInteger.valueOf(22)))
                .startsWith("xi:include scheme 'ftp' is not allowed."));
        assertEquals("xi:include xpointer is not supported in this profile.",
                failure(UnsupportedOperationException.class, () -> renderer.renderPart(testContract, BigInteger.valueOf(23))));
    }

    @Test
    void includesAnIpfsResourceThroughTheGateway() throws Exception {
        String terms = "<terms xmlns=\"urn:evm:demo:terms\">Listed in Luxembourg</terms>";
        SERVED.put("/ipfs/bafybeigdyrzt5sfp7udm7hu76uh7y26nf3efuylqabf3oclgtqy55fbzdi/terms.xml", terms);
        setPart(testContract, 30, includePart(
                "href=\"ipfs://bafybeigdyrzt5sfp7udm7hu76uh7y26nf3efuylqabf3oclgtqy55fbzdi/terms.xml\""
                        + " evmstate:integrity=\"" + integrity(terms) + "\""));

        // The fetched text must appear unchanged, and its digest must match the integrity
        // attribute.
        assertTrue(renderer.renderPart(testContract, BigInteger.valueOf(30)).contains(terms));
    }
}
