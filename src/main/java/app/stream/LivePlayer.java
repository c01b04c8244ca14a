/*
 * Drives live-channel playback from the main thread. When a channel's streams or time-shift
 * segments arrive, it picks a starting entry, stops any current playback and, after a 100 ms
 * delay, resolves the entry's link on a background PlayTask. The task crawls the link, builds a
 * PlayInfo and posts it back as message 3. The handler then configures the decoder and hands the
 * URL and headers to the host through reflective Bridge calls; a failed parse posts message 2,
 * which moves to the next entry. Index, defaultIndex, stream, segment and the cycle counter are
 * shared mutable state. A positive timeshiftMs switches every path from the stream list to the
 * segment list, and releaseChannel resets all of it between channels.
 */
package app.stream;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.elinkway.spider.SpiderAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stream.ChannelProto.ChannelItem;
import app.stream.ChannelProto.Segment;

/**
 * 负责直播播放的核心类，管理播放流程、解码器选择、流切换等。
 */
public class LivePlayer {
    /** 上下文 */
    public Context context;
    /** 统计使用时长的起始时间 */
    public long startTime = -1L;
    /** 上一个播放流的索引 */
    public int previousIndex = -1;
    /**
     * Holds the last URL chosen per channel, keyed by channelId; selectStream writes it and
     * onStreamsFetched reads it back to pick the starting stream.
     */
    public StreamConfigStore streamConfigStore;
    /**
     * Its countCycle result decides whether rotation gives up once the index wraps back to
     * defaultIndex; releaseChannel resets it.
     */
    public StreamsCycleStrategy streamCounter;
    /**
     * Supplies a preferred source that playNext jumps to before resuming the normal rotation, but
     * only while its channelId matches the current channel.
     */
    public SourceSelector sourceSelector;
    public BufferHandler bufferHandler;
    public TimeoutHandler timeoutHandler;
    /**
     * The current channel; it is set to the empty string by releaseChannel, and the stream
     * callbacks drop results whose channel id differs from it.
     */
    public String channelId;
    public List<ChannelItem> streams;
    /**
     * Index of the entry chosen by onStreamsFetched; when playNext wraps back to it, one full pass
     * over the list has been made.
     */
    public int defaultIndex;
    public ChannelItem stream;
    public List<Segment> segments;
    public Segment segment;
    public PlayInfo playInfo;
    /**
     * A positive value selects segment mode in selectStream, playNext, startPlay and hasNoStreams;
     * releaseChannel sets it to -1, which selects stream mode.
     */
    public long timeshiftMs;
    public List<ChannelItem> backupUrls;
    public Map<String, String> channelInfo;
    public PlayPrefsHolder prefsHolder;
    public ChannelStreamsCache streamFetcher;
    public DecoderConfig playerConfig;
    /**
     * Position in streams or segments, depending on timeshiftMs; playNext wraps it to 0 at the end
     * of the list.
     */
    public int index = 0;

    /**
     * Starts the use-time clock, then builds the helpers; TimeoutHandler, BufferHandler,
     * PlaybackStats and ErrorStrategy receive this player.
     */
    public LivePlayer(Context context) {
        this.context = context;
        this.startTime = SystemClock.uptimeMillis();
        this.streamConfigStore = new StreamConfigStore(this.context);
        this.prefsHolder = new PlayPrefsHolder(this.context);
        // Build time plus OS release forms the stamp that onPlayerInfo saves with play_type, so a
        // learned play_type is dropped after a system update.
        String currentVersion = Build.TIME + "_" + Build.VERSION.RELEASE;
        KeyValueStore keyValueStore = this.prefsHolder.store;
        String preferenceVersion = keyValueStore != null ? keyValueStore.getString("play_type_time", "") : "";
        // A missing store skips the clear; otherwise any stamp mismatch, including a stamp never
        // written, wipes the whole store.
        if (keyValueStore != null && !currentVersion.equals(preferenceVersion)) {
            this.prefsHolder.store.clear();
        }
        this.streamFetcher = new ChannelStreamsCache(this.context);
        this.streamCounter = new StreamsCycleStrategy();
        this.sourceSelector = new SourceSelector();
        this.timeoutHandler = new TimeoutHandler(this);
        this.bufferHandler = new BufferHandler(this);
        this.playbackStats = new PlaybackStats(this);
        this.errorStrategy = new ErrorStrategy(this);
        this.playerConfig = new DecoderConfig(this.context);
    }

    /**
     * Declared after the constructor but assigned inside it; Java runs field initializers before
     * the constructor body, so the position does not matter.
     */
    public PlaybackStats playbackStats;
    public ErrorStrategy errorStrategy;

    /** 解码器切换相关 */
    public int renderStartCount = 0;
    /**
     * Counts consecutive startPlay calls that resolve to the same link as the previous one; a
     * different link resets it to 0. It is sent to analytics.
     */
    public int retryCount = 0;
    /**
     * The resolved link of the last startPlay, before any timeshift parameter is appended; it is
     * also checked by the message-3 branch.
     */
    public String lastPlayLink;
    /** 传给 Bridge.setDecoder 的模式，-1 表示未设置 */
    public int decoderMode = -1;

