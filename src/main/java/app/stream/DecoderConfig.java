/*
 * Chooses the decoder for each play from the saved choices and the play's own request.
 * selectChannel sets decoderType from the channel's saved choice, the saved default or
 * pendingType. configure then combines that with the play's player type into a concrete decoder 0,
 * 1 or 3 and remembers the URL. Saves go to two key-value stores, one for the default and one
 * keyed by channel id, and ignore types outside 0 to 3.
 */
package app.stream;

import android.content.Context;

/**
 * The decoder choice: 0 hard, 1 soft, 2 automatic, 3 the built-in soft decoder. decoderType is
 * the chosen type, decoder the one the current play uses (0, 1 or 3).
 */
public class DecoderConfig {
    public int decoderType = 2;
    /**
     * The fallback when a channel has no saved choice and there is no saved default.
     */
    public int pendingType = 2;
    public int decoder;
    public String lastUrl;
    public Store store;

    public DecoderConfig(Context context) {
        store = new Store(context);
    }

    /** The saved choices: one default, and one per channel. */
    public static class Store {
        public KeyValueStore defaultStore;
        public KeyValueStore channelStore;
        /**
         * The channel that selectChannel last set; hasChannel checks this id.
         */
        public String channelId;

        public Store(Context context) {
            defaultStore = new KeyValueStore(context, "decoder_default");
            channelStore = new KeyValueStore(context, "decoder_channel");
        }

        /** The saved default, -1 when none. */
        public int getDefault() {
            return defaultStore.preferences.getInt("decoder", -1);
        }

        public int getChannel(String id) {
            // An empty id never has a saved choice.
            return SpiderUtil.isEmpty(id) ? -1 : channelStore.preferences.getInt(id, -1);
        }

        public boolean hasChannel() {
            return getChannel(channelId) != -1;
        }
    }

    /** A new channel starts with its saved decoder, else the saved default, else the last choice. */
    public void selectChannel(String id) {
        store.channelId = id;
        int saved = store.getChannel(id);
        if (saved == -1) {
            saved = store.getDefault();
        }
        // Example: with no channel entry and a saved default of 1, the type is 1; with neither
        // saved, it is pendingType, which starts at 2.
        decoderType = saved == -1 ? pendingType : saved;
    }

    public void saveDefaultDecoder(int type) {
        if (!isInvalid(type)) {
            store.defaultStore.editor.putInt("decoder", type).apply();
        }
    }

    public void saveChannelDecoder(String id, int type) {
        if (!isInvalid(type) && !SpiderUtil.isEmpty(id)) {
            store.channelStore.editor.putInt(id, type).apply();
        }
    }

    /**
     * A play's own player choice (0, 1 or 3) wins over the chosen type. In automatic mode the
     * play starts hard, and a restart of the same URL keeps the decoder it was switched to.
     */
    public void configure(int decoderType, int playerType, String url) {
        // Example: decoderType 1 with playerType 3 gives 3; with playerType 2 or -1 it gives 1.
        int type = isInvalid(playerType) || playerType == 2 ? decoderType : playerType;
        if (type == 2 || isInvalid(type)) {
            // Example: automatic mode on a new URL gives 0, while restarting the same URL after
            // decoder became 1 keeps 1. A null url always gives 0.
            type = url != null && url.equals(lastUrl) ? decoder : 0;
        }
        decoder = type;
        lastUrl = url;
    }

    public static boolean isInvalid(int mode) {
        // Valid modes are 0 to 3.
        return mode < 0 || mode > 3;
    }
}
