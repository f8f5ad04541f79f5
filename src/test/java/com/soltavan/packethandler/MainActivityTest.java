/*
 * Drives MainActivity end to end in Robolectric, with real sockets on loopback as the peers of the
 * app's connections. Before each test, launch creates NetIOService and hands it to Start.launch,
 * which binds it and sets up the activity. The helpers then fill the socket and send forms, click
 * buttons and idle the main looper so that posted UI work has run before anything is read.
 * Start.await keeps idling and polling until results from the network thread appear in the two
 * RecyclerViews or in toasts. Each peer the test opens is recorded in peers and closed in stop,
 * after the service is destroyed.
 */
package com.soltavan.packethandler;

import static android.os.Looper.getMainLooper;
import static com.soltavan.packethandler.Start.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soltavan.packethandler.net.NetIOService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the app, each through its screen as Start launches it, with real peers on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Positions in the socket-type spinner; socketTypeSetsButtonAndRemoteField shows that they
     * label the button Connect, Listen and Bind, and the constants also index its words array.
     */
    private static final int CLIENT = 0, SERVER = 1, UDP = 2;
    /**
     * Positions in the send-format spinner: "0fA0" sent as HEX arrives as the two bytes 0x0F 0xA0,
     * while TEXT sends the characters themselves.
     */
    private static final int TEXT = 0, HEX = 1;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Every socket the test opens as a peer, so that stop can close them all and no port or
     * blocked accept outlives its test.
     */
    private final List<AutoCloseable> peers = new ArrayList<>();
    private ServiceController<NetIOService> service;
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        // Once create returns, the service's network thread is running, as
        // startShowsTheScreenBoundToTheService checks by the thread name NetIOThread.
        service = Robolectric.buildService(NetIOService.class).create();
        controller = Start.launch(service.get());
    }

    @After
    public void stop() throws Exception {
        // The service is destroyed first, so the app closes its side of each connection before the
        // test's peers are closed.
        service.destroy();
        for (AutoCloseable peer : peers) peer.close();
    }

    /**
     * The generic return lets a caller choose the view type, as in this.<Spinner>view(id); a wrong
     * type fails with a ClassCastException where it is used.
     */
    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Registers the peer and returns it, so that opening a socket and recording it for stop happen
     * in one expression.
     */
    private <T extends AutoCloseable> T peer(T peer) {
        peers.add(peer);
        return peer;
    }

    private void click(int id) {
        view(id).performClick();
        // Runs whatever the click posted to the main looper, so assertions see the state that its
        // listeners leave behind.
        shadowOf(getMainLooper()).idle();
    }

    private void select(int spinnerId, int position) {
        this.<Spinner>view(spinnerId).setSelection(position);
        shadowOf(getMainLooper()).idle();
    }

    private void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    /**
     * Fills the socket form, clicks its button and waits for the list to reach the given rows.
     */
    private void open(int type, String local, String remote, int rows) {
        // Clicks only when the toggle is unchecked, because clicking a checked toggle hides the
        // form; this lets open be called several times in one test.
        if (!this.<ToggleButton>view(R.id.activity_main_connections_visible).isChecked()) {
            click(R.id.activity_main_connections_visible);
        }
        select(R.id.activity_main_socket_type, type);
        type(R.id.activity_main_socket_local, local);
        type(R.id.activity_main_socket_remote, remote);
        click(R.id.activity_main_socket_connect);
        // rows is the expected total length of the list, not the number this call adds:
        // viewButtonShowsTheConnection expects 1 and then 2. Failing opens pass 0, so the wait
        // ends as soon as the list is still empty, and the toast is awaited separately.
        await(() -> rowViews(R.id.activity_main_connection_list).size() == rows);
    }

    /**
     * getChildCount counts only the row views the RecyclerView has laid out, which covers the few
     * rows these tests create.
     */
    private List<View> rowViews(int listId) {
        final RecyclerView list = view(listId);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> rows(int listId, int textId) {
        final List<String> texts = new ArrayList<>();
        for (View row : rowViews(listId)) texts.add(text(row, textId));
        return texts;
    }

    private List<String> connections() {
        return rows(R.id.activity_main_connection_list, R.id.item_connections_title);
    }

    private List<String> messageTitles() {
        return rows(R.id.activity_main_data_list, R.id.item_message_data_title);
    }

    private View message(int index) {
        return rowViews(R.id.activity_main_data_list).get(index);
    }

    private void clickRow(int row, int buttonId) {
        rowViews(R.id.activity_main_connection_list).get(row).findViewById(buttonId).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * titleStart is checked only as a prefix because the title goes on after it, for example "Sent
     * Message at " followed by the time. color is a full ARGB int: 0xffff0000 for sent data and
     * 0xff0000ff for received data.
     */
    private void assertMessage(int index, String titleStart, int color, String text, String hex) {
        final TextView title = message(index).findViewById(R.id.item_message_data_title);
        assertTrue(title.getText().toString().startsWith(titleStart));
        assertEquals(color, title.getCurrentTextColor());
        assertEquals(text, text(message(index), R.id.item_message_data_text));
        assertEquals(hex, text(message(index), R.id.item_message_data_hex));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * terminator is a spinner position: position 3 adds "\r\n\r\n", so "hi" goes out as six bytes,
     * while positions 0 and 4 add nothing, so "0fA0" in HEX is two bytes and "ping" is four.
     */
    private void send(String text, int terminator, int format) {
        type(R.id.activity_main_send_text, text);
        select(R.id.activity_main_line_terminator, terminator);
        select(R.id.activity_main_send_format, format);
        click(R.id.activity_main_send_button);
    }

    private byte[] read(InputStream in, int length) throws Exception {
        final byte[] bytes = new byte[length];
        // Loops because a single read may return fewer bytes than requested; the five-second
        // timeout set in client bounds each wait.
        for (int n = 0; n < length; ) n += in.read(bytes, n, length - n);
        return bytes;
    }

    private void awaitToast(String text) {
        // Accepts either an exact toast or a latest toast that begins with text, because some
        // messages carry a suffix, such as the connection after "Failed to connect: TCP[".
        // String.valueOf turns a missing latest toast into "null", so startsWith never runs on
        // null.
        await(() -> ShadowToast.showedToast(text) || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    private int freePort() throws Exception {
        // Binds port 0 so that the system picks a port, then closes the socket and returns that
        // port, now unbound. Tests use it to listen, to bind UDP, or as a port with no listener,
        // where a connect must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Opens a TCP client to a server of the test's, shows it and returns the server's side.
     */
    private Socket client() throws Exception {
        // Bound to loopback with a backlog of 50. open waits until the app lists its one row, so
        // by then the connection is queued and accept returns it.
        final ServerSocket server = peer(new ServerSocket(0, 50, loopback));
        open(CLIENT, "", "127.0.0.1 " + server.getLocalPort(), 1);
        final Socket accepted = peer(server.accept());
        // A read that never receives data fails after five seconds instead of hanging the test.
        accepted.setSoTimeout(5000);
        return accepted;
    }

    @Test
    public void startShowsTheScreenBoundToTheService() {
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("NetIOThread") && t.isAlive()));
        assertEquals(View.VISIBLE, view(R.id.activity_main_info).getVisibility());
        final ToggleButton toggle = view(R.id.activity_main_connections_visible);
        // At launch the toggle's text is not black; once six seconds of looper time have passed,
        // it is.
        assertNotEquals(Color.BLACK, toggle.getCurrentTextColor());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Color.BLACK, toggle.getCurrentTextColor());
    }

    @Test
    public void toggleShowsAndHidesTheFormAndList() {
        click(R.id.activity_main_connections_visible);
        assertEquals(View.VISIBLE, view(R.id.layout_create_socket).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.activity_main_connection_list).getVisibility());
        click(R.id.activity_main_connections_visible);
        assertEquals(View.GONE, view(R.id.layout_create_socket).getVisibility());
        assertEquals(View.GONE, view(R.id.activity_main_connection_list).getVisibility());
    }

    @Test
    public void socketTypeSetsButtonAndRemoteField() {
        final String[] words = {"Connect", "Listen", "Bind"};
        // Ends on CLIENT, the only type for which the remote field is enabled.
        for (int type : new int[]{SERVER, UDP, CLIENT}) {
            select(R.id.activity_main_socket_type, type);
            assertEquals(words[type], this.<Button>view(R.id.activity_main_socket_connect).getText().toString());
            assertEquals(type == CLIENT, view(R.id.activity_main_socket_remote).isEnabled());
        }
    }

    @Test
    public void tcpClientIsListedAndViewed() throws Exception {
        client();
        final String row = connections().get(0);
        assertTrue(row, row.matches("TCP\\[/.+ <-> /127\\.0\\.0\\.1:\\d+\\]"));
        assertEquals("Viewing " + row, this.<TextView>view(R.id.activity_main_active_connection).getText().toString());
        assertEquals(View.GONE, view(R.id.activity_main_info).getVisibility());
    }

    @Test
    public void tcpServerAcceptsPeers() throws Exception {
        final int port = freePort();
        // A SERVER listens on the given local port and is listed as "TCP Acceptor[...:port]". Each
        // accepted peer adds its own TCP row and an "Accepted at" message to the acceptor.
        open(SERVER, String.valueOf(port), "", 1);
        assertTrue(connections().get(0).matches("TCP Acceptor\\[.+:" + port + "\\]"));
        final Socket peer = peer(new Socket(loopback, port));
        await(() -> connections().size() == 2);
        assertTrue(connections().get(1).startsWith("TCP[/127.0.0.1:" + port + " <-> "));
        await(() -> messageTitles().size() == 1);
        assertTrue(messageTitles().get(0).startsWith("Accepted at "));
        // For an accept, the hex field holds the peer's socket address rather than bytes.
        assertEquals(peer.getLocalSocketAddress().toString(), text(message(0), R.id.item_message_data_hex));
    }

    @Test
    public void udpIsBoundAndShowsTheSendAddress() {
        // With an empty local field UDP still binds, and its row shows the port it got.
        open(UDP, "", "", 1);
        assertTrue(connections().get(0).matches("UDP\\[.+:\\d+\\]"));
        assertEquals(View.VISIBLE, view(R.id.activity_main_send_address).getVisibility());
    }

    @Test
    public void viewButtonShowsTheConnection() throws Exception {
        open(UDP, "", "", 1);
        // The list grows to two rows. Row 1, the acceptor, has no send target, so viewing it hides
        // the send address and the send button and shows no messages.
        open(SERVER, "", "", 2);
        clickRow(1, R.id.item_connections_view);
        assertEquals("Viewing " + connections().get(1), this.<TextView>view(R.id.activity_main_active_connection).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.activity_main_send_address).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.activity_main_send_button).getVisibility());
        assertTrue(messageTitles().isEmpty());
    }

    @Test
    public void tcpSendWritesTextAndHex() throws Exception {
        final InputStream in = client().getInputStream();
        send("hi", 3, TEXT);
        // "hi" plus the terminator at position 3 becomes 68 69 0D 0A 0D 0A, which is the hex shown
        // in the message.
        assertEquals("hi\r\n\r\n", new String(read(in, 6)));
        send("0fA0", 0, HEX);
        assertArrayEquals(new byte[]{0x0F, (byte) 0xA0}, read(in, 2));
        await(() -> messageTitles().size() == 2);
        // Item 0 is the earlier send; hex in the list is uppercase even though "0fA0" was typed in
        // lowercase.
        assertMessage(0, "Sent Message at ", 0xffff0000, "hi\r\n\r\n", "68690D0A0D0A");
        assertEquals("0FA0", text(message(1), R.id.item_message_data_hex));
    }

    @Test
    public void udpSendReachesTheAddress() throws Exception {
        final DatagramSocket peer = peer(new DatagramSocket(0, loopback));
        peer.setSoTimeout(5000);
        open(UDP, "", "", 1);
        // The send address uses the same "host port" form, separated by a space, as the remote
        // field.
        type(R.id.activity_main_send_address, "127.0.0.1 " + peer.getLocalPort());
        send("ping", 4, TEXT);
        final DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        peer.receive(packet);
        assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
        await(() -> messageTitles().size() == 1);
        assertTrue(messageTitles().get(0).matches("Sent Message at .+ to /127\\.0\\.0\\.1:" + peer.getLocalPort()));
    }

    @Test
    public void receivedTcpAndUdpDataIsShown() throws Exception {
        client().getOutputStream().write("hello".getBytes());
        await(() -> messageTitles().size() == 1);
        assertMessage(0, "Received Message at ", 0xff0000ff, "hello", "68656C6C6F");

        final int port = freePort();
        // The UDP socket becomes row 1. Viewing it switches the message list to its own messages,
        // so the count is back to 1 for the datagram.
        open(UDP, String.valueOf(port), "", 2);
        clickRow(1, R.id.item_connections_view);
        final DatagramSocket peer = peer(new DatagramSocket(0, loopback));
        peer.send(new DatagramPacket("u".getBytes(), 1, loopback, port));
        await(() -> messageTitles().size() == 1);
        // For UDP, the title of a received message ends with the sender's address, and the hex of
        // "u" is 75.
        assertTrue(messageTitles().get(0).endsWith(" from /127.0.0.1:" + peer.getLocalPort()));
        assertEquals("75", text(message(0), R.id.item_message_data_hex));
    }

    @Test
    public void clickingAMessageHidesOrCollapsesIt() throws Exception {
        // 44 characters, so that collapsing has more than the first 40 to cut.
        final String data = "0123456789012345678901234567890123456789tail";
        client().getOutputStream().write(data.getBytes());
        await(() -> messageTitles().size() == 1);
        final View item = message(0);
        // Clicking the title hides both text and hex and adds a hint to the title; clicking it
        // again shows them.
        item.findViewById(R.id.item_message_data_title).performClick();
        assertTrue(text(item, R.id.item_message_data_title).endsWith(" (hidden. click to show)"));
        assertEquals(View.GONE, item.findViewById(R.id.item_message_data_text).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.item_message_data_hex).getVisibility());
        item.findViewById(R.id.item_message_data_title).performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_message_data_text).getVisibility());

        // Clicking the text or hex collapses it to its first 40 characters plus a hint line;
        // clicking the text again restores all 44 characters.
        item.findViewById(R.id.item_message_data_text).performClick();
        assertEquals(data.substring(0, 40) + "\nclick here show text message...", text(item, R.id.item_message_data_text));
        item.findViewById(R.id.item_message_data_hex).performClick();
        assertTrue(text(item, R.id.item_message_data_hex).endsWith("\nclick here show hexadecimal message..."));
        item.findViewById(R.id.item_message_data_text).performClick();
        assertEquals(data, text(item, R.id.item_message_data_text));
    }

    @Test
    public void clearEmptiesTheSendText() {
        type(R.id.activity_main_send_text, "abc");
        click(R.id.activity_main_send_clear);
        assertEquals("", this.<EditText>view(R.id.activity_main_send_text).getText().toString());
    }

    @Test
    public void closeButtonOrPeerCloseRemovesTheRow() throws Exception {
        // Covers the three ways a row goes away: the close button, an orderly close by the peer,
        // and a reset by the peer.
        final Socket first = client();
        clickRow(0, R.id.item_connections_close);
        await(() -> connections().isEmpty());
        // -1 shows that the app closed its side after the close click.
        assertEquals(-1, first.getInputStream().read());

        client().close();
        await(() -> connections().isEmpty());

        final Socket reset = client();
        // Linger on with a zero timeout makes close reset the connection instead of ending it in
        // order.
        reset.setSoLinger(true, 0);
        reset.close();
        await(() -> connections().isEmpty());
    }

    @Test
    public void foregroundNotificationCountsConnections() throws Exception {
        client();
        // While one connection is open, the service runs in the foreground with its count in the
        // notification; closing that connection stops the foreground state.
        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Packet Handler", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Total Connections 1", notification.extras.getString(Notification.EXTRA_TEXT));
        clickRow(0, R.id.item_connections_close);
        await(() -> shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void recreationKeepsConnectionsAndToggle() throws Exception {
        click(R.id.activity_main_connections_visible);
        client();
        final String row = connections().get(0);
        // Recreation rebuilds the activity; the connection lives in the service, so the same row
        // returns once the new list is filled, and the toggle state is restored with it.
        controller.recreate();
        await(() -> connections().size() == 1);
        assertEquals(row, connections().get(0));
        assertTrue(this.<ToggleButton>view(R.id.activity_main_connections_visible).isChecked());
        assertEquals(View.VISIBLE, view(R.id.layout_create_socket).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.activity_main_connection_list).getVisibility());
    }

    @Test
    public void destroyingTheServiceClosesConnections() throws Exception {
        final Socket peer = client();
        service.destroy();
        // Destroying the service closes the app's sockets, so the peer reads end of stream and the
        // network thread ends.
        assertEquals(-1, peer.getInputStream().read());
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("NetIOThread")));
    }

    @Test
    public void socketFormMistakesAreToasted() throws Exception {
        // "localhost" has no port. The next three attempts use a port that is already taken, a
        // port with no listener, and a non-numeric local port; each one adds no row and shows its
        // own toast.
        open(CLIENT, "", "localhost", 0);
        awaitToast("use format (hostname port)");
        final ServerSocket taken = peer(new ServerSocket(0));
        open(SERVER, String.valueOf(taken.getLocalPort()), "", 0);
        awaitToast("Failed to bind to local port");
        open(CLIENT, "", "127.0.0.1 " + freePort(), 0);
        awaitToast("Failed to connect: TCP[");
        open(CLIENT, "port", "", 0);
        awaitToast("Invalid Port Number");
    }

    @Test
    public void sendMistakesAreToasted() throws Exception {
        // Sending before any connection is viewed only shows a hint.
        click(R.id.activity_main_send_button);
        awaitToast("view a connection first\nhint: click \"SHOW CONNECTIONS\"");
        final Socket peer = client();
        send("abc", 0, HEX);
        // Odd-length hex is rejected before anything is sent, with the same message hexToBytes
        // throws.
        awaitToast("hexadecimal length is odd 3");
        clickRow(0, R.id.item_connections_close);
        // Waiting for end of stream makes sure the app has closed the connection before the next
        // send.
        assertEquals(-1, peer.getInputStream().read());
        send("x", 0, TEXT);
        awaitToast("connection is already closed");

        open(UDP, "", "", 1);
        // An address without a port is rejected for UDP sends.
        type(R.id.activity_main_send_address, "127.0.0.1");
        send("x", 0, TEXT);
        awaitToast("use format (hostname port) to send");
    }
}
