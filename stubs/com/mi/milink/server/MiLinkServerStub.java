package com.mi.milink.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.protobuf.ByteString;
import com.mi.milink.sdk.data.RequestBuilder;
import com.mi.milink.sdk.proto.SystemPacketProto;

/**
 * Stand-in for the MiLink server (not available here): a plain loopback TCP server speaking the client's
 * packets: int length n, then n bytes: UTF seqId, int header length, header (the command, UTF-8), body.
 * It answers heartbeats, the handshake (client info and a redirect list), the channel login (a wid and B2 tokens;
 * an unknown key id answers 129 with its key list), the real-name fast login against its accounts (a wrong token
 * answers 100; an account's code: 101 answers a login that brings a B2, other codes always) and the logoff, and
 * echoes any other packet under the same seqId; handle() is the command switch. A non-zero code goes in the
 * answer's header as "command#code".
 * Run: java com.mi.milink.server.MiLinkServerStub PORT [userId:token[:code]]... (0 picks a free port; the port is printed).
 */
public class MiLinkServerStub {

    /** answered with a malformed packet under the same seqId */
    public static final String CMD_GARBLE = "test.garble";

    public final ServerSocket serverSocket;
    public final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** when true the server reads packets but answers none */
    public volatile boolean silent;
    /** real-name accounts: userId -> {token, code} */
    public final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** channel public keys: key id -> key */
    public final Map<String, String> publicKeys = new TreeMap<>(Map.of("1", "milink-key-1", "2", "milink-key-2"));
    /** the account logged in on each connection */
    public final Map<DataOutputStream, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong wids = new AtomicLong(10000);

    public MiLinkServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        final MiLinkServerStub server = new MiLinkServerStub(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.addAccount(args[i]);
        }
        System.out.println("MiLink server stub on 127.0.0.1:" + server.getPort());
        server.acceptLoop();
    }

    /** userId:token[:code] */
    public MiLinkServerStub addAccount(String spec) {
        final String[] a = spec.split(":");
        accounts.put(a[0], new String[]{a[1], a.length > 2 ? a[2] : "0"});
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public MiLinkServerStub start() {
        final Thread t = new Thread(this::acceptLoop, "milink-server-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** closes every client connection, as a server going away would */
    public void dropClients() throws IOException {
        for (Socket s : clients) {
            s.close();
        }
        clients.clear();
    }

    public void close() throws IOException {
        serverSocket.close();
        dropClients();
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket s = serverSocket.accept();
                clients.add(s);
                final Thread t = new Thread(() -> serve(s), "milink-server-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            final DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                final byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                final DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
                final String seqId = p.readUTF();
                final byte[] header = new byte[p.readInt()];
                p.readFully(header);
                final byte[] body = new byte[p.available()];
                p.readFully(body);
                if (!silent) {
                    synchronized (out) {
                        handle(out, seqId, new String(header, StandardCharsets.UTF_8), body);
                    }
                }
            }
        } catch (IOException closed) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** the command switch: what the server answers to each command */
    protected void handle(DataOutputStream out, String seqId, String command, byte[] body) throws IOException {
        switch (command) {
            case RequestBuilder.CMD_HEARTBEAT:
                send(out, seqId, command, new byte[0]);
                break;
            case RequestBuilder.CMD_HANDSHAKE:
                send(out, seqId, command, SystemPacketProto.MnsCmdHandShakeRsp.newBuilder().setClientinfo("127.0.0.1#loopback")
                        .addRedirect(SystemPacketProto.MnsIpInfo.newBuilder().setRemark("localhost")
                                .setIp(ByteBuffer.wrap(serverSocket.getInetAddress().getAddress()).getInt()))
                        .build().toByteArray());
                break;
            case RequestBuilder.CMD_CHANNEL_LOGIN: {
                if (!publicKeys.containsKey(SystemPacketProto.MnsCmdChannelReq.parseFrom(body).getKeyId())) {
                    final SystemPacketProto.MnsCmdChannelNewPubKeyRsp.Builder rsp = SystemPacketProto.MnsCmdChannelNewPubKeyRsp.newBuilder();
                    for (Map.Entry<String, String> key : publicKeys.entrySet()) {
                        rsp.addPubInfo(SystemPacketProto.PublicKeyInfo.newBuilder().setKeyId(Integer.parseInt(key.getKey()))
                                .setPublicKey(ByteString.copyFromUtf8(key.getValue())));
                    }
                    send(out, seqId, command + "#129", rsp.build().toByteArray());
                    break;
                }
                final long wid = wids.incrementAndGet();
                send(out, seqId, command, SystemPacketProto.MnsCmdChannelRsp.newBuilder().setWid(wid)
                        .setB2(ByteString.copyFromUtf8("b2-" + wid)).setGTKEYB2(ByteString.copyFromUtf8("gtkey-" + wid)).build().toByteArray());
                break;
            }
            case RequestBuilder.CMD_FASTLOGIN: {
                final SystemPacketProto.MnsCmdFastloginReq req = SystemPacketProto.MnsCmdFastloginReq.parseFrom(body);
                final String[] account = accounts.get(req.getUserId());
                int code = account == null || !account[0].equals(req.getToken()) ? 100 : Integer.parseInt(account[1]);
                if (code == 101 && !req.hasB2()) {
                    code = 0;
                }
                if (code != 0) {
                    send(out, seqId, command + "#" + code, new byte[0]);
                    break;
                }
                sessions.put(out, req.getUserId());
                send(out, seqId, command, SystemPacketProto.MnsCmdFastloginRsp.newBuilder().setSUID("suid-" + req.getUserId())
                        .setB2(ByteString.copyFromUtf8("b2-" + req.getUserId())).setGTKEYB2(ByteString.copyFromUtf8("gtkey-" + req.getUserId()))
                        .build().toByteArray());
                break;
            }
            case RequestBuilder.CMD_LOGOFF:
                sessions.remove(out);
                send(out, seqId, command, new byte[0]);
                break;
            case CMD_GARBLE:
                out.writeInt(2 + seqId.length() + 4);
                out.writeUTF(seqId);
                out.writeInt(1 << 20);
                out.flush();
                break;
            default:
                send(out, seqId, command, body);
        }
    }

    public static void send(DataOutputStream out, String seqId, String command, byte[] body) throws IOException {
        final byte[] header = command.getBytes(StandardCharsets.UTF_8);
        final byte[] seq = seqId.getBytes(StandardCharsets.UTF_8);
        out.writeInt(2 + seq.length + 4 + header.length + body.length);
        out.writeUTF(seqId);
        out.writeInt(header.length);
        out.write(header);
        out.write(body);
        out.flush();
    }
}
