/*
 * Deploys a Solidity instrument contract once, then loops forever, sending it a signed update
 * every five seconds with a random notional and a maturity five to ten years ahead. Deployment
 * goes through SmartContractDeployer, and the address it returns is the target of every later
 * update. Each update builds its own JSON-RPC client and encodes an update(uint256,uint256,bool)
 * call. It fetches chain id, nonce and gas price from the node, estimates gas, and signs and sends
 * a legacy transaction. It then polls for the receipt and reads the three values back with
 * eth_call.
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

/*
    This class is a runnable demo program that illustrates
    - the deployment of a contract into a blockchain
    - it's usage/running in test mode: changing internal state every 5 seconds
      to demonstrate the XmlRenderer functionality
    - and how to iteract with such a contract
 */
public class DemoMinimalInstrument {
    private static final Logger logger = LoggerFactory.getLogger(DemoMinimalInstrument.class);

    // Solidity contract to be deployed by the demo
    static final Path DEMO_CONTRACT = Path.of("examples", "MinimalInstrument.sol");

    /**
     * Node endpoint from the RPC_URL environment variable when set, otherwise the local default;
     * read once when the class loads.
     */
    static final String RPC_URL     = System.getenv().getOrDefault("RPC_URL", "http://127.0.0.1:8545");
    static final BigInteger GAS_PRICE = BigInteger.valueOf(1_000_000_000L);   // 1 gwei

    static final BigInteger GAS_LIMIT = BigInteger.valueOf(6_000_000L);

    // Private key of the sender account
    static final String PRIVATE_KEY = System.getenv("PRIVATE_KEY");

    /**
     * Runs until the process is stopped or an update throws, since exceptions from deploy and
     * updateInstrument propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("This demo requires a locally running chain. If not already running, start one with:");
        System.out.println("DEPLOYER=0x70997970C51812dc3A010C7d01b50e0d17dc79C8");
        System.out.println("docker run --rm -it --name besu -p 8545:8545 -p 8546:8546 hyperledger/besu:latest " +
                "--network=dev --miner-enabled=true --miner-coinbase $DEPLOYER --rpc-http-enabled=true " +
                "--rpc-http-host=0.0.0.0 --rpc-http-port=8545 --rpc-http-api=ETH,NET,WEB3,TXPOOL,TRACE,DEBUG " +
                "--host-allowlist=\"*\" --logging=INFO");
        System.out.println("-".repeat(79));
        System.out.println("Deploying contract on chain.");
        // Compiles and deploys the contract and returns its address; a compile, connection or
        // transaction failure ends the demo here, before the loop starts.
        String contractAddress = SmartContractDeployer.deploy(DEMO_CONTRACT);
        System.out.println("Contract deployed at " + contractAddress);
        System.out.println("If the XmlRenderer (spring-boot) is running, navigate to http://localhost:8080/xml?contract=" + contractAddress);
        System.out.println("Internal state of the contract will be change every 5 seconds.");
        while(true) {
            // The pause comes before each update, so the first change lands five seconds after
            // deployment.
            Thread.sleep(5000);
            // Construct new internal state of the instrument
            BigInteger newNotional = BigInteger.valueOf((int)(Math.random() * 1_000_000));
            // The arithmetic is done in double: epoch seconds plus 5.0 to 10.0 years of 365-day
            // seconds. For example, a factor of 7.5 adds 31,536,000 × 7.5 = 236,520,000 s, and the
            // int cast drops the fraction.
            BigInteger newMaturity = BigInteger.valueOf((int)((System.currentTimeMillis()/1000) + 365 * 24 * 3600 * (5. + Math.random() * 5.)));   // i.e. 5 yrs to 10 yrs from now
            // Passes active=true on every pass, so only notional and maturity change between
            // updates.
            updateInstrument(contractAddress, newNotional, newMaturity, true);
        }
    }

    /**
     * Sends one state-changing update and blocks until it is mined, then prints the values read
     * back. It throws on an estimate or send error, and when no receipt arrives within 60 seconds.
     */
    public static void updateInstrument(String contractAddress, BigInteger newNotional, BigInteger newMaturityDate, boolean newActive) throws Exception {
        // These print calls add no newlines, so all status fields of one update share a single
        // console line, ended by the println after the receipt.
        System.out.print("Contract Update - ");
        Web3j web3 = Web3j.build(new HttpService(RPC_URL));

        // The address derived from the key serves as the nonce lookup account and as the from
        // field of the estimate.
        Credentials credentials = Credentials.create(PRIVATE_KEY);
        String from = credentials.getAddress();

        System.out.print("RPC URL: " + RPC_URL);
        System.out.print("Contract address: " + contractAddress);
        System.out.print("Update by: " + from);

        // ---------- Encode call data ----------
        Function fn = new Function("update", Arrays.asList(
                new Uint256(newNotional),
                new Uint256(newMaturityDate),
                new Bool(newActive)
        ), Collections.emptyList());
        // Hex call data is the 4-byte selector of update(uint256,uint256,bool) followed by three
        // 32-byte ABI words, with the bool encoded as 0 or 1, so 100 bytes in all.
        String data = FunctionEncoder.encode(fn);

        // ---------- Get chainId, nonce, gas price, gas limit ----------
        EthChainId chainIdResp = web3.ethChainId().send();
        // Passed to the signer below so the EIP-155 signature is bound to this chain.
        BigInteger chainId = chainIdResp.getChainId();

        System.out.print("Chain id: " + String.format("%-20s", chainId.toString()));

        EthGetTransactionCount nonceResp = web3.ethGetTransactionCount(from, DefaultBlockParameterName.LATEST).send();
        // Counted at the latest block, so only mined transactions from this sender count. Because
        // the loop waits for each receipt before the next update, the next nonce stays in step.
        BigInteger nonce = nonceResp.getTransactionCount();

        System.out.print("Nonce: " + String.format("%-20s", nonce.toString()));

        // Suggested gas price from the node
        EthGasPrice gasPriceResp = web3.ethGasPrice().send();
        // The node-suggested price is used both for the estimate and for the signed transaction.
        BigInteger gasPrice = gasPriceResp.getGasPrice();

        System.out.print("Gas price:" + String.format("%-20s", gasPrice.toString()));

        // Estimate the gas limit
        Transaction txForEstimate = Transaction
                .createFunctionCallTransaction(from, nonce, gasPrice, null,
                        contractAddress, BigInteger.ZERO, data);
        // The gas argument above is null, so the node applies its own cap. A call that would
        // revert usually comes back here as an error rather than as an amount.
        EthEstimateGas estimateResp = web3.ethEstimateGas(txForEstimate).send();
        if (estimateResp.hasError()) {
            throw new RuntimeException("eth_estimateGas error: " + estimateResp.getError().getMessage());
        }
        // Doubles the estimate as headroom; for example, an estimate of 45,000 gives a limit of
        // 90,000.
        BigInteger gasLimit = estimateResp.getAmountUsed().multiply(BigInteger.TWO); // heuristic

        System.out.print("Gas limit (estimated x2): " + String.format("%-20s", gasLimit.toString()));
        // ---------- Build, sign, send legacy transaction ----------
        RawTransaction rawTx = RawTransaction.createTransaction(
                nonce, gasPrice, gasLimit,
                contractAddress, BigInteger.ZERO, data
        );
        // Signing with the chain id yields the RLP-encoded, EIP-155-signed transaction bytes that
        // are sent below as hex.
        byte[] signedMessage = TransactionEncoder.signMessage(rawTx, chainId.longValue(), credentials);
        String hex = Numeric.toHexString(signedMessage);
        EthSendTransaction sendResp = web3.ethSendRawTransaction(hex).send();
        if (sendResp.hasError()) {
            throw new RuntimeException("eth_sendRawTransaction error: " + sendResp.getError().getMessage());
        }
        // The node returns this hash at submission; it is the key that waitForReceipt polls on.
        String txHash = sendResp.getTransactionHash();

        System.out.print("Sent tx: " + String.format("%-20s", txHash));

        // ---------- Wait for receipt ----------
        TransactionReceipt receipt = waitForReceipt(web3, txHash, Duration.ofSeconds(60));

        // Status 0x1 means the update executed and 0x0 that it reverted; in either case the method
        // goes on to read the values back.
        System.out.print("Mined in block: " + String.format("%-20s", receipt.getBlockNumber().toString()));
        System.out.print("Status:         " + String.format("%-20s", receipt.getStatus().toString()));
        System.out.println();

        // ---------- Read back values via eth_call ----------
        System.out.println("New notional:     " + callUint(web3, contractAddress, "notional()"));
        // Each getter is read at the latest block, which already includes the block this update
        // was mined in.
        System.out.println("New maturityDate: " + callUint(web3, contractAddress, "maturityDate()"));
        System.out.println("New active:       " + callBool(web3, contractAddress, "active()"));
        // Releases the client built at the start of this call; this is reached only when every
        // step above succeeded.
        web3.shutdown();
    }

