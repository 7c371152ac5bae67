/*
 * Binds the ABI tuple (uint256,int256) to SettlementStruct, a static web3j struct holding an
 * unsigned time and a signed value.
 */
package net.mellelor.smartcontracts.representablestate.xml.tuple.definitions;

import net.mellelor.smartcontracts.representablestate.xml.tuple.TupleBindingPlugin;

import org.web3j.abi.datatypes.StaticStruct;
import org.web3j.abi.datatypes.StructType;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Int256;
import org.web3j.abi.datatypes.generated.Uint256;

public class Settlement implements TupleBindingPlugin {

    public static class SettlementStruct extends StaticStruct {
        public final Uint256 time;
        public final Int256 value;

        public SettlementStruct(Uint256 time, Int256 value) {
            // The component order passed to super must match the tuple type string, with time
            // first and value second.
            super(new Type[]{time, value});
            this.time = time;
            this.value = value;
        }
    }

    @Override
    public String getTupleElementType() {
        // The component types and order here must match SettlementStruct's constructor.
        return "tuple(uint256,int256)";
    }

    @Override
    public Class<? extends StructType> getStructClass() {
        return SettlementStruct.class;
    }
}
