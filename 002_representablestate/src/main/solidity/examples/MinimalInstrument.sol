// SPDX-License-Identifier: MIT
pragma solidity ^0.8.20;

/// @notice A minimal financial instrument whose owner updates notional, maturity and status.
contract MinimalInstrument {
    address public owner;
    uint256 public notional;
    uint256 public maturityDate;
    bool public active;

    event InstrumentUpdated(uint256 notional, uint256 maturityDate, bool active);

    constructor(address owner_, uint256 notional_, bool active_) {
        owner = owner_;
        notional = notional_;
        maturityDate = block.timestamp + 365 days;
        active = active_;
    }

    function update(uint256 notional_, uint256 maturityDate_, bool active_) external {
        require(msg.sender == owner, "only owner");
        notional = notional_;
        maturityDate = maturityDate_;
        active = active_;
        emit InstrumentUpdated(notional_, maturityDate_, active_);
    }

    function stateXmlTemplate() external pure returns (string memory) {
        return
            '<contract-state xmlns="urn:evm:demo:contract:1.0" xmlns:evmstate="urn:evm:state:1.0">'
            '<instrument>'
            '<notional evmstate:call="notional()(uint256)"/>'
            '<maturity-date evmstate:call="maturityDate()(uint256)" evmstate:format="iso8601-date"/>'
            '<active evmstate:call="active()(bool)"/>'
            '</instrument>'
            '</contract-state>';
    }
}
