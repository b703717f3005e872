// Stand-in for the host client's skin engine: the owner of a skin frame, told the action tokens of a pressed component.
package com.qnext.skin;

public interface ApplicationCallback
{
	/** tokens[0] is "app", tokens[1] the frame name, tokens[2] the action, tokens[3] an optional argument; count is tokens.length. */
	void parseAction(InstanceQuery source, String[] tokens, int count);
}
