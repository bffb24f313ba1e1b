/*
 * Enumerates the main screen's tabs, each bundling a label string resource, an icon drawable
 * resource and the Fragment class shown for that tab, read back through the three getters.
 */
package com.mivovik.handmachine.fragment;

import com.mivovik.handmachine.R;

/**
 * The tabs of MainActivity, in the order they are shown.
 */
public enum Indicator {

    /**
     * Declaration order sets ordinal() and values() order, so reordering these constants reorders
     * the tabs.
     */
    HANDMACHINE(R.string.main_tab_name_handmachine, R.drawable.tab_icon_handmachine, HandMachineFragment.class),

    PROGRAMMER(R.string.main_tab_name_programmer, R.drawable.tab_icon_programmer, ProgrammerFragment.class),

    SETTING(R.string.main_tab_name_setting, R.drawable.tab_icon_setting, SettingFragment.class);

    private int resName;
    private int resIcon;
    private Class<?> clz;

    Indicator(int resName, int resIcon, Class<?> clz) {
        this.resName = resName;
        this.resIcon = resIcon;
        this.clz = clz;
    }

    public int getResName() {
        return resName;
    }

    public int getResIcon() {
        return resIcon;
    }

    public Class<?> getClz() {
        return clz;
    }
}
