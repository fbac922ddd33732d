/*
 * Runs an XMPP session for the current user through Smack's connection callbacks and hands the
 * user's chat-room commands to subclasses. When the connection reports connected, the class
 * registers an account named after the user id, then logs in. When login succeeds, it joins a
 * multi-user room named after the same id and configures it. It then starts keep-alive pings. Each
 * room message is parsed as JSON into an XmppMessage and passed, by its type, to one of four
 * abstract handlers. The connection and domain captured in connected() are shared by every later
 * step, so that callback must run first.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.network.model.ideo.XmppMessage;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;

import com.google.gson.Gson;

import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;

import org.jxmpp.jid.impl.JidCreate;

import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Subclasses supply the four message handlers and register an instance as the connection's
 * listener.
 */
public abstract class XmppManager implements ConnectionListener {
    static final String TAG = XmppManager.class.getSimpleName();

    /**
     * Null until connected() stores the connection; account creation, room setup and pinging all
     * read it.
     */
    private XMPPTCPConnection xmpp;
    /**
     * The service domain, taken from the connection in connected(); getROOM_JID builds the room
     * address from it.
     */
    private String domain;
    /**
     * Set true when a USER_CONNECT_REQ arrives; nothing in this class clears it.
     */
    private boolean user_connected;

    private String getUSER_ID() {
        return Utils.Companion.getUSER_ID();
    }

    // The password is a random value stored beside the user id, made on first use, so it
    // cannot be derived from the id.
    private String getPASSWORD() {
        // A null read means no password is stored yet, so a new UUID is written back and later
        // logins reuse it. Storage is read again on every call.
        String password = IdeoApp.Companion.readFromAws("key_ideo_chatroom_password");
        if (password == null) {
            password = UUID.randomUUID().toString();
            Utils.Companion.writeToAWS("key_ideo_chatroom_password", password, null, true);
        }
        return password;
    }

    /**
     * The room id is the user id, so each user gets a separate room.
     */
    private String getROOM_ID() {
        return getUSER_ID();
    }

    private String getROOM_JID() {
        return getROOM_ID() + "@conference." + domain;
    }

    /**
     * Assigned in joinChatroom before the room is joined; the accessors below expose the same
     * field.
     */
    public MultiUserChat muc;

    public final MultiUserChat getMuc() {
        return muc;
    }

    public final void setMuc(MultiUserChat muc) {
        this.muc = muc;
    }


    private boolean checkRoomExist(MultiUserChatManager mucManager) {

        return false;
    }

    /**
     * Creation fails once the account exists, for example on every run after the first. The
     * failure is logged and swallowed, so the login in connected() still goes ahead.
     */
    private void createAccount() {
        try {
            AccountManager accountManager = AccountManager.getInstance(xmpp);
            accountManager.sensitiveOperationOverInsecureConnection(true);
            accountManager.createAccount(Localpart.from(this.getUSER_ID()), this.getPASSWORD());
        } catch (Exception e) {
            Timber.e("create accout fail. " + e);
            e.printStackTrace();
        }
    }

