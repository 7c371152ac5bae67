/*
 * Holds the typed result of a call whose payload is a snapshot object. AlienSnapshot is a Response
 * whose result is a Snapshot, and Snapshot aggregates the nested value types declared here along
 * with many loosely typed maps and lists. When Jackson sets the result, the annotation on
 * setResult sends the JSON through ResponseDeserialiser, which turns a JSON null into a null
 * result and otherwise reads a Snapshot with an ObjectReader from ObjectMapperFactory. Many
 * string-bearing fields pass through FormatUtil helpers in both constructors and setters, so a
 * value gets the same treatment on either write path, while other fields are stored as given.
 * Every value type defines null-tolerant equals and hashCode, but Snapshot's pair covers only part
 * of its state.
 */
package org.web3j.protocol.core.methods.response;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.web3j.protocol.ObjectMapperFactory;
import org.web3j.protocol.core.Response;
import org.web3j.utils.FormatUtil;

/**
 * The type argument fixes the result type to Snapshot, so the inherited getResult and setResult
 * work with Snapshot instances. Every nested class is static, so it needs no enclosing
 * AlienSnapshot and can be instantiated on its own, which bean-style JSON mapping relies on.
 */
public class AlienSnapshot extends Response<AlienSnapshot.Snapshot> {
    /**
     * One entry of Snapshot.votes. Candidate and Voter pass through FormatUtil.formatUx on both
     * the constructor and the setter path. The no-arg constructor leaves all four fields null
     * until setters run.
     */
    public static class Vote {
        /**
         * The field names start with capitals, unlike the usual bean style, and the setters and
         * getters below use the ordinary capitalised accessor names.
         */
        private String Candidate;
        private String Voter;
        /**
         * Stake and BlockNumber are BigInteger, so large on-chain amounts and heights fit without
         * overflow. Either one stays null until it is set.
         */
        private BigInteger Stake;
        private BigInteger BlockNumber;

        public Vote() {
        }

        /**
         * The parameters have exactly the field names and shadow them, so each assignment needs
         * the this. prefix. Without it the parameter would be assigned to itself and the field
         * would stay null.
         */
        public Vote(String Candidate, String Voter, BigInteger Stake, BigInteger BlockNumber) {
            this.Candidate = FormatUtil.formatUx(Candidate);
            this.Voter = FormatUtil.formatUx(Voter);
            this.Stake = Stake;
            this.BlockNumber = BlockNumber;
        }

        public String getCandidate() {
            return Candidate;
        }

        /**
         * Applies the same formatUx call as the constructor, so a Candidate stores the same way
         * whichever path writes it. setVoter below does the same for Voter.
         */
        public void setCandidate(String candidate) {
            this.Candidate = FormatUtil.formatUx(candidate);
        }

        public String getVoter() {
            return Voter;
        }

        public void setVoter(String voter) {
            this.Voter = FormatUtil.formatUx(voter);
        }

        public BigInteger getStake() {
            return Stake;
        }

        public void setStake(BigInteger stake) {
            this.Stake = stake;
        }

        public BigInteger getBlockNumber() {
            return BlockNumber;
        }

        public void setBlockNumber(BigInteger blockNumber) {
            this.BlockNumber = blockNumber;
        }

        /**
         * Compares all four fields pairwise. Two nulls count as equal, and a null against a
         * non-null counts as different. BigInteger.equals compares numeric value, so two
         * separately parsed stakes of 100 match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Vote)) return false;

            Vote vote = (Vote) o;

            if (getCandidate() != null ? !getCandidate().equals(vote.getCandidate()) : vote.getCandidate() != null)
                return false;
            if (getVoter() != null ? !getVoter().equals(vote.getVoter()) : vote.getVoter() != null) return false;
            if (getStake() != null ? !getStake().equals(vote.getStake()) : vote.getStake() != null) return false;
            return !(getBlockNumber() != null ? !getBlockNumber().equals(vote.getBlockNumber()) : vote.getBlockNumber() != null);

        }

        /**
         * Combines only Candidate, Voter and Stake. Leaving out BlockNumber still keeps the
         * contract with equals, because votes equal on all four fields are also equal on these
         * three. Votes that differ only in block number share a hash, and equals tells them apart.
         * Example with all three null: 0, then 31*0+0 = 0, then 31*0+0 = 0.
         */
        @Override
        public int hashCode() {
            int result = getCandidate() != null ? getCandidate().hashCode() : 0;
            result = 31 * result + (getVoter() != null ? getVoter().hashCode() : 0);
            result = 31 * result + (getStake() != null ? getStake().hashCode() : 0);
            return result;
        }
    }

    /**
     * One declaration attached to a Proposal through its Declares list. Only ProposalHash passes
     * through FormatUtil.formatUx. The constructor and setDeclarer store Declarer exactly as
     * given.
     */
    public static class Declare {
        private String ProposalHash;
        private String Declarer;
        /**
         * A primitive with an explicit false default, so an instance made by the no-arg
         * constructor reads false rather than null. Because it is primitive, equals can compare it
         * with ==.
         */
        private boolean Decision = false;

        public Declare() {
        }

        /**
         * The parameters here are lower-case, so assignments to the capitalised fields would work
         * without this., but the prefix is kept for uniformity.
         */
        public Declare(String proposalHash, String declarer, boolean decision) {
            this.ProposalHash = FormatUtil.formatUx(proposalHash);
            this.Declarer = declarer;
            this.Decision = decision;
        }

        public String getProposalHash() {
            return ProposalHash;
        }

        public void setProposalHash(String proposalHash) {
            this.ProposalHash = FormatUtil.formatUx(proposalHash);
        }

        public String getDeclarer() {
            return Declarer;
        }

        public void setDeclarer(String declarer) {
            this.Declarer = declarer;
        }

        public boolean getDecision() {
            return Decision;
        }

        public void setDecision(boolean decision) {
            this.Decision = decision;
        }

        /**
         * Fields are checked in the order hash, declarer, decision, and the first mismatch returns
         * false without checking the rest. The proposal hashes compared are the values already
         * passed through formatUx.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Declare)) return false;

            Declare declare = (Declare) o;

            if (getProposalHash() != null ? !getProposalHash().equals(declare.getProposalHash()) : declare.getProposalHash() != null)
                return false;
            if (getDeclarer() != null ? !getDeclarer().equals(declare.getDeclarer()) : declare.getDeclarer() != null)
                return false;
            return getDecision() == declare.getDecision();

        }

        /**
         * Mixes the decision in as 1 or 0. Worked example: with hash and declarer both null and
         * decision true, the result goes 0, then 31*0+0 = 0, then 31*0+1 = 1. With decision false
         * the result is 0.
         */
        @Override
        public int hashCode() {
            int result = getProposalHash() != null ? getProposalHash().hashCode() : 0;
            result = 31 * result + (getDeclarer() != null ? getDeclarer().hashCode() : 0);
            result = 31 * result + (getDecision() ? 1 : 0);
            return result;
        }
    }

    /**
     * One entry of Snapshot.proposals, with seventeen fields. Hash, TargetAddress and SCHash pass
     * through FormatUtil.formatUx in both the constructor and their setters. Proposer and every
     * numeric field are stored as given, and the Declares list is kept as the same reference the
     * caller passed.
     */
    public static class Proposal {
        private String Hash;
        private BigInteger ReceivedNumber;
        private BigInteger CurrentDeposit;
        private BigInteger ValidationLoopCnt;
        private BigInteger ProposalType;
        private String Proposer;
        private String TargetAddress;
        private BigInteger MinerRewardPerThousand;
        private String SCHash;
        private BigInteger SCBlockCountPerPeriod;
        private BigInteger SCBlockRewardPerPeriod;
        /**
         * An ordered list of Declare objects. equals relies on List.equals, so the same
         * declarations in a different order make two proposals unequal, and a null list differs
         * from an empty one.
         */
        private List<Declare> Declares;
        private BigInteger MinVoterBalance;
        private BigInteger ProposalDeposit;
        private BigInteger SCRentFee;
        private BigInteger SCRentRate;
        private BigInteger SCRentLength;

        public Proposal() {
        }

