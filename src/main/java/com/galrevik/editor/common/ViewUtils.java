package com.galrevik.editor.common;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.galrevik.editor.R;

public class ViewUtils {

    /**
     * Item id of the overflow submenu itself. Its entries are added without ids.
     */
    public static final int OVERFLOW_MENUITEM_ID = 0x6F000001;

    public static void addOverflowItems(Menu menu, int... itemTitleResIds) {
        addOverflowItems(menu, true, itemTitleResIds);
    }

    public static void addOverflowItems(Menu menu, boolean clearMenu, int... itemTitleResIds) {

        // With clearMenu false, the overflow is appended after the items already in the menu.
        if (clearMenu) {
            menu.clear();
        }

        SubMenu subMenu = menu.addSubMenu(Menu.NONE, OVERFLOW_MENUITEM_ID,
                Menu.NONE, "");

        // Entries get no item id, so a selection handler can only tell them apart by title or
        // order.
        for (Integer titleResId : itemTitleResIds) {
            subMenu.add(titleResId);
        }

        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_action_overflow_white);
        // Always shown as an action, so the overflow icon stays in the action bar.
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

}
