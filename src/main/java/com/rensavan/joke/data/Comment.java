/*
 * Holds one comment on a joke as a serializable value: its id, the commenting user, the text and a
 * creation time stored as an int. Identity rests on the id alone, so equals and hashCode agree on
 * it. Two comments with the same id but different text therefore count as equal in hash-based
 * collections.
 */
package com.rensavan.joke.data;

import java.io.Serializable;

/**
 * Joke的评论
 */
public class Comment implements Serializable {
    /**
     * A fixed serial id keeps stored comments readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = -7466118157506772604L;

    // 评论ID
    private int redispk;

    // 评论的用户
    private UserInfo user;

    // 评论的文本
    private String comment;

    // 创建时间
    private int credate;

    /**
     * 构造方法
     *
     * @param redispk 评论的ID
     * @param user    用户信息
     * @param comment 评论文本
     * @param credate 创建时间
     */
    public Comment(int redispk, UserInfo user, String comment, int credate) {
        this.redispk = redispk;
        this.user = user;
        this.comment = comment;
        this.credate = credate;
    }

    /**
     * 设置评论ID
     *
     * @param redispk 评论ID
     */
    public void setRedispk(int redispk) {
        this.redispk = redispk;

    }

    /**
     * 获取评论ID
     *
     * @return 评论ID
     */
    public int getRedispk() {
        return this.redispk;
    }

    /**
     * 设置评论文本
     *
     * @param comment 评论文本
     */
    public void setComment(String comment) {
        this.comment = comment;

    }

    /**
     * 获取评论文本
     *
     * @return 评论文本
     */
    public String getComment() {
        return this.comment;
    }

    /**
     * 设置用户信息
     *
     * @param user 用户信息
     */
    public void setUser(UserInfo user) {
        this.user = user;

    }

    /**
     * 获取评论用户
     *
     * @return 评论用户信息
     */
    public UserInfo getUser() {
        return this.user;
    }

    /**
     * 设置评论时间
     *
     * @param time 评论时间
     */
    public void setTime(int time) {
        // Writes credate. The time accessors are named differently from the field, but they read
        // and write the same value the constructor sets.
        this.credate = time;
    }

    /**
     * 获取评论时间
     *
     * @return 评论时间
     */
    public int getTime() {
        return this.credate;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared; user, text and time are ignored. A non-Comment argument falls
        // through to reference equality, which is always false here, because such an object cannot
        // be this instance.
        if (o instanceof Comment)
            return this.redispk == ((Comment) o).getRedispk();
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which matches equals.
        return this.redispk;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Values are appended with no separators, so the id runs straight into the user's text.
        // The user part comes from UserInfo.toString, or reads "null" when no user is set.
        sb.append(this.redispk).append(this.user).append(this.comment).append(this.credate);
        return sb.toString();
    }
}