        /**
         * Arguments map one to one onto fields of the same names, which they shadow, so every
         * assignment below needs the this. prefix. Dropping one would assign the parameter to
         * itself and leave that field null. Callers must follow this exact positional order,
         * because many neighbouring parameters share the type BigInteger and a swap would still
         * compile.
         */
        public Proposal(
                String Hash,
                BigInteger ReceivedNumber,
                BigInteger CurrentDeposit,
                BigInteger ValidationLoopCnt,
                BigInteger ProposalType,
                String Proposer,
                String TargetAddress,
                BigInteger MinerRewardPerThousand,
                String SCHash,
                BigInteger SCBlockCountPerPeriod,
                BigInteger SCBlockRewardPerPeriod,
                List<Declare> Declares,
                BigInteger MinVoterBalance,
                BigInteger ProposalDeposit,
                BigInteger SCRentFee,
                BigInteger SCRentRate,
                BigInteger SCRentLength) {
            this.Hash = FormatUtil.formatUx(Hash);
            this.ReceivedNumber = ReceivedNumber;
            this.CurrentDeposit = CurrentDeposit;
            this.ValidationLoopCnt = ValidationLoopCnt;
            this.ProposalType = ProposalType;
            this.Proposer = Proposer;
            this.TargetAddress = FormatUtil.formatUx(TargetAddress);
            this.MinerRewardPerThousand = MinerRewardPerThousand;
            this.SCHash = FormatUtil.formatUx(SCHash);
            this.SCBlockCountPerPeriod = SCBlockCountPerPeriod;
            this.SCBlockRewardPerPeriod = SCBlockRewardPerPeriod;
            this.Declares = Declares;
            this.MinVoterBalance = MinVoterBalance;
            this.ProposalDeposit = ProposalDeposit;
            this.SCRentFee = SCRentFee;
            this.SCRentRate = SCRentRate;
            this.SCRentLength = SCRentLength;
        }

        public String getHash() {
            return Hash;
        }

        /**
         * The parameter is lower-case, so the bare name Hash refers to the field without this..
         * The same holds in the following setters whose parameter differs from the field in case.
         */
        public void setHash(String hash) {
            Hash = FormatUtil.formatUx(hash);
        }

        public BigInteger getReceivedNumber() {
            return ReceivedNumber;
        }

        public void setReceivedNumber(BigInteger receivedNumber) {
            ReceivedNumber = receivedNumber;
        }

        public BigInteger getCurrentDeposit() {
            return CurrentDeposit;
        }

        public void setCurrentDeposit(BigInteger currentDeposit) {
            CurrentDeposit = currentDeposit;
        }

        public BigInteger getValidationLoopCnt() {
            return ValidationLoopCnt;
        }

        public void setValidationLoopCnt(BigInteger validationLoopCnt) {
            ValidationLoopCnt = validationLoopCnt;
        }

        public BigInteger getProposalType() {
            return ProposalType;
        }

        public void setProposalType(BigInteger proposalType) {
            ProposalType = proposalType;
        }

        public String getProposer() {
            return Proposer;
        }

        public void setProposer(String proposer) {
            Proposer = proposer;
        }

        public String getTargetAddress() {
            return TargetAddress;
        }

        public void setTargetAddress(String targetAddress) {
            TargetAddress = FormatUtil.formatUx(targetAddress);
        }

        public BigInteger getMinerRewardPerThousand() {
            return MinerRewardPerThousand;
        }

        public void setMinerRewardPerThousand(BigInteger minerRewardPerThousand) {
            MinerRewardPerThousand = minerRewardPerThousand;
        }

        public String getSCHash() {
            return SCHash;
        }

        /**
         * Here the parameter is spelled exactly like the field, so this. is required, unlike
         * setHash above. Removing it would leave SCHash unchanged.
         */
        public void setSCHash(String SCHash) {
            this.SCHash = FormatUtil.formatUx(SCHash);
        }

        public BigInteger getSCBlockCountPerPeriod() {
            return SCBlockCountPerPeriod;
        }

        public void setSCBlockCountPerPeriod(BigInteger SCBlockCountPerPeriod) {
            this.SCBlockCountPerPeriod = SCBlockCountPerPeriod;
        }

        public BigInteger getSCBlockRewardPerPeriod() {
            return SCBlockRewardPerPeriod;
        }

        public void setSCBlockRewardPerPeriod(BigInteger SCBlockRewardPerPeriod) {
            this.SCBlockRewardPerPeriod = SCBlockRewardPerPeriod;
        }

        public List<Declare> getDeclares() {
            return Declares;
        }

        /**
         * Stores the caller's list itself. Later changes to that list show through getDeclares and
         * change the results of equals and hashCode.
         */
        public void setDeclares(List<Declare> declares) {
            Declares = declares;
        }

        public BigInteger getMinVoterBalance() {
            return MinVoterBalance;
        }

        public void setMinVoterBalance(BigInteger minVoterBalance) {
            this.MinVoterBalance = minVoterBalance;
        }

        public BigInteger getProposalDeposit() {
            return ProposalDeposit;
        }

        public void setProposalDeposit(BigInteger proposalDeposit) {
            this.ProposalDeposit = proposalDeposit;
        }

        public BigInteger getSCRentFee() {
            return SCRentFee;
        }

        public void setSCRentFee(BigInteger SCRentFee) {
            this.SCRentFee = SCRentFee;
        }

        public BigInteger getSCRentRate() {
            return SCRentRate;
        }

        /**
         * The short parameter name does not shadow the field, and the value is stored without any
         * range check.
         */
        public void setSCRentRate(BigInteger rate) {
            this.SCRentRate = rate;
        }

        public BigInteger getSCRentLength() {
            return SCRentLength;
        }

        public void setSCRentLength(BigInteger SCRentLength) {
            this.SCRentLength = SCRentLength;
        }

