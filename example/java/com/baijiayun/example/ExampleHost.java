// The example app host: plays the host's part for a JSON script of JS calls under Robolectric.
package com.baijiayun.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.baijiayun.standin.LiveRoomServer;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCEx;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage: ExampleHost SCRIPT.json. The script is a list of steps, each on a page ("page", default
 * "default"): {"module", "method", "args": [...]}, {"create": component, "ref", "attrs"},
 * {"destroy": ref}, {"wait": ms}, {"grant": permission}, {"push": json, "roomId"}, {"peer": userId, "join"}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Steps without a "page" key resolve to this name, so they all share one page and its modules
     * and components.
     */
    private static final String DEFAULT_PAGE = "default";

    /**
     * args[0] is the script path; it goes through a system property because JUnitCore builds the
     * test class itself, and run() reads the path back from there.
     */
    public static void main(String[] args) {
        System.setProperty("example.script", args[0]);
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the run had no failures; otherwise each failure's stack
        // trace has already gone to stderr and the code is 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A page: the host instance that a module or component lives on. */
    static class Page extends UniSDKInstance {
        final String name;
        /**
         * call() fills this on a module's first use, so later calls on the same page reach the
         * same module instance and its state, while another page gets its own.
         */
        final Map<String, UniModule> modules = new HashMap<>();
        /**
         * Keyed by the step's ref, or by the component name when ref is absent; a create with a
         * key already present replaces the entry.
         */
        final Map<String, UniComponent<?>> components = new HashMap<>();

        Page(String name, Application app) {
            super(app);
            this.name = name;
        }

        @Override
        public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
            // Global events are printed as one line, "event <page> <event> <params as JSON>",
            // which is part of the run's observable output.
            System.out.println("event " + name + " " + eventName + " " + JSON.toJSONString(params));
        }
    }

    private final Map<String, String> pluginClasses = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private LiveRoomServer server;

    @Test
    public void run() throws Exception {
        // Robolectric's log output goes to stdout, interleaved with the event, view and result
        // lines.
        ShadowLog.stream = System.out;
        // package.json is read from the working directory, and each entry under
        // _dp_nativeplugin.android.plugins maps a plugin name to a class name; call() and create
        // steps look classes up only here.
        JSONObject registration = JSON.parseObject(read("package.json"));
        JSONArray plugins = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android")
                .getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            pluginClasses.put(plugin.getString("name"), plugin.getString("class"));
        }
        // The server starts before the first step so its URL can be set as blive.host.url, which
        // RetrofitManager reads when it first builds its service; it is shut down in the finally
        // block even when a step throws.
        server = new LiveRoomServer();
        server.start();
        System.setProperty("blive.host.url", server.url());
        try {
            JSONArray steps = JSON.parseArray(read(System.getProperty("example.script")));
            for (int i = 0; i < steps.size(); i++) {
                step(steps.getJSONObject(i));
                // Draining the main looper after each step lets callbacks posted by that step
                // print before the next step runs.
                idle();
            }
        } finally {
            server.shutdown();
        }
    }

    private void step(JSONObject step) throws Exception {
        // A page is resolved first for every kind of step, so a step names its page even when it
        // does not use it.
        Page page = page(step.getString("page"));
        if (step.containsKey("module")) {
            // args may be absent; call() then passes null for every parameter that is not a
            // JSCallback.
            call(page, step.getString("module"), step.getString("method"), step.getJSONArray("args"));
        } else if (step.containsKey("create")) {
            String name = step.getString("create");
            AbsAttr attrs = new AbsAttr();
            if (step.getJSONObject("attrs") != null) {
                attrs.putAll(step.getJSONObject("attrs"));
            }
            // The class comes from pluginClasses by the create name and needs the (instance,
            // container, data) constructor; the parent is a fresh, empty AbsVContainer.
            UniComponent<?> component = (UniComponent<?>) Class.forName(pluginClasses.get(name))
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(page, new AbsVContainer(), new AbsComponentData(attrs));
            View view = component.createView();
            String ref = step.containsKey("ref") ? step.getString("ref") : name;
            page.components.put(ref, component);
            // The view is identified by its class's simple name and its identity hash in hex, so
            // later output can be matched to it.
            System.out.println("view " + page.name + " " + ref + " "
                    + view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view)));
        } else if (step.containsKey("destroy")) {
            // A ref that is not present makes remove return null, so the step throws and the run
            // fails.
            page.components.remove(step.getString("destroy")).destroy();
        } else if (step.containsKey("wait")) {
            // Real time passes in 10 ms sleeps while the paused main looper's clock moves 10 ms
            // per sleep, so both background threads and delayed main-thread messages make
            // progress; for example, 100 gives about ten rounds, and 0 or less gives none.
            long end = System.currentTimeMillis() + step.getLongValue("wait");
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } else if (step.containsKey("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(step.getString("grant"));
        } else if (step.containsKey("push")) {
            // The "push" value is turned back into JSON text, and the server sends it to the room
            // given by roomId.
            server.push(step.getString("roomId"), JSON.toJSONString(step.get("push")));
        } else if (step.containsKey("peer")) {
            BRTCEx rtc = (BRTCEx) BRTC.sharedInstance(RuntimeEnvironment.getApplication());
            // A missing "join" key reads as false, so the step makes the remote user leave.
            if (step.getBooleanValue("join")) {
                rtc.joinRemoteUser(step.getString("peer"));
            } else {
                rtc.leaveRemoteUser(step.getString("peer"));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Calls a module's JS method as the JS bridge does, creating the module on first use. */
    private void call(Page page, String moduleName, String methodName, JSONArray args) throws Exception {
        UniModule module = page.modules.get(moduleName);
        if (module == null) {
            // Modules need a no-argument constructor; both host fields point at the page so module
            // code reading either one sees the same instance.
            module = (UniModule) Class.forName(pluginClasses.get(moduleName)).getConstructor().newInstance();
            module.mUniSDKInstance = page;
            module.mWXSDKInstance = page;
            page.modules.put(moduleName, module);
        }
        Method method = null;
        // getMethods includes inherited public methods; when several annotated methods share the
        // name, the last one found is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no JS method " + moduleName + "." + methodName);
        }
        String label = methodName;
        // The label gains ".<method>" when the first argument is an object whose "method" is a
        // string, e.g. "invoke" with {"method":"join"} prints as "result default invoke.join ...".
        if (args != null && args.size() > 0 && args.get(0) instanceof JSONObject
                && args.getJSONObject(0).get("method") instanceof String) {
            label += "." + args.getJSONObject(0).getString("method");
        }
        final String resultLabel = label;
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        // JSCallback parameters get a printing callback and consume no script argument, while
        // other parameters take the script arguments in order, null when they run out, cast by
        // fastjson to the parameter type; e.g. (String, JSCallback) with ["a"] gives ["a",
        // callback].
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSCallback.class) {
                values[i] = (JSCallback) data -> System.out.println("result " + page.name + " " + resultLabel
                        + " " + JSON.toJSONString(data));
            } else {
                Object arg = args != null && next < args.size() ? args.get(next) : null;
                next++;
                values[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
        }
        // An exception thrown inside the module method arrives wrapped by reflection and fails the
        // run.
        method.invoke(module, values);
    }

    private Page page(String name) {
        String pageName = name == null ? DEFAULT_PAGE : name;
        return pages.computeIfAbsent(pageName, n -> new Page(n, RuntimeEnvironment.getApplication()));
    }

    private static void idle() {
        // idle() runs only the main-looper tasks that are due now; delayed ones wait for a wait
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String path) throws Exception {
        // Paths are relative to the working directory, and the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
