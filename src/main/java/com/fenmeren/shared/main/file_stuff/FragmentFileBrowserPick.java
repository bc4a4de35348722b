/*
 * File picker fragment over the local manager. Folders open as in the base class, mkdir is hidden
 * and long presses do nothing. Tapping a file finishes the host activity with RESULT_OK and the
 * file's joined path in the picked_file extra.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.UUID;

public final class FragmentFileBrowserPick extends FragmentFileBrowser {

    public static final FragmentFileBrowserPick newInstance(UUID uuid) {

        try {

            if(uuid != null)
                FIRST_TIME.add(uuid);

            FragmentFileBrowserPick instance = new FragmentFileBrowserPick();

            Bundle args = new Bundle();
            // The type is always the local manager, whatever the caller wants.
            args.putInt(ARG_TYPE, ManagerType.MT_LOCAL.ordinal());
            args.putString(ARG_UUID, uuid.toString());

            instance.setArguments(args);

            return instance;

        } catch (Throwable ign) {}

        return null;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if(mkdir != null)
            mkdir.setVisibility(View.GONE);

    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) { // Do not allow folder selection!

        super.onItemClick(parent, view, position, id);

        if(isDataValid() && (view != null)) {

            if(view.getTag() instanceof Item) {

                Item item = (Item)view.getTag();

                if(item.isFile()) {

                    Path path = this.data.manager.getCurrentPath();

                    // File joins the two parts, for example a current path whose getAbsString is
                    // /x/y and an item z give /x/y/z.
                    File file = new File(path.getAbsString(), item.name);

                    Intent intent = new Intent();
                    intent.putExtra("picked_file", file.getPath());

                    FragmentActivity activity = getActivity();

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                }

            }

        }

    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning false leaves the long press unconsumed, so no folder or file can be picked
        // this way.
        return false;

    }

}
