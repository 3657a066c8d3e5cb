package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Institutional Stub for InputStream.
 *
 */
public class InputStreamStub extends InputStream implements Stub, Serializable {
	
	// CLASS /////////////////////////////////////////////////////////////////////

	/**
	 * Class name.
	 */
    private static final String CLASS = InputStreamStub.class.getName();
	
	// CONSTANTS /////////////////////////////////////////////////////////////

	/**
	 * Default message timeout.
	 */
	private static final long TIMEOUT = 0;
	
	/**
	 * Empty parameter values.
	 */
	private static final Object[] EMPTY_ARGS = new Object[0];
	
	/**
	 * Empty signature.
	 */
	private static final Class[] EMPTY_SIG = new Class[0];
	
	/**
	 * read signature.
	 */
	private static final Class[] READ_SIG = { int.class };
   
	/**
	 * skip signature.
	 */
	private static final Class[] SKIP_SIG = { long.class };

	/**
	 * mark signature.
	 */
	private static final Class[] MARK_SIG = { int.class };

	// (TRANSIENT) MEMBERS ////////////////////////////////////////////////////
   
	/**
	 * MessageEndpoint to communicate with the remote Skel.
	 */
	private transient MessageEndpoint m_endpoint;
	
	/**
	 * Skeleton of the remote associated object.
	 */
	private transient InputStreamSkel m_skel;

	/**
	 * Whether the Stub is a master instance.
	 */
	private transient boolean m_master = false;

	// CONSTRUCTION //////////////////////////////////////////////////////////

	/**
	 * Constructor creates master instance.
	 * @param endpoint
	 *            Valid MessageEndpoint.
	 * @param skel
	 *            Skel of remote object.
	 */
	public InputStreamStub( MessageEndpoint endpoint, InputStreamSkel skel ) {
		this.m_endpoint = endpoint;
		this.m_skel = skel;
		this.m_id = endpoint.createId();
		this.m_master = true;
	}
	
	// INSTITUTIONAL STUB IMPLEMENTATION /////////////////////////////////////
	
	/**
	 * Id.
	 */
	private String m_id;
	
	/**
	 * Return whether this Stub is a master instance.
	 * @return TRUE if it the master instance; FALSE if it is the dumb-terminal
	 * instance.
	 */
	public boolean isMaster() {
		return this.m_master;
	}
	
	/**
	 * Return the Id of the associated object.
	 * @return Id.
	 */
	public String getId() {
		return this.m_id;
	}

	/**
	 * Return associated Skel.
	 * @return Skel.
	 */
	public Object getSkel() {
		return this.m_skel;
	}
	
	/**
	 * Return reference to the object that is the target of this Stub.
	 * @return Target object.
	 */
	public Object getTarget() {
		Object obj = this.m_skel;
		if ( this.m_skel != null )
			obj = this.m_skel.getTarget();
		return obj;
	}

	/**
	 * Return the MessageEndpoint.
	 * @return Endpoint.
	 */
	public MessageEndpoint getEndpoint() {
		return this.m_endpoint;
	}

	/**
	 * Set the MessageEndpoint.
	 * @param endpoint
	 *            Endpoint.
	 */
	public void setEndpoint( MessageEndpoint endpoint ) {
		this.m_endpoint = endpoint;
	}
	
	// INPUTSTREAM IMPLEMENTATION /////////////////////////////////////
	   
