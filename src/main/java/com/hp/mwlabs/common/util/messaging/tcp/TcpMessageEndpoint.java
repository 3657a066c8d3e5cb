package com.hp.mwlabs.common.util.messaging.tcp;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mwlabs.common.lang.MutableInteger;
import com.hp.mwlabs.common.util.ExecutorPool;
import com.hp.mwlabs.common.util.RingBuffer;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.DeliveryListener;
import com.hp.mwlabs.common.util.messaging.DisconnectListener;
import com.hp.mwlabs.common.util.messaging.Message;
import com.hp.mwlabs.common.util.messaging.MessageException;
import com.hp.mwlabs.common.util.messaging.MessageImpl;
import com.hp.mwlabs.common.util.messaging.MessageListener;
import com.hp.mwlabs.common.util.messaging.MessageQueue;
import com.hp.mwlabs.common.util.messaging.MessageTransport;
import com.hp.mwlabs.common.util.messaging.RemoteException;
import com.hp.mwlabs.common.util.messaging.ReplyListener;
import com.hp.mwlabs.common.util.messaging.Serializer;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEvent;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Message transport endpoint that uses TCP/IP sockets
 * to transport messages between processes.  Multi-threaded
 * including dedicated TheadPool for running <code>Messages</code>.
 * Supports pluggable <code>Serializer</code> and remotable
 * <code>Exceptions</code>.
 */

public class TcpMessageEndpoint implements MessageTransport, Executable, ObjectPoolListener {
  private static final String CLASS = TcpMessageEndpoint.class.getName();
  private static final boolean TEST = Boolean.getBoolean(CLASS + ".test");
  private static final boolean DEBUG = Boolean.getBoolean(CLASS + ".debug");
  
  private static final byte TYPE_INIT = 1;
  private static final byte TYPE_MSG = 2;
  private static final byte TYPE_ACK = 3;
  private static final byte TYPE_FAIL = 4;
  private static final byte TYPE_TERM = 5;
  
  private static final int STATE_CONNECTED = 0;
  private static final int STATE_DISCONNECTING = 1;
  private static final int STATE_DISCONNECTED = 2;
  
  private String m_id; // unique endpoint identifier
  private Properties m_localProperties; // properties local to this transport
  private Properties m_remoteProperties; // properties remote to this transport
  
  private Socket m_socket; // tcp-ip socket used for message transport

  private MutableInteger m_state; // endpoint state used internally to track threads and disconnection
  
  private InputStream m_inputStream; // tcp-ip input stream
  private MessageQueue m_inputQueue; // immediate delivery of dequeued messages to threadpool
  private Reader m_inputReader; // reads tcp-ip messages into input queue
  private OutputStream m_outputStream; // tcp-ip output stream
  private MessageQueue m_outputQueue; // delay delivery of enqueued messages
  private Writer m_outputWriter; // monitors output queue and writes tcp-ip messages to output stream
  private ExecutorPool m_threadPool; // thread pool responsible for processing input queue messages
  private Pump m_pump; // dequeues input queue messages and dispatches direct (non-reply) messages to message listener or dispatches reply messages to originating active message
  
  private MessageListener m_messageListener; // notified when direct (non-reply) messages are received
  private ArrayList m_disconnectListeners; // notified when endpoint is disconnected
  private Serializer m_serializer; // pluggable message serializer

  private HashMap m_activeMessages; // outbound messages are tracked until reply or disconnection
  
  private RingBuffer m_messageCache; // cache of reusable impl messages
  private RingBuffer m_activeCache; // cache of reusable active messages
  private RingBuffer m_bufferCache; // cache of reusable output streams
  
  /**
   * Constructs a new <code>TcpMessageEndpoint</code>
   * with the specified local properties, tcp-ip socket,
   * and intial disconnect listener.
   *
   * @param propertiesLocal the local properties
   *        associated with this message endpoint; the
   *        generated endpoint identifier is stored in them
   * @param socket establishes communications between
   *         local and remote message endpoints
   * @param listener message transport client
   *        that will be notified when transport is disconnected.
   */
  
  public TcpMessageEndpoint(Properties propertiesLocal, Socket socket, 
					   DisconnectListener listener) {
	 m_localProperties = propertiesLocal;
	 m_id = createId();
	 m_localProperties.setProperty("id", m_id);
	 m_remoteProperties = null;
	 m_socket = socket;
     m_disconnectListeners = new ArrayList();
     m_disconnectListeners.add(listener);   
     m_state = new MutableInteger(STATE_CONNECTED);
  }
  
  /**
   * Gets a unique message transport identifier.
   *
   * @return unique message transport identifier.
   */
  
  public String getId() {
  	return m_id;
  }
  
  /**
   * Gets the message transport name.
   *
   * @return name of message transport
   *         or <code>null</code> if name is unknown.
   */
  
