/*
 * Shows the entries of one topic one at a time. A list of entries is fetched page by page from the
 * configured story list URL. The selected entry's detail, a set of image URLs plus vote, comment
 * and store values, is then fetched and drawn into a multi-image view. Each list and detail
 * request runs on its own thread in loadData, which posts the result to mHandler; the handler then
 * updates the adapter, the paging cursor minid and the screen on the handler's thread. loadItem is
 * the single entry point for navigation. Image results come back through catchToDispose, and the
 * right sliding menu is switched on for as long as this fragment lives.
 */
package com.rensavan.joke.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.R;
import com.rensavan.joke.api.ApiRequestUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.custom.MultiImageView;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.JokeCategory;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.intf.MultiGuestureListener;
import com.rensavan.joke.main.xxhhApp;

import java.util.ArrayList;

/**
 * It registers itself for back presses and image results with the application in onCreate and
 * removes itself in onDestroy. The sliding menu listeners are set in onActivityCreated and cleared
 * in onDestroy.
 */
public class StoryItemFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, IOnBackPressListener, IResLoadedListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, SlidingMenu.OnOpenListener,
        SlidingMenu.OnCloseListener, SlidingMenu.OnOpenedListener,
        MultiGuestureListener {

    /**
     * Shared loading indicator. It is shown and hidden only through MSG_SHOW_DIALOG and
     * MSG_HIDDEN_DIALOG, so the loader threads never touch it directly.
     */
    private ProgressDialog dialog;

    /**
     * MSG_LOAD_LIST and MSG_LOAD_ITEM carry a URL in obj on the way to loadData and a
     * ResponseMessage on the way back. arg1 holds the requested minid or the list position.
     */
    private static final int MSG_LOAD_LIST = 0x1000;
    private static final int MSG_LOAD_ITEM = 0x1001;
    private static final int MSG_LOAD_COMPLETE = 0x1002;
    private static final int MSG_SHOW_DIALOG = 0x1003;
    private static final int MSG_HIDDEN_DIALOG = 0x1004;
    /**
     * Sent with a 2000 ms delay to hide the overlay panels. onClick removes any pending one before
     * toggling, so only the latest timer can fire.
     */
    private static final int MSG_HIDDEN_POP = 0x1005;

    /**
     * The topic being shown. Its id goes into every list URL as ztid and into the key under which
     * the last viewed entry is saved.
     */
    private JokeCategory info;
    /**
     * Holds the fetched entries and the selected position. Here it is not set on any view; it is
     * handed to RightListFragment when the right menu opens.
     */
    private StoryItemAdapter adapter;

    /**
     * Paging cursor: the redispk of the last entry appended at the end of the list, sent as minid
     * to get the next page. It starts with the value passed to newInstance.
     */
    private int minid;

    private xxhhApp app;

    /**
     * Click handler taken from the parent in newInstance and given to the back icon and the up,
     * down, share and store buttons. It stays null when the parent does not implement
     * View.OnClickListener.
     */
    private View.OnClickListener listener;

    /**
     * Shows the selected position as a one-based index over the count, for example 3/20. loadItem
     * sets it.
     */
    private TextView tvProgress;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Every
     * result from the loader threads is therefore handled on that thread, where views and the
     * adapter are changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // a result that comes after the fragment has left has nothing to show
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case MSG_LOAD_LIST:
                    ResponseMessage apimsg;
                    JokeCategory[] items;
                    int newid;
                    Toast toast;
                    // The dialog is hidden first, whatever the result turns out to be.
                    this.obtainMessage(MSG_HIDDEN_DIALOG).sendToTarget();
                    newid = msg.arg1;
                    apimsg = (ResponseMessage) msg.obj;
                    items = (JokeCategory[]) apimsg.obj;

                    // An empty or missing array leaves the adapter and minid as they were and only
                    // shows a short notice.
                    if (items == null || items.length == 0) {
                        // 网络不给力，请稍候再试...
                        this.obtainMessage(MSG_LOAD_COMPLETE).sendToTarget();
                        toast = Toast.makeText(getActivity(), "\u7f51\u7edc\u4e0d\u7ed9\u529b,\u8bf7\u7a0d\u5019\u518d\u8bd5",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // A reload from the newest (newid 0 with a list shown) puts new items on
                        // top; any other load appends. Both return the redispk of the last item
                        // they added, or newid unchanged when every received item was already in
                        // the list. So equality here means the response held nothing new.
                        int count = adapter.getCount();
                        boolean newest = newid == 0 && count > 0;
                        // For example, suppose three entries are shown with the second selected,
                        // and a reload brings two new ones. insertItems puts them at positions 0
                        // and 1 and moves selected from 1 to 3, so the same entry stays selected.
                        int oldid = newest ? adapter.insertItems(items, 0, newid)
                                : adapter.addItems(items, newid);
                        if (oldid == newid) {
                            // newid is 0 on the first load and on the reload-from-newest path, so
                            // 0 shows already_new. Any other value came from paging with minid and
                            // shows already_old.
                            int msgId = (oldid == 0) ? R.string.already_new
                                    : R.string.already_old;
                            toast = Toast.makeText(getActivity(), msgId,
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // minid becomes the paging cursor for the next load past the end of
                            // the list. For example, if the last appended item has redispk 120,
                            // the next page asks for minid=120. Newer items leave it as it is.
                            if (!newest)
                                minid = oldid;
                            // load the new content: the first appended item, or after a reload
                            // the current one, which insertItems keeps selected
                            int i = newest ? adapter.getSelected() : count;
                            loadItem(i);
                        }
                    }

                    break;
                // arg1 is the position that loadItem asked for. By this point the loader thread
                // has already written the detail to the database.
                case MSG_LOAD_ITEM:
                    this.obtainMessage(MSG_HIDDEN_DIALOG).sendToTarget();
                    ResponseMessage msg1 = (ResponseMessage) msg.obj;
                    Joke detail = (Joke) msg1.obj;
                    int position = msg.arg1;

                    // refreshUI returns early for a null detail or one with no image URLs. After
                    // that, the detail id is saved under a per-topic key, for example last_zt_7
                    // for topic 7.
                    refreshUI(detail, position);
                    // remember the last viewed item of this topic
                    SharedPrefUtil.putInt(app,
                            "last_zt_" + info.getId(),
                            detail.getId());

                    this.obtainMessage(MSG_LOAD_COMPLETE).sendToTarget();
                    break;
                case MSG_SHOW_DIALOG:
                    dialog.show();
                    break;
                case MSG_HIDDEN_DIALOG:
                    dialog.hide();
                    break;
                case MSG_HIDDEN_POP:
                    // A delayed hide can arrive after the view is gone, when getView() returns
                    // null. Both lookups are therefore checked.
                    View v = getView();
                    if (v != null) {
                        View pop = v.findViewById(R.id.story_detail_pop_parent);
                        if (pop != null)
                            pop.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Stores the topic, the starting paging cursor and an optional entry id (0 for none) in the
     * arguments, where onCreate reads them back.
     */
    public static StoryItemFragment newInstance(Fragment parent,
            JokeCategory info, int minid, int id) {
        StoryItemFragment sif = new StoryItemFragment();
        Bundle b = new Bundle();
        b.putSerializable("data", info);
        b.putInt("minid", minid);
        b.putInt("id", id);
        sif.setArguments(b);
        if (parent instanceof View.OnClickListener) {
            sif.setOnClickListener((View.OnClickListener) parent);
        }
        return sif;
    }

    /**
     * Reads the arguments, registers with the application, and creates the empty adapter and the
     * dialog. It then starts the first list load before any view exists; mHandler handles the
     * result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        info = (JokeCategory) b.get("data");
        if (info == null)
            onBackPress();
        minid = b.getInt("minid");
        // An absent id reads as 0, and the id parameter is then left out of the URL.
        int id = b.getInt("id", 0);

        app = (xxhhApp) getActivity().getApplication();
        app.addBackPressListener(this);
        app.addResLoadedListener(this);

        adapter = new StoryItemAdapter(getActivity(),
                R.layout.fragment_story_list_item,
                new ArrayList<JokeCategory>());

        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setMessage(getActivity().getString(R.string.loading));

        // For example, topic id 7 with minid 0 gives a URL ending in ?ztid=7&minid=0, and an id of
        // 42 appends &id=42.
        String url = String.format("%s?ztid=%d&minid=%d",
                app.mConfigInfo.storycontentlist, info.getId(), minid);
        if (id != 0) {
            url = url + "&id=" + id;
        }
        // arg1 carries minid back to the handler. With an empty adapter, even 0 takes the append
        // path there.
        loadData(mHandler.obtainMessage(MSG_LOAD_LIST, minid, 0, url));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the detail layout and wires its controls. The image area, the right menu icon
        // and the left and right arrows report to this fragment. The back icon and the up, down,
        // share and store buttons report to the parent's listener, and the comment button is
        // hidden.
        View v = inflater.inflate(R.layout.fragment_story_detail, container,
                false);
        MultiImageView content = (MultiImageView) v
                .findViewById(R.id.story_detail_content_img);
        content.setOnClickListener(this);
        content.setGuestureCallBack(this);

        View pop = v.findViewById(R.id.story_detail_pop_parent);

        View top = pop.findViewById(R.id.story_detail_top_parent);
        top.setBackgroundResource(R.drawable.image_mask_panel);
        ImageView back = (ImageView) top.findViewById(R.id.root_title_left);
        back.setTag(R.id.fragment_title_back);
        back.setImageResource(R.drawable.story_title_left_menu);

        back.setOnClickListener(listener);

        Button tvtitle = (Button) top.findViewById(R.id.root_title_middle);
        tvtitle.setBackgroundDrawable(null);
        tvtitle.setText(getString(R.string.story_detail_title_default));
        ImageView sideMenu = (ImageView) top.findViewById(R.id.root_title_right);
        sideMenu.setImageResource(R.drawable.story_title_right_menu);
        sideMenu.setOnClickListener(this);

        View left = pop.findViewById(R.id.story_detail_left);
        View right = pop.findViewById(R.id.story_detail_right);
        tvProgress = (TextView) v.findViewById(R.id.story_detail_progress);
        left.setOnClickListener(this);
        right.setOnClickListener(this);

        View bottom = pop.findViewById(R.id.story_detail_bottom_parent);
        bottom.setBackgroundResource(R.drawable.image_mask_panel);
        View tvUp = bottom.findViewById(R.id.fragment_content_item_up);
        View tvDown = bottom.findViewById(R.id.fragment_content_item_down);
        View tvSpeak = bottom.findViewById(R.id.fragment_content_item_comment);
        View tvShare = bottom.findViewById(R.id.fragment_content_item_share);
        View tvStore = bottom.findViewById(R.id.fragment_content_item_store);

        tvSpeak.setVisibility(View.INVISIBLE);
        tvUp.setOnClickListener(listener);
        tvDown.setOnClickListener(listener);
        tvShare.setOnClickListener(listener);
        tvStore.setOnClickListener(listener);
        return v;
    }

    /**
     * Switches the activity's sliding menu to the right side and routes its open, opened and close
     * events here; onDestroy sets it back to the left. The overlay panels start visible and hide
     * after 2000 ms unless a tap changes them first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SlidingMenu sm = (SlidingMenu) getActivity().findViewById(
                R.id.slidingmenumain);
        sm.setMode(SlidingMenu.RIGHT);
        sm.setSecondaryOnOpenListner(this);
        sm.setOnOpenedListener(this);
        sm.setOnCloseListener(this);

        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDDEN_POP),
                2000);
    }

    /**
     * Undoes the registration done in onCreate and onActivityCreated. The menu goes back to left
     * mode with its listeners cleared, and the dialog is cancelled and dropped.
     */
    @Override
    public void onDestroy() {
        app.removeBackPressListener(this);
        app.removeResLoadedListener(this);

        SlidingMenu sm = (SlidingMenu) getActivity().findViewById(
                R.id.slidingmenumain);
        sm.setMode(SlidingMenu.LEFT);
        sm.setOnOpenListener(null);
        sm.setSecondaryOnOpenListner(null);
        sm.setOnCloseListener(null);
        sm.setOnOpenedListener(null);

        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * A back press first closes an open sliding menu. Only when the content is already showing
     * does it pop the fragment back stack.
     */
    @Override
    public void onBackPress() {
        SlidingMenu sm = (SlidingMenu) getActivity().findViewById(
                R.id.slidingmenumain);
        if (sm.isMenuShowing()) {
            sm.showContent();
        } else
            getFragmentManager().popBackStack();
    }

    /**
     * Receives image load results and returns true for those this fragment handles. The view id
     * tells which request it was: detail images use placeholder views with
     * story_detail_content_img, and list rows use their story_item_txt text view.
     */
    @Override
    public boolean catchToDispose(ImageLoader.ImageSource source) {
        if (source == null)
            return false;
        View v = source.getView();
        if (v == null)
            return false;

        boolean bDispose = false;

        int state = source.getState();
        Bitmap bmp = (Bitmap) source.getTag();

        switch (v.getId()) {
            case R.id.story_detail_content_img:
                // While an image is still loading, the result is claimed but nothing is drawn.
                if (state == Const.IMG_STATUS_LOADING) {
                    bDispose = true;
                } else {
                    // Any finished state, whether success or not, hides the dialog that refreshUI
                    // showed.
                    mHandler.obtainMessage(MSG_HIDDEN_DIALOG).sendToTarget();
                    if (state == Const.IMG_STATUS_SUCCESS) {
                        MultiImageView container = (MultiImageView) getView()
                                .findViewById(R.id.story_detail_content_img);
                        // The placeholder's tag is the image's index in the URL array set in
                        // refreshUI, for example 2 for the third URL. It is passed along with the
                        // bitmap.
                        container.addImageBitmap(bmp, (Integer) v.getTag());
                    }
                    bDispose = true;
                }

                break;
            case R.id.story_item_txt:
                // A row thumbnail is drawn left of its title at 50 by 50 dp converted to pixels.
                // The bounds must be set first, because setCompoundDrawables uses the drawable's
                // bounds as they are.
                Drawable d = new BitmapDrawable(getActivity().getResources(),
                        bmp);
                d.setBounds(
                        0,
                        0,
                        ComFunc.dpToPx(50,
                                getActivity()),
                        ComFunc.dpToPx(50,
                                getActivity()));
                TextView tvImg = (TextView) v;
                tvImg.setCompoundDrawables(d, null, null, null);
                bDispose = true;
                break;
            default:
                break;
        }
        // Results for any other view id stay unclaimed and return false.
        return bDispose;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root_title_right:
                SlidingMenu sm = (SlidingMenu) getActivity().findViewById(
                        R.id.slidingmenumain);
                sm.showMenu();
                break;
            case R.id.story_detail_content_img:
                // pop will change by touch the content
                View pop = getView().findViewById(R.id.story_detail_pop_parent);
                int state = pop.getVisibility();
                // Any pending hide is removed first, so an earlier timer cannot hide panels that
                // were just shown.
                if (mHandler.hasMessages(MSG_HIDDEN_POP)) {
                    mHandler.removeMessages(MSG_HIDDEN_POP);
                }
                // Showing the panels starts a fresh 2000 ms timer; hiding them leaves no timer
                // running.
                if (state == View.INVISIBLE) {
                    pop.setVisibility(View.VISIBLE);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_HIDDEN_POP), 2000);
                } else {
                    pop.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.story_detail_left:
                // At position 0 this passes -1, which loadItem treats as a reload from the newest
                // entries.
                loadItem(adapter.getSelected() - 1);
                break;
            case R.id.story_detail_right:
                // Past the last entry this passes the count, which loadItem turns into a next-page
                // request.
                loadItem(adapter.getSelected() + 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onOpen() {
        // 响应右侧视图的打开事件
        RightListFragment rlf = RightListFragment.newInstance(adapter, this,
                adapter.getSelected());

        // Puts a RightListFragment with the shared adapter and the current selection into the menu
        // layout. It is added to the back stack so onClose can pop it.
        getFragmentManager().beginTransaction().replace(R.id.layout_menu, rlf)
                .addToBackStack(null).commit();

    }

    @Override
    public void onOpened() {
        // re-enable sliding once the menu is open
        SlidingMenu sm = (SlidingMenu) getActivity().findViewById(
                R.id.slidingmenumain);
        if (sm != null) {
            sm.setSlidingEnabled(true);
        }

    }

    @Override
    public void onClose() {
        // Pops the most recent back stack entry, the one onOpen added when the menu opened.
        getFragmentManager().popBackStack();
    }

    /**
     * 加载数据
     *
     * @param msg
     */
    private void loadData(Message msg) {
        loadData(msg, null);
    }

    /**
     * 加载数据
     *
     * @param msg
     *            发送给Handler的消息
     * @param run
     *            加载完成后做的事，可以是一个Runnable
     */
    private void loadData(final Message msg, final Runnable run) {
        // Loads started by pull-to-refresh pass a runnable and skip showing the dialog, though the
        // handler still sends a hide when the result returns.
        if (run == null)
            mHandler.obtainMessage(MSG_SHOW_DIALOG).sendToTarget();
        // The list item is read here, as the list changes only on this thread.
        final JokeCategory item = msg.what == MSG_LOAD_ITEM ? adapter.getItem(msg.arg1) : null;
        // Each call starts its own thread; nothing here waits for or cancels an earlier load.
        new Thread() {
            @Override
            public void run() {
                ResponseMessage apimsg = null;
                String url = (String) msg.obj;
                if (msg.what == MSG_LOAD_LIST) {
                    apimsg = ApiRequestUtil.requestJokeCategoryList(url);
                } else if (msg.what == MSG_LOAD_ITEM) {
                    apimsg = ApiRequestUtil.requestStoryJoke(url);
                    Joke detail = (Joke) apimsg.obj;
                    // With no detail, only the dialog is hidden; neither the message nor run is
                    // delivered.
                    if (detail == null) {
                        mHandler.obtainMessage(MSG_HIDDEN_DIALOG).sendToTarget();
                        return;
                    }
                    // The stored detail takes the list entry's redispk, the topic type and this
                    // topic's id before replaceJokeInDB writes it.
                    detail.setRedispk(item.getRedispk());
                    detail.setType(Const.JOKE_TYPE_TOPIC);
                    detail.setZtid(info.getId());
                    app.getDB().replaceJokeInDB(detail);
                }

                // The same Message goes out and comes back. obj is swapped from the URL to the
                // response, while what and arg1 keep their values.
                msg.obj = apimsg;
                mHandler.sendMessage(msg);
                // run is posted after the message, so the result is handled before the completion
                // runnable runs.
                if (run != null) {
                    mHandler.post(run);
                }
            }
        }.start();
    }

    /**
     * @param position
     *            内容索引值从0开始
     */
    public void loadItem(int position) {
        // Below 0 reloads from minid 0, at or past the count fetches the page after minid, and any
        // other position selects that entry and fetches its detail. For example, with 20 entries,
        // 20 asks for the next page, while 5 shows 6/20 and loads entry 5.
        if (position < 0) {
            // reload the list from the newest items
            int id = 0;
            String url = String.format("%s?ztid=%d&minid=%d",
                    app.mConfigInfo.storycontentlist, info.getId(), id);
            loadData(mHandler.obtainMessage(MSG_LOAD_LIST, id, 0, url));
        } else if (position >= adapter.getCount()) {
            // load the next page of the list
            int id = minid;
            String url = String.format("%s?ztid=%d&minid=%d",
                    app.mConfigInfo.storycontentlist, info.getId(), id);
            loadData(mHandler.obtainMessage(MSG_LOAD_LIST, id, 0, url));
        } else {
            tvProgress.setText((position + 1) + "/" + adapter.getCount());
            adapter.setSelected(position);

            xxhhApp app = (xxhhApp) getActivity().getApplication();
            String url = String.format("%s?postid=%d",
                    app.mConfigInfo.storycontent, adapter.getItem(position)
                            .getId());

            loadData(mHandler.obtainMessage(MSG_LOAD_ITEM, position, 0, url));
        }
    }

    /**
     * Fills the top title, the bottom vote, comment, share and store controls, and the image area
     * from a loaded detail. Each bottom control is tagged with the detail, so the parent's
     * listener receives the entry being shown.
     */
    private void refreshUI(Joke detail, int position) {
        if (detail == null)
            return;
        String subject = detail.getTitle();
        String[] urls = detail.getCgraphs();
        int comment, up, down;

        comment = detail.getNumComment();
        up = detail.getNumUp();
        down = detail.getNumDown();
        if (urls == null) {
            return;
        }

        // Called after the three counts are copied from the detail and before its digg type and
        // store flag are read below.
        app.getDB().getJokeDetailFromDB(detail);

        // refresh top bar
        Button tvTitle = (Button) getActivity().findViewById(
                R.id.story_detail_top_parent).findViewById(
                R.id.root_title_middle);
        tvTitle.setText(subject);

        // refresh bottom panel
        View pop = getActivity().findViewById(R.id.story_detail_bottom_parent);
        TextView tvUp = (TextView) pop
                .findViewById(R.id.fragment_content_item_up);
        TextView tvDown = (TextView) pop
                .findViewById(R.id.fragment_content_item_down);
        TextView tvSpeak = (TextView) pop
                .findViewById(R.id.fragment_content_item_comment);
        View tvShare = pop.findViewById(R.id.fragment_content_item_share);
        View tvStore = pop.findViewById(R.id.fragment_content_item_store);

        boolean dup, ddown;
        // An earlier vote selects its button and makes it unclickable, so the same vote cannot be
        // clicked again. An up vote leaves down clickable, and the reverse.
        switch (detail.getDiggType()) {
            case Const.OPER_TYPE_UP:
                dup = true;
                ddown = false;
                break;
            case Const.OPER_TYPE_DOWN:
                dup = false;
                ddown = true;
                break;
            default:
                dup = false;
                ddown = false;
                break;
        }
        tvUp.setText(up + "");
        tvUp.setSelected(dup);
        tvUp.setClickable(!dup);
        tvUp.setTag(detail);
        tvDown.setTag(detail);
        tvDown.setText(down + "");
        tvDown.setSelected(ddown);
        tvDown.setClickable(!ddown);
        tvSpeak.setText(comment + "");
        tvSpeak.setTag(detail);
        tvShare.setTag(detail);
        tvStore.setSelected(detail.isStore());
        tvStore.setTag(detail);

        // refresh the content of center
        mHandler.obtainMessage(MSG_SHOW_DIALOG).sendToTarget();
        String urlPre = app.mConfigInfo.cpre;
        MultiImageView content = (MultiImageView) getView().findViewById(
                R.id.story_detail_content_img);
        content.reset();
        int i = 0;
        for (String url : urls) {
            // use customed tag in view to save the postion of the img
            url = String.format("%s%s", urlPre, url);
            // Each image gets a detached placeholder view carrying the content id and its index as
            // tag. catchToDispose uses both to route the bitmap into the multi-image view; the
            // third URL gets tag 2.
            View v = new View(getActivity());
            v.setId(R.id.story_detail_content_img);
            v.setTag(i++);
            ImageLoader.ImageSource source = new ImageLoader.ImageSource(url, v);
            app.getImageLoader().displayImage(source);
        }
    }

    /**
     * Must run before onCreateView, which hands this listener to the buttons; newInstance calls
     * it.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * A left swipe goes to the next entry, the same as the right arrow.
     */
    @Override
    public void onLeftGuestureMoved() {
        loadItem(adapter.getSelected() + 1);
    }

    @Override
    public void onRightGuestureMoved() {
        // A right swipe goes to the previous entry, the same as the left arrow.
        loadItem(adapter.getSelected() - 1);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Reloads from minid 0 like loadItem(-1). It also passes a runnable that ends the refresh
        // animation after the list result has been handled.
        final PullToRefreshBase<ListView> finalRefresh = refreshView;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                finalRefresh.onRefreshComplete();
            }
        };
        loadData(mHandler.obtainMessage(MSG_LOAD_LIST, 0, 0,
                String.format("%s?ztid=%d&minid=%d",
                        app.mConfigInfo.storycontentlist, info.getId(), 0)), run);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Fetches the page after minid, the same as stepping past the last entry, and ends the
        // refresh animation afterwards.
        final PullToRefreshBase<ListView> finalRefresh = refreshView;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                finalRefresh.onRefreshComplete();
            }
        };
        loadData(mHandler.obtainMessage(MSG_LOAD_LIST, minid, 0,
                String.format("%s?ztid=%d&minid=%d",
                        app.mConfigInfo.storycontentlist, info.getId(), minid)),
                run);
    }

    /**
     * Keeps its entries in the list given to its constructor, together with a selected index. An
     * entry is skipped when indexOf finds an equal one, so equality on JokeCategory decides what
     * counts as a duplicate.
     */
    public class StoryItemAdapter extends ArrayAdapter<JokeCategory> {
        private Context context;
        private ArrayList<JokeCategory> list;
        private int selected;

        public StoryItemAdapter(Context context, int textViewResourceId,
                ArrayList<JokeCategory> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            list = objects;
            selected = 0;
        }

        /**
         * Inflates a row once and keeps its text view in a Holder tag for reuse. Each call sets
         * the title and asks the image loader for the thumbnail, which comes back through
         * catchToDispose. The selected row gets one background color and every other row another.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // specify a view holder to save the text view instances in list items
            // then avoid to search the instances each time
            Holder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.fragment_story_item, null);
                holder = new Holder();
                holder.tv = (TextView) convertView
                        .findViewById(R.id.story_item_txt);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            xxhhApp app = (xxhhApp) context.getApplicationContext();
            JokeCategory item = list.get(position);
            String url = String.format("%s%s", app.mConfigInfo.cpre,
                    item.getPicUrl());

            holder.tv.setText(item.getTitle());
            ImageLoader.ImageSource source = new ImageLoader.ImageSource(url, holder.tv);
            app.getImageLoader().displayImage(source);

            if (position == selected) {
                convertView.setBackgroundColor(0xFF67DEDE);
            } else {
                convertView.setBackgroundColor(0xFF2DCDCD);
            }

            return convertView;
        }

        /**
         * Inserts new entries from position onward in the order received, and moves selected down
         * one for each so the same entry stays selected. It returns the redispk of the last
         * inserted entry, or minid if none was new. For example, items 90 and 80 with 90 already
         * listed insert only 80 and return 80.
         */
        public int insertItems(JokeCategory[] items, int position, int minid) {
            int id = minid;
            if (items == null) {
                return id;
            }
            int startposition = position;
            for (JokeCategory item : items) {
                if (list.indexOf(item) > -1) {
                    continue;
                }
                id = item.getRedispk();
                selected++;
                list.add(startposition++, item);
            }
            return id;
        }

        /**
         * Appends new entries at the end and returns the redispk of the last one added, or minid
         * when all were duplicates. selected is left alone, since no earlier position moves.
         */
        public int addItems(JokeCategory[] items, int minid) {
            int id = minid;
            if (items == null) {
                return id;
            }
            for (JokeCategory item : items) {
                if (list.indexOf(item) > -1) {
                    continue;
                }
                id = item.getRedispk();
                list.add(item);
            }
            return id;
        }

        /**
         * Redraws the rows so the highlight follows the new position.
         */
        public void setSelected(int position) {
            selected = position;
            this.notifyDataSetChanged();
        }

        public int getSelected() {
            return selected;
        }

        private class Holder {
            TextView tv;
        }
    }
}