    /**
     * Bound to the main looper, so the restart delay, the PlayTask results and the host calls all
     * run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        /**
         * 处理消息循环中的各种事件：播放启动、超时重试以及 PlayInfo 就绪后的 Bridge 分发。
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Starts from playerConfig.decoderType, not from the decoder field that
                    // switchAnotherDecoder toggles.
                    startPlay(playerConfig.decoderType);
                    break;
                case 2:
                    // Message 2 is posted by PlayTask when no PlayInfo could be built; reason 60
                    // is passed on to analytics.
                    playNext(60);
                    break;
                case 3:
                    playInfo = (PlayInfo) msg.obj;
                    // configure sets playerConfig.decoder, which picks one of the branches below;
                    // values other than 0, 1 and 3 make no decoder call.
                    playerConfig.configure(playInfo.decoderType, playInfo.playerType, playInfo.url);

                    int decoder = playerConfig.decoder;
                    if (decoder == 0) {
                        try {
                            SpiderUtil.invokeMethod(null, Bridge.hostClass, "useHardPlayer", new Object[0]);
                        } catch (Throwable e) {
                            Log.e("LiveHost", "", e);
                        }
                    } else if (decoder == 1) {
                        Bridge.resetDecoder();
                        String model;
                        // Mode 0 is used below API 16, for an empty model, or for either of the
                        // two listed models; every other device gets mode 1.
                        int mode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || SpiderUtil.isEmpty(model = Build.MODEL) || model.equals("MiBOX_mini") || model.equals("VIDAA_TV")) ? 0 : 1;
                        // decoderMode starts at -1, so the first pass always calls setDecoder;
                        // later passes call it only when the mode changes.
                        if (mode != decoderMode) {
                            decoderMode = mode;
                            Bridge.setDecoder(decoderMode);
                        }
                    } else if (decoder == 3) {
                        // Decoder 3 forces mode 0 on every dispatch, without comparing against the
                        // previous mode.
                        Bridge.resetDecoder();
                        decoderMode = 0;
                        Bridge.setDecoder(decoderMode);
                    }

                    PlaySession currentSession = Bridge.currentSession;
                    if (currentSession != null) {
                        // A value of 0 means not yet measured, so the time from session creation
                        // to the end of parsing is stored once per session.
                        if (currentSession.playDuration == 0) {
                            currentSession.playDuration = System.currentTimeMillis() - currentSession.createTime;
                        }
                        Logger.debug("PlaySession", "onURLParseEnd");
                    }
                    // Any decoder other than 0, including 3, is reported as soft.
                    Analytics.instance.reportDecoder(playerConfig.decoder == 0 ? "hard" : "soft");
                    // For such a link, an init status other than "success" records error 9 and
                    // rotates with reason 48 before the session is started or the host gets a
                    // path.
                    if (SpiderUtil.isGslbHost(lastPlayLink) && !"success".equals(Bridge.getValue("sceInitStatus"))) {
                        PlaySession session = Bridge.currentSession;
                        if (session != null) {
                            session.recordFirstError(9, null);
                            Logger.debug("PlaySession", "onInitFailed");
                        }
                        playNext(48);
                        return;
                    }

                    PlaySession session = Bridge.currentSession;
                    if (session != null) {
                        session.onStart();
                    }
                    String videoUri = playInfo.url;
                    Map<String, String> videoHeaders = playInfo.headers;
                    // The host receives an empty string rather than null when the crawl produced
                    // no URL.
                    if (videoUri == null) {
                        videoUri = "";
                    }
                    try {
                        Map map = videoHeaders == null ? new HashMap<>() : videoHeaders;
                        // A static reflective call with a null receiver; a failure is only logged,
                        // and the player waits for later callbacks.
                        SpiderUtil.invokeMethod(null, Bridge.hostClass, "setVideoPath", new Object[]{videoUri, map});
                        return;
                    } catch (Throwable e) {
                        Log.e("LiveHost", "", e);
                        return;
                    }
                default:
                    super.handleMessage(msg);
            }
        }
    };
    /**
     * Both callbacks first check that the fetched id matches the current channel, so results for a
     * channel that was left are discarded.
     */
    public ChannelStreamsCache.StreamListener streamsCallback = new ChannelStreamsCache.StreamListener() {
        @Override
        public void onError(String fetchedChannelId, Exception error) {
            if (!SpiderUtil.isEmpty(LivePlayer.this.channelId) && LivePlayer.this.channelId.equals(fetchedChannelId)) {
                // A failed fetch falls back to the locally stored default streams.
                showDefaultStreams();
            }
        }

        @Override
        public void onStreams(String fetchedChannelId, List<ChannelItem> fetchedStreams, List<Segment> fetchedSegments, int code) {
            if (!SpiderUtil.isEmpty(LivePlayer.this.channelId) && LivePlayer.this.channelId.equals(fetchedChannelId)) {
                // A null or empty list is treated like a failure and also falls back to the
                // defaults.
                if (fetchedStreams != null && !fetchedStreams.isEmpty()) {
                    onStreamsFetched(fetchedStreams, fetchedSegments);
                } else {
                    showDefaultStreams();
                }
            }
        }
    };
    /**
     * Each startPlay submits a new PlayTask here; a cached pool lets a slow crawl run while a
     * newer one starts.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Only the latest task is tracked; stopPlayback and releaseChannel set its cancelled flag so
     * that its result is not posted.
     */
    public PlayTask currentTask;