    private void joinChatroom() {
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(xmpp);
            boolean isRoomCreated = this.checkRoomExist(mucManager);
            // The room must be obtained and joined before it can be configured; joining a room
            // that does not exist creates it.
            muc = mucManager.getMultiUserChat(JidCreate.entityBareFrom(getROOM_JID()));

            internalJoinCharRoom();

            //debug: del muc/chat room, used for chat room error debug.
            if (isRoomCreated && DebugSwitchs.Companion.destoryChatRoomFirst()) {
                Timber.d("#start del room.");
                muc.destroy("Deleting room", null);

                Timber.d("#after del room. will start creat room.");
                internalJoinCharRoom();
            }

            // Messages with no body, or an empty one, are dropped before parsing.
            muc.addMessageListener(message -> {
                if (message.getBody() == null || message.getBody().isEmpty()) {
                    Timber.e("#FIXME, muc message receive ,but message.body is null.");
                    return;
                }

                onXmppMessage(message);
            });

            // Under XEP-0045, a room created by joining stays locked until its owner submits a
            // configuration. Each non-hidden field takes its server default, and persistence is
            // then turned off, so the server may remove the room once it empties.
            Form form = muc.getConfigurationForm();
            // create new instant room.
            Form submitForm = form.createAnswerForm();
            for (FormField field : form.getFields()) {
                if (field.getType() != FormField.Type.hidden && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_persistentroom", false);
            muc.sendConfigurationForm(submitForm);

            // Log participants joining, leaving or being kicked.
            muc.addParticipantStatusListener(new ParticipantStatusListener() {
                @Override
                public void joined(EntityFullJid participant) {
                    Timber.tag(TAG);
                    Timber.e(participant + " joined");
                }

                @Override
                public void kicked(EntityFullJid participant, Jid actor, String reason) {
                    Timber.tag(TAG);
                    Timber.e(participant + " kicked");
                }

                @Override
                public void left(EntityFullJid participant) {
                    Timber.tag(TAG);
                    Timber.e(participant + " left");
                }

                @Override
                public void banned(EntityFullJid participant, Jid actor, String reason) {

                }

                @Override
                public void membershipGranted(EntityFullJid participant) {

                }

                @Override
                public void membershipRevoked(EntityFullJid participant) {

                }

                @Override
                public void moderatorGranted(EntityFullJid participant) {

                }

                @Override
                public void moderatorRevoked(EntityFullJid participant) {

                }

                @Override
                public void ownershipGranted(EntityFullJid participant) {

                }

                @Override
                public void ownershipRevoked(EntityFullJid participant) {

                }

                @Override
                public void adminGranted(EntityFullJid participant) {

                }

                @Override
                public void adminRevoked(EntityFullJid participant) {

                }

                @Override
                public void voiceGranted(EntityFullJid participant) {

                }

                @Override
                public void voiceRevoked(EntityFullJid participant) {

                }

                @Override
                public void nicknameChanged(EntityFullJid participant, Resourcepart newNickname) {

                }
            });

            // Pinging starts only if every earlier step succeeded, because any exception jumps to
            // the catch below.
            this.pingServer();
        } catch (Exception e) {
            Timber.e("joinChatroom .. fail. " + e);
            e.printStackTrace();
        }
    }

    // Joins the room without history, using the room JID as nickname.
    private void internalJoinCharRoom() throws Exception {
        // The nickname is the room JID string. Requesting no history keeps earlier messages from
        // being replayed to the handlers as new commands.
        MucEnterConfiguration enterConfiguration = muc.getEnterConfigurationBuilder(Resourcepart.from(this.getROOM_JID()))
                .requestNoHistory()
                .build();
        muc.join(enterConfiguration);
    }

    public abstract void onUserConnectReq(String payload);

    public abstract void onChatacterSwithInd(String payload);

    public abstract void onUserTalkStartInd(String payload);

    public abstract void onUserTalkInd(String payload);

    /**
     * The message type is compared with each enum constant's string form. An unknown type is
     * ignored, and a matching type with a null payload calls no handler. Errors in parsing or in a
     * handler are caught and logged. For example, a body whose type equals USER_TALK_IND's string
     * and whose payload is non-null reaches onUserTalkInd with that payload.
     */
    private void onXmppMessage(Message message) {
        Jid from = message.getFrom();

        String body = message.getBody();
        Timber.tag(TAG);
        Timber.e("Receive message from Chatroom：" + body + " (from " + from + ")");
        try {
            XmppMessage cmd = new Gson().fromJson(body, XmppMessage.class);
            Timber.tag(TAG);
            Timber.e("message type: " + cmd.getType() + ", body:" + cmd.getPayload());

            String type = cmd.getType();
            if (Objects.equals(type, XmppMessage.MessageType.USER_CONNECT_REQ.toString())) {
                Timber.tag(TAG);
                Timber.e("USER_CONNECT_REQ");
                // The flag is set before the payload check, so a request with no payload still
                // counts as a connection.
                this.user_connected = true;

                String user_connect_payload = cmd.getPayload();
                if (user_connect_payload != null) {
                    this.onUserConnectReq(user_connect_payload);
                }
            } else if (Objects.equals(type, XmppMessage.MessageType.CHARACTER_SWITCH_IND.toString())) {
                String character_switch_payload = cmd.getPayload();
                if (character_switch_payload != null) {
                    this.onChatacterSwithInd(character_switch_payload);
                }
            } else if (Objects.equals(type, XmppMessage.MessageType.USER_TALK_START_IND.toString())) {
                String user_talk_start_payload = cmd.getPayload();
                if (user_talk_start_payload != null) {
                    this.onUserTalkStartInd(user_talk_start_payload);
                }
            } else if (Objects.equals(type, XmppMessage.MessageType.USER_TALK_IND.toString())) {
                String user_talk_payload = cmd.getPayload();
                if (user_talk_payload != null) {
                    this.onUserTalkInd(user_talk_payload);
                }
            }
        } catch (Exception e) {
            Timber.e("xmpp exception. " + e);
        }
    }

    /**
     * Smack's PingManager pings the server at the set interval. A failed ping is only logged; this
     * class starts no reconnect.
     */
    private void pingServer() {
        Timber.d("start ping server.....");

        PingManager pingManager = PingManager.getInstanceFor(xmpp);

        // Ping the server every 60 seconds
        pingManager.setPingInterval(60);
        pingManager.registerPingFailedListener(() -> {
            Timber.tag(TAG);
            Timber.e("Ping Failed");
        });
    }


    /**
     * SneakyThrows lets the checked exceptions from login escape this callback, which does not
     * declare them. A successful login leads Smack to call authenticated().
     */
    @Override
    @SneakyThrows
    public void connected(XMPPConnection connection) {
        // The cast assumes the listener is registered on a TCP connection.
        xmpp = (XMPPTCPConnection) connection;
        domain = connection.getXMPPServiceDomain().toString();
        createAccount();
        Timber.d("after create account, do login.");

        xmpp.login(getUSER_ID(), getPASSWORD());
        Timber.d("after create account, do login.");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Timber.d("has authenticated . will do join chat room");
        joinChatroom();
    }

    @Override
    public void connectionClosed() {
        Timber.tag(TAG);
        Timber.e("connectionClosed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Timber.tag(TAG);
        Timber.e("connectionClosedOnError");
    }

    @Override
    public void reconnectingIn(int seconds) {
        Timber.tag(TAG);
        Timber.e("reconnectingIn");
    }

    @Override
    public void reconnectionSuccessful() {
        Timber.tag(TAG);
        Timber.e("reconnectionSuccessful");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Timber.tag(TAG);
        Timber.e("reconnectionFailed");
    }
}
