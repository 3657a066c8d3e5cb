package com.hp.mwlabs.common.thread;

import com.hp.mwlabs.common.lang.MutableInteger;

import java.util.HashSet;

/**
 * Allows thread synchronization.
 * Threads that need to be synchronized need to be added. This is done through the add method.
 * These previously added threads will need to call sync in order to become synchronized with
 * the other synchronizing threads.
 * All threads calling sync are blocked until all other threads have called sync.
 * @see com.hp.mwlabs.common.lang.MutableInteger
 */
public class ThreadSync
{
	private static final int STATE_READY = 1;
	private static final int STATE_NOTIFY = 2;

	private MutableInteger m_state = new MutableInteger(STATE_READY);
	private HashSet m_allObjects = new HashSet();
	private HashSet m_syncObjects = new HashSet();

	/**
	 * Adds the object o to the list of all objects that will be synchronized
	 */
	public void add( Object o )
	{
		synchronized ( m_state )
		{
			waitForState( STATE_READY );
			m_allObjects.add( o );
		}
	}

	/**
	 * Blocks on this call until all the other objects have called sync.
	 * Once released, the object is removed from the set of currently synchronizing objects.
	 */
	public void sync( Object o )
	{
		synchronized ( m_state )
		{
			waitForState( STATE_READY );
			m_syncObjects.add( o );

			// Every added object but the last waits here until the last caller switches to NOTIFY;
			// an early wake-up, or an interrupt, waits again.
			if ( m_syncObjects.size() < m_allObjects.size() )
				waitForState( STATE_NOTIFY );
			else
				setState( STATE_NOTIFY );

			m_syncObjects.remove( o );

			// The last object to leave resets READY, which releases threads held in waitForState
			// by add or sync until the whole group has gone.
			if ( m_syncObjects.size() == 0 )
				setState( STATE_READY );
		}
	}

	/**
	 * Returns true if the state of this class is the same as x, false otherwise
	 */
	private boolean isInState( int x )
	{
		synchronized ( m_state )
		{
			return m_state.intValue() == x;
		}
	}

	/**
	 * Blocks the current thread until this object is in state x
	 */
	private void waitForState( int x )
	{
		synchronized ( m_state )
		{
			// isInState re-enters the monitor already held here; Java monitors are reentrant.
			// An interrupt does not end the wait; the thread's interrupt status is set again after it.
			boolean interrupted = false;
			while ( !isInState( x ) )
			{
				try
				{
					m_state.wait();
				} catch ( InterruptedException ie )
				{
					interrupted = true;
				}
			}
			if ( interrupted )
				Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sets the state of this object to x
	 */
	private void setState( int x )
	{
		synchronized ( m_state )
		{
			if ( !isInState( x ) )
			{
				m_state.set( x );
				m_state.notifyAll();
			}
		}
	}
}
