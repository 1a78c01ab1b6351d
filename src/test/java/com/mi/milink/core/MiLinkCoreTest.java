package com.mi.milink.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Looper;

import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.connection.OnCallEventListener;
import com.mi.milink.core.connection.OnConnectionListener;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CallTimeoutException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.HeartbeatException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.RequestBuilder;
import com.mi.milink.sdk.dispatch.AlarmHeartbeatStrategy;
import com.mi.milink.sdk.dispatch.CallDispatcher;
import com.mi.milink.sdk.dispatch.PacketRequestData;
import com.mi.milink.sdk.utils.MiLinkAlarmUtils;
import com.mi.milink.server.MiLinkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.tcp.connection.TcpConnection;

@RunWith(RobolectricTestRunner.class)
public class MiLinkCoreTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private MiLinkServerStub server;
    private CallDispatcher dispatcher;
    private CoreLinkClient client;

    private final OnConnectionListener connListener = new OnConnectionListener() {
        public void onConnecting(boolean p) { events.add("connecting"); }
        public void onConnected(boolean p, String ip) { events.add("connected:" + ip); }
        public void onConnectFailed(boolean p, CoreException e) { events.add("connectFailed"); }
        public void onDisconnecting(boolean p, CoreException e) { events.add("disconnecting"); }
        public void onDisconnected(boolean p, CoreException e) { events.add("disconnected:" + e.getClass().getSimpleName()); }
    };
    private final OnCallEventListener callListener = new OnCallEventListener() {
        public void onCallSend(RealLinkCall c) { events.add("send:" + c.getSeqId()); }
        public void onWriteCallSuccess(RealLinkCall c) { events.add("write:" + c.getSeqId()); }
        public void onResponseSuccess(String seqId, byte[] h, byte[] b) { events.add("response:" + seqId); }
        public void onResponseFail(String seqId, CoreException e) { events.add("responseFail:" + seqId); }
        public void onReadCallSuccess(String seqId, byte[] h, byte[] b) { events.add("push:" + seqId); }
    };
    private final LinkCallback callback = new LinkCallback() {
        public void onFailure(LinkCall call, CoreException e) { results.add(e); }
        public void onResponse(LinkCall call, Response r) { results.add(r); }
    };

    @Before
    public void setUp() throws Exception {
        server = new MiLinkServerStub(0).start();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stopHeartbeatEngine();
            client.disconnect(true);
        }
        server.close();
    }

    private void connect(boolean qos) {
        if (dispatcher == null) {
            dispatcher = new CallDispatcher(new MiLinkOptions(7).setQoSEnable(qos));
        }
        client = new CoreLinkClient(new CoreConnectionInfo("127.0.0.1", server.getPort()), dispatcher, new AtomicInteger(),
                c -> data(RequestBuilder.CMD_HEARTBEAT), true);
        dispatcher.setOnCallEventListener(client.connection, callListener);
        client.connection.listeners.add(connListener);
        client.connect(true);
        assertTrue(client.connection.waitForConnect(2000));
        dispatcher.onClientConnected(client);
    }

    private static PacketRequestData data(String cmd) {
        return new PacketRequestData(new PacketData(cmd, cmd.getBytes(), 0, true));
    }

    private RealLinkCall call(String cmd, boolean needResponse, int timeout) {
        return client.newCall(new Request.Builder().setRequestData(data(cmd)).setNeedResponse(needResponse).setTimeout(timeout).build(), false);
    }

    private long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TcpConnection connection(int port, List<CoreException> dead) {
        final TcpConnection c = new TcpConnection(new AtomicInteger(), new CoreConnectionInfo("127.0.0.1", port),
                new CallDispatcher(new MiLinkOptions(1)).getConnectionOptions(), null, dead::add);
        c.listeners.add(connListener);
        c.connect(true);
        return c;
    }

    @Test
    public void tcpConnectionConnectsDisconnectsAndReportsADeadChannel() throws Exception {
        final List<CoreException> dead = new CopyOnWriteArrayList<>();
        final TcpConnection c = connection(server.getPort(), dead);
        assertTrue(c.waitForConnect(2000));
        assertEquals("[connecting, connected:127.0.0.1]", events.toString());
        server.dropClients();
        await(() -> dead.size() == 1);
        c.disconnect(true, null);
        assertEquals("[connecting, connected:127.0.0.1, disconnecting, disconnected:ConnectionClosedByManualException]", events.toString());
        assertTrue(c.isDisconnectedProactive());
        assertNull(c.socket);
    }

    @Test
    public void refusedConnectReportsConnectFailed() throws Exception {
        final int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        final TcpConnection c = connection(port, new CopyOnWriteArrayList<>());
        assertFalse(c.waitForConnect(2000));
        await(() -> c.getCurrentState() == 5);
        assertEquals("[connecting, connectFailed]", events.toString());
    }

    @Test
    public void callsAreAnsweredBySeqIdAndUnclaimedPacketsArePushed() throws Exception {
        connect(false);
        final RealLinkCall c1 = call("one", true, 2000);
        final Response r1 = c1.execute();
        assertEquals(c1.getSeqId(), r1.seqId);
        assertEquals("one", new String(r1.body));
        final RealLinkCall c2 = call("two", true, 2000);
        c2.enqueue(callback);
        await(() -> results.size() == 1);
        assertEquals("two", new String(((Response) results.get(0)).body));
        final RealLinkCall c3 = call("three", false, 2000);
        assertFalse(c3.execute().fromServer);
        await(() -> events.contains("push:" + c3.getSeqId()));
        await(() -> events.containsAll(List.of("send:" + c1.getSeqId(), "response:" + c1.getSeqId(), "response:" + c2.getSeqId())));
    }

    @Test
    public void readAndWriteFailuresFailTheCallOrTheChannel() throws Exception {
        connect(false);
        final RealLinkCall c = call(MiLinkServerStub.CMD_GARBLE, true, 2000);
        try {
            c.execute();
            fail();
        } catch (CoreException e) {
            assertEquals(-1001, e.getCode());
        }
        await(() -> events.contains("responseFail:" + c.getSeqId()));

        // a call without request data fails at once and the link stays
        client.newCall(new Request.Builder().setNeedResponse(true).setTimeout(30000).build(), false).enqueue(callback);
        await(() -> results.size() == 1);
        assertEquals(-1002, ((CoreException) results.get(0)).getCode());
        // a listener that throws on the sender's thread: the channel is reported dead, not left hanging
        dispatcher.setOnCallEventListener(client.connection, new OnCallEventListener() {
            public void onWriteCallSuccess(RealLinkCall c) { throw new IllegalStateException(); }
        });
        call("next", true, 30000).enqueue(callback);
        await(() -> events.contains("disconnected:CoreException"));
    }

    @Test
    public void qosResendsAfterAThirdOfTheTimeoutAndGivesUpAfterTwoResends() throws Exception {
        connect(true);
        server.silent = true;
        final RealLinkCall c = call("qos", true, 600);
        c.enqueue(callback);
        final String write = "send:" + c.getSeqId();
        await(() -> count(write) == 1);
        for (int i = 2; i <= 3; i++) {
            advance(200);
            final int n = i;
            await(() -> count(write) == n);
        }
        advance(200);
        await(() -> results.size() == 1);
        assertTrue(results.get(0) instanceof CallTimeoutException);
        advance(200);
        assertEquals(3, count(write));
    }

    @Test
    public void pendingCallsAreResentAfterReconnect() throws Exception {
        connect(true);
        server.silent = true;
        final RealLinkCall c = call("again", true, 30000);
        c.enqueue(callback);
        await(() -> count("write:") == 1);
        server.dropClients();
        await(() -> client.getCurrentState() == 4);
        server.silent = false;
        connect(true);
        await(() -> results.size() == 1);
        assertEquals("again", new String(((Response) results.get(0)).body));
    }

    @Test
    public void heartbeatStepsUpAndDownFollowsTheAppAndDiesAfterThreeFailures() throws Exception {
        connect(false);
        final AlarmHeartbeatStrategy hb = client.heartbeatStrategy;
        final ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        client.startHeartbeatEngine();
        for (int i = 1; i <= 4; i++) {
            await(() -> alarms.peekNextScheduledAlarm() != null);
            final ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
            assertEquals(i < 4 ? 30000 : 45000, a.triggerAtTime - android.os.SystemClock.elapsedRealtime());
            if (i < 4) {
                alarms.fireAlarm(a);
                shadowOf(Looper.getMainLooper()).idle();
                final int n = i;
                await(() -> hb.successCount.get() == n);
            }
        }

        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        assertTrue(MiLinkAlarmUtils.contains(client.getId() + 30000));
        activity.start();
        assertFalse(MiLinkAlarmUtils.contains(client.getId() + 30000));

        server.silent = true;
        final long writes = count("write:");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i <= 3; i++) {
            final long w = writes + i;
            await(() -> count("write:") == w);
            advance(5000);
            final int n = i;
            await(() -> hb.failCount.get() == n && hb.currentInterval.get() == 30000);
        }
        await(() -> events.contains("disconnected:HeartbeatException"));
        assertEquals(4, client.getCurrentState());
    }
}
