/*
 * Starts the whole Spring Boot application on a random port and drives its HTTP endpoints through
 * TestRestTemplate: the greeting, the build info, rendering of a deployed TestContract as one
 * document or one part, schema validation of each demo contract, and expansion of
 * integrity-checked includes. One TestContract is deployed for all tests. A loopback HTTP server
 * serves include resources from the INCLUDED map, which it reads on every request, so a test can
 * add a resource after the server has started. The include test writes parts 2 and 3 of the shared
 * contract on chain.
 */
package net.mellelor.smartcontracts.representablestate;

import static net.mellelor.smartcontracts.representablestate.TestChain.includePart;
import static net.mellelor.smartcontracts.representablestate.TestChain.integrity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.mellelor.smartcontracts.representablestate.demo.DemoInterestRateSwap;
import net.mellelor.smartcontracts.representablestate.demo.DemoMinimalInstrument;
import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;
import net.mellelor.smartcontracts.representablestate.xml.EvmXmlValidator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.xml.sax.SAXException;

/** The service's jobs, through the running application against the chain stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EvmXmlRendererApplicationTest {

    private static String testContract;
    private static HttpServer includes;
    private static final Map<String, String> INCLUDED = new HashMap<>();

    @Autowired
    private TestRestTemplate http;

    @BeforeAll
    static void deploy() throws Exception {
        testContract = SmartContractDeployer.deploy(Path.of("examples", "TestContract.sol"));
        // The server looks paths up in INCLUDED on each request, so entries put in later by a test
        // are still served.
        includes = TestChain.serve(INCLUDED);
    }

    @AfterAll
    static void stop() {
        includes.stop(0);
    }

    /**
     * Fails the test unless the status is 200, passing the response body as the assertion message
     * so the server's error text shows in the report.
     */
    private String get(String path) {
        ResponseEntity<String> response = http.getForEntity(path, String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode(), response.getBody());
        return response.getBody();
    }

    @Test
    void greets() {
        assertEquals("XML Representable Contract State Renderer", get("/"));
    }

    @Test
    void tellsTheBuild() {
        String version = get("/version");
        assertTrue(version.contains("\"artifact\":\"representablestate\""), version);
        assertTrue(version.contains("\"version\":\"0.0.1-SNAPSHOT\""), version);
    }

    @Test
    void rendersTheWholeStateWithTheChainContext() {
        String xml = get("/xml?contract=" + testContract);

        // 1337 is the chain id that TestChain signs its transactions with, so the rendered root
        // carries the id of the chain the contract lives on.
        assertTrue(xml.contains(" evmstate:chain-id=\"1337\""), xml);
        assertTrue(xml.contains(" evmstate:contract-address=\"" + testContract + "\""), xml);
        assertTrue(Pattern.compile(" evmstate:block-number=\"\\d+\"").matcher(xml).find(), xml);
        assertTrue(xml.contains(" evmstate:renderer-id=\"net.mellelor.smartcontracts.representablestate.xml.EvmXmlRenderer\""), xml);
        // count-hex shows the same value as count, since 0x64 is 100. data-hex and data-base64 are
        // one byte string in two encodings, so both bindings read the same contract value.
        assertTrue(xml.contains("<owner>" + TestChain.SENDER.getAddress() + "</owner>"
                + "<count>100</count><count-hex>0x64</count-hex><delta>-42</delta><flag>true</flag>"
                + "<label>Test contract</label><data-hex>0xcafebabe</data-hex><data-base64>yv66vg==</data-base64>"), xml);
        // The backreference \1 makes the test pass only when created-date repeats the date part of
        // the created timestamp, so both are derived from one on-chain time.
        assertTrue(Pattern.compile("<created>(\\d{4}-\\d\\d-\\d\\d)T\\d\\d:\\d\\d:\\d\\dZ</created><created-date>\\1</created-date>")
                .matcher(xml).find(), xml);
        assertTrue(xml.contains("<amount>12345.6789</amount><range max=\"99\" min=\"1\"/>"
                + "<values><value>1</value><value>2</value><value>3</value></values>"), xml);
        // After rendering, no binding attribute may remain in the output; the calls are replaced
        // by their values.
        assertFalse(xml.contains("evmstate:call"), xml);
    }

    @Test
    void rendersOnePart() {
        String scalars = get("/xml/part?contract=" + testContract + "&partid=0");
        String values = get("/xml/part?contract=" + testContract + "&partid=1");

        // Each part renders only its own elements: part 0 holds the scalars and part 1 the value
        // list, and neither leaks into the other.
        assertTrue(scalars.contains("<count>100</count>") && !scalars.contains("<values>"), scalars);
        assertTrue(values.contains("<values><value>1</value>") && !values.contains("<count>"), values);
    }

    @Test
    void validatesEachDemoContractAndRefusesAStateOutsideItsType() throws Exception {
        String instrument = SmartContractDeployer.deploy(Path.of("examples", "MinimalInstrument.sol"));
        String swap = SmartContractDeployer.deploy(Path.of("examples", "InterestRateSwapSettleToMarket.sol"));
        String bond = SmartContractDeployer.deploy(Path.of("examples", "BondDataTaxonomyDemo.sol"));
        // The swap is validated with one settlement already recorded.
        DemoInterestRateSwap.updateInstrument(swap, BigInteger.valueOf(1_767_225_600L), BigInteger.valueOf(-250));
        for (String contract : new String[] {testContract, instrument, swap, bond}) {
            assertEquals("VALID", get("/xml/validate?contract=" + contract), contract);
        }

        // A notional of zero breaks the schema's positiveInteger type. The endpoint answers 400
        // with a body that starts with "INVALID: " and names the failed type.
        DemoMinimalInstrument.updateInstrument(instrument, BigInteger.ZERO, BigInteger.valueOf(1_893_456_000L), true);
        ResponseEntity<String> invalid = http.getForEntity("/xml/validate?contract=" + instrument, String.class);

        assertEquals(HttpStatus.BAD_REQUEST, invalid.getStatusCode());
        assertTrue(invalid.getBody().startsWith("INVALID: ") && invalid.getBody().contains("positiveInteger"),
                invalid.getBody());
    }

    @Test
    void validatesAgainstASchemaThatIncludesASiblingOnTheClasspath() throws Exception {
        // Builds the validator straight from two classpath schema paths, without the application
        // context.
        EvmXmlValidator validator = new EvmXmlValidator("xsd/evmstate-bindings.xsd", "xsd/terms/terms.xsd");

        validator.validate("<terms xmlns=\"urn:evm:demo:terms\">Governing law: German law</terms>");
        // An empty terms element is refused, so the schema requires text content.
        assertThrows(SAXException.class, () -> validator.validate("<terms xmlns=\"urn:evm:demo:terms\"/>"));
    }

    @Test
    void expandsAnIncludeWhoseIntegrityMatchesAndRefusesOneThatDoesNot() throws Exception {
        String terms = "<terms xmlns=\"urn:evm:demo:terms\">Governing law: German law</terms>";
        INCLUDED.put("/terms.xml", terms);
        String href = "href=\"" + TestChain.baseUrl(includes) + "/terms.xml\"";
        // Part 2 carries the digest of the exact served text. Part 3 carries the digest of that
        // text plus one space, so the fetched bytes cannot match it.
        TestChain.setPart(testContract, 2, includePart(href + " evmstate:integrity=\"" + integrity(terms) + "\""));
        TestChain.setPart(testContract, 3, includePart(href + " evmstate:integrity=\"" + integrity(terms + " ") + "\""));

        String expanded = get("/xml/part?contract=" + testContract + "&partid=2");
        ResponseEntity<String> refused = http.getForEntity("/xml/part?contract=" + testContract + "&partid=3", String.class);

        assertTrue(expanded.contains("<terms xmlns=\"urn:evm:demo:terms\">Governing law: German law</terms>"), expanded);
        // The include element is replaced by the fetched content, not kept beside it.
        assertFalse(expanded.contains("xi:include"), expanded);
        // A digest mismatch reaches the client as a 500 error, not as a rendered part.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, refused.getStatusCode());
    }
}
