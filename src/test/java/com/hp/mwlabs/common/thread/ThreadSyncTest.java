package com.hp.mwlabs.common.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
      final long delay = 40L * i;
      sync.add(self);
      threads.add(new Thread(() -> {
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          return;
        }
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
}