    /**
     * @return 0 表示切换成功，否则 -100
     */
    public int selectStream(int targetIndex) {
        // Example: with three streams, a targetIndex of 3 or -1 returns -100 and leaves the
        // current stream playing.
        int result = -100;

        Bridge.prepare();
        // hasNoStreams already notifies Bridge when the list is empty, so this method only returns
        // -100.
        if (!hasNoStreams()) {
            if (timeshiftMs > 0) {
                // Out of range or no sources returns -100 and leaves playback untouched.
                if (targetIndex >= 0 && targetIndex < this.segments.size()) {
                    this.index = targetIndex;
                    this.segment = this.segments.get(targetIndex);
                    restartPlayback();
                    result = 0;
                }
            } else if (targetIndex >= 0 && targetIndex < this.streams.size()) {
                this.index = targetIndex;
                this.stream = this.streams.get(targetIndex);
                String streamUrl = this.stream.getUrl();
                // Persisting the URL makes onStreamsFetched start from this stream the next time
                // the channel loads; nothing is saved without prefs, a channel or a URL.
                if (this.streamConfigStore.prefs != null && !SpiderUtil.isEmpty(this.channelId) && !SpiderUtil.isEmpty(streamUrl)) {
                    this.streamConfigStore.prefs.editor.putString(this.channelId, streamUrl).apply();
                }
                restartPlayback();
                result = 0;
            }
        }
        return result;
    }

    /**
     * Advances to the next entry and restarts, or reports that nothing is left once the rotation
     * returns to defaultIndex and countCycle gives 0.
     */
    public void playNext(int reason) {
        Bridge.prepare();
        Analytics.instance.onPlayNext(reason);
        if (!hasNoStreams()) {
            if (timeshiftMs > 0) {
                this.index++;
                if (this.index >= this.segments.size()) {
                    this.index = 0;
                }
                // countCycle is called only when the wrapped index hits defaultIndex. Example:
                // with 3 segments and defaultIndex 1, index 2 goes to 0 and plays; from 0 it goes
                // to 1 and the counter is asked.
                if (this.index == this.defaultIndex && this.streamCounter.countCycle() == 0) {
                    Bridge.noSegments();
                    return;
                } else {
                    this.segment = this.segments.get(this.index);
                }
            } else {
                // With a preferred source for this channel, the rotation first jumps to it and
                // remembers the old index. Example: index 2, preferred 0 gives index 0 and
                // previousIndex 2; the next call restores 2 and then steps to 3.
                if (this.channelId.equals(this.sourceSelector.channelId) && this.sourceSelector.getSource() != null) {
                    int preferredIndex = this.sourceSelector.sourceIndex;
                    if (preferredIndex >= 0) {
                        if (this.index != preferredIndex) {
                            this.previousIndex = this.index;
                            // The stream comes from the selector rather than from streams.get, and
                            // the defaultIndex check is skipped for this jump.
                            this.stream = this.sourceSelector.getSource();
                            this.index = this.sourceSelector.sourceIndex;
                            restartPlayback();
                            return;
                        } else if (this.previousIndex != -1) {
                            this.index = this.previousIndex;
                            this.previousIndex = -1;
                        }
                    }
                }
                this.index++;
                if (this.index >= this.streams.size()) {
                    this.index = 0;
                }
                if (this.index == this.defaultIndex && this.streamCounter.countCycle() == 0) {
                    Bridge.noStreams();
                    return;
                } else {
                    this.stream = this.streams.get(this.index);
                }
            }
            // Reached by both modes unless they returned early.
            restartPlayback();
        }
    }

    /**
     * A player error left the stream (ErrorStrategy.changeStream): the rotation moves on with the
     * error's reason.
     */
    public void onErrorEvent(int reason) {
        // The flag is cleared before rotating, so the error strategy starts fresh on the next
        // stream.
        this.errorStrategy.active = false;
        playNext(reason);
    }

    /**
     * 获取当前播放器类型，直接从 DecoderConfig 中读取配置。
     * @return 当前解码器类型
     */
    public int getPlayerType() {
        // restartPlay passes this value to startPlay.
        return playerConfig.decoderType;
    }