        /**
         * Walks every field, with Declares last. Some comparisons read the other proposal's fields
         * directly rather than through its getters. This gives the same values, because each
         * getter in this class just returns its field.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Proposal)) return false;

            Proposal proposal = (Proposal) o;

            if (getHash() != null ? !getHash().equals(proposal.getHash()) : proposal.getHash() != null) return false;
            if (getReceivedNumber() != null ? !getReceivedNumber().equals(proposal.getReceivedNumber()) : proposal.getReceivedNumber() != null)
                return false;
            if (getCurrentDeposit() != null ? !getCurrentDeposit().equals(proposal.getCurrentDeposit()) : proposal.getCurrentDeposit() != null)
                return false;
            if (getValidationLoopCnt() != null ? !getValidationLoopCnt().equals(proposal.getValidationLoopCnt()) : proposal.getValidationLoopCnt() != null)
                return false;
            if (getProposalType() != null ? !getProposalType().equals(proposal.getProposalType()) : proposal.getProposalType() != null)
                return false;
            if (getProposer() != null ? !getProposer().equals(proposal.getProposer()) : proposal.getProposer() != null)
                return false;
            if (getTargetAddress() != null ? !getTargetAddress().equals(proposal.getTargetAddress()) : proposal.getTargetAddress() != null)
                return false;
            if (getMinerRewardPerThousand() != null ? !getMinerRewardPerThousand().equals(proposal.getMinerRewardPerThousand()) : proposal.getMinerRewardPerThousand() != null)
                return false;
            if (getSCHash() != null ? !getSCHash().equals(proposal.SCHash) : proposal.SCHash != null)
                return false;
            if (getSCBlockCountPerPeriod() != null ? !getSCBlockCountPerPeriod().equals(proposal.SCBlockCountPerPeriod) : proposal.SCBlockCountPerPeriod != null)
                return false;
            if (getSCBlockRewardPerPeriod() != null ? !getSCBlockRewardPerPeriod().equals(proposal.SCBlockRewardPerPeriod) : proposal.SCBlockRewardPerPeriod != null)
                return false;
            if (getMinVoterBalance() != null ? !getMinVoterBalance().equals(proposal.MinVoterBalance) : proposal.MinVoterBalance != null)
                return false;
            if (getProposalDeposit() != null ? !getProposalDeposit().equals(proposal.ProposalDeposit) : proposal.ProposalDeposit != null)
                return false;
            if (getSCRentFee() != null ? !getSCRentFee().equals(proposal.SCRentFee) : proposal.SCRentFee != null)
                return false;
            if (getSCRentRate() != null ? !getSCRentRate().equals(proposal.SCRentRate) : proposal.SCRentRate != null)
                return false;
            if (getSCRentLength() != null ? !getSCRentLength().equals(proposal.SCRentLength) : proposal.SCRentLength != null)
                return false;
            if (getDeclares() != null ? !getDeclares().equals(proposal.getDeclares()) : proposal.getDeclares() != null)
                return false;

            return true;
        }

        /**
         * Folds all seventeen fields with the 31 multiplier, Declares last, so it agrees with
         * equals. Worked example: a proposal with only Hash set hashes to Hash.hashCode()
         * multiplied by 31 sixteen times, with int arithmetic wrapping on overflow.
         */
        @Override
        public int hashCode() {
            int result = getHash() != null ? getHash().hashCode() : 0;
            result = 31 * result + (getReceivedNumber() != null ? getReceivedNumber().hashCode() : 0);
            result = 31 * result + (getCurrentDeposit() != null ? getCurrentDeposit().hashCode() : 0);
            result = 31 * result + (getValidationLoopCnt() != null ? getValidationLoopCnt().hashCode() : 0);
            result = 31 * result + (getProposalType() != null ? getProposalType().hashCode() : 0);
            result = 31 * result + (getProposer() != null ? getProposer().hashCode() : 0);
            result = 31 * result + (getTargetAddress() != null ? getTargetAddress().hashCode() : 0);
            result = 31 * result + (getMinerRewardPerThousand() != null ? getMinerRewardPerThousand().hashCode() : 0);
            result = 31 * result + (getSCHash() != null ? getSCHash().hashCode() : 0);
            result = 31 * result + (getSCBlockCountPerPeriod() != null ? getSCBlockCountPerPeriod().hashCode() : 0);
            result = 31 * result + (getSCBlockRewardPerPeriod() != null ? getSCBlockRewardPerPeriod().hashCode() : 0);
            result = 31 * result + (getMinVoterBalance() != null ? getMinVoterBalance().hashCode() : 0);
            result = 31 * result + (getProposalDeposit() != null ? getProposalDeposit().hashCode() : 0);
            result = 31 * result + (getSCRentFee() != null ? getSCRentFee().hashCode() : 0);
            result = 31 * result + (getSCRentRate() != null ? getSCRentRate().hashCode() : 0);
            result = 31 * result + (getSCRentLength() != null ? getSCRentLength().hashCode() : 0);
            result = 31 * result + (getDeclares() != null ? getDeclares().hashCode() : 0);
            return result;
        }
    }

    /**
     * A confirmation entry stored in the lists of SCRecord.record. Hash and Coinbase pass through
     * FormatUtil.formatUx. Number and the LoopInfo list are stored as given, and the list is kept
     * as the caller's reference.
     */
    public static class SCConfirmation {

        private String Hash;
        private String Coinbase;
        private BigInteger Number;
        private List<String> LoopInfo;

        public SCConfirmation() {
        }

        /**
         * Parameters shadow the capitalised fields, so the this. prefix carries every assignment
         * here.
         */
        public SCConfirmation(String Hash, String Coinbase, BigInteger Number, List<String> LoopInfo) {
            this.Hash = FormatUtil.formatUx(Hash);
            this.Coinbase = FormatUtil.formatUx(Coinbase);
            this.Number = Number;
            this.LoopInfo = LoopInfo;
        }

        public String getHash() {
            return Hash;
        }

        public void setHash(String hash) {
            Hash = FormatUtil.formatUx(hash);
        }

        public String getCoinbase() {
            return Coinbase;
        }

        public void setCoinbase(String coinbase) {
            Coinbase = FormatUtil.formatUx(coinbase);
        }

        public BigInteger getNumber() {
            return Number;
        }

        public void setNumber(BigInteger number) {
            Number = number;
        }

        public List<String> getLoopInfo() {
            return LoopInfo;
        }

        public void setLoopInfo(List<String> loopInfo) {
            LoopInfo = loopInfo;
        }

        /**
         * LoopInfo is compared with List.equals, so both the element order and the list length
         * must match for two confirmations to be equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SCConfirmation)) return false;

            SCConfirmation scConfirmation = (SCConfirmation) o;

            if (getHash() != null ? !getHash().equals(scConfirmation.getHash()) : scConfirmation.getHash() != null)
                return false;
            if (getCoinbase() != null ? !getCoinbase().equals(scConfirmation.getCoinbase()) : scConfirmation.getCoinbase() != null)
                return false;
            if (getNumber() != null ? !getNumber().equals(scConfirmation.getNumber()) : scConfirmation.getNumber() != null)
                return false;
            if (getLoopInfo() != null ? !getLoopInfo().equals(scConfirmation.getLoopInfo()) : scConfirmation.getLoopInfo() != null)
                return false;

            return true;
        }

        /**
         * Mixes fields in the order Hash, Coinbase, Number, LoopInfo. Every field used by equals
         * is included, so equal confirmations always hash alike.
         */
        @Override
        public int hashCode() {
            int result = getHash() != null ? getHash().hashCode() : 0;
            result = 31 * result + (getCoinbase() != null ? getCoinbase().hashCode() : 0);
            result = 31 * result + (getNumber() != null ? getNumber().hashCode() : 0);
            result = 31 * result + (getLoopInfo() != null ? getLoopInfo().hashCode() : 0);
            return result;
        }
    }

    /**
     * A pair of numbers held as the values of SCRecord.rentReward. Neither field goes through
     * FormatUtil, and no checks are made, so null, zero or negative values are stored as given.
     */
    public static class SCRentInfo {
        private BigInteger rentPerPeriod;
        private BigInteger maxRewardNumber;

        public SCRentInfo() {
        }

        public SCRentInfo(BigInteger rentPerPeriod, BigInteger maxRewardNumber) {
            this.rentPerPeriod = rentPerPeriod;
            this.maxRewardNumber = maxRewardNumber;
        }

        public BigInteger getRentPerPeriod() {
            return rentPerPeriod;
        }

        public void setRentPerPeriod(BigInteger rentPerPeriod) {
            this.rentPerPeriod = rentPerPeriod;
        }

        public BigInteger getMaxRewardNumber() {
            return maxRewardNumber;
        }

        public void setMaxRewardNumber(BigInteger maxRewardNumber) {
            this.maxRewardNumber = maxRewardNumber;
        }

        /**
         * Null-tolerant comparison of both numbers. Two instances made by the no-arg constructor,
         * with both fields null, are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SCRentInfo)) return false;

            SCRentInfo scRentInfo = (SCRentInfo) o;

            if (getRentPerPeriod() != null ? !getRentPerPeriod().equals(scRentInfo.getRentPerPeriod()) : scRentInfo.getRentPerPeriod() != null)
                return false;
            if (getMaxRewardNumber() != null ? !getMaxRewardNumber().equals(scRentInfo.getMaxRewardNumber()) : scRentInfo.getMaxRewardNumber() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = getRentPerPeriod() != null ? getRentPerPeriod().hashCode() : 0;
            result = 31 * result + (getMaxRewardNumber() != null ? getMaxRewardNumber().hashCode() : 0);
            return result;
        }
    }

    /**
     * The aggregate held per key in Snapshot.sideChainRecord. Neither its constructor nor its
     * setters call FormatUtil, so map keys are stored exactly as supplied. Any formatting inside
     * comes only from what SCConfirmation's own constructor and setters applied.
     */
    public static class SCRecord {
        /**
         * The map is keyed by BigInteger, so lookups must use BigInteger keys. A get with an
         * Integer or Long of the same numeric value finds nothing, because those types never equal
         * a BigInteger.
         */
        private Map<BigInteger, List<SCConfirmation>> record;
        private BigInteger lastConfirmedNumber;
        private BigInteger maxHeaderNumber;
        private BigInteger countPerPeriod;
        private BigInteger rewardPerPeriod;
        private Map<String, SCRentInfo> rentReward;

        public SCRecord() {
        }

