/*
 * Deploys one demo Solidity contract to a local chain. It prints the contract's address together
 * with the URL where the XML rendering endpoint shows that contract's state. main first prints the
 * command for starting a local development node, then passes the contract path to
 * SmartContractDeployer, which returns the address as a string. A private helper polls a node for
 * a transaction receipt until one appears or a timeout passes.
 */
package net.mellelor.smartcontracts.representablestate.demo;

import java.nio.file.Path;
import java.time.Duration;

import net.mellelor.smartcontracts.representablestate.util.SmartContractDeployer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

/**
 * Very small demo that uses SmartContractDeployer to deploy a contract from
 * the configured Solidity file and prints the address of the deployed contract.
 */
public class DemoICMABond {
    private static final Logger logger = LoggerFactory.getLogger(DemoICMABond.class);
    /**
     * Relative to src/main/solidity, which SmartContractDeployer finds through the location of the
     * compiled classes.
     */
    static final Path DEMO_CONTRACT = Path.of("examples", "BondDataTaxonomyDemo.sol");

    public static void main(String[] args) throws Exception {
        System.out.println("This demo requires a locally running chain. If not already running, start one with:");
        System.out.println("DEPLOYER=0x70997970C51812dc3A010C7d01b50e0d17dc79C8");
        System.out.println("docker run --rm -it --name besu -p 8545:8545 -p 8546:8546 hyperledger/besu:latest --network=dev --miner-enabled=true --miner-coinbase $DEPLOYER --rpc-http-enabled=true --rpc-http-host=0.0.0.0 --rpc-http-port=8545 --rpc-http-api=ETH,NET,WEB3,TXPOOL,TRACE,DEBUG --host-allowlist=\"*\" --logging=INFO");
        System.out.println("-".repeat(79));

        System.out.println("Deploying contract on chain.");
        // Exceptions thrown by the deployer are not caught here, so they end main before any
        // address is printed.
        String contractAddress = SmartContractDeployer.deploy(DEMO_CONTRACT);
        System.out.println("Contract deployed at " + contractAddress);
        System.out.println("If the XmlRenderer (spring-boot) is running, navigate to http://localhost:8080/xml?contract=" + contractAddress);
    }

    // ---- small helpers ----

    private static TransactionReceipt waitForReceipt(Web3j web3, String txHash, Duration timeout) throws Exception {
        // Polls once a second, checking for the receipt before checking the timeout, so a receipt
        // that appears on the last poll is still returned. With a 60-second timeout the loop
        // throws once more than 60000 ms have passed since start.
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
}
