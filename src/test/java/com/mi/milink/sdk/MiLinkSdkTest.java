package com.mi.milink.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.sdk.account.MiLinkKeyStore;
import com.mi.milink.sdk.account.RealNameKeyStore;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.data.MiLinkIpConfig;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.PublicKeySet;
import com.mi.milink.sdk.data.ServerProfile;
import com.mi.milink.sdk.dispatch.RealLinkClient;
import com.mi.milink.sdk.exception.ConnectException;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.sdk.reallink.RealLinkManager;
import com.mi.milink.sdk.reallink.ServerProfileStore;
import com.mi.milink.sdk.service.MiLinkIpcService;
import com.mi.milink.sdk.store.MiLinkConfigStore;
import com.mi.milink.server.MiLinkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiLinkSdkTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<MiLinkClient> clients = new ArrayList<>();
    private MiLinkServerStub server;
    private MiLinkClient c;
    private RealLinkManager m;

    private final MiLinkClient.Callback callback = new MiLinkClient.Callback() {
        public void onLoginStatus(LoginStatus s) { events.add("login " + s); }
        public void onConnecting() { events.add("connecting"); }
        public void onConnectStatus(RealLinkClient c, int s) { events.add("connect " + s); }
        public void onConnectFail(CoreException e) { events.add("connectFail"); }
        public void onDisconnecting(boolean a, boolean w, CoreException e) { events.add("disconnecting " + a); }
        public void onDisconnected(boolean a, boolean w, NetState n, IOException e) { events.add("disconnected " + a); }
    };

    public static class IpcService extends MiLinkIpcService {
        static MiLinkClient client;

        public PacketData sendSync(PacketData p) {
            try {
                return client.newCall(p, false).execute();
            } catch (IOException e) {
                return null;
            }
        }

        public void sendAsync(PacketData p, Callback cb) {
            client.newCall(p, false).enqueue(cb);
        }
    }

    @Before
    public void setUp() throws IOException {
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        server = new MiLinkServerStub(0).addAccount("u1:t1").addAccount("k:t:102").addAccount("b:t:109").addAccount("i:t:213")
                .addAccount("x:t:999").addAccount("e:t:101").addAccount("r:t:110").addAccount("s:t:119").start();
    }

    @After
    public void tearDown() throws IOException {
        for (MiLinkClient c : clients) {
            c.manager.destroy();
        }
        server.close();
    }

    private RealLinkManager client(int linkMode, int port, ServerProfile... servers) {
        c = new MiLinkClient(new MiLinkOptions(1).setLinkMode(linkMode).setBackgroundActivityEnable(true)
                .setIpConfig(new MiLinkIpConfig("127.0.0.1", port, servers)), callback);
        clients.add(c);
        return m = c.manager;
    }

    private RealLinkManager connected() throws Exception {
        client(0, server.getPort()).restart();
        await("connect 2");
        return m;
    }

    // Waits for all the events, in any order.
    private void await(String... wanted) throws InterruptedException {
        List<String> missing = new ArrayList<>(Arrays.asList(wanted));
        for (String e; !missing.isEmpty() && (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            missing.remove(e);
        }
        assertTrue("no " + missing, missing.isEmpty());
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private RealNameKeyStore realName() {
        return (RealNameKeyStore) c.getMiLinkDataHelper().realNameKeyStore();
    }

    private MiLinkKeyStore channel() {
        return (MiLinkKeyStore) c.getMiLinkDataHelper().channelKeyStore();
    }

    @Test
    public void connectRacesPastARefusingCandidateSavesServersAndLaterGoesToTheRecentOne() throws Exception {
        final int refused = freePort();
        client(0, server.getPort(), new ServerProfile("127.0.0.1", refused)).restart();
        await("connecting");
        await("connect 2");
        assertEquals(server.getPort(), m.currentClient.getCoreConnectionInfo().getPort());
        assertNotNull(channel().session.wid);
        final ServerProfileStore store = new ServerProfileStore(m.options);
        store.init();
        assertEquals("[127.0.0.1:0]", store.getHandshakeProfiles("mobile").profiles.toString());
        assertEquals("[localhost:0]", store.getBackupProfiles("mobile").profiles.toString());
        // a later client whose settings only name the refusing port still reaches the recent server
        client(0, refused).restart();
        await("connect 2");
        assertEquals(server.getPort(), m.currentClient.getCoreConnectionInfo().getPort());
    }

    @Test
    public void accountLoginSavesB2AndSuid() throws Exception {
        connected().login("u1", "t1", "s", null, true);
        await("login LOGINING");
        await("connect 1");
        await("login LOGINED");
        assertEquals("b2-u1", new String(realName().tokenStore.b2));
        assertEquals("suid-u1", MiLinkConfigStore.get(1).getString("real_name_suid", null));
        assertTrue(server.sessions.containsValue("u1"));
    }

    @Test
    public void loginErrorCodesGiveTheirStatusAndFallBackToTheChannel() throws Exception {
        connected();
        final String[][] cases = {{"u1", "wrong", "SERVICE_TOKEN_EXPIRED"}, {"k", "t", "KICKED_BY_SERVER"},
                {"b", "t", "BIZ_TIMEOUT"}, {"i", "t", "SERVER_INTERNAL_ERROR"}, {"x", "t", "UNKNOWN"}};
        for (String[] cs : cases) {
            final String wid = channel().session.wid;
            m.login(cs[0], cs[1], "s", null, true);
            await("login " + cs[2]);
            assertNotEquals(wid, channel().session.wid);
        }
        m.login("e", "t", "s", null, true);
        await("login LOGINED");
        m.autoLogin(); // logs in again with the B2, which the server finds expired
        await("login B2_TOKEN_EXPIRED");
        assertNull(realName().tokenStore.b2);
        for (String user : new String[]{"r", "s"}) { // 110 and 119: reconnect and log in again
            m.login(user, "t", "s", null, true);
            await("disconnected true");
            server.accounts.get(user)[1] = "0";
            await("login LOGINED");
        }
    }

    @Test
    public void logoutSendsLogoffAndGoesBackToChannelLogin() throws Exception {
        connected().login("u1", "t1", "s", null, true);
        await("login LOGINED");
        m.logoutInternal(LoginStatus.UNLOGIN, false, false);
        await("login UNLOGIN");
        await("connect 2");
        assertTrue(server.sessions.isEmpty());
        assertNull(realName().tokenStore.b2);
        assertEquals("", m.userId);
    }

    @Test
    public void autoLoginAndTheWaitGate() throws Exception {
        connected().autoLoginListener = () -> {
            events.add("asked");
            m.login("u1", "t1", "s", null, true);
        };
        m.tryWaitingAutoLogin(true, 10000);
        assertEquals(LoginStatus.LOGINED, m.loginStatus);
        await("asked");
        await("login LOGINED");
        m.logoutInternal(LoginStatus.UNLOGIN, false, false);
        await("connect 2");
        m.autoLoginListener = () -> { };
        assertThrows(ConnectException.class, () -> m.tryWaitingAutoLogin(true, 100));
        m.autoLoginListener = () -> m.login("u1", "wrong", "s", null, true);
        assertThrows(ConnectException.class, () -> m.tryWaitingAutoLogin(true, 10000));
        assertEquals(LoginStatus.SERVICE_TOKEN_EXPIRED, m.loginStatus);
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        final RealLinkClient first = connected().currentClient;
        server.dropClients();
        await("disconnected false");
        await("connect 2");
        assertNotSame(first, m.currentClient);
    }

    @Test
    public void whenNoCandidateAnswersItPingsAndRacesAgainOrReportsConnectFail() throws Exception {
        final int port = freePort();
        client(1, port).restart();
        await("connectFail");
        client(0, port).restart();
        for (int i = 0; ShadowLog.getLogsForTag("RealLink").stream().noneMatch(l -> l.msg.contains("ping domain finish")); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
        }
        final MiLinkServerStub later = new MiLinkServerStub(port).start();
        await("connect 2");
        later.close();
    }

    @Test
    public void channelKeysFrom129And223() throws Exception {
        connected();
        assertEquals("1", channel().session.keyId);
        m.fastLoginHelper.parseChannelRsp(m.currentClient, 223, new byte[0]);
        assertEquals("2", channel().session.keyId);
        final PublicKeySet keys = MiLinkConfigStore.get(1).getParcelable("channel_public_key", PublicKeySet.CREATOR, null);
        assertEquals(1, keys.keys.size());
    }

    @Test
    public void destroyLogsOutDisconnectsAndStopsExecutors() throws Exception {
        connected().login("u1", "t1", "s", null, true);
        await("login LOGINED");
        m.destroy();
        await("login UNLOGIN");
        await("disconnected true");
        assertNull(m.currentClient);
        assertTrue(c.getDispatcher().getInternalExecutorService().isShutdown());
    }

    // What another process holds of a binder: no local interface, so each call travels as a Parcel transaction.
    private static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    // A callback as the service sees it from another process: a new proxy of the same binder at each call.
    private AsyncCallback remoteCallback() {
        return AsyncCallback.Stub.asInterface(remote(new AsyncCallback.Stub() {
            public void onFailure(ResponseException e) { events.add("failure " + e.getCode() + " " + e.getMessage()); }
            public void onResponse(PacketData p) { events.add("async " + new String(p.getData())); }
        }));
    }

    @Test
    public void ipcServiceAnswersAnotherProcessThroughParcels() throws Exception {
        IpcService.client = connected().client;
        final IMiLinkServer binder = IMiLinkServer.Stub.asInterface(
                remote(Robolectric.buildService(IpcService.class).create().get().onBind(new Intent())));
        assertEquals("hi", new String(binder.sendSync(new PacketData("demo.echo", "hi".getBytes(), 0, false)).getData()));
        final AsyncCallback twice = remoteCallback();
        binder.sendAsync(new PacketData("demo.echo", "yo".getBytes(), 0, false), twice);
        binder.sendAsync(new PacketData("demo.echo", "ya".getBytes(), 0, false), twice); // while the first is open
        await("async yo", "async ya"); // two answers on one callback, in either order
        client(0, server.getPort()); // never connected
        IpcService.client = c;
        binder.sendAsync(new PacketData("demo.echo", "no".getBytes(), 0, false), remoteCallback());
        await("failure -1010 com.mi.milink.sdk.exception.ConnectException: not connected.");
    }
}