        /**
         * Stores all six arguments by reference without checks. A null map is kept as null rather
         * than being replaced by an empty one.
         */
        public SCRecord(Map<BigInteger, List<SCConfirmation>> record, BigInteger lastConfirmedNumber, BigInteger maxHeaderNumber, BigInteger countPerPeriod, BigInteger rewardPerPeriod, Map<String, SCRentInfo> rentReward) {
            this.record = record;
            this.lastConfirmedNumber = lastConfirmedNumber;
            this.maxHeaderNumber = maxHeaderNumber;
            this.countPerPeriod = countPerPeriod;
            this.rewardPerPeriod = rewardPerPeriod;
            this.rentReward = rentReward;
        }

        public Map<BigInteger, List<SCConfirmation>> getRecord() {
            return record;
        }

        public void setRecord(Map<BigInteger, List<SCConfirmation>> record) {
            this.record = record;
        }

        public BigInteger getLastConfirmedNumber() {
            return lastConfirmedNumber;
        }

        public void setLastConfirmedNumber(BigInteger lastConfirmedNumber) {
            this.lastConfirmedNumber = lastConfirmedNumber;
        }

        public BigInteger getMaxHeaderNumber() {
            return maxHeaderNumber;
        }

        public void setMaxHeaderNumber(BigInteger maxHeaderNumber) {
            this.maxHeaderNumber = maxHeaderNumber;
        }

        public BigInteger getCountPerPeriod() {
            return countPerPeriod;
        }

        public void setCountPerPeriod(BigInteger countPerPeriod) {
            this.countPerPeriod = countPerPeriod;
        }

        public BigInteger getRewardPerPeriod() {
            return rewardPerPeriod;
        }

        public void setRewardPerPeriod(BigInteger rewardPerPeriod) {
            this.rewardPerPeriod = rewardPerPeriod;
        }

        public Map<String, SCRentInfo> getRentReward() {
            return rentReward;
        }

        public void setRentReward(Map<String, SCRentInfo> rentReward) {
            this.rentReward = rentReward;
        }

        /**
         * The map fields use Map.equals, which compares entries regardless of iteration order. Two
         * records built from maps with the same entries in a different insertion order are
         * therefore equal, and nested values are compared with SCConfirmation.equals and
         * SCRentInfo.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SCRecord)) return false;

            SCRecord scRecord = (SCRecord) o;

            if (getRecord() != null ? !getRecord().equals(scRecord.getRecord()) : scRecord.getRecord() != null)
                return false;
            if (getLastConfirmedNumber() != null ? !getLastConfirmedNumber().equals(scRecord.getLastConfirmedNumber()) : scRecord.getLastConfirmedNumber() != null)
                return false;
            if (getMaxHeaderNumber() != null ? !getMaxHeaderNumber().equals(scRecord.getMaxHeaderNumber()) : scRecord.getMaxHeaderNumber() != null)
                return false;
            if (getCountPerPeriod() != null ? !getCountPerPeriod().equals(scRecord.getCountPerPeriod()) : scRecord.getCountPerPeriod() != null)
                return false;
            if (getRewardPerPeriod() != null ? !getRewardPerPeriod().equals(scRecord.getRewardPerPeriod()) : scRecord.getRewardPerPeriod() != null)
                return false;
            if (getRentReward() != null ? !getRentReward().equals(scRecord.getRentReward()) : scRecord.getRentReward() != null)
                return false;

            return true;
        }

        /**
         * A null map adds 0, and so does an empty map under the Map hashCode contract. So null and
         * empty collide here, while equals still tells them apart.
         */
        @Override
        public int hashCode() {
            int result = getRecord() != null ? getRecord().hashCode() : 0;
            result = 31 * result + (getLastConfirmedNumber() != null ? getLastConfirmedNumber().hashCode() : 0);
            result = 31 * result + (getMaxHeaderNumber() != null ? getMaxHeaderNumber().hashCode() : 0);
            result = 31 * result + (getCountPerPeriod() != null ? getCountPerPeriod().hashCode() : 0);
            result = 31 * result + (getRewardPerPeriod() != null ? getRewardPerPeriod().hashCode() : 0);
            result = 31 * result + (getRentReward() != null ? getRentReward().hashCode() : 0);
            return result;
        }
    }

    /**
     * Wraps one map from string key to BigInteger score. The constructor and setter store the
     * given map without FormatUtil, so the keys stay as supplied.
     */
    public static class SCBlockReward {
        private Map<String, BigInteger> RewardScoreMap;

        public SCBlockReward() {
        }

        public SCBlockReward(Map<String, BigInteger> rewardScoreMap) {
            RewardScoreMap = rewardScoreMap;
        }

        public Map<String, BigInteger> getRewardScoreMap() {
            return RewardScoreMap;
        }

        public void setRewardScoreMap(Map<String, BigInteger> rewardScoreMap) {
            RewardScoreMap = rewardScoreMap;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SCBlockReward)) return false;

            SCBlockReward scBlockReward = (SCBlockReward) o;

            if (getRewardScoreMap() != null ? !getRewardScoreMap().equals(scBlockReward.getRewardScoreMap()) : scBlockReward.getRewardScoreMap() != null)
                return false;

            return true;

        }