  public String getName() {
  	return m_localProperties.getProperty("name");
  }
  
  /**
   * Gets properties for the local half of this
   * message transport, known as the local endpoint, that 
   * uniquely associates this local endpoint with its
   * remote counterpart.
   *
   * @return properties regarding the local half of this
   *         message transport.
   */
  
  public Properties getProperties() {
  	return m_localProperties;
   }
  
  /**
   * Gets remote properties for this message transport's
   * remote half, known as the remote endpoint, that
   * uniquely associates this remote endpoint with its
   * local counterpart.
   * 
   * @return properties regarding the remote half of this
   *         message transport or <code>null</code> if
   *         the initial startup property exchange between
   *         the remote transport and this transport has not
   *         completed.
   */
  
  public Properties getRemoteProperties() {
     return m_remoteProperties; 
  }
  
  /**
   * Starts this message transport and its internal reader
   * and writer threads.  <code>Messages</code> may then
   * be sent and received via sendMessage() and notification
   * of the arrival of <code>Messages</code> may be made via
   * <code>MessageListener.handleMessage()</code>.  The
   * message transport will notify the specified <code>DisconnectListener</code>
   * and the previously registered <code>DisconnectListeners</code>
   * when it is disconnected.  If disconnection occurs
   * due to an exception, that exception will be available
   * via the <code>DisconnectListener.handleDisconnect()</code>.
   *
   * @param listener message transport client
   *        that will be notified when transport is disconnected.
   * @param dispatcher  message transport client
   *        that will be notified when regular messages are received.
   * @param serializer used to serialize message subjects and remote failures.
   *
   * @throws ConnectionException if the transport could not be started.
   */
  
  public void startup(DisconnectListener listener, MessageListener dispatcher, Serializer serializer)
  throws ConnectionException {
    
	 try {
	 	
		 synchronized(m_state) {
			m_bufferCache = new RingBuffer();
			m_messageCache = new RingBuffer();
			m_activeCache = new RingBuffer();
			m_activeMessages = new HashMap();
			m_disconnectListeners.add(listener);
			m_messageListener = dispatcher;
			m_serializer = serializer;
			m_threadPool = new ExecutorPool();
			m_threadPool.setName(CLASS + "$ThreadPool");
		 	m_threadPool.addObjectPoolListener(this);
			m_pump = new Pump(this);
		 	m_outputStream = new BufferedOutputStream(m_socket.getOutputStream());
			m_outputQueue = new MessageQueue();
			m_outputWriter = new Writer(this);
			m_inputStream = new BufferedInputStream(m_socket.getInputStream());
			m_inputQueue = new MessageQueue();
			m_inputReader = new Reader(this);
			m_outputQueue.activate();
			m_inputQueue.activate();
			m_threadPool.start();
		 	m_pump.start();
		 	m_outputWriter.start();
			m_inputReader.start();
		 }
	 
	 	Message broadcast = acquireMessage(TYPE_INIT, createId(), m_localProperties, null, null, null);
		broadcast.send();
		// the reply carries the peer's properties, which may come before the peer's own TYPE_INIT
		Message reply = broadcast.waitForReply(0);
		m_remoteProperties = reply.getHeaders();
		reply.release();
		broadcast.release();
		
		if (DEBUG) log("Endpoint-Startup(" + getName() + ")" +
		": lp=" + m_localProperties + ", rp=" + m_remoteProperties);
	 	
	 } catch (ConnectionException e) {
	 	throw e;
	 } catch (Throwable t) {
	 	ConnectionException error = new ConnectionException(CLASS, "FAILED_STARTUP", t, m_localProperties);
	 	disconnect(error);
	 	throw error;
	 }
  }
  
  /**
   * Disconnects this message transport allowing
   * pending messages to be sent via the output stream
   * as long as the other end of the connection is
   * up, ready, willing, and able to read messages.
   * <code>DisconnectListeners</code> will eventually
   * be notified that this message transport has been
   * disconnected.
   */
  
  public void shutdown() {
     
     synchronized (m_state) {
        if (m_state.get() == STATE_CONNECTED) {
		   Message farewell = acquireMessage(TYPE_TERM, createId(), null, null, null, null);
		   farewell.send(null, null);
		   farewell.release();
		}
     }
  }
  
  /**
   * Terminates and disconnects this message transport for
   * the specified reason allowing for pending messages
   * to be sent as long as the other end of the connection
   * is up on ready, willing, and able to read messages.
   * <code>DisconnectListeners</code> will eventually
   * be notified that this message transport has been
   * disconnected along with the specified reason if
   * available.
   * 
   * @param cause explains why the 
   *        connection has been terminated.
   */
  
