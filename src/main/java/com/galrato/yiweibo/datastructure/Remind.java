package com.galrato.yiweibo.datastructure;

import java.io.Serializable;

/**
 * Plain counter holder. Every count defaults to 0 until it is set, and no parser fills it here.
 */
public class Remind implements Serializable {


	private static final long serialVersionUID = 8118725698845614445L;

	public int mStatus; // 新微博未读数
	public int mFollower; // 新粉丝数
	public int mCmt; // 新评论数
	public int mDm; // 新私信数
	public int mMentionStatus; // 新提及我的微博数
	public int mMentionCmt; // 新提及我的评论数
	public int mGroup; // 新的群消息
	public int mPrivateGroup; // 私有群新消息
	public int mNotice; // 未读消息数
	public int mInvite; // 邀请关注
	public int mBadge; // 新的勋章数
	public int mPhoto;
}
