// SPDX-License-Identifier: MIT
pragma solidity ^0.8.20;

/// @notice A bond's terms after the ICMA Bond Data Taxonomy: issuer, ISIN, currency,
/// denomination, issue and maturity dates and coupon rate.
contract BondDataTaxonomyDemo {
    address public issuerAccount;
    string public issuerName = "Demo Issuer AG";
    string public isin = "XS0000000009";
    string public currency = "EUR";
    uint256 public denomination;
    uint256 public issueDate;
    uint256 public maturityDate;
    uint256 public couponRateBps = 350;
    bool public callable;

    constructor(address issuerAccount_, uint256 denomination_, bool callable_) {
        issuerAccount = issuerAccount_;
        denomination = denomination_;
        callable = callable_;
        issueDate = block.timestamp;
        maturityDate = block.timestamp + 5 * 365 days;
    }

    function stateXmlTemplate() external pure returns (string memory) {
        return
            '<contract-state xmlns="urn:evm:demo:contract:1.0" xmlns:evmstate="urn:evm:state:1.0">'
            '<bond>'
            '<issuer evmstate:call="issuerName()(string)"/>'
            '<issuer-account evmstate:call="issuerAccount()(address)"/>'
            '<isin evmstate:call="isin()(string)"/>'
            '<currency evmstate:call="currency()(string)"/>'
            '<denomination evmstate:call="denomination()(uint256)"/>'
            '<issue-date evmstate:call="issueDate()(uint256)" evmstate:format="iso8601-date"/>'
            '<maturity-date evmstate:call="maturityDate()(uint256)" evmstate:format="iso8601-date"/>'
            '<coupon-rate evmstate:call="couponRateBps()(uint256)" evmstate:scale="2"/>'
            '<callable evmstate:call="callable()(bool)"/>'
            '</bond>'
            '</contract-state>';
    }
}
