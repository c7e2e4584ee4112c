/*
 * Builds a two-level software tree for one RealmMemberBlueprint: three fixed categories at the
 * top, each listing the blueprint's required capabilities from its own list. inputChanged must run
 * first, because it creates the categories that every other method compares against by identity.
 * Any other input leaves the categories null and the tree empty. The shared and personal
 * categories always end with a helper row, either an explanatory ExplainDragSoftwareItem or an
 * AddAdditionalSoftwareItem, so they always have children. The base category shows only its
 * capabilities.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.model.AddAdditionalSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.ExplainDragSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.LogicalSoftwareCategory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BlueprintSoftwareContentProvider implements ITreeContentProvider
{
    /**
     * Created by inputChanged for the current input; the three fields are either all null or all
     * set.
     */
    private LogicalSoftwareCategory baseSoftwareCategory;
    private LogicalSoftwareCategory sharedSoftwareCategory;
    private LogicalSoftwareCategory yourSoftwareCategory;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren( Object parentElement )
    {
        if (parentElement instanceof LogicalSoftwareCategory)
        {
            LogicalSoftwareCategory category = (LogicalSoftwareCategory)parentElement;
            // Categories are matched by reference, so only instances made by this provider's
            // inputChanged produce children.
            if (category == baseSoftwareCategory)
            {
                // Base capabilities are returned as they are, with no helper row.
                return category.getBlueprint().getBaseRequiredCapabilities().toArray();
            }
            else
            if (category == sharedSoftwareCategory)
            {
                List<Object> children = new ArrayList<Object>();
                children.addAll(category.getBlueprint().getSharedRequiredCapabilities());
                // add an explanatory entry
                if (children.isEmpty())
                {
                    // The helper row is appended after the capabilities, and its wording changes
                    // when the list is empty; zero shared capabilities give one row and three give
                    // four.
                    children.add( new ExplainDragSoftwareItem("This profile does not contain any shared software. Drag software from Personal Software to share it with others."));
                }
                else
                {
                    children.add( new ExplainDragSoftwareItem("Drag software from Personal Software to share it with others."));
                }
                return children.toArray();
            }
            else
            if (category == yourSoftwareCategory)
            {
                List<Object> children = new ArrayList<Object>();
                children.addAll(category.getBlueprint().getYourRequiredCapabilities());
                if (children.isEmpty())
                {
                    // Personal software follows the same pattern: the add-on row always ends the
                    // list, even when it is the only child.
                    children.add( new AddAdditionalSoftwareItem("This profile does not contain any additional software. Double click here to open the Add-on Software catalog and add additional software."));
                }
                else
                {
                    children.add( new AddAdditionalSoftwareItem("Double click here to open the Add-on Software catalog and add additional software."));
                }
                return children.toArray();
            }
        }

        return new Object[] {};
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent( Object element )
    {
        // Assumes inputChanged has set the categories, since baseSoftwareCategory is dereferenced
        // for any capability.
        if (element instanceof RealmBlueprintRequiredCapability)
        {
            RealmBlueprintRequiredCapability entry = (RealmBlueprintRequiredCapability)element;
            RealmMemberBlueprint blueprint = baseSoftwareCategory.getBlueprint();
            // The lists are checked in the order base, shared, personal, so a capability in more
            // than one list is parented by the first; one that is in none falls through to null.
            if (blueprint.getBaseRequiredCapabilities().contains(entry))
            {
                return baseSoftwareCategory;
            }
            else
            if (blueprint.getSharedRequiredCapabilities().contains(entry))
            {
                return sharedSoftwareCategory;
            }
            else
            if (blueprint.getYourRequiredCapabilities().contains(entry))
            {
                return yourSoftwareCategory;
            }
            
        }
        else
        if (element instanceof ExplainDragSoftwareItem)
        {
            // Helper rows are parented by their type alone, which matches where getChildren places
            // them.
            return sharedSoftwareCategory;
        }
        else
        if (element instanceof AddAdditionalSoftwareItem)
        {
            return yourSoftwareCategory;
        }
        
        // Null also marks a category as a root, which is how indexOf in the label providers
        // decides to take siblings from getElements.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren( Object element )
    {
        // These are identity checks against the current categories. Shared and personal are always
        // expandable because getChildren always adds a helper row to them.
        if (element == baseSoftwareCategory)
        {
            return !baseSoftwareCategory.getBlueprint().getBaseRequiredCapabilities().isEmpty();
        }
        else
        if (element == sharedSoftwareCategory)
        {
            return true;
        }
        else
        if (element == yourSoftwareCategory)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements( Object inputElement )
    {
        // Categories appear in the order base, shared, personal; the null checks yield an empty
        // array if inputChanged has not built them.
        if (inputElement instanceof RealmMemberBlueprint)
        {
            List<LogicalSoftwareCategory> categories = new ArrayList<LogicalSoftwareCategory>();
            if (baseSoftwareCategory != null)
            {
                categories.add(baseSoftwareCategory);
            }
            if (sharedSoftwareCategory != null)
            {
                categories.add(sharedSoftwareCategory);
            }
            if (yourSoftwareCategory != null)
            {
                categories.add(yourSoftwareCategory);
            }
            
            return categories.toArray();
        }

        return new Object[] {};
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     * java.lang.Object, java.lang.Object)
     */
    public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
    {
        // Clearing first means that any non-blueprint input, including null, leaves no categories
        // from the previous input.
        baseSoftwareCategory = null;
        sharedSoftwareCategory = null;
        yourSoftwareCategory = null;
        
        if (newInput instanceof RealmMemberBlueprint)
        {
            RealmMemberBlueprint blueprint = (RealmMemberBlueprint)newInput;
            // Each category keeps the blueprint so that getChildren and getParent can reach its
            // capability lists.
            baseSoftwareCategory = new LogicalSoftwareCategory("Base software", blueprint, 0);
            sharedSoftwareCategory = new LogicalSoftwareCategory("Shared software", blueprint, 1);
            yourSoftwareCategory = new LogicalSoftwareCategory("Personal software", blueprint, 2);
        }
    }

}
