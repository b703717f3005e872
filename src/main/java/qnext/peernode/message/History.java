package qnext.peernode.message;

import java.util.ArrayList;

/**
 * The messages of one chat log, oldest first.
 */
public class History extends ArrayList<MessageWrapper>
{
}
