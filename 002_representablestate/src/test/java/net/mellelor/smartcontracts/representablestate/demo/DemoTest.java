/*
 * Runs the demo programs and the SmartContractDeployer they use against a local chain, then checks
 * each result by rendering the deployed contract's state. deployedByMain runs a demo's main and
 * reads the deployment record it leaves behind, checking the owner and that code exists at the
 * recorded address. Other tests deploy a demo contract, change it through the demo's update call
 * and expect the change in the next render. The last test checks that the deployer fails early on
 * a missing source file and reports a compiler failure.
 */
package net.mellelor.smartcontracts.representablestate.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.nio.file.Path;

import net.mellelor.smartcontracts.representablestate.TestChain;
import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;
import net.mellelor.smartcontracts.representablestate.xml.EvmXmlRenderer;

import org.junit.jupiter.api.Test;
import org.web3j.protocol.core.DefaultBlockParameterName;

/** The demo programs and the deployer they run on, against the chain stand-in. */
class DemoTest {

    /**
     * One renderer for all tests: it keeps no per-contract state, and each render reads the chain
     * anew.
     */
    private static final EvmXmlRenderer RENDERER = new EvmXmlRenderer(TestChain.RPC_URL);

    private interface Main {
        void run(String[] args) throws Exception;
    }

    private static String deployedByMain(Main main) throws Exception {
        // Both demo mains write the same deployment file, so it must be read right after each run,
        // before the next main overwrites it.
        main.run(new String[0]);
        JsonNode deployment = new ObjectMapper().readTree(Path.of("deployments", "besu-1337.json").toFile());
        String contract = deployment.get("ethereum.xmlrenderer.contract").asText();
        assertEquals(TestChain.SENDER.getAddress(), deployment.get("owner").asText());
        // eth_getCode returns "0x" for an address without code, so anything else means a contract
        // was really deployed there.
        assertFalse("0x".equals(TestChain.WEB3.ethGetCode(contract, DefaultBlockParameterName.LATEST).send().getCode()));
        return contract;
    }

    @Test
    void theTestAndBondDemosDeployTheirContracts() throws Exception {
        String test = deployedByMain(DemoTestContract::main);
        String bond = deployedByMain(DemoICMABond::main);

        assertTrue(RENDERER.render(test).contains("<label>Test contract</label>"));
        assertTrue(RENDERER.render(bond).contains("<isin>XS0000000009</isin>"));
    }

    @Test
    void anInstrumentUpdateShowsInTheNextRead() throws Exception {
        String instrument = SmartContractDeployer.deploy(DemoMinimalInstrument.DEMO_CONTRACT);

        // Sets notional 250000 and active false; the maturity timestamp must come back formatted
        // as a plain date.
        DemoMinimalInstrument.updateInstrument(instrument, BigInteger.valueOf(250_000), BigInteger.valueOf(1_956_528_000L), false);

        assertTrue(RENDERER.render(instrument).contains(
                "<instrument><notional>250000</notional><maturity-date>2032-01-01</maturity-date><active>false</active></instrument>"));
    }

    @Test
    void aSwapSettlementShowsInTheNextRead() throws Exception {
        String swap = SmartContractDeployer.deploy(DemoInterestRateSwap.DEMO_CONTRACT);

        // A negative amount must keep its sign in the rendered settlement.
        DemoInterestRateSwap.updateInstrument(swap, BigInteger.valueOf(1_767_225_600L), BigInteger.valueOf(-99_999));

        assertTrue(RENDERER.render(swap).contains(
                "<settlement><settlementTime>2026-01-01T00:00:00Z</settlementTime><amount>-99999</amount></settlement>"));
    }

    @Test
    void deployFailsOnAMissingFileBeforeSolcAndOnACompileError() {
        // The missing file is refused with IllegalArgumentException before any compiler runs.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> SmartContractDeployer.deploy(Path.of("examples", "Missing.sol")));
        // Only the message is checked for the compile error, so any RuntimeException type passes
        // as long as it names the failing file.
        RuntimeException broken = assertThrows(RuntimeException.class,
                () -> SmartContractDeployer.deploy(Path.of("..", "..", "test", "resources", "Broken.sol")));

        assertTrue(missing.getMessage().startsWith("Cannot find Solidity file "), missing.getMessage());
        assertTrue(broken.getMessage().startsWith("solc failed for ") && broken.getMessage().endsWith("Broken.sol (see logs above)"),
                broken.getMessage());
    }
}
