/*
 * Shows a switch that flips one area of the screen between a story list and a content list, both
 * built from URLs in the application's config. onCreate caches the application and resets the
 * remembered choice. onCreateView restores the switch from that choice and shows the matching list
 * at once. Each toggle stores the new choice and swaps the list.
 */
package com.rensavan.joke.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.rensavan.joke.R;
import com.rensavan.joke.content.ContentFragment;
import com.rensavan.joke.content.StoryListFragment;
import com.rensavan.joke.custom.Switch;
import com.rensavan.joke.main.xxhhApp;

public class StrollFragment extends Fragment implements CompoundButton.OnCheckedChangeListener{
    private xxhhApp app;
    /**
     * Fragment instance field, so the choice survives view recreation but starts false on each
     * onCreate.
     */
    private boolean isChecked;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (xxhhApp) getActivity().getApplication();
        isChecked = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stroll,container,false);
        Switch sw = (Switch)view.findViewById(R.id.stroll_switch);
        sw.setChecked(isChecked);
        // Attached after setChecked, so restoring the state does not fire a second swap.
        sw.setOnCheckedChangeListener(this);
        // When openzt is false the switch is hidden and the content list stays shown.
        sw.setVisibility(app.mConfigInfo.openzt ? View.VISIBLE:View.GONE);
        switchedView(sw.isChecked());
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.stroll_switch:
                this.isChecked = isChecked;
                switchedView(isChecked);
                break;
        }
    }
    private void switchedView(boolean isStory){
        Fragment fragment = null;
        if(isStory)
            fragment = StoryListFragment.newInstance(app.mConfigInfo.stroyurl);
        else
            fragment = ContentFragment.newInstance(app.mConfigInfo.newurl, 0);
        // Each swap is pushed on the back stack under one name, so Back returns to the previous
        // list.
        getFragmentManager().beginTransaction().replace(R.id.stroll_parent,fragment).addToBackStack("StrollFragment").commit();
    }
}
