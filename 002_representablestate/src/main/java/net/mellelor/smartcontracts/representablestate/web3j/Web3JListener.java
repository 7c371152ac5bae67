/*
 * Delivers a contract's event logs to caller callbacks in one of two ways. The first is a push
 * subscription on web3j's log flowable, which waits and resubscribes with the same filter when the
 * node reports a missing filter. The second is a timer-driven poller that keeps a block cursor and
 * queries each new block range itself. Both return a ListenerHandle: the subscription's handle
 * disposes the Rx subscription, and the poller's handle stops its own single-thread executor.
 */
package net.mellelor.smartcontracts.representablestate.web3j;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.filters.FilterException;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.EthLog;
import org.web3j.protocol.core.methods.response.Log;

@Service
public final class Web3JListener {
    private static final Logger logger = LoggerFactory.getLogger(Web3JListener.class);
    /**
     * Wait in milliseconds before resubscribing after a filter-not-found error.
     */
    private static final long listenerReSubscriptionDelay = 5000L;

    private final Web3j web3j;
    /**
     * Fixed delay in milliseconds between the end of one poll and the start of the next. It comes
     * from the property, with a default of 2000.
     */
    private final long pollIntervalMs;

    public Web3JListener(Web3j web3j,
                         @Value("${ethereum.listener.pollIntervalMs:2000}") long pollIntervalMs) {
        this.web3j = Objects.requireNonNull(web3j, "web3j");
        this.pollIntervalMs = pollIntervalMs;
    }

    /** Subscribe to logs for a contract starting at a given block. Returns a handle for unsubscribing. */
    public ListenerHandle listenToLogs(String contractAddress,
                                       DefaultBlockParameter start,
                                       Consumer<Log> onEvent,
                                       Consumer<Throwable> onError) {
        Objects.requireNonNull(contractAddress, "contractAddress");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(onEvent, "onEvent");
        Objects.requireNonNull(onError, "onError");
        // The upper bound is LATEST rather than a number, so the filter keeps following new
        // blocks.
        EthFilter filter = new EthFilter(start, DefaultBlockParameterName.LATEST, contractAddress);

        // Each upstream error is mapped here. When the timer emits, retryWhen resubscribes to
        // ethLogFlowable with the same filter, starting again at start. Returning an error ends
        // the stream instead.
        Flowable<Log> flowable = web3j.ethLogFlowable(filter).retryWhen(errors ->
                errors.flatMap(throwable -> {
                    if (isFilterNotFound(throwable)) {
                        logger.warn("Filter not found for contract {}. Will attempt to re-subscribe in {} ms.",
                                contractAddress, listenerReSubscriptionDelay);
                        return Flowable.timer(listenerReSubscriptionDelay, TimeUnit.MILLISECONDS);
                    }
                    logger.error("Non-recoverable error in logs stream for contract {}.", contractAddress, throwable);
                    return Flowable.error(throwable);
                }));

        // onError is reached only for errors that are not filter-not-found. After it runs, no more
        // events arrive.
        Disposable disposable = flowable.subscribe(onEvent::accept, onError::accept);
        return new DisposableHandle(disposable);
    }

    /** Convenience overload: start from a numeric block (null = earliest). */
    public ListenerHandle listenToLogs(String contractAddress,
                                       BigInteger fromBlock,
                                       Consumer<Log> onEvent,
                                       Consumer<Throwable> onError) {
        // For example, 1234 becomes DefaultBlockParameterNumber(1234), and null becomes EARLIEST.
        DefaultBlockParameter start = (fromBlock == null) ? DefaultBlockParameterName.EARLIEST : new DefaultBlockParameterNumber(fromBlock);
        return listenToLogs(contractAddress, start, onEvent, onError);
    }