        /**
         * With a single field, the hash is just the map's hash, or 0 when the map is null. Under
         * the Map contract an empty map also hashes to 0.
         */
        @Override
        public int hashCode() {
            return (getRewardScoreMap() != null ? getRewardScoreMap().hashCode() : 0);

        }
    }

    /**
     * Maps a BigInteger key to an SCBlockReward. Comparing two SCRewards therefore recurses into
     * SCBlockReward.equals for each entry, and lookups need BigInteger keys.
     */
    public static class SCReward {
        private Map<BigInteger, SCBlockReward> SCBlockRewardMap;

        public SCReward() {
        }

        public SCReward(Map<BigInteger, SCBlockReward> scBlockRewardMap) {
            SCBlockRewardMap = scBlockRewardMap;
        }

        public Map<BigInteger, SCBlockReward> getSCBlockRewardMap() {
            return SCBlockRewardMap;
        }

        public void setSCBlockRewardMap(Map<BigInteger, SCBlockReward> scBlockRewardMap) {
            SCBlockRewardMap = scBlockRewardMap;
        }

        /**
         * A single null-tolerant map comparison. An instance made by the no-arg constructor equals
         * another such instance, since both maps are null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SCReward)) return false;

            SCReward scReward = (SCReward) o;

            if (getSCBlockRewardMap() != null ? !getSCBlockRewardMap().equals(scReward.getSCBlockRewardMap()) : scReward.getSCBlockRewardMap() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return (getSCBlockRewardMap() != null ? getSCBlockRewardMap().hashCode() : 0);

        }
    }

    /**
     * Target and Hash pass through FormatUtil.formatUx in the constructor and setters, while
     * Volume is stored as given. The constructor's lower-case parameters let the bare field names
     * be assigned without this..
     */
    public static class GasCharging {
        private String Target;
        private BigInteger Volume;
        private String Hash;

        public GasCharging() {
        }

        public GasCharging(String target, BigInteger volume, String hash) {
            Target = FormatUtil.formatUx(target);
            Volume = volume;
            Hash = FormatUtil.formatUx(hash);
        }

        public String getTarget() {
            return Target;
        }

        public void setTarget(String target) {
            Target = FormatUtil.formatUx(target);
        }

        public BigInteger getVolume() {
            return Volume;
        }

        public void setVolume(BigInteger volume) {
            Volume = volume;
        }

        public String getHash() {
            return Hash;
        }

        public void setHash(String hash) {
            Hash = FormatUtil.formatUx(hash);
        }

        /**
         * Compares all three fields, so a charging entry with the same target and volume but a
         * different hash counts as a different entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GasCharging)) return false;

            GasCharging gasCharging = (GasCharging) o;

            if (getTarget() != null ? !getTarget().equals(gasCharging.getTarget()) : gasCharging.getTarget() != null)
                return false;
            if (getVolume() != null ? !getVolume().equals(gasCharging.getVolume()) : gasCharging.getVolume() != null)
                return false;
            if (getHash() != null ? !getHash().equals(gasCharging.getHash()) : gasCharging.getHash() != null)
                return false;

            return true;
        }

        /**
         * Covers the same three fields as equals, in the same order: Target, then Volume, then
         * Hash.
         */
        @Override
        public int hashCode() {
            int result = getTarget() != null ? getTarget().hashCode() : 0;
            result = 31 * result + (getVolume() != null ? getVolume().hashCode() : 0);
            result = 31 * result + (getHash() != null ? getHash().hashCode() : 0);
            return result;
        }
    }

    /**
     * noticeConfirmRecord maps string keys to Boolean objects, which may themselves be null.
     * success is a primitive that defaults to false, so a freshly built instance reports false
     * until set.
     */
    public static class NoticeCR {
        private Map<String, Boolean> noticeConfirmRecord;
        private BigInteger firstReceivedNumber;
        private BigInteger noticeType;
        private boolean success = false;

        public NoticeCR() {
        }

        public NoticeCR(Map<String, Boolean> noticeConfirmRecord, BigInteger firstReceivedNumber, BigInteger noticeType, boolean success) {
            this.noticeConfirmRecord = noticeConfirmRecord;
            this.firstReceivedNumber = firstReceivedNumber;
            this.noticeType = noticeType;
            this.success = success;
        }

        public Map<String, Boolean> getNoticeConfirmRecord() {
            return noticeConfirmRecord;
        }

        public void setNoticeConfirmRecord(Map<String, Boolean> noticeConfirmRecord) {
            this.noticeConfirmRecord = noticeConfirmRecord;
        }

        public BigInteger getFirstReceivedNumber() {
            return firstReceivedNumber;
        }

        public void setFirstReceivedNumber(BigInteger firstReceivedNumber) {
            this.firstReceivedNumber = firstReceivedNumber;
        }

        public BigInteger getNoticeType() {
            return noticeType;
        }

        public void setNoticeType(BigInteger noticeType) {
            this.noticeType = noticeType;
        }

        public boolean getSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }


        /**
         * success is compared last with ==, after the three reference fields pass their
         * null-tolerant checks.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NoticeCR)) return false;

            NoticeCR noticeCR = (NoticeCR) o;

            if (getNoticeConfirmRecord() != null ? !getNoticeConfirmRecord().equals(noticeCR.getNoticeConfirmRecord()) : noticeCR.getNoticeConfirmRecord() != null)
                return false;
            if (getFirstReceivedNumber() != null ? !getFirstReceivedNumber().equals(noticeCR.getFirstReceivedNumber()) : noticeCR.getFirstReceivedNumber() != null)
                return false;
            if (getNoticeType() != null ? !getNoticeType().equals(noticeCR.getNoticeType()) : noticeCR.getNoticeType() != null)
                return false;
            return getSuccess() == noticeCR.getSuccess();
        }

        /**
         * Worked example: with the map and both numbers null, the result goes 0, 0, 0, then 31*0
         * plus 1 when success is true, giving 1, or 0 when it is false.
         */
        @Override
        public int hashCode() {
            int result = getNoticeConfirmRecord() != null ? getNoticeConfirmRecord().hashCode() : 0;
            result = 31 * result + (getFirstReceivedNumber() != null ? getFirstReceivedNumber().hashCode() : 0);
            result = 31 * result + (getNoticeType() != null ? getNoticeType().hashCode() : 0);
            result = 31 * result + (getSuccess() ? 1 : 0);
            return result;
        }
    }

    /**
     * Used both per key in Snapshot.sideChainNotice and alone as Snapshot.localNotice. Both maps
     * are stored as the caller's references, without FormatUtil.
     */
    public static class CCNotice {
        private Map<String, GasCharging> currentCharging;
        private Map<String, NoticeCR> confirmReceived;

        public CCNotice() {
        }

        public CCNotice(Map<String, GasCharging> currentCharging, Map<String, NoticeCR> confirmReceived) {
            this.currentCharging = currentCharging;
            this.confirmReceived = confirmReceived;
        }

        public Map<String, GasCharging> getCurrentCharging() {
            return currentCharging;
        }

        public void setCurrentCharging(Map<String, GasCharging> currentCharging) {
            this.currentCharging = currentCharging;
        }

        public Map<String, NoticeCR> getConfirmReceived() {
            return confirmReceived;
        }

        public void setConfirmReceived(Map<String, NoticeCR> confirmReceived) {
            this.confirmReceived = confirmReceived;
        }

        /**
         * Map equality delegates to GasCharging.equals and NoticeCR.equals for each value, so two
         * notices are equal only if every nested entry matches.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CCNotice)) return false;

            CCNotice ccNotice = (CCNotice) o;

            if (getCurrentCharging() != null ? !getCurrentCharging().equals(ccNotice.getCurrentCharging()) : ccNotice.getCurrentCharging() != null)
                return false;
            if (getConfirmReceived() != null ? !getConfirmReceived().equals(ccNotice.getConfirmReceived()) : ccNotice.getConfirmReceived() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = getCurrentCharging() != null ? getCurrentCharging().hashCode() : 0;
            result = 31 * result + (getConfirmReceived() != null ? getConfirmReceived().hashCode() : 0);
            return result;
        }
    }

    /**
     * The payload of the response. The fields down to nuggetAmount are typed with the nested
     * classes above or with BigInteger and String. The group from flowminerPrev on is held as maps
     * and lists whose leaf values are plain Object, so code reading them must cast what it gets.
     */
    public static class Snapshot {
        private BigInteger period;
        private BigInteger number;
        private BigInteger confirmedNumber;
        private String hash;
        private List<String> historyHash;
        private List<String> signers;
        private Map<String, Vote> votes;
        private Map<String, BigInteger> tally;
        private Map<String, BigInteger> voters;
        private Map<String, BigInteger> candidates;
        private Map<String, BigInteger> punished;
        /**
         * Keyed by BigInteger, so a lookup with an Integer or Long of the same value misses. The
         * lists of strings inside are stored without FormatUtil.
         */
        private Map<BigInteger, List<String>> confirms;
        private Map<String, Proposal> proposals;
        private BigInteger headerTime;
        private BigInteger loopStartTime;
        private Map<BigInteger, Map<String, BigInteger>> proposalRefund;

        private Map<String, Map<String, String>> sideChainCoinbase;
        private Map<String, SCRecord> sideChainRecord;
        private Map<String, SCReward> sideChainReward;
        private Map<String, CCNotice> sideChainNotice;
        private CCNotice localNotice;
        private BigInteger minerReward;
        private BigInteger minVoterBalance;
        private String nuggetAddress;
        private Map<String, BigInteger> nuggetAmount;

        /**
         * For the Object-valued maps and lists from here down, this class does not check the types
         * of keys or values placed inside them.
         */
        private Map<String, Map<String, Map<String, Object>>> flowminerPrev;
        private Map<String, Map<String, Map<String, Object>>> flowminerCurr;
        private Map<String, Map<String, Map<String, Object>>> flowrevenve;
        private Map<String, Map<String, Object>> candidatepledge;
        private Map<String, Map<String, Object>> flowminerpledge;
        private Map<String, Object> fularrears;
        private List<Map<String, Object>> flowrecords;
        private Map<String, Map<String, Map<String, Object>>> lockrevenve;
        private Map<String, Map<String, Object>> spledge;
        private List<Map<String, Object>> lockreward;
        private Map<String, Object> storagereward;
        private Map<String, Object> ratios;
        private List<Map<String, Object>> pays;
        private Map<String, Object> srtbal;
        private Map<String, Object> spledgecapver;
        /**
         * A single number that is stored as given by both the constructor and its setter.
         */
        private BigInteger addrsrtbal;

        private Map<String, Object> stgbandwidthmakeup;
        /**
         * The only list field in this group handled by formatListUx. The lists of maps below use
         * formatMapListUx instead.
         */
        private List<String> candidateautoexit;
        private Map<String, Object> signpledge;

        public Snapshot() {
        }

        /**
         * The parameter order is not the field declaration order. flowminerCurr comes before
         * flowminerPrev here, while the fields are declared the other way round. Since position
         * decides which argument goes where, swapping those two arguments at a call site compiles
         * but stores each map in the other field.
         */
        public Snapshot(
                BigInteger period,
                BigInteger number,
                BigInteger confirmedNumber,
                String hash,
                List<String> historyHash,
                List<String> signers,
                Map<String, Vote> votes,
                Map<String, BigInteger> tally,
                Map<String, BigInteger> voters,
                Map<String, BigInteger> candidates,
                Map<String, BigInteger> punished,
                Map<BigInteger, List<String>> confirms,
                Map<String, Proposal> proposals,
                BigInteger headerTime,
                BigInteger loopStartTime,
                Map<BigInteger, Map<String, BigInteger>> proposalRefund,
                Map<String, Map<String, String>> sideChainCoinbase,
                Map<String, SCRecord> sideChainRecord,
                Map<String, SCReward> sideChainReward,
                Map<String, CCNotice> sideChainNotice,
                CCNotice localNotice,
                BigInteger minerReward,
                BigInteger minVoterBalance,
                String nuggetAddress,
                Map<String, BigInteger> nuggetAmount,
                Map<String, Map<String, Map<String, Object>>> flowminerCurr,
                Map<String, Map<String, Map<String, Object>>> flowminerPrev,
                Map<String, Map<String, Map<String, Object>>> flowrevenve,
                Map<String, Map<String, Object>> candidatepledge,
                Map<String, Map<String, Object>> flowminerpledge,
                Map<String, Object> fularrears,
                List<Map<String, Object>> flowrecords,
                Map<String, Map<String, Map<String, Object>>> lockrevenve,
                Map<String, Map<String, Object>> spledge,
                List<Map<String, Object>> lockreward,
                Map<String, Object> storagereward,
                Map<String, Object> ratios,
                List<Map<String, Object>> pays,
                Map<String, Object> srtbal,
                Map<String, Object> spledgecapver,
                BigInteger addrsrtbal,
                Map<String, Object> stgbandwidthmakeup,
                List<String> candidateAutoExit,
                Map<String, Object> signpledge
        ) {
            // Only some fields are normalised here. Votes, confirms, proposals, proposalRefund,
            // the side-chain maps, localNotice, nuggetAmount and fularrears are stored exactly as
            // passed, and the caller's references are kept.
            this.period = period;
            // number, confirmedNumber, headerTime and loopStartTime are stored as given. No
            // relation between them, such as confirmedNumber not exceeding number, is checked.
            this.number = number;
            this.confirmedNumber = confirmedNumber;
            // hash and nuggetAddress are the only single-string fields of the snapshot, and both
            // pass through formatUx.
            this.hash = FormatUtil.formatUx(hash);
            // formatListUx is applied to the list fields historyHash, signers and
            // candidateautoexit, each in both the constructor and its setter.
            this.historyHash = FormatUtil.formatListUx(historyHash);
            this.signers = FormatUtil.formatListUx(signers);
            this.votes = votes;
            // The result of formatMapObjUx is cast back to the field's declared map type. Because
            // of generic type erasure, this cast checks at most the raw Map type at runtime. A key
            // or value of another type is only noticed later, at the point where it is read and
            // used as a BigInteger.
            this.tally = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(tally);
            this.voters = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(voters);
            this.candidates = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(candidates);
            this.punished = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(punished);
            this.confirms = confirms;
            this.proposals = proposals;
            this.headerTime = headerTime;
            this.loopStartTime = loopStartTime;
            this.proposalRefund = proposalRefund;
            this.sideChainCoinbase = sideChainCoinbase;
            this.sideChainRecord = sideChainRecord;
            this.sideChainReward = sideChainReward;
            this.sideChainNotice = sideChainNotice;
            this.localNotice = localNotice;
            this.minerReward = minerReward;
            this.minVoterBalance = minVoterBalance;
            this.nuggetAddress = FormatUtil.formatUx(nuggetAddress);
            this.nuggetAmount = nuggetAmount;
            this.flowminerCurr = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowminerCurr);
            this.flowminerPrev = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowminerPrev);
            this.flowrevenve = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowrevenve);
            this.candidatepledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(candidatepledge);
            this.flowminerpledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(flowminerpledge);
            this.fularrears = fularrears;
            // flowrecords, lockreward and pays are lists of maps, so they go through
            // formatMapListUx rather than formatMapObjUx.
            this.flowrecords = FormatUtil.formatMapListUx(flowrecords);
            this.lockrevenve = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(lockrevenve);
            this.spledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(spledge);
            this.lockreward = FormatUtil.formatMapListUx(lockreward);
            this.storagereward = (Map<String, Object>) FormatUtil.formatMapObjUx(storagereward);
            this.ratios = (Map<String, Object>) FormatUtil.formatMapObjUx(ratios);
            this.pays = FormatUtil.formatMapListUx(pays);
            this.srtbal = (Map<String, Object>) FormatUtil.formatMapObjUx(srtbal);
            this.spledgecapver = (Map<String, Object>) FormatUtil.formatMapObjUx(spledgecapver);
            this.addrsrtbal = addrsrtbal;
            this.stgbandwidthmakeup = (Map<String, Object>) FormatUtil.formatMapObjUx(stgbandwidthmakeup);
            this.candidateautoexit = FormatUtil.formatListUx(candidateAutoExit);
            this.signpledge = (Map<String, Object>) FormatUtil.formatMapObjUx(signpledge);
        }

        public BigInteger getPeriod() {
            return period;
        }

        public void setPeriod(BigInteger period) {
            this.period = period;
        }

        public BigInteger getNumber() {
            return number;
        }

        public void setNumber(BigInteger number) {
            this.number = number;
        }

        public BigInteger getConfirmedNumber() {
            return confirmedNumber;
        }

        public void setConfirmedNumber(BigInteger confirmedNumber) {
            this.confirmedNumber = confirmedNumber;
        }

        public String getHash() {
            return hash;
        }

        /**
         * Each setter repeats the treatment its field gets in the constructor. A snapshot filled
         * field by field through setters after the no-arg constructor therefore ends up with the
         * same stored values as one built with the full constructor.
         */
        public void setHash(String hash) {
            this.hash = FormatUtil.formatUx(hash);
        }

        public List<String> getHistoryHash() {
            return historyHash;
        }

        public void setHistoryHash(List<String> historyHash) {
            this.historyHash = FormatUtil.formatListUx(historyHash);
        }

        public List<String> getSigners() {
            return signers;
        }

        public void setSigners(List<String> signers) {
            this.signers = FormatUtil.formatListUx(signers);
        }

        /**
         * Returns the held map itself, so changes made through it alter this snapshot and its
         * equals and hashCode results.
         */
        public Map<String, Vote> getVotes() {
            return votes;
        }

        /**
         * Stored as given. The Vote objects inside keep whatever formatting their own constructors
         * or setters applied.
         */
        public void setVotes(Map<String, Vote> votes) {
            this.votes = votes;
        }

        public Map<String, BigInteger> getTally() {
            return tally;
        }

        public void setTally(Map<String, BigInteger> tally) {
            this.tally = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(tally);
        }

        public Map<String, BigInteger> getCandidates() {
            return candidates;
        }

        public void setCandidates(Map<String, BigInteger> candidates) {
            this.candidates = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(candidates);
        }

        public Map<String, BigInteger> getPunished() {
            return punished;
        }

        public void setPunished(Map<String, BigInteger> punished) {
            this.punished = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(punished);
        }

        public Map<BigInteger, List<String>> getConfirms() {
            return confirms;
        }

        /**
         * Stored as given, with no formatting of the inner string lists and no check on the
         * BigInteger keys.
         */
        public void setConfirms(Map<BigInteger, List<String>> confirms) {
            this.confirms = confirms;
        }

        public Map<String, Proposal> getProposals() {
            return proposals;
        }

        /**
         * Stored as given. Each Proposal value has already applied formatUx to its own Hash,
         * TargetAddress and SCHash when those were written.
         */
        public void setProposals(Map<String, Proposal> proposals) {
            this.proposals = proposals;
        }

        public BigInteger getHeaderTime() {
            return headerTime;
        }

        public void setHeaderTime(BigInteger headerTime) {
            this.headerTime = headerTime;
        }

        public BigInteger getLoopStartTime() {
            return loopStartTime;
        }

        public void setLoopStartTime(BigInteger loopStartTime) {
            this.loopStartTime = loopStartTime;
        }

        public Map<BigInteger, Map<String, BigInteger>> getProposalRefund() {
            return proposalRefund;
        }

        /**
         * An outer map keyed by BigInteger and inner maps keyed by string. Neither level passes
         * through FormatUtil.
         */
        public void setProposalRefund(Map<BigInteger, Map<String, BigInteger>> proposalRefund) {
            this.proposalRefund = proposalRefund;
        }

        public Map<String, Map<String, String>> getSideChainCoinbase() {
            return sideChainCoinbase;
        }

        public void setSideChainCoinbase(Map<String, Map<String, String>> sideChainCoinbase) {
            this.sideChainCoinbase = sideChainCoinbase;
        }

        public Map<String, SCRecord> getSideChainRecord() {
            return sideChainRecord;
        }

        public void setSideChainRecord(Map<String, SCRecord> sideChainRecord) {
            this.sideChainRecord = sideChainRecord;
        }

        public Map<String, SCReward> getSideChainReward() {
            return sideChainReward;
        }

        public void setSideChainReward(Map<String, SCReward> sideChainReward) {
            this.sideChainReward = sideChainReward;
        }

        public Map<String, CCNotice> getSideChainNotice() {
            return sideChainNotice;
        }

        public void setSideChainNotice(Map<String, CCNotice> sideChainNotice) {
            this.sideChainNotice = sideChainNotice;
        }

        public CCNotice getLocalNotice() {
            return localNotice;
        }

        /**
         * Keeps the caller's CCNotice instance, so changes made to it afterwards show up in this
         * snapshot.
         */
        public void setLocalNotice(CCNotice localNotice) {
            this.localNotice = localNotice;
        }

        public BigInteger getMinerReward() {
            return minerReward;
        }

        public void setMinerReward(BigInteger minerReward) {
            this.minerReward = minerReward;
        }

        public BigInteger getMinVoterBalance() {
            return minVoterBalance;
        }

        public void setMinVoterBalance(BigInteger minVoterBalance) {
            this.minVoterBalance = minVoterBalance;
        }

        public String getNuggetAddress() {
            return nuggetAddress;
        }

        public void setNuggetAddress(String nuggetAddress) {
            this.nuggetAddress = FormatUtil.formatUx(nuggetAddress);
        }

        public Map<String, BigInteger> getNuggetAmount() {
            return nuggetAmount;
        }

        public void setNuggetAmount(Map<String, BigInteger> nuggetAmount) {
            this.nuggetAmount = nuggetAmount;
        }

        /**
         * voters goes through formatMapObjUx on the way in like tally, but it takes no part in
         * equals or hashCode below.
         */
        public Map<String, BigInteger> getVoters() {
            return voters;
        }

        public void setVoters(Map<String, BigInteger> voters) {
            this.voters = (Map<String, BigInteger>) FormatUtil.formatMapObjUx(voters);
        }

        public Map<String, Map<String, Map<String, Object>>> getFlowminerPrev() {
            return flowminerPrev;
        }

        /**
         * Writes the field named flowminerPrev. When changing the constructor call, note that this
         * value sits after flowminerCurr in the parameter list.
         */
        public void setFlowminerPrev(Map<String, Map<String, Map<String, Object>>> flowminerPrev) {
            this.flowminerPrev = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowminerPrev);
        }

        public Map<String, Map<String, Map<String, Object>>> getFlowminerCurr() {
            return flowminerCurr;
        }

        public void setFlowminerCurr(Map<String, Map<String, Map<String, Object>>> flowminerCurr) {
            this.flowminerCurr = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowminerCurr);
        }

        public Map<String, Map<String, Map<String, Object>>> getFlowrevenve() {
            return flowrevenve;
        }

        public void setFlowrevenve(Map<String, Map<String, Map<String, Object>>> flowrevenve) {
            this.flowrevenve = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(flowrevenve);
        }

        public Map<String, Map<String, Object>> getCandidatepledge() {
            return candidatepledge;
        }

        public void setCandidatepledge(Map<String, Map<String, Object>> candidatepledge) {
            this.candidatepledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(candidatepledge);
        }

        public Map<String, Map<String, Object>> getFlowminerpledge() {
            return flowminerpledge;
        }

        public void setFlowminerpledge(Map<String, Map<String, Object>> flowminerpledge) {
            this.flowminerpledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(flowminerpledge);
        }

        /**
         * Unlike the neighbouring Object maps, fularrears bypasses FormatUtil in both the
         * constructor and this setter.
         */
        public Map<String, Object> getFularrears() {
            return fularrears;
        }

        public void setFularrears(Map<String, Object> fularrears) {
            this.fularrears = fularrears;
        }

        public List<Map<String, Object>> getFlowrecords() {
            return flowrecords;
        }

        public void setFlowrecords(List<Map<String, Object>> flowrecords) {
            this.flowrecords = FormatUtil.formatMapListUx(flowrecords);
        }

        public Map<String, Map<String, Map<String, Object>>> getLockrevenve() {
            return lockrevenve;
        }

        public void setLockrevenve(Map<String, Map<String, Map<String, Object>>> lockrevenve) {
            this.lockrevenve = (Map<String, Map<String, Map<String, Object>>>) FormatUtil.formatMapObjUx(lockrevenve);
        }

        public Map<String, Map<String, Object>> getSpledge() {
            return spledge;
        }

        public void setSpledge(Map<String, Map<String, Object>> spledge) {
            this.spledge = (Map<String, Map<String, Object>>) FormatUtil.formatMapObjUx(spledge);
        }

        public List<Map<String, Object>> getLockreward() {
            return lockreward;
        }

        public void setLockreward(List<Map<String, Object>> lockreward) {
            this.lockreward = FormatUtil.formatMapListUx(lockreward);
        }

        public Map<String, Object> getStoragereward() {
            return storagereward;
        }

        public void setStoragereward(Map<String, Object> storagereward) {
            this.storagereward = (Map<String, Object>) FormatUtil.formatMapObjUx(storagereward);
        }

        public Map<String, Object> getRatios() {
            return ratios;
        }

        public void setRatios(Map<String, Object> ratios) {
            this.ratios = (Map<String, Object>) FormatUtil.formatMapObjUx(ratios);
        }

        public List<Map<String, Object>> getPays() {
            return pays;
        }

        public void setPays(List<Map<String, Object>> pays) {
            this.pays = FormatUtil.formatMapListUx(pays);
        }

        public Map<String, Object> getSrtbal() {
            return srtbal;
        }

        public void setSrtbal(Map<String, Object> srtbal) {
            this.srtbal = (Map<String, Object>) FormatUtil.formatMapObjUx(srtbal);
        }

        public Map<String, Object> getSpledgecapver() {
            return spledgecapver;
        }

        public void setSpledgecapver(Map<String, Object> spledgecapver) {
            this.spledgecapver = (Map<String, Object>) FormatUtil.formatMapObjUx(spledgecapver);
        }

        public BigInteger getAddrsrtbal() {
            return addrsrtbal;
        }

        /**
         * Stored as given. It is the only plain number in the Object-typed group and has no
         * formatting step.
         */
        public void setAddrsrtbal(BigInteger addrsrtbal) {
            this.addrsrtbal = addrsrtbal;
        }

        public Map<String, Object> getStgbandwidthmakeup() {
            return stgbandwidthmakeup;
        }

        public void setStgbandwidthmakeup(Map<String, Object> stgbandwidthmakeup) {
            this.stgbandwidthmakeup = (Map<String, Object>) FormatUtil.formatMapObjUx(stgbandwidthmakeup);
        }

        public List<String> getCandidateautoexit() {
            return candidateautoexit;
        }

        /**
         * The setter uses the field's all-lower-case spelling, while the constructor parameter is
         * candidateAutoExit. Both write the same field through formatListUx.
         */
        public void setCandidateautoexit(List<String> candidateautoexit) {
            this.candidateautoexit = FormatUtil.formatListUx(candidateautoexit);
        }

        public Map<String, Object> getSignpledge() {
            return signpledge;
        }

        public void setSignpledge(Map<String, Object> signpledge) {
            this.signpledge = (Map<String, Object>) FormatUtil.formatMapObjUx(signpledge);
        }

        /**
         * Compares twenty-four fields, from period through nuggetAmount. voters and every field
         * from flowminerPrev down to signpledge are not compared, so two snapshots that differ
         * only in those fields count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Snapshot)) return false;

            Snapshot snapshot = (Snapshot) o;

            if (getPeriod() != null ? !getPeriod().equals(snapshot.getPeriod()) : snapshot.getPeriod() != null)
                return false;
            if (getNumber() != null ? !getNumber().equals(snapshot.getNumber()) : snapshot.getNumber() != null)
                return false;
            if (getConfirmedNumber() != null ? !getConfirmedNumber().equals(snapshot.getConfirmedNumber()) : snapshot.getConfirmedNumber() != null)
                return false;
            if (getHash() != null ? !getHash().equals(snapshot.getHash()) : snapshot.getHash() != null) return false;
            if (getHistoryHash() != null ? !getHistoryHash().equals(snapshot.getHistoryHash()) : snapshot.getHistoryHash() != null)
                return false;
            if (getSigners() != null ? !getSigners().equals(snapshot.getSigners()) : snapshot.getSigners() != null)
                return false;
            // votes takes part in equals but is left out of hashCode. The contract still holds,
            // because snapshots equal here are equal on every hashed field as well.
            if (getVotes() != null ? !getVotes().equals(snapshot.getVotes()) : snapshot.getVotes() != null)
                return false;
            if (getTally() != null ? !getTally().equals(snapshot.getTally()) : snapshot.getTally() != null)
                return false;
            if (getCandidates() != null ? !getCandidates().equals(snapshot.getCandidates()) : snapshot.getCandidates() != null)
                return false;
            if (getPunished() != null ? !getPunished().equals(snapshot.getPunished()) : snapshot.getPunished() != null)
                return false;
            if (getConfirms() != null ? !getConfirms().equals(snapshot.getConfirms()) : snapshot.getConfirms() != null)
                return false;
            if (getProposals() != null ? !getProposals().equals(snapshot.getProposals()) : snapshot.getProposals() != null)
                return false;
            if (getHeaderTime() != null ? !getHeaderTime().equals(snapshot.getHeaderTime()) : snapshot.getHeaderTime() != null)
                return false;
            if (getLoopStartTime() != null ? !getLoopStartTime().equals(snapshot.getLoopStartTime()) : snapshot.getLoopStartTime() != null)
                return false;
            if (getProposalRefund() != null ? !getProposalRefund().equals(snapshot.getProposalRefund()) : snapshot.getProposalRefund() != null)
                return false;
            if (getSideChainCoinbase() != null ? !getSideChainCoinbase().equals(snapshot.getSideChainCoinbase()) : snapshot.getSideChainCoinbase() != null)
                return false;
            if (getSideChainRecord() != null ? !getSideChainRecord().equals(snapshot.getSideChainRecord()) : snapshot.getSideChainRecord() != null)
                return false;
            if (getSideChainReward() != null ? !getSideChainReward().equals(snapshot.getSideChainReward()) : snapshot.getSideChainReward() != null)
                return false;
            if (getSideChainNotice() != null ? !getSideChainNotice().equals(snapshot.getSideChainNotice()) : snapshot.getSideChainNotice() != null)
                return false;
            if (getLocalNotice() != null ? !getLocalNotice().equals(snapshot.getLocalNotice()) : snapshot.getLocalNotice() != null)
                return false;
            if (getMinerReward() != null ? !getMinerReward().equals(snapshot.getMinerReward()) : snapshot.getMinerReward() != null)
                return false;
            if (getMinVoterBalance() != null ? !getMinVoterBalance().equals(snapshot.getMinVoterBalance()) : snapshot.getMinVoterBalance() != null)
                return false;
            if (getNuggetAddress() != null ? !getNuggetAddress().equals(snapshot.getNuggetAddress()) : snapshot.getNuggetAddress() != null)
                return false;
            if (getNuggetAmount() != null ? !getNuggetAmount().equals(snapshot.getNuggetAmount()) : snapshot.getNuggetAmount() != null)
                return false;

            return true;
        }

        /**
         * Folds twenty-three fields, every compared field except votes, in the same order as
         * equals. Worked example: a snapshot with only period set hashes to period.hashCode()
         * multiplied by 31 twenty-two times, with int arithmetic wrapping on overflow.
         */
        @Override
        public int hashCode() {
            int result = getPeriod() != null ? getPeriod().hashCode() : 0;
            result = 31 * result + (getNumber() != null ? getNumber().hashCode() : 0);
            result = 31 * result + (getConfirmedNumber() != null ? getConfirmedNumber().hashCode() : 0);
            result = 31 * result + (getHash() != null ? getHash().hashCode() : 0);
            result = 31 * result + (getHistoryHash() != null ? getHistoryHash().hashCode() : 0);
            result = 31 * result + (getSigners() != null ? getSigners().hashCode() : 0);
            result = 31 * result + (getTally() != null ? getTally().hashCode() : 0);
            result = 31 * result + (getCandidates() != null ? getCandidates().hashCode() : 0);
            result = 31 * result + (getPunished() != null ? getPunished().hashCode() : 0);
            result = 31 * result + (getConfirms() != null ? getConfirms().hashCode() : 0);
            result = 31 * result + (getProposals() != null ? getProposals().hashCode() : 0);
            result = 31 * result + (getHeaderTime() != null ? getHeaderTime().hashCode() : 0);
            result = 31 * result + (getLoopStartTime() != null ? getLoopStartTime().hashCode() : 0);
            result = 31 * result + (getProposalRefund() != null ? getProposalRefund().hashCode() : 0);
            result = 31 * result + (getSideChainCoinbase() != null ? getSideChainCoinbase().hashCode() : 0);
            result = 31 * result + (getSideChainRecord() != null ? getSideChainRecord().hashCode() : 0);
            result = 31 * result + (getSideChainReward() != null ? getSideChainReward().hashCode() : 0);
            result = 31 * result + (getSideChainNotice() != null ? getSideChainNotice().hashCode() : 0);
            result = 31 * result + (getLocalNotice() != null ? getLocalNotice().hashCode() : 0);
            result = 31 * result + (getMinerReward() != null ? getMinerReward().hashCode() : 0);
            result = 31 * result + (getMinVoterBalance() != null ? getMinVoterBalance().hashCode() : 0);
            result = 31 * result + (getNuggetAddress() != null ? getNuggetAddress().hashCode() : 0);
            result = 31 * result + (getNuggetAmount() != null ? getNuggetAmount().hashCode() : 0);
            return result;
        }
    }

    /**
     * Registered through the annotation on setResult, so it runs when Jackson fills the result of
     * an AlienSnapshot. It hands the actual mapping to its own ObjectReader rather than to the
     * context it receives.
     */
    public static class ResponseDeserialiser extends JsonDeserializer<Snapshot> {
        /**
         * Fetched once when the deserialiser instance is created and reused for every deserialize
         * call on that instance.
         */
        private ObjectReader objectReader = ObjectMapperFactory.getObjectReader();

        @Override
        public Snapshot deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException {
            // The parser is already positioned on the result value. A JSON null token gives a null
            // Snapshot. Any other token goes to the reader, and an IOException from a value that
            // cannot be mapped passes up to the caller.
            if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                // Snapshot carries no @JsonDeserialize annotation of its own, so this read uses
                // ordinary bean mapping rather than coming back into this deserialiser through an
                // annotation.
                return objectReader.readValue(jsonParser, Snapshot.class);
            } else {
                return null;
            }
        }
    }

    /**
     * The annotation sits on this setter rather than on the Snapshot class, so the custom
     * deserialiser applies only when a Snapshot is read as this response's result. The override
     * itself just forwards to Response.
     */
    @JsonDeserialize(using = ResponseDeserialiser.class)
    @Override
    public void setResult(Snapshot result) {
        super.setResult(result);
    }

    /**
     * A named alias for getResult. It returns null when the result was read from a JSON null.
     */
    public Snapshot getSnapshot() {
        return getResult();
    }
}
