package com.tellaren.rndradio.handlers;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.adapters.BottomMenuAdapter;
import com.tellaren.rndradio.beans.MenuItemBean;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Class wrapping the logic behind bottom sheet creation and management.
 */
public class MenuBottomSheetHandler {

    /**
     * Creates and shows a bottom sheet menu.
     * @param activity The activity.
     * @param menuItemBeans The menu items.
     * @param callbackClass The class to call back.
     * @param callbackMethod The method to call back.
     * @param callbackObjects The objects to pass when calling the callback method.
     */
    public static void showMenu(final Activity activity,
                                final List<MenuItemBean> menuItemBeans,
                                final Object callbackClass,
                                final String callbackMethod, final List<Object> callbackObjects) {

        // Creating the adapter for the list view.
        final BottomMenuAdapter bottomMenuAdapter =
                new BottomMenuAdapter(activity.getApplicationContext(), menuItemBeans);

        // The views and dialog must be built on the UI thread, so callers may invoke this from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating a bottom sheet.
                View bottomSheetLayout = activity.getLayoutInflater().inflate(R.layout.song_menu_layout, null);
                final BottomSheetDialog dialog = new BottomSheetDialog(activity);
                dialog.setContentView(bottomSheetLayout);
                // The dialog is shown before its views are looked up; it is shown again at the end
                // once the list has been filled.
                dialog.show();

                // Removing the header field used for a song, we just need a bottom menu.
                dialog.findViewById(R.id.headerRelativeLayout).setVisibility(View.GONE);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                // Setting the bottom sheet listview.
                ListView listView = dialog.findViewById(R.id.songMenuListView);
                listView.setAdapter(bottomMenuAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Copied per click so the clicked item's text is appended without changing
                        // the caller's list; each click passes the original objects plus one text.
                        List<Object> callbackObjectsClone = new ArrayList<>(callbackObjects);
                        // The row id is used as the index into menuItemBeans, which only holds if
                        // the adapter returns each row's position as its id.
                        callbackObjectsClone.add(menuItemBeans.get((int)l).getText());

                        try {
                            // getDeclaredMethod finds only a method declared on the callback
                            // object's own class, taking one List parameter; inherited methods are
                            // not found.
                            Method method = callbackClass.getClass().getDeclaredMethod(callbackMethod, List.class);

                            // The callback receives the copied list, whose last element is the
                            // chosen item's text.
                            method.invoke(callbackClass, callbackObjectsClone);
                        } catch (Exception e) {
                            // Do nothing.
                        }

                        // Dismissed whether or not the callback succeeded, because any exception
                        // from the reflective lookup or call is ignored.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

}
