/*
 * Pairs an ABI tuple type string with the web3j struct class that decodes it.
 */
package net.mellelor.smartcontracts.representablestate.xml.tuple;

import org.web3j.abi.datatypes.StructType;

public interface TupleBindingPlugin {
    String getTupleElementType();
    Class<? extends StructType> getStructClass();
}
