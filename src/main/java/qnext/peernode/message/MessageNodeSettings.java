/*
 * Declares the per-contact operations of a messaging plugin, each keyed by the contact's node uid:
 * capability checks, display settings, and sending text, typing notices and nudges. Only
 * getProtocolName takes no uid, so it answers for the implementation as a whole.
 */
package qnext.peernode.message;

/**
 * Per-node operations of the Messaging plugin.
 * 
 */
public interface MessageNodeSettings {

        public boolean isSendOnEnter(int uid);

        public boolean isFileTransferSupported(int uid);

        public boolean isFormattingSupported(int uid);
        
        public void sendTyping(int uid, boolean typing);

        public void sendNudge(int uid);

        public String getStatusText(int uid);

        public String getContactId(int uid);

        public String getWindowTitle(int uid);

        public String getProtocolName();

        public int getMaxMessageLength(int uid);

        public boolean isNudgeSupported(int uid);
        
        public boolean isVideoSupported(int uid);

        public boolean isGamesSupported(int uid);

        public boolean isAudioSupported(int uid);

        public boolean isTimestampShown(int uid);

        public boolean isLoggingEnabled(int uid);
        
        public boolean isSecure(int uid);
        
        /**
         * pendingTime, carbon and carbonUID carry the same meaning as the MessageWrapper fields of
         * those names.
         */
        public void sendMessage(int uid, String message, long pendingTime, boolean carbon, int carbonUID);

        /**
         * Read back through isTimestampShown for the same uid.
         */
        public void setTimestampShown(int uid, boolean shown);

        public void setLoggingEnabled(int uid, boolean enabled);

}
