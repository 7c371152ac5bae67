/*
 * Builds the program's chain configuration classes into small Spring contexts with
 * ApplicationContextRunner and checks what the resulting beans do against a live local node. It
 * covers the Web3j client over HTTP and WebSocket, log delivery by filter subscription and by
 * polling, EIP-1559 fee pricing with its floor, cap and offline defaults, signing with a
 * configured key, and the RxJava error handler. One MinimalInstrument is deployed and updated
 * twice before all tests, so the listener tests have two ordered logs to read. Each test derives
 * its own runner with withPropertyValues, which returns a new runner and leaves PROGRAM's base
 * properties as they are.
 */
package net.mellelor.smartcontracts.representablestate.config;

import static net.mellelor.smartcontracts.representablestate.TestChain.RPC_URL;
import static net.mellelor.smartcontracts.representablestate.TestChain.WEB3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.plugins.RxJavaPlugins;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mellelor.smartcontracts.representablestate.TestChain;
import net.mellelor.smartcontracts.representablestate.demo.DemoMinimalInstrument;
import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;
import net.mellelor.smartcontracts.representablestate.web3j.Web3JListener;
import net.mellelor.smartcontracts.representablestate.web3j.Web3JService;
import net.mellelor.smartcontracts.representablestate.xml.EvmXmlRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractEIP1559GasProvider;
import org.web3j.tx.gas.ContractGasProvider;
import org.web3j.utils.Numeric;

/** The chain beans that the service creates for its callers, built as the program builds them. */
class ChainBeansTest {

    /**
     * One gwei in wei (10^9), the unit the fee properties and expected fees are given in.
     */
    private static final BigInteger GWEI = BigInteger.TEN.pow(9);
    private static final String KEY = System.getenv("PRIVATE_KEY");

    /**
     * A 100 ms poll interval keeps the polling listener test within its ten-second waits.
     */
    private static final ApplicationContextRunner PROGRAM = new ApplicationContextRunner()
            .withUserConfiguration(Web3jConfig.class, GasFeeConfig.class, EthereumTxConfig.class, RxJavaConfig.class,
                    Web3JListener.class, Web3JService.class)
            .withPropertyValues("ethereum.rpcUrl=" + RPC_URL, "ethereum.listener.pollIntervalMs=100");

    private static String instrument;

    @BeforeAll
    static void deployAndUpdateTwice() throws Exception {
        instrument = SmartContractDeployer.deploy(Path.of("examples", "MinimalInstrument.sol"));
        // Two updates with notionals 1 and 2 are mined as separate transactions, which the
        // subscription test relies on when it checks that the blocks strictly increase.
        DemoMinimalInstrument.updateInstrument(instrument, BigInteger.ONE, BigInteger.valueOf(1_956_528_000L), true);
        DemoMinimalInstrument.updateInstrument(instrument, BigInteger.TWO, BigInteger.valueOf(1_956_528_000L), true);
    }

    private static BigInteger notional(Log log) {
        // The first 66 characters of the log data are "0x" plus 64 hex digits, the first 32-byte
        // word, which the tests read as the notional.
        return Numeric.toBigInt(log.getData().substring(0, 66));
    }

    /** The messages of a failed start, outermost first. */
    private static List<String> startFailure(ApplicationContextRunner runner) {
        List<String> messages = new ArrayList<>();
        runner.run(context -> {
            // getStartupFailure is null for a context that started, so a successful start yields
            // an empty list.
            for (Throwable cause = context.getStartupFailure(); cause != null; cause = cause.getCause()) {
                messages.add(cause.getMessage());
            }
        });
        return messages;
    }

    /**
     * A Consumer cannot throw checked exceptions, and the fee getters may throw them.
     */
    private interface FeeCheck {
        void accept(ContractEIP1559GasProvider fees) throws Exception;
    }

    /** Runs a check on the fee provider of a program context built with the given properties. */
    private static void withFees(FeeCheck check, String... properties) {
        // Each call builds and closes a fresh context, so fees are fetched anew with exactly the
        // given overrides on top of PROGRAM.
        PROGRAM.withPropertyValues(properties).run(context -> check.accept(context.getBean(ContractEIP1559GasProvider.class)));
    }

    private static BigInteger baseFee() throws Exception {
        // Reads the base fee of the latest block the same way the fee test's expected value needs
        // it.
        return WEB3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().getBlock().getBaseFeePerGas();
    }

