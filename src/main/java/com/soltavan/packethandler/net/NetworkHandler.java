/*
 * Runs one NIO selector loop that carries TCP client, TCP server and UDP channels, and turns
 * readiness events into NetIOListener callbacks. Any thread may create channels, but registration
 * and other selector work are queued through runOnNetworkThread and run by run() between select
 * calls, with wakeup breaking a pending select. doSelect reads into one shared buffer, records
 * each received or sent payload as a NetworkMessage on the channel's NetIOAttachment, and then
 * calls its listener. attachmentList tracks open channels, and every add or remove updates the
 * service's foreground notification. shutdown closes every registered channel and the selector,
 * which ends the loop.
 */
package com.soltavan.packethandler.net;

import android.util.Log;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkHandler implements Runnable {
    protected static final String hexArrayString = "0123456789ABCDEF";
    protected static final char[] hexArray = hexArrayString.toCharArray();
    private static final String TAG = NetworkHandler.class.getName();
    /**
     * Shared by all handlers; each NetIOAttachment built takes the next value as its id.
     */
    private static int NEXT_ATTACHMENT_ID = 0;
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Tasks waiting for the network thread, guarded by their own monitor.
     */
    private final List<Runnable> networkThreadRunnables = new ArrayList<>();
    /**
     * Synchronized wrapper: single calls are locked, but iterating it requires holding its lock,
     * as setNetListenerToAllExisting does.
     */
    private final List<NetIOAttachment> attachmentList = Collections.synchronizedList(new LinkedList<>());
    private final NetIOService netIOService;
    private Selector selector;

    public NetworkHandler(final NetIOService netIOService) {
        this.netIOService = netIOService;
        try {
            // If this fails, the selector stays null and run() opens one before looping.
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String bytesToHex(final byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension: byte 0xAF is -81, and v becomes 175, so v >>> 4 = 10
            // gives 'A' and v & 0x0F = 15 gives 'F'.
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) throws java.lang.RuntimeException {

        if (hex.length() % 2 == 1)
            throw new java.lang.RuntimeException("hexadecimal length is odd " + hex.length());

        // Upper-casing lets lowercase input pass the check below and match hexArrayString.
        hex = hex.toUpperCase();

        for (char x : hex.toCharArray())
            if ((x < '0' || x > '9') && (x < 'A' || x > 'F'))
                throw new java.lang.RuntimeException("unknown hexadecimal value " + x);

        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            char a = hex.charAt(i * 2);
            char b = hex.charAt(i * 2 + 1);
            // For "1F": indexOf('1') = 1 shifted left 4 gives 16, OR 15 gives 31; "FF" gives 255,
            // which the compound assignment narrows to byte -1.
            bytes[i] |= hexArrayString.indexOf(a) << 4;
            bytes[i] |= hexArrayString.indexOf(b);
        }

        return bytes;
    }

    public List<NetIOAttachment> getListOfConnections() {
        // Returns the live list, not a copy, so callers see channels open and close.
        return attachmentList;
    }

    void shutdown() throws IOException {
        // Catching each key's failure on its own keeps one bad channel from stopping the rest from
        // closing.
        for (SelectionKey k : selector.keys()) {
            try {
                final NetIOAttachment attachment = (NetIOAttachment) k.attachment();
                attachment.close();
                // The close that attachment.close() queues would never run once the loop has ended.
                k.channel().close();
            } catch (Exception e) {
            }
        }
        // A closed selector makes the run loop's isOpen check fail, so the network thread ends.
        selector.close();
    }

    public void setNetListenerToAllExisting(final NetIOListener netListener) {
        // Queued so the swap never happens while doSelect is dispatching a callback to the old
        // listener.
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                synchronized (attachmentList) {
                    for (NetIOAttachment x : attachmentList)
                        x.setNetIOListener(netListener);
                }
            }
        });
    }

    public void runOnNetworkThread(final Runnable runnable) {
        synchronized (networkThreadRunnables) {
            networkThreadRunnables.add(runnable);
            // Wakeup makes a blocked select() return so the loop drains the queue now, not at the
            // next I/O event; called on the network thread itself, it makes the next select return
            // at once.
            if (selector != null && selector.isOpen())
                selector.wakeup();
        }
    }

    private void registerOnNetworkThread(final SelectableChannel channel, final int selectionKey, final NetIOAttachment attachment) {
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Done on the network thread because register blocks while another thread is
                    // inside select() on the same selector; a channel closed before this runs is
                    // logged and never registered.
                    channel.register(selector, selectionKey, attachment);
                } catch (ClosedChannelException ex) {
                    Log.d(TAG, "registerOnNetworkThread()\t" + ex.getMessage());
                }
            }
        });
    }

    private void doSelect() throws IOException {
        // Blocks until a key is ready or wakeup is called.
        selector.select();
        final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
        // One 16 KiB buffer per pass, reused by every key; each read clears it first, so listeners
        // must copy what they need during the callback.
        final ByteBuffer bb = ByteBuffer.allocate(16384);
        while (keys.hasNext()) {
            final SelectionKey key = keys.next();
            try {
                if (!key.isValid()) continue;
                final SelectableChannel channel = key.channel();
                final NetIOAttachment attachment = (NetIOAttachment) key.attachment();
                if (key.isReadable()) {
                    bb.clear();
                    if (channel instanceof DatagramChannel) {
                        final DatagramChannel dChannel = (DatagramChannel) channel;
                        // Non-blocking receive returns null when no datagram is waiting.
                        final SocketAddress sAddress = dChannel.receive(bb);
                        if (sAddress == null) {
                            Log.d(TAG, "doSelect() DatagramChannel sAddress==null");
                        } else {
                            // Flip sets position 0 and limit to the byte count so only received
                            // bytes are readable.
                            bb.flip();
                            onUdpData(attachment, sAddress, bb);
                        }
                    }
                    if (channel instanceof SocketChannel) {
                        final SocketChannel sChannel = (SocketChannel) channel;
                        // A read of -1 means the peer closed its side: listeners are told first,
                        // then the channel is closed, which cancels its key. A reset ends it the
                        // same way, but not gracefully.
                        int read;
                        boolean gracefully = true;
                        try {
                            read = sChannel.read(bb);
                        } catch (IOException ex) {
                            read = -1;
                            gracefully = false;
                        }
                        if (read == -1) {
                            onChannelClosed(attachment, gracefully);
                            sChannel.close();
                        } else {
                            bb.flip();
                            onTcpData(attachment, bb);
                        }
                    }
                } else if (key.isAcceptable()) {
                    final ServerSocketChannel ssChannel = (ServerSocketChannel) channel;
                    final SocketChannel sChannel = ssChannel.accept();
                    // Must be non-blocking before it can be registered with the selector.
                    sChannel.configureBlocking(false);
                    final NetIOListener listener = onTcpAccepted(attachment, sChannel.socket().getRemoteSocketAddress());
                    // A null listener rejects the peer, which only sees the connection close.
                    if (listener == null) {
                        sChannel.close();
                    } else {
                        final NetIOAttachment acceptedAttachment = new NetIOAttachment(sChannel, listener);
                        // The registration task runs at the top of the next loop pass, so OP_READ
                        // is active only after doSelect returns.
                        registerOnNetworkThread(sChannel, SelectionKey.OP_READ, acceptedAttachment);
                        onChannelOpened(acceptedAttachment);
                    }
                } else if (key.isConnectable()) {
                    final SocketChannel sChannel = (SocketChannel) channel;
                    try {
                        // Completes the non-blocking connect started in createSocket and throws if
                        // it failed.
                        sChannel.finishConnect();
                        // The remote and bound addresses are known only now, so the label is
                        // rebuilt.
                        attachment.updateToString();
                        // Moves the key from OP_CONNECT to OP_READ; TCP clients join
                        // attachmentList here and not at creation.
                        sChannel.keyFor(selector).interestOps(SelectionKey.OP_READ);
                        onChannelOpened(attachment);
                    } catch (Exception ex) {
                        Log.d(TAG, "doSelect-isConnectable()\t" + ex.getMessage());
                        onTcpFailedToConnect(attachment);
                        // close also reports onChannelClosed with gracefully set to true after the
                        // failure callback.
                        attachment.close();
                    }
                } // TODO: handle isWritable
            }catch (Exception e){
                Log.d(TAG, "Unhandled Exception doSelect()\t" + e.getMessage());
            } finally {
                // The selector never removes handled keys from the selected set; without this a
                // key would be reported again on the next pass.
                keys.remove();
            }
        }
        if (!selector.selectedKeys().isEmpty())
            Log.d(TAG, "Selector not empty " + selector.selectedKeys().size());
    }

    @Override
    public void run() {
        try {
            if (selector == null || !selector.isOpen())
                selector = Selector.open();
            while (selector.isOpen()) {
                // Tasks run in queue order while the lock is held, so other threads calling
                // runOnNetworkThread wait until the queue is drained.
                synchronized (networkThreadRunnables) {
                    if (!networkThreadRunnables.isEmpty()) {
                        final Iterator<Runnable> runnableIterator = networkThreadRunnables.iterator();
                        while (runnableIterator.hasNext()) {
                            runnableIterator.next().run();
                            runnableIterator.remove();
                        }
                    }
                }
                try {
                    doSelect();
                } catch (Exception e) {
                    Log.d(TAG, "run-doSelect()\t" + e.getMessage());
                }
            }
        } catch (IOException ex) {
            Log.d(TAG, "run()\t" + ex.getMessage());
        }
    }

    public NetIOAttachment createDatagramSocket(final SocketAddress local, final NetIOListener listener) throws IOException {
        final DatagramChannel dc = DatagramChannel.open();
        dc.configureBlocking(false);
        // Broadcast lets the socket send to broadcast addresses; reuse is set before bind, which
        // it needs to take effect.
        dc.socket().setBroadcast(true);
        dc.socket().setReuseAddress(true);
        // Binding here on the caller's thread means bind errors reach the caller as IOException.
        dc.socket().bind(local);
        final NetIOAttachment attachment = new NetIOAttachment(dc, listener);
        registerOnNetworkThread(dc, SelectionKey.OP_READ, attachment);
        // Unlike TCP clients, a UDP channel counts as open at once and can send before its
        // registration runs.
        onChannelOpened(attachment);
        return attachment;
    }

    public NetIOAttachment createSocket(final SocketAddress remote, final NetIOListener listener) throws IOException {
        // A null local address makes bind pick an ephemeral local address and port.
        return createSocket(null, remote, listener);
    }

    public NetIOAttachment createSocket(final SocketAddress local, final SocketAddress remote, final NetIOListener listener) throws IOException {
        final SocketChannel sc = SocketChannel.open();
        sc.configureBlocking(false);
        sc.socket().bind(local);
        // Non-blocking connect returns at once; success or failure is handled under isConnectable
        // in doSelect.
        sc.connect(remote);
        final NetIOAttachment attachment = new NetIOAttachment(sc, listener);
        registerOnNetworkThread(sc, SelectionKey.OP_CONNECT, attachment);
        return attachment;
    }

    public NetIOAttachment createServerSocket(final SocketAddress local, final NetIOListener listener) throws IOException {
        final ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        ssc.socket().setReuseAddress(true);
        // A backlog of 50 pending connections.
        ssc.socket().bind(local, 50);
        final NetIOAttachment attachment = new NetIOAttachment(ssc, listener);
        registerOnNetworkThread(ssc, SelectionKey.OP_ACCEPT, attachment);
        onChannelOpened(attachment);
        return attachment;
    }

    /*
    onTcpAccepted can return null to indicate don't accept
     */
    private NetIOListener onTcpAccepted(NetIOAttachment server, SocketAddress remote) {
        // The server's own log gets an entry for each accept, with the peer address stored in
        // hexString.
        final NetworkMessage msg = new NetworkMessage();
        msg.title = "Accepted at " + new Date();
        msg.dataString = "";
        msg.hexString = remote.toString();
        msg.directionSend = false;
        server.messageList.add(msg);
        return server.netListener.onTcpAccepted(server, remote);
    }

    private void onTcpFailedToConnect(NetIOAttachment attachment) {
        attachment.netListener.onTcpFailedToConnect(attachment);
    }

    private void onChannelOpened(NetIOAttachment attachment) {
        attachmentList.add(attachment);
        // Called after the add so the notification shows the new count; this runs on the caller's
        // thread for UDP and server channels.
        netIOService.setServiceForeground(true);
        attachment.netListener.onChannelOpened(attachment);
    }

    private void onChannelClosed(NetIOAttachment attachment, boolean gracefully) {
        attachmentList.remove(attachment);
        // Leaves foreground once no channel is open, otherwise refreshes the count.
        if (attachmentList.isEmpty()) netIOService.setServiceForeground(false);
        else netIOService.setServiceForeground(true);
        attachment.netListener.onChannelClosed(attachment, gracefully);
    }

    private void onTcpData(NetIOAttachment attachment, ByteBuffer data) {
        final NetworkMessage msg = new NetworkMessage();
        // The bytes are copied out because the shared buffer is overwritten by the next read; data
        // itself goes to the listener with position and limit unchanged.
        msg.data = new byte[data.remaining()];
        System.arraycopy(data.array(), data.position(), msg.data, 0, msg.data.length);
        // Decoded with the platform default charset, so non-text bytes may show as replacement
        // characters; hexString keeps the exact bytes.
        msg.dataString = new String(msg.data);
        msg.hexString = bytesToHex(msg.data);
        msg.directionSend = false;
        msg.remote = null;
        msg.title = String.format("Received Message at %s", new Date());
        attachment.messageList.add(msg);
        attachment.netListener.onTcpData(attachment, data);
    }

    private void onUdpData(NetIOAttachment attachment, SocketAddress socketAddress, ByteBuffer data) {
        final NetworkMessage msg = new NetworkMessage();
        msg.data = new byte[data.remaining()];
        System.arraycopy(data.array(), data.position(), msg.data, 0, msg.data.length);
        msg.dataString = new String(msg.data);
        msg.hexString = bytesToHex(msg.data);
        msg.directionSend = false;
        msg.remote = socketAddress;
        msg.title = String.format("Received Message at %s from %s", new Date(), socketAddress);
        attachment.messageList.add(msg);
        attachment.netListener.onUdpData(attachment, socketAddress, data);
    }

    public enum Type {
        TCP_SERVER,
        TCP,
        UDP
    }

    public class NetworkMessage {
        public String hexString;
        public String dataString;
        public byte[] data;
        public SocketAddress remote;
        public String title;
        public boolean directionSend;
        /**
         * Display flags; nothing in this handler reads or sets them.
         */
        public boolean textHidden = false, hexHidden = false, msgHidden = false;

        @Override
        public String toString() {
            // A list showing messages as text shows their hex form.
            return hexString;
        }
    }

    public class NetIOAttachment {

        public final SelectableChannel channel;
        public final Type type;
        /**
         * Ids rise across all attachments of all handlers, in creation order.
         */
        public final int id = NEXT_ATTACHMENT_ID++;
        private Object attachment;
        private String toStringData = "unknown";
        /**
         * Records inbound and outbound payloads; the capacity is only a starting size and the list
         * grows past it.
         */
        private List<NetworkMessage> messageList = new ArrayList<>(1024);
        NetIOListener netListener;

        NetIOAttachment(SelectableChannel channel, NetIOListener netIOListener) {
            this.channel = channel;
            this.netListener = netIOListener;
            if (channel instanceof SocketChannel) type = Type.TCP;
            else if (channel instanceof ServerSocketChannel) type = Type.TCP_SERVER;
            else if (channel instanceof DatagramChannel) type = Type.UDP;
            else type = null;

            updateToString();

        }

        /**
         * A TCP channel that has not connected yet reports a null remote address, which is why
         * doSelect calls this again after finishConnect.
         */
        private void updateToString() {
            switch (type) {
                case TCP: {
                    final SocketChannel sc = (SocketChannel) channel;
                    toStringData = String.format("TCP[%s <-> %s]", sc.socket().getLocalSocketAddress(), sc.socket().getRemoteSocketAddress());
                    break;
                }
                case TCP_SERVER: {
                    final ServerSocketChannel ssc = (ServerSocketChannel) channel;
                    toStringData = String.format("TCP Acceptor[%s]", ssc.socket().getLocalSocketAddress());
                    break;
                }
                case UDP: {
                    final DatagramChannel dc = (DatagramChannel) channel;
                    toStringData = String.format("UDP[%s]", dc.socket().getLocalSocketAddress());
                    break;
                }
            }
        }

        public void setNetIOListener(NetIOListener listener) throws NullPointerException {
            if (listener == null)
                throw new NullPointerException("setNetIOListener() can not pass null value");
            this.netListener = listener;
        }

        public Object getAttachment() {
            return attachment;
        }

        public void setAttachment(Object attachment) {
            this.attachment = attachment;
        }

        /**
         * TCP only: the cast throws for other channel types. The buffer must be array-backed
         * because array() is read directly.
         */
        public int write(ByteBuffer buffer) throws IOException {
            final NetworkMessage msg = new NetworkMessage();
            msg.data = new byte[buffer.remaining()];
            System.arraycopy(buffer.array(), buffer.position(), msg.data, 0, msg.data.length);
            msg.dataString = new String(msg.data);
            msg.hexString = bytesToHex(msg.data);
            msg.directionSend = true;
            msg.remote = null;
            msg.title = String.format("Sent Message at %s", new Date());
            messageList.add(msg);
            // Non-blocking, so the count returned may be less than the bytes remaining; the
            // buffer's position advances by that count.
            return ((SocketChannel) channel).write(buffer);
        }

        public int send(SocketAddress address, ByteBuffer buffer) throws IOException {
            final NetworkMessage msg = new NetworkMessage();
            msg.data = new byte[buffer.remaining()];
            System.arraycopy(buffer.array(), buffer.position(), msg.data, 0, msg.data.length);
            msg.dataString = new String(msg.data);
            msg.hexString = bytesToHex(msg.data);
            msg.directionSend = true;
            msg.remote = address;
            msg.title = String.format("Sent Message at %s to %s", new Date(), address);
            messageList.add(msg);
            // UDP only; in non-blocking mode send returns either the whole datagram's size or 0.
            return ((DatagramChannel) channel).send(buffer, address);
        }

        @Override
        public String toString() {
            return toStringData;
        }

        public void close() {
            // Listeners and attachmentList are updated at once on the caller's thread, while the
            // channel close waits for the network thread, where closing cancels the key.
            onChannelClosed(this, true);
            runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The live list is returned, so entries added later on the network thread show up in it.
         */
        public List<NetworkMessage> getMessageList() {
            return messageList;
        }

    }

    public interface NetIOListener {
        /**
         * Returning null rejects the connection; the listener returned handles the accepted
         * channel.
         */
        public NetIOListener onTcpAccepted(NetIOAttachment attachment, SocketAddress remote);

        public void onTcpFailedToConnect(NetIOAttachment attachment);

        public void onChannelOpened(NetIOAttachment attachment);

        public void onChannelClosed(NetIOAttachment attachment, boolean gracefully);

        /**
         * The buffer is the handler's shared read buffer and holds these bytes only until the
         * callback returns.
         */
        public void onTcpData(NetIOAttachment attachment, ByteBuffer data);

        public void onUdpData(NetIOAttachment attachment, SocketAddress socketAddress, ByteBuffer data);
    }
}
