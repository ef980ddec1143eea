/*
 * Orders Signature objects by the text of toCharsString, which lets AppManager hash the
 * certificates in a stable order.
 */
package com.renmeno.android.lib.common;

import android.content.pm.Signature;

import java.util.Comparator;

/**
 * Simple comparator for signatures.
 */
final class SignatureComparator implements Comparator
{
    final AppManager owner;

    SignatureComparator( AppManager appManager )
    {
        owner = appManager;
    }

    @Override
    public final int compare( Object first, Object second )
    {
        return ( (Signature) first ).toCharsString().compareTo( ( (Signature) second ).toCharsString() );
    }
}
