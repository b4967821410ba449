/*
 * Tests BliveModule in pure RTC mode and checks its effects on the BRTC shared instance, reading
 * that instance's private fields by reflection: views, render parameters, mute sets, volumes,
 * encoder settings and the experimental API string. Setup clears the singletons, grants camera and
 * microphone, creates the module on a HostPage and enters room m1 as user me. View components
 * created on that page show the stream state through their background: DKGRAY while video flows,
 * BLACK when muted, none when stopped. Volume and statistics events come from advancing the main
 * looper's clock by fixed spans.
 */
package com.baijiayun.uniplugin.blive;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.uniplugin.BliveLocalViewComponent;
import com.baijiayun.uniplugin.BliveRemoteViewComponent;
import com.baijiayun.uniplugin.BliveScreenViewComponent;
import com.baijiayun.uniplugin.BliveUniAppViewStore;
import com.baijiayun.uniplugin.HostPage;

import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCEx;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Camera, microphone, remote views, screen share, snapshot and settings, in a pure RTC room. */
@RunWith(RobolectricTestRunner.class)
public class BliveMediaTest {
    private HostPage page;
    private BliveModule m;
    /**
     * Typed as BRTCEx so tests can call joinRemoteUser and leaveRemoteUser to stand in for a peer.
     */
    private BRTCEx rtc;

    @Before
    public void enterPureRtcRoom() throws Exception {
        // Runs the teardown first, so singletons left by an earlier test or class do not carry
        // over.
        reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        page = new HostPage();
        m = page.module(BliveModule.class);
        // sharedInstance, then pure RTC mode, then enterRoom, in that order.
        m.sharedInstance();
        m.enablePureRtcMode(true);
        m.enterRoom(json("sdkAppId", "app", "userSig", "sig", "roomId", "m1", "userId", "me"));
        // The assertions below read the module's effects from this shared instance.
        rtc = (BRTCEx) BRTC.sharedInstance(RuntimeEnvironment.getApplication());
        HostPage.idle();
        assertEquals(1, count("onEnterRoom"));
    }

    @After
    public void reset() {
        // Destroys both shared instances and the view registry, then idles so any posted work
        // finishes before the next test.
        BLive.destroySharedInstance();
        BRTC.destroySharedInstance();
        BliveUniAppViewStore.getInstance().clearAll();
        HostPage.idle();
    }

    @Test
    public void localPreviewSwitchesCameraStopsAndNeedsPermission() {
        // The local view exists before the preview starts, so the preview has somewhere to draw.
        View view = new BliveLocalViewComponent(page, new AbsVContainer(), new AbsComponentData(new AbsAttr()))
                .createView();
        m.startLocalPreview(json("isFrontCamera", true));
        HostPage.idle();
        assertEquals(1, count("onCameraDidReady"));
        assertEquals(Collections.singletonList(0), page.last("onSendFirstLocalVideoFrame"));
        assertEquals(Color.DKGRAY, color(view));
        m.switchCamera(false);
        // switchCamera(false) leaves the device manager's frontCamera field false.
        assertFalse(ReflectionHelpers.<Boolean>getField(rtc.getDeviceManager(), "frontCamera"));
        m.muteLocalVideo(true);
        assertEquals(Color.BLACK, color(view));
        m.stopLocalPreview();
        assertNull(view.getBackground());

        // With the camera denied, the preview raises onError -1314 instead of a second
        // onCameraDidReady, and the view gets no background.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        m.startLocalPreview(json("isFrontCamera", true));
        HostPage.idle();
        assertEquals(-1314, page.last("onError").get(0));
        assertEquals(1, count("onCameraDidReady"));
        assertNull(view.getBackground());
    }

    @Test
    public void microphoneStartsMutesStopsAndNeedsPermission() {
        // Quality 1 with volume evaluation every 100; each voice() read advances one period and
        // returns the local level: 100 live, 0 when muted or stopped.
        m.startLocalAudio(1);
        m.enableAudioVolumeEvaluation(100);
        HostPage.idle();
        assertEquals(1, count("onMicDidReady"));
        assertEquals(1, count("onSendFirstLocalAudioFrame"));
        assertEquals(100, voice());
        m.muteLocalAudio(true);
        assertEquals(0, voice());
        m.muteLocalAudio(false);
        assertEquals(100, voice());
        m.stopLocalAudio();
        assertEquals(0, voice());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        m.startLocalAudio(1);
        HostPage.idle();
        // A denied microphone gives -1317, and onMicDidReady is not raised again.
        assertEquals(-1317, page.last("onError").get(0));
        assertEquals(1, count("onMicDidReady"));
    }