  private void disconnect(Throwable cause) {
  	
  	synchronized (m_state) {
  	  
	  if (cause != null) {
		 
  	     if (m_state.set(STATE_DISCONNECTED) != STATE_DISCONNECTED) {
		 	m_state.notifyAll();
	  		new Disconnect(this, cause).start();
	  	 }
	  
	  } else {  
	  
	  	 if (m_state.get() == STATE_CONNECTED) {
		 	m_state.set(STATE_DISCONNECTING);
		 	while ((m_state.get() == STATE_DISCONNECTING) 
	  		&& (m_threadPool.getActiveCount() > 0 || m_inputQueue.size() > 0 || m_outputQueue.size() > 0)) { 	  		  
				try {
					if (DEBUG) log("Endpoint-Cleanup(" + getName() + ")" +
					": threads=" + m_threadPool.getActiveCount() + ", input=" + m_inputQueue.size() +
					", output=" + m_outputQueue.size() + ", active=" + m_activeMessages.size());
					m_state.wait();
				} catch (InterruptedException ignore) {
					// ignore interruption and continue
				}
			 }
	  	 }
	  	 
	  	 if (m_state.set(STATE_DISCONNECTED) == STATE_DISCONNECTING) {
		 	new Disconnect(this, cause).start();
		 }
	  }
  	}
  }
  
  /**
   * Determines if this message transport's socket connection 
   * is still considered alive.
   * 
   * @return true if this message transport's connection 
   *         is alive and functioning; false otherwise.
   */
  
  public boolean isConnected() {
  	
  	synchronized(m_state) {
    
   	  return m_state.get() == STATE_CONNECTED;
  	}
  }
  
  /**
   * Sends the specified message through the output stream so as to
   * ultimately reach a remote message transport.  As long as the connection
   * between the two message endpoints remain alive, <code>Messages</code>
   * will arrive in the order in which they were sent.  The specified 
   * parameters are optional but guarantee certain callbacks.  Specifying
   * a delivery listener ensures notification of successful delivery or
   * failure over the connection.  Specifying a reply listener ensures the 
   * eventual abandonment or handling of a reply to this message.
   *
   * @param message message to be sent via the output stream to a
   *        remote message endpoint for later delivery to an interested
   *        message listener.
   * @param deliveryListener an optional recipient of success and or
   *        failure status in relationship to this message send operation.
   * @param replyListener an optional recipient of success and or failure 
   *        status in relationship to a reply related to this message send 
   *        operation.
   */
  
  public void sendMessage(Message message, DeliveryListener deliveryListener, ReplyListener replyListener) {
     
     if (DEBUG) log("Endpoint-Send(" + getName() + ")" + ": " + message);
   
     if (message != null) {
        
        if (TEST) {
           Properties headers = message.getHeaders();
           if (headers != null && "UnserializableHeader".equals(headers.getProperty("test"))) {
              if (DEBUG) log("Endpoint-Test(" + getName() + ")" + ": UnserializableHeader");
              headers.put("unserializable", new Object());
           }
        }
                
        acquireActive(message, deliveryListener, replyListener);
        m_outputQueue.enqueue(message);
     }
  }  
  
  private void receiveMessage(Message message) {
  	
  	acquireActive(message, null, null).setWritten();
  	m_inputQueue.enqueue(message);
  }
  
