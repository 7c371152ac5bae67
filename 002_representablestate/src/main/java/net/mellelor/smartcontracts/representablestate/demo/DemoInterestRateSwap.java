/*
 * Deploys an interest-rate-swap demo contract to a local chain. Then, every five seconds and
 * without end, it sends a signed performSettlement transaction carrying the current time and a
 * random value, so the contract's state keeps changing while the XML endpoint renders it. Each
 * update builds its own client, reads chain id, nonce and gas price from the node, estimates gas,
 * signs a raw transaction with the key from PRIVATE_KEY and waits for the receipt before
 * returning. Two read-only helpers encode a call with no arguments and decode a single uint256 or
 * bool result.
 */
package net.mellelor.smartcontracts.representablestate.demo;

import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Int256;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthChainId;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

public class DemoInterestRateSwap {
    private static final Logger logger = LoggerFactory.getLogger(DemoInterestRateSwap.class);
    static final Path DEMO_CONTRACT = Path.of("examples", "InterestRateSwapSettleToMarket.sol");

    /**
     * Read once when the class loads. An unset variable falls back to the local default, but an
     * empty string set in the environment is used as it is.
     */
    static final String RPC_URL = getenvOrDefault("RPC_URL", "http://127.0.0.1:8545");
    static final BigInteger GAS_PRICE = BigInteger.valueOf(1_000_000_000);       // 1 gwei
    static final BigInteger GAS_LIMIT = BigInteger.valueOf(6_000_000);

    /**
     * Static initialisation throws if PRIVATE_KEY is unset or empty, so the class fails to load
     * with an ExceptionInInitializerError before main prints anything.
     */
    static final String PRIVATE_KEY = getenvOrThrow("PRIVATE_KEY", "Set PRIVATE_KEY to the private key of the signer"); // Signer


    public static void main(String[] args) throws Exception {
        System.out.println("This demo requires a locally running chain. If not already running, start one with:");
        System.out.println("DEPLOYER=0x70997970C51812dc3A010C7d01b50e0d17dc79C8");
        System.out.println("docker run --rm -it --name besu -p 8545:8545 -p 8546:8546 hyperledger/besu:latest --network=dev --miner-enabled=true --miner-coinbase $DEPLOYER --rpc-http-enabled=true --rpc-http-host=0.0.0.0 --rpc-http-port=8545 --rpc-http-api=ETH,NET,WEB3,TXPOOL,TRACE,DEBUG --host-allowlist=\"*\" --logging=INFO");
        System.out.println("-".repeat(79));

        System.out.println("Deploying contract on chain.");
        String contractAddress = SmartContractDeployer.deploy(DEMO_CONTRACT);
        System.out.println("Contract deployed at " + contractAddress);
        System.out.println("If the XmlRenderer (spring-boot) is running, navigate to http://localhost:8080/xml?contract=" + contractAddress);
        System.out.println("Internal state of the contract will be change every 5 seconds.");

        while (true) {
            Thread.sleep(5_000);
            // Seconds since the epoch, because integer division drops the milliseconds:
            // 1700000123456 ms becomes 1700000123.
            BigInteger settlementTime = BigInteger.valueOf(System.currentTimeMillis() / 1000); // now
            // Math.random() lies in [0, 1), so the value lies in [-100000, 100000) and the int
            // cast truncates toward zero. For example, 0.75 gives 0.25 * 2 * 100000 = 50000, and
            // 0.25 gives -50000.
            BigInteger settlementValue = BigInteger.valueOf((int) ((Math.random() - 0.5) * 2 * 1000 * 100));
            // Exceptions from an update are not caught, so any failure ends main and stops the
            // periodic changes.
            updateInstrument(contractAddress, settlementTime, settlementValue);
        }
    }

