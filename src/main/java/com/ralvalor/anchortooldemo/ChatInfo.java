/*
 * Plain data holder with package-private fields and no methods or logic.
 */
package com.ralvalor.anchortooldemo;

public class ChatInfo {
	String fromname;
	int fromuid;
	int level;
	int permission;
	int vlevel;
	int slevel;
	String content;
	String cmdid;
	int pos;
	int count;
	int type;
	String giftname;
	String icon;
	String ip;
}
