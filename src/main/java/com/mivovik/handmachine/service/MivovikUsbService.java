/*
 * Runs an Apache MINA TCP server on Config.PORT while the service is started. Incoming bytes are
 * decoded by the UTF-8 MessageProtocalCodecFactory. Each session event that MivovikMsgHandler
 * reports is turned into a broadcast named by one of PCRiciever's action constants. onStartCommand
 * builds and binds the acceptor once, and onDestroy unbinds and disposes it. Only the
 * received-message broadcast carries data, and only it is limited to this app's package.
 */
package com.mivovik.handmachine.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.net.MivovikMsgHandler;
import com.mivovik.handmachine.protocol.MessageProtocalCodecFactory;
import com.mivovik.handmachine.protocol.MsgReciver;
import com.mivovik.handmachine.reciever.PCRiciever;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MivovikUsbService extends Service {

    /**
     * Assigned before bind is tried, so it stays non-null even when bind fails, and later starts
     * do not retry.
     */
    private SocketAcceptor acceptor;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can only be started, never bound.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbind stops accepting on the port; dispose then releases the acceptor's I/O resources.
        acceptor.unbind();
        acceptor.dispose();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One server for the service's life: a repeated start keeps the one that listens.
        if (acceptor == null)
            initServer();

        // Returns the framework's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void initServer() {
        acceptor = new NioSocketAcceptor();
        // The codec filter sits before the handler, so the handler gets decoded message objects
        // rather than raw buffers.
        acceptor.getFilterChain().addLast("ProtocolCodecFilter",
                new ProtocolCodecFilter(new MessageProtocalCodecFactory(Charset.forName("UTF-8"))));
        // MINA raises an idle event after 10 seconds with neither a read nor a write on a session.
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);// 设置闲置项
        acceptor.getSessionConfig().setReceiveBufferSize(1024);// 设置接收缓冲区大小
        acceptor.getSessionConfig().setReadBufferSize(1024);// 设置读取数据缓冲区大小
        acceptor.setHandler(new MivovikMsgHandler(this, new MivovikMsgHandler.onMivovikUsbCallback() {
            @Override
            public void onReciever(Object object) {
                // The handler's objects are taken to be MsgReciver; any other type would throw
                // ClassCastException here.
                MsgReciver msg = (MsgReciver) object;
                Intent intent = new Intent(PCRiciever.PC_ONRECIEVER_ACTION);
                intent.putExtra(PCRiciever.EXTRA_RECIEVER_DATA, msg);
                // Restricts delivery to this app's receivers. The other broadcasts below set no
                // package.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onOpen() {
                Intent intent = new Intent(PCRiciever.PC_ONOPEN_ACTION);
                sendBroadcast(intent);
            }

            @Override
            public void onCreadted() {

                Intent intent = new Intent(PCRiciever.PC_ONCREADTED_ACTION);
                sendBroadcast(intent);
            }

            @Override
            public void onIdle() {
                Intent intent = new Intent(PCRiciever.PC_ONIDLE_ACTION);
                sendBroadcast(intent);
            }

            @Override
            public void onClose() {
                Intent intent = new Intent(PCRiciever.PC_ONCLOSED_ACTION);
                sendBroadcast(intent);
            }

            @Override
            public void onSent(Object object) {
                Intent intent = new Intent(PCRiciever.PC_ONSENT_ACTION);
                sendBroadcast(intent);
            }
        }));
        try {
            // A port-only address binds to the wildcard address, so the server listens on every
            // interface.
            InetSocketAddress address = new InetSocketAddress(Config.PORT);
            // Any bind error is caught with nothing logged, and the service runs without a
            // listener.
            acceptor.bind(address);
        } catch (Exception e) {
        }
    }
}