    /** Polling log listener: rebuilds filters on a timer and fetches new logs. Returns a handle to close the poller. */
    public ListenerHandle listenToLogsPolling(String contractAddress,
                                              DefaultBlockParameter fromBlock,
                                              Consumer<Log> onEvent,
                                              Consumer<Throwable> onError) {
        Objects.requireNonNull(contractAddress);
        Objects.requireNonNull(fromBlock);
        Objects.requireNonNull(onEvent);
        Objects.requireNonNull(onError);

        // Each call gets its own executor. The daemon thread does not keep the JVM alive, and its
        // name uses address characters 2 to 7, so "0xabcdef12…" gives "logs-poller-abcdef".
        final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "logs-poller-" + contractAddress.substring(2, 8));
            t.setDaemon(true);
            return t;
        });

        // The handle sets this flag, and it is checked at the start of every run.
        final AtomicBoolean closed = new AtomicBoolean(false);

        // Initialize start cursor
        BigInteger startBlock;
        try {
            // A numeric start counts as already processed, so fromBlock 100 makes the first query
            // begin at 101.
            if (fromBlock instanceof DefaultBlockParameterNumber n) {
                startBlock = n.getBlockNumber();
            } else {
                // For 'earliest' (or anything else), set before latest and start there
                BigInteger latest = web3j.ethBlockNumber().send().getBlockNumber();
                // Any non-numeric start, EARLIEST included, replays no history. With latest 500,
                // the cursor is 499 and the first query covers 500 onward. max keeps a chain at
                // block 0 from going negative.
                startBlock = latest.subtract(BigInteger.ONE).max(BigInteger.ZERO);
            }
        } catch (Exception e) {
            // The failure is reported, and polling still starts with cursor 0, so the first query
            // scans from block 1.
            onError.accept(e);
            startBlock = BigInteger.ZERO;
        }

        // A one-element array lets the lambda update the cursor. After scheduling, only the
        // executor thread touches it.
        final BigInteger[] cursor = new BigInteger[] { startBlock };
        logger.info("Polling contract {} at {} sec intervalls, starting at block {}.", contractAddress, pollIntervalMs / 1_000.0, startBlock);

        exec.scheduleWithFixedDelay(() -> {
            if (closed.get()) return;
            try {
                // 1) latest
                BigInteger latest = web3j.ethBlockNumber().send().getBlockNumber();
                // 2) from = cursor + 1
                BigInteger from = cursor[0].add(BigInteger.ONE);
                // With cursor 500 and latest 500, from is 501, so the run ends without moving the
                // cursor.
                if (from.compareTo(latest) > 0) return; // nothing new

                // 3) query logs for [from..latest]
                EthFilter f = new EthFilter(
                        new DefaultBlockParameterNumber(from),
                        new DefaultBlockParameterNumber(latest),
                        contractAddress
                );
                EthLog resp = web3j.ethGetLogs(f).send();

                // Orders logs by block, then transaction index, then log index, with null fields
                // last, so callbacks see chain order whatever order the node returns.
                Comparator<Log> LOG_ORDER = Comparator
                        .comparing(Log::getBlockNumber, Comparator.nullsLast(BigInteger::compareTo))
                        .thenComparing(Log::getTransactionIndex, Comparator.nullsLast(BigInteger::compareTo))
                        .thenComparing(Log::getLogIndex, Comparator.nullsLast(BigInteger::compareTo));

                List<Log> logs = resp.getLogs().stream()
                        .map(r -> (Log) r.get())
                        .sorted(LOG_ORDER)
                        .toList();

                // The cursor advances only after every onEvent returns. If one throws, the catch
                // reports it and the next run fetches the same range again, so earlier logs in it
                // are delivered twice.
                for (Log log : logs) {
                    onEvent.accept(log);
                }
                // advance cursor to latest
                cursor[0] = latest;

            } catch (Throwable t) {
                // Throwable is caught so the periodic task survives, because an exception escaping
                // a scheduled task cancels its later runs.
                onError.accept(t);
            }
        }, /*initialDelay*/0L, pollIntervalMs, TimeUnit.MILLISECONDS);

        return new ListenerHandle() {
            @Override public boolean isOpen() { return !closed.get() && !exec.isShutdown(); }
            @Override public void close() {
                closed.set(true);
                // shutdownNow interrupts a poll in progress, and the flag turns any run that still
                // starts into a no-op.
                exec.shutdownNow();
            }
        };
    }

    private static boolean isFilterNotFound(Throwable t) {
        // Check common RPC error signature: FilterException("Filter not found")
        if (!(t instanceof FilterException)) return false;
        String msg = t.getMessage();
        // Only FilterException qualifies, and its message is matched case-insensitively.
        return msg != null && msg.toLowerCase().contains("filter not found");
    }

    /** Minimal lifecycle handle to cleanly unsubscribe. */
    public interface ListenerHandle extends AutoCloseable {
        boolean isOpen();
        /**
         * This narrows AutoCloseable's close to throw no checked exception, so try-with-resources
         * needs no catch.
         */
        @Override
        void close();
    }

    private static final class DisposableHandle implements ListenerHandle {
        private final Disposable disposable;
        /**
         * Volatile, so a close on one thread is seen by isOpen on another.
         */
        private volatile boolean closed;

        private DisposableHandle(Disposable disposable) {
            this.disposable = disposable;
        }

        @Override
        public boolean isOpen() {
            return !this.closed && disposable != null && !disposable.isDisposed();
        }

        @Override
        public void close() {
            // A repeated close does nothing.
            if (!this.closed) {
                this.closed = true;
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }

    }
}
