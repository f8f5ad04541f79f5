/*
 * Provides a single-screen tool for opening TCP client, TCP server and UDP sockets through a
 * background NetIOService, sending text or hex to them, and viewing the traffic each one records.
 * onCreate starts and binds the service. Once bound, the service's NetworkHandler is fetched,
 * every existing connection is pointed at the shared NetListener, and its connection list is
 * copied into netIOAttachmentList, which backs the connection grid. Socket creation and sends are
 * handed to the handler's thread pool or network thread, while the NetListener callbacks post list
 * and data refreshes back to the UI thread. activeAttachment names the connection whose messages
 * DataListAdapter shows and that the send button targets; viewConnection sets it on the UI thread.
 */
package com.soltavan.packethandler;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soltavan.packethandler.net.NetIOService;
import com.soltavan.packethandler.net.NetworkHandler;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();
    private TextView infoText;
    private TextView activeConnection;

    private ToggleButton showConnectionsButton;
    private LinearLayout socketLayout;
    private EditText sendText;
    private EditText sendAddress;
    private RecyclerView dataList;
    private DataListAdapter dataListAdapter;

    private Spinner socketTypeSpinner;
    private EditText socketLocalAddressText;
    private EditText socketRemoteAddressText;

    private RecyclerView listConnections;
    private ConnectionListAdapter adapterConnections;

    /**
     * One listener instance is given to every connection the activity creates or adopts, so all
     * their callbacks arrive in NetListener below.
     */
    private final NetworkHandler.NetIOListener netListener = new NetListener();
    private Intent netIOServiceIntent;
    private NetIOService netIOService;
    /**
     * Set true when the binding callback arrives, and false on disconnect or destroy.
     */
    private volatile boolean boundToNetIOService = false;
    /**
     * Written from the network thread in onServiceConnected and from the UI thread in the
     * NetListener callbacks, hence the synchronized wrapper; ConnectionListAdapter renders this
     * same list object.
     */
    private List<NetworkHandler.NetIOAttachment> netIOAttachmentList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays null until onServiceConnected assigns it; socket creation and sends all go through it.
     */
    private NetworkHandler networkHandler;

    /**
     * Receives the binding made in onCreate; the cast assumes the service hands back its
     * LocalBinder, which a service in the same process can return directly.
     */
    private final ServiceConnection netIOConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final NetIOService.LocalBinder binder = (NetIOService.LocalBinder) service;
            netIOService = binder.getService();
            boundToNetIOService = true;

            networkHandler = netIOService.getNetworkHandler();
            // Connections opened before this binding, such as ones from an earlier instance of
            // this activity, are re-pointed at this activity's listener so their events reach the
            // current UI.
            networkHandler.setNetListenerToAllExisting(netListener);

            // The handler's list is read on its network thread, and the adapter is then attached
            // on the UI thread, because RecyclerView may only be changed there.
            networkHandler.runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    final List<NetworkHandler.NetIOAttachment> netIOAttachmentListOriginal = networkHandler.getListOfConnections();
                    netIOAttachmentList.addAll(netIOAttachmentListOriginal);

                    adapterConnections = new ConnectionListAdapter(netIOAttachmentList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listConnections.setAdapter(adapterConnections);
                        }
                    });
                }
            });

            Log.d(TAG, "onServiceConnected(,)");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            // Only the flag is cleared; netIOService and networkHandler keep their last
            // references.
            boundToNetIOService = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        infoText = (TextView) findViewById(R.id.activity_main_info);
        activeConnection = (TextView) findViewById(R.id.activity_main_active_connection);

        showConnectionsButton = (ToggleButton) findViewById(R.id.activity_main_connections_visible);
        socketLayout = (LinearLayout) findViewById(R.id.layout_create_socket);
        sendText = (EditText) findViewById(R.id.activity_main_send_text);
        sendAddress = (EditText) findViewById(R.id.activity_main_send_address);
        dataList = (RecyclerView) findViewById(R.id.activity_main_data_list);
        final LinearLayoutManager dataLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        dataList.setLayoutManager(dataLayoutManager);
        dataList.setAdapter(dataListAdapter = new DataListAdapter());

        socketTypeSpinner = (Spinner) findViewById(R.id.activity_main_socket_type);
        socketLocalAddressText = (EditText) findViewById(R.id.activity_main_socket_local);
        socketRemoteAddressText = (EditText) findViewById(R.id.activity_main_socket_remote);

        listConnections = (RecyclerView) findViewById(R.id.activity_main_connection_list);
        final Configuration configuration = getResources().getConfiguration();
        // One grid column per 350dp of screen width, and at least one: 800dp gives 800 / 350 = 2
        // columns, while 320dp gives 0, which is raised to 1.
        int widthOfGrid = configuration.screenWidthDp / 350;
        if (widthOfGrid <= 0) {
            widthOfGrid = 1;
        }
        final GridLayoutManager connectionLayoutManager = new GridLayoutManager(this, widthOfGrid, GridLayoutManager.VERTICAL, false);
        listConnections.setLayoutManager(connectionLayoutManager);

        netIOServiceIntent = new Intent(this, NetIOService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy.
        // Binding with flags 0 (no BIND_AUTO_CREATE) relies on this start to bring the service up.
        startService(netIOServiceIntent);
        bindService(netIOServiceIntent, netIOConnection, 0);

        // Must follow the findViewById calls above, since the listeners read those fields.
        addListeners();
        flashConnectionButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the toggle's checked state to the visibility of the socket form and the
        // connection grid.
        handleShowConnectionsButtonState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the attachment id and the toggle state survive recreation; the connections
        // themselves live in the service.
        final NetworkHandler.NetIOAttachment active = activeAttachment;
        if (active != null) {
            outState.putInt("ActiveAttachment", active.id);
        }
        outState.putBoolean("ShowConnections", showConnectionsButton.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // -1 is used when no id was saved. Only attachments already copied into
        // netIOAttachmentList can match; with no match, nothing is selected.
        final int activeAttachmentId = savedInstanceState.getInt("ActiveAttachment", -1);
        for (int i = 0; i < netIOAttachmentList.size(); i++) {
            final NetworkHandler.NetIOAttachment attachment = netIOAttachmentList.get(i);
            if (null != attachment && attachment.id == activeAttachmentId) {
                viewConnection(attachment);
                break;
            }
        }
        showConnectionsButton.setChecked(savedInstanceState.getBoolean("ShowConnections"));
        handleShowConnectionsButtonState();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before unbinding. unbindService alone does not stop the service, because it was
        // also started with startService, so its connections outlive this activity.
        boundToNetIOService = false;
        unbindService(netIOConnection);
        super.onDestroy();
    }

    /**
     * Lets network and pool threads show a toast by posting its creation to the UI thread.
     */
    private void toastOnUI(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addListeners() {
        final Button sendSocketBtn = (Button) findViewById(R.id.activity_main_socket_connect);
        // Positions follow the spinner's entries: 0 client, 1 server, 2 UDP. Only a client uses
        // the remote address field, and the action button's label follows the choice.
        socketTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // Client
                        socketLocalAddressText.setEnabled(true);
                        socketRemoteAddressText.setEnabled(true);
                        sendSocketBtn.setText(getString(R.string.connect));
                        break;

                    case 1: // Server
                        socketLocalAddressText.setEnabled(true);
                        socketRemoteAddressText.setEnabled(false);
                        sendSocketBtn.setText(getString(R.string.listen));
                        break;

                    case 2: // UDP
                        socketLocalAddressText.setEnabled(true);
                        socketRemoteAddressText.setEnabled(false);
                        sendSocketBtn.setText(getString(R.string.bind));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sendSocketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // local address, if no local address used wildcard on any random open port
                    // local (port | hostname port)
                    SocketAddress localAddress = null;
                    try {
                        final String[] local = socketLocalAddressText.getText().toString().split("\\s+");
                        // The empty check comes before the one-token case because splitting ""
                        // gives one empty token, whose parseInt would throw NumberFormatException.
                        // An empty field becomes port 0, so the system picks a free port on the
                        // wildcard address.
                        if (socketLocalAddressText.getText().toString().length() == 0) {
                            localAddress = new InetSocketAddress(0);
                        } else if (local.length == 1) {
                            localAddress = new InetSocketAddress(Integer.parseInt(local[0]));
                        } else if (local.length == 2) {
                            localAddress = new InetSocketAddress(local[0], Integer.parseInt(local[1]));
                        }
                    } catch (NumberFormatException ex) {
                        // Parsing happens on the UI thread, so a bad port is reported here and
                        // nothing is scheduled.
                        Toast.makeText(MainActivity.this, "Invalid Port Number", Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception ex) {
                        Log.d(TAG, "onClick() local address error: " + ex);
                        Toast.makeText(MainActivity.this, "Error " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final SocketAddress finalLocalAddress = localAddress;
                    // Socket creation runs on the handler's thread pool, off the UI thread;
                    // failures from it are caught inside the task and toasted through toastOnUI.
                    networkHandler.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The spinner position and the remote text are read when the task
                                // runs, not when the button was pressed.
                                switch (socketTypeSpinner.getSelectedItemPosition()) {
                                    case 0: {
                                        SocketAddress remoteAddress = null;
                                        try {
                                            // Expects "host port": "localhost 8080" resolves
                                            // localhost to its numeric address and pairs it with
                                            // port 8080. Any other token count toasts the format
                                            // hint.
                                            String[] remote = socketRemoteAddressText.getText().toString().split("\\s+");
                                            if (remote.length == 2) {
                                                remoteAddress = new InetSocketAddress(InetAddress.getByName(remote[0]).getHostAddress(), Integer.parseInt(remote[1]));
                                            } else {
                                                toastOnUI("use format (hostname port)");
                                            }
                                        } catch (NumberFormatException nfEx) {
                                            toastOnUI("Invalid Port Number");
                                        } catch (Exception ex) {
                                            toastOnUI("remote socket address error (" + ex.getLocalizedMessage() + ")");
                                        }
                                        // remoteAddress is still null here when parsing above
                                        // failed, and it is passed on as is.
                                        networkHandler.createSocket(finalLocalAddress, remoteAddress, netListener);
                                        break;
                                    }

                                    case 1: {
                                        networkHandler.createServerSocket(finalLocalAddress, netListener);
                                        break;
                                    }

                                    case 2: {
                                        networkHandler.createDatagramSocket(finalLocalAddress, netListener);
                                        break;
                                    }
                                }
                            } catch (BindException bEx) {
                                // BindException comes from binding the local address, for example
                                // a port already in use.
                                toastOnUI("Failed to bind to local port");
                            } catch (Exception ex) {
                                Log.d(TAG, "error creating socket: " + ex);
                                toastOnUI("Error " + ex.getLocalizedMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    // Catches failures raised on the UI thread while scheduling the task.
                    Log.d(TAG, "onClick() error" + ":e = [" + e + "]");
                    Toast.makeText(MainActivity.this, "Error " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        sendButton = (Button) findViewById(R.id.activity_main_send_button);
        final Spinner lineTerminatorSpinner = (Spinner) findViewById(R.id.activity_main_line_terminator);
        // Indexed by the terminator spinner's position, so the spinner's entries must follow this
        // order: position 2 appends "\r\n", and the last entry appends nothing.
        final String[] lineTerminators = new String[]{"\n", "\r", "\r\n", "\r\n\r\n", ""};
        final Spinner sendFormatSpinner = (Spinner) findViewById(R.id.activity_main_send_format);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured once, so the checks and the scheduled send all use the same connection
                // even if another one is viewed meanwhile.
                final NetworkHandler.NetIOAttachment attachment = activeAttachment;
                if (attachment == null) {
                    toastOnUI("view a connection first\nhint: click \"SHOW CONNECTIONS\"");
                } else if (attachment.channel != null && !attachment.channel.isOpen()) {
                    toastOnUI("connection is already closed");
                } else {
                    final SelectableChannel channel = attachment.channel;
                    final String lineTerminator = lineTerminators[lineTerminatorSpinner.getSelectedItemPosition()];
                    if (channel instanceof DatagramChannel) {
                        try {
                            // Only the token count is checked here. Resolving the host and parsing
                            // the port happen on the network thread, where errors are toasted with
                            // the exception message.
                            final String[] sendAddr = sendAddress.getText().toString().split("\\s+");
                            if (sendAddr.length != 2) {
                                toastOnUI("use format (hostname port) to send");
                            } else {
                                networkHandler.runOnNetworkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final SocketAddress sendSAddr = new InetSocketAddress(InetAddress.getByName(sendAddr[0]).getHostAddress(), Integer.parseInt(sendAddr[1]));
                                            // Format 0 sends the text plus the terminator, encoded
                                            // with the platform default charset; format 1 converts
                                            // the text with NetworkHandler.hexToBytes and adds no
                                            // terminator.
                                            switch (sendFormatSpinner.getSelectedItemPosition()) {
                                                case 0:
                                                    attachment.send(sendSAddr, ByteBuffer.wrap((sendText.getText().toString() + lineTerminator).getBytes()));
                                                    break;
                                                case 1:
                                                    attachment.send(sendSAddr, ByteBuffer.wrap(NetworkHandler.hexToBytes(sendText.getText().toString())));
                                                    break;
                                            }
                                            // Refreshes the data list after the send, but only if
                                            // this connection is still the one being viewed.
                                            updateDataUiIfNeeded(attachment);
                                        } catch (Exception ex) {
                                            toastOnUI(ex.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (NumberFormatException nfEx) {
                            toastOnUI("Failed to parse Port");
                        } catch (Exception ex) {
                            toastOnUI(ex.getLocalizedMessage());
                        }
                    } else if (channel instanceof SocketChannel) {
                        // Stream sends use attachment.write with no destination address; the same
                        // two formats apply.
                        networkHandler.runOnNetworkThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    switch (sendFormatSpinner.getSelectedItemPosition()) {
                                        case 0:
                                            attachment.write(ByteBuffer.wrap((sendText.getText().toString() + lineTerminator).getBytes()));
                                            break;
                                        case 1:
                                            attachment.write(ByteBuffer.wrap(NetworkHandler.hexToBytes(sendText.getText().toString())));
                                            break;
                                    }
                                    updateDataUiIfNeeded(attachment);
                                } catch (Exception ex) {
                                    toastOnUI(ex.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        });

        final Button clearMessageButton = (Button) findViewById(R.id.activity_main_send_clear);
        clearMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText.setText("");
            }
        });

        showConnectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShowConnectionsButtonState();
            }
        });
    }

    /**
     * The socket form and the connection grid are both shown while the toggle is checked, and both
     * are set to GONE otherwise.
     */
    private void handleShowConnectionsButtonState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketLayout.setVisibility(showConnectionsButton.isChecked() ? View.VISIBLE : View.GONE);
                listConnections.setVisibility(!showConnectionsButton.isChecked() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Animates the toggle's text color. The Handler is created inside the UI-thread runnable, so
     * it uses the main looper, and each message re-posts itself 100 ms later with what reduced by
     * one.
     */
    private void flashConnectionButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The shade index is what modulo 8: 50 gives index 2, 49 gives 1, 48 gives
                        // 0, then 47 gives 7, so each pass steps from lighter to darker shades.
                        showConnectionsButton.setTextColor(flashColors[msg.what % flashColors.length]);
                        // Stops at what == 0, the only value reached that is both non-positive and
                        // a multiple of 8. Starting from 50, that is 51 messages over roughly five
                        // seconds, ending on black.
                        if (msg.what <= 0 && msg.what % flashColors.length == 0) {
                            showConnectionsButton.setTextColor(Color.BLACK);
                        } else {
                            msg.getTarget().sendEmptyMessageDelayed(msg.what - 1, 100);
                        }
                        return true;
                    }
                });
                handler.sendEmptyMessage(50);
            }
        });
    }

    /**
     * Called from network threads and pool tasks. It compares by reference against the viewed
     * connection and, on a match, redraws the whole list on the UI thread and scrolls to the last
     * message.
     */
    private void updateDataUiIfNeeded(final NetworkHandler.NetIOAttachment attachment) {
        if (activeAttachment == attachment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataListAdapter.notifyDataSetChanged();
                    dataList.scrollToPosition(dataListAdapter.getItemCount() - 1);
                }
            });
        }
    }

    /**
     * Eight opaque shades stepping from black toward white, indexed by flashConnectionButton's
     * countdown.
     */
    private final int[] flashColors = new int[]{0xff000000, 0xff222222, 0xff444444, 0xff666666, 0xff888888, 0xffaaaaaa, 0xffcccccc, 0xffeeeeee};

    /**
     * Assigned only inside viewConnection's UI-thread runnable, and read from other threads by the
     * send path and updateDataUiIfNeeded.
     */
    private NetworkHandler.NetIOAttachment activeAttachment = null;

    /**
     * Switches the data view to the given connection. Passing null only shows the info text; the
     * message list and labels keep their last content.
     */
    void viewConnection(final NetworkHandler.NetIOAttachment attachment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activeAttachment = attachment;
                infoText.setVisibility(activeAttachment != null ? View.GONE : View.VISIBLE);
                if (activeAttachment != null) {
                    // The adapter is given the list returned by getMessageList, so later refreshes
                    // show whatever that list then holds.
                    dataListAdapter.setList(attachment.getMessageList());
                    activeConnection.setText(getString(R.string.viewing) + " " + attachment.toString());

                    // The destination field is shown only for UDP, and the send button is hidden
                    // for a TCP server; INVISIBLE keeps their space in the layout.
                    sendAddress.setVisibility(activeAttachment.type == NetworkHandler.Type.UDP ? View.VISIBLE : View.INVISIBLE);
                    sendButton.setVisibility(activeAttachment.type != NetworkHandler.Type.TCP_SERVER ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Row for one NetworkMessage. The hide flags it toggles are stored on the message itself, so
     * they persist when the row is rebound or recycled.
     */
    class MessageItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Bit flags for updateVisibleItems; UI_MSG is both bits together.
         */
        static final int UI_TEXT = 0b01;
        static final int UI_HEX = 0b10;
        static final int UI_MSG = 0b11;
        final TextView title;
        final TextView text;
        final TextView hex;
        NetworkHandler.NetworkMessage message;

        public MessageItem(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_message_data_title);
            text = (TextView) itemView.findViewById(R.id.item_message_data_text);
            hex = (TextView) itemView.findViewById(R.id.item_message_data_hex);

            title.setOnClickListener(this);
            text.setOnClickListener(this);
            hex.setOnClickListener(this);

            title.setOnLongClickListener(this);
            text.setOnLongClickListener(this);
            hex.setOnLongClickListener(this);
        }

        /**
         * Refreshes the parts named by the bits in what. Any non-zero value overlaps UI_MSG, so
         * the title and visibility are refreshed on every call: UI_HEX (2) updates the title and
         * hex, and UI_MSG (3) updates the title, text and hex.
         */
        protected void updateVisibleItems(int what) {
            if ((what & UI_MSG) != 0) {
                title.setText(message.title + (message.msgHidden ? " (hidden. click to show)" : ""));
                // msgHidden hides the text and hex views together.
                text.setVisibility(message.msgHidden ? View.GONE : View.VISIBLE);
                hex.setVisibility(!message.msgHidden ? View.VISIBLE : View.GONE);
            }
            if ((what & UI_TEXT) != 0) {
                // A hidden text shows at most its first 40 characters plus a hint: a 100-character
                // string shows 40 characters, and a 12-character one shows all 12.
                text.setText(message.textHidden ? (message.dataString.substring(0, message.dataString.length() < 40 ? message.dataString.length() : 40) + "\nclick here show text message...") : message.dataString);
            }
            if ((what & UI_HEX) != 0) {
                hex.setText(message.hexHidden ? (message.hexString.substring(0, message.hexString.length() < 40 ? message.hexString.length() : 40) + "\nclick here show hexadecimal message...") : message.hexString);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_message_data_title: {
                    // Each tap toggles one flag on the message and redraws only the matching part.
                    message.msgHidden = !message.msgHidden;
                    updateVisibleItems(UI_MSG);
                    break;
                }
                case R.id.item_message_data_hex:
                    message.hexHidden = !message.hexHidden;
                    updateVisibleItems(UI_HEX);
                    break;
                case R.id.item_message_data_text: {
                    message.textHidden = !message.textHidden;
                    updateVisibleItems(UI_TEXT);
                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses on the three views are consumed without any action, so no other
            // long-press handling runs for them.
            switch (v.getId()) {
                case R.id.item_message_data_title:
                case R.id.item_message_data_hex:
                case R.id.item_message_data_text:
                    return true;
                default: {
                    return false;
                }
            }
        }
    }

    private Button sendButton;

    class DataListAdapter extends RecyclerView.Adapter<MessageItem> {

        /**
         * Volatile so a list set on one thread is seen by the others; the methods that touch it
         * also share the adapter's lock.
         */
        private volatile List<NetworkHandler.NetworkMessage> messageList;

        /**
         * Called from viewConnection on the UI thread. After swapping lists it jumps to the newest
         * entry, skipping the scroll when the list is empty.
         */
        public synchronized void setList(List<NetworkHandler.NetworkMessage> messageList) {
            this.messageList = messageList;
            notifyDataSetChanged();
            if (getItemCount() > 0) {
                dataList.scrollToPosition(getItemCount() - 1);
            }
        }

        @Override
        public MessageItem onCreateViewHolder(ViewGroup parent, int viewType){
            final View v = getLayoutInflater().inflate(R.layout.item_message_data, parent, false);
            return new MessageItem(v);
        }

        @Override
        public synchronized void onBindViewHolder(final MessageItem holder, final int position) {
            // position indexes the message list directly.
            final NetworkHandler.NetworkMessage m = messageList.get(position);
            holder.message = m;
            // A null entry is logged, and the row's views keep whatever they showed before.
            if (m == null) {
                Log.d(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "] NULL MESSAGE");
            } else {
                holder.title.setText(m.title);
                // Messages with directionSend true are drawn red; the rest are drawn blue.
                holder.title.setTextColor(m.directionSend ? Color.RED : Color.BLUE);
                holder.hex.setText(m.hexString);
                holder.text.setText(m.dataString);
                // Runs after the raw texts are set, so the hide flags can replace them with
                // truncated text and a hint.
                holder.updateVisibleItems(MessageItem.UI_MSG);
            }
        }

        @Override
        public synchronized int getItemCount() {
            return messageList != null ? messageList.size() : 0;
        }
    }

    /**
     * Row for one connection, with view and close buttons; a tap on the title matches neither case
     * and does nothing.
     */
    class ConnectionItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final Button closeBtn;
        final Button viewConnectionBtn;
        NetworkHandler.NetIOAttachment attachment;

        public ConnectionItem(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_connections_title);
            closeBtn = (Button) itemView.findViewById(R.id.item_connections_close);
            viewConnectionBtn = (Button) itemView.findViewById(R.id.item_connections_view);

            title.setOnClickListener(this);
            closeBtn.setOnClickListener(this);
            viewConnectionBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_connections_close:
                    // Closing does not remove the row here; onChannelClosed removes it from
                    // netIOAttachmentList when that callback arrives.
                    attachment.close();
                    break;
                case R.id.item_connections_view: {
                    viewConnection(attachment);
                    break;
                }
            }
        }
    }

    class ConnectionListAdapter extends RecyclerView.Adapter<ConnectionItem> {
        /**
         * The same synchronized list as netIOAttachmentList, so NetListener's add and remove
         * calls, each followed by notifyDataSetChanged, keep the grid current.
         */
        final List<NetworkHandler.NetIOAttachment> attachmentList;

        ConnectionListAdapter(List<NetworkHandler.NetIOAttachment> attachmentList) {
            this.attachmentList = attachmentList;
        }

        @Override
        public ConnectionItem onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(R.layout.item_connections, parent, false);
            return new ConnectionItem(v);
        }

        @Override
        public void onBindViewHolder(final ConnectionItem holder, final int position) {
            holder.attachment = attachmentList.get(position);
            holder.title.setText(holder.attachment.toString());
        }

        @Override
        public int getItemCount() {
            return attachmentList.size();
        }
    }

    class NetListener implements NetworkHandler.NetIOListener {
        /**
         * Shadows the activity's TAG, so these logs carry the listener's class name.
         */
        private final String TAG = NetListener.class.getName();

        @Override
        public NetworkHandler.NetIOListener onTcpAccepted(final NetworkHandler.NetIOAttachment server, final SocketAddress remote) {
            Log.d(TAG, "onTcpAccepted(" + remote + ")");
            updateDataUiIfNeeded(server);
            return netListener;
        }

        @Override
        public void onTcpFailedToConnect(final NetworkHandler.NetIOAttachment attachment) {
            Log.d(TAG, "onTcpFailedToConnect()");
            toastOnUI("Failed to connect: " + attachment.toString());
        }

        @Override
        public void onChannelOpened(final NetworkHandler.NetIOAttachment attachment) {
            Log.d(TAG, "onChannelOpened()");
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // Until the adapter is made, the copy of the service's list
                                  // that it is made with holds this connection.
                                  if (adapterConnections == null) return;
                                  netIOAttachmentList.add(attachment);
                                  adapterConnections.notifyDataSetChanged();
                                  // The first connection added to an empty list is viewed
                                  // automatically.
                                  if (netIOAttachmentList.size() == 1) {
                                      viewConnection(attachment);
                                  }
                              }
                          }

            );

        }

        @Override
        public void onChannelClosed(final NetworkHandler.NetIOAttachment attachment, boolean gracefully) {
            Log.d(TAG, "onChannelClosed()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the attachment from the list only. If it was being viewed, it stays
                    // selected. Before the adapter is made, the copy it is made with lacks it.
                    if (adapterConnections == null) return;
                    netIOAttachmentList.remove(attachment);
                    adapterConnections.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onTcpData(final NetworkHandler.NetIOAttachment attachment, final ByteBuffer data) {
            // The buffer is not read here; the view is redrawn from the attachment's message list.
            updateDataUiIfNeeded(attachment);
        }

        @Override
        public void onUdpData(final NetworkHandler.NetIOAttachment attachment, SocketAddress socketAddress, final ByteBuffer data) {
            // Same as TCP data; the sender's address is not used.
            updateDataUiIfNeeded(attachment);
        }
    }
}