    @Test
    public void remoteUserJoinsIsShownAndLeavesWithRemoteAudioControls() {
        AbsAttr attrs = new AbsAttr();
        attrs.put("viewId", "v1");
        View view = new BliveRemoteViewComponent(page, new AbsVContainer(), new AbsComponentData(attrs)).createView();
        // carol is not in the room, so this start yields no first frame.
        m.startRemoteView(json("userId", "carol", "viewId", "v1", "streamType", 0));
        rtc.joinRemoteUser("bob");
        HostPage.idle();
        assertEquals(0, count("onFirstVideoFrame"));
        assertEquals(Collections.singletonList("bob"), page.last("onRemoteUserEnterRoom"));
        assertEquals(Arrays.asList("bob", true), page.last("onUserVideoAvailable"));
        assertEquals(Arrays.asList("bob", true), page.last("onUserAudioAvailable"));
        // The viewId matches the component's "viewId" attribute, so bob's video shows in that
        // view.
        m.startRemoteView(json("userId", "bob", "viewId", "v1"));
        HostPage.idle();
        // The arguments are user, stream type 0, then width 640 and height 360.
        assertEquals(Arrays.asList("bob", 0, 640, 360), page.last("onFirstVideoFrame"));
        assertEquals(Collections.singletonList("bob"), page.last("onFirstAudioFrame"));
        assertEquals(Color.DKGRAY, color(view));
        // mirrorType 1 gives Enable and fillMode 1 gives Fit; the parameters are stored under
        // "bob#0", the user id plus stream type.
        m.setRemoteRenderParams(json("userId", "bob", "mirrorType", 1, "rotation", 90, "fillMode", 1));
        BRTCDef.BRTCRenderParams p = remoteRender("bob#0");
        assertEquals(BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeEnable, p.mirrorType);
        assertEquals(BRTCDef.BRTCVideoRotation.BRTCVideoRotation_90, p.rotation);
        assertEquals(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit, p.fillMode);
        m.muteRemoteVideoStream(json("userId", "bob", "streamType", 0, "mute", true));
        assertEquals(Color.BLACK, color(view));
        m.stopRemoteView(json("userId", "bob"));
        assertNull(view.getBackground());
        // After leaving, video availability turns false and onRemoteUserLeaveRoom carries reason
        // 0.
        rtc.leaveRemoteUser("bob");
        HostPage.idle();
        assertEquals(Arrays.asList("bob", false), page.last("onUserVideoAvailable"));
        assertEquals(Arrays.asList("bob", 0), page.last("onRemoteUserLeaveRoom"));

        // Remote audio settings for bob are still recorded in the RTC fields after he has left.
        m.muteRemoteAudio(json("userId", "bob", "mute", true));
        assertTrue(ReflectionHelpers.<Set<String>>getField(rtc, "mutedRemoteAudio").contains("bob"));
        m.setRemoteAudioVolume(json("userId", "bob", "volume", 40));
        assertEquals(40, (int) ReflectionHelpers.<Map<String, Integer>>getField(rtc, "remoteVolumes").get("bob"));
        m.muteAllRemoteAudio(true);
        assertTrue(ReflectionHelpers.<Boolean>getField(rtc, "allRemoteAudioMuted"));
        m.setAudioPlayoutVolume(30);
        assertEquals(30, rtc.getAudioPlayoutVolume());
    }

    @Test
    public void screenCaptureStartsPausesResumesStops() {
        View view = new BliveScreenViewComponent(page, new AbsVContainer(), new AbsComponentData(new AbsAttr()))
                .createView();
        // The statistics check below sees these values back: 640, 360, 15, 500 and stream type 1.
        m.startScreenCapture(json("width", 640, "height", 360, "fps", 15, "bitrate", 500, "streamType", 1));
        HostPage.idle();
        assertEquals(1, count("onScreenCaptureStarted"));
        assertEquals(Color.DKGRAY, color(view));
        assertEquals(Arrays.asList(640, 360, 15, 500, 1), localStatistics());
        m.pauseScreenCapture();
        HostPage.idle();
        assertEquals(1, count("onScreenCapturePaused"));
        assertEquals(Color.BLACK, color(view));
        m.resumeScreenCapture();
        HostPage.idle();
        assertEquals(1, count("onScreenCaptureResumed"));
        assertEquals(Color.DKGRAY, color(view));
        m.stopScreenCapture();
        HostPage.idle();
        // Stopping raises onScreenCaptureStopped with 0 and clears the view background.
        assertEquals(Collections.singletonList(0), page.last("onScreenCaptureStopped"));
        assertNull(view.getBackground());
    }

