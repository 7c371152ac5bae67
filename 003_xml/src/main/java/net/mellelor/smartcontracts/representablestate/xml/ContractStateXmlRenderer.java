/*
 * Declares one abstract render call that takes a contract address, an optional block number and an
 * optional part id. The default overloads fill any omitted argument with null and delegate to it.
 */
package net.mellelor.smartcontracts.representablestate.xml;

import java.math.BigInteger;
import java.util.Objects;

public interface ContractStateXmlRenderer {
    String render(String contractAddress, BigInteger blockNumber, BigInteger partId) throws Exception;

    default String render(String contractAddress) throws Exception {
        return render(contractAddress, null, null);
    }

    default String render(String contractAddress, BigInteger blockNumber) throws Exception {
        return render(contractAddress, blockNumber, null);
    }

    /**
     * Unlike render, which passes a null part id through, renderPart rejects a null partId with
     * IllegalArgumentException before delegating.
     */
    default String renderPart(String contractAddress, BigInteger partId) throws Exception {
        if(Objects.isNull(partId)){
            throw new IllegalArgumentException("Missing partId");
        }

        return render(contractAddress, null, partId);
    }

    default String renderPart(String contractAddress, BigInteger blockNumber, BigInteger partId) throws Exception {
        if(Objects.isNull(partId)){
            throw new IllegalArgumentException("Missing partId");
        }

        return render(contractAddress, blockNumber, partId);
    }
}