    @Test
    void theClientAnswersOverHttpAndOverAWebSocket() throws Exception {
        PROGRAM.run(context -> assertTrue(context.getBean(Web3JService.class).getClientVersion().startsWith("Ganache/")));

        // Closing this context closes the socket, and a closed socket ends the process by design:
        // the context stays open until the test JVM ends.
        ApplicationContext overWebSocket = new SpringApplicationBuilder(Web3jConfig.class, Web3JService.class)
                .web(WebApplicationType.NONE).registerShutdownHook(false)
                .properties("ethereum.rpcUrl=ws://127.0.0.1:8545").run();
        assertTrue(overWebSocket.getBean(Web3JService.class).getClientVersion().startsWith("Ganache/"));
    }

    @Test
    void aWebSocketStartWithoutANodeFails() {
        // Nothing listens on port 1, so the WebSocket connect fails during startup; the message
        // may sit at any level of the cause chain, which startFailure flattens.
        assertTrue(startFailure(PROGRAM.withPropertyValues("ethereum.rpcUrl=ws://127.0.0.1:1"))
                .contains("Failed to connect to Ethereum WebSocket at ws://127.0.0.1:1"));
    }

    @Test
    void theFilterSubscriptionDeliversTheLogsInOrderUntilClosed() throws Exception {
        BlockingQueue<Log> logs = new LinkedBlockingQueue<>();
        PROGRAM.run(context -> {
            Web3JListener.ListenerHandle handle = context.getBean(Web3JListener.class)
                    .listenToLogs(instrument, (BigInteger) null, logs::add, Throwable::printStackTrace);
            Log first = logs.poll(10, TimeUnit.SECONDS);
            Log second = logs.poll(10, TimeUnit.SECONDS);
            handle.close();

            assertEquals(BigInteger.ONE, notional(first));
            assertEquals(BigInteger.TWO, notional(second));
            assertTrue(first.getBlockNumber().compareTo(second.getBlockNumber()) < 0);
            // Closing the handle must report it as closed once it has returned.
            assertFalse(handle.isOpen());
        });
    }