    @Test
    public void snapshotCarriesBase64Jpeg() {
        m.startLocalPreview(json("isFrontCamera", true));
        m.snapshotVideo(json("streamType", 0));
        HostPage.idle();
        byte[] jpeg = Base64.decode((String) page.last("onSnapshotVideo").get(0), Base64.DEFAULT);
        // A JPEG begins with the bytes 0xFF 0xD8; here the decoded image is 1 pixel wide.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertEquals(1, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // A stream that no view shows gives an empty string, not null.
        m.snapshotVideo(json("userId", "nobody"));
        HostPage.idle();
        assertEquals(Collections.singletonList(""), page.last("onSnapshotVideo"));
    }

    @Test
    public void encoderRenderBeautyRouteAndExperimentalSettings() {
        m.startLocalPreview(json("isFrontCamera", true));
        // videoResolutionMode 1 gives Portrait; local statistics then report stream type 0.
        m.setVideoEncoderParam(json("videoWidth", 960, "videoHeight", 540, "videoFps", 20, "videoBitrate", 900,
                "videoResolutionMode", 1));
        assertEquals(Arrays.asList(960, 540, 20, 900, 0), localStatistics());
        assertEquals(BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait, encoder().resolutionMode);
        // mirrorType 2 gives Disable, and the rotation 180 passes through.
        m.setLocalRenderParams(json("mirrorType", 2, "rotation", 180, "fillMode", 1));
        BRTCDef.BRTCRenderParams p = ReflectionHelpers.getField(rtc, "localRenderParams");
        assertEquals(BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeDisable, p.mirrorType);
        assertEquals(BRTCDef.BRTCVideoRotation.BRTCVideoRotation_180, p.rotation);
        assertEquals(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit, p.fillMode);
        m.setBeautyLevel(45);
        m.setWhitenessLevel(30);
        // Levels are read as percentages: 45 is stored as 0.45 and 30 as 0.3.
        assertEquals(0.45f, ReflectionHelpers.<Float>getField(rtc.getBeautyManager(), "beautyLevel"), 1e-6);
        assertEquals(0.3f, ReflectionHelpers.<Float>getField(rtc.getBeautyManager(), "whitenessLevel"), 1e-6);
        // Route 1 gives Earpiece.
        m.setAudioRoute(1);
        assertEquals(BRTCDef.BRTCAudioRoute.BRTCAudioRouteEarpiece,
                ReflectionHelpers.getField(rtc.getDeviceManager(), "audioRoute"));
        m.callExperimentalAPI(json("api", "enableX", "params", json("on", true)));
        // The API name and params are stored as a JSON string that parses back to the same object.
        assertEquals(json("api", "enableX", "params", json("on", true)),
                JSON.parseObject(ReflectionHelpers.<String>getField(rtc, "experimentalApi")));
    }

    @Test
    public void numberReadersClampAndDefault() {
        // Stream type clamps into Big..Sub; mirror type into Auto..Disable; rotation falls back to 0;
        // fill mode is Fill for 0 or missing, else Fit.
        m.setRemoteRenderParams(json("userId", "bob", "streamType", 9, "mirrorType", 7, "rotation", 45));
        m.setRemoteRenderParams(json("userId", "bob", "streamType", -4, "mirrorType", -1, "rotation", 270,
                "fillMode", 3));
        BRTCDef.BRTCRenderParams sub = remoteRender("bob#2");
        BRTCDef.BRTCRenderParams big = remoteRender("bob#0");
        assertEquals(Arrays.asList(BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeDisable,
                BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0, BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill),
                Arrays.asList(sub.mirrorType, sub.rotation, sub.fillMode));
        assertEquals(Arrays.asList(BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeAuto,
                BRTCDef.BRTCVideoRotation.BRTCVideoRotation_270, BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit),
                Arrays.asList(big.mirrorType, big.rotation, big.fillMode));

        // A missing stream type mutes the big stream.
        m.startRemoteView(json("userId", "bob", "streamType", 0));
        m.muteRemoteVideoStream(json("userId", "bob", "mute", true));
        assertEquals(Color.BLACK, color(BliveUniAppViewStore.getInstance().findRemoteView("bob").getView()));

        // Quality 5 gives Music and -2 gives Speech.
        m.startLocalAudio(5);
        assertEquals(BRTCDef.BRTCAudioQuality.BRTCAudioQualityMusic, ReflectionHelpers.getField(rtc, "audioQuality"));
        m.startLocalAudio(-2);
        assertEquals(BRTCDef.BRTCAudioQuality.BRTCAudioQualitySpeech, ReflectionHelpers.getField(rtc, "audioQuality"));

        m.setVideoEncoderParam(json("videoWidth", 320, "videoHeight", 240, "videoFps", 15, "videoBitrate", 300,
                "videoResolutionMode", 9));
        assertEquals(BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModeLandscape, encoder().resolutionMode);
        m.setVideoEncoderParam(json("videoWidth", 320, "videoHeight", 240, "videoFps", 15, "videoBitrate", 300));
        assertEquals(BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModeAuto, encoder().resolutionMode);
        // Any of the four at 0 (or missing) is refused and leaves the encoder as it was.
        m.setVideoEncoderParam(json("videoWidth", 640, "videoHeight", 480, "videoFps", 15));
        assertEquals(-1, page.last("onError").get(0));
        // The refused call leaves the width set by the previous call, 320.
        assertEquals(320, encoder().width);

        // Screen share with one size key missing uses 1280x720 at 10 fps, 800, on the sub stream.
        m.startScreenCapture(json("width", 640, "height", 360, "fps", 15));
        // The stream type in statistics is 2, the sub stream.
        assertEquals(Arrays.asList(1280, 720, 10, 800, 2), localStatistics());
    }

