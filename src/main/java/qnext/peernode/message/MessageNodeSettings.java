package qnext.peernode.message;

/**
 * Per-node operations of the Messaging plugin.
 * 
 */
public interface MessageNodeSettings {

        public boolean isInstantMessaging(int uid);

        public boolean isExternal(int uid);

        public boolean isReady(int uid);
        
        public void setNodeFlag(int uid, boolean flag);

        public void processNode(int uid);

        public String getNodeName(int uid);

        public String getNodeString(int uid);

        public String getNodeText(int uid);

        public String getDefaultText();

        public int getNodeLong(int uid);

        public boolean isLogBlocked(int uid);
        
        public boolean isAutoHide(int uid);

        public boolean isAllowVisitors(int uid);

        public boolean isSendOnEnter(int uid);

        public boolean isTyping(int uid);

        public boolean isIconLoaded(int uid);
        
        public boolean isSecure(int uid);
        
        public void sendMessage(int uid, String message, long pendingTime, boolean carbon, int carbonUID);

        public void setVisibleFlag(int uid, boolean flag);

        public void setSoundEnabled(int uid, boolean b);

}
