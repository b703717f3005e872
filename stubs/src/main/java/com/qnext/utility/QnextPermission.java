// Stand-in for the host client's permission: a named permission the plug-in asks the SecurityManager for.
package com.qnext.utility;

import java.security.BasicPermission;

public class QnextPermission extends BasicPermission
{
	public QnextPermission(String name)
	{
		super(name);
	}
}