    @Test
    public void missingParamsOrUserIdReportMinusOne() {
        // Six remote calls, each given null and then a JSON without userId, make 12 errors; five
        // more from null params and one from callExperimentalAPI(null) make the 17 counted below.
        List<Consumer<JSONObject>> calls = Arrays.asList(m::startRemoteView, m::stopRemoteView,
                m::setRemoteRenderParams, m::muteRemoteAudio, m::muteRemoteVideoStream, m::setRemoteAudioVolume);
        for (Consumer<JSONObject> call : calls) {
            call.accept(null);
            call.accept(json("streamType", 0, "mute", true, "volume", 5));
        }
        List<Consumer<JSONObject>> others = Arrays.asList(m::startLocalPreview, m::startScreenCapture,
                m::snapshotVideo, m::setLocalRenderParams, m::setVideoEncoderParam);
        for (Consumer<JSONObject> call : others) {
            call.accept(null);
        }
        m.callExperimentalAPI(null);
        HostPage.idle();
        // Every event from the first onError on must be onError with -1, and none of the calls may
        // leave a trace in the RTC fields.
        int first = page.names.indexOf("onError");
        assertEquals(Collections.nCopies(17, "onError"), page.names.subList(first, page.names.size()));
        for (int i = first; i < page.names.size(); i++) {
            assertEquals(-1, page.data.get(i).get(0));
        }
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(rtc, "views").isEmpty());
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(rtc, "remoteRenderParams").isEmpty());
        assertTrue(ReflectionHelpers.<Set<?>>getField(rtc, "mutedRemoteAudio").isEmpty());
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(rtc, "remoteVolumes").isEmpty());
        assertNull(ReflectionHelpers.getField(rtc, "experimentalApi"));
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private int count(String event) {
        return Collections.frequency(page.names, event);
    }

    /**
     * Expects a ColorDrawable background; a view without one throws here.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private BRTCDef.BRTCRenderParams remoteRender(String key) {
        // Keys are the user id, "#", then the stream type, e.g. "bob#0".
        return ReflectionHelpers.<Map<String, BRTCDef.BRTCRenderParams>>getField(rtc, "remoteRenderParams").get(key);
    }

    private BRTCDef.BRTCVideoEncParam encoder() {
        return ReflectionHelpers.getField(rtc, "encParam");
    }

    /** The local volume in the next onUserVoiceVolume (evaluation every 100 ms). */
    private int voice() {
        // Advancing 100 ms lets one volume evaluation fire; the first userVolumes entry is the
        // local one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String json = (String) page.last("onUserVoiceVolume").get(0);
        return JSON.parseObject(json).getJSONArray("userVolumes").getJSONObject(0).getIntValue("volume");
    }

    /** Width, height, frame rate, bitrate and stream type of the single local entry of the next onStatistics. */
    private List<Integer> localStatistics() {
        int before = count("onStatistics");
        // Two seconds must bring exactly one new onStatistics; the first entry of localArray is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before + 1, count("onStatistics"));
        JSONObject s = JSON.parseObject((String) page.last("onStatistics").get(0)).getJSONArray("localArray")
                .getJSONObject(0);
        return Arrays.asList(s.getInteger("width"), s.getInteger("height"), s.getInteger("frameRate"),
                s.getInteger("videoBitrate"), s.getInteger("streamType"));
    }
}
