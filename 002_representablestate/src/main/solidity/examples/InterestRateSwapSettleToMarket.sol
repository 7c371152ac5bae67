// SPDX-License-Identifier: MIT
pragma solidity ^0.8.20;

/// @notice An interest rate swap that is settled to market: each settlement appends its time and
/// its signed value.
contract InterestRateSwapSettleToMarket {
    struct Settlement {
        uint256 time;
        int256 value;
    }

    address public owner;
    uint256 public notional;
    bool public active;
    string public currency = "EUR";
    uint256 public fixedRateBps = 350;
    uint256 public effectiveDate;
    Settlement[] private _settlements;

    event SettlementPerformed(uint256 time, int256 value);

    constructor(address owner_, uint256 notional_, bool active_) {
        owner = owner_;
        notional = notional_;
        active = active_;
        effectiveDate = block.timestamp;
    }

    function performSettlement(uint256 time, int256 value) external {
        require(msg.sender == owner, "only owner");
        _settlements.push(Settlement(time, value));
        emit SettlementPerformed(time, value);
    }

    function settlements() external view returns (Settlement[] memory) {
        return _settlements;
    }

    function stateXmlTemplate() external pure returns (string memory) {
        return
            '<contract-state xmlns="urn:evm:demo:contract:1.0" xmlns:evmstate="urn:evm:state:1.0">'
            '<swap xmlns="urn:evm:demo:fpml:1.0">'
            '<notional><amount evmstate:call="notional()(uint256)"/><currency evmstate:call="currency()(string)"/></notional>'
            '<fixedRate evmstate:call="fixedRateBps()(uint256)" evmstate:scale="4"/>'
            '<effectiveDate evmstate:call="effectiveDate()(uint256)" evmstate:format="iso8601-date"/>'
            '<active evmstate:call="active()(bool)"/>'
            '<settlements evmstate:call="settlements()(tuple(uint256,int256)[])" evmstate:item-element="settlement">'
            '<settlement><settlementTime evmstate:item-field="0" evmstate:format="iso8601-datetime"/>'
            '<amount evmstate:item-field="1"/></settlement>'
            '</settlements>'
            '</swap>'
            '</contract-state>';
    }
}
