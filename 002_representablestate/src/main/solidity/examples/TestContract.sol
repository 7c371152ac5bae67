// SPDX-License-Identifier: MIT
pragma solidity ^0.8.20;

/// @notice One contract that shows the whole binding profile of the XML renderer: every return
/// type, every format, a scale, a multi-binding, a scalar array and parts. Parts from 2 on are set
/// by the owner, so that a template can carry xi:include elements that point at a given server.
contract TestContract {
    string private constant HEAD =
        '<contract-state xmlns="urn:evm:demo:contract:1.0" xmlns:evmstate="urn:evm:state:1.0">'
        '<test-contract>';
    string private constant SCALARS =
        '<owner evmstate:call="owner()(address)"/>'
        '<count evmstate:call="count()(uint256)"/>'
        '<count-hex evmstate:call="count()(uint256)" evmstate:format="hex"/>'
        '<delta evmstate:call="delta()(int256)"/>'
        '<flag evmstate:call="flag()(bool)"/>'
        '<label evmstate:call="label()(string)"/>'
        '<data-hex evmstate:call="data()(bytes)" evmstate:format="hex"/>'
        '<data-base64 evmstate:call="data()(bytes)" evmstate:format="base64"/>'
        '<created evmstate:call="createdAt()(uint256)" evmstate:format="iso8601-datetime"/>'
        '<created-date evmstate:call="createdAt()(uint256)" evmstate:format="iso8601-date"/>'
        '<amount evmstate:call="amount()(uint256)" evmstate:scale="4"/>'
        '<range evmstate:calls="minValue()(uint256);maxValue()(uint256)" evmstate:targets="min;max"/>';
    string private constant ARRAYS =
        '<values evmstate:call="values()(uint256[])" evmstate:item-element="value">'
        '<value evmstate:item-field="0"/>'
        '</values>';
    string private constant TAIL = '</test-contract></contract-state>';

    address public owner;
    uint256 public count;
    bool public flag;
    int256 public delta = -42;
    string public label = "Test contract";
    bytes public data = hex"cafebabe";
    uint256 public createdAt;
    uint256 public amount = 123456789;
    uint256 public minValue = 1;
    uint256 public maxValue = 99;
    uint256[] private _values;
    mapping(uint256 => string) private _parts;

    event PartSet(uint256 indexed partId);

    constructor(address owner_, uint256 count_, bool flag_) {
        owner = owner_;
        count = count_;
        flag = flag_;
        createdAt = block.timestamp;
        _values.push(1);
        _values.push(2);
        _values.push(3);
    }

    function values() external view returns (uint256[] memory) {
        return _values;
    }

    /// @notice Sets the template of part partId (2 and up; 0 and 1 are fixed).
    function setPart(uint256 partId, string calldata template) external {
        require(msg.sender == owner, "only owner");
        require(partId > 1, "parts 0 and 1 are fixed");
        _parts[partId] = template;
        emit PartSet(partId);
    }

    function stateXmlTemplate() external pure returns (string memory) {
        return string.concat(HEAD, SCALARS, ARRAYS, TAIL);
    }

    /// @notice Part 0 holds the scalars, part 1 the array, parts from 2 on what the owner set.
    function statePartXmlTemplate(uint256 partId) external view returns (string memory) {
        if (partId == 0) return string.concat(HEAD, SCALARS, TAIL);
        if (partId == 1) return string.concat(HEAD, ARRAYS, TAIL);
        require(bytes(_parts[partId]).length > 0, "unknown part");
        return _parts[partId];
    }
}
