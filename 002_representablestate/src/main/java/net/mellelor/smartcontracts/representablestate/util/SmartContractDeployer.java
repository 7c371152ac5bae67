/*
 * Compiles a Solidity file with the external solc compiler, deploys it to the node at RPC_URL and
 * returns the new contract address. deploy first resolves the file under the module's
 * src/main/solidity folder and runs solc into target/solc. It then reads the contract's .bin
 * output, appends ABI-encoded constructor arguments, and sends a signed creation transaction.
 * After polling for the receipt, it checks that code exists at the new address, writes a JSON
 * record under deployments and prints the property lines for the listener. The .bin read works
 * only when the source file is named after the contract it declares.
 */
package net.mellelor.smartcontracts.representablestate.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.admin.Admin;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGetCode;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.exceptions.TransactionException;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;
import org.web3j.tx.response.TransactionReceiptProcessor;

public class SmartContractDeployer {
    private static final Logger logger = LoggerFactory.getLogger(SmartContractDeployer.class);

    static final String RPC_URL     = System.getenv().getOrDefault("RPC_URL", "http://127.0.0.1:8545");

    /**
     * Fixed price for the creation transaction: 1,000,000,000 wei per gas.
     */
    static final BigInteger GAS_PRICE = BigInteger.valueOf(1_000_000_000L);   // 1 gwei
    /**
     * Gas cap for the creation transaction; at 1 gwei it allows up to 6,000,000 × 10^9 = 6×10^15
     * wei in fees.
     */
    static final BigInteger GAS_LIMIT = BigInteger.valueOf(6_000_000L);
    // Private key of the deployer/sender account
    static final String PRIVATE_KEY = System.getenv("PRIVATE_KEY");

    // Compile with `solc`
    // (ensure `solc` version matches pragma & evmVersion target).
    static final Path SOL_SRC_DIR = Paths.get("src/main/solidity");
    /**
     * solc writes its .abi and .bin files here, and deploy reads <ContractName>.bin from this
     * folder.
     */
    static final Path SOL_OUT_DIR = Paths.get("target/solc");

    public static String deploy(Path contract) throws IOException, InterruptedException, TransactionException {
        // Replaces the argument with the absolute resolved path, so a missing file fails here,
        // before anything is compiled.
        contract = resolveSolidityPath(contract.toString());
        String contractFile = contract.getFileName().toString();
        // Drops the last four characters; for example, "MinimalInstrument.sol" gives
        // "MinimalInstrument", which must equal the contract name solc uses for the .bin file.
        String contractName = contractFile.substring(0, contractFile.length()-4); // Remove ".sol"

        System.out.println("Compiling contract" + contractName);
        Files.createDirectories(SOL_OUT_DIR);
        // An absolute path is passed, and Path.resolve returns an absolute argument unchanged, so
        // SOL_SRC_DIR has no effect on it.
        compileWithSolc(contract.toString());

        // --- Keys/Web3
        Web3j web3;
        long chainId;
        try {
            web3 = Web3j.build(new HttpService(RPC_URL));
            // This second client only fetches the chain id and is shut down right after.
            Admin admin = Admin.build(new HttpService(RPC_URL)); // besu

            String clientVer = web3.web3ClientVersion().send().getWeb3ClientVersion();
            chainId = admin.ethChainId().send().getChainId().longValue();
            admin.shutdown();
            System.out.println("Connected to: " + clientVer + " chainId=" + chainId);
        } catch (ConnectException e) {
            logger.error("Unable to connect to chain.");
            throw new RuntimeException("Unable to connect to chain.", e);
        }

        // The key's account signs the deployment and is also passed as the owner constructor
        // argument.
        Credentials creds = Credentials.create(PRIVATE_KEY);

        // RawTransaction + signing (EIP-155 will use chainId)
        RawTransactionManager txMgr = new RawTransactionManager(web3, creds, chainId);

        // --- Receipt processor: poll instead of subscribing blocks
        TransactionReceiptProcessor rp =
                new PollingTransactionReceiptProcessor(web3, /*pollingMillis*/ 2000, /*attempts*/ 120);

        // --- Deploy contract ---
        // Constructor args: (address owner, uint256, bool)
        String ownerAddress = creds.getAddress();
        System.out.println("Oracle operator (constructor arg): " + ownerAddress);

        // Encode constructor args with Web3j ABI utils
        String contractBin = Files.readString(SOL_OUT_DIR.resolve(contractName + ".bin")).trim();
        // Constructor encoding has no selector, just three 32-byte words in the order (address,
        // uint256, bool): the owner, 100 and true.
        String ctorArgs = FunctionEncoder.encodeConstructor(
                Arrays.asList(
                        new Address(ownerAddress),
                        new Uint256(100L),
                        new Bool(true)
                )
        );
        // Creation data is the bytecode directly followed by the constructor words, under a single
        // 0x prefix.
        String createData = hexConcat(contractBin, ctorArgs);

        // A null recipient makes this a contract-creation transaction; the transaction manager
        // fetches the nonce and signs with chainId.
        String txHashContractDeployment = txMgr.sendTransaction(GAS_PRICE, GAS_LIMIT, null, createData, BigInteger.ZERO).getTransactionHash();
        // Polls every 2 s up to 120 times, about four minutes, before throwing
        // TransactionException.
        TransactionReceipt receipt = rp.waitForTransactionReceipt(txHashContractDeployment);
        String contractAddress = receipt.getContractAddress();
        System.out.println("Contract deployed @ " + contractAddress);
        logger.info("Contract deployed at {}", contractAddress);


        // Sanity check on the created contract: code exists?
        EthGetCode code = web3.ethGetCode(contractAddress, DefaultBlockParameterName.LATEST).send();
        // A code value of just "0x" means no runtime code was left at the address, so deployment
        // is treated as failed.
        if ("0x".equalsIgnoreCase(code.getCode())) {
            throw new IllegalStateException("No code at oracle address (check solc --evm-version=paris and Besu config).");
        }
        web3.shutdown();

        // Save deployment info for convenience
        Path deployJson = Paths.get("deployments", "besu-" + chainId + ".json");
        Files.createDirectories(deployJson.getParent());
        ObjectMapper om = new ObjectMapper();
        ObjectNode root = om.createObjectNode();
        root.put("chainId", chainId);
        root.put("ethereum.xmlrenderer.contract", contractAddress);
        root.put("contactTx", txHashContractDeployment);
        root.put("owner", ownerAddress);
        om.writerWithDefaultPrettyPrinter().writeValue(deployJson.toFile(), root);

        System.out.println("Saved deployment to " + deployJson.toAbsolutePath());
        System.out.println("_".repeat(79));
        // These lines are meant to be copied into application.properties, and the rpcUrl, chainId,
        // key and contract values match what this deployment used.
        System.out.println("Set these properties in application.properties for local test - then (re-)start the event listener:");
        System.out.println("ethereum.rpcUrl=" + RPC_URL);
        System.out.println("ethereum.chainId=" + chainId);
        System.out.println("ethereum.sender.privateKey=" + PRIVATE_KEY);
        System.out.println();
        System.out.println("ethereum.tx.enabled=true");
        System.out.println("ethereum.xmlrenderer.contract=" + contractAddress);
        System.out.println("ethereum.keydecryptionoracle.fromBlock=1");
        System.out.println();
        System.out.println("ethereum.listener.enabled=true");
        System.out.println();
        return contractAddress;

    }

