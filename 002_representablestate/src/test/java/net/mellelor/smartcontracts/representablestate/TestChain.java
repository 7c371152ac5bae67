/*
 * Helpers the tests share for a local chain: one Web3j client and one signer taken from the
 * PRIVATE_KEY environment variable, a call that writes a part template into a TestContract and
 * waits for it to be mined, builders for part templates and their include integrity values, and a
 * loopback HTTP server that serves fixed texts for include resources. setPart and serve change
 * state that other tests can see: the contract on chain and a listening port. Callers must stop
 * each server they start.
 */
package net.mellelor.smartcontracts.representablestate;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;
import org.web3j.utils.Numeric;

/**
 * The chain stand-in that stubs/chain starts for the tests, and what the tests do beside the
 * program's own calls: set a TestContract part, serve include resources on this machine.
 */
public final class TestChain {

    public static final String RPC_URL = "http://127.0.0.1:8545";
    public static final Web3j WEB3 = Web3j.build(new HttpService(RPC_URL));
    /**
     * The key comes from the environment, so every signed transaction here and every owner the
     * tests compare against is this one account.
     */
    public static final Credentials SENDER = Credentials.create(System.getenv("PRIVATE_KEY"));

    private TestChain() {
    }

    /** Sends setPart(partId, template) to a TestContract and waits until it is mined. */
    public static void setPart(String testContract, long partId, String template) throws Exception {
        Function setPart = new Function("setPart",
                List.of(new Uint256(partId), new Utf8String(template)), List.of());
        // Signs a raw transaction for chain id 1337, using the node's current gas price, a fixed
        // limit of 6,000,000 gas and no ether sent. The call data is the ABI-encoded
        // setPart(uint256,string).
        EthSendTransaction sent = new RawTransactionManager(WEB3, SENDER, 1337).sendTransaction(
                WEB3.ethGasPrice().send().getGasPrice(), BigInteger.valueOf(6_000_000L), testContract,
                FunctionEncoder.encode(setPart), BigInteger.ZERO);
        // An error from the node means the transaction was never accepted, so there is no hash to
        // wait on.
        if (sent.hasError()) {
            throw new IllegalStateException(sent.getError().getMessage());
        }
        // Polls every 200 ms for at most 50 attempts, about ten seconds, before the processor
        // gives up with an exception.
        TransactionReceipt receipt = new PollingTransactionReceiptProcessor(WEB3, 200, 50)
                .waitForTransactionReceipt(sent.getTransactionHash());
        // A mined but reverted transaction still has a receipt, so its status must be checked on
        // its own.
        if (!receipt.isStatusOK()) {
            throw new IllegalStateException("setPart reverted: " + receipt);
        }
    }

    /** A part template: the contract-state root around the given content. */
    public static String part(String content) {
        // Declares the evmstate and xi prefixes on the root, so binding and include attributes in
        // the content resolve without their own namespace declarations.
        return "<contract-state xmlns=\"urn:evm:demo:contract:1.0\" xmlns:evmstate=\"urn:evm:state:1.0\""
                + " xmlns:xi=\"http://www.w3.org/2001/XInclude\">" + content + "</contract-state>";
    }

    /** A part whose only content is one xi:include with the given attributes. */
    public static String includePart(String includeAttributes) {
        return part("<xi:include " + includeAttributes + "/>");
    }

    /** The evmstate:integrity value of a text's UTF-8 bytes. */
    public static String integrity(String text) {
        // Hash.sha3 is Keccak-256. The result is the literal "keccak256-" followed by the
        // 0x-prefixed hex of the 32-byte digest, which a renderer can compare with the bytes it
        // fetches.
        return "keccak256-" + Numeric.toHexString(Hash.sha3(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Serves the texts of a map, by path, on a free port of the loopback; other paths get 404. */
    public static HttpServer serve(Map<String, String> texts) throws IOException {
        // Port 0 lets the system pick a free port; baseUrl reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string does not change which text is served.
            String text = texts.get(exchange.getRequestURI().getPath());
            byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            // For HttpExchange, a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length. So a 404, and also a served empty text, goes out with no body at
            // all.
            exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            // Closing the response stream ends the exchange; without it the client would wait for
            // the rest of the response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The base URL of a server started by {@link #serve(Map)}. */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
