package com.baijiayun.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A page of the app host in tests: creates modules as the host does and records the global events. */
public class HostPage extends UniSDKInstance {
    public final List<String> names = new ArrayList<>();
    public final List<List<?>> data = new ArrayList<>();
    public boolean destroyed;
    private final Set<Integer> taken = new HashSet<>();

    public HostPage() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public boolean isDestroy() {
        return destroyed;
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        names.add(eventName);
        data.add((List<?>) params.get("data"));
    }

    public <T extends UniModule> T module(Class<T> type) throws Exception {
        T module = type.getConstructor().newInstance();
        module.mUniSDKInstance = this;
        module.mWXSDKInstance = this;
        return module;
    }

    /** The arguments of the last event of that name, or null. */
    public List<?> last(String eventName) {
        int i = names.lastIndexOf(eventName);
        return i < 0 ? null : data.get(i);
    }

    /**
     * Runs the main looper, in real time, until an event of that name that no earlier await returned has come,
     * or the time is up; returns its arguments, or null.
     */
    public List<?> await(String eventName, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(eventName) && taken.add(i)) {
                    return data.get(i);
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
