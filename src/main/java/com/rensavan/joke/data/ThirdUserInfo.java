/*
 * Mutable bean for a third-party login user. JSONUtil.parseJSONIntoThirdUser fills it first from
 * platform data, then fillThirdUser adds the server's registration reply.
 */
package com.rensavan.joke.data;

/**
 * 第三方登录的用户：平台给出的 openid、昵称和头像，以及服务器注册后给出的账号信息
 */
public class ThirdUserInfo {
	private int uid;
	/**
	 * String fields start empty rather than null, so getters return non-null until a setter is
	 * given null.
	 */
	private String uname = "";
	private String nick = "";
	private String upass = "";
	private String email = "";
	private String avatar = "";
	private int bind;
	private String openid = "";
	// 1 QZone, 2 SinaWeibo
	private int type;
	/**
	 * Set from the device UUID when built from platform data.
	 */
	private String cellid = "";

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUpass() {
		return upass;
	}

	public void setUpass(String upass) {
		this.upass = upass;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getBind() {
		return bind;
	}

	public void setBind(int bind) {
		this.bind = bind;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCellid() {
		return cellid;
	}

	public void setCellid(String cellid) {
		this.cellid = cellid;
	}
}
