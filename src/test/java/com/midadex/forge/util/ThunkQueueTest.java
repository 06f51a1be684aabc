/*
 * Checks that a ThunkQueue keeps working after a queued Runnable throws: the failure goes to the
 * Catcher, later work still runs, and drain returns. queue builds each queue with natural ordering
 * on its Integer keys and a Catcher that records each throwable's message in caught.
 */
package com.midadex.forge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests that work which throws still counts as done. */
public class ThunkQueueTest {
  /**
   * Messages handed to the Catcher; handle is synchronized because the Catcher may be called from
   * a worker thread.
   */
  List caught = new ArrayList();
  List ran = new ArrayList();

  ThunkQueue queue() {
    return new ThunkQueue(new ThreadGroup("test"), Comparator.naturalOrder(), new Catcher() {
        public synchronized void handle(Throwable t) {
          caught.add(t.getMessage());
        }
      });
  }

  Runnable failing(final String message) {
    return new Runnable() {
        public void run() {
          throw new RuntimeException(message);
        }
      };
  }

  @Test
  public void workThatThrowsIsDrainedAndTheWorkerGoesOn() throws Exception {
    ThunkQueue queue = queue();
    queue.add(Integer.valueOf(1), failing("worker"));
    queue.add(Integer.valueOf(1), () -> ran.add("after"));
    // Both thunks are queued before any worker exists; starting one worker is what lets them run.
    queue.setNumWorkers(1);
    // drain must return within ten seconds, which it can only do if a thunk that threw still
    // counts as finished.
    assertTimeoutPreemptively(Duration.ofSeconds(10), queue::drain);
    assertEquals(List.of("worker"), caught);
    assertEquals(List.of("after"), ran);
    // Sets the worker count back to zero before the second queue is used.
    queue.setNumWorkers(0);

    ThunkQueue helped = queue();
    helped.add(Integer.valueOf(2), failing("helper"));
    // help with key 1 is expected to pass the queued work's RuntimeException to the caller; the
    // drain afterwards must still return, so that thunk also counts as done.
    assertThrows(RuntimeException.class, () -> helped.help(Integer.valueOf(1)));
    assertTimeoutPreemptively(Duration.ofSeconds(10), helped::drain);
  }
}