  boolean readMessage() {
    
    Properties headers = null;
    Message message = null;
     
    try {
       ObjectInputStream objectInputStream = new ObjectInputStream(m_inputStream) {
          protected Class resolveClass(ObjectStreamClass desc)
             throws IOException, ClassNotFoundException {
             String name = desc.getName();
             if (!"[B".equals(name)
                && !String.class.getName().equals(name)
                && !Properties.class.getName().equals(name)
                && !Hashtable.class.getName().equals(name)) {
                throw new InvalidClassException(name, "unexpected class in message stream");
             }
             return super.resolveClass(desc);
          }
       };
       byte type = objectInputStream.readByte();
       String messageId = objectInputStream.readUTF();
       String sourceId = (String) objectInputStream.readObject();
       Subject subject = (Subject) deserialize((byte[]) objectInputStream.readObject());
       headers = (Properties) objectInputStream.readObject();
       
       if (TEST) {
          if (headers != null && ("PeerDeathDuringTransport").equals(headers.getProperty("test"))) {
             if (DEBUG) log("Endpoint-Test(" + getName() + ")" + ": PeerDeathDuringTransport");
             System.out.flush();
             System.exit(1);
          }
       }
       
       byte[] body = (byte[]) objectInputStream.readObject();
    
       if (type == TYPE_ACK) {
          if (DEBUG) log("Endpoint-Read(" + getName() + ")" + ": TYPE_ACK" + ", id=" + messageId + ", sid=" + sourceId);
          handleDelivery(sourceId, null);
       } else if (type == TYPE_TERM) {
          if (DEBUG) log("Endpoint-Read(" + getName() + ")" + ": TYPE_TERM");
          disconnect(null);
       } else if (type == TYPE_FAIL) {
     	  
     	  if (DEBUG) log("Endpoint-Read(" + getName() + ")" + ": TYPE_FAIL" + ", id=" + messageId + ", sid=" + sourceId);
		  message = acquireMessage(type, messageId, headers, body, sourceId, null);
		  receiveMessage(message);
       } else if (type == TYPE_INIT) {
     	  
     	  if (DEBUG) log("Endpoint-Read(" + getName() + ")" + ": TYPE_INIT" + ", id=" + messageId + ", sid=" + sourceId + ", h=" + headers);
	      m_remoteProperties = headers;
	      Message ack = acquireMessage(TYPE_ACK, createId(), null, null, messageId, null);
	      ack.send(null, null);
	      ack.release();
	      Message broadcast = acquireMessage(m_localProperties, null, messageId, null);
	      broadcast.send(null, null);
	      broadcast.release();
       } else {
		  message = acquireMessage(type, messageId, headers, body, sourceId, subject);
		  
		  if (DEBUG) log("Endpoint-Read(" + getName() + ")" + ": " + message + ", sid=" + sourceId);
		  
		  if (TEST && headers != null && headers.getProperty("test", "").equals("WaitForDelivery")) {
		  	try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
				// ignore interruption
			}
		  }
		  
		  Message ack = acquireMessage(TYPE_ACK, createId(), null, null, messageId, null);
          ack.send(null, null);
          ack.release();
          receiveMessage(message);
       }
    } catch (IOException e) {
       if (isInState(STATE_CONNECTED)) {
         disconnect(e);
       } else {
     	 disconnect(null);
       }
    } catch (ThreadDeath d) {
     	throw d;
    } catch (Throwable t) {
       t.printStackTrace();
    }
     
    if (TEST && message != null && headers != null) {
       if ("PeerDeathAfterTransport".equals(headers.getProperty("test"))) {
          System.exit(1);
       }
    }
     
