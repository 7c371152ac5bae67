/*
 * Wraps the injected web3j client for simple node RPC calls, such as fetching the connected
 * client's version string.
 */
package net.mellelor.smartcontracts.representablestate.web3j;

import org.springframework.stereotype.Service;
import org.web3j.protocol.Web3j;

@Service
public class Web3JService {

    private final Web3j web3j;

    public Web3JService(Web3j web3j) {
        this.web3j = web3j;
    }

    // Example RPC: Get client version
    public String getClientVersion() throws Exception {
        return web3j.web3ClientVersion().send().getWeb3ClientVersion();
    }
    
}