	/**
	 * Reads the next byte of data from the input stream.
	 * @return The next byte of data, or -1 if the end of the stream is reached.
	 * @throws IOException
	 *            If an I/O error occurs.
	 */
	public int read() throws IOException {
		this.checkRemote( "read" );
		try {
			return ( (Integer)new StubMessage( this, "read", EMPTY_SIG, EMPTY_ARGS ).remoteInvokeWithResult( this.m_endpoint, TIMEOUT ) ).intValue();
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}

    /**
     * Reads some number of bytes from the input stream and stores them into the
     * buffer array.
     * @param b
     *            The buffer into which the data is read.
     * @return The total number of bytes read into the buffer, or -1 if there is
     * no more data because the end of the stream has been reached.
     * @throws IOException
     *            If the first byte cannot be read for any reason other than the
     * end of the file, if the input stream has been closed, or if some other
     * I/O error occurs.
     */
    public int read(byte[] b) throws IOException {
		return this.read( b, 0, b.length );
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array of
	 * bytes.
	 * @param b
	 *            The buffer into which the data is read.
	 * @param off
	 *            The start offset of the data.
	 * @param len
	 *            The maximum number of bytes to read.
	 * @return The total number of bytes read into the buffer, or -1 if there is
	 * no more data because the end of the stream has been reached.
	 * @throws IOException
	 *            If the first byte cannot be read for any reason other than the
	 * end of the file, if the input stream has been closed, or if some other
	 * I/O error occurs.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		this.checkRemote( "read" );
		try {
			byte[] local_buf = (byte[])new StubMessage( this, "read",  READ_SIG, new Object[] { new Integer( len ) } ).remoteInvokeWithResult( this.m_endpoint, TIMEOUT );
			if ( local_buf == null )
				return -1;
			
			// Copy the data from the (freshly allocated) local buffer
			// to the user-specified one
			System.arraycopy( local_buf, 0, b, off, local_buf.length );

			return local_buf.length;	
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}

	/**
	 * Skips over and discards n bytes of data from this input stream.
	 * @param n
	 *            The number of bytes to be skipped.
	 * @return The actual number of bytes skipped.
	 * @throws IOException
	 *            If an I/O error occurs.
	 */
	public long skip(long n) throws IOException {
		this.checkRemote( "skip" );
		try {
			return ( (Long)new StubMessage( this, "skip", SKIP_SIG, new Object[] { new Long( n ) } ).remoteInvokeWithResult( this.m_endpoint, TIMEOUT ) ).longValue();
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}
	
	/**
	 * Returns the number of bytes that can be read (or skipped over) from this
	 * input stream without blocking by the next caller of a method for this
	 * input stream.
	 * @return The number of bytes available.
	 * @throws IOException
	 *            If an I/O error occurs.
	 */
	public int available() throws IOException {
		this.checkRemote( "available" );
		try {
			return ( (Integer)new StubMessage( this, "available", EMPTY_SIG, EMPTY_ARGS ).remoteInvokeWithResult( this.m_endpoint, TIMEOUT ) ).intValue();
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}
	
	/**
	 * Closes this input stream and releases any system resources associated with
	 * the stream.
	 * @throws IOException
	 *            If an I/O error occurs.
	 */
	public void close() throws IOException {
		this.checkRemote( "close" );
		try {
			new StubMessage( this, "close", EMPTY_SIG, EMPTY_ARGS ).remoteInvoke( this.m_endpoint, TIMEOUT );
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}

	/**
	 * Marks the current position in this input stream. A subsequent call to the
	 * reset method repositions this stream at the last marked position so that
	 * subsequent reads re-read the same bytes.
	 * @param readLimit
	 *            An upper bound on the number of bytes that may be read while
	 * still preserving the mark.
	 */
	public void mark(int readLimit) {
		this.checkRemote( "mark" );
		try {
			new StubMessage( this, "mark", MARK_SIG, new Object[] { new Integer( readLimit ) } ).remoteInvoke( this.m_endpoint, TIMEOUT );
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}
	
	/**
	 * Repositions this stream to the position at the time the mark method was
	 * last called on this input stream.
	 * @throws IOException
	 *            If an I/O error occurs.
	 */
	public void reset() throws IOException {
		this.checkRemote( "reset" );
		try {
			new StubMessage( this, "reset", EMPTY_SIG, EMPTY_ARGS ).remoteInvoke( this.m_endpoint, TIMEOUT );
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 * @return TRUE if this stream instance supports the mark and reset methods;
	 * FALSE otherwise.
	 */
	public boolean markSupported() {
		this.checkRemote( "markSupported" );
		try {
			return ( (Boolean)new StubMessage( this, "markSupported", EMPTY_SIG, EMPTY_ARGS ).remoteInvokeWithResult( this.m_endpoint, TIMEOUT ) ).booleanValue();
		}
		catch ( RuntimeException e ) {
			throw e;
		}
		catch ( Throwable e ) {
			throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
		}
	}

	/**
	 * Verify the method is remote.
	 * @param method
	 *            Name of method to verify.
	 */
	protected void checkRemote( String method ) {
		if ( this.m_master )
			throw new RuntimeException( "Illegal remote invocation of method " + method + " of local stub " + this );
	}

}
