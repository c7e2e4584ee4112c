/*
 * Validates a new profile name for a JFace input dialog. The trimmed text must be 1 to 64
 * characters long, contain none of the characters in ILLEGAL_CHARS, and differ from the title of
 * each profile the current user's blueprints monitor returned when the validator was built. A null
 * result means the name is accepted.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.jface.dialogs.IInputValidator;

public class BlueprintNameValidator implements IInputValidator
{
    private static String ILLEGAL_CHARS = "\\/:*?\"<>|";

    private String initialTitle;

    /**
     * Fetched once in the constructor and reused for every isValid call.
     */
    private LazyBlueprint[] blueprints;

    public BlueprintNameValidator( String initialTitle )
    {
        this.initialTitle = initialTitle;
        ModelServices services = ModelServices.getInstance( );
        int userId = services.getCurrentUser( ).getUser( ).getId( );
        LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser( userId );
        blueprints = monitor.getBlueprints( );
    }

    @Override
    public String isValid( String newText )
    {
        String text = newText.trim( );

        if ( text == null || text.length( ) < 1 )
            return "You must enter a name.";

        // Length is counted after trimming, so "  abc  " counts as 3.
        if ( text.length( ) > 64 )
            return "The name cannot be longer than 64 characters.";

        // check for illegal characters
        boolean found = false;
        char[] chars = text.toCharArray( );
        for ( int i = 0; i < chars.length; i++ )
        {
            int pos = ILLEGAL_CHARS.indexOf( chars[ i ] );
            if ( pos != -1 )
            {
                found = true;
                break;
            }
        }
        if ( found )
            return "The name cannot contain any of the following characters: \\, /, :, *, ?, \", <, >, |";

        // An unchanged name returns an empty but non-null message, which IInputValidator treats as
        // invalid without any explanatory text.
        if ( text.equals( initialTitle ) )
            return "";

        found = false;
        // The title comparison is exact and case-sensitive, so "Dev" and "dev" do not clash.
        for ( int i = 0; i < blueprints.length; i++ )
        {
            if ( text.equals( blueprints[ i ].getBranding( ).getTitle( ) ) )
            {
                found = true;
                break;
            }
        }
        if ( found )
            return "Profile names must be unique.";

        return null;
    }
}
