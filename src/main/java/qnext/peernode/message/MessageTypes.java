package qnext.peernode.message;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Classifies messages by numeric type: 0 outgoing, 1 incoming, 2 log entry, 3 and 4 typing
 * started and stopped, 5 nudge, 6 a notice of the chat window, such as a nudge.
 */
public final class MessageTypes
{
	public static boolean isIncoming(MessageWrapper message)
	{
		return (message.type == 1);
	}

	public static boolean isOutgoing(MessageWrapper message)
	{
		return (message.type == 0);
	}

	public static boolean isTypingNotice(MessageWrapper message)
	{
		return (message.type == 4 ||
			message.type == 3);
	}

	public static boolean isNudge(MessageWrapper message)
	{
		return (message.type == 5);
	}

	public static boolean isNotification(MessageWrapper message)
	{
		return (message.type == 6);
	}

	public static boolean isLogEntry(MessageWrapper message)
	{
		return (message.type == 2);
	}

	public static String formatTime(MessageWrapper message)
	{
		// Shows messageTime minus pendingTime milliseconds. For example, stamped at 12:00:30 with
		// 30000 pending, it shows 12:00.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(
			new Date(message.messageTime.getTime() - message.pendingTime));
	}

	public static void stampMessageTime(MessageWrapper message)
	{
		message.messageTime = Calendar.getInstance().getTime();
	}
}
