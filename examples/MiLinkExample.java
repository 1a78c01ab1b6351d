import android.app.Activity;
import android.content.Intent;

import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.sdk.IMiLinkServer;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.data.MiLinkIpConfig;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.dispatch.RealLinkClient;
import com.mi.milink.sdk.service.MiLinkIpcService;
import com.mi.milink.server.MiLinkServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MiLink at work against the server stand-in on 127.0.0.1: connect (channel login), account login,
 * one business packet on the link and one through the IPC service, logout.
 * Run: mvn -B -q -Pexamples test -Dtest=MiLinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiLinkExample {
    static MiLinkClient client;
    private final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    /** the app's own IPC service: it sends each packet on the link */
    public static class EchoIpcService extends MiLinkIpcService {
        @Override
        public PacketData sendSync(PacketData packetData) {
            try {
                return client.newCall(packetData, true).execute();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void sendAsync(PacketData packetData, com.mi.milink.sdk.Callback callback) {
            client.newCall(packetData, true).enqueue(callback);
        }
    }

    private void status(String status) {
        System.out.println("MiLink: " + status);
        statuses.add(status);
    }

    private void waitFor(String status) throws InterruptedException {
        for (String s; (s = statuses.poll(10, TimeUnit.SECONDS)) != null && !s.equals(status); ) {
        }
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(Activity.class).setup(); // the app in the foreground
        final MiLinkServerStub server = new MiLinkServerStub(0).addAccount("alice:secret").start();
        System.out.println("server stand-in on 127.0.0.1:" + server.getPort() + ", account alice");

        client = new MiLinkClient(new MiLinkOptions(1).setIpConfig(new MiLinkIpConfig("127.0.0.1", server.getPort())),
                new MiLinkClient.Callback() {
                    public void onLoginStatus(LoginStatus s) { status("login status " + s); }
                    public void onConnecting() { status("connecting"); }
                    public void onConnectStatus(RealLinkClient c, int s) { status("connected, " + (s == 1 ? "account" : "channel") + " login"); }
                    public void onConnectFail(CoreException e) { status("connect failed " + e); }
                    public void onDisconnecting(boolean a, boolean w, CoreException e) { status("disconnecting"); }
                    public void onDisconnected(boolean a, boolean w, NetState n, IOException e) { status("disconnected"); }
                });
        client.manager.restart();
        waitFor("connected, channel login");
        client.manager.login("alice", "secret", "security", null, true);
        waitFor("login status LOGINED");

        PacketData reply = client.newCall(new PacketData("demo.echo", "hello".getBytes(StandardCharsets.UTF_8), 0, true), true).execute();
        status("business packet answered: " + reply.getCommand() + " " + new String(reply.getData(), StandardCharsets.UTF_8));
        final IMiLinkServer ipc = IMiLinkServer.Stub.asInterface(
                Robolectric.buildService(EchoIpcService.class).create().get().onBind(new Intent()));
        reply = ipc.sendSync(new PacketData("demo.echo", "hello over IPC".getBytes(StandardCharsets.UTF_8), 0, true));
        status("IPC packet answered: " + reply.getCommand() + " " + new String(reply.getData(), StandardCharsets.UTF_8));

        client.manager.logoutInternal(LoginStatus.UNLOGIN, false, false);
        waitFor("connected, channel login");
        client.manager.destroy();
        server.close();
    }
}
