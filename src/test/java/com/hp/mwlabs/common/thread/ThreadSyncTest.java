/*
 * Tests ThreadSync as a barrier. Every party is registered with add before any thread calls sync,
 * and sync returns to a party only once every registered party has called it. One test staggers
 * three arrivals and checks what each thread sees on leaving. The other checks that an interrupt
 * does not release a waiter early.
 */
package com.hp.mwlabs.common.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ThreadSyncTest {
  @Test
  @Timeout(20)
  void threadsLeaveOnlyWhenAllHaveArrived() throws Exception {
    final ThreadSync sync = new ThreadSync();
    final AtomicInteger arrived = new AtomicInteger();
    final List<Integer> seen = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      final Object self = "t" + i;
      // Delays of 0, 40 and 80 ms make the threads reach sync one after another.
      final long delay = 40L * i;
      sync.add(self);
      threads.add(new Thread(() -> {
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          return;
        }
        // The count is raised before sync, so a thread that leaves the barrier only after all have
        // arrived must read 3.
        arrived.incrementAndGet();
        sync.sync(self);
        synchronized (seen) {
          seen.add(arrived.get());
        }
      }));
    }
    for (Thread t : threads) {
      t.start();
    }
    for (Thread t : threads) {
      t.join();
    }
    assertEquals(List.of(3, 3, 3), seen);
  }

  @Test
  @Timeout(20)
  void anInterruptedThreadStillWaitsForTheOthers() throws Exception {
    final ThreadSync sync = new ThreadSync();
    sync.add("a");
    sync.add("b");
    final Thread waiter = new Thread(() -> sync.sync("a"));
    waiter.start();
    // Polling until the thread is parked means the interrupt lands while it is waiting inside
    // sync.
    while (waiter.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    waiter.interrupt();
    // The waiter gets half a second while b has not arrived; if it is still alive, the interrupt
    // did not end its wait.
    waiter.join(500);
    assertTrue(waiter.isAlive(), "left sync before b arrived");
    sync.sync("b");
    waiter.join();
  }
}