    return isInState(STATE_CONNECTED, STATE_DISCONNECTING);
  }
  
  boolean writeMessage() {
    
    ByteArrayOutputStream buffer = null;
    Message message = null;
    Active active = null;
       
    try {
       message = m_outputQueue.dequeue();
        
       if (message != null) {
          
          if (DEBUG) log("Endpoint-Write(" + getName() + ")" + ": " + message + ", sid=" + message.getSourceId());
          
          active = getActive(message.getId());
           
          byte[] packet = null;
          
          try {
             buffer = acquireBuffer();
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(buffer);
             objectOutputStream.writeByte(message.getType());
             objectOutputStream.writeUTF(message.getId());
             objectOutputStream.writeObject(message.getSourceId());
             objectOutputStream.writeObject(serialize(message.getSubject()));
             objectOutputStream.writeObject(message.getHeaders());
             objectOutputStream.writeObject(message.getBody());
             packet = buffer.toByteArray();
          } catch (IOException e) {
          	 handleDelivery(message.getId(), e);
          	 handleLocalFailure(message.getSourceId(), e);
          }
          // the state lock, held while TERM is written, keeps the peer's close from reading as a failure
          synchronized (message.getType() == TYPE_TERM ? m_state : new Object()) {
          try {
          	 if (packet != null) {
             	m_outputStream.write(packet);
             	m_outputStream.flush();
             }
          } catch (IOException e) {
             handleDelivery(message.getId(), e);
             handleLocalFailure(message.getSourceId(), e);
             
             if (isInState(STATE_CONNECTED)) {
               disconnect(e);
             } else {
             	disconnect(null);
             }
          }
          
          if (message.getType() == TYPE_TERM && isInState(STATE_CONNECTED)) {
             disconnect(null);
          }    
          }
       }
    } catch (ThreadDeath d) {
     	throw d;
    } catch (Throwable t) {
       handleDelivery(message.getId(), t);
       handleLocalFailure(message.getSourceId(), t);
    } finally {
       releaseBuffer(buffer);
       
       // flag and check under one lock, so only the later of writer and releaser frees the message
       if (active != null) synchronized (active) {
       	  active.setWritten();
       	  if (active.getReleased()) {
            releaseActive(active);
          	releaseBasic((MessageImpl) message);
          }
       }
       
       synchronized (m_state) {
          m_state.notifyAll();
       }
    }
   
    return isInState(STATE_CONNECTED, STATE_DISCONNECTING);
  }
  
  boolean pumpMessage() {
  	
  	try {
     	MessageImpl message = (MessageImpl) m_inputQueue.dequeue();
     	if (message != null) {
     	   if (DEBUG) log("Endpoint-Pump(" + getName() + ")" + ": " + message);
     	   m_threadPool.execute(this, message);
     	}
    } catch (ThreadDeath d) {
     	throw d;
    } catch (Throwable t) {
       t.printStackTrace();
    }
    
    return isInState(STATE_CONNECTED, STATE_DISCONNECTING);
  }
  
  private Message acquireMessage(byte type, String id, Properties headers, byte[] body, String sourceId, Subject subject) {
     return acquireBasic(type, id, headers, body, sourceId, subject);
  }
  
  /**
   * Acquires a message from an internal cache of messages created by this 
   * MessageTransport with the specified message headers and body.  The 
   * specified headers are transparently serialized by the underlying
   * MessageTransport.  Callers should invoke releaseMessage() when done
   * with message.  Throws LocalizedIllegalStateException if this transport
   * is neither connected nor disconnecting.
   * 
   * @params headers used to describe message content prior to it
   *         remote delivery to an interested message listener.
   * @params body actual contents of the message.
   * @params sourceId source identifier of a message being replied to.
   * @params subject source of message credentials 
   *        or subject for which message is being sent.
   * 
   * @return message created by this transport for the
   *         specified message headers and body.
   */
   
  public Message acquireMessage(Properties headers, byte[] body, String sourceId, Subject subject) 
  {
  	 if (isInState(STATE_CONNECTED, STATE_DISCONNECTING)) {
 	    return acquireMessage(TYPE_MSG, createId(), headers, body, sourceId, subject);
 	 }
 	 
 	 throw new LocalizedIllegalStateException(CLASS, "ENDPOINT_NOT_CONNECTED", getId());
  }  
  
  /**
   * Acquires a message from an internal cache of messages created by this
   * MessageTransport with the specified message headers and body, using the
   * subject of the current access control context.  The
   * specified headers are transparently serialized by the underlying 
   * MessageTransport.  Callers should invoke releaseMessage() when done
   * with message.  Throws LocalizedIllegalStateException if this transport
   * is neither connected nor disconnecting.
   * 
   * @params headers used to describe message content prior to it 
   *         remote delivery to an interested message listener.
   * @params body actual contents of the message.
   * 
   * @return message created by this transport for the
   *         specified message headers and body.
   */
   
  public Message acquireMessage(Properties headers, byte[] body) {
  	return acquireMessage(headers, body, null, Subject.getSubject(AccessController.getContext()));
  }
  
  /**
   * Releases the specified <code>Message</code> as originally 
   * received via <code>MessageListener.handleMessage()</code>.  This 
   * method should never be called on a <code>Message</code> that was intentionally sent via 
   * <code>sendMessage()</code> by a message transport's client unless that <code>Message</code>
   * was received via <code>ReplyListener.handleReply()</code> to a previous <code>sendMessage()</code> 
   * operation.
   * 
   * @param message message previously acquired from this transport.
   */
  
  public void releaseMessage(Message message) {
     
     // once disconnected the endpoint has dropped all messages and its caches
     if (message != null && isInState(STATE_CONNECTED, STATE_DISCONNECTING)) {
     
        if (DEBUG) log("Endpoint-Release(" + getName() + ")" + ": " + message);
     
        Active active = getActive(message.getId());
        
        if (active != null) synchronized (active) {
           active.setReleased();
           
           if (active.getWritten()) {
              releaseActive(active);
              releaseBasic((MessageImpl) message);
           }
        }
     }   
  }

  /***** EXECUTABLE AND HANDLER METHODS *****/
 
  /**
   * Creates a unique identifier to be associated with a Message.
   * 
   * @return created identifier unique at least to this transport.
   */
  
  public String createId() {
  	 return new UID().toString();
  }
  
  public void execute(ExecutionContext context) 
    throws ExecutionException {
    try {
    Subject subject = context.getSubject();
    final Message message = (Message) context;
    PrivilegedAction action = new PrivilegedAction() {
       public Object run() {
          String id = message.getSourceId();
          if (id != null) {
          	 if (message.getType() == TYPE_FAIL) {
     	        handleRemoteFailure(message);
     	     } else {
       		    handleReply(message.getSourceId(), message, null);
         	 }  
          } else {
	     	 handleMessage(message);
          }
          return null;
       }
    };
     
    if (subject != null) {
      Subject.doAs(subject, action);
    } else {
      action.run();
    }
    } catch (ThreadDeath d) {
    	throw d;
    } catch (Throwable t) {
       t.printStackTrace();
    }
  }

  public boolean handleMessage(Message message) {
    
    boolean delivered = false;
    String id = null;
    
    try {
     
     if (DEBUG) log("Endpoint-Handle(" + getName() + ")" + ": " + message);
     
	 if (m_messageListener != null) {
	    id = message.getId();
  	 	m_messageListener.handleMessage(message);
  	 	delivered = true;
	 }  
     
    } catch (Throwable t) {
    	if (id != null) {
        	handleLocalFailure(id, t);
        }
    } 
    
    return delivered;
  }

  public void handleReply(String id, Message message, MessageException exception) {
  
     Active active = getActive(id);
  
     if (active != null) {
         
    	try {
    	  if (DEBUG) log("Endpoint-Reply(" + getName() + ")" + ": src=" + id + ", " + message + ", err=" + exception);
    	  active.handleReply(message, exception);
    	} catch (Throwable t) {
       	  handleLocalFailure(id, t);
    	}
    	
     }
  }
  
  public boolean handleDelivery(String messageId, Throwable error) {
    
    boolean delivered = false;
    Active active = getActive(messageId);
    
    if (active != null) {
       MessageImpl message = (MessageImpl) active.getMessage();
    
       if (DEBUG) log("Endpoint-Delivery(" + getName() + ")" + ": id=" + messageId + ", err=" + error);
       
       MessageException exception = null;
          
       if (error instanceof MessageException) {
          exception = (MessageException) error;
        } else if (error != null) {
          exception = new MessageException(CLASS, "FAILED_DELIVERY", error);
       }
        
       try {
    	  delivered = active.handleDelivery(exception);
    	    
    	  if (!delivered) {
    	    delivered = active.handleReply(null, exception);
         }
      } catch (Throwable t) {
    	t.printStackTrace();    
      }
    }
    
    return delivered;
  }    
  
  public void handleRemoteFailure(Message message) {
  	
  	if (message != null) {
  	   Active active = getActive(message.getSourceId());
	
       if (active != null) {
       
          if (DEBUG) log("Endpoint-Failure(" + getName() + ")" + ": " + message);
       
       	  RemoteException exception = null;
          try {
            exception = (RemoteException) m_serializer.deserialize(message.getBody());
          } catch (Throwable t) {
            // a failure body that can't be read still fails the call
            exception = new RemoteException(t);
          }
          
          try {
             active.handleReply(null, exception);
          } catch (Throwable t) {
          }
       }
    }
  }
  
  public void handleLocalFailure(String id, Throwable error) {
  	
  	if (id != null && error != null) {
  	  byte[] remoteError = null;
  	  try {
  	  	remoteError = m_serializer.serialize(new RemoteException(error));
  	  } catch (Throwable t) {
  	  	t.printStackTrace();
  	  }
  	  
      Message message = acquireMessage(TYPE_FAIL, createId(), null, remoteError, id, null);
  	  message.send(null, null);
  	  message.release();
  	}
  }
  
  public void handleDisconnect(DisconnectListener listener, ConnectionException exception) {
  	  
     if (listener != null) {
     	try {
         	listener.handleDisconnect(this, exception);
     	} catch (Throwable t) {
        t.printStackTrace();
     	}
     }
  }
  
  public void handleObjectPoolEvent(ObjectPoolEvent event) {
  	
  	synchronized (m_state) {
  	  m_state.notifyAll();
  	}
  }
  
  /***** IMPLEMENTATION METHODS *****/
  
  private MessageImpl acquireBasic(byte type, String id, Properties headers, byte[] body, String sourceId, Subject subject) 
  {  
     Object cache = null;
     
     synchronized (m_messageCache) {
     
        if (!m_messageCache.isEmpty()) {
     	   cache = m_messageCache.dequeue();
     	}
     }
     
     if (cache == null) {
        cache = new MessageImpl(this);
     }
     
     MessageImpl message = (MessageImpl) cache;
     message.initialize(type, id, headers, body, sourceId, subject);
     
     if (DEBUG) log("Endpoint-Acquire(" + getName() + ")" + ": " + message);
     
     return message;
  }
  
  private void releaseBasic(MessageImpl message) {
  
  	if (message != null) {
  		
  		message.destroy();
  		
  		synchronized (m_messageCache) {
           m_messageCache.enqueue(message);
        }
     }
  }
  
  private Active getActive(String id) {
  	
  	synchronized (m_activeMessages) {
  	  return (Active) m_activeMessages.get(id);
  	}	
  }
  
  private Active acquireActive(Message message, DeliveryListener delivery, ReplyListener reply) {

	 Object cache = null;
     
     synchronized (m_activeCache) {
     
        if (!m_activeCache.isEmpty()) {
     	   cache = m_activeCache.dequeue();
     	}
     }
     
     if (cache == null) {
        cache = new Active();
     }

  
     Active active = (Active) cache;
  	 active.setup(message, delivery, reply);
	 
	 synchronized (m_activeMessages) {
	   m_activeMessages.put(message.getId(), active);
	 }
	 
	 return active;
  }
  
  private void releaseActive(Active active) {
  	
  	if (active != null && active.m_setup) {
  	 
  	  synchronized (m_activeMessages) {
  	    m_activeMessages.remove(active.getMessage().getId());
  	  }	
  	    
  	  active.reset();
  	    
  	  synchronized (m_activeCache) {
         m_activeCache.enqueue(active);
      }
  	}
  }
  
  private ByteArrayOutputStream acquireBuffer() {
  	
  	Object cache = null;
  	
  	synchronized (m_bufferCache) {
     
        if (!m_bufferCache.isEmpty()) {
     	   cache = m_bufferCache.dequeue();
     	}
    }
     
    if (cache == null) {
        cache = new ByteArrayOutputStream();
    }
    
    return (ByteArrayOutputStream) cache;
  }
  
  private void releaseBuffer(ByteArrayOutputStream buffer) {
  	   
  	   if (buffer != null) {
  	   	  
  	   	  buffer.reset();
  	   	  
  	   	  synchronized (m_bufferCache) {
  	   	  	m_bufferCache.enqueue(buffer);
  	   	  }
  	   }
  }
  
  public boolean isInState(int first, int second) {
  
     synchronized (m_state) {
        int state = m_state.get();
        return (state == first || state == second);
     }
  }
  
  public boolean isInState(int match) {
  	 
  	 synchronized (m_state) {
        return m_state.get() == match;
     }
  }
  
  public byte[] serialize(Object object)
     throws IOException {
	 
	return m_serializer.serialize(object);  
  }
  
  public Object deserialize(byte[] bytes)
     throws IOException, ClassNotFoundException {
     
     return m_serializer.deserialize(bytes);
  }
  
  /***** ACTIVE NESTED CLASS *****/
  
  private class Active {
    
    private boolean m_setup;  
    private boolean m_written;
    private boolean m_released;
    private Message m_message;
    private DeliveryListener m_deliveryListener;
    private ReplyListener m_replyListener;
    
    public Active() {
       reset();
    }
    
    public synchronized void setup(Message message, 
      DeliveryListener deliveryListener, ReplyListener replyListener) 
    {
      m_message = message;
      m_deliveryListener = deliveryListener;
      m_replyListener = replyListener;
      m_written = false;
      m_released = false;
      m_setup = true;
    }
    
    public synchronized void reset() {
       m_setup = false;
       m_message = null;
       m_deliveryListener = null;
       m_replyListener = null;
       m_written = false;
       m_released = true;
    }
    
    public synchronized boolean getReleased() {
       return m_released;
    }
    
    public synchronized void setReleased() {
       m_released = true;
    }
    
    public synchronized boolean getWritten() {
       return m_written;
    }
    
    public synchronized void setWritten() {
       m_written = true;
    }
    
    public Message getMessage() {
       if (!m_setup) throw new IllegalStateException();
       return m_message;
    }
    
    public DeliveryListener getDeliveryListener() {
       if (!m_setup) throw new IllegalStateException();
       return m_deliveryListener;
    }
    
    public ReplyListener getReplyListener() {
       if (!m_setup) throw new IllegalStateException();
       return m_replyListener;
    }
    
    public synchronized boolean handleDelivery(MessageException exception) {
      
       if (!m_setup) throw new IllegalStateException();
      
       boolean delivered = m_deliveryListener != null;
      	   
       if (delivered) {
      	  m_deliveryListener.handleDelivery(m_message.getId(), exception);
      	  m_deliveryListener = null;
       }
      	   
       return delivered; 
    }
    
    public boolean handleReply(Message message, MessageException exception) 
      throws Throwable
    {  
       if (!m_setup) throw new IllegalStateException();
       
       boolean delivered = m_replyListener != null;
      	   
       if (delivered) {
         m_replyListener.handleReply(m_message.getId(), message, exception);
       }
      	   
       return delivered;
    }
  }
  
  /***** INTERNAL OS THREADS *****/
  
  /**
   * Pumps input queue received <code>Message</code> items into thread pool
   * for executable dispatch via <code>ExecutorPool.execute()</code>.
   */
  
  private static class Pump extends Thread {
  	
  	private final TcpMessageEndpoint owner;
  	
  	public Pump(TcpMessageEndpoint endpoint) {
  		owner = endpoint;
  		setName(Pump.class.getName());
  	}
  	
  	public void run() {
     
     while (owner.pumpMessage()) {}
    }
  }
  
  /**
   * Reads a <code>Message</code> from the input stream and places
   * it on the input queue.
   */
  
  private static class Reader extends Thread {
  	
  	private final TcpMessageEndpoint owner;
  	
  	public Reader(TcpMessageEndpoint endpoint) {
  		super();
  		owner = endpoint;
  		setName(Reader.class.getName());
  	}
  	
  	public void run() {
     
     while (owner.readMessage()) {}
    }
  }
  
  /**
   * Writes a <code>Message</code> from the output queue onto the
   * socket.
   */
  
  private static class Writer extends Thread {
  	
  	private final TcpMessageEndpoint owner;
  	
  	public Writer(TcpMessageEndpoint endpoint) {
  		super();
  		owner = endpoint;
  		setName(Writer.class.getName());
  	}
  	
  	public void run() {
     
     while (owner.writeMessage()) {}
    }
  }
  
  /**
   * Disconnect all registered disconnect listeners and
   * other disconnect related abandonment tasks associated with
   * post- disconnect cleanup.
   */
  
  private static class Disconnect extends Thread {
  	
  	private ConnectionException m_exception;
  	private final TcpMessageEndpoint owner;
  	
  	public Disconnect(TcpMessageEndpoint endpoint, Throwable exception) {
  		super();
  		owner = endpoint;
  		setName(Disconnect.class.getName());
  		if (exception instanceof ConnectionException) {
  			m_exception = (ConnectionException) exception;
  		} else if (exception != null) {
  			m_exception = new ConnectionException(CLASS, "FAILED_DISCONNECT", exception, 
  			  endpoint.m_localProperties);
  		} else m_exception = null;
  	}
  	
  	public void run() {
     
     if (DEBUG) log("Endpoint-Disconnect(" + owner.getName() + ")" + ": err=" + m_exception);

  	 // shut down internal threads
  	 if (owner.m_inputQueue != null) owner.m_inputQueue.deactivate();
  	 if (owner.m_outputQueue != null) owner.m_outputQueue.deactivate();
  	 if (owner.m_inputStream != null) {
  	   try {
  	     owner.m_inputStream.close();
  	   } catch (IOException e) {
  	   	e.printStackTrace();    	
  	   }
  	 }
  	 if (owner.m_outputStream != null) {
  	   try {
  	     owner.m_outputStream.close();
  	   } catch (IOException e) {
  	   	e.printStackTrace();    	
  	   }
  	 }
  	 if (owner.m_inputReader != null) {
  		try {
  			owner.m_inputReader.join();
  		} catch (InterruptedException ignore) {
  		    // ignore interruption
  	    }
  	 }
  	 if (owner.m_outputWriter != null) {
  	 	try {
  			owner.m_outputWriter.join();
  		} catch (InterruptedException ignore) {
  		    // ignore interruption
  	    }
  	 }
  	 if (owner.m_threadPool != null) {
  		try {
  			owner.m_threadPool.removeObjectPoolListener(owner);
  			owner.m_threadPool.stop();
  		} catch (ObjectPoolException e) {
  			e.printStackTrace();
  		}
  	 }
  	 if (owner.m_pump != null) {
  	    try {
  			owner.m_pump.join();
  		} catch (InterruptedException ignore) {
  		    // ignore interruption
  	    }
  	 }
  	 if (owner.m_socket != null) {
  		try {
  			owner.m_socket.close();
  		} catch (IOException e) {
  			e.printStackTrace();
  		}
  	 }
  	 
  	 // cancel and abandon outstanding active messages
  	 
  	 if (owner.m_activeMessages != null) {
  	 	
  	 	Object[] active = null;
  	 	
  		synchronized (owner.m_activeMessages) {
  	 	  active = owner.m_activeMessages.values().toArray();
  	 	}
  	 	
  	 	for (int c = 0; c < active.length; c++) {
  	 	  Message message = ((Active) active[c]).getMessage();
  	 	  owner.handleDelivery(message.getId(), m_exception);
  	 	}
  	 	
  	 	synchronized (owner.m_activeMessages) {
  	 		owner.m_activeMessages.clear();
  	 	}
  	 }
  	 
  	 // notify disconnect listeners of disconnection
  		 
  	 if (owner.m_disconnectListeners != null) {
  	 	
  	 	Iterator i = ((ArrayList) owner.m_disconnectListeners.clone()).iterator();
  	 	
  	 	while (i.hasNext()) {
  	 		owner.handleDisconnect((DisconnectListener) i.next(), m_exception);
  	 	}
  	 	
  	 	owner.m_disconnectListeners.clear();
  	 }
  	 
  	 // disable caches by removing all cached items
  	 
  	 if (owner.m_bufferCache != null) owner.m_bufferCache.clear();
  	 if (owner.m_messageCache != null) owner.m_messageCache.clear();
  	 if (owner.m_activeCache != null) owner.m_activeCache.clear();
  	 
  	 owner.m_bufferCache = null;
  	 owner.m_messageCache = null;
  	 owner.m_activeCache = null;
  	 
  	 // release references to prevent memory leaks
  	 
  	 owner.m_activeMessages = null;
     owner.m_disconnectListeners = null;
     owner.m_messageListener = null;
     owner.m_threadPool = null;
     owner.m_outputStream = null;
     owner.m_outputQueue = null;
     owner.m_outputWriter = null;
     owner.m_inputStream = null;
     owner.m_inputQueue = null;
     owner.m_inputReader = null;
     owner.m_pump = null;
     owner.m_socket = null;
  	}
  }
  
  private static final void log(String msg) {
  	System.out.println(msg);
  }

}
