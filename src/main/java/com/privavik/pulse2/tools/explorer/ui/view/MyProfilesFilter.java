/*
 * Hides NavigationFolder elements of type MYPROFILES from a viewer and passes every other element,
 * including folders with a null type, because equals is called on the constant.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MyProfilesFilter extends ViewerFilter {

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof NavigationFolder) {
            NavigationFolder item = (NavigationFolder) element;
            if (NavigationFolderType.MYPROFILES.equals(item.getType())) {
                return false;
            }
        }
        return true;
    }

}