    /**
     * 显示默认视频源（本地兜底流）。
     */
    public final void showDefaultStreams() {
        try {
            // A null or malformed default string makes JSONObject throw, and so does a missing
            // "streams" array at the loop below; both end in the catch, which reports error 2 and
            // noStreams.
            JSONObject json = new JSONObject(this.streamFetcher.getDefaultStreams(this.channelId));
            Map extras = new HashMap();
            extras.put("adImg", json.optString("adImg"));
            extras.put("adImgWidth", json.optString("adImgWidth"));
            extras.put("adImgHeight", json.optString("adImgHeight"));
            JSONArray streamArray = json.optJSONArray("streams");
            List defaultStreams = new ArrayList();
            for (int i = 0; i < streamArray.length(); i++) {
                JSONObject item = streamArray.optJSONObject(i);
                if (item != null) {
                    // Entries carry only url, id and definition; null array items are skipped.
                    defaultStreams.add(ChannelItem.DEFAULT_INSTANCE.toBuilder().setUrl(item.optString("url")).setId(item.optString("id")).setDefinition(item.optString("definition")).build());
                }
            }
            List cachedStreams = this.streamFetcher.getStreams(this.channelId);
            if (cachedStreams != null && !cachedStreams.isEmpty()) {
                // Cached streams go in front, so when no URL was saved, onStreamsFetched's search
                // for the first valid entry lands on a cached one.
                defaultStreams.addAll(0, cachedStreams);
            }
            // Segments are passed as null, so in time-shift mode onStreamsFetched reports
            // noSegments instead of playing.
            onStreamsFetched(defaultStreams, null);
            try {
                // The host is told after playback has been scheduled; extras carry the three ad
                // fields as strings, empty when absent.
                SpiderUtil.invokeMethod(null, Bridge.hostClass, "onPlayDefaultStreams", new Object[]{extras});
            } catch (Throwable e) {
                Log.e("LiveHost", "", e);
            }
        } catch (Throwable e) {
            PlaySession session = Bridge.currentSession;
            if (session != null) {
                session.recordFirstError(2, null);
                Logger.debug("PlaySession", "onURLFetchError");
            }
            Bridge.noStreams();
            e.printStackTrace();
        }
    }

