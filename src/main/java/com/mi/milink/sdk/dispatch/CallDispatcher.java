/*
 * Routes link calls over per-connection pipelines, each pairing a sender and a receiver. It also
 * keeps dispatcher-wide records of outstanding calls so they can be matched to replies, failed or
 * resent. sendCall registers a call in its pipeline and in seqCalls or noSeqCalls, then hands it
 * to the sender; readComplete, readFail, writeFail and finish remove it again through
 * Pipeline.removeCall and finishSeqCall. With QoS enabled, a delay queue of PacketCall entries
 * feeds a QosThread that resends unanswered calls a bounded number of times, and finished sequence
 * ids are remembered so late replies are not reported as plain reads. A connection lost without a
 * manual close keeps its calls, and onClientConnected resends them on the next connection.
 */
package com.mi.milink.sdk.dispatch;

import android.os.SystemClock;
import android.text.TextUtils;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.ICoreLinkClient;
import com.mi.milink.core.Response;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.BaseCoreConnection;
import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.core.connection.ICoreConnection;
import com.mi.milink.core.connection.ICoreReaderDispatcher;
import com.mi.milink.core.connection.ICoreWriterDispatcher;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.connection.OnCallEventListener;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.connection.io.BaseLoopThread;
import com.mi.milink.core.connection.io.CoreReceiver;
import com.mi.milink.core.connection.io.CoreSender;
import com.mi.milink.core.exception.ConnectionClosedByManualException;
import com.mi.milink.core.exception.ConnectionClosedException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.log.logger.Logger;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.MiLinkOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 调用分发器
 */
public class CallDispatcher extends BaseCoreCallDispatcher {

    private static final String TAG = "MiLinkCallDispatcher";

    /**
     * Every outstanding call matched by sequence id, across all pipelines; unlike a pipeline's own
     * maps it survives a non-manual stopListen, so onClientConnected can resend from it.
     */
    public final ConcurrentHashMap<String, RealLinkCall> seqCalls = new ConcurrentHashMap<>();

    /**
     * Outstanding calls without a usable sequence id, either because no reply is needed or because
     * the id is empty; these are also kept across a non-manual disconnect.
     */
    public final Set<RealLinkCall> noSeqCalls = Collections.newSetFromMap(new ConcurrentHashMap<RealLinkCall, Boolean>());

    /**
     * One pipeline per connection, installed by startListen and removed by stopListen; sendCall,
     * finish and writeFail return early for a connection missing from here.
     */
    public final ConcurrentHashMap<ICoreConnection, Pipeline> pipelines = new ConcurrentHashMap<>();

    /**
     * Set only by onClientConnected. The QoS thread resends on this connection, so resends are
     * skipped while it is null or has no pipeline.
     */
    public volatile ICoreConnection currentConnection = null;

    /**
     * Started by the first startListen with QoS enabled and stopped once the last pipeline is
     * removed; both happen under the dispatcher's monitor.
     */
    public volatile QosThread qosThread;

    /**
     * Ordered by due time through PacketCall.getDelay, so take() on the QoS thread blocks until
     * the earliest entry is due.
     */
    public final DelayQueue<PacketCall> retryQueue = new DelayQueue<>(); // 等待重发的call

    /**
     * Holds the same PacketCall objects as retryQueue, keyed by call uuid, so a repeat send finds
     * and advances its existing entry instead of creating a second one.
     */
    public final ConcurrentHashMap<String, PacketCall> retryCalls = new ConcurrentHashMap<>(); // 等待重发的call

    /**
     * Sequence ids of calls finished while QoS is on. A reply whose id is here and has no waiting
     * call is swallowed instead of being passed to notifyReadCallSuccess, such as a second reply
     * to a resent request. sendCall clears the set every five minutes.
     */
    public final Set<String> timedOutSeqIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Start of the current five-minute window for clearing timedOutSeqIds; zero means the window
     * has not started yet.
     */
    public volatile long lastClearTime = 0;

    /**
     * Set when a pipeline is lost without a manual close. onClientConnected resends surviving
     * calls only while it is set, then resets it.
     */
    public final AtomicBoolean pendingNotify = new AtomicBoolean(false);

    /**
     * Per-connection listener for the notify* callbacks; passing a null listener to
     * setOnCallEventListener removes the entry.
     */
    public final ConcurrentHashMap<ICoreConnection, OnCallEventListener> eventListeners = new ConcurrentHashMap<>();