    public static void updateInstrument(String contractAddress,
                                        BigInteger settlementTime,
                                        BigInteger settlementValue) throws Exception {
        System.out.print("Contract Update - ");

        // A new client is built on every call, so each update opens its own connection to RPC_URL
        // and shuts the client down at its end.
        final Web3j web3 = Web3j.build(new HttpService(RPC_URL));
        final Credentials credentials = Credentials.create(PRIVATE_KEY);
        final String from = credentials.getAddress();
        System.out.print("RPC URL: " + RPC_URL);
        System.out.print("| Contract address: " + contractAddress);
        System.out.print("| Update by: " + from);

        // Encodes performSettlement(uint256,int256) with no declared outputs. The signed int256
        // carries the negative settlement values the loop can produce.
        Function fn = new Function(
                "performSettlement",
                Arrays.asList(
                        new Uint256(settlementTime),
                        new Int256(settlementValue)
                ),
                Collections.emptyList()
        );
        String data = FunctionEncoder.encode(fn);

        EthChainId chainIdResp = web3.ethChainId().send();
        BigInteger chainId = chainIdResp.getChainId();
        System.out.print("| Chain id: " + String.format("%-10s", chainId.toString()));

        // LATEST counts only mined transactions. The nonce is still correct because the previous
        // update waited for its receipt before this one started.
        EthGetTransactionCount nonceResp = web3.ethGetTransactionCount(from, DefaultBlockParameterName.LATEST).send();
        BigInteger nonce = nonceResp.getTransactionCount();
        System.out.print("| Nonce: " + String.format("%-15s", nonce.toString()));

        EthGasPrice gasPriceResp = web3.ethGasPrice().send();
        BigInteger gasPrice = gasPriceResp.getGasPrice();
        System.out.print("| Gas price:" + String.format("%-20s", gasPrice.toString()));

        // The estimate uses the same sender, nonce, gas price, target, zero value and data as the
        // real transaction, with the gas limit left null. A call the node reports as failing comes
        // back as an error here and stops the update before anything is signed.
        Transaction txForEstimate =
                Transaction.createFunctionCallTransaction(
                        from, nonce, gasPrice, null, contractAddress, BigInteger.ZERO, data);
        EthEstimateGas estimateResp = web3.ethEstimateGas(txForEstimate).send();
        if (estimateResp.hasError()) {
            throw new RuntimeException("eth_estimateGas error: " + estimateResp.getError().getMessage());
        }
        // Doubling leaves headroom between the estimate and mining: an estimate of 45000 becomes a
        // limit of 90000.
        BigInteger gasLimit = estimateResp.getAmountUsed().multiply(BigInteger.TWO); // +100% Reserve
        System.out.print("| Gas limit (estimated x2): " + String.format("%-20s", gasLimit.toString()));

        // Roh-Transaktion bauen & signieren
        RawTransaction rawTx = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                contractAddress,
                BigInteger.ZERO,
                data
        );
        // The signature covers the chain id reported by the node, so the signed transaction is
        // valid only on that chain.
        byte[] signedMessage = TransactionEncoder.signMessage(rawTx, chainId.longValue(), credentials);
        String hex = Numeric.toHexString(signedMessage);

        // Broadcast
        EthSendTransaction sendResp = web3.ethSendRawTransaction(hex).send();
        if (sendResp.hasError()) {
            throw new RuntimeException("eth_sendRawTransaction error: " + sendResp.getError().getMessage());
        }
        String txHash = sendResp.getTransactionHash();
        System.out.print("| Sent tx: " + String.format("%-20s", txHash));

        // Waits until the transaction is mined or 60 seconds pass, so updates never overlap and
        // the next nonce read sees this transaction.
        TransactionReceipt receipt = waitForReceipt(web3, txHash, Duration.ofSeconds(60));
        System.out.print("| Mined in block: " + String.format("%-20s", receipt.getBlockNumber().toString()));
        // A transaction that is mined but reverted does not throw here; it only shows in the
        // printed status.
        System.out.print("| Status:         " + String.format("%-20s", receipt.getStatus().toString()));
        System.out.println();
        web3.shutdown();
    }

    private static String getenvOrDefault(String name, String defaultValue) {
        String v = System.getenv(name);
        return v != null ? v : defaultValue;
    }
    private static String getenvOrThrow(String name, String help) {
        String v = System.getenv(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException(help);
        return v;
    }

    /**
     * Checks for the receipt before the timeout, polling every second, so a receipt found on the
     * final poll is still returned.
     */
    private static TransactionReceipt waitForReceipt(Web3j web3, String txHash, Duration timeout) throws Exception {
        long start = System.currentTimeMillis();
        while (true) {
            EthGetTransactionReceipt resp = web3.ethGetTransactionReceipt(txHash).send();
            if (resp.getTransactionReceipt().isPresent()) {
                return resp.getResult();
            }
            if (System.currentTimeMillis() - start > timeout.toMillis()) {
                throw new RuntimeException("Timeout waiting for tx receipt");
            }
            Thread.sleep(1000);
        }
    }

    /**
     * The function name is the text before the first '(' of sig, so "foo()" calls foo with no
     * arguments, and a sig without '(' makes substring throw StringIndexOutOfBoundsException. The
     * eth_call runs against the latest block with no sender, and an empty decode yields zero.
     */
    private static BigInteger callUint(Web3j web3, String contract, String sig) throws Exception {
        Function f =
                new Function(
                        sig.substring(0, sig.indexOf('(')),
                        Collections.emptyList(),
                        Collections.singletonList(TypeReference.create(Uint256.class))
                );
        String data = FunctionEncoder.encode(f);
        Transaction callTx = Transaction.createEthCallTransaction(null, contract, data);
        EthCall resp = web3.ethCall(callTx, DefaultBlockParameterName.LATEST).send();
        List<Type> decoded = FunctionReturnDecoder.decode(resp.getValue(), f.getOutputParameters());
        if (decoded.isEmpty()) return BigInteger.ZERO;
        return (BigInteger) decoded.get(0).getValue();
    }

    /**
     * Works like callUint but decodes one bool, and an empty decode yields false.
     */
    private static boolean callBool(Web3j web3, String contract, String sig) throws Exception {
        Function f =
                new Function(
                        sig.substring(0, sig.indexOf('(')),
                        Collections.emptyList(),
                        Collections.singletonList(TypeReference.create(Bool.class))
                );
        String data = FunctionEncoder.encode(f);
        Transaction callTx = Transaction.createEthCallTransaction(null, contract, data);
        EthCall resp = web3.ethCall(callTx, DefaultBlockParameterName.LATEST).send();
        List<Type> decoded = FunctionReturnDecoder.decode(resp.getValue(), f.getOutputParameters());
        if (decoded.isEmpty()) return false;
        return (Boolean) decoded.get(0).getValue();
    }
}