    /**
     * Runs solc as a child process with the IR pipeline, the optimizer and the paris EVM target.
     * It writes ABI and binary files that overwrite earlier outputs.
     */
    private static void compileWithSolc(String solFile) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(
                "solc",
                "--via-ir",
                "--optimize",
                "--evm-version", "paris",
                "--abi", "--bin",
                "-o", SOL_OUT_DIR.toString(),
                "--overwrite",
                SOL_SRC_DIR.resolve(solFile).toString()
        );
        // Sends solc's diagnostics to this console, which is where the failure message below
        // points.
        pb.inheritIO();
        Process process = pb.start();
        // Waits at most 60 seconds; a compiler still running then is killed and the deployment
        // aborted.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new RuntimeException("solc timed out");
        }
        // A nonzero exit, such as from a syntax error, aborts before any chain interaction.
        if (process.exitValue() != 0) {
            throw new RuntimeException("solc failed for " + solFile + " (see logs above)");
        }
    }

    private static String ensure0x(String hex) {
        return hex.startsWith("0x") ? hex : "0x" + hex;
    }

    /**
     * Strips only a lowercase "0x"; other input is returned as is.
     */
    private static String strip0x(String hex) {
        return hex.startsWith("0x") ? hex.substring(2) : hex;
    }

    /**
     * Joins bytecode and constructor data, e.g. "0x6080" and "00ab" give "0x608000ab". A null
     * constructor part yields the bytecode alone.
     */
    private static String hexConcat(String bin, String encodedConstructor) {
        String binHex = strip0x(bin);
        String ctorHex = encodedConstructor == null ? "" : strip0x(encodedConstructor);
        return "0x" + binHex + ctorHex;
    }

    /**
     * Resolve a Solidity file against the module's src/main/solidity folder,
     * derived from the location of the compiled classes.
     */
    private static Path resolveSolidityPath(String relative) {
        try {
            // The location is the class output folder, or the archive, that this class was loaded
            // from.
            URL location = SmartContractDeployer.class.getProtectionDomain().getCodeSource().getLocation();
            Path classesOrJar = Paths.get(location.toURI());

            Path moduleRoot = classesOrJar;
            // If running from classes dir (target/classes), go to module root
            if ("classes".equals(moduleRoot.getFileName().toString())) {
                moduleRoot = moduleRoot.getParent(); // .../target
            }
            if ("target".equals(moduleRoot.getFileName().toString())) {
                moduleRoot = moduleRoot.getParent(); // module root
            }

            // For example, examples/MinimalInstrument.sol gives
            // <module>/src/main/solidity/examples/MinimalInstrument.sol.
            Path candidate = moduleRoot.resolve("src/main/solidity/" + relative);
            if (!Files.exists(candidate)) {
                throw new IllegalArgumentException(
                        "Cannot find Solidity file " + candidate + " (derived from " + relative + ")");
            }
            return candidate;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to resolve Solidity path from class location", e);
        }
    }
}
