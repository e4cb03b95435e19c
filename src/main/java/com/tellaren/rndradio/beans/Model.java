package com.tellaren.rndradio.beans;

/**
 * A navigation drawer row: the same icon and label pair as MenuItemBean, under the accessor names
 * ListViewAdapter reads.
 */
public class Model extends MenuItemBean {

    public Model(int icon, String title) {
        super(icon, title);
    }

    /**
     * Delegates rather than storing a copy, so these accessors can never disagree with the
     * MenuItemBean ones.
     */
    public int getIcon() {
        return getIconId();
    }

    public String getTitle() {
        return getText();
    }
}
