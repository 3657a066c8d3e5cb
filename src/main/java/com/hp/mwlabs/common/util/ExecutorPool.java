package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEvent;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of daemon worker threads that grows as needed: <code>execute</code>
 * reuses an idle worker or starts a new one, and never waits, because a task
 * may block until a later task runs. Each finished task fires an
 * <code>ObjectPoolEvent</code>; <code>stop</code> lets idle workers end and
 * does not wait for busy ones.
 */
public class ExecutorPool {

    private String m_name = ExecutorPool.class.getName();
    private final CopyOnWriteArrayList m_listeners = new CopyOnWriteArrayList();
    private final AtomicInteger m_active = new AtomicInteger();
    private ExecutorService m_executor;

    public void setName(String name) {
        m_name = name;
    }

    public void addObjectPoolListener(ObjectPoolListener listener) {
        m_listeners.add(listener);
    }

    public void removeObjectPoolListener(ObjectPoolListener listener) {
        m_listeners.remove(listener);
    }

    public synchronized void start() {
        m_executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread worker = new Thread(task, m_name);
                worker.setDaemon(true);
                return worker;
            }
        });
    }

    public synchronized void stop() throws ObjectPoolException {
        m_executor.shutdown();
    }

    /**
     * @return the number of tasks running now.
     */
    public int getActiveCount() {
        return m_active.get();
    }

    public void execute(final Executable executable, final ExecutionContext context) {
        ExecutorService executor;
        synchronized (this) {
            executor = m_executor;
        }
        m_active.incrementAndGet();
        try {
            executor.execute(new Runnable() {
                public void run() {
                    ExecutorPool.this.run(executable, context);
                }
            });
        } catch (RuntimeException e) {
            m_active.decrementAndGet();
            throw e;
        }
    }

    private void run(Executable executable, ExecutionContext context) {
        try {
            executable.execute(context);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            m_active.decrementAndGet();
            ObjectPoolEvent event = new ObjectPoolEvent(this);
            for (Iterator i = m_listeners.iterator(); i.hasNext();) {
                ((ObjectPoolListener) i.next()).handleObjectPoolEvent(event);
            }
        }
    }
}
