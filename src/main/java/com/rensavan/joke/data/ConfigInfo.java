/*
 * Bundles the service endpoints and settings the app talks to, as public string fields that each
 * start with a default. List and content reads point at one host, while account, upload, vote and
 * feedback actions point at another. The three picture prefixes (users, tags, cons) end without a
 * slash, so any path joined to them must begin with "/"; UserInfo.genAvatarUrl builds paths of
 * that form. Because the class is Serializable, a whole instance can be written out and restored
 * with whatever values it holds at that moment.
 */
package com.rensavan.joke.data;

import java.io.Serializable;

/**
 * Every field is public and non-final, so any holder of the instance can overwrite an endpoint.
 * Nothing here synchronizes reads and writes across threads.
 */
public class ConfigInfo implements Serializable{

    /**
     * The explicit id lets streams written before a compatible change still load. During
     * deserialization the field initializers of this class do not run, so a field absent from an
     * older stream comes back as null or false, not as the default shown here.
     */
    private static final long serialVersionUID = -568557538722572317L;
    /**
     * 程序版本
     */
    public String version = "1.0.0";
    /**
     * 程序更新包地址
     */
    public String vurl = "http://s.jokeapp.example/android/xxx.apk";
    /**
     * 新鲜列表
     */
    public String newurl = "http://s.jokeapp.example/rindex.php";
    /**
     * 相声列表
     */
    public String stroyurl = "http://s.jokeapp.example/rstorylisturl.php";
    /**
     * 相声内容列表
     */
    public String storycontentlist = "http://s.jokeapp.example/rstorycontentlist.php";
    /**
     * 段子内容
     */
    public String storycontent = "http://s.jokeapp.example/rcontent.php";
    /**
     * 搞笑图片列表
     */
    public String gjokeurl = "http://s.jokeapp.example/rimg.php";

    /**
     * 用户参与接口
     */
    public String userjoin = "http://s.jokeapp.example/user/userjoin.php";

    /**
     * 用户发布数据
     */
    public String userpublis = "http://s.jokeapp.example/ruserpublish.php";

    /**
     * 说两句数据
     */
    public String speakurl = "http://s.jokeapp.example/user/speakurl.php";

    /**
     * 热点笑话数据
     */
    public String hotjoke = "http://s.jokeapp.example/rhot.php";

    /**
     * 通过的笑话数据
     */
    public String thru = "http://s.jokeapp.example/rthru.php";


    /**
     * 贡献笑话接口
     */
    public String upjokeurl = "http://s1.jokeapp.example/upjoke.php";

    /**
     * 登录接口
     */
    public String login = "http://s1.jokeapp.example/user/login.php";

    /**
     * 注册接口
     */
    public String reg = "http://s1.jokeapp.example/user/userreg.php";


    /**
     * 注册接口
     */
    public String upresdk = "http://s1.jokeapp.example/user/userreg1.php";

    /**
     * 退出登录
     */
    public String loginout = "http://s1.jokeapp.example/user/loginout.php";

    /**
     * 程序启动
     */
    public String appstart = "http://s1.jokeapp.example/appstart.php";

    /**
     * 用户绑定邮箱
     */
    public String bindemail = "http://s1.jokeapp.example/user/bindemail.php";

    /**
     * 用户解绑邮箱
     */
    public String unbindemail = "http://s1.jokeapp.example/user/unbindemail.php";

    /**
     * 忘记密码
     */
    public String forgotpwd = "http://s1.jokeapp.example/user/forgotpwd.php";

    /**
     * 修改密码
     */
    public String uppass = "http://s1.jokeapp.example/user/uppass.php";

    /**
     * 修改昵称
     */
    public String upnick = "http://s1.jokeapp.example/user/upnick.php";


    /**
     * 修改头像url
     */
    public String upavatar = "http://s1.jokeapp.example/user/upavatar.php";

    /**
     * 意见建议
     */
    public String advices = "http://s1.jokeapp.example/advices.php";

    /**
     * 意见反馈
     */
    public String feedback = "http://s1.jokeapp.example/feedback.php";

    /**
     * 关于
     */
    public String about = "http://s1.jokeapp.example/about.php";

    /**
     * 上传说两句
     */
    public String upspeak = "http://s1.jokeapp.example/user/upspeak.php";


    /**
     * 上传digg
     */
    public String digg = "http://s1.jokeapp.example/user/digg.php";


    /**
     * 上传举报
     */
    public String report = "http://s1.jokeapp.example/user/report.php";

    /**
     * 上传收藏
     */
    public String fav = "http://s1.jokeapp.example/user/userfav.php";


    /**
     * 用户图标路径
     */
    public String upre = "http://pic.jokeapp.example/users";

    /**
     * tag图标路径
     */
    public String tpre = "http://pic.jokeapp.example/tags";


    /**
     * 搞笑图片前缀路径
     */
    public String cpre = "http://pic.jokeapp.example/cons";

    /**
     * 用户头像修改
     */
    public String upupe = "http://s1.jokeapp.example/user/upupe.php";

    /**
     * fcc and the openzt switch below are the only values that are not addresses. The openzt
     * feature switch defaults to true.
     */
    public String fcc = "0xJlDh";


    // ***********打开特定功能开关begin************
    public boolean openzt = true;
    // ***********打开特定功能开关end************

}
