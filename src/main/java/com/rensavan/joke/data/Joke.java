/*
 * Models one joke as a serializable bean: ids, type, title, text, image addresses, author, vote
 * and comment counters, the user's vote and favourite state, review status and comments. Equality
 * and hashing go by id only. replaceJoke merges a fresher copy of the same joke into this one, and
 * setDiggType keeps the up and down counters consistent when the user votes. A new joke starts
 * with type JOKE_TYPE_NONE, status JOKE_STATUS_NONE and digg type 0.
 */
package com.rensavan.joke.data;

import java.io.Serializable;

/**
 * 一个笑话
 */
public class Joke implements Serializable {
    /**
     * A fixed serial id keeps stored jokes readable across compatible field changes.
     */
    private static final long serialVersionUID = -8501235682189346187L;

    /**
     * 段子ID
     */
    private int id;

    /**
     * 段子redisID
     */
    private int redispk;

    /**
     * 段子类型，见Const.JOKE_TYPE_*
     */
    private int type = Const.JOKE_TYPE_NONE;

    /**
     * 段子标题
     */
    private String title;

    /**
     * 段子内容图片地址数组
     */
    private String[] cgraphs;

    /**
     * 作者头像
     */
    private String avatar;

    /**
     * 作者昵称
     */
    private String nick;

    /**
     * 段子内容
     */
    private String content;

    /**
     * 更新时间
     */
    private long time;

    /**
     * 段子主题
     */
    private int ztid;

    /**
     * 段子是否收藏
     */
    private boolean isStore;

    /**
     * 点赞数
     */
    private int numUp;

    /**
     * 差评数
     */
    private int numDown;

    /**
     * 评论数
     */
    private int numComment;

    /**
     * 顶踩类型 1：顶 2：踩
     */
    private int diggType = 0;

    // 是否点赞
    private boolean hasUp = false;

    // 是否差评
    private boolean hasDown = false;

    /**
     * Defaults to JOKE_STATUS_NONE, the rejected code 2, until a status is set.
     */
    private int status = Const.JOKE_STATUS_NONE;

    /**
     * 评论列表
     */
    private Comment[] comments;

    /**
     * Copies the redis id, author, theme, digg type, status and favourite flag straight from joke.
     * For the time and the three counters it keeps the larger value, so a stale copy cannot lower
     * them: with 5 comments here and 3 in joke, numComment stays 5. diggType is assigned directly,
     * so hasUp and hasDown are not updated. id, type, title, content, images and comments are left
     * as they were.
     */
    public void replaceJoke(Joke joke) {
        redispk = joke.getRedispk();
        nick = joke.getNick();
        avatar = joke.getAvatar();
        ztid = joke.getZtid();
        diggType = joke.getDiggType();
        status = joke.getStatus();
        isStore = joke.isStore();
        time = Math.max(time, joke.getTime());
        numComment = Math.max(numComment, joke.getNumComment());
        numUp = Math.max(numUp, joke.getNumUp());
        numDown = Math.max(numDown, joke.getNumDown());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRedispk() {
        return redispk;
    }

    public void setRedispk(int redispk) {
        this.redispk = redispk;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String[] getCgraphs() {
        return cgraphs;
    }

    public void setCgraphs(String[] cgraphs) {
        this.cgraphs = cgraphs;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getZtid() {
        return ztid;
    }

    public void setZtid(int ztid) {
        this.ztid = ztid;
    }

    public boolean isStore() {
        return isStore;
    }

    public void setStore(boolean isStore) {
        this.isStore = isStore;
    }

    public int getNumUp() {
        return numUp;
    }

    public void setNumUp(int numUp) {
        this.numUp = numUp;
    }

    public int getNumDown() {
        return numDown;
    }

    public void setNumDown(int numDown) {
        this.numDown = numDown;
    }

    public int getNumComment() {
        return numComment;
    }

    public void setNumComment(int numComment) {
        this.numComment = numComment;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Comment[] getComments() {
        return comments;
    }

    public int getDiggType() {
        return diggType;
    }

    public boolean isHasUp() {
        return hasUp;
    }

    public void setHasUp(boolean hasUp) {
        this.hasUp = hasUp;
    }

    public boolean isHasDown() {
        return hasDown;
    }

    public void setHasDown(boolean hasDown) {
        this.hasDown = hasDown;
    }

    /**
     * Applies a vote and adjusts the counters before storing it. UP always adds one to numUp. If
     * the old vote was DOWN, it also takes one from numDown, never going below 0: up 4 and down 2
     * with an old DOWN become 5 and 1. DOWN mirrors this. Only the opposite old vote is checked,
     * so a repeated UP adds another one. The hasUp and hasDown flags are set here but never
     * cleared.
     */
    public void setDiggType(int diggType) {
        int oldType = this.diggType;
        switch (diggType) {
            case Const.OPER_TYPE_UP:
                numUp++;
                if (oldType == Const.OPER_TYPE_DOWN) {
                    numDown = Math.max(0, numDown - 1);
                }
                hasUp = true;
                break;
            case Const.OPER_TYPE_DOWN:
                numDown++;
                if (oldType == Const.OPER_TYPE_UP) {
                    numUp = Math.max(0, numUp - 1);
                }
                hasDown = true;
                break;
        }
        // Assigned last, because the switch needs the previous value, captured in oldType.
        this.diggType = diggType;
    }

    public void setComments(Comment[] comments) {
        this.comments = comments;
    }

    /**
     * True only when id is above zero, so the default 0 or a negative id reads as false.
     */
    public boolean isGood() {
        return id > 0;
    }

    public boolean isGif() {
        return type == Const.JOKE_TYPE_GIF;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so two jokes with the same redispk but different ids are unequal. A
        // non-Joke argument gives false.
        if (o instanceof Joke)
            return this.id == ((Joke) o).getId();
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public String toString() {
        // Values are concatenated with no separators. cgraphs prints as the array's type-and-hash
        // text, not its elements.
        return this.id + this.title + this.type + this.cgraphs + this.content;
    }

    /**
     * Sets the same avatar on every element. A null array or a null element throws
     * NullPointerException partway through, after the earlier elements have already been changed.
     */
    public static void batchUpdateAvatar(Joke[] jokeList, String avatar) {
        Joke jItem;
        for (int i = 0; i < jokeList.length; i++) {
            jItem = jokeList[i];
            jItem.setAvatar(avatar);
        }
    }
}
