/*
 * Keeps one logical server connection by racing several candidate addresses, promoting the first
 * client whose handshake succeeds, and then logging in on it. Connection steps run as messages on
 * a Handler bound to the library looper: message 0 connects, 1 races again, 2 pings the configured
 * domain before racing. Each candidate's RealLinkListener reports handshake, failure and
 * disconnect events back into the shared connectState, loginState and loginMode fields. The
 * manager's monitor guards those fields and is also the wait/notifyAll point that
 * tryWaitingAutoLogin blocks on.
 */
package com.mi.milink.sdk.reallink;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.Request;
import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CallTimeoutException;
import com.mi.milink.core.exception.ConnectionClosedByNetException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.EmptyException;
import com.mi.milink.core.net.CoreNetStateManager;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.kv.MiLinkKVStore;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.account.ChannelSession;
import com.mi.milink.sdk.account.MiLinkKeyStore;
import com.mi.milink.sdk.account.RealNameKeyStore;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnAutoLoginListener;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.PingResult;
import com.mi.milink.sdk.data.PublicKey;
import com.mi.milink.sdk.data.PublicKeySet;
import com.mi.milink.sdk.data.RequestBuilder;
import com.mi.milink.sdk.data.ServerProfile;
import com.mi.milink.sdk.data.ServerProfileSet;
import com.mi.milink.sdk.dispatch.CallDispatcher;
import com.mi.milink.sdk.dispatch.LogoffCallback;
import com.mi.milink.sdk.dispatch.MiLinkDataHelper;
import com.mi.milink.sdk.dispatch.PacketParser;
import com.mi.milink.sdk.dispatch.RealLinkClient;
import com.mi.milink.sdk.dispatch.RealNameFastLoginCall;
import com.mi.milink.sdk.exception.ConnectException;
import com.mi.milink.sdk.exception.ConnectTimeoutException;
import com.mi.milink.sdk.proto.SystemPacketProto;
import com.mi.milink.sdk.store.MiLinkConfigStore;
import com.mi.milink.sdk.utils.MiLinkApp;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.mi.milink.sdk.utils.MiLinkConvertUtils;
import com.mi.milink.sdk.utils.MiLinkDeviceUtils;
import com.mi.milink.sdk.utils.MiLinkUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RealLinkManager extends BaseLinkManager {
    /**
     * Source of candidate addresses; racingProfiles is the queue racingNext consumes, rebuilt from
     * stored handshake profiles, backup profiles and defaults for the current APN before each full
     * race.
     */
    public final ServerProfileStore racer;
    /**
     * Candidates started by connectTo that are still racing. It is a concurrent set so
     * handleConnectFail, onHandshakeFinish and disconnectInternal can iterate or remove while
     * other callbacks add.
     */
    public final Set<RealLinkClient> pendingClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Shared with every client built in connectTo, so request ids keep counting across reconnects
     * and racing candidates instead of restarting per client.
     */
    public final AtomicInteger requestIdCounter;
    public final CallDispatcher callDispatcher;
    public final Handler eventHandler;
    /**
     * Values assigned in this class: 0 after a short-connection disconnect, 1 while connecting, 2
     * after a handshake succeeds, 3 after disconnectInternal or an active disconnect, 4 when the
     * current client fails, 5 or 6 when every racing candidate fails, and 7 when a long connection
     * drops while background connecting is not allowed.
     */
    public volatile int connectState = 0;
    /**
     * Assigned values: -1 after a disconnect or disconnecting event, 0 while fastLoginSync runs, 1
     * after a real-name login succeeds, and 2 after a channel login finishes without being
     * canceled.
     */
    public volatile int loginState = -1;
    /**
     * 1 once saveCredentials stores account credentials; 2 selects channel login. A failed
     * real-name login and logoutInternal both set it back to 2.
     */
    public volatile int loginMode = 2;
    public volatile RealLinkClient currentClient;
    public volatile boolean isAccountLogin = true;
    public volatile String userId;
    public volatile String token;
    public volatile String security;
    public volatile byte[] loginKey;
    public volatile LoginStatus loginStatus = LoginStatus.UNLOGIN;
    /**
     * 登录结束后待通知的登录状态
     */
    public volatile LoginStatus pendingLoginStatus;
    /**
     * Copied into each builder by connectTo, so a change affects only clients created after it.
     */
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;
    public int heartbeatInterval;
    public OnAutoLoginListener autoLoginListener;
    /**
     * Latest login attempt. newFastLoginHelper cancels the previous helper before replacing it, so
     * only the newest attempt can write login results.
     */
    public volatile FastLoginHelper fastLoginHelper;
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public RealLinkManager(MiLinkOptions clientOptions, List<Interceptor> interceptors, List<LinkEventListener.Factory> eventListenerFactories, ClientCallback clientCallback) {
        super(clientOptions, interceptors, eventListenerFactories, clientCallback);
        racer = new ServerProfileStore(clientOptions);
        racer.init();
        callDispatcher = new CallDispatcher(clientOptions);
        requestIdCounter = new AtomicInteger(0);
        // Every connect step is serialized on the library looper; for messages 1 and 2,
        // message.obj carries the APN name.
        eventHandler = new Handler(CoreUtils.getMiLinkLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        // Connecting is marked before any client starts, because handleConnectFail
                        // only acts while connectState is 1.
                        connectState = 1;
                        MiLinkLog.get(client.getId()).d("RealLink", "connectInternal..." + "current netState:" + CoreNetStateManager.getInstance().getLatestNetState());
                        final String currentApnName = MiLinkDeviceUtils.getCurrentApnName();
                        final ServerProfile ipPort = racer.getRecentProfile(currentApnName);
                        if (ipPort != null && racer.isRecentProfileUsable(currentApnName, ipPort)) { // 有最近成功连过的ip
                            // recentIp=true means a failure of this single address makes
                            // handleConnectFail start a full race, not just the next candidate.
                            connectTo(ipPort.getServerIp(), ipPort.getServerPort(), currentApnName, true);
                        } else {
                            // The race queue is rebuilt from scratch: stored handshake and backup
                            // profiles for this APN, then whatever fillDefaultProfiles adds.
                            racer.racingProfiles.clear();
                            racer.addRacingProfiles(racer.getHandshakeProfiles(currentApnName), racer.getBackupProfiles(currentApnName));
                            racer.fillDefaultProfiles();
                            MiLinkLog.get(client.getId()).i("RealLink", "connect...startRacing,do racing first time.");
                            startRacing(currentApnName);
                        }
                        break;
                    }
                    case 1:
                        startRacing((String) message.obj);
                        break;
                    case 2: {
                        final String currentApnName = (String) message.obj;
                        String pingTargetHost;
                        // The ping target is the IP config's domain when an IP config is set,
                        // otherwise the options domain; a null or empty domain is replaced with an
                        // empty string.
                        if (racer.options.getIpConfig() != null) {
                            pingTargetHost = racer.options.getIpConfig().getDomain();
                        } else {
                            pingTargetHost = racer.options.getDomain();
                        }
                        if (TextUtils.isEmpty(pingTargetHost)) {
                            pingTargetHost = "";
                        }
                        // The ping runs on the handler thread, so later connect messages wait
                        // until it returns.
                        final PingResult pingResult = MiLinkUtils.ping(pingTargetHost, 2500);
                        final boolean reachable = pingResult.isReachable;
                        MiLinkLog.get(client.getId()).i("RealLink", "ping domain finish,reachable:" + reachable);
                        MiLinkLog.get(client.getId()).d("RealLink", "ping domain:" + pingTargetHost + " finished,reachable:" + reachable);
                        if (pingResult.isReachable) {
                            startRacing(currentApnName);
                        } else {
                            // 域名不可达，3秒后再次竞速
                            final Message retryMessage = Message.obtain();
                            retryMessage.what = 1;
                            retryMessage.obj = currentApnName;
                            // Removing earlier message 1 keeps at most one delayed retry, so
                            // repeated unreachable pings do not stack up several races.
                            RealLinkManager.this.eventHandler.removeMessages(1);
                            RealLinkManager.this.eventHandler.sendMessageDelayed(retryMessage, 3000L);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Clearing handshakeListener first means the dropped client no longer holds its
     * RealLinkListener when its disconnect events fire.
     */
    public static void disconnectClient(RealLinkManager connectionManager, RealLinkClient client, boolean resetListener) {
        if (client != null) {
            if (resetListener) {
                client.handshakeListener = null;
            }
            client.disconnect(true);
        }
    }

    /**
     * Returns true only when account mode is already active, a login is running or done
     * (loginState 0 or 1), and userId, token and security all equal non-empty stored values; the
     * caller then skips a new login. loginKey and isAccountLogin are not compared. Example: a
     * second identical call while loginState is 1 returns true, but the same call after a
     * disconnect (loginState -1) stores the values again and returns false.
     */
    public final boolean saveCredentials(String userId, String token, String security, byte[] loginKey, boolean isAccountLogin) {
        // Null strings become empty ones, so the stored credentials are never null once this
        // method runs.
        if (userId == null) {
            userId = "";
        }
        if (token == null) {
            token = "";
        }
        if (security == null) {
            security = "";
        }
        final boolean sameUserId = !TextUtils.isEmpty(this.userId) && TextUtils.equals(userId, this.userId);
        final boolean sameToken = !TextUtils.isEmpty(this.token) && TextUtils.equals(token, this.token);
        final boolean sameSecurity = !TextUtils.isEmpty(this.security) && TextUtils.equals(security, this.security);
        if (this.loginMode == 1 && (this.loginState == 0 || this.loginState == 1)
                && sameUserId && sameToken && sameSecurity) {
            return true;
        }
        // ACC 账号
        this.loginMode = 1;
        this.userId = userId;
        this.token = token;
        this.security = security;
        this.loginKey = loginKey;
        this.isAccountLogin = isAccountLogin;
        return false;
    }

    /**
     * 是否允许后台连接/登录
     */
    public final boolean canConnectInBackground() {
        return MiLinkAppLifecycle.get().isAppForeground() || client.isBackgroundActivityEnable();
    }

    /**
     * Logout runs first while currentClient still exists, so the logoff request can be queued on
     * it; the disconnect and executor shutdown follow, and dropping pending handler messages last
     * prevents a queued connect or race from starting again.
     */
    public final void destroy() {
        logoutInternal(LoginStatus.UNLOGIN, false, true);
        disconnectInternal(true, false, true);
        client.getDispatcher().shutdownAllExecutors(true);
        eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing unless a client is current and its handshake has finished (connectState 2).
     * Before that point, onHandshakeFinish runs the login itself through fastLoginSync.
     */
    public final void submitLoginTask() {
        RealLinkClient current;
        if ((current = currentClient) != null && connectState == 2) {
            current.sendEnabled.getAndSet(false); // 禁止发送数据直到登录成功
            current.dispatcher().getInternalExecutorService().execute(new FastLoginTask(this, current));
        }
    }

    /**
     * Disconnects with willReConnect set and the listener cleared, then queues one fresh connect
     * message; removing earlier message 0 keeps only a single connect pending.
     */
    public void restart() {
        disconnectInternal(true, true, false);
        eventHandler.removeMessages(0);
        eventHandler.sendEmptyMessage(0);
    }

    /**
     * Forwards status 2 once and any other status once, using notifyState 3 and 4 to suppress
     * repeats until some other notify state is recorded. Example: two calls in a row with 2
     * forward only the first.
     */
    public void notifyConnectStatus(RealLinkClient source, int connectStatus) {
        if (connectStatus == 2) {
            if (notifyState.get() != 3) {
                ((MiLinkClient.Callback) callback).onConnectStatus(source, connectStatus);
                notifyState.getAndSet(3);
            }
        } else {
            if (notifyState.get() != 4) {
                ((MiLinkClient.Callback) callback).onConnectStatus(source, connectStatus);
                notifyState.getAndSet(4);
            }
        }
        // The dispatcher receives the client only if it is still connected at this moment.
        if (callDispatcher != null && source != null && source.isConnected()) {
            callDispatcher.onClientConnected(source);
        }
    }

    /**
     * Runs under the manager monitor so storing credentials and submitting the login task cannot
     * interleave with logoutInternal or fastLoginSync.
     */
    public void login(String userId, String token, final String security, final byte[] loginKey, boolean isAccountLogin) {
        synchronized (this) {
            MiLinkLog.get(client.getId()).d("RealLink", "login() lock start.");

            // Identical credentials during a running or finished login return early without
            // submitting another task.
            if (saveCredentials(userId, token, security, loginKey, isAccountLogin)) {
                return;
            }
            submitLoginTask();

            MiLinkLog.get(client.getId()).d("RealLink", "login() lock end.");
        }
    }

    /**
     * 竞速操作：同时发起多个连接请求，使用最先握手成功的ip
     */
    public final void startRacing(String apnName) {
        // Starts four attempts at once; when the queue holds fewer than four usable profiles, the
        // extra calls only log that the store is empty.
        for (int i = 0; i < 4; i++) {
            racingNext(apnName);
        }
    }

    /**
     * 已有登录凭据时发起登录任务，否则回调{@link OnAutoLoginListener#onAutoLogin()}
     */
    public final void autoLogin() {
        // Runs under the manager monitor. tryWaitingAutoLogin calls it while already holding that
        // monitor, which Java's reentrant monitors permit.
        synchronized (this) {
            MiLinkLog.get(client.getId()).d("RealLink", "callAutoLogin lock start.");

            // Credentials count as present only when all three strings are non-empty; loginKey is
            // not checked.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token) || TextUtils.isEmpty(security)) {
                final OnAutoLoginListener listener = autoLoginListener;
                if (listener != null) {
                    listener.onAutoLogin();
                } else {
                    MiLinkLog.get(client.getId()).d("RealLink", "callAutoLogin call auto login,but OnAutoLoginListener is null.");
                }
            } else {
                submitLoginTask();
            }

            MiLinkLog.get(client.getId()).d("RealLink", "callAutoLogin lock end.");
        }
    }

    /**
     * 执行fastlogin，返回 1 成功、2 失败、3 取消
     */
    public static int fastLoginSync(RealLinkManager source, RealLinkClient client) {
        // Runs on the thread that finished the handshake and blocks on network calls outside the
        // monitor. State is changed only inside short synchronized blocks, and each branch
        // rechecks helper.canceled so an attempt replaced by a newer one stops writing shared
        // fields.
        int result;
        final FastLoginHelper helper;
        synchronized (source) {
            MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync0 lock start.");
            // result starts at 1, so a real-name login that ends LOGINED returns 1 without being
            // assigned again.
            result = 1;
            // The long-connection flag follows loginMode == 1, and the client receives the
            // matching long/short mode before any login request is sent.
            source.longConnectionFlag.getAndSet(source.loginMode == 1);
            client.setLongConnection(!source.isShortConnection());
            source.loginState = 0;
            if (source.loginMode == 1) {
                source.loginStatus = LoginStatus.LOGINING;
            }
            // Creating the helper cancels any earlier login still running on another thread.
            helper = source.newFastLoginHelper(client);

            MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync0 lock end.");
        }
        LoginStatus status = null;
        // In channel mode the result comes straight from channelLogin; shared state is reset only
        // when the attempt was not canceled, leaving the fields to the newer helper otherwise.
        if (source.loginMode == 2) {// 通道登录
            result = FastLoginHelper.channelLogin(helper);
            if (!helper.canceled) {
                synchronized (source) {
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync1 lock start.");
                    source.loginStatus = LoginStatus.UNLOGIN;
                    source.pendingLoginStatus = null;
                    source.loginState = 2;
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync1 lock end.");
                }
            }
        } else {
            // 通知登录中
            source.notifyLoginStatus(client, LoginStatus.LOGINING);
            MiLinkLog.get(source.client.getId()).d("RealLink", "fastLogin start..." + "userId:" + source.userId + ",token:***,security:***,isAccountLogin:" + source.isAccountLogin);
            // Credentials are copied into locals so a concurrent login or logout that changes the
            // fields cannot mix old and new values within this request.
            final String userId = source.userId;
            final String token = source.token;
            final String security = source.security;
            final byte[] loginKey = source.loginKey;
            final boolean isAccountLogin = source.isAccountLogin;
            try {
                final RealLinkClient loginClient = helper.client;
                if (loginClient != null && !helper.canceled) {
                    // Disconnection is checked before the call is built, after it is built, and
                    // after the reply arrives, because the client can drop at any point and a
                    // reply from a dropped client must not mark the login as done.
                    if (helper.isDisconnected()) {
                        status = LoginStatus.REQ_FAILED;
                    } else {
                        final MiLinkDataHelper dataHelper = loginClient.linkContext.client.getMiLinkDataHelper();
                        ((RealNameKeyStore) loginClient.linkContext.realNameKeyStore()).setUserId(userId);
                        ((RealNameKeyStore) loginClient.linkContext.realNameKeyStore()).setToken(token);
                        ((RealNameKeyStore) loginClient.linkContext.realNameKeyStore()).setSecurity(security);
                        // requestType is set to 1 before the real-name request; channelFastLogin
                        // sets it to 2 before the channel request.
                        dataHelper.requestType.getAndSet(1);
                        try {
                            RealLinkCall call;
                            // The call is stored in the helper under the helper's monitor, which
                            // newFastLoginHelper also takes when canceling, so a cancel issued
                            // after this point can reach the call.
                            synchronized (helper) {
                                final Request request = RequestBuilder.createRealNameFastLogin(loginKey, isAccountLogin, loginClient.getId());
                                call = new RealNameFastLoginCall(loginClient, request, true, loginClient.linkContext.realNameKeyStore());
                                helper.fastLoginCall = call;
                            }
                            if (helper.isDisconnected()) {
                                status = LoginStatus.REQ_FAILED;
                            } else {
                                // The reply from execute() is parsed here on the calling thread; a
                                // null PacketData counts as REQ_FAILED unless the attempt was
                                // canceled.
                                final PacketData packetData = PacketParser.parse(call.execute());
                                if (helper.isDisconnected()) {
                                    status = LoginStatus.REQ_FAILED;
                                } else if (packetData == null) {
                                    if (!helper.canceled) {
                                        status = LoginStatus.REQ_FAILED;
                                    }
                                } else {
                                    final int mnsCode = packetData.getMnsCode();
                                    final byte[] data = packetData.getData();
                                    if (mnsCode == 0) { // fastlogin成功
                                        if (data == null) { // 请求错误
                                            if (!helper.canceled) {
                                                status = LoginStatus.DATA_ERROR;
                                            }
                                        } else {
                                            // parseFastLoginRsp saves tokens, may start the
                                            // heartbeat and re-enables sending; it returns null if
                                            // the attempt is canceled partway.
                                            status = helper.parseFastLoginRsp(loginClient, mnsCode, data);
                                        }
                                    } else { // fastlogin失败
                                        status = helper.parseFastLoginError(mnsCode);
                                    }
                                }
                            }
                        } catch (CoreException e) {
                            if (!helper.canceled) {
                                status = LoginStatus.REQ_FAILED;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                status = LoginStatus.UNKNOWN;
            }
            MiLinkLog.get(source.client.getId()).d("RealLink", "fastLogin end...status:" + status);
            // Mapping: canceled or no status gives 3; UNLOGIN gives 2, which makes
            // onHandshakeFinish restart the connection; LOGINED keeps 1; any other status falls
            // back to channel mode and returns channelLogin's result. Example: mnsCode 100 gives
            // SERVICE_TOKEN_EXPIRED, so loginMode becomes 2 and the channel login decides between
            // 1, 2 and 3.
            if (helper.canceled || status == null) {
                result = 3;
            } else if (status == LoginStatus.UNLOGIN) {
                result = 2;
            } else if (status == LoginStatus.LOGINED) {
                synchronized (source) {
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync2 lock start.");
                    source.loginStatus = status;
                    // pendingLoginStatus is reported by onHandshakeFinish after this method
                    // returns, outside the monitor.
                    source.pendingLoginStatus = status;
                    // 更新登录状态
                    source.loginState = 1;
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync2 lock end.");
                }
            } else {
                synchronized (source) {
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync3 lock start.");
                    // 更新登录状态
                    source.loginStatus = status;
                    source.pendingLoginStatus = status;
                    // A failed real-name login switches to channel mode and drops the
                    // long-connection flag; the stored credentials stay in place.
                    source.loginMode = 2;
                    source.longConnectionFlag.getAndSet(source.loginMode == 1);
                    client.setLongConnection(!source.isShortConnection());
                    MiLinkLog.get(source.client.getId()).d("RealLink", "fastLoginSync3 lock end.");
                }
                result = FastLoginHelper.channelLogin(helper);
                if (!helper.canceled) {
                    synchronized (source) {
                        source.loginState = 2;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called from fastLoginSync under the manager monitor, so two logins cannot swap helpers at
     * the same time. Canceling under the previous helper's monitor pairs with the monitor that
     * helper holds while it stores its calls.
     */
    public final FastLoginHelper newFastLoginHelper(RealLinkClient client) {
        if (this.fastLoginHelper != null) {
            final FastLoginHelper previous = this.fastLoginHelper;
            if (!previous.canceled) {
                synchronized (previous) {
                    previous.canceled = true;
                    final LinkCall channelCall = previous.channelLoginCall;
                    if (channelCall != null) {
                        channelCall.cancel();
                    }
                    final LinkCall loginCall = previous.fastLoginCall;
                    if (loginCall != null) {
                        loginCall.cancel();
                    }
                }
            }
        }
        this.fastLoginHelper = new FastLoginHelper(client);
        return this.fastLoginHelper;
    }

    /**
     * Clears an account session, then decides whether to run a channel login and whether to
     * notify. Example: logging out after a successful account login (loginMode 1, loginState 1)
     * queues a logoff, wipes the credentials, and then reaches the second branch because loginMode
     * is still 1; that sets mode 2 and, when connected, starts a channel FastLoginTask.
     */
    public final void logoutInternal(LoginStatus status, boolean force, boolean skipLoginTask) {
        boolean notify;
        synchronized (this) {
            MiLinkLog.get(client.getId()).d("RealLink", "logoutInternal() lock start.");
            notify = true;
            // Only an account login that is running or done has tokens and a server session to
            // clear; sending is disabled before the logoff request is queued.
            if (loginMode == 1 && (loginState == 0 || loginState == 1)) {
                ((RealNameKeyStore) client.getMiLinkDataHelper().realNameKeyStore()).tokenStore.clear();
                final RealLinkClient current = currentClient;
                if (current != null) {
                    current.sendEnabled.getAndSet(false);
                    current.newCall(RequestBuilder.createRealNameLogoff(current.getId()), true).enqueue(new LogoffCallback(current));
                }
                userId = "";
                token = "";
                security = "";
                loginKey = null;
            }
            // Already in channel mode with a login pending or done and no force: the only thing
            // decided is whether to notify, and an unchanged lastLoginStatus suppresses the
            // notification.
            if (loginMode == 2 && (loginState == 0 || loginState == 2) && !force) {
                if (lastLoginStatus.get() == status.getStatus()) {
                    notify = false;
                }
            } else {
                loginMode = 2;
                final RealLinkClient current = currentClient;
                if (current != null && connectState == 2) {
                    current.sendEnabled.getAndSet(false);
                    if (!skipLoginTask) {
                        current.dispatcher().getInternalExecutorService().execute(new FastLoginTask(this, current));
                    }
                } else if (!skipLoginTask || lastLoginStatus.get() == status.getStatus()) {
                    // With no connected client, the status is reported only when skipLoginTask is
                    // set and the status differs from lastLoginStatus.
                    notify = false;
                }
            }
            MiLinkLog.get(client.getId()).d("RealLink", "logoutInternal() lock end.");
        }
        if (notify) {
            // Notification happens outside the monitor and uses whichever client is current at
            // that moment.
            notifyLoginStatus(currentClient, status);
        }
    }

    /**
     * Pops the first usable profile under the queue's monitor, so concurrent racers never take the
     * same profile. Null entries and entries with an empty IP that come before it are discarded.
     * Example: a queue holding a null entry, then profile A, then profile B loses the null entry
     * and A, and keeps B.
     */
    public final void racingNext(String apnName) {
        if (!racer.racingProfiles.isEmpty()) {
            final ServerProfileStore store = racer;
            ServerProfile profile = null;
            if (!store.racingProfiles.isEmpty()) {
                synchronized (store.racingProfiles) {
                    final Iterator<ServerProfile> iterator = store.racingProfiles.iterator();
                    while (iterator.hasNext()) {
                        final ServerProfile next = iterator.next();
                        if (next != null && !TextUtils.isEmpty(next.getServerIp())) {
                            iterator.remove();
                            profile = next;
                            break;
                        }
                        iterator.remove();
                    }
                }
            }
            if (profile != null) {
                final String serverIp = profile.getServerIp();
                final int serverPort = profile.getServerPort();
                // recentIp=false, so a failure of this candidate advances to the next queued
                // profile instead of starting a full race.
                connectTo(serverIp, serverPort, apnName, false);
                MiLinkLog.get(client.getId()).i("RealLink", "racingNext...start a client.");
                MiLinkLog.get(client.getId()).d("RealLink", "racingNext...ip:" + serverIp + ",port:" + serverPort);
            } else {
                MiLinkLog.get(client.getId()).w("RealLink", "racingNext...ServerProfileStore is empty.");
            }
        } else {
            MiLinkLog.get(client.getId()).w("RealLink", "racingNext...ServerProfileStore is empty.");
        }
    }

    public final void connectTo(String ip, int port, String apnName, boolean recentIp) {
        final RealLinkClient.Builder builder = new RealLinkClient.Builder(client)
                .connectionInfo(new CoreConnectionInfo(ip, port))
                .interceptors(interceptors)
                .callDispatcher(callDispatcher)
                .requestIdCounter(requestIdCounter);
        builder.connectTimeout = connectTimeout;
        builder.readTimeout = readTimeout;
        builder.writeTimeout = writeTimeout;
        builder.heartbeatInterval = heartbeatInterval;
        final RealLinkClient.Builder clientBuilder = builder.netState(CoreNetStateManager.getInstance().getLatestNetState())
                .eventListenerFactories(eventListenerFactories);
        final RealLinkClient linkClient = new RealLinkClient(clientBuilder);
        // New clients start unselected; onHandshakeFinish selects only the winner.
        linkClient.setSelected(false);
        linkClient.handshakeListener = new RealLinkListener(linkClient, ip, port, apnName, recentIp);
        // The client is added to pendingClients before connect, so a failure reported quickly can
        // still be found and removed in handleConnectFail.
        pendingClients.add(linkClient);
        linkClient.connect(true);
    }

    /**
     * active goes to the client and to notifyDisconnected, while willReConnect goes only to
     * notifyDisconnected. With keepListener true (as destroy uses it) and a current client, the
     * listener stays attached and connectState is left unchanged.
     */
    public final void disconnectInternal(boolean active, boolean willReConnect, boolean keepListener) {
        final RealLinkClient current = currentClient;
        if (current != null) {
            if (!keepListener) {
                current.handshakeListener = null;
            }
            current.disconnect(active);
            synchronized (this) {
                MiLinkLog.get(client.getId()).d("RealLink", "disconnect0 lock start.");
                currentClient = null;
                if (!keepListener) {
                    connectState = 3;
                }
                MiLinkLog.get(client.getId()).d("RealLink", "disconnect0 lock end.");
            }
            notifyDisconnected(active, willReConnect, CoreNetStateManager.getInstance().getLatestNetState(), new EmptyException());
        } else {
            synchronized (this) {
                connectState = 3;
            }
            notifyDisconnected(active, willReConnect, CoreNetStateManager.getInstance().getLatestNetState(), new EmptyException());
        }
        // Every racing candidate is dropped with its listener cleared first, so none is still
        // attached to a RealLinkListener after this call.
        if (!pendingClients.isEmpty()) {
            for (final RealLinkClient pc : pendingClients) {
                pc.handshakeListener = null;
                pc.disconnect(true);
            }
        }
        pendingClients.clear();
        synchronized (this) {
            MiLinkLog.get(client.getId()).d("RealLink", "disconnect1 lock start.");
            // An active disconnect wakes threads waiting on the monitor, such as
            // tryWaitingAutoLogin, so they recheck loginStatus instead of waiting out their
            // timeout.
            if (active) {
                notifyAll();
            }
            MiLinkLog.get(client.getId()).d("RealLink", "disconnect1 lock end.");
        }
    }

    /**
     * Blocks the caller until a login finishes or the timeout in milliseconds passes. A
     * non-positive timeout fails before any work is done. Example: a timeout of 5000 while UNLOGIN
     * triggers autoLogin, waits up to 5000 ms for notifyAll from onHandshakeFinish or
     * disconnectInternal, and throws ConnectException if the status is still not LOGINED.
     */
    public final void tryWaitingAutoLogin(boolean needLogin, long timeout) throws IOException {
        if (!needLogin) {
            return;
        }
        if (timeout <= 0L) {
            throw new CallTimeoutException(-1004, "waiting for connect timeout.");
        }
        if (loginStatus == LoginStatus.LOGINED) {
            MiLinkLog.get(client.getId()).d("RealLink", "tryWaitingAutoLogin current is logined.");
            return;
        }
        MiLinkLog.get(client.getId()).d("RealLink", "tryWaitingAutoLogin do auto login start, current LoginStatus:" + loginStatus);
        synchronized (this) {
            MiLinkLog.get(client.getId()).d("RealLink", "tryWaitingAutoLogin lock start.");
            // Rechecked under the monitor because the status may have changed since the
            // unsynchronized read above.
            if (loginStatus != LoginStatus.LOGINED) {
                // LOGINING means a login is already in flight, so the call only waits instead of
                // starting another one.
                if (loginStatus != LoginStatus.LOGINING) {
                    autoLogin();
                }
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before converting to InterruptedIOException,
                    // so code further up the stack still sees the interrupt.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("waiting for auto login interrupted.");
                }
            }
            MiLinkLog.get(client.getId()).d("RealLink", "tryWaitingAutoLogin lock end.");
        }
        MiLinkLog.get(client.getId()).d("RealLink", "tryWaitingAutoLogin do auto login end, current LoginStatus:" + loginStatus);
        if (loginStatus != LoginStatus.LOGINED) {
            throw new ConnectException(-1024, "command need login,but login failed,status:" + loginStatus);
        }
    }

    /**
     * Setting loginState to -1 makes saveCredentials and logoutInternal treat the session as not
     * logged in. Active and passive disconnects are forwarded once each (notifyState 8 and 7), and
     * a repeat of the same kind is suppressed until another notify state is recorded.
     */
    public void notifyDisconnected(boolean active, boolean willReConnect, NetState netState, IOException exception) {
        synchronized (this) {
            loginState = -1;
        }
        if (active) {
            if (notifyState.get() != 8) {
                ((MiLinkClient.Callback) callback).onDisconnected(true, willReConnect, netState, exception);
                notifyState.getAndSet(8);
            }
        } else if (notifyState.get() != 7) {
            ((MiLinkClient.Callback) callback).onDisconnected(false, willReConnect, netState, exception);
            notifyState.getAndSet(7);
        }
        // The dispatcher's currentConnection is cleared under the dispatcher's own monitor.
        final CallDispatcher dispatcher = this.callDispatcher;
        if (dispatcher != null) {
            synchronized (dispatcher) {
                dispatcher.currentConnection = null;
            }
        }
    }

    /**
     * State of one login attempt bound to one client. canceled is volatile because
     * newFastLoginHelper sets it from another thread while the login thread polls it between
     * steps; both call fields are stored under this helper's monitor so a cancel can find them.
     */
    public static class FastLoginHelper {

        public final RealLinkClient client;
        public LinkCall fastLoginCall;
        public volatile boolean canceled;
        public LinkCall channelLoginCall;

        public FastLoginHelper(RealLinkClient client) {
            this.client = client;
        }

        /**
         * A helper with no client counts as disconnected.
         */
        public final boolean isDisconnected() {
            final CoreLinkClient linkClient = client;
            if (linkClient == null) {
                return true;
            }
            return !linkClient.isConnected();
        }

        /**
         * Each side effect is guarded by canceled, so an attempt replaced by a newer one stops
         * writing partway; LOGINED is returned only if the attempt is still not canceled at the
         * end. Sending, which submitLoginTask disabled, is re-enabled here.
         */
        public final LoginStatus parseFastLoginRsp(RealLinkClient client, int mnsCode, byte[] data) throws
                InvalidProtocolBufferException {
            if (mnsCode != 0) {
                return null;
            }
            final SystemPacketProto.MnsCmdFastloginRsp rsp = SystemPacketProto.MnsCmdFastloginRsp.parseFrom(data);
            // Tokens are saved only when both B2 and GTKEYB2 are present in the reply.
            if (!canceled && rsp.hasB2() && null != rsp.getB2() && rsp.hasGTKEYB2() && null != rsp.getGTKEYB2()) {
                ((RealNameKeyStore) client.linkContext.realNameKeyStore()).tokenStore.saveB2(rsp.getB2().toByteArray(), rsp.getGTKEYB2().toByteArray());
            }

            if (!canceled && rsp.hasSUID()) {
                MiLinkConfigStore.get(client.getId()).edit().putString("real_name_suid", rsp.getSUID()).apply();
            }
            // The heartbeat starts only when linkMode is 0.
            if (!canceled && client.linkContext.client.getLinkMode() == 0) {
                client.startHeartbeatEngine();
                client.heartbeat();
            }
            if (!canceled) {
                client.sendEnabled.getAndSet(true);
            }
            return !canceled ? LoginStatus.LOGINED : null;
        }

        /**
         * One first try plus up to three retries, so at most four requests; retries stop early on
         * cancel or disconnect. Example: fail, fail, success returns 1 after three requests. A
         * client that is already disconnected returns 2 without sending anything.
         */
        public static int channelLogin(FastLoginHelper helper) {
            final boolean disconnected = helper.isDisconnected();
            if (!disconnected) {
                boolean success = helper.channelFastLogin();
                int tryCount = 0;
                // 失败后最多重试3次
                while (!success && tryCount < 3 && !helper.canceled && !helper.isDisconnected()) {
                    success = helper.channelFastLogin();
                    tryCount++;
                }
                // Cancel is checked before success, so a success that races with a cancel still
                // reports 3.
                if (helper.canceled) {// 取消
                    return 3;
                }
                if (success) {// 成功
                    return 1;
                }
            }
            return 2;
        }

        /**
         * A canceled attempt always gives null, which fastLoginSync maps to 3. Codes 110 and 119
         * give UNLOGIN, which makes fastLoginSync return 2 so the caller restarts. Code 101 also
         * clears the stored B2 token. fastLoginSync never passes code 0 here.
         */
        public final LoginStatus parseFastLoginError(int mnsCode) {
            switch (mnsCode) {
                case 0:
                    return null;
                case 102:
                    return !canceled ? LoginStatus.KICKED_BY_SERVER : null;
                case 100:
                    return !canceled ? LoginStatus.SERVICE_TOKEN_EXPIRED : null;
                case 213:
                    return !canceled ? LoginStatus.SERVER_INTERNAL_ERROR : null;
                case 101:
                    if (!canceled) {
                        ((RealNameKeyStore) client.linkContext.client.getMiLinkDataHelper().realNameKeyStore()).tokenStore.clearB2();
                    }
                    return !canceled ? LoginStatus.B2_TOKEN_EXPIRED : null;
                case 109:
                    return !canceled ? LoginStatus.BIZ_TIMEOUT : null;
                case 110:
                case 119:
                    return !canceled ? LoginStatus.UNLOGIN : null;
                default: // 其他情况都是失败状态
                    return !canceled ? LoginStatus.UNKNOWN : null;
            }
        }

        /**
         * Reads channelToken under the key store's monitor and stores the call under this helper's
         * monitor so cancellation can reach it. A null packet or null data gives false, and any
         * Throwable is logged and also gives false, so channelLogin treats it as an ordinary
         * failed try that it may retry.
         */
        public final boolean channelFastLogin() {
            boolean result = false;
            try {
                RealLinkClient client;
                if ((null != (client = this.client)) && !canceled) {
                    client.linkContext.client.getMiLinkDataHelper().requestType.getAndSet(2);

                    RealLinkCall call;
                    synchronized (this) {
                        final MiLinkKeyStore keyStore = (MiLinkKeyStore) client.linkContext.channelKeyStore();
                        final String channelToken;
                        synchronized (keyStore) {
                            channelToken = keyStore.channelToken;
                        }
                        final Request request = RequestBuilder.createChannelFastLogin(channelToken, client.getDeviceInfo());
                        call = new RealNameFastLoginCall(client, request, true, client.linkContext.channelKeyStore());
                        channelLoginCall = call;
                    }

                    final PacketData packetData;
                    if (((packetData = PacketParser.parse(call.execute())) != null) && (packetData.getData() != null)) {
                        final int mnsCode = packetData.getMnsCode();
                        final byte[] data = packetData.getData();
                        if (canceled) {
                            return false;
                        }
                        result = parseChannelRsp(client, mnsCode, data);
                    }
                    return result;
                }
                return false;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }

        /**
         * Only code 0 can return true. Codes 129 and 223 update the stored public key set and call
         * refreshPublicKey, then return false so channelLogin may try again if retries remain; any
         * other code fails.
         */
        public final boolean parseChannelRsp(RealLinkClient client, int mnsCode, byte[] data) throws
                InvalidProtocolBufferException {
            switch (mnsCode) {
                case 0: {
                    final SystemPacketProto.MnsCmdChannelRsp rsp = SystemPacketProto.MnsCmdChannelRsp.parseFrom(data);
                    if (!canceled && rsp.hasB2() && null != rsp.getB2() && rsp.hasGTKEYB2() && null != rsp.getGTKEYB2()) {
                        ((MiLinkKeyStore) client.linkContext.channelKeyStore()).session.saveB2(rsp.getB2().toByteArray(), rsp.getGTKEYB2().toByteArray());
                    }

                    // wid is written under the session's monitor, the same lock other readers of
                    // the session can take.
                    if (!canceled && rsp.hasWid()) {
                        final String wid = String.valueOf(rsp.getWid());
                        final ChannelSession session = ((MiLinkKeyStore) client.linkContext.channelKeyStore()).session;
                        synchronized (session) {
                            session.wid = wid;
                        }
                    }
                    if (!canceled) {
                        client.sendEnabled.getAndSet(true);
                    }
                    return !canceled;
                }
                case 129: {
                    // 服务端下发新的公钥列表
                    final SystemPacketProto.MnsCmdChannelNewPubKeyRsp pubKeyRsp = SystemPacketProto.MnsCmdChannelNewPubKeyRsp.parseFrom(data);
                    final List<SystemPacketProto.PublicKeyInfo> pubInfoList = pubKeyRsp.getPubInfoList();
                    final MiLinkKeyStore keyStore = (MiLinkKeyStore) client.linkContext.channelKeyStore();
                    // A null list leaves the stored set untouched, while an empty list removes it.
                    if (pubInfoList != null) {
                        final MiLinkKVStore store = MiLinkConfigStore.get(keyStore.session.clientId);
                        if (pubInfoList.size() == 0) {
                            store.edit().remove("channel_public_key").apply();
                        } else {
                            final PublicKeySet keySet = new PublicKeySet();
                            for (SystemPacketProto.PublicKeyInfo info : pubInfoList) {
                                try {
                                    // Entries without an id or key are skipped, and a failing
                                    // entry is logged without dropping the remaining ones.
                                    if (info.hasKeyId() && info.hasPublicKey()) {
                                        keySet.add(new PublicKey(String.valueOf(info.getKeyId()),
                                                new String(info.getPublicKey().toByteArray(), StandardCharsets.UTF_8)));
                                    }
                                } catch (Exception e) {
                                    MiLinkLog.get(keyStore.session.clientId)
                                            .e(keyStore.getClass().getSimpleName(), "updatePublicKey error:%s", e.toString());
                                }
                            }
                            store.edit().putParcelable("channel_public_key", keySet).apply();
                            keyStore.refreshPublicKey();
                        }
                    }
                    return false;
                }
                case 223: {
                    // 删除当前使用的公钥
                    final MiLinkKeyStore keyStore = (MiLinkKeyStore) client.linkContext.channelKeyStore();
                    // A null key id or key becomes an empty string so the PublicKey can be built
                    // even when the session holds none.
                    String keyId = keyStore.session.keyId;
                    final String publicKey = keyStore.session.publicKey;
                    keyId = keyId == null ? "" : keyId;
                    final PublicKey key = new PublicKey(keyId, publicKey == null ? "" : publicKey);
                    final MiLinkKVStore store = MiLinkConfigStore.get(keyStore.session.clientId);
                    final PublicKeySet keySet = store.getParcelable("channel_public_key", PublicKeySet.CREATOR, null);
                    if (keySet != null) {
                        try {
                            keySet.remove(key);
                        } catch (Exception e) {
                            MiLinkLog.get(keyStore.session.clientId)
                                    .e(keyStore.getClass().getSimpleName(), "deletePublicKey error:%s", e.toString());
                        }
                    }
                    store.edit().putParcelable("channel_public_key", keySet).apply();
                    keyStore.refreshPublicKey();
                    return false;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * One listener per racing candidate. ip, port and recentIp identify the attempt; apnName is
     * refreshed in onConnecting. As an inner class it reads and writes the manager's fields under
     * the manager's monitor.
     */
    public class RealLinkListener extends RealLinkClient.HandshakeListener {
        public final RealLinkClient client;
        public final String ip;
        public final int port;
        public String apnName;
        public final boolean recentIp;

        public RealLinkListener(RealLinkClient client, String ip, int port, String apnName, boolean recentIp) {
            this.client = client;
            this.ip = ip;
            this.port = port;
            this.apnName = apnName;
            this.recentIp = recentIp;
        }

        /**
         * Decides the race under the manager monitor. If a disconnect already happened (state 3),
         * this client is dropped and waiters are woken. If another client has already won (state 2
         * with a current client), this one returns without changing anything. A handshake with no
         * reply or a nonzero code goes to handleConnectFail; otherwise this client becomes
         * current.
         */
        @Override
        public void onHandshakeFinish(String serverIp, PacketData packetData) {
            final RealLinkClient cachedCurrentClient;
            synchronized (RealLinkManager.this) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onHandshakeFinish lock start.");

                if (connectState == 3) {
                    disconnectClient(RealLinkManager.this, client, true);
                    RealLinkManager.this.notifyAll();
                    return;
                }
                if (connectState == 2 && currentClient != null) {
                    return;
                }
                if (packetData == null || packetData.getMnsCode() != 0) {
                    handleConnectFail("onHandshakeFinish no response.");
                    return; // 直接返回
                }
                // Redirect lists are stored before the state becomes 2, so the next race for this
                // APN can use them.
                parseHandshakeData(apnName, packetData);
                connectState = 2;
                final RealLinkClient preClient = currentClient;
                // The earlier current client, if any, is disconnected with its listener cleared.
                if (preClient != null && preClient != client) {
                    disconnectClient(RealLinkManager.this, preClient, true);
                }
                currentClient = client;
                currentClient.setSelected(true);
                cachedCurrentClient = currentClient;
                // Saving this address lets the next connect message try it directly through
                // getRecentProfile.
                racer.saveRecentProfile(apnName, serverIp, port);
                if (!pendingClients.isEmpty()) {
                    for (final RealLinkClient pc : pendingClients) {
                        if (pc != currentClient) {
                            disconnectClient(RealLinkManager.this, pc, true);
                            final CoreConnectionInfo remoteInfo = pc.getCoreConnectionInfo();
                            MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onHandshakeFinish... disconnect ip:" + remoteInfo.getIp() + ",port:" + remoteInfo.getPort());
                        }
                    }
                    pendingClients.clear();
                }

                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "onHandshakeFinish...current client is:" + currentClient);
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onHandshakeFinish lock end.");
            }
            // 当前登录的client才可以 用到fastLogin

            final int flag = fastLoginSync(RealLinkManager.this, cachedCurrentClient);
            // Recording 2 lets the next onConnectStatus notification fire even if the same status
            // was reported earlier.
            if (notifyState.get() != 2) {
                notifyState.getAndSet(2);
            }
            // 1 wakes waiters and reports loginMode as the connect status; 2 restarts the whole
            // connection; 3 (canceled) does nothing further.
            if (flag == 1) {
                synchronized (RealLinkManager.this) {
                    MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onHandshakeFinish login success lock start.");

                    RealLinkManager.this.notifyAll();
                    MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onHandshakeFinish login success lock end.");

                }
                notifyConnectStatus(cachedCurrentClient, loginMode);
            } else if (flag == 2) {
                restart();
            }
            // Any status saved by fastLoginSync is reported after the flag handling and then
            // cleared.
            if (pendingLoginStatus != null) {
                notifyLoginStatus(cachedCurrentClient, pendingLoginStatus);
                synchronized (RealLinkManager.this) {
                    pendingLoginStatus = null;
                }
            }
        }

        /**
         * clientinfo is split on '#' into client IP and ISP, and a value without '#' leaves the
         * ISP empty. Only the first redirect entry's remark supplies backup entries, also split on
         * '#'. Every entry adds its IPv4 address when nonzero and its IPv6 address when non-empty,
         * all with port 0. Both lists are stored under keys suffixed with the APN name, and a
         * parse error is only logged, so the connection continues.
         */
        public final void parseHandshakeData(String apnName, PacketData packetData) {
            try {
                final SystemPacketProto.MnsCmdHandShakeRsp rsp = SystemPacketProto.MnsCmdHandShakeRsp.parseFrom(packetData.getData());
                final String clientInfo = rsp.getClientinfo();
                String ip = "";
                String isp = "";
                if (!TextUtils.isEmpty(clientInfo)) {
                    final String[] splits = clientInfo.split("#");// ip#isp
                    ip = splits[0];
                    if (splits.length > 1) {
                        isp = splits[1];
                    }
                }
                MiLinkApp.setClientIp(ip);
                MiLinkApp.setClientIsp(isp);
                final List<SystemPacketProto.MnsIpInfo> mnsIpInfos = rsp.getRedirectList();
                final ArrayList<ServerProfile> ips = new ArrayList<>();
                final ArrayList<ServerProfile> domains = new ArrayList<>();
                if (null != mnsIpInfos) {
                    for (int i = 0; i < mnsIpInfos.size(); i++) {
                        final SystemPacketProto.MnsIpInfo info = mnsIpInfos.get(i);
                        if (i == 0) {
                            for (String ipOrDomain : info.getRemark().split("#")) {
                                domains.add(new ServerProfile(ipOrDomain, 0));
                            }
                        }
                        if (info.getIp() != 0) {
                            ips.add(new ServerProfile(MiLinkConvertUtils.int2IPv4(info.getIp()), 0));
                        }
                        if (info.hasIpv6() && !TextUtils.isEmpty(info.getIpv6())) {
                            ips.add(new ServerProfile(info.getIpv6(), 0));
                        }
                    }
                }

                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "parseHandshakeData handshake ip list is:" + ips);
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "parseHandshakeData backup ip list is:" + domains);

                MiLinkConfigStore.get(racer.options.getId()).edit()
                        .putParcelable("handshake_ip_set_" + apnName, new ServerProfileSet(ips)).apply();
                MiLinkConfigStore.get(racer.options.getId()).edit()
                        .putParcelable("backup_ip_set_" + apnName, new ServerProfileSet(domains)).apply();
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "parseHandshakeData clientInfo is:" + clientInfo);
            } catch (Exception e) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).e("RealLink", "parseHandshakeData error:" + e);
            }
        }

        @Override
        public void onConnected(String clientId) {
        }

        /**
         * connectState becomes 1 only if the current client reports state 1. apnName is refreshed
         * so the profile saved after the handshake is tied to the network in effect while
         * connecting. The callback fires once each time notifyState leaves 1.
         */
        @Override
        public void onConnecting() {
            synchronized (RealLinkManager.this) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onConnecting lock start.");

                final CoreLinkClient current = currentClient;
                if (current != null && current.getCurrentState() == 1) {
                    connectState = 1;
                }
                apnName = MiLinkDeviceUtils.getCurrentApnName();
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onConnecting lock end.");

            }
            if (connectState == 1) {
                if (notifyState.get() != 1) {
                    ((MiLinkClient.Callback) callback).onConnecting();
                    notifyState.getAndSet(1);
                }
            }
        }

        /**
         * The heartbeat is stopped first. A client's own long-connection flag decides whether this
         * was a short connection, and the manager's setting is used only when there is no client.
         */
        @Override
        public void onDisconnected(boolean active, boolean willReConnect, CoreException coreException) {
            final boolean isShortConnection;
            if (client != null) {
                client.stopHeartbeatEngine();
            }
            if (client != null) {
                isShortConnection = !client.isLongConnection();
            } else {
                isShortConnection = RealLinkManager.this.isShortConnection();
            }

            MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onDisconnected current state:" + connectState);
            final NetState netState = CoreNetStateManager.getInstance().getLatestNetState();
            final boolean willConnect;
            RealLinkClient disConnectedClient = null;
            CoreConnectionInfo recentIpInfo = null;
            synchronized (RealLinkManager.this) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onDisconnected lock start.");

                final RealLinkClient current = currentClient;
                // Three cases: this current client disconnected actively with no reconnect, so
                // state 3; a short connection closed passively with no reconnect, so state 0; a
                // long connection dropped passively with network present while background
                // connecting is not allowed, so state 7.
                if (current != null && current == client && active && !willReConnect && connectState != 3) {
                    connectState = 3;
                } else if (!active && isShortConnection && !willReConnect) {// 短链接，调用disconnect()
                    connectState = 0;
                } else if (!isShortConnection && !active && !willReConnect && netState != NetState.NONE && !canConnectInBackground()) {
                    connectState = 7;
                }

                // Disconnect is reported only for the current client outside states 0 and 1, or
                // for any short connection. Example: a racing candidate that is not current and
                // has a long connection gives false, so nothing is reported.
                willConnect = (current != null && current == client && connectState != 0 && connectState != 1) || isShortConnection;
                // When the core will reconnect by itself, the client is pointed at the recent
                // profile for the current APN; this is applied after the lock is released.
                if (willConnect && willReConnect) {// 重连时使用最近成功的ip
                    final String currentApnName = MiLinkDeviceUtils.getCurrentApnName();
                    final ServerProfile hostAndPort = racer.getRecentProfile(currentApnName);
                    if (hostAndPort != null && client != null) {
                        disConnectedClient = client;
                        recentIpInfo = new CoreConnectionInfo(hostAndPort.getServerIp(), hostAndPort.getServerPort());
                    }
                }
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onDisconnected lock end.");

            }
            if (disConnectedClient != null) {
                disConnectedClient.setReconnectInfo(recentIpInfo);
            }
            if (willConnect) {
                notifyDisconnected(active, willReConnect, netState, coreException);
            }
            MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "onDisconnected..." + "willReConnect:" + willReConnect + ",currentNetState:" + netState + ",isShortConnection:" + isShortConnection);
            // A passive drop of a long connection, with network present, no automatic reconnect,
            // not already connecting and background allowed, tears down what remains and queues
            // one fresh connect message.
            if (!isShortConnection && !active && !willReConnect && netState != NetState.NONE && connectState != 1 && canConnectInBackground()) { // 被动断开，重新开始选举
                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "onDisconnected...do racing");
                if (connectState != 0 && connectState != 3) {
                    disconnectInternal(false, false, false);
                }
                eventHandler.removeMessages(0);
                eventHandler.sendEmptyMessage(0);
            }
        }

        /**
         * The current client in state 5 moves connectState to 4 unless a connect is in progress. A
         * passive final failure with network queues a fresh connect. Any other final failure
         * (active, or with no network) goes to handleConnectFail, and a failure the core will
         * retry needs nothing more here.
         */
        @Override
        public void onConnectFailed(boolean active, boolean willReConnect, CoreException coreException) {
            final NetState netState = CoreNetStateManager.getInstance().getLatestNetState();

            MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "onConnectFailed..." + "active:" + active + " willReConnect:" + willReConnect + ",currentNetState:" + netState + ",current state:" + connectState);

            synchronized (RealLinkManager.this) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onConnectFailed lock start.");

                final CoreLinkClient current = currentClient;
                if (current != null && current.getCurrentState() == 5 && connectState != 1) {
                    connectState = 4;
                }
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "onConnectFailed lock end.");

            }
            if (!active && !willReConnect && netState != NetState.NONE) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "onConnectFailed...do racing,current state:" + connectState);
                eventHandler.removeMessages(0);
                eventHandler.sendEmptyMessage(0);
            } else if (!willReConnect) {
                handleConnectFail("onConnectFailed");
            }
        }

        /**
         * Reacts only for the current client outside states 0 and 3: loginState is reset and the
         * callback fires once per entry into notifyState 6.
         */
        @Override
        public void onDisconnecting(boolean active, boolean willReConnect, CoreException coreException) {
            final RealLinkClient current = currentClient;
            if (current != null && current == client && connectState != 0 && connectState != 3) {
                synchronized (RealLinkManager.this) {
                    loginState = -1;
                }
                if (notifyState.get() != 6) {
                    ((MiLinkClient.Callback) callback).onDisconnecting(active, willReConnect, coreException);
                    notifyState.getAndSet(6);
                }
            }
        }

        /**
         * Only records notifyState 9, which lets the next notification of any earlier kind fire
         * again.
         */
        @Override
        public void onCallReceiveFail(String clientId, CoreException coreException) {
            if (notifyState.get() != 9) {
                notifyState.getAndSet(9);
            }
        }

        /**
         * Acts only while connecting (state 1), so a failure arriving after a winner or a
         * disconnect is ignored. The failed client is removed from pendingClients, then either a
         * full race restarts (the recent address failed) or the next candidate starts.
         * Notifications happen after the lock is released.
         */
        public final void handleConnectFail(String caller) {
            final boolean shouldClosed;
            synchronized (RealLinkManager.this) {
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "handleConnectFail lock start.");

                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...from:" + caller + ",currentState:" + connectState);
                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "handleConnectFail...ip:" + ip + ",port:" + port);

                if (connectState == 1) { // 仅在连接中时处理
                    if (client != null) {
                        client.handshakeListener = null;
                        client.disconnect(true);
                        final CoreConnectionInfo remoteInfo = client.getCoreConnectionInfo();
                        MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "handleConnectFail...disconnect ip:" + remoteInfo.getIp() + ",port:" + remoteInfo.getPort());
                        pendingClients.remove(client);
                    }
                    final String currentApnName = MiLinkDeviceUtils.getCurrentApnName();

                    if (recentIp) {// 最近连接成功的ip
                        racer.racingProfiles.clear();
                        racer.addRacingProfiles(racer.getHandshakeProfiles(currentApnName), racer.getBackupProfiles(currentApnName));
                        racer.fillDefaultProfiles();
                        MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...recent ip failed,start racing!");
                        startRacing(currentApnName);
                    } else {// 其他ip
                        MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...racing next.");
                        racingNext(currentApnName);
                    }

                    // racingNext adds a client whenever the queue still has a usable profile, so
                    // an empty set here means the queue is exhausted. Example: four racers fail
                    // one after another with nothing left queued, and the fourth failure reaches
                    // this branch.
                    if (pendingClients.isEmpty()) {// 所有竞速都失败了
                        final int linkMode = RealLinkManager.this.client.getLinkMode();
                        final NetState netState = CoreNetStateManager.getInstance().getLatestNetState();
                        MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...all racing is failed,linkMode=%d,netState:%s", linkMode, netState);

                        // Outside linkMode 0 the attempt ends with state 5 and onConnectFail. In
                        // linkMode 0 it either waits for network (state 6) or refills the queue
                        // and posts message 2; removing earlier message 2 keeps a single ping
                        // pending.
                        if (linkMode != 0) {
                            connectState = 5;
                            shouldClosed = true;
                        } else {
                            if (netState == NetState.NONE) {
                                connectState = 6;
                                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...will reconnect when has network.");
                            } else {
                                MiLinkLog.get(RealLinkManager.this.client.getId()).i("RealLink", "handleConnectFail...re-racing by LONG_CONNECTION.");
                                racer.racingProfiles.clear();
                                racer.fillDefaultProfiles();
                                racer.addRacingProfiles(racer.getHandshakeProfiles(currentApnName), racer.getBackupProfiles(currentApnName));
                                final Message message = Message.obtain();
                                message.what = 2;
                                message.obj = currentApnName;
                                eventHandler.removeMessages(2);
                                eventHandler.sendMessage(message);
                            }
                            shouldClosed = false;
                        }
                    } else {
                        shouldClosed = false;
                    }
                } else {
                    shouldClosed = false;
                }

                MiLinkLog.get(RealLinkManager.this.client.getId()).d("RealLink", "handleConnectFail lock end.");

            }
            if (shouldClosed) {
                final ConnectTimeoutException exception = new ConnectTimeoutException(-1004,
                        "short connection connect fail,please check host or ip.");
                if (notifyState.get() != 5) {
                    ((MiLinkClient.Callback) callback).onConnectFail(exception);
                    notifyState.getAndSet(5);
                }
            } else if (connectState == 6) {
                notifyDisconnected(false, true, NetState.NONE, new ConnectionClosedByNetException(-1013, "current network state is NONE."));
            }
        }
    }
}
