/*
 * Tests TcpMessageServer and TcpMessageEndpoint over loopback. startServer reserves a free port
 * and starts the server with a connect handler, which starts each accepted endpoint and queues it
 * in accepted; connect wraps a client socket in an endpoint. Both sides answer with the answering
 * listener and serialize with Java object streams. Each side queues its disconnect causes, and an
 * empty Optional marks a disconnect without an exception. The tests cover handshake properties,
 * request and reply, nested requests, the order of acknowledgements, remote exceptions, shutdown,
 * refused connections and dropped sockets.
 */
package com.hp.mwlabs.common.util.messaging.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.DisconnectListener;
import com.hp.mwlabs.common.util.messaging.Message;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;
import com.hp.mwlabs.common.util.messaging.MessageListener;
import com.hp.mwlabs.common.util.messaging.RemoteException;
import com.hp.mwlabs.common.util.messaging.Serializer;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The per-test timeout bounds every wait for a reply or a queued endpoint.
 */
@Timeout(30)
class TcpMessageServerTest {

    /**
     * This serializer uses plain Java object streams and is given to both ends.
     */
    static final Serializer JAVA = new Serializer() {
        public byte[] serialize(Object object) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            return bytes.toByteArray();
        }

        public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        }
    };

    TcpMessageServer server = new TcpMessageServer();
    BlockingQueue<MessageEndpoint> accepted = new LinkedBlockingQueue<>();
    /**
     * Optional is used because LinkedBlockingQueue rejects null elements, and a clean disconnect
     * reports a null cause.
     */
    BlockingQueue<Optional<ConnectionException>> serverCauses = new LinkedBlockingQueue<>();
    BlockingQueue<Optional<ConnectionException>> clientCauses = new LinkedBlockingQueue<>();
    int port;
    /**
     * Volatile because the test thread sets it and the server's accepting thread reads and resets
     * it.
     */
    volatile boolean refuseNext;

    /** Answers "re:" + text; throws for "boom"; for "ask" first asks its peer "ping" and answers with that reply. */
    static MessageListener answering(MessageEndpoint endpoint) {
        // For "ask", this listener blocks on its own question while the original message is still
        // unanswered, so the peer must serve "ping" meanwhile. The incoming message is released
        // only after its reply has been acquired from it.
        return message -> {
            String text = new String(message.getBody(), UTF_8);
            if (text.equals("boom")) throw new IllegalStateException("boom");
            if (text.equals("ask")) {
                Message question = endpoint.acquireMessage(null, "ping".getBytes(UTF_8));
                question.send();
                Message answer = question.waitForReply(0);
                text = new String(answer.getBody(), UTF_8);
                answer.release();
                question.release();
            }
            Message reply = message.acquireReply(null, ("re:" + text).getBytes(UTF_8));
            message.release();
            reply.send(null, null);
            reply.release();
        };
    }

    void startServer() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is closed again so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("port", String.valueOf(port));
        server.startup(props, endpoint -> {
            if (refuseNext) {
                // The flag is reset before the throw, so only one connection is refused.
                refuseNext = false;
                throw new IllegalStateException("refused");
            }
            try {
                endpoint.startup(recorder(serverCauses), answering(endpoint), JAVA);
                accepted.add(endpoint);
                return true;
            } catch (ConnectionException e) {
                // A failed endpoint startup returns false, and the endpoint is not queued.
                return false;
            }
        });
    }

    static DisconnectListener recorder(BlockingQueue<Optional<ConnectionException>> causes) {
        return (endpoint, cause) -> causes.add(Optional.ofNullable(cause));
    }

    TcpMessageEndpoint connect(Socket socket) throws Exception {
        // The client's disconnect recorder goes to the constructor, so startup is passed null
        // where the server side passes a recorder.
        TcpMessageEndpoint client = new TcpMessageEndpoint(new Properties(), socket, recorder(clientCauses));
        client.startup(null, answering(client), JAVA);
        return client;
    }

    @Test
    void messagesAreAcknowledgedAnsweredInOrderAndFailuresComeBack() throws Exception {
        startServer();
        TcpMessageEndpoint client = connect(new Socket("127.0.0.1", port));
        MessageEndpoint peer = accepted.poll(10, SECONDS);
        // The handshake gives each side the other's id, and the client also learns the server's
        // port.
        assertEquals(peer.getId(), client.getRemoteProperties().getProperty("id"));
        assertEquals(String.valueOf(port), client.getRemoteProperties().getProperty("port"));
        assertEquals(client.getId(), peer.getRemoteProperties().getProperty("id"));

        Message hello = client.acquireMessage(null, "hello".getBytes(UTF_8));
        hello.send();
        Message reply = hello.waitForReply(0);
        assertEquals("re:hello", new String(reply.getBody(), UTF_8));
        reply.release();
        hello.release();

        // the peer's worker waits for the answer to its own question: the pool must grow, not queue
        Message ask = client.acquireMessage(null, "ask".getBytes(UTF_8));
        // Traced: the client sends ask, the server asks the client ping, the client answers
        // re:ping, and the server answers re:re:ping.
        ask.send();
        reply = ask.waitForReply(0);
        assertEquals("re:re:ping", new String(reply.getBody(), UTF_8));
        reply.release();
        ask.release();

        // acknowledgements come back in the order the peer read the messages
        List<String> sent = new ArrayList<>();
        List<String> acked = Collections.synchronizedList(new ArrayList<>());
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            Message message = client.acquireMessage(null, ("m" + i).getBytes(UTF_8));
            sent.add(message.getId());
            messages.add(message);
            // The callback gets the message id and an exception, and records the id alone on
            // success or "failed" plus the id.
            message.send((id, e) -> acked.add(e == null ? id : "failed " + id), null);
        }
        // Waits up to 100 × 50 ms = 5 s for all 20 acknowledgements.
        for (int i = 0; i < 100 && acked.size() < sent.size(); i++) Thread.sleep(50);
        assertEquals(sent, acked);
        messages.forEach(Message::release);

        Message boom = client.acquireMessage(null, "boom".getBytes(UTF_8));
        boom.send();
        // The listener's IllegalStateException comes back as the root cause of a RemoteException,
        // with its message kept.
        RemoteException failure = assertThrows(RemoteException.class, () -> boom.waitForReply(0));
        assertInstanceOf(IllegalStateException.class, failure.getRootCause());
        assertEquals("boom", failure.getRootCause().getMessage());
        boom.release();

        server.shutdown();
        // Shutdown closes both ends, and each side reports a disconnect with no cause.
        assertEquals(Optional.empty(), serverCauses.poll(10, SECONDS));
        assertEquals(Optional.empty(), clientCauses.poll(10, SECONDS));
        assertFalse(client.isConnected());
    }

    @Test
    void aConnectHandlerThatThrowsClosesThatSocketAndAcceptingGoesOn() throws Exception {
        startServer();
        refuseNext = true;
        try (Socket refused = new Socket("127.0.0.1", port)) {
            refused.setSoTimeout(5000);
            // End of stream shows the server closed the refused socket, and the 5 s read timeout
            // turns a hang into a failure.
            assertEquals(-1, refused.getInputStream().read());
        }
        // A second connection is still accepted, which shows the accept loop survived the
        // handler's exception.
        connect(new Socket("127.0.0.1", port));
        assertNotNull(accepted.poll(10, SECONDS));
        server.shutdown();
    }

    @Test
    void aDroppedSocketGivesAConnectionException() throws Exception {
        startServer();
        Socket socket = new Socket("127.0.0.1", port);
        connect(socket);
        assertNotNull(accepted.poll(10, SECONDS));
        // Closing the raw socket under the client endpoint is an abrupt loss, which the server
        // reports as a ConnectionException rather than as an empty cause.
        socket.close();
        assertInstanceOf(ConnectionException.class, serverCauses.poll(10, SECONDS).orElse(null));
        server.shutdown();
    }
}
