/*
 * Gets the trip id from the intent extra, falling back to PrefHelper, then starts the history
 * request and the socket connection together. Both sources feed add, which maps sender "provider"
 * to "sent" and every other sender to "received", appends to the shared messages list and
 * refreshes ChatAdapter. The history reply clears the list before refilling it, so any socket
 * message shown before the reply arrives is removed from view. Own messages are added to the list
 * right after they are emitted. onDestroy disconnects the socket and drops all its handlers.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.ChatMessage;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.ChatAdapter;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Chat with the rider of one trip: the history comes from the server (task 30), new messages go
 * both ways over a socket joined to the trip's request id.
 */
public class Chat extends AppCompatActivity implements AsyncTaskCompleteListener {

    /**
     * This sender value is written on outgoing messages and is also what add uses to label a
     * message as "sent".
     */
    private static final String PROVIDER = "provider";
    /**
     * Shared with ChatAdapter, so every change must be followed by notifyDataSetChanged on the
     * main thread.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter chatAdapter;
    private Socket socket;
    private String requestId;
    EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        requestId = getIntent().getStringExtra("request_id");
        // The extra takes precedence, and the stored request id is used only when the intent
        // carries none.
        if (requestId == null) requestId = PrefHelper.getInstance().getrequest_id();
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("user_name"));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        chatAdapter = new ChatAdapter(this, R.layout.activity_chat_adapter, messages);
        ((ListView) findViewById(R.id.chat_list)).setAdapter(chatAdapter);
        message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(v -> send());
        chatHistory();
        connect();
    }

    public void chatHistory() {
        HashMap<String, String> map = new HashMap<>();
        map.put(util.Param.URL, util.API.CHAT_HISTORY);
        map.put(util.Param.ID, PrefHelper.getInstance().getId());
        map.put(util.Param.TOKEN, PrefHelper.getInstance().getToken());
        map.put(util.Param.REQUEST_ID, requestId);
        new HttpRequester(this, util.POST, map, util.API_CODE.CHAT_HISTORY_CODE, this);
    }

    private void connect() {
        try {
            // Straight to a websocket: no long-polling start to upgrade from.
            IO.Options options = new IO.Options();
            options.transports = new String[]{WebSocket.NAME};
            socket = IO.socket(util.SOCKET_URL, options);
            // The trip id is emitted on every connect event, so a reconnect joins the trip again.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("join", requestId));
            // Socket callbacks run off the main thread, and runOnUiThread is needed because add
            // touches the list and the adapter. String.valueOf turns the payload back into JSON
            // text for parsing.
            socket.on("message", args -> runOnUiThread(() -> received(String.valueOf(args[0]))));
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void received(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Drops messages for other trips. A payload with no request_id gives an empty string
            // from optString and is ignored.
            if (requestId.equals(object.optString("request_id"))) add(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void add(JSONObject object) {
        messages.add(new ChatMessage(PROVIDER.equals(object.optString("sender")) ? "sent" : "received",
                object.optString("message")));
        chatAdapter.notifyDataSetChanged();
    }

    private void send() {
        String text = message.getText().toString().trim();
        // Blank input, or a socket that failed to be created, sends nothing and leaves the typed
        // text in place.
        if (text.isEmpty() || socket == null) return;
        try {
            JSONObject object = new JSONObject();
            object.put("request_id", requestId);
            object.put("message", text);
            object.put("sender", PROVIDER);
            socket.emit("message", object);
            add(object);
            // The field is cleared only after the emit and the local add have both succeeded.
            message.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Replies with any other code are ignored.
        if (serviceCode != util.API_CODE.CHAT_HISTORY_CODE) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optString(util.SUCCESS).equals(util.TRUE)) {
                JSONArray data = jsonObject.getJSONArray("data");
                // Clearing first makes the server history replace whatever is on screen instead of
                // being appended after it.
                messages.clear();
                for (int i = 0; i < data.length(); i++) {
                    add(data.getJSONObject(i));
                }
            } else {
                util.errorHandling(getApplicationContext(), jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socket != null) {
            // Disconnect comes first, then off removes every handler, so no message callback
            // reaches the destroyed activity.
            socket.disconnect();
            socket.off();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for Calligraphy so its font settings apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