    @Test
    void pollingRedeliversAfterAFailedDeliveryAndStopsWhenClosed() throws Exception {
        BlockingQueue<Log> logs = new LinkedBlockingQueue<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        AtomicBoolean failNext = new AtomicBoolean(true);
        PROGRAM.run(context -> {
            Web3JListener.ListenerHandle handle = context.getBean(Web3JListener.class).listenToLogsPolling(
                    instrument, new DefaultBlockParameterNumber(0), log -> {
                        logs.add(log);
                        if (failNext.getAndSet(false)) {
                            throw new IllegalStateException("delivery failed");
                        }
                    }, errors::add);
            List<BigInteger> delivered = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                delivered.add(notional(logs.poll(10, TimeUnit.SECONDS)));
            }
            handle.close();
            // This update is mined after close; if polling went on, its log with notional 10 would
            // reach the queue within the one-second wait below.
            DemoMinimalInstrument.updateInstrument(instrument, BigInteger.TEN, BigInteger.valueOf(1_956_528_000L), true);

            assertEquals(List.of(BigInteger.ONE, BigInteger.ONE, BigInteger.TWO), delivered);
            assertEquals("delivery failed", errors.get(0).getMessage());
            assertNull(logs.poll(1, TimeUnit.SECONDS));
        });
    }

    @Test
    void theTipFloorsAtTheMinimumUnlessTheNodeSuggestsMore() throws Exception {
        BigInteger suggested = WEB3.ethMaxPriorityFeePerGas().send().getMaxPriorityFeePerGas();

        // With default settings the tip is 60 gwei. The node's own suggestion must be lower, since
        // it wins once the floor is set to 0 on the next line.
        withFees(fees -> assertEquals(GWEI.multiply(BigInteger.valueOf(60)), fees.getMaxPriorityFeePerGas()));
        withFees(fees -> assertEquals(suggested, fees.getMaxPriorityFeePerGas()), "ethereum.gas.minPriorityFeeGwei=0");
    }

    @Test
    void theMaxFeeIsTwiceTheBaseFeePlusTheTipCutToTheCap() throws Exception {
        // The expected value is twice the latest base fee plus the 60 gwei tip. With a base fee of
        // 1 gwei that gives 2 + 60 = 62 gwei, which a cap of 60 gwei cuts to 60.
        BigInteger uncapped = baseFee().multiply(BigInteger.TWO).add(GWEI.multiply(BigInteger.valueOf(60)));

        // A maxFeeGwei of 0 turns the cap off.
        withFees(fees -> assertEquals(uncapped, fees.getMaxFeePerGas()), "ethereum.gas.maxFeeGwei=0");
        withFees(fees -> assertEquals(GWEI.multiply(BigInteger.valueOf(60)), fees.getMaxFeePerGas()), "ethereum.gas.maxFeeGwei=60");
    }

    @Test
    void feesFallBackWhenTheNodeIsGone() {
        withFees(defaults -> {
            // With no node reachable, the provider falls back to chain id 1, the 60 gwei tip floor
            // and a 1200 gwei maximum fee.
            assertEquals(1L, defaults.getChainId());
            assertEquals(GWEI.multiply(BigInteger.valueOf(60)), defaults.getMaxPriorityFeePerGas());
            assertEquals(GWEI.multiply(BigInteger.valueOf(1200)), defaults.getMaxFeePerGas());
        }, "ethereum.rpcUrl=http://127.0.0.1:1");
        // With the cap off and the floor lowered to 40 gwei, the offline maximum fee is 80 gwei.
        withFees(uncapped -> assertEquals(GWEI.multiply(BigInteger.valueOf(80)), uncapped.getMaxFeePerGas()),
                "ethereum.rpcUrl=http://127.0.0.1:1", "ethereum.gas.maxFeeGwei=0", "ethereum.gas.minPriorityFeeGwei=40");
    }

    /** A contract call as web3j's generated wrappers make it. */
    private static final class Instrument extends Contract {
        Instrument(String address, Web3j web3j, TransactionManager transactionManager, ContractGasProvider gasProvider) {
            super("", address, web3j, transactionManager, gasProvider);
        }

        TransactionReceipt update(long notional) throws Exception {
            // executeRemoteCallTransaction uses the transaction manager and gas provider passed to
            // the constructor, so the signer and fees in the receipt come from the program's
            // beans.
            return executeRemoteCallTransaction(new Function("update",
                    List.of(new Uint256(notional), new Uint256(1_956_528_000L), new Bool(true)), List.of())).send();
        }
    }

    @Test
    void aContractTransactionIsSignedAndPricedByTheBeans() throws Exception {
        String contract = SmartContractDeployer.deploy(Path.of("examples", "MinimalInstrument.sol"));
        // Signing beans are created only with ethereum.tx.enabled=true; the chain id 1337 must
        // match the node for the signed transaction to be accepted.
        PROGRAM.withPropertyValues("ethereum.tx.enabled=true", "ethereum.chainId=1337", "ethereum.sender.privateKey=" + KEY)
                .run(context -> {
                    TransactionReceipt receipt = new Instrument(contract, context.getBean(Web3j.class),
                            context.getBean(TransactionManager.class), context.getBean(ContractEIP1559GasProvider.class))
                            .update(777_000L);

                    assertTrue(receipt.isStatusOK());
                    assertEquals(TestChain.SENDER.getAddress(), receipt.getFrom());
                    // A separate renderer reads the contract back, so the check proves that the
                    // update's state reached the chain, not just that a receipt was returned.
                    assertTrue(new EvmXmlRenderer(RPC_URL).render(contract).contains("<notional>777000</notional>"));
                });
    }

    @Test
    void theSignerKeyMayCarry0xAndMustBe64HexDigits() {
        ApplicationContextRunner signing = PROGRAM.withPropertyValues("ethereum.tx.enabled=true");
        // The key without its 0x prefix must still give the same address as TestChain's signer.
        signing.withPropertyValues("ethereum.sender.privateKey=" + Numeric.cleanHexPrefix(KEY)).run(context ->
                assertEquals(TestChain.SENDER.getAddress(), context.getBean(Credentials.class).getAddress()));

        // A blank key is refused at start, not when the first transaction is signed.
        assertTrue(startFailure(signing.withPropertyValues("ethereum.sender.privateKey= "))
                .contains("ethereum.sender.privateKey is required when ethereum.tx.enabled=true"));
        // A key of four hex digits fails the length rule of exactly 64 hex digits.
        assertTrue(startFailure(signing.withPropertyValues("ethereum.sender.privateKey=0x1234"))
                .contains("Invalid ethereum.sender.privateKey: must be 64 hex chars (optionally 0x-prefixed)"));
    }

    @Test
    void theRxJavaErrorHandlerIsInstalledAtStart() {
        // Reset first, so a non-null handler can only have been installed by the context being
        // started.
        RxJavaPlugins.reset();

        PROGRAM.run(context -> assertNotNull(RxJavaPlugins.getErrorHandler()));
    }
}