    // Poll until tx appears in a block (or fail on timeout)
    private static TransactionReceipt waitForReceipt(Web3j web3, String txHash, Duration timeout) throws Exception {
        // Polls once per second. The timeout is checked only after a poll finds nothing, so the
        // method can run up to about one interval plus RPC time past the timeout.
        long start = System.currentTimeMillis();
        while (true) {
            EthGetTransactionReceipt resp = web3.ethGetTransactionReceipt(txHash).send();
            // An empty Optional means the node has not yet mined the transaction.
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
     * Reads a no-argument uint256 getter, taking the name from the text before '('; for example,
     * "notional()" gives "notional".
     */
    private static BigInteger callUint(Web3j web3, String contract, String sig) throws Exception {
        Function f = new Function(
                sig.substring(0, sig.indexOf('(')),
                Collections.emptyList(),
                Collections.singletonList(TypeReference.create(Uint256.class))
        );
        String data = FunctionEncoder.encode(f);
        // A null sender is enough here, since eth_call is read-only and the call is not signed.
        Transaction callTx = Transaction.createEthCallTransaction(null, contract, data);
        EthCall resp = web3.ethCall(callTx, DefaultBlockParameterName.LATEST).send();
        List<Type> decoded = FunctionReturnDecoder.decode(resp.getValue(), f.getOutputParameters());
        // An empty return value decodes to an empty list, which is reported as zero instead of
        // throwing.
        if (decoded.isEmpty()) return BigInteger.ZERO;
        return (BigInteger) decoded.get(0).getValue();
    }

    /**
     * Same steps as callUint, but the return value is decoded as a bool, and an empty result
     * becomes false.
     */
    private static boolean callBool(Web3j web3, String contract, String sig) throws Exception {
        Function f = new Function(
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
