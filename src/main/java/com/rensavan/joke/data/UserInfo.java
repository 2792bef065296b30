/*
 * Holds the signed-in user's account data. Every constructor fills the strings with "" rather than
 * null and sets bind to 1, so the getters return non-null text unless a setter stores null.
 * isLogin treats uId 0 as logged out, and isBind treats bind 0 as unbound. genAvatarUrl turns a
 * relative avatar path into a full address by adding a base prefix, and the two-argument
 * setuAvatarUrl applies it before storing.
 */
package com.rensavan.joke.data;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = -8020806525273632621L;

    /**
     * 用户ID
     */
    private int uId;

    /**
     * 用户name
     */
    private String uName;

    /**
     * 用户昵称
     */
    private String uNick;

    /**
     * 用户密码
     */
    private String uPass;

    /**
     * 用户头像Url
     */
    private String uAvatarUrl;

    /**
     * 用户邮箱
     */
    private String uEmail;

    /**
     * 是否为第三方登录
     */
    private boolean isThirdLogin;

    /**
     * 0 未绑定,1 已绑定
     */
    private int bind;

    /**
     * The default user has uId 0, so isLogin is false, yet bind is 1, so isBind is true.
     */
    public UserInfo() {
        this.uId = 0;
        this.uName = "";
        this.uNick = "";
        this.uPass = "";
        this.uAvatarUrl = "";
        this.uEmail = "";
        this.isThirdLogin = false;
        this.bind = 1;
    }

    public UserInfo(int userId) {
        this.uId = userId;
        this.uName = "";
        this.uNick = "";
        this.uPass = "";
        this.uAvatarUrl = "";
        this.uEmail = "";
        this.isThirdLogin = false;
        this.bind = 1;
    }

    /**
     * Nick, password and email stay empty. The avatar is stored exactly as given, without going
     * through genAvatarUrl.
     */
    public UserInfo(int uId, String uName, String uAvatarUrl) {
        this.uId = uId;
        this.uName = uName;
        this.uNick = "";
        this.uPass = "";
        this.uAvatarUrl = uAvatarUrl;
        this.uEmail = "";
        this.isThirdLogin = false;
        this.bind = 1;
    }

    public int getuId() {
        return uId;
    }

    public void setuId(int uId) {
        this.uId = uId;
    }

    public String getuName() {
        return uName;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }

    public String getuNick() {
        return uNick;
    }

    public void setuNick(String uNick) {
        this.uNick = uNick;
    }

    public String getuAvatarUrl() {
        return this.uAvatarUrl;
    }

    public void setuAvatarUrl(String uAvatarUrl) {
        this.uAvatarUrl = uAvatarUrl;
    }

    /**
     * Stores the result of genAvatarUrl. A null uAvatarUrl throws NullPointerException there.
     */
    public void setuAvatarUrl(String uAvatarUrl, String urlBase) {
        this.uAvatarUrl = UserInfo.genAvatarUrl(uAvatarUrl, urlBase);
    }

    /**
     * 生成头像的URL地址
     */
    public static String genAvatarUrl(String uAvatarUrl, String urlBase) {
        // 头像地址不是完整Url
        if (!uAvatarUrl.startsWith("http")) {
            // Relative paths are first given a leading slash. Trace with base B: "users/a.png"
            // becomes "/users/a.png", then "/a.png", then B + "/a.png". A path starting with
            // "http" skips all of this and is returned unchanged.
            if (!uAvatarUrl.startsWith("/")) {
                uAvatarUrl = "/" + uAvatarUrl;
            }

            if (uAvatarUrl.startsWith("/users")) {
                // replace removes every occurrence of "/users", not just the leading one.
                uAvatarUrl = uAvatarUrl.replace("/users", "");
            }
            // "%s%s" simply joins the two strings. A null base yields the text "null" in front of
            // the path.
            uAvatarUrl = String.format("%s%s", urlBase, uAvatarUrl);
        }
        return uAvatarUrl;
    }

    public String getuEmail() {
        return uEmail;
    }

    public void setuEmail(String uEmail) {
        this.uEmail = uEmail;
    }

    public boolean isThirdLogin() {
        return isThirdLogin;
    }

    public void setThirdLogin(boolean isThirdLogin) {
        this.isThirdLogin = isThirdLogin;
    }

    public String getuPass() {
        return uPass;
    }

    public void setuPass(String uPass) {
        this.uPass = uPass;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }

    /**
     * Login state comes from the id alone; the name and password fields play no part.
     */
    public boolean isLogin() {
        return this.uId != 0;
    }

    public boolean isBind() {
        return this.bind != 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The output leaves out uPass and bind.
        builder.append("uId:").append(this.uId).append("  uName:").append(this.uName).append("  uNick:").append(this.uNick)
                .append("  uAvatarUrl:").append(this.uAvatarUrl).append("  uEmail:").append(this.uEmail)
                .append("  isThirdLogin:").append(this.isThirdLogin);
        return builder.toString();
    }
}
