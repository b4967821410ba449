package com.baijiayun.blive.utils;

import android.os.Handler;
import android.os.Looper;

import com.baijiayun.blive.context.BLiveError;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its items one at a time, in the order added, on the main thread. An item ends when it
 * calls setResult or setError; the listener is then asked whether to pause (retry() runs the
 * paused item again), and after the last item the queue reports that it has finished.
 */
public class SDKTaskQueue {

    public enum TaskQueueState {
        Initial, Running, Paused, Finished, Stopped
    }

    public interface BTaskQueueListener {
        void onTaskQueueShouldStart(SDKTaskQueue queue);

        /// called after each item ends; true pauses the queue at that item
        boolean areYouNeedPauseTheTaskQueue(SDKTaskQueue queue, TaskItem task);

        void onTaskQueueFinished(SDKTaskQueue queue);
    }

    /// the type an item is constructed with; its callers hand none
    public interface BTaskItemListener {
    }

    public abstract static class TaskItem<T> {
        private SDKTaskQueue queue;
        private BLiveError error;
        private boolean ended = true;

        public TaskItem(BTaskItemListener listener) {
        }

        public abstract void run();

        public void onCancel() {
        }

        public abstract String getTaskName();

        public void setResult(T result) {
            end(null);
        }

        public void setError(BLiveError error) {
            end(error);
        }

        public BLiveError getError() {
            return error;
        }

        /// null once the queue has been stopped
        public SDKTaskQueue getQueue() {
            return queue;
        }

        private void begin() {
            synchronized (this) {
                error = null;
                ended = false;
            }
            run();
        }

        private void end(BLiveError error) {
            synchronized (this) {
                // Only the first outcome of a run ends it and is kept.
                if (ended) {
                    return;
                }
                ended = true;
                this.error = error;
            }
            SDKTaskQueue q = queue;
            if (q != null) {
                q.onItemEnded(this);
            }
        }
    }

    private final BTaskQueueListener listener;
    private final List<TaskItem<?>> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile TaskQueueState state = TaskQueueState.Initial;
    private int index = 0;

    public SDKTaskQueue(BTaskQueueListener listener) {
        this.listener = listener;
    }

    public void addTaskItem(TaskItem<?> item) {
        item.queue = this;
        items.add(item);
    }

    public TaskQueueState getState() {
        return state;
    }

    public void start() {
        if (state != TaskQueueState.Initial) {
            return;
        }
        state = TaskQueueState.Running;
        if (listener != null) {
            listener.onTaskQueueShouldStart(this);
        }
        runCurrent();
    }

    /// runs the paused item again
    public void retry() {
        if (state != TaskQueueState.Paused) {
            return;
        }
        state = TaskQueueState.Running;
        runCurrent();
    }

    /// cancels the running item; from now on no item belongs to this queue
    public void stop() {
        boolean active = state == TaskQueueState.Running || state == TaskQueueState.Paused;
        TaskItem<?> current = active && index < items.size() ? items.get(index) : null;
        state = TaskQueueState.Stopped;
        for (TaskItem<?> item : items) {
            item.queue = null;
        }
        if (current != null) {
            current.onCancel();
        }
    }

    private void runCurrent() {
        handler.post(() -> {
            if (state != TaskQueueState.Running) {
                return;
            }
            if (index >= items.size()) {
                state = TaskQueueState.Finished;
                if (listener != null) {
                    listener.onTaskQueueFinished(this);
                }
                return;
            }
            BLiveLogger.d("SDKTaskQueue", "run " + items.get(index).getTaskName());
            items.get(index).begin();
        });
    }

    private void onItemEnded(TaskItem<?> item) {
        handler.post(() -> {
            if (state != TaskQueueState.Running || index >= items.size() || items.get(index) != item) {
                return;
            }
            boolean pause = listener != null && listener.areYouNeedPauseTheTaskQueue(this, item);
            // The listener may have stopped the queue.
            if (state != TaskQueueState.Running) {
                return;
            }
            if (pause) {
                state = TaskQueueState.Paused;
                return;
            }
            index++;
            runCurrent();
        });
    }
}
