/*
 * Supplies shared drawing resources and helpers to label providers for a PrettyTreeViewer. The
 * constructor derives a bold, a larger bold and an italic font from the tree's font and creates a
 * light background colour. dispose releases those fonts, that colour and every image cached by
 * getImage. getHeightHint measures the fonts once to size rows. indexOf finds a row's position
 * among its sorted siblings, which lets subclasses stripe alternate rows. The action hooks default
 * to offering no action.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.common.ui.PrettyTreeViewer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractBlueprintAndSoftwareLabelProvider extends PrettyTreeLabelProvider
{
    private static final int IMAGE_SCALE = 32;
    
    /**
     * Cache of images created from descriptors; each entry is owned by this provider and disposed
     * in dispose.
     */
    protected Map<ImageDescriptor, Image> images;
    protected Font boldFont;
    protected Font italicFont;
    protected Font plainFont;
    protected Color alternateBackgroundColor;
    protected Color crossrealmForegroundColor;
    protected Font categoryFont;
    /**
     * Row height computed on the first call to getHeightHint; null until then.
     */
    protected Integer heightHint;
    private final PrettyTreeViewer viewer;

    public AbstractBlueprintAndSoftwareLabelProvider(PrettyTreeViewer viewer)
    {
        this.viewer = viewer;
        this.images = new HashMap<ImageDescriptor, Image>();

        Display display = viewer.getControl().getDisplay();
        this.alternateBackgroundColor = new Color( display, 244, 244, 255 );
        // A system colour belongs to the display, so dispose drops this reference without
        // disposing it.
        this.crossrealmForegroundColor = display.getSystemColor( SWT.COLOR_DARK_GRAY );
        
        // plainFont belongs to the tree, so dispose only drops the reference; the three fonts
        // created below belong to this provider and must be disposed.
        plainFont = viewer.getTree().getFont();

        FontData[] plainFontData = plainFont.getFontData();
        FontData baseFontData = plainFontData[0];
        // Sizes come from the first FontData entry: bold is the base height plus 2, category bold
        // is plus 8, and italic keeps the base height, so a 9-point base gives 11, 17 and 9
        // points.
        this.boldFont = new Font(plainFont.getDevice(), baseFontData.getName(),baseFontData.getHeight() + 2, SWT.BOLD);
        this.categoryFont = new Font(plainFont.getDevice(), baseFontData.getName(),baseFontData.getHeight() + 8, SWT.BOLD);
        this.italicFont = new Font(plainFont.getDevice(), baseFontData.getName(),baseFontData.getHeight(), SWT.ITALIC);
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#dispose()
     */
    @Override
    public void dispose()
    {
        super.dispose();

        this.alternateBackgroundColor.dispose();
        this.alternateBackgroundColor = null;
        this.crossrealmForegroundColor = null;
        this.plainFont = null;
        
        this.boldFont.dispose();
        this.boldFont = null;
        
        this.italicFont.dispose();
        this.italicFont = null;

        this.categoryFont.dispose();
        this.categoryFont = null;

        // Releases every cached image; images is null afterwards, so getImage must not be called
        // once the provider is disposed.
        for ( Image image : images.values() )
        {
            image.dispose();
        }
        this.images = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getHeightHint()
     */
    public int getHeightHint()
    {
        // The measured value is cached, so the scratch image and GC are built only on the first
        // call.
        if ( heightHint != null )
        {
            return heightHint;
        }

        // A 1x1 image exists only to give a GC for measuring text, and both are disposed before
        // the method returns.
        Image img = new Image( Display.getCurrent(), 1, 1 );
        GC gc = new GC( img );
        gc.setFont( categoryFont );
        int size = gc.textExtent( "Q" ).y;
        gc.setFont( boldFont );
        int titleSize = gc.textExtent( "Q" ).y;
        gc.setFont( plainFont );
        // The height is the larger of one category-font line and a bold title plus 2 pixels plus
        // two plain lines, and never less than IMAGE_SCALE. With category 24, bold 17 and a plain
        // pair of 30, this gives max(24, 49) = 49, which is above 32.
        size = Math.max( size, titleSize + 2 + gc.textExtent( "Q\nQ" ).y );
        size = Math.max( size, IMAGE_SCALE );
        this.heightHint = size;
        gc.dispose();
        img.dispose();

        return heightHint;
    }

    /**
     * Get an image from an image descriptor. This uses caching to re-use images.
     * 
     * @param descriptor a valid image descriptor that may be null
     * @return an image for the descriptor or a null if the descriptor is also null
     */
    protected Image getImage(ImageDescriptor descriptor )
    {
        if ( descriptor == null )
        {
            return null;
        }

        // Descriptors are map keys, so reuse depends on their equals and hashCode; on a miss the
        // image is created and cached.
        Image image = images.get( descriptor );

        if ( image == null )
        {
            image = descriptor.createImage();
            images.put( descriptor, image );
        }

        return image;
    }
    
    public Point getDefaultImageSize()
    {
        return new Point( IMAGE_SCALE, IMAGE_SCALE );
    }
    
    /**
     * Return the index of the current element in relation to its siblings.
     * @param element current element
     * @return index of the element among its siblings or -1 if not found.
     */
    protected int indexOf(Object element)
    {
        // Siblings of a root element come from getElements on the viewer input; siblings of any
        // other element come from getChildren of its parent.
        ITreeContentProvider contentProvider = (ITreeContentProvider)viewer.getContentProvider();
        Object parentElement = contentProvider.getParent( element );
        
        Object[] peers = null;
        
        if ( parentElement == null )
        {
            peers = contentProvider.getElements( viewer.getInput() );
        }
        else
        {
            peers = contentProvider.getChildren( parentElement );
        }

        // Sorting with the viewer's comparator makes the index match the displayed order. A
        // comparator must be set, and ViewerComparator.sort reorders the peers array in place.
        viewer.getComparator().sort( viewer, peers );
        
        for ( int i = 0; i < peers.length; ++i )
        {
            Object peer = peers[i];
            
            // Matching uses equals, so the first equal sibling wins; an element that is not among
            // its peers gives -1.
            if ( element.equals( peer ) )
            {
                return i;
            }
        }
        
        return -1;
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#shouldAlwaysDisplayAction(java.lang.Object)
     */
    public boolean shouldAlwaysDisplayAction(Object element)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#actionIsEnabled(java.lang.Object)
     */
    public boolean actionIsEnabled(Object element)
    {
        // By default no row offers an action; subclasses override getAction, getActionImage and
        // actionIsEnabled together.
        return false;
    }

    public Image getActionImage(Object element)
    {
        return null;
    }
    
    public IAction getAction(Object element)
    {
        return null;
    }   
}
