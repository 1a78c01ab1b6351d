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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MiLink server (not available here): a plain loopback TCP server speaking the client's
 * packets: int length n, then n bytes: UTF seqId, int header length, header (the command, UTF-8), body.
 * It answers heartbeats and echoes any other packet under the same seqId; handle() is the command switch.
 * Run: java com.mi.milink.server.MiLinkServerStub PORT (0 picks a free port; the port is printed).
 */
public class MiLinkServerStub {

    public static final String CMD_HEARTBEAT = "milink.heartbeat";
    /** answered with a malformed packet under the same seqId */
    public static final String CMD_GARBLE = "test.garble";

    public final ServerSocket serverSocket;
    public final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** when true the server reads packets but answers none */
    public volatile boolean silent;

    public MiLinkServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        final MiLinkServerStub server = new MiLinkServerStub(Integer.parseInt(args[0]));
        System.out.println("MiLink server stub on 127.0.0.1:" + server.getPort());
        server.acceptLoop();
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
            case CMD_HEARTBEAT:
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
