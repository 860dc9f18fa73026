package com.weldatec.picoweb;

import javax.microedition.lcdui.List;

/** The list that a "(N) links" button opens, with the URL of each link. */
public class LinkList {
    public List list;
    public String[] urls;
    /** True for a link that the phone opens itself. */
    public boolean[] isExternal;

    public LinkList(List list, String[] urls, boolean[] isExternal) {
        this.list = list;
        this.urls = urls;
        this.isExternal = isExternal;
    }
}
