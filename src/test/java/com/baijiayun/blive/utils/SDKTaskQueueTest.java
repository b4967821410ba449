/*
 * Drives SDKTaskQueue with items that record "run" and "cancel" and a listener that records
 * "start", "ask" (with the error code, if any) and "finished". The listener pauses on any error,
 * and it stops the queue instead when stopOnError is set. expect() idles the host page so that
 * posted steps run, then compares the full log in order.
 */
package com.baijiayun.blive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.baijiayun.blive.context.BLiveError;
import com.baijiayun.uniplugin.HostPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKTaskQueueTest {
    private final List<String> log = new ArrayList<>();
    /**
     * When set, the listener calls stop() from inside the pause callback; the queue re-checks its
     * state afterwards, so the stop wins over the pause.
     */
    private boolean stopOnError;

    private final SDKTaskQueue queue = new SDKTaskQueue(new SDKTaskQueue.BTaskQueueListener() {
        @Override
        public void onTaskQueueShouldStart(SDKTaskQueue q) {
            log.add("start");
        }

        @Override
        public boolean areYouNeedPauseTheTaskQueue(SDKTaskQueue q, SDKTaskQueue.TaskItem task) {
            BLiveError error = task.getError();
            log.add("ask " + task.getTaskName() + (error == null ? "" : " " + error.getCode()));
            if (error != null && stopOnError) {
                q.stop();
            }
            // Any error pauses the queue at that item; a result lets it go on to the next one.
            return error != null;
        }

        @Override
        public void onTaskQueueFinished(SDKTaskQueue q) {
            log.add("finished");
        }
    });

    private Item item(String name) {
        Item item = new Item(name);
        queue.addTaskItem(item);
        return item;
    }

    private void expect(String... entries) {
        HostPage.idle();
        // The entries are joined and compared as one string, so order, missing and extra entries
        // all fail.
        assertEquals(String.join(", ", entries), String.join(", ", log));
    }

    @Test
    public void itemsRunInTurnOnTheirFirstOutcomeAndTheQueueFinishesAfterTheLast() {
        Item a = item("a");
        Item b = item("b");
        queue.start();
        // "start" comes from start() itself, while "run a" shows only after idling because the
        // item is begun through the handler.
        expect("start", "run a");
        a.setResult(true);
        // The second outcome is dropped because the item has already ended, so "ask a" appears
        // once and carries no error code.
        a.setError(BLiveError.getNewError(-1));
        expect("start", "run a", "ask a", "run b");
        b.setResult(true);
        // A second start() does nothing: the state is no longer Initial, so no second "start"
        // entry is logged.
        queue.start();
        expect("start", "run a", "ask a", "run b", "ask b", "finished");
        assertEquals(SDKTaskQueue.TaskQueueState.Finished, queue.getState());
    }

    @Test
    public void aPausedItemRunsAgainOnRetryUntilTheListenerStopsTheQueue() {
        Item a = item("a");
        Item b = item("b");
        queue.start();
        // Lets "a" begin before it ends, since an item starts out already ended and an outcome
        // before begin would be ignored.
        HostPage.idle();
        a.setError(BLiveError.getNewError(-1));
        expect("start", "run a", "ask a -1");
        assertEquals(SDKTaskQueue.TaskQueueState.Paused, queue.getState());
        // retry() returns the queue to Running and begins "a" again; it now ends with a result, so
        // "b" runs next.
        queue.retry();
        HostPage.idle();
        a.setResult(true);
        expect("start", "run a", "ask a -1", "run a", "ask a", "run b");

        stopOnError = true;
        b.setError(BLiveError.getNewError(-2));
        HostPage.idle();
        // The listener has already stopped the queue, cancelling "b", so this retry finds the
        // state Stopped rather than Paused and does nothing.
        queue.retry();
        expect("start", "run a", "ask a -1", "run a", "ask a", "run b", "ask b -2", "cancel b");
        assertEquals(SDKTaskQueue.TaskQueueState.Stopped, queue.getState());
    }

    @Test
    public void stopCancelsTheRunningItemAndDropsItsLateOutcome() {
        Item a = item("a");
        item("b");
        queue.start();
        HostPage.idle();
        // stop() cancels the current item at once and clears every item's queue reference.
        queue.stop();
        assertNull(a.getQueue());
        // With no queue set, the late result ends "a" but posts nothing, so no "ask a" is logged.
        a.setResult(true);
        expect("start", "run a", "cancel a");
    }

    private class Item extends SDKTaskQueue.TaskItem<Boolean> {
        private final String name;

        Item(String name) {
            // The constructor takes a listener but keeps none, so null is passed.
            super(null);
            this.name = name;
        }

        @Override
        public void run() {
            log.add("run " + name);
        }

        @Override
        public void onCancel() {
            log.add("cancel " + name);
        }

        @Override
        public String getTaskName() {
            return name;
        }
    }
}