    /**
     * 是否在首帧渲染时视为播放就绪。
     * <p>
     * 部分宿主包的旧版本不支持，返回 false；否则取决于 {@link #prefsHolder} 中记录的 play_type 是否为 1。
     * </p>
     */
    public final boolean shouldPrepareOnRenderStart() {
        // Returns false for three listed host packages at or below version codes 344, 344 and 160,
        // and for a fourth at or below 245; otherwise the stored play_type decides.
        boolean result = true;
        String packageName = NetworkUtils.getPkgName(context);
        int versionCode = NetworkUtils.getVersionCode(context);
        if ((!"com.ralredor.newlive".equals(packageName) || versionCode > 344) && ((!"com.ralredor.partners".equals(packageName) || versionCode > 344) && (!"com.elinkway.tvlive2.beta".equals(packageName) || versionCode > 160))) {
            if ("com.elinkway.tvlive2".equals(packageName) && versionCode <= 245) {
                result = false;
            }
        } else {
            result = false;
        }
        if (result) {
            KeyValueStore keyValueStore = this.prefsHolder.store;
            // play_type becomes 1 after more than five hardware render starts in onPlayerInfo; a
            // missing store counts as 0, which gives false.
            if ((keyValueStore != null ? keyValueStore.preferences.getInt("play_type", 0) : 0) != 1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs when playback is judged ready: it notifies the host, removes the start watchdogs and
     * closes the session's start timing.
     */
    public final void onPrepared() {
        try {
            SpiderUtil.invokeMethod(null, Bridge.hostClass, "onPlay", new Object[0]);
        } catch (Throwable e) {
            Log.e("LiveHost", "", e);
        }
        this.timeoutHandler.cancel();
        // Removes the watchdog message that startPlay posted, so it cannot fire after playback has
        // begun.
        this.bufferHandler.removeMessages(1);
        PlaySession session = Bridge.currentSession;
        if (session != null) {
            session.recordFirstError(1, null);
            // 0 means unmeasured, so only the first onPrepared in a session stores the time since
            // playStartTime.
            if (session.stallDuration == 0) {
                session.stallDuration = System.currentTimeMillis() - session.playStartTime;
            }
            Logger.debug("PlaySession", "onPrepared");
        }
        Analytics.instance.onPlayingStarted();
    }

    /**
     * 对外暴露的重新开始播放接口。
     * <p>
     * 行为：读取当前播放器类型并调用 {@link #stopPlayback()} 停止当前流，然后以相同的解码器类型重新发起播放。
     * </p>
     */
    public void restartPlay() {
        // The type is read before stopPlayback, which cancels the task and removes any pending
        // message 1.
        int playerType = getPlayerType();
        stopPlayback();
        startPlay(playerType);
    }

    /**
     * 记录使用时长到本地统计（单位：ms）。
     */
    public final void recordUseTime() {
        // Adds the time since the last call to the stored use_time. Example: a stored 5000 ms and
        // 2000 ms elapsed give 7000.
        if (this.startTime == -1) {
            this.startTime = SystemClock.uptimeMillis();
            return;
        }
        AppStats stats = AppStats.instance;
        long elapsed = SystemClock.uptimeMillis() - this.startTime;
        if (stats.editor != null) {
            long useTime = elapsed + AppStats.instance.getUseTime();
            // A sum that overflowed to a negative number is clamped to Long.MAX_VALUE.
            if (useTime < 0) {
                useTime = Long.MAX_VALUE;
            }
            stats.editor.putLong("use_time", useTime).apply();
        }
        // The clock restarts even when no editor exists, so elapsed time is dropped rather than
        // counted twice.
        this.startTime = SystemClock.uptimeMillis();
    }

    /**
     * 释放当前频道相关的状态：结束播放会话、取消进行中的任务并复位各控制器。
     */
    public void releaseChannel() {
        // An empty channelId makes this a no-op, so a second call does nothing.
        if (!SpiderUtil.isEmpty(this.channelId)) {
            PlaySession session = Bridge.currentSession;
            if (session != null) {
                session.updateWatchTime();
                Logger.debug("PlaySession", "onChannelStop");
                Bridge.endSession();
                // Both session slots are cleared, so startPlay cannot promote an old pending
                // session into the next channel.
                Bridge.currentSession = null;
                Bridge.pendingSession = null;
            }
            this.handler.removeMessages(1);
            PlayTask task = this.currentTask;
            if (task != null) {
                // A cancelled task still finishes its crawl but drops its result.
                task.cancelled = true;
            }
            this.channelId = "";
            // -1 returns the player to stream mode for the next channel.
            this.timeshiftMs = -1;
            this.index = 0;
            this.previousIndex = -1;
            this.streams = null;
            this.stream = null;
            this.segments = null;
            this.segment = null;
            // Resetting the cycle gives the next channel a full rotation before noStreams or
            // noSegments is reported.
            this.streamCounter.resetCycle();
            this.sourceSelector.channelId = null;
            this.sourceSelector.sourceIndex = -1;
            this.sourceSelector.source = null;
            this.timeoutHandler.cancel();
            this.timeoutHandler.release();
            this.bufferHandler.removeMessages(1);
            this.bufferHandler.count = 0;
            PlaybackStats playbackStats = this.playbackStats;
            playbackStats.stallCount = 0;
            playbackStats.stallStartTime = 0L;
            playbackStats.stalled = false;
            // Same flag that onErrorEvent clears; it starts inactive for the next channel.
            this.errorStrategy.active = false;
        }
    }

    /**
     * 内部停止播放实现，确保停止所有异步任务与资源。
     */
    public final void stopPlayback() {
        // The whole body is wrapped so that stopping never throws to callers such as
        // restartPlayback and selectStream.
        try {
            Analytics.instance.onStop();
            PlaySession session = Bridge.currentSession;
            if (session != null) {
                session.updateWatchTime();
                Logger.debug("PlaySession", "onStop");
            }
            try {
                SpiderUtil.invokeMethod(null, Bridge.hostClass, "stopPlayback", new Object[0]);
            } catch (Throwable e) {
                Log.e("LiveHost", "", e);
            }
            // Removing the pending start means only the last restartPlayback within its 100 ms
            // delay starts playback.
            this.handler.removeMessages(1);
            PlayTask task = this.currentTask;
            if (task != null) {
                task.cancelled = true;
            }
            this.bufferHandler.removeMessages(1);
            this.timeoutHandler.cancel();
            // playInfo is left in place, so the exit check below looks at the link that was
            // playing.
            LocalServer.stopPlayback();
            try {
                PlayInfo playInfo = this.playInfo;
                // For links on one specific host, a request to the exit URL, made by swapping
                // "live.m3u8" for "exit.do", is sent on its own thread so that stopping does not
                // block.
                if (playInfo != null && !SpiderUtil.isEmpty(playInfo.url) && this.playInfo.url.contains("duolebo.com")) {
                    String exitUrl = this.playInfo.url.replace("live.m3u8", "exit.do");
                    new ExitRequestThread(this, exitUrl).start();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 将当前解码器切换为另一个（在硬解/软解之间切换）。
     * <p>
     * 该方法会临时停止当前播放并以另一播放器重新开始。
     * </p>
     */
    public void switchAnotherDecoder() {
        // Toggles between 0 and 1; any other value, such as 3, becomes 0.
        playerConfig.decoder = playerConfig.decoder == 0 ? 1 : 0;
        Logger.debug("PlayController", "switchAnotherDecoder, decoder: " + playerConfig.decoder + ", type: " + playerConfig.decoderType);
        stopPlayback();
        // The new decoder value is passed as the task's requested player, which PlayInfo uses
        // unless the crawl result names another.
        startPlay(playerConfig.decoder);
    }

    /**
     * Dispatches player info codes: render start, buffering start and buffering end; other codes
     * do nothing.
     */
    public boolean onPlayerInfo(int what) {
        // The codes are MediaPlayer's info codes. Every code is reported as handled.
        if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (what != MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // Buffering ended, so the timeouts armed at buffering start are withdrawn.
                    this.timeoutHandler.cancel();
                    try {
                        SpiderUtil.invokeMethod(null, Bridge.hostClass, "onBufferEnd", new Object[0]);
                    } catch (Throwable e) {
                        Log.e("LiveHost", "", e);
                    }
                    PlaySession session = Bridge.currentSession;
                    if (session != null) {
                        session.endBuffering();
                        Logger.debug("PlaySession", "onBufferEnd");
                    }
                    Analytics.instance.onBufferEnd();
                }
            } else {
                TimeoutHandler playTimeoutHandler = this.timeoutHandler;
                playTimeoutHandler.cancel();
                // Each buffering start re-arms both timeouts from scratch: message 1 after
                // playTimeoutMs and message 2 after fetchTimeoutMs.
                playTimeoutHandler.sendEmptyMessageDelayed(1, playTimeoutHandler.playTimeoutMs);
                playTimeoutHandler.sendEmptyMessageDelayed(2, playTimeoutHandler.fetchTimeoutMs);
                try {
                    SpiderUtil.invokeMethod(null, Bridge.hostClass, "onBufferStart", new Object[0]);
                } catch (Throwable e) {
                    Log.e("LiveHost", "", e);
                }
                PlaySession bufferingSession = Bridge.currentSession;
                if (bufferingSession != null) {
                    bufferingSession.onBufferStart();
                }
                Analytics.instance.onBufferStart();
            }
        } else if (shouldPrepareOnRenderStart()) {
            onPrepared();
        } else if (playerConfig.decoder == 0) {
            this.renderStartCount++;
            // On the sixth such start, count 6 > 5, play_type 1 and the build stamp are saved, so
            // later checks treat render start as ready.
            if (this.renderStartCount > 5) {
                String buildVersion = Build.TIME + "_" + Build.VERSION.RELEASE;
                KeyValueStore keyValueStore = this.prefsHolder.store;
                if (keyValueStore != null) {
                    keyValueStore.editor.putInt("play_type", 1).apply();
                    keyValueStore.editor.putString("play_type_time", buildVersion).apply();
                }
            }
        }
        return true;
    }

    /**
     * Stores the fetched lists, chooses the starting entry and sets defaultIndex, then restarts
     * playback; an empty choice reports noStreams or noSegments.
     */
    public final void onStreamsFetched(List<ChannelItem> streams, List<Segment> segments) {
        PlaySession session = Bridge.currentSession;
        if (session != null) {
            // 0 means unmeasured; only the first fetch in a session stores the delay since
            // urlFetchStart.
            if (session.firstDelay == 0) {
                session.firstDelay = System.currentTimeMillis() - session.urlFetchStart;
            }
            Logger.debug("PlaySession", "onURLFetchEnd");
        }
        this.streams = streams;
        this.segments = segments;
        this.sourceSelector.selectSource(this.context, this.channelId, this.streams);
        if (this.timeshiftMs > 0) {
            if (this.segments != null && !this.segments.isEmpty()) {
                // The first segment with a non-empty link becomes both the default and the current
                // segment.
                for (int i = 0; i < this.segments.size(); i++) {
                    Segment block = this.segments.get(i);
                    if (block != null && !SpiderUtil.isEmpty(block.getLink())) {
                        this.defaultIndex = i;
                        this.index = i;
                        this.segment = block;
                        break;
                    }
                }
            }
            if (this.segment == null) {
                Bridge.noSegments();
                return;
            }
        } else {
            if (this.streams != null && !this.streams.isEmpty()) {
                // Example: for streams [A, B, C] with B saved, index 1 is chosen; with an unknown
                // D saved, nothing matches and C at index 2 is used; with nothing saved, A at
                // index 0 is used.
                String savedUrl = !(this.streamConfigStore.prefs == null || SpiderUtil.isEmpty(this.channelId)) ? this.streamConfigStore.prefs.getString(this.channelId) : "";
                int fallbackIndex = -1;
                ChannelItem fallback = null;
                boolean matched = false;
                for (int i = 0; i < this.streams.size(); i++) {
                    ChannelItem info = this.streams.get(i);
                    if (info != null && !SpiderUtil.isEmpty(info.getUrl())) {
                        if (SpiderUtil.isEmpty(savedUrl) || savedUrl.equals(info.getUrl())) {
                            this.defaultIndex = i;
                            this.index = i;
                            this.stream = info;
                            matched = true;
                            break;
                        }
                        // 记录最后一个可用流，作为未命中已保存地址时的备选
                        fallback = info;
                        fallbackIndex = i;
                    }
                }
                if (!matched && fallback != null) {
                    this.defaultIndex = fallbackIndex;
                    this.index = fallbackIndex;
                    this.stream = fallback;
                }
            }
            // Null or empty lists, or no entry with a URL, leave stream null unless an earlier one
            // remains, and end with noStreams.
            if (this.stream == null) {
                Bridge.noStreams();
                return;
            }
        }
        restartPlayback();
    }

    /**
     * 启动播放，拼接URL并提交异步抓取任务。
     * <p>
     * 根据timeshiftMs选择segment或stream的id/link，拼接时移参数，创建PlayTask并提交到线程池。
     * </p>
     * @param decoderType 解码器类型
     */
    public final void startPlay(int decoderType) {
        // Resolves the current entry's link, arms a buffer watchdog, fills in the session and
        // submits a PlayTask that will crawl the link.
        boolean isMigu = false;
        String streamId = "";
        String resolvedUrl = "";
        // Example: with timeshiftMs > 0 but no segment, neither branch runs, resolvedUrl stays
        // empty, and playback rotates with reason 47.
        if (this.timeshiftMs > 0 && this.segment != null) {
            streamId = this.segment.getId();
            resolvedUrl = NetworkUtils.resolvePlayLink(this.segment.getLink(), this.channelId);
        } else if (this.timeshiftMs <= 0 && this.stream != null) {
            streamId = this.stream.getId();
            resolvedUrl = NetworkUtils.resolvePlayLink(this.stream.getUrl(), this.channelId);
        }
        if (SpiderUtil.isEmpty(streamId)) {
            streamId = "";
        }
        if (SpiderUtil.isEmpty(resolvedUrl)) {
            playNext(47);
            return;
        }
        // Example: two starts on the same link in a row give retryCount 1; a different link resets
        // it to 0.
        if (resolvedUrl.equals(this.lastPlayLink)) {
            this.retryCount++;
        } else {
            this.retryCount = 0;
        }
        Logger.debug("PlayController", "startPlay: " + decoderType + ", retry: " + this.retryCount + ", streamId: " + streamId + ", playLink: " + resolvedUrl + ", index: " + this.index);
        this.lastPlayLink = resolvedUrl;
        boolean isP2pTb = SpiderUtil.isP2pTb(resolvedUrl);
        long defaultTimeout;
        // P2P and GSLB links get 5000 ms extra, links containing one specific substring get 3000
        // ms extra, and all others get the default timeout.
        if (!isP2pTb && !SpiderUtil.isGslbHost(resolvedUrl)) {
            if (!SpiderUtil.isEmpty(resolvedUrl) && resolvedUrl.contains("migu")) {
                isMigu = true;
            }
            defaultTimeout = isMigu ? NetworkUtils.getDefaultTimeout() + 3000 : NetworkUtils.getDefaultTimeout();
        } else {
            defaultTimeout = NetworkUtils.getDefaultTimeout() + 5000;
        }
        // The old watchdog is removed first, so only one message 1 is pending on bufferHandler at
        // a time.
        this.bufferHandler.removeMessages(1);
        this.bufferHandler.sendEmptyMessageDelayed(1, defaultTimeout);
        // A pending session is promoted only when no current one exists; its id, URL and creation
        // time are then overwritten for this attempt.
        if (Bridge.currentSession == null) {
            PlaySession pending = Bridge.pendingSession;
            if (pending != null) {
                Bridge.currentSession = pending;
                Bridge.pendingSession = null;
            }
        }
        PlaySession currentSession = Bridge.currentSession;
        if (currentSession != null) {
            currentSession.sessionId = streamId;
            currentSession.streamUrl = this.lastPlayLink;
            currentSession.createTime = System.currentTimeMillis();
            Logger.debug("PlaySession", "onURLParseStart: " + streamId);
        }
        Analytics.instance.onStartPlay(this.lastPlayLink, this.index, StreamsCycleStrategy.cycleCount, this.retryCount);
        if (this.timeshiftMs > 0) {
            // The offset is whole seconds between server time and the requested time. Example:
            // 90000 ms behind gives "&timeshift=-90". Zero or a negative offset appends nothing.
            int shiftSeconds = (int) (SpiderUtil.getServerTime() - this.timeshiftMs) / 1000;
            resolvedUrl = resolvedUrl + (shiftSeconds > 0 ? "&timeshift=-" + shiftSeconds : "");
        }
        // The new task replaces the tracked one; the task before it was already cancelled if
        // stopPlayback ran first.
        this.currentTask = new PlayTask();
        // The task carries both the configured decoder type and the requested player; the
        // requested player becomes PlayInfo's player type unless the crawl result gives one other
        // than 2.
        this.currentTask.decoderType = this.playerConfig.decoderType;
        this.currentTask.requestedPlayer = decoderType;
        this.currentTask.url = resolvedUrl;
        this.executor.submit(this.currentTask);
    }

    /**
     * Only the "url" key is read and blank entries are skipped; a null or empty map, or a missing
     * or empty list, keeps the previous backup list.
     */
    public void setBackupUrls(Map<String, List<String>> urls) {
        if (urls != null && !urls.isEmpty()) {
            List<String> list = urls.get("url");
            if (list != null && !list.isEmpty()) {
                List<ChannelItem> items = new ArrayList<>();
                for (String url : list) {
                    if (!SpiderUtil.isEmpty(url)) {
                        items.add(ChannelItem.DEFAULT_INSTANCE.toBuilder().setUrl(url).build());
                    }
                }
                this.backupUrls = items;
            }
        }
    }

    /**
     * 上报频道信息
     */
    public final void reportChannelInfo(String url) {
        try {
            if (this.channelInfo != null && !this.channelInfo.isEmpty()) {
                String startModel = this.channelInfo.get("startModel");
                // An empty startModel gives 0; a non-numeric one throws, and the catch then skips
                // every report.
                int startMode = SpiderUtil.isEmpty(startModel) ? 0 : Integer.parseInt(startModel);
                String channelNum = this.channelInfo.get("channelNum");
                String categoryName = this.channelInfo.get("categoryName");
                String channelName = this.channelInfo.get("channelName");
                String channelArea = this.channelInfo.get("channelArea");
                String channelTag = this.channelInfo.get("channelTag");
                NetworkUtils.reportChannel(channelName, startMode, channelTag);
                Bridge.setChannel(url, channelTag);
                Analytics.instance.onChannelInfo(url, channelNum, channelArea, categoryName, startMode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否不存在可用播放源（流或时移段）。
     * <p>
     * 若为时移模式且segments为空则触发noSegments()，普通模式且streams为空则触发noStreams()，并返回true。
     * </p>
     * @return 无可用源返回true，否则false
     */
    public final boolean hasNoStreams() {
        // Notifies Bridge as a side effect, so callers only need to return when it gives true.
        if (this.timeshiftMs > 0) {
            if (this.segments == null || this.segments.isEmpty()) {
                Bridge.noSegments();
                return true;
            }
        } else if (this.streams == null || this.streams.isEmpty()) {
            Bridge.noStreams();
            return true;
        }
        return false;
    }

    /**
     * 重新启动播放流程。
     * <p>
     * 先调用stopPlayback()释放当前资源，然后通过Handler延迟100ms发送消息 1，触发新一轮播放。
     * </p>
     */
    public final void restartPlayback() {
        stopPlayback();
        // The delayed message 1 is handled as startPlay(playerConfig.decoderType); because
        // stopPlayback removes any earlier message 1, repeated restarts collapse into one.
        this.handler.sendEmptyMessageDelayed(1, 100L);
    }

    public void setChannelInfo(Map<String, String> channelInfo) {
        // A null or empty map is ignored and the previous channel info is kept.
        if (channelInfo != null && !channelInfo.isEmpty()) {
            this.channelInfo = channelInfo;
        }
    }

    /**
     * 异步抓取播放地址的任务，内部封装 {@link SpiderAgent#crawl} 调用。
     * 解析结果构造 {@link PlayInfo} 并回传主线程进行播放分发。
     */
    public class PlayTask implements Runnable {
        /**
         * Fields are set by startPlay before submission and read on the pool thread.
         */
        public String url;
        public int decoderType = 2;
        /**
         * Volatile because the main thread sets it while run reads it on the pool thread.
         */
        public volatile boolean cancelled = false;
        public int requestedPlayer = 2;

        @Override
        public void run() {
            PlayInfo playInfo = null;
            // Checked again after the crawl, since cancellation can arrive while the crawl is
            // still running.
            if (this.cancelled) {
                Logger.debug("PlayController", "Cancel play");
                return;
            }
            String content = SpiderAgent.crawl(context, url);

            if (!SpiderUtil.isEmpty(content)) {
                // A result not starting with "{" is taken as the play URL itself; otherwise it is
                // parsed as JSON with url, headers, player, seekTo and duration.
                if (!content.startsWith("{")) {
                    playInfo = new PlayInfo(content);
                    playInfo.decoderType = decoderType;
                    playInfo.setPlayerType(requestedPlayer);
                } else {
                    try {
                        JSONObject json = new JSONObject(content);
                        String url = json.optString("url");
                        // An invalid URL leaves playInfo null, and so does a JSON parse failure
                        // caught below; both lead to message 2.
                        if (!SpiderUtil.isNotValidUrl(url)) {
                            Map headers = new HashMap();
                            JSONObject headersJson = json.optJSONObject("headers");
                            if (headersJson != null) {
                                Iterator<String> keys = headersJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    headers.put(key, headersJson.optString(key));
                                }
                            }
                            PlayInfo parsed = new PlayInfo(url);
                            parsed.decoderType = decoderType;
                            int player = json.optInt("player", 2);
                            // A player of 2, which is also the default when the key is missing,
                            // defers to the requested player. Example: requestedPlayer 0 with
                            // "player":2 gives 0.
                            if (player == 2) {
                                player = requestedPlayer;
                            }
                            parsed.setPlayerType(player);
                            parsed.setSeekTo(json.optLong("seekTo"));
                            parsed.setDuration(json.optLong("duration"));
                            parsed.setHeaders(headers);
                            playInfo = parsed;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // A task cancelled during the crawl posts nothing, so a superseded stream cannot reach
            // the handler.
            if (this.cancelled) {
                Logger.debug("PlayController", "Cancel play");
                return;
            } else if (playInfo == null) {
                PlaySession session = Bridge.currentSession;
                if (session != null) {
                    session.recordFirstError(3, null);
                    Logger.debug("PlaySession", "onURLParseError");
                }
                // Posts message 2, which the handler turns into playNext(60).
                handler.sendEmptyMessage(2);
                return;
            } else {
                // Posts the PlayInfo to the main thread, where message 3 configures the decoder
                // and hands the URL to the host.
                Message message = handler.obtainMessage(3, playInfo);
                handler.sendMessage(message);
            }
        }
    }
}