    public final MiLinkOptions options;

    /**
     * Read and write package sizes are fixed at 2048 bytes here, while the reader protocol and
     * other limits come from MiLinkOptions, which is also kept for the QoS switch.
     */
    public CallDispatcher(MiLinkOptions options) {
        super(new CoreConnectionOptions.Builder(options.getId())
                .setReaderProtocol(options.getReaderProtocol())
                .setWritePackageBytes(2048)
                .setReadPackageBytes(2048)
                .setMaxReadDataMB(options.getMaxReadDataMB())
                .setMaxWriteDataMB(options.getMaxWriteDataMB())
                .setConnectTimeout(options.getConnectTimeout())
                .setResendWhenNetChangedEnable(options.isResendWhenNetChangedEnable())
                .build());
        this.options = options;
    }

    @Override
    public void finish(ICoreConnection connection, RealLinkCall call) {
        if (null == connection || null == call) {
            return;
        }
        final Pipeline pipeline = pipelines.get(connection);
        if (null == pipeline) {
            return;
        }
        final String seqId = pipeline.removeCall(call);
        finishSeqCall(seqId, call);
    }

    @Override
    public void notifyCallSend(final ICoreConnection connection, final RealLinkCall call) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onCallSend(call);
        }
    }

    @Override
    public void notifyReadCallFail(final ICoreConnection connection, final String seqId, final CoreException e) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onReadCallFail(seqId, e);
        }
    }

    @Override
    public void notifyReadCallSuccess(final ICoreConnection connection, final String seqId, final byte[] header, final byte[] body) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onReadCallSuccess(seqId, header, body);
        }
    }

    @Override
    public void notifyResponseFail(final ICoreConnection connection, final String seqId, final CoreException e) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onResponseFail(seqId, e);
        }
    }

    @Override
    public void notifyResponseSuccess(final ICoreConnection connection, final String seqId, final byte[] header, final byte[] body) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onResponseSuccess(seqId, header, body);
        }
    }

    @Override
    public void notifyWriteCallSuccess(final ICoreConnection connection, final RealLinkCall call) {
        if (null == connection) {
            return;
        }
        final OnCallEventListener listener = eventListeners.get(connection);
        if (null != listener) {
            listener.onWriteCallSuccess(call);
        }
    }

    @Override
    public void readChannelDead(final BaseCoreConnection connection, final CoreException exception) {
        connection.notifyChannelDead(exception);
        stopListen(connection, false, exception);
    }

    @Override
    public void readComplete(final BaseCoreConnection connection, final String seqId,
                             final byte[] header, final byte[] body, final long readBytes, final long duration) {
        final Pipeline pipeline = pipelines.get(connection);
        if (null == seqId || TextUtils.isEmpty(seqId) || null == pipeline) {
            notifyReadCallSuccess(connection, seqId, header, body);
        } else {
            final RealLinkCall call = pipeline.pendingBySeq.remove(seqId);
            if (null != call) {
                call.receiveData(new Response(seqId, header, body, true), readBytes, duration);
                notifyResponseSuccess(connection, seqId, header, body);
            } else if (!options.isQoSEnable() || !timedOutSeqIds.contains(seqId)) {
                notifyReadCallSuccess(connection, seqId, header, body);
            }
            finishSeqCall(seqId, call);
            MiLinkLog.get(getId()).d(TAG, "readCompleted...seqId:" + seqId + ",call:" + call);
        }
    }

    @Override
    public void readFail(final BaseCoreConnection connection, final String seqId, final Exception exception, final long readBytes, final long duration) {
        final CoreException ce = CoreUtils.safeException(-1001, exception);
        final Pipeline pipeline = pipelines.get(connection);
        if (null == seqId || TextUtils.isEmpty(seqId) || null == pipeline) {
            notifyReadCallFail(connection, seqId, ce);
        } else {
            final RealLinkCall call = pipeline.pendingBySeq.remove(seqId);
            if (null != call) {
                call.receiveDataFail(ce);
                notifyResponseFail(connection, seqId, ce);
            } else {
                notifyReadCallFail(connection, seqId, ce);
            }
            finishSeqCall(seqId, call);
            MiLinkLog.get(getId()).d(TAG, "readFailed...current call count:" + (seqCalls.size() + noSeqCalls.size()));
        }
    }

    @Override
    public void send(final ICoreConnection connection, final RealLinkCall call) {
        sendCall(connection, call, true);
    }

    @Override
    public void setOnCallEventListener(final ICoreConnection connection, final OnCallEventListener listener) {
        if (null == connection) {
            return;
        }
        if (null == listener) {
            eventListeners.remove(connection);
        } else {
            eventListeners.put(connection, listener);
        }
    }

    @Override
    public void startListen(final BaseCoreConnection connection, final InputStream is, final OutputStream os) {
        final Pipeline oldPipeline = pipelines.remove(connection); // 移除现已存在的
        if (null != oldPipeline) {
            oldPipeline.pendingBySeq.clear();
            oldPipeline.pendingCalls.clear();
            oldPipeline.sender.stop();
            oldPipeline.receiver.stop();
        }
        final int state = connection.getCurrentState();
        if (state == 3 || state == 4) {
            return; // 连接状态为3或4时不启动收发器
        }
        // The counter value numbers this pipeline's sender and receiver and is kept as its index
        // for logging.
        final int num = getSendAndReceiverCounter().getAndIncrement();
        final Pipeline pipeline = new Pipeline(num,
                connection, is, os, getConnectionOptions(), this, this);
        // The threads start before the pipeline is put in the map, so sendCall for this connection
        // returns early until the put below.
        pipeline.sender.start();
        pipeline.receiver.start();
        pipelines.put(connection, pipeline);

        final Logger logger = MiLinkLog.get(getId());
        logger.d(TAG, "startListen...current num:" + num + ",connection:" + connection + ", pipeline:" + pipeline);
        logger.d(TAG, "startListen...current pipeline size:" + pipelines.size() + ",data:" + pipelines);
        // Checked and created under the monitor so that concurrent startListen calls start at most
        // one QoS thread.
        synchronized (this) {
            if (null == qosThread && options.isQoSEnable()) {
                qosThread = new QosThread(this);
                qosThread.start();
                logger.d(TAG, "startListen...qos consumer started.");
            }
        }
    }

    @Override
    public void stopListen(final BaseCoreConnection connection, final boolean manual, final CoreException exception) {
        final Pipeline pipeline = pipelines.remove(connection);
        if (null != pipeline) {
            if (!manual) {
                pipeline.pendingBySeq.clear();
                pipeline.pendingCalls.clear();
                pendingNotify.getAndSet(true);
            } else {
                // Collects the failed calls so the global maps can be matched against them
                // afterwards; seqCalls may also hold calls belonging to other pipelines.
                final Set<RealLinkCall> calls = new HashSet<>();
                for (final RealLinkCall call : pipeline.pendingBySeq.values()) {
                    pipeline.failCall(call, manual, exception);
                    calls.add(call);
                }
                for (final RealLinkCall call : pipeline.pendingCalls) {
                    pipeline.failCall(call, manual, exception);
                    calls.add(call);
                }
                pipeline.pendingBySeq.clear();
                pipeline.pendingCalls.clear();
                // Removing entries while iterating a ConcurrentHashMap is allowed; its iterators
                // do not throw ConcurrentModificationException.
                for (Map.Entry<String, RealLinkCall> entry : seqCalls.entrySet()) {
                    RealLinkCall call = entry.getValue();
                    if (calls.contains(call)) {
                        String id = entry.getKey();
                        seqCalls.remove(id);
                        removeRetry(call);
                        if (options.isQoSEnable()) {
                            // Ids of manually failed calls are marked so that late replies to them
                            // are not reported as plain reads.
                            timedOutSeqIds.add(id);
                        }
                    }
                }
                for (final RealLinkCall call : noSeqCalls) {
                    if (calls.contains(call)) {
                        noSeqCalls.remove(call);
                        removeRetry(call);
                    }
                }
            }
            pipeline.sender.stop();
            pipeline.receiver.stop();
        }
        final Logger logger = MiLinkLog.get(getId());
        logger.d(TAG, "stopListen...current num:" + (null == pipeline ? -1 : pipeline.index)
                + ",connState:" + connection.getCurrentState() + ",connection:" + connection + ", pipeline:" + pipeline);
        logger.d(TAG, "stopListen...current pipeline size:" + pipelines.size() + ",data:" + pipelines);
        // When no pipeline is left, the QoS thread is stopped and all pending retries are
        // discarded; a later startListen starts a fresh thread.
        synchronized (this) {
            if (pipelines.size() == 0 && null != qosThread && options.isQoSEnable()) {
                qosThread.stop();
                qosThread = null;
                logger.d(TAG, "stopListen...qos consumer stopped."
                        + "queue size:" + retryQueue.size() + ",map size:" + retryCalls.size());
                retryQueue.clear();
                retryCalls.clear();
            }
        }
    }

    @Override
    public void writeChannelDead(final BaseCoreConnection connection, final CoreException exception) {
        connection.notifyChannelDead(exception);
        stopListen(connection, false, exception);
    }

    @Override
    public void writeComplete(final BaseCoreConnection connection, final RealLinkCall call) {
        call.sendDataSuccess();
        notifyWriteCallSuccess(connection, call);
    }

    @Override
    public void writeFail(final BaseCoreConnection connection, final RealLinkCall call, final Throwable throwable) {
        if (null == call) {
            return;
        }
        Pipeline pipeline = pipelines.get(connection);
        if (null == pipeline) {
            return;
        }
        final CoreException e = CoreUtils.safeException(-1002, throwable);
        call.sendDataFail(e);
        final String seqId = pipeline.removeCall(call);
        finishSeqCall(seqId, call);
        MiLinkLog.get(getId()).d(TAG, "writeFailed...current call count:" + (seqCalls.size() + noSeqCalls.size()));
    }

    /**
     * The connection is taken from the client, which must be a CoreLinkClient or the cast throws
     * ClassCastException. Resends use initialCall false, so they neither create nor advance retry
     * entries, and internal calls are not resent. pendingNotify is reset even when nothing was
     * resent, for example when currentConnection is null.
     */
    public void onClientConnected(final ICoreLinkClient client) {
        synchronized (this) {
            currentConnection = ((CoreLinkClient) client).getCoreConnection();
        }
        if (null != currentConnection && pendingNotify.get()) {
            MiLinkLog.get(getId()).d(TAG, "notifyConnected...current call count:" + (seqCalls.size() + noSeqCalls.size()));
            for (Map.Entry<String, RealLinkCall> entry : seqCalls.entrySet()) {
                final RealLinkCall call = entry.getValue();
                if (null != call && !call.isInternal()) {
                    sendCall(currentConnection, call, false);
                }
            }
            for (final RealLinkCall call : noSeqCalls) {
                if (null != call && !call.isInternal()) {
                    sendCall(currentConnection, call, false);
                }
            }
        }
        pendingNotify.getAndSet(false);
    }

    /**
     * Registers the call in its pipeline and in the dispatcher records, then passes it to the
     * sender. For an initial non-internal call with QoS on, it also schedules or advances a retry
     * entry. Errors from the call or sender are swallowed: a call whose getSeqId threw is recorded
     * in noSeqCalls, and a call whose send threw stays recorded under its id. Finished or
     * cancelled calls are unregistered instead of sent.
     */
    public final void sendCall(final ICoreConnection connection, final RealLinkCall call, final boolean initialCall) {
        if (null == connection || null == call) {
            return;
        }
        final Pipeline pipeline = pipelines.get(connection);
        if (null == pipeline) {
            return;
        }
        // The five-minute window starts at the first QoS send. Once more than 300000 ms have
        // passed, the whole set of finished ids is dropped, so very late duplicate replies may be
        // reported again.
        if (options.isQoSEnable()) {
            synchronized (this) {
                if (0 == lastClearTime) {
                    lastClearTime = SystemClock.elapsedRealtime();
                }
            }
            long now = SystemClock.elapsedRealtime();
            if (now - lastClearTime > 5 * 60000) { // 每5分钟清理一次记录的序列号
                timedOutSeqIds.clear();
                synchronized (this) {
                    lastClearTime = now;
                }
            }
        }
        MiLinkLog.get(getId()).d(TAG, "send...call:" + call);
        if (call.isFinished() || call.isCanceled()) {
            final String seqId = pipeline.removeCall(call);
            finishSeqCall(seqId, call);
        } else {
            String seqId = null;
            try {
                final boolean needResponse = call.isNeedResponse();
                seqId = call.getSeqId();
                // Only calls that need a reply and have a non-empty id are matched by sequence;
                // all others are tracked as set members, and seqId is forced to null.
                if (needResponse && !TextUtils.isEmpty(seqId)) {
                    pipeline.pendingBySeq.put(seqId, call);
                } else {
                    seqId = null;
                    pipeline.pendingCalls.add(call);
                }
                pipeline.sender.send(call);
            } catch (final Throwable ignored) {
            }
            if (null == seqId || TextUtils.isEmpty(seqId)) {
                noSeqCalls.add(call);
            } else {
                seqCalls.put(seqId, call);
            }
            // A request whose PacketData says no retry is skipped. A first send creates an entry
            // that falls due timeout/3 later; each later initial send of the same uuid bumps
            // retryTimes and requeues the entry until MAX_RETRY_TIMES, after which it leaves
            // retryCalls. With a maximum of 2, QoS resends a call at most twice: the expiries at
            // retryTimes 0 and 1 resend it and bump the count to 1 and 2, and the third expiry
            // only removes it.
            if (initialCall && options.isQoSEnable() && !call.isInternal()) {
                IRequestData data = call.request().getRequestData();
                boolean needRetry = true;
                if (data instanceof PacketRequestData) {
                    PacketData pd = ((PacketRequestData) data).packetData;
                    if (null != pd && !pd.isNeedRetry()) {
                        needRetry = false;
                    }
                }
                if (needRetry) {
                    String key = call.uuid();
                    PacketCall packetCall = retryCalls.get(key);
                    MiLinkLog.get(getId()).d(TAG, "addOrUpdateRetrying...uuid:" + key + ",packet call:" + packetCall);
                    if (null == packetCall) {
                        packetCall = new PacketCall(call);
                        synchronized (packetCall) {
                            packetCall.timestamp = SystemClock.elapsedRealtime();
                        }
                        retryCalls.put(key, packetCall);
                        retryQueue.add(packetCall);
                    } else {
                        if (packetCall.retryTimes < PacketCall.MAX_RETRY_TIMES) { // 再发一次
                            synchronized (packetCall) {
                                packetCall.retryTimes++;
                            }
                            synchronized (packetCall) {
                                packetCall.timestamp = SystemClock.elapsedRealtime();
                            }
                            retryQueue.add(packetCall);
                        } else { // 达到最大重试次数，放弃此次调用
                            retryCalls.remove(call.uuid());
                        }
                    }
                }
            }
            notifyCallSend(connection, call);
        }
    }

    /**
     * Removes a call from the dispatcher records after it completes, fails or is cancelled. An id
     * is added to timedOutSeqIds only when seqCalls actually held it; a null call leaves
     * noSeqCalls and the retry entries alone.
     */
    public final void finishSeqCall(final String seqId, final RealLinkCall call) {
        if (null != seqId && !TextUtils.isEmpty(seqId)) {
            RealLinkCall removedCall = seqCalls.remove(seqId);
            if (null != removedCall && options.isQoSEnable()) {
                timedOutSeqIds.add(seqId);
            }
        }
        if (null != call) {
            noSeqCalls.remove(call);
            removeRetry(call);
        }
    }

    /**
     * The call is dropped from both the uuid map and the delay queue so that the QoS thread does
     * not later resend a finished call. With QoS off nothing is scheduled, so the method returns
     * at once.
     */
    public final void removeRetry(final RealLinkCall call) {
        if (null == call || !options.isQoSEnable()) {
            return;
        }
        String key = call.uuid();
        final PacketCall packetCall = retryCalls.remove(key);
        if (null != packetCall) {
            retryQueue.remove(packetCall);
        }
    }

    /**
     * Retry entry wrapping one call for the DelayQueue; timestamp is the time of the last
     * scheduling, and the entry falls due timeout milliseconds after it.
     */
    public static class PacketCall implements Delayed {

        public static final int MAX_RETRY_TIMES = 2;

        public final RealLinkCall call;

        public final long timeout;

        public volatile int retryTimes = 0;

        public long timestamp;

        public PacketCall(RealLinkCall call) {
            this.call = call;
            // The entry falls due after a third of the call timeout; for example, a 15000 ms
            // timeout makes it due 5000 ms after each scheduling.
            this.timeout = call.getTimeout() / 3;
        }

        @Override
        public int compareTo(Delayed other) {
            long r = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
            return (int) r;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            long r = timestamp + timeout - SystemClock.elapsedRealtime();
            return unit.convert(r, TimeUnit.MILLISECONDS);
        }

        @Override
        public String toString() {
            return "PacketCall{" +
                    "call uuid=" + call.uuid() +
                    ", timeout=" + timeout +
                    ", timestamp=" + timestamp +
                    ", retryTimes=" + retryTimes +
                    '}';
        }
    }

    /**
     * Sender and receiver for one connection, plus the calls it currently carries, split by
     * whether a reply is matched by sequence id.
     */
    public static class Pipeline {

        public final CoreSender sender;

        public final CoreReceiver receiver;

        public final int index;

        public final ConcurrentHashMap<String, RealLinkCall> pendingBySeq = new ConcurrentHashMap<>(); // 等待返回的

        public final Set<RealLinkCall> pendingCalls = Collections.newSetFromMap(new ConcurrentHashMap<RealLinkCall, Boolean>()); // 无需回包的

        public Pipeline(final int index,
                        final BaseCoreConnection connection,
                        final InputStream inputStream, final OutputStream outputStream,
                        final CoreConnectionOptions options,
                        final ICoreWriterDispatcher writerDispatcher,
                        final ICoreReaderDispatcher readerDispatcher) {
            this.index = index;
            this.sender = new CoreSender(index, connection, outputStream, options, writerDispatcher);
            this.receiver = new CoreReceiver(index, connection, inputStream, options, readerDispatcher);
        }

        /**
         * Applies the same rule as sendCall to find where the call was stored and returns its id
         * only if the call was keyed by sequence; callers pass the result on to finishSeqCall. An
         * exception before the id is read yields null.
         */
        public String removeCall(final RealLinkCall call) {
            String seqId = null;
            try {
                final boolean needResponse = call.isNeedResponse();
                seqId = call.getSeqId();
                if (needResponse && !TextUtils.isEmpty(seqId)) {
                    try {
                        pendingBySeq.remove(seqId);
                    } catch (Throwable ignored) {
                    }
                } else {
                    seqId = null;
                    pendingCalls.remove(call);
                }
            } catch (final Throwable ignored) {
            }
            return seqId;
        }

        /**
         * A manual close always replaces the given exception; otherwise the given exception is
         * used, or a default connection-closed exception when it is null.
         */
        public final void failCall(RealLinkCall call, boolean manual, CoreException exception) {
            if (null != call) {
                if (manual) {
                    exception = new ConnectionClosedByManualException(-1011, "CoreCallDispatcher:connection closed by manual.");
                } else if (null == exception) {
                    exception = new ConnectionClosedException(-1010, "connection closed.");
                }
                call.failed(exception);
            }
        }

    }

    /**
     * Consumer of retryQueue: each onLoop blocks in take() until an entry is due, then hands it to
     * retryCall; an interrupt simply ends that iteration.
     */
    public static class QosThread extends BaseLoopThread {

        public final CallDispatcher dispatcher;

        public QosThread(CallDispatcher dispatcher) {
            super("qos-thread");
            this.dispatcher = dispatcher;
        }

        @Override
        public void onLoop() throws Exception {
            try {
                if (null == dispatcher) {
                    return;
                }
                final PacketCall call = dispatcher.retryQueue.take();
                retryCall(dispatcher, call);
            } catch (final InterruptedException ignored) {
            }
        }

    }

    /**
     * Resends on the dispatcher's current connection, which may differ from the one the call first
     * used. sendCall with initialCall true then advances the entry's retry count and requeues it.
     * Once retryTimes reaches MAX_RETRY_TIMES, the entry is only removed from retryCalls and the
     * call is not sent again.
     */
    public static void retryCall(CallDispatcher dispatcher, PacketCall call) {
        if (null != call) {
            RealLinkCall c = call.call;
            if (null != c) {
                MiLinkLog.get(dispatcher.getId()).d(TAG, "send by qos.call uuid:" + c.uuid());
            } else {
                MiLinkLog.get(dispatcher.getId()).d(TAG, "send by qos.packet call:" + call.timeout);
            }
            if (call.retryTimes < PacketCall.MAX_RETRY_TIMES) {
                dispatcher.sendCall(dispatcher.currentConnection, c, true);
            } else if (null != c) {
                dispatcher.retryCalls.remove(c.uuid());
            }
        }
    }

}
